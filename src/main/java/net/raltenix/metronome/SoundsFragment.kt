/*
 * Shows one editable row per entry of a sound-type string array, where the user picks a drum note
 * and velocities for the repeat, beat, division and division-accent sounds of the project held by
 * MainActivity. onCreate builds the note list once; onStart clears and re-inflates the rows, and
 * each row's listeners write into the ProjectSound chosen by the row's type at event time.
 * refreshSoundInput copies a sound back into its row, finding the row by using the type as a child
 * index. That lookup relies on initSoundInputs adding rows in index order.
 */
package net.raltenix.metronome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.SeekBar.OnSeekBarChangeListener
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.raltenix.general_midi_images_drum.GeneralMidiImagesDrumUtils
import net.raltenix.metronome.adapters.SpinnerImageTextAdapter
import net.raltenix.metronome.adapters.SpinnerImageTextAdapter.SpinnerImageTextAdapterData
import net.raltenix.metronome.project.Project.Companion.SOUND_TYPE_BEAT
import net.raltenix.metronome.project.Project.Companion.SOUND_TYPE_DIVISION
import net.raltenix.metronome.project.Project.Companion.SOUND_TYPE_DIVISION_ACCENT
import net.raltenix.metronome.project.Project.Companion.SOUND_TYPE_REPEAT
import net.raltenix.metronome.project.ProjectSound

class SoundsFragment : Fragment() {
    private var mActivity: MainActivity? = null
    private var mRootView: View? = null
    private var soundTypeStrings: List<String> = emptyList()
    /**
     * Shared by every row's note spinner: spinner position p stands for note number p +
     * NOTES_TO_DROP.
     */
    private var noteSpinnerData: ArrayList<SpinnerImageTextAdapterData> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)

        // A null activity leaves mActivity null, and every project access below then does nothing.
        mActivity = activity as MainActivity?

        soundTypeStrings = resources
            .getStringArray(R.array.soundTypeStringArray).toList()

        // With NOTES_TO_DROP = 27, list entry 0 is array entry 27, and imgIds[27 + i] keeps each
        // image paired with the same entry.
        val noteNames = resources
            .getStringArray(R.array.gm_drum_note_array).drop(NOTES_TO_DROP)
        val imgIds = GeneralMidiImagesDrumUtils.getImageResourcesIds(resources)
        for ((i, noteName) in noteNames.withIndex()) {
            noteSpinnerData.add(
                SpinnerImageTextAdapterData(
                    noteName,
                    imgIds[NOTES_TO_DROP + i]
                )
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        mRootView = inflater.inflate(R.layout.fragment_sounds, container, false)

        return mRootView
    }

    override fun onStart() {
        super.onStart()

        // The action bar belongs to the activity, so title and subtitle are reset each time this
        // fragment starts.
        mActivity?.supportActionBar?.setTitle(R.string.sounds)
        mActivity?.supportActionBar?.subtitle = null

        // Rows are built here, not in onCreateView; each onStart rebuilds the set in soundsLayout.
        initSoundInputs()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.empty, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning false leaves any menu item unhandled here.
        return false
    }

    private fun initSoundInputs() {
        // Clearing first keeps the child count equal to soundTypeStrings.size, so getChildAt(type)
        // still reaches the right row after a restart.
        view?.findViewById<LinearLayout>(R.id.soundsLayout)?.removeAllViews()
        for (i in soundTypeStrings.indices) {
            initSoundInput(i)
        }
    }

    @Suppress("VARIABLE_TYPE_MISMATCH_WARNING")
    private fun initSoundInput(type: Int) {
        // Inflating against soundsLayout with attachToRoot false gives the row that parent's
        // layout params; the row is added explicitly once its listeners are set.
        val rowSound = layoutInflater.inflate(
            R.layout.fragment_sounds_sound,
            view!!.findViewById<LinearLayout>(R.id.soundsLayout), false
        )

        val noteValueSpinner = rowSound.findViewById<Spinner>(R.id.noteValueSpinner)
        val noteValueAdapter = SpinnerImageTextAdapter(
            requireContext(),
            android.R.layout.simple_spinner_item, noteSpinnerData
        )
        noteValueAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        noteValueSpinner?.adapter = noteValueAdapter
        // Unlike the seek bars, this listener does not check for a user action, so a selection
        // made by refreshSoundInput writes back the note it was read from.
        noteValueSpinner?.onItemSelectedListener = object : OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?, position: Int, id: Long
            ) {
                // The sound is looked up on each event, so changes go to whatever project the
                // activity holds at that moment; an unknown type yields null and nothing is
                // written.
                val sound: ProjectSound? =
                    when (type) {
                        SOUND_TYPE_REPEAT -> mActivity?.project?.repeatSound
                        SOUND_TYPE_BEAT -> mActivity?.project?.beatSound
                        SOUND_TYPE_DIVISION -> mActivity?.project?.divisionSound
                        SOUND_TYPE_DIVISION_ACCENT -> mActivity?.project?.divisionAccentSound
                        else -> null
                    }
                // Inverse of the offset in refreshSoundInput: position 0 stores note 27, position
                // 8 stores note 35.
                sound?.noteValue = position + NOTES_TO_DROP
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                //do nothing
            }
        }

        (rowSound.findViewById<View>(R.id.velocitySeekBar) as SeekBar?)?.setOnSeekBarChangeListener(
            object : OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int, fromUser: Boolean
                ) {
                    val sound: ProjectSound? =
                        when (type) {
                            SOUND_TYPE_REPEAT -> mActivity?.project?.repeatSound
                            SOUND_TYPE_BEAT -> mActivity?.project?.beatSound
                            SOUND_TYPE_DIVISION -> mActivity?.project?.divisionSound
                            SOUND_TYPE_DIVISION_ACCENT -> mActivity?.project?.divisionAccentSound
                            else -> null
                        }
                    // Maps seek bar progress 0..100 onto the MIDI velocity range 0..127 with
                    // integer division, so 50 gives 63 and 100 gives 127. Only a user's change is
                    // stored: showing a velocity must not change it.
                    if (fromUser) sound?.velocity = progress * 127 / 100
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // do nothing
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // do nothing
                }
            })

        // Only the division row writes an accent velocity; the accent bar of any other row is
        // still set by refreshSoundInput but never stored.
        if (type == SOUND_TYPE_DIVISION) {
            (rowSound.findViewById<View>(R.id.velocityAccentSeekBar) as SeekBar?)?.setOnSeekBarChangeListener(
                object : OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar,
                        progress: Int, fromUser: Boolean
                    ) {
                        val sound: ProjectSound? =
                            when (type) {
                                SOUND_TYPE_REPEAT -> mActivity?.project?.repeatSound
                                SOUND_TYPE_BEAT -> mActivity?.project?.beatSound
                                SOUND_TYPE_DIVISION -> mActivity?.project?.divisionSound
                                SOUND_TYPE_DIVISION_ACCENT -> mActivity?.project?.divisionAccentSound
                                else -> null
                            }
                        // Same mapping as the main velocity bar: progress 100 stores 127.
                        if (fromUser) sound?.velocityAccent = progress * 127 / 100
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                        // do nothing
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        // do nothing
                    }
                })
        }

        //finally, add rowSound
        view!!.findViewById<LinearLayout>(R.id.soundsLayout).addView(rowSound)

        // Must follow addView, since refreshSoundInput finds the row by child index.
        this.refreshSoundInput(type)
    }

    /**
     * Refreshes the four fixed sound types; it needs the fragment's view and rows for all four
     * types.
     */
    fun refreshSoundInputs() {
        this.refreshSoundInput(SOUND_TYPE_REPEAT)
        this.refreshSoundInput(SOUND_TYPE_BEAT)
        this.refreshSoundInput(SOUND_TYPE_DIVISION)
        this.refreshSoundInput(SOUND_TYPE_DIVISION_ACCENT)
    }

    @Suppress("VARIABLE_TYPE_MISMATCH_WARNING")
    private fun refreshSoundInput(type: Int) {
        // Precondition: type must be a valid child index; an out-of-range index gives a null row
        // and this non-null assignment throws.
        val row: View = view!!.findViewById<LinearLayout>(R.id.soundsLayout)
            .getChildAt(type)

        // A null sound makes the widgets show note position 0 and velocity progress 0.
        val sound =
            when (type) {
                SOUND_TYPE_REPEAT -> mActivity?.project?.repeatSound
                SOUND_TYPE_BEAT -> mActivity?.project?.beatSound
                SOUND_TYPE_DIVISION -> mActivity?.project?.divisionSound
                SOUND_TYPE_DIVISION_ACCENT -> mActivity?.project?.divisionAccentSound
                else -> null
            }

        (row.findViewById<View>(R.id.nameTextView) as TextView?)?.text =
            if (type in soundTypeStrings.indices) soundTypeStrings[type] else ""

        // Converting back uses integer division, so values lose precision on a round trip: note 35
        // selects position 8, and velocity 63 (stored from progress 50) shows as 63 * 100 / 127 =
        // 49, while 127 shows as 100.
        val noteValue = sound?.noteValue ?: NOTES_TO_DROP
        (row.findViewById<View>(R.id.noteValueSpinner) as Spinner?)?.setSelection(noteValue - NOTES_TO_DROP)

        (row.findViewById<View>(R.id.velocitySeekBar) as SeekBar?)?.progress =
            (sound?.velocity ?: 0) * 100 / 127

        (row.findViewById<View>(R.id.velocityAccentSeekBar) as SeekBar?)?.progress =
            (sound?.velocityAccent ?: 0) * 100 / 127
    }

    companion object {
        var TAG = "sounds_fragment"
        /**
         * Number of leading gm_drum_note_array entries left out of the spinner, and the offset
         * between spinner position and stored noteValue.
         */
        var NOTES_TO_DROP = 27
        /**
         * Creates the fragment with an empty argument bundle; nothing here reads arguments.
         */
        fun newInstance(): SoundsFragment {
            val fragment = SoundsFragment()
            val args = Bundle()

            fragment.arguments = args
            return fragment
        }
    }
}
