/*
 * A debug screen that shows and edits a few stored flags and dumps preferences, files and synth
 * settings as text. onStart runs each init step in turn, and each one looks up widgets through
 * view!!, so it only works once the fragment's view exists. Each toggle's checkbox listener writes
 * its value to the default SharedPreferences and then applies side effects. The refresh method
 * that follows copies the stored value back into the checkbox. The premium flag is shared state:
 * the advanced-mode toggle reads it before saving, and changing it rebuilds the preferences dump.
 */
package net.raltenix.metronome.fragments.debug

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import net.raltenix.metronome.MainActivity
import net.raltenix.metronome.R
import net.raltenix.metronome.utils.FilesUtils
import net.raltenix.metronome.utils.FragmentsUtils

class DebugFragment : Fragment() {

    companion object {
        var TAG: String = "debug_fragment"

        fun newInstance(): DebugFragment = DebugFragment()
    }

    private var mRootView: View? = null
    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The cast gives null when no activity is attached, and throws if the host is not a
        // MainActivity.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        // Without a host activity none of the views are wired, so the screen stays inert.
        if (mActivity == null) {
            return
        }
        initPremium()
        initAdvancedMode()
        initShowNotificationBar()
        initAppVersion()
        initForceCrashButton()
        initAppSettings()
        initAllPreferencesViews()
        initFluidSynthViews()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return false
    }

    private fun initPremium() {
        // Tapping the row only flips the checkbox, and that change goes through the checkbox
        // listener below, so there is a single path that saves the flag.
        view!!.findViewById<RelativeLayout>(R.id.premiumLayout).setOnClickListener {
            val checkBox = view!!.findViewById<AppCompatCheckBox>(R.id.premiumCheckBox)
            checkBox.isChecked = !view!!.findViewById<AppCompatCheckBox>(R.id.premiumCheckBox).isChecked
        }
        view!!.findViewById<AppCompatCheckBox>(R.id.premiumCheckBox).setOnCheckedChangeListener { _, isChecked: Boolean ->
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity as Context?)
            preferences.edit().putBoolean(activity?.getString(R.string.prefs_iab_premium_enable), isChecked).apply()

            // The dump is rebuilt so it shows the newly written premium value.
            initAllPreferencesViews()
        }
        // This runs after the listener is attached, so if the stored value differs from the
        // checkbox's current state the listener fires: it writes the same value back and rebuilds
        // the dump.
        refreshPremium()
    }

    /**
     * A missing key reads as false, so a fresh install shows the box unchecked.
     */
    private fun refreshPremium() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity as Context?)
        val checkBox = view!!.findViewById<AppCompatCheckBox>(R.id.premiumCheckBox)
        checkBox?.apply {
            this.isChecked = preferences.getBoolean(activity?.getString(R.string.prefs_iab_premium_enable), false)
        }
    }

    private fun initAdvancedMode() {
        // The advanced-mode preference is written only while the stored premium flag is true.
        // Otherwise the box is forced back to unchecked and the purchase dialog is shown.
        view!!.findViewById<AppCompatCheckBox>(R.id.advancedModeCheckBox).setOnCheckedChangeListener { compoundButton: CompoundButton, isChecked: Boolean ->
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity as Context?)
            if (preferences.getBoolean(activity?.getString(R.string.prefs_iab_premium_enable), false)) {
                preferences.edit().apply {
                    putBoolean(activity?.getString(R.string.prefs_advanced_mode_enable), isChecked).apply()
                }
            } else {
                compoundButton.isChecked = false
                FragmentsUtils.showPurchaseDialogFragment(mActivity, activity?.getString(R.string.feature_disabled_message_advanced_mode))
            }
        }
        // If advanced mode is stored as true while premium is false, this refresh checks the box,
        // the listener rejects it, and the purchase dialog appears on start.
        refreshAdvancedMode()
    }
    private fun refreshAdvancedMode() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity as Context?)
        val checkBox = view!!.findViewById<AppCompatCheckBox>(R.id.advancedModeCheckBox)
        checkBox?.apply {
            this.isChecked = preferences.getBoolean(activity?.getString(R.string.prefs_advanced_mode_enable), false)
        }
    }

    private fun initShowNotificationBar() {
        view!!.findViewById<RelativeLayout>(R.id.showNotificationBarLayout).setOnClickListener {
            val checkBox = view!!.findViewById<AppCompatCheckBox>(R.id.showNotificationBarCheckBox)
            checkBox.isChecked = !view!!.findViewById<AppCompatCheckBox>(R.id.showNotificationBarCheckBox).isChecked
        }
        view!!.findViewById<AppCompatCheckBox>(R.id.showNotificationBarCheckBox).setOnCheckedChangeListener { _, isChecked: Boolean ->
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity as Context?)
            preferences.edit().putBoolean(activity?.getString(R.string.prefs_show_notification_bar), isChecked).apply()

            // Checked shows the status bar by clearing FLAG_FULLSCREEN, and unchecked hides it by
            // setting the flag. The change applies at once to the host window, not only on the
            // next launch.
            if (isChecked) {
                mActivity?.window?.apply {
                    clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            } else {
                mActivity?.window?.apply {
                    setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
        }
        // The stored value defaults to false. So unless the preference was saved as true, the
        // listener is not triggered here and the window flags are left as they are.
        refreshShowNotificationBar()
    }
    private fun refreshShowNotificationBar() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity as Context?)
        val checkBox = view!!.findViewById<AppCompatCheckBox>(R.id.showNotificationBarCheckBox)
        checkBox?.apply {
            this.isChecked = preferences.getBoolean(activity?.getString(R.string.prefs_show_notification_bar), false)
        }
    }

    private fun initAppVersion() {
        refreshAppVersion()
    }
    private fun refreshAppVersion() {
        val textView = view!!.findViewById<TextView>(R.id.appVersionTextView)
        textView?.apply {
            // The format arguments are literal values, not read from the installed package.
            this.text = getString(R.string.app_version_with_name_and_code, "0.0.31", 31)
        }
    }

    private fun initForceCrashButton() {
        view!!.findViewById<Button>(R.id.forceCrashButton).setOnClickListener {
            // Nothing catches the exception, so it propagates out of the click handler.
            val i = 5 / 0 // ArithmeticException: divide by zero
        }
    }

    private fun initAppSettings() {
        view!!.findViewById<RelativeLayout>(R.id.appSettingsLayout).setOnClickListener {
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            // The package: URI points the system settings at this app's own details page. If
            // mActivity were null the URI would carry the literal text null.
            intent.data = Uri.parse("package:${mActivity?.packageName}")
            startActivity(intent)
        }
    }

    /**
     * The dump is built in order: the activity's private preferences, then the default shared
     * preferences, then a listing of the internal and external files directories.
     */
    private fun initAllPreferencesViews() {
        val textView = mRootView?.findViewById<TextView>(R.id.allPrefsTextView)

        val defaultPreferences = mActivity?.getPreferences(Context.MODE_PRIVATE)
        var text = "PREFERENCES MODE_PRIVATE\n"
        // A null preferences object yields an empty map, so the section header is still written
        // with no entries under it.
        for ((key, value) in defaultPreferences?.all ?: emptyMap()) {
            text += "$key: $value\n"
        }

        val defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity as Context?)
        text += "\nPREFERENCES DEFAULT SHARED:\n"
        for ((key, value) in defaultSharedPreferences?.all ?: emptyMap()) {
            text += " - $key: $value\n"
        }

        text += "\nFILES:\n"
        val filesDir = activity?.filesDir
        text += "${filesDir?.path}:\n"
        filesDir?.listFiles()?.forEach {
            val size = FilesUtils.getSize(it.path)
            // The substring removes the directory prefix. For example, a filesDir of /x/files and
            // an entry /x/files/a.bin gives /a.bin, and the size from FilesUtils is followed by
            // the unit o.
            text += " - " + it.path.substring(filesDir.path.length) + " (" + size + "o)\n"
        }
        text += "\nEXTERNAL FILES:\n"
        // getExternalFilesDir can return null when shared storage is unavailable. In that case the
        // header shows null and no entries are listed.
        val externalFilesDir = activity?.getExternalFilesDir(null)
        text += "${externalFilesDir?.path}:\n"
        externalFilesDir?.listFiles()?.forEach {
            val size = FilesUtils.getSize(it.path)
            text += " - " + it.path.substring(externalFilesDir.path.length) + " (" + size + "o)\n"
        }
        // The dump is filled in but the view stays hidden
        textView?.text = text
        textView?.visibility = View.GONE
    }

    private fun initFluidSynthViews() {
        var text = ""
        // When the synth service is null, the text stays empty and the view below is set to an
        // empty string. Each key is read with the getter for its kind: settingsGetInt for counts
        // and on/off switches, settingsGetNum for decimal values such as gain and levels, and
        // settingsGetStr for the bank-select mode.
        mActivity?.fluidSynthService?.apply {
            text += " - synth.cpu-cores: ${settingsGetInt("synth.cpu-cores")}"
            text += "\n - synth.midi-bank-select: ${settingsGetStr("synth.midi-bank-select")}"
            text += "\n - synth.gain: ${settingsGetNum("synth.gain")}"
            text += "\n - synth.midi-channels: ${settingsGetInt("synth.midi-channels")}"
            text += "\n - synth.polyphony: ${settingsGetInt("synth.polyphony")}"
            // The empty lines split the output into groups: general settings, overflow weights,
            // reverb and chorus.
            text += "\n"
            text += "\n - synth.overflow.volume: ${settingsGetNum("synth.overflow.volume")}"
            text += "\n - synth.overflow.age: ${settingsGetNum("synth.overflow.age")}"
            text += "\n - synth.overflow.sustained: ${settingsGetNum("synth.overflow.sustained")}"
            text += "\n - synth.overflow.released: ${settingsGetNum("synth.overflow.released")}"
            text += "\n - synth.overflow.percussion: ${settingsGetNum("synth.overflow.percussion")}"
            text += "\n"
            text += "\n - synth.reverb.active: ${settingsGetInt("synth.reverb.active")}"
            text += "\n - synth.reverb.room-size: ${settingsGetNum("synth.reverb.room-size")}"
            text += "\n - synth.reverb.damp: ${settingsGetNum("synth.reverb.damp")}"
            text += "\n - synth.reverb.width: ${settingsGetNum("synth.reverb.width")}"
            text += "\n - synth.reverb.level: ${settingsGetNum("synth.reverb.level")}"
            text += "\n"
            text += "\n - synth.chorus.active: ${settingsGetInt("synth.chorus.active")}"
            text += "\n - synth.chorus.nr: ${settingsGetInt("synth.chorus.nr")}"
            text += "\n - synth.chorus.level: ${settingsGetNum("synth.chorus.level")}"
            text += "\n - synth.chorus.speed: ${settingsGetNum("synth.chorus.speed")}"
            text += "\n - synth.chorus.depth: ${settingsGetNum("synth.chorus.depth")}"
        }

        // This relies on the view already existing, which holds because the method is only called
        // from onStart.
        val textView = view!!.findViewById<TextView>(R.id.fluidSynthTextView)
        textView?.apply {
            this.text = text
        }
    }
}
