/*
 * Holds the metronome's playing state across activity changes: it binds the MIDI clock service and
 * the FluidSynth service, keeps the loaded project, and turns clock callbacks into synth notes.
 * Each clock event enters through midiClockServiceListener. That listener looks up the playing
 * sequence and its per-bar sound settings, sends NoteOn events to the synth, moves the sequencer
 * on between loops, and then passes the event to the forward listener the UI registered. Project
 * edits flow the other way, through the listener attached in loadProject, which pushes tempo,
 * meter, controller and program changes into the services before forwarding them. Both services
 * connect asynchronously after init, so they are published through LiveData, and settings applied
 * during init reach only a service that is already connected. onCleared undoes init: it drops the
 * notification receiver, unbinds both services and saves the active project.
 */
package net.raltenix.metronome.model

import android.app.Application
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.util.Log
import android.widget.Toast

import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager

import com.leff.midi.event.Controller
import com.leff.midi.event.NoteOn
import com.leff.midi.event.ProgramChange

import java.io.File
import java.io.IOException

import net.raltenix.android_midi_clock_service.MidiClockService
import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.metronome.R
import net.raltenix.metronome.project.Project
import net.raltenix.metronome.project.ProjectSequence
import net.raltenix.metronome.synth.MainActivityViewModelMidiSendUtils
import net.raltenix.metronome.utils.FilesUtils
import net.raltenix.midi_clock_service.MidiClockCalculator

class MainActivityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Application context, used for every binding, receiver registration and preference read so
     * that none of them depends on a particular activity.
     */
    private val context = application.applicationContext

    /**
     * Set only in onServiceConnected. It stays null until the clock service connects, so each ?.
     * call through it is skipped until then.
     */
    private var midiClockService: MidiClockService? = null
    private var midiClockServiceLiveData = MutableLiveData<MidiClockService>()
    /**
     * First holds the result of bindService, then becomes true on connection. onCleared unbinds
     * only while it is true.
     */
    private var midiClockServiceBound = false
    private var midiClockServiceConnection: ServiceConnection
    // registered on the midi clock service, plays the sounds and forwards the events
    private var midiClockServiceListener = object : MidiClockService.OnClockListener{
        override fun onLengthChanged(resolution: Int, numerator: Int, denominator: Int, sequenceNumberOfBars: Int) {
            midiClockServiceListenerForward?.onLengthChanged(resolution, numerator, denominator, sequenceNumberOfBars)
        }

        override fun onBpmChanged(bpm: Float) {
            midiClockServiceListenerForward?.onBpmChanged(bpm)
        }

        override fun onBar(sequenceBarIndex: Int, startTempo: Boolean) {
            midiClockServiceListenerForward?.onBar(sequenceBarIndex, startTempo)
        }

        override fun onBeat(startTempo: Boolean, barBeatCount: Int, barBeatPosition: Int, sequenceBeatCount: Int, sequenceBeatPosition: Int, sequenceBarIndex: Int) {
            if(playingSequence != null) {

                // A beat note is sent only while a sequence is selected; the event is forwarded
                // either way.
                val barBeatSound = playingSequence!!.getBarSound(Project.SOUND_TYPE_BEAT, sequenceBarIndex);
                // With bar muting disabled, every beat plays. With it enabled, a bar plays its
                // beat only when it has a beat sound entry whose mute is false, so a bar with no
                // entry stays silent.
                val play =  barBeatSound?.mute == false || !playingSequence!!.barsMuteEnable
                val beatSound = project?.beatSound
                if(play && beatSound != null) {
                    MainActivityViewModelMidiSendUtils.send(fluidSynthService, NoteOn(0, beatSound.channel, beatSound.noteValue, beatSound.velocity))
                }
            }
            midiClockServiceListenerForward?.onBeat(startTempo,
                                                       barBeatCount, barBeatPosition,
                                                       sequenceBeatCount, sequenceBeatPosition,
                                                       sequenceBarIndex)
        }
        override fun onDivision(startTempo: Boolean, barNumberOfQuantize: Int, barQuantizeIndex: Int, sequenceNumberOfQuantize: Int, sequenceQuantizeIndex: Int, sequenceBarIndex: Int) {
            // nothing is played or forwarded while startTempo is set
            if(!startTempo) {
                if (playingSequence != null) {

                    // if division sound is defined and not muted
                    val divisionSound = project?.divisionSound
                    // The project's division sound acts as a global switch: when it is muted, no
                    // plain division note plays in any bar.
                    if(divisionSound != null && !divisionSound.mute) {
                        // division mute for this bar
                        val barDivisionSound = playingSequence!!.getBarSound(Project.SOUND_TYPE_DIVISION, sequenceBarIndex);
                        // Unlike the beat, a bar with no division entry still plays here, because
                        // only an explicit mute of true silences it.
                        val play =  barDivisionSound?.mute != true || !playingSequence!!.barsMuteEnable
                        if (play) {
                            MainActivityViewModelMidiSendUtils.send(fluidSynthService, NoteOn(0, divisionSound.channel, divisionSound.noteValue, divisionSound.velocity))
                        }
                    }

                    // divisions accent modification for bar
                    val barDivisionAccentSound = playingSequence!!.getBarSound(Project.SOUND_TYPE_DIVISION_ACCENT, sequenceBarIndex)
                    val play =  barDivisionAccentSound?.mute != true || !playingSequence!!.barsMuteEnable
                    // The accent note is sent only for division indexes that getDivisionAccentMod
                    // marks. It comes in addition to the plain division note, and the global
                    // division mute does not gate it.
                    if(play && playingSequence!!.getDivisionAccentMod(barQuantizeIndex)) {
                        val divisionAccentSound = project?.divisionAccentSound
                        if (divisionAccentSound != null) {
                            MainActivityViewModelMidiSendUtils.send(fluidSynthService, NoteOn(0, divisionAccentSound.channel, divisionAccentSound.noteValue, divisionAccentSound.velocity))
                        }
                    }
                }
                midiClockServiceListenerForward?.onDivision(startTempo, barNumberOfQuantize, barQuantizeIndex, sequenceNumberOfQuantize, sequenceQuantizeIndex, sequenceBarIndex)
            }
        }

        // The service's own onSequence is not forwarded. The forward listener's onSequence fires
        // from onClock instead, at the first clock event of each pass.
        override fun onSequence() {
        }

        override fun onClock(midiClockCalculator: MidiClockCalculator?) {
            if(midiClockCalculator != null) {

                // On ticks where the calculator reports canChangeSequence, the loop counter
                // decides whether to replay, advance or stop. Example with numberOfLoop 3: the
                // counter goes 0 to 1 and 1 to 2; at 2 the test 2 >= 2 passes, so the change
                // happens on the third such tick.
                if (midiClockCalculator.canChangeSequence && project != null) {
                    // The playing item index must lie within the sequencer items;
                    // keepSequencerItemIndexesInList pulls it back after deletions.
                    val projectSequencerItem = project!!.sequencer!!.items.get(playingSequencerItemIndex)

                    if (playingSequenceLoopCounter >= projectSequencerItem!!.numberOfLoop - 1) {
                        playingSequenceLoopCounter = 0

                        // A looping project always continues. Otherwise, sequencer mode continues
                        // only in advanced mode while a later item exists, and edit mode continues
                        // only in advanced mode.
                        var canContinue = project?.isLooping?:false
                        if (!canContinue) {
                            canContinue = if (playingType == PLAYING_MODE_SEQUENCER) {
                                    advancedMode &&  playingSequencerItemIndex < project!!.sequencer!!.items.size - 1
                                } else {
                                advancedMode
                            }
                        }

                        if(canContinue) {
                            // In sequencer mode only advanced mode moves on, and the modulo wraps
                            // the last item back to the first: with 4 items, index 3 becomes (3 +
                            // 1) % 4 = 0. Without advanced mode, looping replays the same item.
                            // The setter clears the loop counter and selects the item's sequence.
                            if (playingType == PLAYING_MODE_SEQUENCER) {
                                if (advancedMode) {
                                    playingSequencerItemIndex =
                                        (playingSequencerItemIndex + 1) % project!!.sequencer!!.items.size
                                }
                            } else {
                                // In edit mode this runs only when the project loops without
                                // advanced mode, and it switches playback to the sequence of
                                // sequencer item 0. In advanced mode the edited sequence keeps
                                // playing.
                                if (!advancedMode) {
                                    val playingSequence =
                                        project!!.sequencer!!.getItem(0)!!.sequenceId
                                    playingSequence.let {
                                        playingSequenceIndex =
                                            project!!.getSequenceIndexById(playingSequence)
                                    }
                                }
                            }
                        }  else {
                            // No further pass is allowed, so playback is stopped at this tick.
                            midiClockService?.stop()
                        }
                    } else {
                        playingSequenceLoopCounter++
                    }
                }

                // repeat if we are on first clock
                if (midiClockCalculator.sequenceClockEventsIndex == 0 && !midiClockCalculator.startTempo) {
                    val repeatSound = project?.repeatSound
                    if (repeatSound != null) {
                        MainActivityViewModelMidiSendUtils.send(fluidSynthService, NoteOn(0, repeatSound.channel, repeatSound.noteValue, repeatSound.velocity))
                    }
                    midiClockServiceListenerForward?.onSequence()
                }
            }
            // Forwarded on every tick, including one with a null calculator, after the sequencer
            // state above has been updated.
            midiClockServiceListenerForward?.onClock(midiClockCalculator)
        }

        override fun onContinuePlaying(slave: Boolean) {
            midiClockServiceListenerForward?.onContinuePlaying(slave)
        }

        override fun onStopPlaying(slave: Boolean) {
            // A stop rewinds to the index set by setStartSequencerItemIndex. The setter maps it to
            // its sequence in sequencer mode and notifies the playback listener.
            playingSequencerItemIndex = startSequencerItemIndex
            playingSequenceLoopCounter = 0
            midiClockServiceListenerForward?.onStopPlaying(slave)
        }

        override fun onStartPlaying(slave: Boolean, bpm: Float, startTempo: Boolean) {
            midiClockServiceListenerForward?.onStartPlaying(slave, bpm, startTempo)
        }
    }

    private var fluidSynthService: FluidSynthService? = null
    private var fluidSynthServiceLiveData = MutableLiveData<FluidSynthService>()
    private var fluidSynthServiceBound = false
    private var fluidSynthServiceConnection: ServiceConnection
    /**
     * Once a sound font finishes loading, the synth preference settings are applied again, so they
     * also hold for the loaded font.
     */
    private var fluidSynthServiceOnLoadSoundFontListener = object : FluidSynthService.OnLoadSoundFontListener {
        override fun onError() {
        }
        override fun onLoaded() {
            MainActivityViewModelFluidSynthUtils.setPreferencesSettings(getApplication<Application>().applicationContext, fluidSynthService)
        }
    }

    /**
     * postValue hands the value to the main thread later, so observers may see only the latest of
     * several quick posts.
     */
    private var projectLiveData = MutableLiveData<Project?>()
    private var project : Project? = null
    /**
     * The path the project was last opened from or saved to. It is null for new and default
     * projects, and it is stored alongside the active project.
     */
    var projectUserFilePath: String? = null
        private set
    private var projectListenerForward: OnMidiProjectUpdateListener? = null

    private var playbackListener: PlaybackListener? = null

    private var notificationManager: NotificationManagerCompat? = null
    private var notificationBroadcastReceiver: BroadcastReceiver

    /**
     * Decides whether sequencer item changes also pick the playing sequence (sequencer mode) or
     * whether the sequence is chosen directly through setPlayingType (edit mode).
     */
    private var playingType: Int = PLAYING_MODE_SEQUENCER
    /**
     * Every assignment, even of the same value, pushes that sequence's time signature, bar count
     * and division into the clock service.
     */
    var playingSequenceIndex: Int = 0; private set (value) {
        field = value
        applyPlayingSequenceSettingsToMidiClock()
    }
    /**
     * Looked up on each access, so it follows changes to the project and the index; it is null
     * when no project is loaded.
     */
    private val playingSequence : ProjectSequence?
        get() = project?.getSequence(playingSequenceIndex)

    /**
     * Counts the finished passes of the current sequencer item; onClock compares it with
     * numberOfLoop - 1.
     */
    var playingSequenceLoopCounter: Int = 0; private set
    /**
     * Every assignment clears the loop counter. In sequencer mode it also selects the item's
     * sequence through playingSequenceIndex, which re-pushes the clock settings, so value must be
     * a valid item index. The playback listener hears every change, including those made by
     * onClock and onStopPlaying.
     */
    var playingSequencerItemIndex: Int = 0
    set (value) {
        field = value
        playingSequenceLoopCounter = 0
        if(playingType == PLAYING_MODE_SEQUENCER) {
            val sequencer = project?.sequencer
            if (sequencer != null) {
                playingSequenceIndex =
                    project!!.getSequenceIndexById(sequencer.items.get(value).sequenceId)
            }
        }

        playbackListener?.let {
            playbackListener?.onChangePlayingSequencerItemIndex(value)
        }
    }
    /**
     * The item onStopPlaying returns to. keepSequencerItemIndexesInList clamps it, but
     * setStartSequencerItemIndex stores it unchecked.
     */
    private var startSequencerItemIndex = 0

    /**
     * Read once in init and never reassigned, so preference changes made later are not seen by
     * this instance.
     */
    private var advancedMode: Boolean = false

    init {

        // restoring saved settings
        advancedMode = PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(context.getString(R.string.prefs_advanced_mode_enable), false)

        midiClockServiceConnection = object : ServiceConnection {

            override fun onServiceConnected(className: ComponentName, service: IBinder) {
                // bound to the midi clock service, cast the IBinder and get the service instance
                val binder = service as MidiClockService.MidiClockServiceBinder
                midiClockService = binder.service
                midiClockServiceBound = true
                // Resolution and listener are set again on every connection. The LiveData post is
                // how observers learn that the service became available.
                midiClockService?.setResolution(3360)
                midiClockService?.setOnClockListener(midiClockServiceListener)

                midiClockServiceLiveData.postValue(midiClockService)
            }

            override fun onServiceDisconnected(arg0: ComponentName) {
            }
        }

        val serviceIntentMidi = Intent(context, MidiClockService::class.java)
        // The connection callback comes later, so midiClockService is still null for the rest of
        // init, including the project load below.
        midiClockServiceBound = application.bindService(serviceIntentMidi, midiClockServiceConnection, Context.BIND_AUTO_CREATE)

        fluidSynthServiceConnection = object : ServiceConnection {

            override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
                val binder = service as FluidSynthService.LocalBinder
                fluidSynthService = binder.getService()
                fluidSynthServiceBound = true

                fluidSynthServiceLiveData.postValue(fluidSynthService)

                // the listener applies the preference settings once the sound font is loaded
                fluidSynthService?.setOnLoadSoundFontListener(fluidSynthServiceOnLoadSoundFontListener)

                // On the first run the default sound font is copied from a raw resource into
                // filesDir. Later runs reuse the file. A failed copy is logged and its partial
                // file removed, so the next run copies again; loading is still attempted.
                val filesDir = context.getFilesDir()
                if(filesDir.exists()) {

                     val defaultSoundFont = filesDir.getPath() + "/default.sf2"
                     if(!File(defaultSoundFont).exists()) {
                         Log.d("Volcano", "Volcano MainActivityViewModel::fluidSynthServiceConnection::onServiceConnected() default SoundFont file not exists, copy it")
                         try {
                             FilesUtils.copyRawToPath(context, R.raw.jazz, defaultSoundFont)
                         } catch (e: IOException) {
                             e.printStackTrace()
                             File(defaultSoundFont).delete()
                         }
                     }

                    // Settings are applied right after the load is requested, and again from
                    // onLoaded once the font has loaded.
                    fluidSynthService?.loadSoundFont(defaultSoundFont)
                    MainActivityViewModelFluidSynthUtils.setPreferencesSettings(getApplication<Application>().applicationContext, fluidSynthService)

                } else {
                    Log.e("Volcano", "Volcano FluidSynth::onServiceConnected filesDir not exists")
                }
            }

            // The service reference stays set, and the LiveData keeps its last value. The binding
            // stays registered, so onCleared still releases it.
            override fun onServiceDisconnected(componentName: ComponentName) {
            }
        }
        val serviceFluidSynthIntent = Intent(context, FluidSynthService::class.java)
        fluidSynthServiceBound = application.bindService(serviceFluidSynthIntent, fluidSynthServiceConnection, Context.BIND_AUTO_CREATE)

        // notification receiver
        notificationBroadcastReceiver = object : BroadcastReceiver()
        {
            override fun onReceive(context: Context, intent: Intent) {
                if(intent.extras != null) {
                    // A missing action id reads as 0 from the Bundle, and the id is then compared
                    // with the PLAY and STOP values.
                    val actionIdIntentExtra = intent.extras?.getInt(MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_ID)
                    if(actionIdIntentExtra != null && actionIdIntentExtra == MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_PLAY) {
                        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
                        val playingSequence: ProjectSequence? = project?.getSequence(playingSequenceIndex)
                        if(playingSequence != null) {
                            // Starts the clock with the playing sequence's meter, bar count and
                            // division. The start-tempo flag is true only when the stored
                            // preference equals 1, and nothing starts when no sequence is
                            // selected.
                            midiClockService?.start(
                                project?.bpm?:60.0f,
                                playingSequence.timeSignatureNumerator, playingSequence.timeSignatureDenominator,
                                playingSequence.numberOfBars, playingSequence.division,
                                sharedPrefs.getInt(context.getString(R.string.prefs_start_tempo_behavior), 0) == 1
                            )
                        }
                    } else if(actionIdIntentExtra != null && actionIdIntentExtra == MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_ACTION_STOP) {
                        midiClockService?.stop()
                    }
                }
            }
        }

        // loadInitProject always ends with a loaded project because it falls back to a new one.
        // The post below repeats the one loadProject already made.
        loadInitProject()

        initNotification(context)

        projectLiveData.postValue(project)
    }

    override fun onCleared() {
        Log.d("Volcano", "Volcano MainActivityViewModel::onCleared()")
        // The receiver is unregistered from the same application context that initNotification
        // registered it on.
        context.unregisterReceiver(notificationBroadcastReceiver)
        notificationManager?.let {
            it.cancel("TAG", 1)
        }
        notificationManager?.let {
            it.cancelAll()
        }
        super.onCleared()

        // Each binding that init registered is released, whether or not it has connected.
        if(midiClockServiceBound) {
            getApplication<Application>().unbindService(midiClockServiceConnection)
            midiClockServiceBound = false

            midiClockServiceLiveData.postValue(null)
        }
        if(fluidSynthServiceBound) {
            getApplication<Application>().unbindService(fluidSynthServiceConnection)
            fluidSynthServiceBound = false

            fluidSynthServiceLiveData.postValue(null)
        }

        projectLiveData.postValue(null)

        // save the active project
        MainActivityViewModelProjectUtils.saveActiveProject(getApplication<Application>().applicationContext, project, projectUserFilePath)
    }

    /**
     * Does nothing when no project is loaded, no sequence is found at the index, or the clock
     * service has not connected. It is called from the playingSequenceIndex setter and after meter
     * edits.
     */
    private fun applyPlayingSequenceSettingsToMidiClock() {
        val currentProjectSequence = project?.getSequence(playingSequenceIndex)
        currentProjectSequence?.let {
            midiClockService?.setNumerator(currentProjectSequence.timeSignatureNumerator)
        }
        currentProjectSequence?.let {
            midiClockService?.setDenominator(currentProjectSequence.timeSignatureDenominator)
        }
        currentProjectSequence?.let {
            midiClockService?.setNumberOfBars(currentProjectSequence.numberOfBars)
        }
        currentProjectSequence?.let {
            midiClockService?.setDivision(currentProjectSequence.division)
        }
    }

    /**
     * Moves the playing and start sequencer item indexes back inside the project's item list.
     */
    private fun keepSequencerItemIndexesInList() {
        // Example: with three items, lastIndex is 2. A playing index of 5 becomes 2 through the
        // setter, which also resets the loop count and reselects the sequence, while the start
        // index is clamped directly. An empty list (lastIndex -1) or a missing sequencer leaves
        // both indexes unchanged.
        val lastIndex = project?.sequencer?.items?.lastIndex ?: return
        if (lastIndex < 0) return
        startSequencerItemIndex = startSequencerItemIndex.coerceAtMost(lastIndex)
        if (playingSequencerItemIndex > lastIndex) playingSequencerItemIndex = lastIndex
    }

    /**
     * Returns -1 while the clock service is not connected.
     */
    fun getMidiClockSequenceBarIndex() = midiClockService?.getCalculatorSequenceBarIndex()?:-1

    /**
     * Observers receive null after onCleared unbinds the service.
     */
    fun midiClockServiceLiveData() : MutableLiveData<MidiClockService> {
        return midiClockServiceLiveData
    }

    fun fluidSynthServiceLiveData() : MutableLiveData<FluidSynthService> {
        return fluidSynthServiceLiveData
    }

    fun projectLiveData() : MutableLiveData<Project?> {
        return projectLiveData
    }

    /**
     * The new project is loaded with no user file path, so it exists only as the active project
     * until saveProject gives it one.
     */
    fun createProject(): Boolean {
        val newProject = MainActivityViewModelProjectUtils.getNewProject(getApplication<Application>().applicationContext)
        Toast.makeText(getApplication<Application>().applicationContext, "${getApplication<Application>().applicationContext.getString(
            R.string.project_created)}", Toast.LENGTH_SHORT).show()
        return loadProject(newProject, null)
    }

    /**
     * projectJsonFile must not be null. The result is false when getProject returns null;
     * otherwise the project is loaded and the result is true.
     */
    fun loadProject(projectJsonFile: File?, userFilePath: String?): Boolean {
        val project = MainActivityViewModelProjectUtils.getProject(projectJsonFile!!)
        return project != null && loadProject(project, userFilePath)
    }

    /**
     * Order matters here. The listener goes on the new project first so its edits reach the
     * services. Then bpm is pushed to a connected clock and the item indexes are clamped. Finally
     * playingSequenceIndex is set to 0, which overrides any sequence the clamp selected and pushes
     * its settings. The result is always true.
     */
    private fun loadProject(project: Project, userFilePath: String?): Boolean {
        project.checkVersion()
        this.project = project
        this.project?.listener = object : Project.OnUpdateListener {
            override fun onChangeChannelCc(channelIndex: Int, type: Int, value: Int) {
                // Controller and program change events are built with tick 0. They are sent to the
                // synth before the UI is told.
                MainActivityViewModelMidiSendUtils.send(fluidSynthService, Controller(0L, channelIndex, type, value))
                projectListenerForward?.onChangeChannelCc(channelIndex, type, value)
            }
            override fun onChangeChannelMute(channelIndex: Int, mute: Boolean) {
                projectListenerForward?.onChangeChannelMute(channelIndex, mute)
            }
            override fun onChangeChannelProgram(channelIndex: Int, soundfontId: Int, bankNum: Int, num: Int) {
                MainActivityViewModelMidiSendUtils.sendProgramChange(fluidSynthService, soundfontId, bankNum, ProgramChange(0L, 0, channelIndex, num))
                projectListenerForward?.onChangeChannelProgram(channelIndex, soundfontId, bankNum, num)
            }

            override fun onChangeIsLooping(isLooping: Boolean) {
                projectListenerForward?.onChangeIsLooping(isLooping)
            }

            override fun onDeleteSequence() {
                Log.d("Volcano", "Volcano MainActivityViewModel::MidiProject::onDeleteSequence() ")
                // Deleting sequences or items can leave the indexes past the end, so they are
                // clamped before the forward listener hears of it.
                keepSequencerItemIndexesInList()
                projectListenerForward?.onDeleteSequence()
            }
            override fun onDeleteSequencerItem() {
                keepSequencerItemIndexesInList()
                projectListenerForward?.onDeleteSequencerItem()
            }

            override fun onChangeSequenceTimeSignature(sequenceIndex: Int, numerator: Int, denominator: Int) {
                // The playing sequence's settings are re-pushed whichever sequence changed, so an
                // edit to another sequence resends unchanged values.
                applyPlayingSequenceSettingsToMidiClock()
                projectListenerForward?.onChangeSequenceTimeSignature(sequenceIndex, numerator, denominator)
            }
            override fun onChangeSequenceDivision(sequenceIndex: Int, division: Int) {
                applyPlayingSequenceSettingsToMidiClock()
                projectListenerForward?.onChangeSequenceDivision(sequenceIndex, division)
            }
            override fun onChangeSequenceNumberOfBars(sequenceIndex: Int, numberOfBars: Int) {
                applyPlayingSequenceSettingsToMidiClock()
                projectListenerForward?.onChangeSequenceNumberOfBars(sequenceIndex, numberOfBars)
            }
            override fun onChangeBpm(bpm: Float) {
                // Tempo edits reach the clock service directly, without touching the playing
                // sequence.
                midiClockService?.setBpm(bpm)
                projectListenerForward?.onChangeBpm(bpm)
            }

            override fun onChangeSequenceLabel(sequenceIndex: Int, label: String) {
                projectListenerForward?.onChangeSequenceLabel(sequenceIndex, label)
            }
            override fun onChangeSequenceBarsMuteEnable(sequenceIndex: Int, enable: Boolean) {
                projectListenerForward?.onChangeSequenceBarsMuteEnable(sequenceIndex, enable)
            }

            override fun onChangeSequencerItemSequenceId(itemIndex: Int, sequenceId: Int) {
                projectListenerForward?.onChangeSequencerItemSequenceId(itemIndex, sequenceId)
            }
            override fun onChangeSequencerItemNumberOfLoop(itemIndex: Int, numberOfLoop: Int) {
                projectListenerForward?.onChangeSequencerItemNumberOfLoop(itemIndex, numberOfLoop)
            }
        }
        // The path is replaced even when null, so a fallback or new project drops the previous
        // path.
        this.projectUserFilePath = userFilePath

        midiClockService?.setBpm(project.bpm)
        keepSequencerItemIndexesInList()
        this.playingSequenceIndex = 0

        projectLiveData.postValue(this.project)

        // The project is stored as the active project together with its path.
        MainActivityViewModelProjectUtils.saveActiveProject(getApplication<Application>().applicationContext, this.project, this.projectUserFilePath)

        projectListenerForward?.onProjectLoaded(this.project, userFilePath)

        return true
    }

    private fun loadInitProject(): Boolean {
        var lastUserFilePath: String? = null

        // Prefers the last opened project together with the path stored in preferences. Only if
        // there is none does it fall back to the default project, and then to a fresh one; both
        // fallbacks load without a path.
        var initProject = MainActivityViewModelProjectUtils.getLastOpenedProject(getApplication<Application>().applicationContext)

        if(initProject != null) {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplication<Application>().applicationContext)
            lastUserFilePath = sharedPrefs.getString(getApplication<Application>().applicationContext.getString(R.string.prefs_current_edit_project_path), null)
            Log.d("Volcano", "Volcano MainActivityViewModel::loadInitProject loaded from last userFilePath: $lastUserFilePath")
        } else {
            // retrieve default
            initProject = MainActivityViewModelProjectUtils.getDefaultProject(getApplication<Application>().applicationContext)
            if(initProject == null) {
                initProject = MainActivityViewModelProjectUtils.getNewProject(getApplication<Application>().applicationContext)
            }
        }

        return loadProject(initProject, lastUserFilePath)
    }

    fun saveProject(file: File, userFilePath: String): Boolean {
        Log.d("Volcano", "Volcano MainActivityViewModel::saveProject file: ${file.path}, userFilePath: $userFilePath")
        // On failure, the previous path is kept and the active project is not rewritten.
        val projectSaved = MainActivityViewModelProjectUtils.saveProject(this.project, file)
        Log.d("Volcano", "Volcano MainActivityViewModel::saveProject projectSaved: $projectSaved")
        if(projectSaved) {
            projectUserFilePath = userFilePath
            Log.d("Volcano", "Volcano MainActivityViewModel.saveProject() projectUserFilePath: $projectUserFilePath")

            MainActivityViewModelProjectUtils.saveActiveProject(getApplication<Application>().applicationContext, this.project, projectUserFilePath)
        }
        return projectSaved
    }

    private fun initNotification(context: Context) {
        // The receiver stays registered for the lifetime of this ViewModel and is released in
        // onCleared. Not exported: only this app's notification reaches it.
        ContextCompat.registerReceiver(context, notificationBroadcastReceiver, IntentFilter(MainActivityViewModelNotificationUtils.NOTIFICATION_BROADCAST_INTENT_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED)
        // The manager is kept so onCleared can cancel the notifications.
        notificationManager = NotificationManagerCompat.from(context)
        MainActivityViewModelNotificationUtils.initNotification(context, notificationManager!!)
    }

    /**
     * Only one forward listener is held. Setting null stops forwarding, while notes are still sent
     * to the synth.
     */
    fun setMidiClockServiceListenerForward(listener: MidiClockService.OnClockListener?) {
        midiClockServiceListenerForward = listener
    }
    private var midiClockServiceListenerForward: MidiClockService.OnClockListener? = null

    /**
     * Only one project forward listener is held; synth and clock updates happen whether or not it
     * is set.
     */
    fun setMidiProjectListenerForward(listener: OnMidiProjectUpdateListener?) {
        projectListenerForward = listener
    }

    interface OnMidiProjectUpdateListener : Project.OnUpdateListener {
        /**
         * Called at the end of every project load, after the services have been updated and the
         * LiveData post has been made.
         */
        fun onProjectLoaded(project: Project?, userFilePath: String?)
    }

    fun setPlayingType(playingType: Int, sequenceIndex: Int) {
        // The type is stored first, so later sequencer item changes follow it. An index outside 0
        // until sequencesCount is ignored and keeps the current sequence: with 3 sequences, 3 or
        // -1 change nothing. A valid index pushes its settings to the clock.
        this.playingType = playingType
        if(sequenceIndex >= 0 && sequenceIndex < (project?.sequencesCount?:0)) {
            playingSequenceIndex = sequenceIndex
        }
    }

    fun setStartSequencerItemIndex(itemIndex: Int) {
        // Not clamped here. It takes effect on the next stop through the playingSequencerItemIndex
        // setter.
        this.startSequencerItemIndex = itemIndex
    }

    /**
     * Only one playback listener is held; null silences the item change notices.
     */
    fun setPlaybackListener(listener: PlaybackListener?) {
        playbackListener = listener
    }

    interface PlaybackListener {
        fun onChangePlayingSequencerItemIndex(itemIndex: Int)
    }

    companion object {
        /**
         * Values compared against playingType; sequencer mode is the initial type.
         */
        var PLAYING_MODE_SEQUENCER = 0
        var PLAYING_MODE_EDIT = 1
    }
}
