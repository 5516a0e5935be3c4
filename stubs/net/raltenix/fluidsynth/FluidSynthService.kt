// Stand-in for the native FluidSynth synthesizer service, which is not rebuilt here: it plays nothing and records what the app asks of the synth.
package net.raltenix.fluidsynth

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.util.Log

import java.io.File
import java.util.Collections

class FluidSynthService : Service() {

    interface OnLoadSoundFontListener {
        fun onLoaded()
        fun onError()
    }

    inner class LocalBinder : Binder() {
        fun getService(): FluidSynthService = this@FluidSynthService
    }

    private val binder: IBinder = LocalBinder()

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    /**
     * Every MIDI message given to send, as a copy; send runs on the clock's thread.
     */
    val receivedMessages: MutableList<ByteArray> = Collections.synchronizedList(mutableListOf<ByteArray>())

    /**
     * Program per channel, as given to programSelect.
     */
    val channelPrograms: MutableMap<Int, Int> = Collections.synchronizedMap(mutableMapOf<Int, Int>())

    private val settings: MutableMap<String, Any> = Collections.synchronizedMap(mutableMapOf<String, Any>())

    private var onLoadSoundFontListener: OnLoadSoundFontListener? = null
    fun setOnLoadSoundFontListener(onLoadSoundFontListener: OnLoadSoundFontListener?) {
        this.onLoadSoundFontListener = onLoadSoundFontListener
    }

    fun loadSoundFont(path: String) {
        val file = File(path)
        if (file.exists() && file.canRead())
            onLoadSoundFontListener?.onLoaded()
        else
            onLoadSoundFontListener?.onError()
    }

    fun settingsSetNum(name: String, value: Float) {
        settings[name] = value
    }

    fun settingsGetNum(name: String): Float {
        return (settings[name] as? Number)?.toFloat() ?: 0f
    }

    fun settingsGetInt(name: String): Int {
        return (settings[name] as? Number)?.toInt() ?: 0
    }

    fun settingsGetStr(name: String): String {
        return settings[name]?.toString() ?: ""
    }

    fun setGain(gain: Float) {
        settingsSetNum("synth.gain", gain)
    }

    fun send(data: ByteArray, offset: Int, count: Int) {
        val message = data.copyOfRange(offset, offset + count)
        Log.d("Volcano", "Volcano FluidSynthService::send() ${message.joinToString(" ") { "%02X".format(it) }}")
        receivedMessages.add(message)
    }

    fun programSelect(channel: Int, sfontId: Int, bank: Int, program: Int) {
        channelPrograms[channel] = program
    }

}
