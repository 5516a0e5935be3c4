/*
 * Shows the playback controls and keeps them in step with the host MainActivity's clock service,
 * project and preferences. A play click starts or stops the clock, a tempo click opens the tempo
 * screen, and the full-screen button flips a stored boolean and re-lays the activity. The refresh
 * methods read the current state each time instead of caching it, so the activity can call them
 * whenever the clock, project or tempo changes. onResume calls all three to catch up on changes
 * made while the fragment was hidden.
 */
package net.raltenix.metronome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import net.raltenix.metronome.utils.FragmentsUtils
import net.raltenix.metronome.utils.MainActivityLayoutUtils

/**
 * The bar under the screens: play/stop, the tempo and the full-screen switch.
 */
class ControlsFragment : Fragment() {

    /**
     * Set once in onCreate by casting the host. Every use goes through a safe call, so a missing
     * activity or service makes the buttons do nothing.
     */
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null

    companion object {
        fun newInstance(): ControlsFragment {
            return ControlsFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_controls, container, false)

        mRootView?.findViewById<AppCompatButton>(R.id.playButton)?.setOnClickListener {
            // A null service counts as not running, so the click goes to startPlaying, whose
            // service call is then skipped as well.
            if (mActivity?.midiClockService?.isRunning() == true) {
                mActivity?.midiClockService?.stop()
            } else {
                startPlaying()
            }
        }

        mRootView?.findViewById<AppCompatTextView>(R.id.bpmTextView)?.setOnClickListener {
            FragmentsUtils.showBpmFragment(mActivity)
        }

        mRootView?.findViewById<AppCompatButton>(R.id.fullScreenButton)?.setOnClickListener {
            val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
            // The new value is the inverse of the stored one. It is written before the layout
            // change and the button refresh, and the refresh reads it back from the preferences.
            val fullScreen = !prefs.getBoolean(getString(R.string.prefs_play_fullscreen), false)
            prefs.edit().putBoolean(getString(R.string.prefs_play_fullscreen), fullScreen).apply()

            MainActivityLayoutUtils.showPlayingFragmentContainer(mActivity, fullScreen)
            refreshFullScreenButton()
        }

        return mRootView
    }

    override fun onResume() {
        super.onResume()

        refreshPlayButton()
        refreshBpmTextView()
        refreshFullScreenButton()
    }

    /**
     * Plays the view model's playing sequence; the count-in follows the start tempo setting.
     */
    private fun startPlaying() {
        val project = mActivity?.project ?: return
        // Uses sequence 0 when there is no view model, and stops here if the project returns no
        // sequence for that index.
        val sequence = project.getSequence(mActivity?.viewModel?.playingSequenceIndex ?: 0) ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Only the stored value 1 turns this flag on; the default 0 and any other value leave it
        // off.
        val startTempo = prefs.getInt(getString(R.string.prefs_start_tempo_behavior), 0) == 1

        mActivity?.midiClockService?.start(
            project.bpm,
            sequence.timeSignatureNumerator, sequence.timeSignatureDenominator,
            sequence.numberOfBars, sequence.division,
            startTempo
        )
    }

    fun refreshPlayButton() {
        val playing = mActivity?.midiClockService?.isRunning() == true
        mRootView?.findViewById<AppCompatButton>(R.id.playButton)?.let {
            // The selected state mirrors isRunning, so the button's look and its Play/Stop text
            // switch together.
            it.isSelected = playing
            it.text = if (playing) "Stop" else "Play"
        }
    }

    fun refreshBpmTextView() {
        // With no project the number part is empty and only the unit shows. The tempo float is
        // truncated, so 119.9 shows as 119.
        mRootView?.findViewById<AppCompatTextView>(R.id.bpmTextView)?.text =
            "${mActivity?.project?.bpm?.toInt() ?: ""} ${getString(R.string.bpm)}"
    }

    fun refreshFullScreenButton() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        mRootView?.findViewById<AppCompatButton>(R.id.fullScreenButton)?.isSelected =
            prefs.getBoolean(getString(R.string.prefs_play_fullscreen), false)
    }

    /**
     * Called by the settings when the start tempo behaviour changes.
     */
    fun startButtonSettingsChanged() {
        // Only the play button is refreshed here; the tempo text and full-screen button are not.
        refreshPlayButton()
    }
}
