/*
 * Hosts the screens and relays state between them. onCreate reads the layout preferences, sets up
 * the drawer, back stack and billing, and then takes the project and both services from the view
 * model's LiveData. Two listener objects pass project edits and clock ticks from the view model to
 * whichever fragments are found by tag and still have a view. Clock callbacks are moved onto the
 * UI thread. Beyond the current project, view model and service references, the activity holds no
 * playback state; it only tells fragments to refresh. onDestroy clears the forwarded listeners so
 * the view model no longer calls into a finished activity.
 */
package net.raltenix.metronome

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import com.android.billingclient.api.BillingClient
import com.google.android.material.navigation.NavigationView
import net.raltenix.android_midi_clock_service.MidiClockService
import net.raltenix.fluidsynth.FluidSynthService
import net.raltenix.metronome.fragments.SequenceBarsMuteFragment
import net.raltenix.metronome.model.MainActivityViewModel
import net.raltenix.metronome.project.Project
import net.raltenix.metronome.utils.AppRateUtils
import net.raltenix.metronome.utils.FragmentsUtils
import net.raltenix.metronome.utils.MainActivityBackStackHelper
import net.raltenix.metronome.utils.MainActivityDrawerHelper
import net.raltenix.metronome.utils.MainActivityInAppUtils
import net.raltenix.metronome.utils.SleepModeUtils
import net.raltenix.midi_clock_service.MidiClockCalculator

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Request codes for the storage permission prompt. onRequestPermissionsResult uses them to
         * choose which screen to open once every permission is granted.
         */
        const val REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECTS = 1
        const val REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_SAVE_PROJECT = 2
    }

    /**
     * Set in onCreate. Fragments read the project, services and playing indexes through these
     * public getters, so they must handle null before that.
     */
    var viewModel: MainActivityViewModel? = null
        private set
    /**
     * Replaced both by the LiveData observer and directly by projectListener.onProjectLoaded,
     * whichever runs first.
     */
    var project: Project? = null
        private set
    var midiClockService: MidiClockService? = null
        private set
    var fluidSynthService: FluidSynthService? = null
        private set

    var mBillingClient: BillingClient? = null
        private set
    /**
     * One list instance that is cleared and refilled, so code holding this reference sees each
     * update.
     */
    val inAppBillingProducts = mutableListOf<MainActivityInAppUtils.InAppBillingProduct>()

    var navigationView: NavigationView? = null
        private set
    private var drawerLayout: DrawerLayout? = null
    private var drawerToggle: ActionBarDrawerToggle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        // Stored value 1 locks portrait and 2 locks landscape; anything else lets the system
        // decide. It is set before the layout is inflated.
        requestedOrientation = when (sharedPref.getInt(getString(R.string.prefs_lock_screen_orientation), 0)) {
            1 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            2 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        SleepModeUtils.initSleepMode(this)

        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Visibility comes straight from the full-screen preference, hidden by default, so it
        // matches what ControlsFragment toggles.
        findViewById<FrameLayout>(R.id.fragment_play_container).visibility =
            if (sharedPref.getBoolean(getString(R.string.prefs_play_fullscreen), false)) View.VISIBLE else View.GONE

        drawerLayout = findViewById(R.id.drawer_layout)
        navigationView = findViewById(R.id.nav_view)
        MainActivityDrawerHelper.setupDrawer(this, drawerLayout, navigationView,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        // drawerToggle holds a value here only if setupDrawer passed one to
        // setActionBarDrawerToggle, since that setter is the only place that assigns it.
        MainActivityBackStackHelper.setupBackStack(this, drawerToggle)
        mBillingClient = MainActivityInAppUtils.setupInApp(this)

        val model = ViewModelProvider(this).get(MainActivityViewModel::class.java)
        viewModel = model
        // LiveData delivers only while the activity is at least started, and hands a new observer
        // the latest value, so a recreated activity gets the current project back.
        model.projectLiveData().observe(this) { loadedProject ->
            project = loadedProject
            refreshProjectScreens()
        }
        model.midiClockServiceLiveData().observe(this) { service ->
            midiClockService = service
            // The play button's state depends on the service, so it is refreshed whenever the
            // reference changes, including to null.
            controlsFragment()?.refreshPlayButton()
        }
        model.fluidSynthServiceLiveData().observe(this) { service ->
            fluidSynthService = service
            // The progress overlay is removed once a synthesizer service arrives; a null service
            // leaves it showing.
            if (service != null) {
                supportFragmentManager.findFragmentByTag("progress_bar_fragment")?.let {
                    supportFragmentManager.beginTransaction().remove(it).commit()
                }
            }
        }
        // The view model forwards events to these two objects; onDestroy sets both back to null.
        model.setMidiProjectListenerForward(projectListener)
        model.setMidiClockServiceListenerForward(clockListener)
        model.setPlaybackListener(object : MainActivityViewModel.PlaybackListener {
            override fun onChangePlayingSequencerItemIndex(itemIndex: Int) {
                // runOnUiThread runs the refresh at once when already on the UI thread and posts
                // it otherwise.
                runOnUiThread { sequencerFragment()?.refreshItemsAdapter() }
            }
        })

        FragmentsUtils.showControlsFragment(this)
        FragmentsUtils.showPlayFragment(this)
        FragmentsUtils.showProgressBarFragment(this)
        // The start screen is added only on a fresh launch; after recreation savedInstanceState is
        // non-null and it is skipped.
        if (savedInstanceState == null) {
            FragmentsUtils.showActivityStartFragment(this)
        }

        AppRateUtils.showAppRate(this, 7, 10, 3, true)
    }

    override fun onDestroy() {
        // Detached before super, because the view model can outlive this activity and would
        // otherwise keep calling it.
        viewModel?.setMidiProjectListenerForward(null)
        viewModel?.setMidiClockServiceListenerForward(null)
        viewModel?.setPlaybackListener(null)
        super.onDestroy()
    }

    fun setInAppBillingProducts(products: MutableList<MainActivityInAppUtils.InAppBillingProduct>) {
        inAppBillingProducts.clear()
        inAppBillingProducts.addAll(products)
    }

    fun setActionBarDrawerToggle(actionBarDrawerToggle: ActionBarDrawerToggle) {
        drawerToggle = actionBarDrawerToggle
    }

    /**
     * Flips between day and night from what is showing now, and keeps the choice.
     */
    fun switchNightTheme() {
        // Decided from the uiMode now in effect, so a follow-system setting resolves to whatever
        // is showing: if night shows, the result is MODE_NIGHT_NO.
        val night = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val modeNight = if (night) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_YES
        // Stored before applying, so MyApplication restores the same mode at the next process
        // start.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putInt(getString(R.string.prefs_mode_night), modeNight).apply()
        AppCompatDelegate.setDefaultNightMode(modeNight)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up pops the back stack while the arrow shows; at the root the toggle opens the drawer.
        if (item.itemId == android.R.id.home && supportFragmentManager.backStackEntryCount > 0) {
            supportFragmentManager.popBackStack()
            return true
        }
        // Otherwise the drawer toggle gets the item first, and anything it leaves unhandled goes
        // to the default handling.
        return drawerToggle?.onOptionsItemSelected(item) == true || super.onOptionsItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val quitConfirm = PreferenceManager.getDefaultSharedPreferences(this)
            .getBoolean(getString(R.string.prefs_quit_confirm_enable), true)
        // Order matters: an open drawer closes first. Next, at the back stack root with
        // confirmation on (the default), the quit dialog shows. Otherwise back is handled
        // normally.
        if (drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            drawerLayout?.closeDrawer(GravityCompat.START)
        } else if (supportFragmentManager.backStackEntryCount == 0 && quitConfirm) {
            AlertDialog.Builder(this)
                .setMessage("Quit?")
                .setPositiveButton(R.string.ok) { _, _ -> finish() }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, which comes from an interrupted prompt, or any denied permission opens
        // nothing.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            when (requestCode) {
                REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECTS -> FragmentsUtils.showProjectsFragment(this)
                REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_SAVE_PROJECT -> FragmentsUtils.showSaveProjectFragment(this)
            }
        }
    }

    /**
     * Each lookup runs by tag at call time, so a recreated fragment is found fresh and a removed
     * one gives null.
     */
    private fun controlsFragment() = supportFragmentManager.findFragmentByTag("controls_fragment") as ControlsFragment?
    private fun playFragment() = supportFragmentManager.findFragmentByTag(PlayFragment.TAG) as PlayFragment?
    private fun sequenceFragment() = supportFragmentManager.findFragmentByTag(SequenceFragment.TAG) as SequenceFragment?
    private fun homeFragment() = supportFragmentManager.findFragmentByTag(HomeFragment.TAG) as HomeFragment?
    private fun sequencerFragment() = supportFragmentManager.findFragmentByTag(SequencerFragment.TAG) as SequencerFragment?
    private fun soundsFragment() = supportFragmentManager.findFragmentByTag(SoundsFragment.TAG) as SoundsFragment?
    private fun barsMuteFragment() =
        supportFragmentManager.findFragmentByTag(SequenceBarsMuteFragment.TAG) as SequenceBarsMuteFragment?

    /**
     * Each screen is refreshed only while its view exists.
     */
    private fun refreshProjectScreens() {
        // A fragment can stay in the manager without a view, for example on the back stack; takeIf
        // skips those so no refresh touches missing views.
        sequenceFragment()?.takeIf { it.view != null }?.onProjectLoaded()
        refreshSequenceLists()
        soundsFragment()?.takeIf { it.view != null }?.refreshSoundInputs()
        controlsFragment()?.refreshBpmTextView()
    }

    private fun refreshSequenceLists() {
        homeFragment()?.takeIf { it.view != null }?.refreshSequencesLayout()
        sequencerFragment()?.takeIf { it.view != null }?.refreshItemList()
    }

    /**
     * Receives project edits forwarded by the view model. Each callback refreshes only the screens
     * that show the changed value; the empty callbacks have no screen to update.
     */
    private val projectListener = object : MainActivityViewModel.OnMidiProjectUpdateListener {
        override fun onProjectLoaded(project: Project?, userFilePath: String?) {
            // The LiveData delivers later, so the new project is taken here at once.
            this@MainActivity.project = project
            refreshProjectScreens()
        }

        override fun onChangeBpm(bpm: Float) {
            (supportFragmentManager.findFragmentByTag(BpmDialogFragment.TAG) as BpmDialogFragment?)?.refreshBpmTextView()
            controlsFragment()?.refreshBpmTextView()
        }

        override fun onChangeIsLooping(isLooping: Boolean) {}

        override fun onChangeSequenceTimeSignature(sequenceIndex: Int, numerator: Int, denominator: Int) {
            sequenceFragment()?.takeIf { it.view != null }?.onChangeSequenceTimeSignature(sequenceIndex)
            (supportFragmentManager.findFragmentByTag(BarTimeSignatureDialogFragment.TAG) as BarTimeSignatureDialogFragment?)
                ?.refreshTimeSignatureTextView()
        }

        override fun onChangeSequenceDivision(sequenceIndex: Int, division: Int) {
            sequenceFragment()?.takeIf { it.view != null }?.onChangeSequenceDivision()
        }

        override fun onChangeSequenceNumberOfBars(sequenceIndex: Int, numberOfBars: Int) {
            sequenceFragment()?.takeIf { it.view != null }?.onChangeSequenceNumberOfBars(sequenceIndex)
        }

        // Labels, deletions and sequencer item changes all show in the home and sequencer lists,
        // so these callbacks share one refresh.
        override fun onChangeSequenceLabel(sequenceIndex: Int, label: String) = refreshSequenceLists()

        override fun onChangeSequenceBarsMuteEnable(sequenceIndex: Int, enable: Boolean) {
            sequenceFragment()?.takeIf { it.view != null }?.onChangeSequenceBarsMuteEnable(sequenceIndex)
            barsMuteFragment()?.takeIf { it.view != null }?.onChangeSequenceBarsMuteEnable(sequenceIndex)
        }

        override fun onDeleteSequence() = refreshSequenceLists()

        override fun onDeleteSequencerItem() = refreshSequenceLists()

        override fun onChangeSequencerItemSequenceId(itemIndex: Int, sequenceId: Int) = refreshSequenceLists()

        override fun onChangeSequencerItemNumberOfLoop(itemIndex: Int, numberOfLoop: Int) = refreshSequenceLists()

        override fun onChangeChannelMute(channelIndex: Int, mute: Boolean) {}

        override fun onChangeChannelProgram(channelIndex: Int, soundfontId: Int, bankNum: Int, num: Int) {}

        override fun onChangeChannelCc(channelIndex: Int, type: Int, value: Int) {}
    }

    /**
     * The clock calls these on its own thread; every view change hops to the UI thread.
     */
    private val clockListener = object : MidiClockService.OnClockListener {
        override fun onStartPlaying(slave: Boolean, bpm: Float, startTempo: Boolean) {
            // Start, continue and stop each change only the play button here, whether or not the
            // clock is a slave.
            runOnUiThread { controlsFragment()?.refreshPlayButton() }
        }

        override fun onContinuePlaying(slave: Boolean) {
            runOnUiThread { controlsFragment()?.refreshPlayButton() }
        }

        override fun onStopPlaying(slave: Boolean) {
            runOnUiThread { controlsFragment()?.refreshPlayButton() }
        }

        override fun onBpmChanged(bpm: Float) {}

        override fun onLengthChanged(resolution: Int, numerator: Int, denominator: Int, arpeggiatorNumberOfBars: Int) {}

        override fun onSequence() {
            runOnUiThread {
                // Without a view model there are no playing indexes, so nothing is updated.
                val model = viewModel ?: return@runOnUiThread
                // Shows the sequence, sequencer item and loop counter the view model reports as
                // playing; with no project, nulls are passed through.
                playFragment()?.takeIf { it.view != null }?.setCurrentSequence(
                    project?.getSequence(model.playingSequenceIndex),
                    project?.sequencer?.getItem(model.playingSequencerItemIndex),
                    model.playingSequenceLoopCounter
                )
                sequencerFragment()?.takeIf { it.view != null }?.refreshItemsAdapter()
            }
        }

        override fun onDivision(
            startTempo: Boolean,
            barNumberOfQuantize: Int, barQuantizeIndex: Int,
            sequenceNumberOfQuantize: Int, sequenceQuantizeIndex: Int,
            sequenceBarIndex: Int
        ) {
            runOnUiThread {
                // The play screen gets the per-bar quantize count and index; the sequence screen
                // gets the playing sequence index together with the same in-bar index.
                playFragment()?.takeIf { it.view != null }?.setDivision(barNumberOfQuantize, barQuantizeIndex)
                sequenceFragment()?.takeIf { it.view != null }
                    ?.onDivision(viewModel?.playingSequenceIndex ?: 0, barQuantizeIndex)
            }
        }

        override fun onClock(midiClockCalculator: MidiClockCalculator?) {}

        override fun onBar(sequenceBarIndex: Int, startTempo: Boolean) {
            runOnUiThread {
                // Sequence 0 is used when there is no view model. The bar-mute screen gets the
                // same bar index, so both stay on one bar.
                playFragment()?.takeIf { it.view != null }
                    ?.setCurrentBar(project?.getSequence(viewModel?.playingSequenceIndex ?: 0), sequenceBarIndex, startTempo)
                barsMuteFragment()?.takeIf { it.view != null }?.onBar(sequenceBarIndex, startTempo)
            }
        }

        override fun onBeat(
            startTempo: Boolean,
            barBeatCount: Int, barBeatPosition: Int,
            sequenceBeatCount: Int, sequenceBeatPosition: Int,
            sequenceBarIndex: Int
        ) {
            runOnUiThread {
                // Only the play screen shows beats; it gets the beat count and position within the
                // bar plus the count-in flag.
                playFragment()?.takeIf { it.view != null }?.setCurrentBeat(barBeatCount, barBeatPosition, startTempo)
            }
        }
    }
}
