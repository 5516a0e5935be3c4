/*
 * Lets the user pick a sequence and a loop count for one sequencer item. onCreate reads the
 * starting values from the project, and OK writes them back through the project. The spinner lists
 * sequences in project order, so sequenceIndex is both a spinner position and a sequence index. On
 * OK it is turned into the sequence id that the item stores. For new items, the copy is made first
 * and then receives the values.
 */
package net.raltenix.metronome

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment

/**
 * Edits one sequencer item: which sequence it plays and how many loops. With newItem true, OK
 * first inserts a copy of the item just after it and the choice is applied to that copy.
 */
class SequencerItemSettingsDialogFragment : AppCompatDialogFragment() {

    private var mRootView: View? = null
    private var mActivity: MainActivity? = null
    private var newItem = false
    /**
     * -1 marks a missing argument.
     */
    private var itemPosition = -1
    private var sequenceIndex = 0
    private var numberOfLoop = 1

    companion object {
        const val TAG = "sequencer_item_settings_dialog_fragment"
        private const val ARG_NEW_ITEM = "newItem"
        private const val ARG_ITEM_POSITION = "itemPosition"

        fun newInstance(newItem: Boolean, itemPosition: Int): SequencerItemSettingsDialogFragment {
            val result = SequencerItemSettingsDialogFragment()
            val args = Bundle()
            args.putBoolean(ARG_NEW_ITEM, newItem)
            args.putInt(ARG_ITEM_POSITION, itemPosition)
            result.arguments = args
            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity as MainActivity?
        newItem = arguments?.getBoolean(ARG_NEW_ITEM) ?: false
        // getInt returns 0 for a missing key, so the -1 fallback applies only when arguments
        // itself is null.
        itemPosition = arguments?.getInt(ARG_ITEM_POSITION) ?: -1

        // The dialog starts from the item's current sequence and loop count.
        val item = mActivity?.project?.sequencer?.getItem(itemPosition)
        // The item stores a sequence id while the spinner works by position, so the id is mapped
        // to its index. A missing item looks up id 0, and any negative result is clamped to the
        // first sequence.
        sequenceIndex = maxOf(0, mActivity?.project?.getSequenceIndexById(item?.sequenceId ?: 0) ?: 0)
        // Counts below 1 are raised to 1, the same floor the minus button keeps.
        numberOfLoop = maxOf(1, item?.numberOfLoop ?: 1)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_sequencer_item_settings, null)

        builder.setView(mRootView)
        val dialog = builder.create()
        dialog.setTitle("Sequencer item settings")

        initInputs()

        return dialog
    }

    private fun initInputs() {
        // A null label shows as an empty entry but keeps its slot, so positions stay aligned with
        // sequence indexes.
        val labels = mActivity?.project?.sequences?.map { it.label ?: "" } ?: emptyList()
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, labels)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val sequenceSpinner: Spinner? = mRootView?.findViewById(R.id.sequenceSpinner)
        sequenceSpinner?.adapter = adapter
        // Keeps setSelection in range; with no project the list is empty and nothing is selected.
        if (sequenceIndex < labels.size) {
            sequenceSpinner?.setSelection(sequenceIndex)
        }
        sequenceSpinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                sequenceIndex = position
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                // NO-OP
            }
        }

        mRootView?.findViewById<Button>(R.id.numberOfLoopMinusButton)?.setOnClickListener {
            // 1 is the lowest count the minus button allows; the plus button has no upper limit.
            if (numberOfLoop > 1) {
                numberOfLoop--
                refreshNumberOfLoopTextView()
            }
        }
        mRootView?.findViewById<Button>(R.id.numberOfLoopPlusButton)?.setOnClickListener {
            numberOfLoop++
            refreshNumberOfLoopTextView()
        }
        refreshNumberOfLoopTextView()

        mRootView?.findViewById<Button>(R.id.sequencerItemSettingsOkButton)?.setOnClickListener {
            // Applied before dismissing. If there is no project or no sequence at the chosen
            // index, applySettings returns early and the dialog closes unchanged.
            applySettings()
            dismiss()
        }
        mRootView?.findViewById<Button>(R.id.sequencerItemSettingsCloseButton)?.setOnClickListener {
            dismiss()
        }
    }

    private fun applySettings() {
        val project = mActivity?.project ?: return
        // The chosen position is converted back to the id the item stores.
        val sequenceId = project.getSequence(sequenceIndex)?.id ?: return

        var targetPosition = itemPosition
        if (newItem) {
            // The copy goes right after its source and takes the choice.
            project.sequencer?.duplicateItemAt(itemPosition + 1, itemPosition)
            targetPosition = itemPosition + 1
        }

        // Without newItem this edits the item at itemPosition in place.
        project.setSequencerItemSequenceId(targetPosition, sequenceId)
        project.setSequencerItemNumberOfLoop(targetPosition, numberOfLoop)

        if (newItem) {
            // The list changed length, so the sequencer list is rebuilt.
            val sequencerTab = activity?.supportFragmentManager?.findFragmentByTag(SequencerFragment.TAG) as SequencerFragment?
            sequencerTab?.refreshItemList()
        }
    }

    private fun refreshNumberOfLoopTextView() {
        mRootView?.findViewById<TextView>(R.id.numberOfLoopTextView)?.text = numberOfLoop.toString()
    }
}
