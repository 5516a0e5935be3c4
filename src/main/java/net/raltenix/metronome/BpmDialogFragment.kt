/*
 * Shows a tempo dialog whose four buttons step the project's bpm by 1 or 5 in either direction,
 * bounded to 10 through 350. onCreateDialog inflates the layout. onResume then attaches a
 * ViewTouchLoop to each button, whose onLoop callback calls incrementBpm or decrementBpm, and
 * finally fills the label. The step methods only write through the activity's project, and
 * refreshBpmTextView is the separate method that reads bpm back into the text.
 */
package net.raltenix.metronome

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import net.raltenix.metronome.utils.ViewTouchLoop

class BpmDialogFragment : DialogFragment() {

	companion object {

		var TAG = "bpm_fragment"

		public fun newInstance() = BpmDialogFragment()
	}

	private var rootView: View? = null
	private var mainActivity: MainActivity? = null	
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// Null when there is no activity, and every project access below uses safe calls, so the
		// step methods then change nothing.
		mainActivity = activity as MainActivity?		
	}
	
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

		// Create layout
		rootView = View.inflate(activity as Context, R.layout.dialog_fragment_bpm, null)

		// Add view
		val dialog = AlertDialog.Builder(activity as Context).setView(rootView).create()
		dialog.setTitle(R.string.bpm)

		return dialog
	}

	override fun onResume() {
		super.onResume()

		// Runs on every resume, so the loops are attached again each time the dialog comes back to
		// the foreground.
		initInputs()
	}

	
	private fun initInputs          () {
		
		val minusButton = rootView?.findViewById<ImageButton>(R.id.minusButton)

		ViewTouchLoop(minusButton, object : ViewTouchLoop.Listener {
				override fun onLoop() {
					decrementBpm(1)
				}
			})

		
		val plusButton = rootView?.findViewById<ImageButton>(R.id.plusButton)

		ViewTouchLoop(plusButton, object : ViewTouchLoop.Listener{
				override fun onLoop() {
					incrementBpm(1)
				}
			})


		val decreaseFiveBpm = rootView?.findViewById<Button>(R.id.decreaseFiveButton)

		ViewTouchLoop(decreaseFiveBpm, object: ViewTouchLoop.Listener {
				override fun onLoop() {				
					decrementBpm(5)
				}	
			})
		
		val increaseFiveBpm = rootView?.findViewById<Button>(R.id.increaseFiveButton)

		ViewTouchLoop(increaseFiveBpm, object: ViewTouchLoop.Listener {
				override fun onLoop() {				
					incrementBpm(5)
				}
			})
		
		refreshBpmTextView()

	}

	
	public fun refreshBpmTextView        () {
		val bpmTextView = rootView?.findViewById<TextView>(R.id.bpmTextView)
		
		if (bpmTextView != null) {
			// The float is truncated for display, so 120.7 shows as 120.
			bpmTextView.text = mainActivity?.project?.bpm?.toInt().toString()
		}
	}

	public fun incrementBpm(steps: Int) {
		// The step stops at the limit: 349 + 5 gives 350.
		// The value is truncated with toInt first, so 120.7 + 1 becomes 121.
		if ((mainActivity?.project?.bpm ?: 60f) < 350f) {
			mainActivity?.project?.bpm = ((mainActivity?.project?.bpm?.toInt() ?: 60) + steps).coerceAtMost(350).toFloat()
		}
	}

	public fun decrementBpm(steps: Int) {
		// The step stops at the limit, so a five-step decrement from 12 gives 10. Without a
		// project, 60 is used as the starting value, but the setter call is skipped anyway.
		if ((mainActivity?.project?.bpm ?: 60f) > 10f) {
			mainActivity?.project?.bpm = ((mainActivity?.project?.bpm?.toInt() ?: 60) - steps).coerceAtLeast(10).toFloat()
		}
	}

}
