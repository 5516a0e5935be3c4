/*
 * Shows and edits one sequence of the activity's project: its time signature, division,
 * per-division accents, bar count, bar muting and repeat count. onCreate reads the sequence
 * position from the arguments and loads the value cycles from resources. onResume caches the
 * sequence, binds every input and draws it, and it must run after onCreateView because all helpers
 * go through requireView. Most plus/minus handlers only call project setters and do not redraw;
 * the views catch up when the public onChange… or onDivision methods run. All of these methods
 * share sequencePosition, the cached projectSequence and the advanced-mode preference.
 */
package net.raltenix.metronome

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.TooltipCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import java.io.File
import net.raltenix.metronome.model.MainActivityViewModel
import net.raltenix.metronome.project.ProjectSequence
import net.raltenix.metronome.utils.FragmentsUtils
import net.raltenix.metronome.utils.ViewTouchLoop

class SequenceFragment : Fragment() {

    /**
     * Host activity, set once in onCreate by casting; onResume stops early and the listeners do
     * nothing while this is null.
     */
    private var mActivity: MainActivity? = null

    private var mRootView: View? = null

    /**
     * Index of the shown sequence in the project; a negative value marks a sequence that is not in
     * the project yet.
     */
    private var sequencePosition = 0

    /**
     * Sequence cached for sequencePosition; the bars-mute button, its long-click toast and the
     * subtitle read this instead of querying the project again.
     */
    private var projectSequence: ProjectSequence? = null

    /**
     * Menu kept from onCreateOptionsMenu so refreshOptionsMenu can change item visibility later.
     */
    private var menu: Menu? = null

    /**
     * True while sequencePosition is negative; onResume then skips re-reading projectSequence.
     */
    private var newSequence = false

    private var sequencesColorsTitles = listOf<String>()

    /**
     * Ordered cycles that the plus/minus buttons step through; a current value is located with
     * indexOf and moved one slot with wrap-around.
     */
    private var numeratorValues = listOf<Int>()
    private var denominatorValues = listOf<Int>()
    private var divisionValues = listOf<Int>()

    /**
     * Index of the accent cell currently marked as playing, kept so the next tick can clear it
     * before marking the new one.
     */
    private var playingLastDivisionPosition = 0

    companion object {

        var TAG = "bar_fragment"

        var VARS_SEQUENCE_POSITION = "sequencePosition"

        /**
         * Puts the position in the arguments bundle, which the framework restores when the
         * fragment is recreated, so onCreate can read it back.
         */
        fun newInstance(sequencePosition: Int): SequenceFragment {
            val fragment = SequenceFragment()
            val bundle = Bundle()
            bundle.putInt(VARS_SEQUENCE_POSITION, sequencePosition)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this flag onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)

        // With no arguments the position keeps its default of 0.
        arguments?.let { arguments ->
            sequencePosition = arguments.getInt(VARS_SEQUENCE_POSITION)
        }

        // Throws if the host is not a MainActivity and gives null if the fragment is not attached
        // yet.
        mActivity = activity as MainActivity?

        newSequence = sequencePosition < 0

        // Besides the color titles, the resource arrays define which values the numerator,
        // denominator and division buttons can reach.
        sequencesColorsTitles = resources.getStringArray(R.array.sequenceColorStringArray).toList()

        // Copies the IntArray into a List so indexOf and wrap-around indexing work on plain
        // values.
        numeratorValues = resources.getIntArray(R.array.numerators_int_array).toCollection(ArrayList())
        denominatorValues = resources.getIntArray(R.array.denominators_int_array).toCollection(ArrayList())
        divisionValues = resources.getIntArray(R.array.division_int_array).toCollection(ArrayList())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_sequence, container, false)
        return mRootView
    }

    override fun onResume() {
        super.onResume()

        // Every later step needs the activity's project or view model, so nothing is bound without
        // it.
        if (mActivity == null) {
            return
        }

        // A new sequence has no entry to read, so projectSequence keeps its earlier value.
        if(!newSequence){
            projectSequence = mActivity?.project?.getSequence(sequencePosition)
        }

        // in advanced mode, switch the player to edit mode on this sequence
        if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(activity?.getString(R.string.prefs_advanced_mode_enable), false)) {
            mActivity?.viewModel?.setPlayingType(MainActivityViewModel.PLAYING_MODE_EDIT, sequencePosition)
        }

        // Clears both bar texts first; refreshProjectNameTextView then sets only those it can
        // resolve.
        mActivity?.supportActionBar?.title = null
        mActivity?.supportActionBar?.subtitle = null

        // Each init binds its listeners and then draws the current values, so these calls can run
        // in any order but must follow view creation.
        initTimeSignatureInputs()
        initDivisionInputs()
        initDivisionAccentsLayout()
        initDivisionAccentsDenominatorLayout()
        initNumberOfBarInputs()
        initRepeatInputs()

        refreshProjectNameTextView()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_sequence, menu)
        this.menu = menu
        super.onCreateOptionsMenu(menu, inflater)

        // Runs after inflation so the settings item exists when its visibility is set.
        refreshOptionsMenu()
    }

    /**
     * Returns true only for the three handled items, so the activity and other fragments still get
     * any other item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.action_sequence_settings -> FragmentsUtils.showSequenceSettingsDialogFragment(mActivity, false, sequencePosition)

            R.id.action_sound -> FragmentsUtils.showSoundsFragment(mActivity)

            R.id.fragmentSequenceActionSwitchNightMode -> mActivity?.switchNightTheme()

            else -> return false
        }

        return true
    }

    /**
     * Shows the sequence settings action only in advanced mode; before the menu exists, menu and
     * item stay null and nothing changes.
     */
    private fun refreshOptionsMenu() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
        val advanceModeEnable = sharedPreferences.getBoolean(activity?.getString(R.string.prefs_advanced_mode_enable), false)

        var item: MenuItem? = null
        menu?.let { menu ->
            item = menu.findItem(R.id.action_sequence_settings)
        }
        item?.let { item ->
            item.isVisible = advanceModeEnable
        }
    }

    /**
     * Redraws every input from the project without rebinding listeners, for use after the position
     * or the whole project changes.
     */
    private fun refreshAllInputs() {
        refreshTimeSignatureTextView()

        refreshDivisionTextView()
        refreshDivisionMuteButton()
        refreshDivisionAccentsLayouts()
        refreshDivisionAccentsDenominatorLayouts()

        refreshNumberOfBarTextView()
        refreshNumberOfBarBarsMuteButton()

        refreshRepeatTextView()
    }

    private fun initTimeSignatureInputs() {
        // Tapping the signature text opens the full dialog for this sequence, as an alternative to
        // the step buttons.
        requireView().findViewById<View>(R.id.timeSignatureLayout)?.setOnClickListener {
            FragmentsUtils.showBarTimeSignatureDialogFragment(mActivity, sequencePosition, 0)
        }

        requireView().findViewById<AppCompatImageButton>(R.id.numeratorMinusButton)?.setOnClickListener {
            mActivity?.project?.getSequence(sequencePosition)?.let { barSequence ->
                val index = numeratorValues.indexOf(barSequence.timeSignatureNumerator)
                // Adding size before the modulo keeps the index non-negative; with the list
                // [2,3,4] and numerator 2, index 0 gives (0-1+3)%3 = 2, so the value wraps to 4.
                val nextValue = numeratorValues[(index - 1 + numeratorValues.size) % numeratorValues.size]
                mActivity?.project?.setSequenceNumerator(sequencePosition, nextValue)
            }
        }
        requireView().findViewById<AppCompatImageButton>(R.id.numeratorPlusButton)?.setOnClickListener {
            mActivity?.project?.getSequence(sequencePosition)?.let { barSequence ->
                val index = numeratorValues.indexOf(barSequence.timeSignatureNumerator)
                // Stepping up from the last entry wraps to the first; with [2,3,4] and 4,
                // (2+1+3)%3 = 0 gives 2. A value that is not in the list (index -1) lands on the
                // first entry.
                val nextValue = numeratorValues[(index + 1 + numeratorValues.size) % numeratorValues.size]
                mActivity?.project?.setSequenceNumerator(sequencePosition, nextValue)
            }
        }
        requireView().findViewById<AppCompatImageButton>(R.id.denominatorMinusButton)?.setOnClickListener {
            mActivity?.project?.getSequence(sequencePosition)?.let { barSequence ->
                val index = denominatorValues.indexOf(barSequence.timeSignatureDenominator)
                val nextValue = denominatorValues[(index - 1 + denominatorValues.size) % denominatorValues.size]
                mActivity?.project?.setSequenceDenominator(sequencePosition, nextValue)
            }
        }
        requireView().findViewById<AppCompatImageButton>(R.id.denominatorPlusButton)?.setOnClickListener {
            mActivity?.project?.getSequence(sequencePosition)?.let { barSequence ->
                val index = denominatorValues.indexOf(barSequence.timeSignatureDenominator)
                val nextValue = denominatorValues[(index + 1 + denominatorValues.size) % denominatorValues.size]
                mActivity?.project?.setSequenceDenominator(sequencePosition, nextValue)
            }
        }

        // Draws the current signature once the listeners are bound.
        refreshTimeSignatureTextView()
    }

    private fun refreshTimeSignatureTextView() {
        // A negative position has no sequence to show, so the text is left as it is; a missing
        // sequence for a valid position is only logged.
        if (sequencePosition >= 0) {
            mActivity?.project?.getSequence(sequencePosition)?.let { projectSequence ->
                requireView().findViewById<TextView>(R.id.tsTextView)?.text = mActivity?.getString(R.string.separator_decimal_slash_decimal, projectSequence.timeSignatureNumerator, projectSequence.timeSignatureDenominator)
            } ?: Log.d("Volcano", "Volcano SequenceFragment::refreshTimeSignatureTextView projectSequence IS NULL sequencePosition: $sequencePosition, sequencesCount: ${mActivity?.project?.sequencesCount}")
        }
    }


    private fun initDivisionInputs() {
        requireView().findViewById<AppCompatImageButton>(R.id.divisionMinusButton).setOnClickListener {
            mActivity?.project?.getSequence(sequencePosition)?.let { barSequence ->
                val index = divisionValues.indexOf(barSequence.division)
                val nextValue = divisionValues[(index - 1 + divisionValues.size) % divisionValues.size]
                mActivity?.project?.setSequenceDivision(sequencePosition, nextValue)
            }
        }
        requireView().findViewById<AppCompatImageButton>(R.id.divisionPlusButton).setOnClickListener {
            mActivity?.project?.getSequence(sequencePosition)?.let { barSequence ->
                val index = divisionValues.indexOf(barSequence.division)
                // Here the index wraps with (index + 1) % size alone; a division that is not in
                // the list gives index -1 and selects the first entry.
                val nextValue = divisionValues[(index + 1) % divisionValues.size]
                mActivity?.project?.setSequenceDivision(sequencePosition, nextValue)
            }
        }
        // Sets the content description as a tooltip so the icon-only button shows its label on
        // long press or hover.
        requireView().findViewById<AppCompatImageButton>(R.id.divisionMuteButton)?.also { divisionMuteButton ->
            TooltipCompat.setTooltipText(divisionMuteButton, divisionMuteButton.contentDescription)
        }
        // The mute flag belongs to the project-wide division sound rather than to this sequence,
        // and the handler redraws the button directly after changing it.
        requireView().findViewById<AppCompatImageButton>(R.id.divisionMuteButton).setOnClickListener {
            mActivity?.project?.divisionSound?.let { divisionSound ->
                divisionSound.mute = mActivity != null && mActivity!!.project != null && divisionSound != null && !divisionSound.mute
            }
            refreshDivisionMuteButton()
        }

        refreshDivisionTextView()
        refreshDivisionMuteButton()
    }

    private fun refreshDivisionTextView() {

        val projectSequence = mActivity?.project?.getSequence(sequencePosition)

        requireView().findViewById<TextView>(R.id.divisionTextView)?.text = projectSequence?.division.toString()
    }

    private fun refreshDivisionMuteButton() {
        // The selected state and the icon both come from the same mute flag, so the two always
        // agree.
        requireView().findViewById<AppCompatImageButton>(R.id.divisionMuteButton)?.isSelected = mActivity?.project?.divisionSound?.mute == true

        requireView().findViewById<AppCompatImageButton>(R.id.divisionMuteButton)?.setImageResource(if (mActivity?.project?.divisionSound?.mute == true) R.drawable.icon_volume_mute_ffffff else R.drawable.icon_volume_up_ffffff)
    }

    private fun initDivisionAccentsLayout() {
        // Dropping every cell forces a fresh set to be inflated and bound on each resume.
        requireView().findViewById<LinearLayout>(R.id.divisionAccentsLayout).removeAllViews()
        refreshDivisionAccentsLayouts()
    }

    private fun refreshDivisionAccentsLayouts() {

        val projectSequence = mActivity?.project?.getSequence(sequencePosition)

        requireView().findViewById<LinearLayout>(R.id.divisionAccentsLayout)?.let {
            // Adds cells until there is one per division; if the layout cannot be found the 9999
            // fallback makes the condition false so the loop cannot spin.
            while ((requireView().findViewById<LinearLayout>(R.id.divisionAccentsLayout)?.childCount ?: 9999) < (projectSequence?.division ?: 0)) {
                // Read before addView, so it equals the index the new cell will have, and each
                // click listener captures its own position.
                val divisionPosition = requireView().findViewById<LinearLayout>(R.id.divisionAccentsLayout)?.childCount ?: 0
                layoutInflater.inflate(R.layout.fragment_sequence_division_accent, requireView().findViewById(R.id.divisionAccentsLayout), false)?.let { divisionAccentLayout ->
                    requireView().findViewById<LinearLayout>(R.id.divisionAccentsLayout)?.addView(divisionAccentLayout)

                    // A click flips that division's accent in whichever sequence is shown at click
                    // time and redraws only that cell.
                    divisionAccentLayout.setOnClickListener {
                        mActivity?.project?.getSequence(sequencePosition)?.let { clickedSequence ->
                            clickedSequence.setDivisionAccents(divisionPosition, !clickedSequence.getDivisionAccent(divisionPosition))
                        }
                        refreshDivisionAccentLayout(divisionPosition)
                    }
                } ?: break
            }
        }

        // Removes cells from the end until the count matches the division, e.g. going from 8 to 6
        // drops cells 7 and 6.
        while ((requireView().findViewById<LinearLayout>(R.id.divisionAccentsLayout)?.childCount ?: 0) > (projectSequence?.division ?: 0)) {
            requireView().findViewById<LinearLayout>(R.id.divisionAccentsLayout)?.removeViewAt((requireView().findViewById<LinearLayout>(R.id.divisionAccentsLayout)?.childCount ?: 0) - 1)
        }

        // Redraws every remaining cell so labels and accent marks match the current sequence.
        for (i in 0 until (projectSequence?.division ?: 0)) {
            refreshDivisionAccentLayout(i)
        }
    }

    private fun refreshDivisionAccentLayout(divisionPosition: Int) {

        val projectSequence = mActivity?.project?.getSequence(sequencePosition)
        // False both for an unaccented division and for a missing sequence.
        val selected = projectSequence?.getDivisionAccent(divisionPosition) == true

        val divisionAccentLayout = requireView().findViewById<LinearLayout>(R.id.divisionAccentsLayout)?.getChildAt(divisionPosition) as ViewGroup?

        divisionAccentLayout?.isSelected = selected

        val selectedTextView = divisionAccentLayout?.findViewById<TextView>(R.id.selectedTextView)
        selectedTextView?.isSelected = selected

        // Spoken text uses a 1-based number and the enabled or disabled word, e.g. position 0
        // accented reads as division 1 enabled.
        selectedTextView?.contentDescription = getString(R.string.division_with_number_and_accent_string, divisionPosition + 1, getString(if (selected) R.string.enabled else R.string.disabled))

        // The default label is the 1-based position.
        selectedTextView?.text = (divisionPosition + 1).toString()
        // When the division splits each beat evenly, labels restart every beat; division 8 over
        // denominator 4 gives 2 per beat, so cells 0 to 7 read 1,2,1,2,1,2,1,2.
        if (projectSequence != null && projectSequence.division > projectSequence.timeSignatureDenominator && projectSequence.division % projectSequence.timeSignatureDenominator == 0) {
            // show division number compare to ts denominator
            val numberOfDivisionByBeat = projectSequence.division / projectSequence.timeSignatureDenominator
            selectedTextView?.text = ((divisionPosition % numberOfDivisionByBeat) + 1).toString()
        }
        // The accent mark uses GONE, so an unaccented cell takes no room for it.
        divisionAccentLayout?.findViewById<View>(R.id.playingSelectedView)?.visibility = if (selected) View.VISIBLE else View.GONE
    }

    private fun refreshDivisionPlaying(playingSequencePosition: Int, barDivisionPosition: Int) {

        // Ticks from another sequence leave this view untouched.
        if (playingSequencePosition == sequencePosition) {

            // Hides the marker left by the previous tick; with no cells, getChildAt returns null
            // and this does nothing.
            val divisionAccentLayout = requireView().findViewById<LinearLayout>(R.id.divisionAccentsLayout)?.getChildAt(playingLastDivisionPosition) as ViewGroup?
            divisionAccentLayout?.findViewById<View>(R.id.playingEnableView)?.visibility = View.INVISIBLE

            // Folds the bar-wide index onto the visible cells, e.g. tick 10 with 8 cells marks
            // cell 2; with no layout the divisor falls back to 1.
            playingLastDivisionPosition = barDivisionPosition % (requireView().findViewById<LinearLayout>(R.id.divisionAccentsLayout)?.childCount ?: 1)

            val playingDivisionAccentLayout = requireView().findViewById<LinearLayout>(R.id.divisionAccentsLayout)?.getChildAt(playingLastDivisionPosition) as ViewGroup?
            playingDivisionAccentLayout?.findViewById<View>(R.id.playingEnableView)?.visibility = View.VISIBLE
        }
    }

    private fun initDivisionAccentsDenominatorLayout() {
        // Cleared each resume so the beat cells are rebuilt for the current denominator.
        requireView().findViewById<LinearLayout>(R.id.divisionAccentsDenominatorLayout).removeAllViews()
        refreshDivisionAccentsDenominatorLayouts()
    }

    private fun refreshDivisionAccentsDenominatorLayouts() {
        val projectSequence = mActivity?.project?.getSequence(sequencePosition)

        requireView().findViewById<LinearLayout>(R.id.divisionAccentsDenominatorLayout)?.let {
            // Only grows the row to the denominator count; extra cells are hidden below instead of
            // removed.
            while ((requireView().findViewById<LinearLayout>(R.id.divisionAccentsDenominatorLayout)?.childCount ?: 9999) < (projectSequence?.timeSignatureDenominator ?: 0)) {
                layoutInflater.inflate(R.layout.fragment_sequence_division_accent_denominator, requireView().findViewById(R.id.divisionAccentsDenominatorLayout), false)?.let { divisionAccentDenominatorLayout ->
                    requireView().findViewById<LinearLayout>(R.id.divisionAccentsDenominatorLayout)?.addView(divisionAccentDenominatorLayout)
                } ?: break
            }
        }
        for (i in 0 until (requireView().findViewById<LinearLayout>(R.id.divisionAccentsDenominatorLayout)?.childCount ?: 0)) {
            // Cells past the denominator are GONE, those past the numerator keep their space but
            // are INVISIBLE, and the rest are VISIBLE; in 3/4, cells 0 to 2 show and cell 3 is a
            // blank slot.
            val visibility = if (i >= (projectSequence?.timeSignatureDenominator ?: 0)) View.GONE else if (i >= (projectSequence?.timeSignatureNumerator ?: 0)) View.INVISIBLE else View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.divisionAccentsDenominatorLayout)?.getChildAt(i)?.visibility = visibility
        }
    }

    private fun initNumberOfBarInputs() {

        // Gives the icon-only bars mute button a tooltip from its content description.
        requireView().findViewById<AppCompatImageButton>(R.id.barsMuteButton)?.also { barsMuteButton ->
            TooltipCompat.setTooltipText(barsMuteButton, barsMuteButton.contentDescription)
        }

        // A plain tap always opens the per-bar mute editor for this sequence.
        requireView().findViewById<AppCompatImageButton>(R.id.barsMuteButton).setOnClickListener {
            FragmentsUtils.showSequenceBarsMuteFragment(mActivity, sequencePosition)
        }

        // A long press toggles bar muting only when some bar is already muted, otherwise it opens
        // the editor; returning true keeps the plain click from firing as well.
        requireView().findViewById<AppCompatImageButton>(R.id.barsMuteButton).setOnLongClickListener {
            if (projectSequence?.hasBarSoundMuted() == true) {
                mActivity?.project?.setSequenceBarsMuteEnable(sequencePosition, projectSequence?.barsMuteEnable == false)
                // The message reads the state after the toggle from the cached projectSequence,
                // which onResume, onProjectLoaded and setSequencePosition keep on the shown position.
                Toast.makeText(requireContext(), if (projectSequence?.barsMuteEnable == true) R.string.bars_mute_enabled else R.string.bars_mute_disabled, Toast.LENGTH_SHORT).show()
            } else {
                FragmentsUtils.showSequenceBarsMuteFragment(mActivity, sequencePosition)
            }
            true
        }

        // The bar count steps in the range 0 to 16 on each onLoop call and, like the other
        // setters, is redrawn by onChangeSequenceNumberOfBars.
        ViewTouchLoop(requireView().findViewById<AppCompatImageButton>(R.id.numberOfBarMinusButton), object : ViewTouchLoop.Listener {
            override fun onLoop() {
                mActivity?.project?.getSequence(sequencePosition)?.let { barSequence ->
                    mActivity?.project?.setSequenceNumberOfBars(sequencePosition, (barSequence.numberOfBars + 16) % 17)
                }
            }
        })

        ViewTouchLoop(requireView().findViewById<AppCompatImageButton>(R.id.numberOfBarPlusButton), object : ViewTouchLoop.Listener {
            override fun onLoop() {
                mActivity?.project?.getSequence(sequencePosition)?.let { barSequence ->
                    mActivity?.project?.setSequenceNumberOfBars(sequencePosition, (barSequence.numberOfBars + 1) % 17)
                }
            }
        })

        refreshNumberOfBarTextView()

        refreshNumberOfBarBarsMuteButton()
    }

    private fun refreshNumberOfBarTextView() {
        val projectSequence = mActivity?.project?.getSequence(sequencePosition)

        // Shows the bar count read from the project, not from the cached sequence.
        requireView().findViewById<TextView>(R.id.numberOfBarTextView)?.text = projectSequence?.numberOfBars.toString()
    }

    private fun refreshNumberOfBarBarsMuteButton() {
        // Reads the projectSequence field cached in onResume, onProjectLoaded or
        // setSequencePosition for the current position.
        val selected = projectSequence?.hasBarSoundMuted() == true && projectSequence?.barsMuteEnable == true

        // Highlighted only when some bar is muted and muting is switched on, so a switched-on mute
        // with no muted bars is drawn as off.
        requireView().findViewById<AppCompatImageButton>(R.id.barsMuteButton)?.isSelected = selected
    }

    /*_________________________________________________________________________________________________________________________________________________*/
    /*                                                               REPEAT                                                                            */
    /*_________________________________________________________________________________________________________________________________________________*/

    private fun initRepeatInputs() {

        // Advanced mode hides the whole repeat section and binds no repeat listeners.
        if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(activity?.getString(R.string.prefs_advanced_mode_enable), false)) {
            requireView().findViewById<View>(R.id.fragmentSequenceRepeatLayout).visibility = View.GONE
        } else {
            ViewTouchLoop(requireView().findViewById<AppCompatImageButton>(R.id.repeatMinusButton), object : ViewTouchLoop.Listener {
                override fun onLoop() {
                    // Repeat edits the loop count of the sequencer's first item directly, not
                    // through a project setter, so the handler redraws its own text afterwards.
                    mActivity?.project?.sequencer?.items?.get(0)?.let { projectSequencerItem ->
                        projectSequencerItem.numberOfLoop = ((projectSequencerItem.numberOfLoop) + 16) % 17
                    }
                    refreshRepeatTextView()
                }
            })
            ViewTouchLoop(requireView().findViewById<AppCompatImageButton>(R.id.repeatPlusButton), object : ViewTouchLoop.Listener {
                override fun onLoop() {
                    mActivity?.project?.sequencer?.items?.get(0)?.let { projectSequencerItem ->
                        projectSequencerItem.numberOfLoop = (projectSequencerItem.numberOfLoop + 1) % 17
                    }
                    refreshRepeatTextView()
                }
            })

            refreshRepeatTextView()
        }
    }

    private fun refreshRepeatTextView() {
        // Shows the loop count of the sequencer's first item, the one both repeat buttons change.
        val projectSequencerItem = mActivity?.project?.sequencer?.items?.get(0)
        requireView().findViewById<TextView>(R.id.repeatTextView)?.text = projectSequencerItem?.numberOfLoop.toString()
    }

    /*_________________________________________________________________________________________________________________________________________________*/
    /*                                                               PROJECT                                                                           */
    /*_________________________________________________________________________________________________________________________________________________*/

    private fun refreshProjectNameTextView() {

        // The sequence label is shown as the subtitle only in advanced mode.
        if (PreferenceManager.getDefaultSharedPreferences(requireContext()).getBoolean(activity?.getString(R.string.prefs_advanced_mode_enable), false)) {
            // sequence label (in subtitle)
            mActivity?.supportActionBar?.subtitle = projectSequence?.label
        }

        // project name (in title)
        val projectSavePath = PreferenceManager.getDefaultSharedPreferences(requireContext()).getString(activity?.getString(R.string.prefs_current_edit_project_path), null)
        // The title is the saved project's file name without its extension, and only while that
        // file exists; with no saved path the title is cleared.
        projectSavePath?.let { projectSavePath ->
            val projectFile = File(projectSavePath)
            mActivity?.supportActionBar?.title = if (projectFile != null && projectFile.exists()) projectFile.nameWithoutExtension else null
        } ?: run {
            mActivity?.supportActionBar?.title = null
        }
    }

    /*_________________________________________________________________________________________________________________________________________________*/
    /*                                                               EVENTS                                                                            */
    /*_________________________________________________________________________________________________________________________________________________*/

    fun setSequencePosition(sequencePosition: Int) {
        // Switches the shown sequence, re-caches it and redraws without rebinding, since the
        // listeners read sequencePosition at click time.
        this.sequencePosition = sequencePosition
        projectSequence = mActivity?.project?.getSequence(sequencePosition)
        refreshAllInputs()
    }

    fun onProjectLoaded() {
        // Finds the position from the sequence id of the sequencer item the view model marks as
        // playing; with no sequencer the id 0 is looked up, and with no project the position
        // becomes -1.
        this.sequencePosition = mActivity?.project?.getSequenceIndexById(mActivity?.project?.sequencer?.let { projectSequencer ->
            projectSequencer.getItem(mActivity?.viewModel?.playingSequencerItemIndex ?: -1)?.sequenceId
        } ?: 0) ?: -1
        projectSequence = mActivity?.project?.getSequence(sequencePosition)
        // Once the position is valid, onResume re-reads the cached sequence from the current project.
        newSequence = sequencePosition < 0

        // A missing sequence is only logged, and the refresh below still runs.
        projectSequence ?: Log.d("Volcano", "Volcano SequenceFragment.onProjectLoaded() sequencePosition: $sequencePosition, projectSequence IS NULL")

        refreshAllInputs()
    }

    /**
     * Redraws from the shown sequence whichever sequence changed, since no position is passed in.
     */
    fun onChangeSequenceDivision() {
        refreshDivisionTextView()
        refreshDivisionAccentsLayouts()
    }

    /**
     * The signature affects the beat row and the per-beat labels, so both accent rows are redrawn
     * with the text.
     */
    fun onChangeSequenceTimeSignature(sequencePosition: Int) {
        if (sequencePosition == this.sequencePosition) {
            refreshTimeSignatureTextView()
            refreshDivisionAccentsDenominatorLayouts()
            refreshDivisionAccentsLayouts()
        }
    }

    /**
     * Per-tick playback hook that moves the playing marker.
     */
    fun onDivision(playingSequenceIndex: Int, barQuantizeIndex: Int) {
        refreshDivisionPlaying(playingSequenceIndex, barQuantizeIndex)
    }

    /**
     * Only the shown sequence's bar count needs redrawing.
     */
    fun onChangeSequenceNumberOfBars(sequencePosition: Int) {
        if (sequencePosition == this.sequencePosition) {
            refreshNumberOfBarTextView()
        }
    }

    /**
     * Redraws the bars mute highlight for the shown sequence from the cached projectSequence.
     */
    fun onChangeSequenceBarsMuteEnable(sequencePosition: Int) {
        if (sequencePosition == this.sequencePosition) {
            refreshNumberOfBarBarsMuteButton()
        }
    }
}
