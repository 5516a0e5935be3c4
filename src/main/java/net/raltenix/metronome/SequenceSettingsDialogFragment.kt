/*
 * Shows a dialog that either creates a new sequence in the host activity's project or edits the
 * label of an existing one. newInstance stores the mode and sequence index in the fragment
 * arguments. onCreate reads them back and looks up the sequence in the MainActivity's project.
 * onCreateDialog inflates the layout, and onStart wires the buttons and the label field. In edit
 * mode there is no save step: every text change is written straight to the project.
 */
package net.raltenix.metronome

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDialogFragment
import net.raltenix.metronome.project.ProjectSequence

class SequenceSettingsDialogFragment : AppCompatDialogFragment() {

    private var mRootView: View? = null
    private var mActivity: MainActivity? = null
    private var isNewSequence = true
    private var sequenceIndex = -1
    private var sequence: ProjectSequence? = null

    companion object {
        const val TAG = "sequence_settings_dialog_fragment"
        var ARGS_IS_NEW_SEQUENCE = "isNewSequence"
        private const val ARG_SEQUENCE_INDEX = "sequenceIndex"

        fun newInstance(isNewSequence: Boolean, sequenceIndex:Int): SequenceSettingsDialogFragment {
            val result = SequenceSettingsDialogFragment()
            val args = Bundle()
            args.putBoolean(ARGS_IS_NEW_SEQUENCE, isNewSequence)
            args.putInt(ARG_SEQUENCE_INDEX, sequenceIndex)
            result.arguments = args
            return result
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The host must be a MainActivity or null; any other activity makes this cast throw.
        mActivity = activity as MainActivity?
        if (arguments != null) {
            // Without arguments the fields keep their defaults: new-sequence mode, index -1 and a
            // null sequence.
            isNewSequence = arguments?.getBoolean(ARGS_IS_NEW_SEQUENCE) ?: true
            sequenceIndex = arguments?.getInt(ARG_SEQUENCE_INDEX) ?: -1
            // The sequence is fetched once here; refreshLabelEditText later reads its label from
            // this reference.
            sequence = mActivity?.project?.getSequence(sequenceIndex)
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        mRootView = View.inflate(activity, R.layout.dialog_fragment_sequence_settings, null)

        builder.setView(mRootView)
        val dialog = builder.create()
        dialog.setTitle("Sequence settings")

        val subTitleTextView: TextView? = mRootView?.findViewById(R.id.subTitleTextView)
        // Shows the raw index as the subtitle, for example "3" for index 3.
        subTitleTextView?.text = sequenceIndex.toString()

        return dialog
    }

    override fun onStart() {
        super.onStart()
        initInputs()
    }

    private fun initInputs() {
        val newSequenceButtonsLayout: View? = mRootView?.findViewById(R.id.newSequenceButtonsLayout)
        // The create and close buttons appear only when creating; in edit mode the layout is
        // removed with GONE.
        newSequenceButtonsLayout?.visibility = if (isNewSequence) { View.VISIBLE } else {View.GONE}
        initNewSequenceInputs()
        initLabelEditText()
    }

    private fun initNewSequenceInputs() {
        val createButton: Button? = mRootView?.findViewById(R.id.sequenceSettingsCreateButton)
        createButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val sequenceLabelEditText: EditText? = mRootView?.findViewById(R.id.sequenceLabelEditText)
                // Only the label comes from the user; the other arguments are fixed values, and an
                // empty field gives an empty label.
                mActivity?.project?.addSequence(4,4,16, 2, "#ff0000", 1, sequenceLabelEditText?.text.toString())

                // The sequencer tab is refreshed so the new item appears; if no fragment carries
                // that tag, nothing is refreshed.
                val sequencerTab = activity?.supportFragmentManager?.findFragmentByTag(SequencerFragment.TAG) as SequencerFragment?
                sequencerTab?.refreshItemList()

                Toast.makeText(mActivity, getString(R.string.sequence_created), Toast.LENGTH_SHORT).show()
                dismiss()
            }
        })

        val closeButton: Button? = mRootView?.findViewById(R.id.sequenceSettingsCloseButton)
        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        refreshNewSequenceInputs()
    }

    private fun initLabelEditText() {
        val sequenceLabelEditText: EditText? = mRootView?.findViewById(R.id.sequenceLabelEditText)
        // The watcher is attached only in edit mode, so typing in a new sequence's field changes
        // the project only when Create is pressed.
        if (!isNewSequence && sequenceLabelEditText != null) {
            sequenceLabelEditText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable) {
                    // Runs after each edit, so the project's label always matches the field's
                    // current text.
                    mActivity?.project?.setSequenceLabel(sequenceIndex, editable.toString())
                }

                override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                    // NO-OP
                }

                override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                    // NO-OP
                }
            })
        }
        // This runs after the watcher is added, so in edit mode setText immediately writes the
        // current label back through setSequenceLabel.
        refreshLabelEditText()
    }

    private fun refreshNewSequenceInputs() {
    }

    private fun refreshLabelEditText() {
        val sequenceLabelEditText: EditText? = mRootView?.findViewById(R.id.sequenceLabelEditText)
        // If sequence is null, for example in new mode, the field is given null text.
        sequenceLabelEditText?.setText(sequence?.label)
    }
}
