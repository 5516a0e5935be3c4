/*
 * Shows a grid for muting one sequence's sounds bar by bar, with one row per entry in SOUND_TYPES
 * and one cell button per bar. onResume reloads the sequence from the activity's project and
 * rebuilds the grid. After that, cells are found purely by position: the row index is the index
 * into SOUND_TYPES and the cell index is the bar index. Clicking a cell flips that bar sound's
 * mute flag, and a checkbox writes the sequence-wide bars-mute switch through the project. The
 * host calls onBar to move the playing-bar marker and onChangeSequenceBarsMuteEnable to redraw
 * after the switch changes.
 */
package net.raltenix.metronome.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.metronome.MainActivity
import net.raltenix.metronome.R
import net.raltenix.metronome.project.Project
import net.raltenix.metronome.project.ProjectSequence
import net.raltenix.metronome.project.ProjectSequenceBarSound

class SequenceBarsMuteFragment : Fragment() {
    private var rootView: View? = null
    private var mActivity: MainActivity? = null
    /**
     * Stays -1 until onCreate reads the arguments. It selects the sequence and filters
     * onChangeSequenceBarsMuteEnable events.
     */
    private var sequenceIndex = -1
    private var sequence: ProjectSequence? = null
    private var soundsLayout: ViewGroup? = null
    private var barsSounds: ArrayList<ArrayList<ProjectSequenceBarSound>>? = null
    /**
     * Indexed by a sound type constant's value, not by row index.
     */
    private var soundTypeStrings = listOf<String>()
    private var rowsSoundIds: List<String> = ArrayList()
    /**
     * Bar index whose cells show the playing marker; -1 matches no bar. It is seeded from the view
     * model's MIDI clock bar index and then updated by onBar.
     */
    private var playingSequenceBarIndex = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        soundTypeStrings = resources.getStringArray(R.array.soundTypeStringArray).toList()
        playingSequenceBarIndex = mActivity?.viewModel?.getMidiClockSequenceBarIndex() ?: -1
        if (arguments != null) {
            // If the bundle lacks the key, getInt yields 0, not -1.
            sequenceIndex = arguments?.getInt(ARG_SEQUENCE_INDEX) ?: -1
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = View.inflate(activity, R.layout.fragment_sequence_bars_mute, null)
        soundsLayout = rootView?.findViewById(R.id.soundsLayout)
        return rootView
    }

    override fun onResume() {
        super.onResume()
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)

        // The sequence is fetched again on each resume, so the rebuilt grid reflects the project's
        // current state.
        sequence = mActivity?.project?.getSequence(sequenceIndex)
        barsSounds = sequence?.getBarsSounds()

        mActivity?.supportActionBar?.title = getString(R.string.bars_mute)
        // The subtitle shows the sequence label only while the advanced-mode preference is on.
        mActivity?.supportActionBar?.subtitle = if (prefs.getBoolean(
                getString(R.string.prefs_advanced_mode_enable), false
            )
        ) sequence?.label else null

        initEnableBarsMuteCheckBox()
        initGridLayout()
    }

    private fun initEnableBarsMuteCheckBox() {
        val enableBarsMuteCheckBox = rootView?.findViewById<CheckBox>(R.id.enableBarsMuteCheckBox)
        // The listener is attached before the refresh, so a refresh that changes the box also
        // calls setSequenceBarsMuteEnable with the value just read from the project.
        enableBarsMuteCheckBox?.setOnCheckedChangeListener(object :
            CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                mActivity?.project?.setSequenceBarsMuteEnable(sequenceIndex, isChecked)
            }
        })
        refreshEnableBarsMuteCheckBox()
    }

    private fun refreshEnableBarsMuteCheckBox() {
        val enableBarsMuteCheckBox = rootView?.findViewById<CheckBox>(R.id.enableBarsMuteCheckBox)
        // With no project or sequence, the box is shown checked.
        val barsMuteEnable = mActivity?.project?.getSequence(sequenceIndex)?.barsMuteEnable ?: true
        // Writing only on a difference keeps the listener from firing when the state already
        // matches.
        if (enableBarsMuteCheckBox?.isChecked != barsMuteEnable) {
            enableBarsMuteCheckBox?.isChecked = barsMuteEnable
        }
    }

    private fun initGridLayout() {
        // Clearing first stops a repeated onResume from appending extra rows, which would shift
        // the child indexes used to find rows.
        soundsLayout?.removeAllViews()
        for (i in SOUND_TYPES.indices) {
            initRowLayout(i)
        }
    }

    private fun initRowLayout(type: Int) {
        val soundType = SOUND_TYPES[type]
        // Any type not listed yields null, and the image then falls back to index 0 of the image
        // list.
        val sound = when (soundType) {
            Project.SOUND_TYPE_BEAT -> mActivity?.project?.beatSound
            Project.SOUND_TYPE_DIVISION -> mActivity?.project?.divisionSound
            Project.SOUND_TYPE_DIVISION_ACCENT -> mActivity?.project?.divisionAccentSound
            else -> null
        }
        val rowView =
            layoutInflater.inflate(R.layout.fragment_sequence_bars_mute_row, soundsLayout, false)
        rowView.findViewById<TextView?>(R.id.soundLabelTextView)?.text = soundTypeStrings[soundType]
        // generate a list of sound images
        val imageResIdsList = GeneralMidiImagesDrumUtils.getImageResourcesIds(this.resources)
        rowView.findViewById<ImageView?>(R.id.soundImageView)?.setImageResource(
            imageResIdsList.get(
                sound?.noteValue
                    ?: 0
            )
        )
        // The row must be attached before its cells are built, because initCellLayout finds it
        // with getChildAt(type).
        soundsLayout?.addView(rowView)
        // 0..<n covers bars 0 to n-1; a null sequence builds no cells.
        for (i in 0..<(sequence?.numberOfBars ?: 0)) {
            initCellLayout(type, i)
        }
    }

    private fun initCellLayout(type: Int, position: Int) {
        val rowView = soundsLayout?.getChildAt(type) as ViewGroup?
        val cellsLayout = rowView?.findViewById<ViewGroup?>(R.id.cellsLayout)
        val soundType = SOUND_TYPES[type]
        val cellView = layoutInflater.inflate(
            R.layout.fragment_sequence_bars_mute_cell,
            cellsLayout,
            false
        ) as ViewGroup?
        cellView?.findViewById<Button>(R.id.cellButton)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    sequence?.apply {
                        val barSound: ProjectSequenceBarSound? = this.getBarSound(soundType, position)
                        // A missing bar sound counts as unmuted, so the click passes true.
                        val mute = barSound?.mute ?: false
                        this.setBarSoundMute(soundType, position, !mute)
                    }

                    // Only the clicked cell is redrawn; the other cells are unaffected by one
                    // bar's flag.
                    refreshCellValues(type, position)
                    refreshCellPlayingBar(type, position)
                }
            })
        // The cell is added before the refreshes, because they look it up with
        // getChildAt(position).
        cellsLayout?.addView(cellView)
        refreshCellValues(type, position)
        refreshCellPlayingBar(type, position)
    }

    private fun refreshCellsValues() {
        for (type in SOUND_TYPES.indices) {
            for (i in 0..<(sequence?.numberOfBars ?: 0)) {
                refreshCellValues(type, i)
            }
        }
    }

    private fun refreshCellValues(type: Int, position: Int) {
        val soundType = SOUND_TYPES[type]

        val barSound: ProjectSequenceBarSound? = sequence?.getBarSound(soundType, position)

        val rowView = soundsLayout?.getChildAt(type)
        val cellsLayout = rowView?.findViewById<ViewGroup?>(R.id.cellsLayout)
        val cellView = cellsLayout?.getChildAt(position) as ViewGroup?
        cellView?.findViewById<Button>(R.id.cellButton)?.text =
            if (barSound?.mute ?: false) "" else (position + 1).toString()

        val mutedImageView = cellView?.findViewById<View?>(R.id.mutedImageView)
        mutedImageView?.visibility = if (barSound?.mute ?: false) View.VISIBLE else View.GONE

        // The muted icon's enabled state follows the sequence-wide switch and is false when there
        // is no sequence.
        mutedImageView?.isEnabled = sequence?.barsMuteEnable ?: false
    }

    private fun refreshGridPlayingBar() {
        for (type in SOUND_TYPES.indices) {
            refreshRowPlayingBar(type)
        }
    }

    private fun refreshRowPlayingBar(type: Int) {
        for (i in 0..<(sequence?.numberOfBars ?: 0)) {
            refreshCellPlayingBar(type, i)
        }
    }

    private fun refreshCellPlayingBar(type: Int, position: Int) {
        val soundType = SOUND_TYPES[type]

        val barSound: ProjectSequenceBarSound? = sequence?.getBarSound(soundType, position)
        // Without a bar sound, the marker's visibility is left as it was.
        if (barSound == null) return
        val rowView = soundsLayout?.getChildAt(type)
        val cellsLayout = rowView?.findViewById<ViewGroup?>(R.id.cellsLayout)
        val cellView = cellsLayout?.getChildAt(position) as ViewGroup?
        val playingBarView = cellView?.findViewById<View?>(R.id.playingBarView)
        if (playingBarView != null) {
            playingBarView.visibility = if (position == playingSequenceBarIndex) {
                // On the playing bar, the marker hides only if the bar sound is muted and the
                // switch is on; a null sequence counts as on. Example: index 3 is playing and
                // muted with the switch off, so the marker stays visible.
                if (barSound.mute && (sequence?.barsMuteEnable ?: true)) View.GONE else View.VISIBLE
            } else {
                View.GONE
            }
        }
    }

    fun onBar(sequenceBarIndex: Int, startTempo: Boolean) {
        // When startTempo is true, the stored index and the markers are left unchanged.
        if (!startTempo) {
            this.playingSequenceBarIndex = sequenceBarIndex
            refreshGridPlayingBar()
        }
    }

    fun onChangeSequenceBarsMuteEnable(sequenceIndex: Int) {
        // Events for other sequences are ignored, since the grid shows only this one.
        if (sequenceIndex == this.sequenceIndex) {
            refreshEnableBarsMuteCheckBox()
            refreshCellsValues()
            refreshGridPlayingBar()
        }
    }

    companion object {
        const val TAG: String = "sequence_bars_mute_dialog_fragment"
        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"
        private val SOUND_TYPES: List<Int> = listOf(
            Project.SOUND_TYPE_BEAT,
            Project.SOUND_TYPE_DIVISION,
            Project.SOUND_TYPE_DIVISION_ACCENT
        )
        /**
         * The index travels in the arguments bundle, which onCreate reads back.
         */
        fun newInstance(sequenceIndex: Int): SequenceBarsMuteFragment {
            val fragment = SequenceBarsMuteFragment()
            val args = Bundle()
            args.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
            fragment.setArguments(args)
            return fragment
        }
    }
}
