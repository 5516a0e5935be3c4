/*
 * Shows the settings screen and keeps each widget in step with a value in the default shared
 * preferences. Whenever the fragment starts with a MainActivity host, onStart calls one init
 * method per setting. Each init makes the whole row forward its click to the row's spinner or
 * checkbox and attaches a listener that saves the choice and applies any side effect. Only then
 * does it call the matching refresh, which loads the stored value into the widget. Because the
 * listener is attached first, loading a value that differs from a checkbox's or the gain bar's
 * current state runs the listener, which writes that value back. Side effects go to the activity's
 * FluidSynth service, the app-wide night mode, SleepModeUtils and the controls fragment.
 */
package net.raltenix.metronome

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.CompoundButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.metronome.utils.SleepModeUtils
import kotlin.math.roundToInt

class SettingsFragment : Fragment() {

    /**
     * Cached once in onCreate and read by every listener. The cast throws if the host is another
     * activity type. It is null only when no activity was attached, and in that case onStart wires
     * nothing.
     */
    private var mActivity: MainActivity? = null
    /**
     * Set in onCreateView and returned from it. The setup code looks widgets up through
     * requireView() instead of this field.
     */
    private var mRootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)

        mActivity = this.activity as MainActivity?

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false)

        return mRootView

    }

    /**
     * All setup runs here rather than once in onCreateView. Each time the fragment is started
     * again, fresh listeners replace the old ones and every widget is reloaded from preferences,
     * so changes made elsewhere show up.
     */
    override fun onStart() {
        super.onStart()

        // With no cached activity the title stays unchanged, no listeners are attached and the
        // widgets keep their inflated state.
        mActivity ?: return

        mActivity?.supportActionBar?.setTitle(R.string.settings)

        //<start setting>

        initSynthGain()

        initQuitConfirm()

        initPreventSleepMode()

        initStartTempoBehavior()

        initDayNightLayout()

        initScreenOrientation()

        initAppVersion()

        //</start setting>

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

        // Inflates an empty menu resource, so this screen adds no items of its own.
        inflater.inflate(R.menu.empty, menu)

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The row click opens the spinner's dropdown. A selection stores the raw position, so the
     * stored number depends on the order of the spinner's entries.
     */
    private fun initStartTempoBehavior() {

        val startTempoBehaviorLayout =
            requireView().findViewById<RelativeLayout>(R.id.startTempoBehaviorLayout)
        startTempoBehaviorLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requireView().findViewById<AppCompatSpinner>(R.id.startTempoBehaviorSpinner)
                    ?.performClick()
            }
        })

        val startTempoBehaviorSpinner =
            requireView().findViewById<AppCompatSpinner>(R.id.startTempoBehaviorSpinner)
        startTempoBehaviorSpinner?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, view: View?,
                    position: Int, id: Long
                ) {
                    val sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(activity as Context)
                    val sharedPreferencesEdit = sharedPreferences.edit()

                    sharedPreferencesEdit?.putInt(activity?.getString(R.string.prefs_start_tempo_behavior), position)
                    sharedPreferencesEdit?.apply()

                    // The controls fragment is found by the literal tag "controls_fragment". If no
                    // fragment carries that tag, the lookup gives null and no one is told that the
                    // setting changed.
                    val fragment =
                        mActivity?.supportFragmentManager?.findFragmentByTag("controls_fragment") as ControlsFragment?

                    fragment?.startButtonSettingsChanged()

                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        refreshStartTempoBehavior()

    }

    private fun refreshStartTempoBehavior() {
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(activity as Context)
        // Defaults to 0 when nothing is stored. The value goes to setSelection unchanged.
        var startTempoBehaviorIndex =
            sharedPreferences.getInt(activity?.getString(R.string.prefs_start_tempo_behavior), 0)

        val startTempoBehaviorSpinner =
            requireView().findViewById<AppCompatSpinner>(R.id.startTempoBehaviorSpinner)
        startTempoBehaviorSpinner?.setSelection(startTempoBehaviorIndex)
    }

    private fun initSynthGain() {

        val synthGainSeekBar = requireView().findViewById<AppCompatSeekBar>(R.id.synthGainSeekBar)
        // Every progress change is handled, whether or not fromUser is set. That includes the one
        // made by refreshSynthGain.
        synthGainSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

                // Each step of progress is 0.02 of gain, so progress 50 gives 1.0 and progress 100
                // gives 2.0.
                val synthGain = progress / 50.0f

                val sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(activity as Context)
                val sharedPreferencesEdit = sharedPreferences.edit()

                sharedPreferencesEdit?.putFloat(activity?.getString(R.string.prefs_synth_gain), synthGain)
                sharedPreferencesEdit?.apply()

                // The service may be null, for example before the activity has bound it. In that
                // case only the preference is saved, and the new gain reaches the synth only
                // through whatever reads that preference later.
                mActivity?.fluidSynthService?.settingsSetNum("synth.gain", synthGain)
                mActivity?.fluidSynthService?.setGain(synthGain)

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        // This is the inverse of the mapping above: the default gain 0.8 becomes progress 40.
        // Because the listener is already attached, setting progress writes the gain, rounded to
        // the nearest step, back to preferences and the synth.
        refreshSynthGain()
    }

    /**
     * Reads the stored gain and sets the bar to the matching progress. SeekBar clamps progress to
     * its range, so a stored gain above what the bar can show is saved back as the bar's maximum
     * through the listener.
     */
    private fun refreshSynthGain() {
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(activity as Context)
        val synthGain = sharedPreferences.getFloat(
            activity?.getString(R.string.prefs_synth_gain),
            0.8f
        )

        val synthGainSeekBar = requireView().findViewById<AppCompatSeekBar>(R.id.synthGainSeekBar)
        // Rounded, so a gain such as 1.06 (whose float is a little below it) stays on its step.
        synthGainSeekBar?.progress = ((synthGain * 100) / 2).roundToInt()
    }

    /**
     * The row click flips the checkbox. Setting isChecked fires the change listener only when the
     * state really changes, and that listener is the only place the preference is written.
     */
    private fun initQuitConfirm() {
        val quitConfirmLayout = requireView().findViewById<RelativeLayout>(R.id.quitConfirmLayout)
        quitConfirmLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Comparing with false inverts the state: true becomes false and false becomes
                // true.
                requireView().findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)
                    ?.isChecked =
                    (requireView().findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)
                        ?.isChecked == false)
            }
        })

        val quitConfirmCheckBox =
            requireView().findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)
        quitConfirmCheckBox.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

                val sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(activity as Context)
                val sharedPreferencesEdit = sharedPreferences.edit()
                sharedPreferencesEdit?.putBoolean(activity?.getString(R.string.prefs_quit_confirm_enable), isChecked)
                sharedPreferencesEdit?.apply()

            }
        })

        // Runs after the listener is attached, so a stored value that differs from the layout's
        // initial state is saved again under the same key.
        refreshQuitConfirm()

    }

    private fun refreshQuitConfirm() {
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(activity as Context)

        val quitConfirmCheckBox =
            requireView().findViewById<AppCompatCheckBox>(R.id.quitConfirmCheckBox)
        // Defaults to true, so the quit confirmation is on until the user turns it off.
        quitConfirmCheckBox?.isChecked = sharedPreferences.getBoolean(activity?.getString(R.string.prefs_quit_confirm_enable), true)

    }

    /**
     * Same row-click toggle as the quit setting. The checked state goes to SleepModeUtils, which
     * both stores and reads it, so this fragment never touches the key for this setting.
     */
    private fun initPreventSleepMode() {
        val preventSleepModeLayout =
            requireView().findViewById<RelativeLayout>(R.id.preventSleepModeLayout)
        preventSleepModeLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requireView().findViewById<AppCompatCheckBox>(R.id.preventSleepModeCheckBox)
                    ?.isChecked =
                    (requireView().findViewById<AppCompatCheckBox>(R.id.preventSleepModeCheckBox)
                        ?.isChecked == false)
            }
        })

        val preventSleepModeCheckBox =
            requireView().findViewById<AppCompatCheckBox>(R.id.preventSleepModeCheckBox)
        preventSleepModeCheckBox.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {

                SleepModeUtils.setPreventSleepMode(mActivity, isChecked)

            }
        })

        refreshPreventSleepMode()

    }

    private fun refreshPreventSleepMode() {

        val preventSleepModeCheckBox =
            requireView().findViewById<AppCompatCheckBox>(R.id.preventSleepModeCheckBox)
        // Reads the state through SleepModeUtils and not directly from preferences, so the
        // checkbox shows whatever that helper reports.
        preventSleepModeCheckBox?.isChecked =
            SleepModeUtils.getPreventSleepMode(mActivity)

    }

    /**
     * Lets the user choose among four night-mode options. The choice is saved and applied app-wide
     * through AppCompatDelegate.
     */
    private fun initDayNightLayout() {
        val relativeLayout = requireView().findViewById<RelativeLayout>(R.id.dayNightLayout)

        relativeLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requireView().findViewById<AppCompatSpinner>(R.id.dayNightSpinner)?.performClick()
            }
        })

        val appCompatSpinner = requireView().findViewById<AppCompatSpinner>(R.id.dayNightSpinner)

        appCompatSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(
                adapterView: AdapterView<*>, view: View?,
                position: Int, l: Long
            ) {

                val sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(activity as Context)
                val sharedPreferencesEdit = sharedPreferences.edit()

                // Positions 0 to 2 map to explicit modes. Any other position, in practice the
                // fourth entry, becomes MODE_NIGHT_FOLLOW_SYSTEM, which refreshDayNightLayout maps
                // back to index 3.
                @AppCompatDelegate.NightMode val modeNight =
                    when (position) {
                        0 -> AppCompatDelegate.MODE_NIGHT_NO
                        1 -> AppCompatDelegate.MODE_NIGHT_YES
                        2 -> AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY
                        else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    }

                // The mode is saved and applied only when it differs from the stored one.
                // Reselecting the current option, or the selection reported after
                // refreshDayNightLayout, therefore changes nothing.
                if (modeNight != sharedPreferences.getInt(
                        activity?.getString(R.string.prefs_mode_night),
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    )
                ) {

                    Log.d("Lumen", "Lumen SettingsFragment.initDayNightLayout() modeNight: $modeNight")

                    sharedPreferencesEdit?.putInt(activity?.getString(R.string.prefs_mode_night), modeNight)
                    sharedPreferencesEdit?.apply()

                    // Changes the night mode for the whole app, not just this screen. AppCompat
                    // then applies it to activities already created.
                    AppCompatDelegate.setDefaultNightMode(modeNight)

                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {}
        }

        refreshDayNightLayout()

    }

    private fun refreshDayNightLayout() {

        // <appearance settings>

        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(activity as Context)

        // Reading falls back to the app-wide default mode, while the comparison above falls back
        // to MODE_NIGHT_FOLLOW_SYSTEM. With nothing stored, the first selection callback saves and
        // applies a mode unless the two agree.
        val modeNight = sharedPreferences.getInt(
            activity?.getString(R.string.prefs_mode_night),
            MyApplication.DEFAULT_NIGHT_MODE
        )

        // Inverse of the position mapping in the listener. Any stored mode outside these four maps
        // to index 0. Its selection then becomes MODE_NIGHT_NO, which differs from the stored
        // value and so is saved and applied.
        val modeNightIndex =
            when (modeNight) {
                AppCompatDelegate.MODE_NIGHT_NO -> 0
                AppCompatDelegate.MODE_NIGHT_YES -> 1
                AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY -> 2
                AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM -> 3
                else -> 0
            }

        val appCompatSpinner = requireView().findViewById<AppCompatSpinner>(R.id.dayNightSpinner)
        appCompatSpinner?.setSelection(modeNightIndex)

        // </appearance settings>

    }

    /**
     * A selection stores only the spinner position. Nothing in this method changes the current
     * screen orientation.
     */
    private fun initScreenOrientation() {

        val screenOrientationLayout =
            requireView().findViewById<RelativeLayout>(R.id.screenOrientationLayout)
        screenOrientationLayout?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                requireView().findViewById<AppCompatSpinner>(R.id.screenOrientationSpinner)
                    ?.performClick()
            }
        })

        val screenOrientationSpinner =
            requireView().findViewById<AppCompatSpinner>(R.id.screenOrientationSpinner)
        screenOrientationSpinner?.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?, view: View?,
                    position: Int, id: Long
                ) {
                    val sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(activity as Context)
                    val sharedPreferencesEdit = sharedPreferences.edit()

                    // As with the start tempo setting, the stored number is the list position, so
                    // reordering the spinner's entries changes what stored values mean.
                    sharedPreferencesEdit?.putInt(activity?.getString(R.string.prefs_lock_screen_orientation), position)
                    sharedPreferencesEdit?.apply()

                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }

        refreshScreenOrientation()

    }

    private fun refreshScreenOrientation() {
        val sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(activity as Context)
        // Defaults to index 0 when nothing is stored, and the value is used as the selection
        // unchanged.
        var screenOrientationSpinnerIndex =
            sharedPreferences.getInt(activity?.getString(R.string.prefs_lock_screen_orientation), 0)

        val screenOrientationSpinner =
            requireView().findViewById<AppCompatSpinner>(R.id.screenOrientationSpinner)
        screenOrientationSpinner?.setSelection(screenOrientationSpinnerIndex)

    }

    /**
     * This setting has no listener to attach, so init only fills in the text.
     */
    private fun initAppVersion() {

        refreshAppVersion()

    }

    private fun refreshAppVersion() {

        val appVersionTextView = requireView().findViewById<TextView>(R.id.appVersionTextView)
        // The version name and code are literal arguments formatted into the string resource. They
        // are not read from the installed package.
        appVersionTextView?.text = getString(
            R.string.app_version_with_name_and_code,
            "0.0.31",
            31
        )

    }

    /**
     * Always returns false, so no menu item is consumed here and handling passes on to other
     * handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return false

    }

    companion object {

        /**
         * Creates the fragment with no arguments bundle. All its state comes from shared
         * preferences when it starts.
         */
        fun newInstance(): SettingsFragment {

            return SettingsFragment()

        }

        /**
         * Declared as var, so the value can be reassigned at run time. A lookup by this tag sees
         * whatever value it holds at that moment.
         */
        var TAG = "settings_fragment"

    }

}
