/*
 * Robolectric tests in which each setting, changed on the settings screen, is checked where it
 * takes effect. The gain reaches the synth service, keep-screen-on reaches the window flags, night
 * mode reaches AppCompatDelegate and orientation reaches the next launch. Other tests cover the
 * back press at the root with and without the quit confirmation, the debug UI elements screen, the
 * privacy policy page and the purchase button of an unpaid app. Screens are opened through the
 * navigation drawer's menu, then the main looper is idled.
 */
package net.raltenix.metronome

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatSpinner
import androidx.preference.PreferenceManager
import net.raltenix.metronome.fragments.debug.DebugUiElementsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Jobs 9 (settings take effect) and 14 (privacy policy, purchase button while unpaid); the debug UI elements screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * performIdentifierAction runs the drawer item's handler without opening the drawer.
     */
    private fun openDrawerItem(activity: MainActivity, id: Int) {
        activity.navigationView!!.menu.performIdentifierAction(id, 0)
        idle()
    }

    private fun openSettings(activity: MainActivity): View {
        openDrawerItem(activity, R.id.nav_settings)
        return activity.supportFragmentManager.findFragmentByTag(SettingsFragment.TAG)!!.requireView()
    }

    @Test
    fun settingsTakeEffect() {
        val activity = AppStart.launch().get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // showing a gain keeps it: 1.06 is slider step 53
        prefs.edit().putFloat(activity.getString(R.string.prefs_synth_gain), 1.06f).commit()
        val view = openSettings(activity)
        assertEquals(53, view.findViewById<AppCompatSeekBar>(R.id.synthGainSeekBar).progress)
        // Opening the screen does not write a changed gain back to the stored value.
        assertEquals(1.06f, prefs.getFloat(activity.getString(R.string.prefs_synth_gain), 0f))

        // At 0.02 per step, slider step 100 is a gain of 2.0, which is passed straight to the
        // synth.
        view.findViewById<AppCompatSeekBar>(R.id.synthGainSeekBar).progress = 100
        assertEquals(2.0f, activity.fluidSynthService!!.settingsGetNum("synth.gain"))

        view.findViewById<View>(R.id.preventSleepModeLayout).performClick()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        // Position 1 is night mode on. The idle lets the selection callback run, since spinners
        // post their selection changes.
        view.findViewById<AppCompatSpinner>(R.id.dayNightSpinner).setSelection(1)
        idle()
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
    }

    @Test
    fun orientationLocksTheNextStart() {
        // Position 2 is landscape. The check uses a fresh launch, because the lock applies when
        // the activity starts.
        openSettings(AppStart.launch().get()).findViewById<AppCompatSpinner>(R.id.screenOrientationSpinner).setSelection(2)
        idle()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, AppStart.launch().get().requestedOrientation)
    }

    @Test
    fun quitConfirmAsksOnBackAtTheRoot() {
        val activity = AppStart.launch().get()
        // With the default setting, back on the root screen shows a confirmation dialog instead of
        // finishing.
        @Suppress("DEPRECATION") activity.onBackPressed()
        idle()
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
        assertFalse(activity.isFinishing)
        ShadowDialog.getLatestDialog().dismiss()

        // This click switches the confirmation off. The first back then only pops the settings
        // screen, and the second finishes the activity without a dialog.
        openSettings(activity).findViewById<View>(R.id.quitConfirmLayout).performClick()
        @Suppress("DEPRECATION") activity.onBackPressed()
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag(SettingsFragment.TAG))
        @Suppress("DEPRECATION") activity.onBackPressed()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun debugUiElementsScreenShowsItsStates() {
        val activity = AppStart.launch().get()
        // The debug screen is shown by replacing the fragment container directly, with no menu
        // item involved.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragments_container, DebugUiElementsFragment.newInstance(), DebugUiElementsFragment.TAG).commit()
        idle()
        val view = activity.supportFragmentManager.findFragmentByTag(DebugUiElementsFragment.TAG)!!.requireView()
        assertTrue(view.findViewById<View>(R.id.buttonSelected).isSelected)
        // Clicking the section title hides its buttons.
        view.findViewById<View>(R.id.buttonsTitle).performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.buttonsLayout).visibility)
    }

    @Test
    fun privacyPolicyShowsItsPage() {
        val activity = AppStart.launch().get()
        openDrawerItem(activity, R.id.nav_privacy_policy)
        val view = activity.supportFragmentManager.findFragmentByTag("privacy_policy_fragment")!!.requireView()
        // The page is loaded from a string, so the shadow's last loadData holds its HTML.
        val data = shadowOf(view.findViewById<WebView>(R.id.webView)).lastLoadData
        assertTrue(data.data.contains("<h1>Privacy policy</h1>"))
    }

    @Test
    fun purchaseButtonWhileUnpaidStartsNoPurchase() {
        val activity = AppStart.launch().get()
        val button = activity.navigationView!!.getHeaderView(0).findViewById<View>(R.id.purchaseButton)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        idle()
        // While unpaid, the button starts no activity and leaves the premium preference off.
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
            .getBoolean(activity.getString(R.string.prefs_iab_premium_enable), false))
    }
}
