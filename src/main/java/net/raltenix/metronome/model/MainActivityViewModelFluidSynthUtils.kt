package net.raltenix.metronome.model

import android.content.Context
import androidx.preference.PreferenceManager
import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.metronome.R

object MainActivityViewModelFluidSynthUtils {

    fun setPreferencesSettings(context: Context?, fluidSynthService: FluidSynthService?) {
        // Falls back to a gain of 0.8 when nothing is stored under the preference key.
        val settingSynthGain: Float =
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getFloat(
                                context?.getString(R.string.prefs_synth_gain),
                                0.8f
                                 )
        // The gain is written both as the synth.gain setting and through setGain; a null service
        // skips both calls.
        fluidSynthService?.settingsSetNum(
                "synth.gain",
                settingSynthGain
                                         )
        fluidSynthService?.setGain(settingSynthGain)
    }

}
