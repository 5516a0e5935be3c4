/*
 * Shows where playback currently is as four ring displays (repeat, bar, beat and division), each
 * with a counter. Outside code drives it through setCurrentSequence, setCurrentBar, setCurrentBeat
 * and setDivision. onCreate keeps the host MainActivity and reads the advanced-mode preference.
 * onResume styles the rings, sets whether the sequence name is shown, fills in the project name
 * and installs the touch and close handlers. Every setter looks its views up through requireView,
 * so it may only be called while the fragment's view exists. While startTempo is true (the
 * count-in), setCurrentBeat blanks the other displays and shows a countdown, and setCurrentBar
 * does nothing.
 */
package net.raltenix.metronome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import java.io.File
import net.raltenix.metronome.project.ProjectSequence
import net.raltenix.metronome.project.ProjectSequencerItem
import net.raltenix.metronome.utils.MainActivityLayoutUtils
import net.raltenix.metronome.views.CircleDisplay

class PlayFragment : Fragment() {

    /**
     * Set once in onCreate. The cast throws if the host is some other activity, so this is null
     * only when there is no activity. It supplies strings, colours, animations and the MIDI clock
     * service.
     */
    private var mActivity : MainActivity? = null
    private var mRootView : View? = null
    /**
     * Read only in onCreate, so a change to the preference shows only once the fragment is created
     * again. It decides whether the sequence name view is visible.
     */
    private var advancedModeEnable : Boolean = false

    companion object {
        const val TAG = "play_fragment"

        fun newInstance() : PlayFragment {
            return PlayFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        // Defaults to false when the preference has never been written.
        advancedModeEnable =  prefs.getBoolean(activity?.getString(R.string.prefs_advanced_mode_enable), false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_play, container, false)
        return mRootView
    }

    /**
     * Runs on every resume, so the styling is applied again. setOnTouchListener and
     * setOnClickListener replace the earlier listeners rather than adding more.
     */
    override fun onResume() {
        super.onResume()

        initRepeatCircleLayout()
        initBarCircleLayout()
        initBeatCircleLayout()
        initDivisionCircleLayout()

        initSequenceNameTextView()
        refreshProjectNameTextView()

        // A press anywhere on the touch view stops the MIDI clock service. The event is still
        // passed to the view's own onTouchEvent, and that result is returned.
        requireView().findViewById<View>(R.id.touchView).setOnTouchListener { v, event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {
                mActivity?.midiClockService?.stop()
            }
            v?.onTouchEvent(event) ?: true
        }

        // The fullscreen preference is written before the container is hidden and the
        // ControlsFragment is refreshed. If no fragment has that tag, the safe cast gives null and
        // the refresh is skipped.
        requireView().findViewById<AppCompatImageButton>(R.id.closeButton).setOnClickListener {
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            val editor = prefs.edit()
            editor.putBoolean(getString(R.string.prefs_play_fullscreen), false)
            editor.apply()

            MainActivityLayoutUtils.showPlayingFragmentContainer(mActivity, false)

            (mActivity?.supportFragmentManager?.findFragmentByTag("controls_fragment") as ControlsFragment?)?.refreshFullScreenButton()
        }
    }


    /**
     * Ring text is off and the value arc is 50% wide. The ring colour is set only when mActivity
     * is non-null. The bar ring is styled the same way. The division ring uses a dim alpha of 0
     * instead of a width. The beat ring gets its colour later, in setCurrentSequence.
     */
    private fun initRepeatCircleLayout() {
        requireView().findViewById<CircleDisplay>(R.id.repeatCircleDisplay).setDrawText(false)
        requireView().findViewById<CircleDisplay>(R.id.repeatCircleDisplay).setValueWidthPercent(50f)
        if (mActivity != null) {
            requireView().findViewById<CircleDisplay?>(R.id.repeatCircleDisplay)?.setColor(ContextCompat.getColor(mActivity!!, R.color.secondary))
            requireView().findViewById<CircleDisplay>(R.id.repeatCircleDisplay).setInnerCircleColor(ContextCompat.getColor(requireContext(), R.color.windowBackground))
        }
    }

    private fun initBarCircleLayout() {
        requireView().findViewById<CircleDisplay>(R.id.barCircleDisplay).setDrawText(false)
        requireView().findViewById<CircleDisplay>(R.id.barCircleDisplay).setValueWidthPercent(50f)
        if (mActivity != null) {
            requireView().findViewById<CircleDisplay?>(R.id.barCircleDisplay)?.setColor(ContextCompat.getColor(mActivity!!, R.color.secondary))
            requireView().findViewById<CircleDisplay>(R.id.barCircleDisplay).setInnerCircleColor(ContextCompat.getColor(requireContext(), R.color.windowBackground))
        }
    }

    private fun initDivisionCircleLayout() {
        requireView().findViewById<CircleDisplay>(R.id.divisionCircleDisplay).setDrawText(false)
        requireView().findViewById<CircleDisplay>(R.id.divisionCircleDisplay).setDimAlpha(0)
        if (mActivity != null) {
            requireView().findViewById<CircleDisplay?>(R.id.divisionCircleDisplay)?.setColor(ContextCompat.getColor(mActivity!!, R.color.secondary))
            requireView().findViewById<CircleDisplay>(R.id.divisionCircleDisplay).setInnerCircleColor(ContextCompat.getColor(requireContext(), R.color.windowBackground))
        }
    }

    private fun initBeatCircleLayout() {
        requireView().findViewById<CircleDisplay>(R.id.beatCircleDisplay).setDrawText(false)
        requireView().findViewById<CircleDisplay>(R.id.beatCircleDisplay).setInnerCircleColor(ContextCompat.getColor(requireContext(), R.color.windowBackground))
    }

    /**
     * playingSequenceLoopCounter is zero-based and shown plus one. With 4 loops and a counter of
     * 1, the step is 25 and the ring and text show 2 of 4. A null sequencerItem counts as 1 loop.
     */
    fun setCurrentSequence(sequence : ProjectSequence?, sequencerItem: ProjectSequencerItem?, playingSequenceLoopCounter : Int) {
        refreshSequenceNameTextView(sequence?.label)

        // Empty for a null sequence or for 4/4. Otherwise, for example with 3 and 4, both numbers
        // are formatted into the slash-separated string resource.
        val timeSignatureLabelText = if (sequence != null && (sequence.timeSignatureNumerator != 4 || sequence.timeSignatureDenominator != 4)) mActivity?.getString(R.string.separator_decimal_slash_decimal, sequence.timeSignatureNumerator, sequence.timeSignatureDenominator) else ""
        requireView().findViewById<AppCompatTextView?>(R.id.sequenceTimeSignatureTextView)?.setText(timeSignatureLabelText)

        requireView().findViewById<CircleDisplay?>(R.id.repeatCircleDisplay)?.setStepSize(100f / (sequencerItem?.numberOfLoop ?: 1))
        requireView().findViewById<CircleDisplay>(R.id.repeatCircleDisplay).showValue(playingSequenceLoopCounter.toFloat() + 1, sequencerItem?.numberOfLoop?.toFloat() ?: 1f, false)
        requireView().findViewById<AppCompatTextView>(R.id.repeatTextView).text = mActivity?.getString(R.string.separator_decimal_slash_decimal, playingSequenceLoopCounter + 1, sequencerItem?.numberOfLoop ?: 1)

        // Only the bar ring's step size is set here. Its value is filled in by setCurrentBar. A
        // null sequence counts as 1 bar.
        requireView().findViewById<CircleDisplay?>(R.id.barCircleDisplay)?.setStepSize(100f / (sequence?.numberOfBars ?: 1))

        // The beat ring is switched to the accent colour once a sequence starts. The other rings
        // keep the secondary colour from onResume.
        requireView().findViewById<CircleDisplay>(R.id.beatCircleDisplay).setColor(ContextCompat.getColor(requireContext(), R.color.accent))

        // Only the repeat ring and its text bounce here. The bar and beat displays bounce in their
        // own setters.
        bounce(requireView().findViewById<CircleDisplay?>(R.id.repeatCircleDisplay), R.anim.bounce_xl)
        bounce(requireView().findViewById<AppCompatTextView?>(R.id.repeatTextView), R.anim.bounce_xl)
    }

    /**
     * Ignored during the count-in. sequenceBarPosition is zero-based, so position 2 of 8 bars
     * shows as 3 of 8.
     */
    fun setCurrentBar(sequence : ProjectSequence?, sequenceBarPosition: Int, startTempo: Boolean) {
        if (!startTempo) {
            requireView().findViewById<CircleDisplay?>(R.id.barCircleDisplay)?.showValue(sequenceBarPosition.toFloat() + 1, sequence?.numberOfBars?.toFloat() ?: 1f, false)
            requireView().findViewById<AppCompatTextView>(R.id.barTextView).text = mActivity?.getString(R.string.separator_decimal_slash_decimal, sequenceBarPosition + 1, sequence?.numberOfBars ?: 1)

            bounce(requireView().findViewById<CircleDisplay?>(R.id.barCircleDisplay), R.anim.bounce_xl)
            bounce(requireView().findViewById<AppCompatTextView?>(R.id.barTextView), R.anim.bounce_xl)
        }
    }

    /**
     * During the count-in it shows the beats left as barBeatCount minus barBeatPosition: with 4
     * beats, positions 0 to 3 show 4, 3, 2 and 1. Otherwise the beat ring and text show position
     * plus one: position 2 of 4 gives a step of 25 and a value of 3.
     */
    fun setCurrentBeat(barBeatCount: Int, barBeatPosition: Int, startTempo: Boolean) {
        if (startTempo) {
            // The sequence name is cleared so only the countdown shows. The next
            // setCurrentSequence call puts it back.
            refreshSequenceNameTextView("")
            requireView().findViewById<AppCompatTextView?>(R.id.startTempoTextView)?.text = (barBeatCount - barBeatPosition).toString()

            // Each ring is reset to 0 of 1, which shows it empty until the sequence starts.
            requireView().findViewById<CircleDisplay?>(R.id.repeatCircleDisplay)?.showValue(0f, 1f, false)
            requireView().findViewById<AppCompatTextView>(R.id.repeatTextView).text = ""

            requireView().findViewById<AppCompatTextView?>(R.id.sequenceTimeSignatureTextView)?.text = ""

            requireView().findViewById<CircleDisplay?>(R.id.barCircleDisplay)?.showValue(0f, 1f, false)
            requireView().findViewById<AppCompatTextView>(R.id.barTextView).text = ""

            requireView().findViewById<CircleDisplay?>(R.id.beatCircleDisplay)?.showValue(0f, 1f, false)
            requireView().findViewById<AppCompatTextView?>(R.id.beatTextView)?.text = ""

            requireView().findViewById<CircleDisplay?>(R.id.divisionCircleDisplay)?.showValue(0f, 1f, false)

            bounce(requireView().findViewById<AppCompatTextView?>(R.id.startTempoTextView), R.anim.bounce_xl)
        } else {
            // Clears any countdown left over once normal beats arrive.
            requireView().findViewById<AppCompatTextView>(R.id.startTempoTextView).text = ""
            requireView().findViewById<AppCompatTextView?>(R.id.beatTextView)?.text = getString(R.string.separator_string_slash_string, (barBeatPosition + 1).toString(), barBeatCount.toString())
            requireView().findViewById<CircleDisplay?>(R.id.beatCircleDisplay)?.setStepSize(100f / barBeatCount)
            requireView().findViewById<CircleDisplay?>(R.id.beatCircleDisplay)?.showValue((barBeatPosition + 1).toFloat(), barBeatCount.toFloat(), false)

            // In normal play the time-signature label bounces on every beat.
            bounce(requireView().findViewById<AppCompatTextView?>(R.id.sequenceTimeSignatureTextView), R.anim.bounce_xl)
        }
        // The beat ring bounces in both branches.
        bounce(requireView().findViewById<CircleDisplay?>(R.id.beatCircleDisplay), R.anim.bounce_xl)
    }

    /**
     * Only the ring is updated, with no text. With 2 divisions, position 1 gives a step of 50 and
     * a value of 2.
     */
    fun setDivision(barDivisionCount: Int, barDivisionPosition: Int) {
        requireView().findViewById<CircleDisplay?>(R.id.divisionCircleDisplay)?.setStepSize(100f / barDivisionCount)
        requireView().findViewById<CircleDisplay?>(R.id.divisionCircleDisplay)?.showValue((barDivisionPosition + 1).toFloat(), barDivisionCount.toFloat(), false)
    }

    /**
     * Public, so other code can refresh the label after the project changes. If the preference is
     * missing, the path is empty, the file does not exist and the label keeps its old text.
     * Otherwise it shows the file name without its extension.
     */
    fun refreshProjectNameTextView() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        val projectPath = prefs.getString(activity?.getString(R.string.prefs_current_edit_project_path), null) ?: ""
        val projectFile = File(projectPath)
        if (projectFile.exists()) {
            requireView().findViewById<AppCompatTextView?>(R.id.projectNameTextView)?.setText(projectFile.nameWithoutExtension)
        }
    }

    private fun initSequenceNameTextView() {
        requireView().findViewById<AppCompatTextView?>(R.id.sequenceNameTextView)?.visibility = if (advancedModeEnable) View.VISIBLE else View.GONE
    }

    private fun refreshSequenceNameTextView(text : String?) {
        requireView().findViewById<AppCompatTextView?>(R.id.sequenceNameTextView)?.text = text
    }

    /**
     * Loads a new animation on every call and starts it on the view, restarting any bounce that is
     * still running. A null view is skipped.
     */
    private fun bounce(view : View?, anim : Int) {
        val myAnim = AnimationUtils.loadAnimation(mActivity, anim)
        view?.startAnimation(myAnim)
    }
}
