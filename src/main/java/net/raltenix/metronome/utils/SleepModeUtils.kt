/*
 * Keeps the screen on or lets it sleep according to a boolean preference, stored in the default
 * SharedPreferences under a key from string resources and defaulting to false. Every public path
 * ends in the private overload, which adds or clears FLAG_KEEP_SCREEN_ON on the activity's window.
 */
package net.raltenix.metronome.utils

import android.app.Activity
import android.view.WindowManager
import androidx.preference.PreferenceManager
import net.raltenix.metronome.R

object SleepModeUtils {

    fun initSleepMode(activity: Activity?) {
        applySleepMode(activity)
    }

    fun getPreventSleepMode(activity: Activity?): Boolean {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        return sharedPref.getBoolean(activity?.getString(R.string.prefs_prevent_sleep_mode), false)
    }

    fun setPreventSleepMode(activity: Activity?, preventSleepMode: Boolean) {
        val editor =
            PreferenceManager.getDefaultSharedPreferences(activity).edit()
        editor.putBoolean(
            activity?.getString(R.string.prefs_prevent_sleep_mode),
            preventSleepMode
        )
        editor.apply()

        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so the reread inside this call already sees the new value.
        applySleepMode(activity)
    }

    fun applySleepMode(activity: Activity?) {
        applySleepMode(activity, getPreventSleepMode(activity))
    }

    private fun applySleepMode(activity: Activity?, preventSleepMode: Boolean) {
        if (preventSleepMode) {
            // With a null activity or window nothing changes.
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }
}
