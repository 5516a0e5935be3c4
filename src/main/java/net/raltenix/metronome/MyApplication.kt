/*
 * Sets the app-wide night mode at process start from the preference that
 * MainActivity.switchNightTheme writes. With nothing stored, the theme follows the system.
 */
package net.raltenix.metronome

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager

class MyApplication : Application() {

    companion object {
        const val DEFAULT_NIGHT_MODE = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
    }

    override fun onCreate() {
        super.onCreate()

        // The stored day/night choice is applied before any activity is created.
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        AppCompatDelegate.setDefaultNightMode(sharedPref.getInt(getString(R.string.prefs_mode_night), DEFAULT_NIGHT_MODE))
    }
}
