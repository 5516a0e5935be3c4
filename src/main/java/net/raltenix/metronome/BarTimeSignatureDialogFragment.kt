/*
 * Lets the user step a sequence's time signature through fixed numerator and denominator lists
 * read from resources. onCreate reads the sequence position from the arguments set by newInstance
 * and loads both lists. onCreateDialog inflates the layout, and onStart wires the four arrow
 * buttons into it, so mRootView must exist before onStart runs. Each click reads the current value
 * from the hosting MainActivity's project, moves one place in the matching list with wraparound,
 * and writes the new value back through the project's setters. The label is filled by
 * refreshTimeSignatureTextView, which the click handlers do not call themselves.
 */
package net.raltenix.metronome

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment

class BarTimeSignatureDialogFragment : DialogFragment() {

	private var sequencePosition = 0
	private var barPosition = 0

	private var mRootView: View? = null
	private var mActivity: MainActivity? = null

	private var numeratorValues: List<Int> = emptyList()
	private var denominatorValues: List<Int> = emptyList()	
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// A null activity stays null, and every later project access goes through safe calls on
		// this field.
		mActivity = getActivity() as MainActivity?
		
		// Init arguments
		arguments?.let{
			sequencePosition = it.getInt(VARS_SEQUENCE_POSITION)
			barPosition = it.getInt(VARS_BAR_POSITION)
		}

		// Both lists keep the resource order, which defines what Prev and Next mean, and the
		// modulo arithmetic below needs each list to be non-empty.
		numeratorValues = resources.getIntArray(R.array.numerators_int_array).toList()
		denominatorValues = resources.getIntArray(R.array.denominators_int_array).toList()
	}
	
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val builder = AlertDialog.Builder(activity as Context)			
		mRootView = View.inflate(activity as Context, R.layout.dialog_fragment_sequence_time_signature, null)

		builder.setView(mRootView)

		val dialog: AlertDialog = builder.create()
		dialog.setTitle(R.string.time_signature)

		return dialog
	}
	
	override fun onStart() {
		super.onStart()
		initTimeSignatureInputs()
	}


	private fun initTimeSignatureInputs() {

		val numeratorButtonPrev = mRootView?.findViewById<ImageButton>(R.id.numeratorPrevButton);
		
		numeratorButtonPrev?.setOnClickListener {
			val numerator = mActivity?.project?.getSequence(sequencePosition)?.timeSignatureNumerator;	
			if (numerator != null) {

				// A numerator missing from the list gives -1 here, so Prev lands on the
				// second-to-last entry.
				val indexOf = numeratorValues.indexOf(numerator);

				// Adding the size before the modulo keeps the index non-negative: with 4 entries
				// and index 0, (0 - 1 + 4) % 4 = 3, which is the last entry.
				val targetIndex = (indexOf - 1 + numeratorValues.size) % numeratorValues.size;

				val nextNumerator = numeratorValues[targetIndex];

				mActivity?.project?.setSequenceNumerator(sequencePosition, nextNumerator)
			}


		}

		val numeratorButtonNext = mRootView?.findViewById<ImageButton>(R.id.numeratorNextButton);

		numeratorButtonNext?.setOnClickListener {
			val numerator = mActivity?.project?.getSequence(sequencePosition)?.timeSignatureNumerator;	
			if (numerator != null) {
				
				val indexOf = numeratorValues.indexOf(numerator);

				// From the last of 4 entries, (3 + 1 + 4) % 4 = 0 wraps to the first, and a
				// missing value (-1) also gives 0.
				val targetIndex = (indexOf + 1 + numeratorValues.size) % numeratorValues.size;

				val nextNumerator = numeratorValues[targetIndex];

				mActivity?.project?.setSequenceNumerator(sequencePosition, nextNumerator)            	 
			}
		}

		val denominatorPrev = mRootView?.findViewById<ImageButton>(R.id.denominatorPrevButton);

		denominatorPrev?.setOnClickListener {			
			val denominator = mActivity?.project?.getSequence(sequencePosition)?.timeSignatureDenominator;	
			// Check for null
			if (denominator != null) {
				
				val indexOf = denominatorValues.indexOf(denominator);

				val targetIndex = (indexOf - 1 + denominatorValues.size) % denominatorValues.size;

				val nextDenominator = denominatorValues[targetIndex];

				mActivity?.project?.setSequenceDenominator(sequencePosition, nextDenominator)			
			}
		}

		val denominatorNext = mRootView?.findViewById<ImageButton>(R.id.denominatorNextButton);

		denominatorNext?.setOnClickListener {
			val denominator = mActivity?.project?.getSequence(sequencePosition)?.timeSignatureDenominator;

			if (denominator != null) {
				
				// Same wraparound as the numerator buttons, applied to the denominator list.
				val indexOf = denominatorValues.indexOf(denominator);

				val targetIndex = (indexOf + 1 + denominatorValues.size) % denominatorValues.size;

				val nextDenominator = denominatorValues[targetIndex];

				mActivity?.project?.setSequenceDenominator(sequencePosition, nextDenominator)			
			}
		}

		// Shows the current signature once, when the buttons are set up.
		refreshTimeSignatureTextView()

	}

    public fun refreshTimeSignatureTextView              () {

		val sequence = mActivity?.project?.getSequence(sequencePosition)            

		val timeSignatureTextView = mRootView?.findViewById<TextView>(R.id.timeSignatureTextView);
		
		if (timeSignatureTextView != null) {
			timeSignatureTextView.text = mActivity?.getString(
				R.string.separator_decimal_slash_decimal, sequence?.timeSignatureNumerator, sequence?.timeSignatureDenominator)
		}

	}

	companion object {

		var TAG = "sequence_time_signature_fragment"

		private var VARS_SEQUENCE_POSITION ="sequencePosition"
		private var VARS_BAR_POSITION ="barPosition"

		/**
		 * Stores both positions in the arguments bundle so onCreate can read them back, including
		 * after the system recreates the fragment.
		 */
		fun newInstance(sequencePosition: Int, barPosition: Int): BarTimeSignatureDialogFragment {		
			val fragment = BarTimeSignatureDialogFragment()
			val bundle = Bundle()
				
			bundle.putInt(VARS_SEQUENCE_POSITION, sequencePosition)
			bundle.putInt(VARS_BAR_POSITION, barPosition)
	
			fragment.arguments = bundle	
			return fragment		
		}
	}
}
