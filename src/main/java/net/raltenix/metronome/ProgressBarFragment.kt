/*
 * A stateless screen that only inflates its layout. The host shows it at start and removes the
 * fragment found by tag once the synthesizer service arrives.
 */
package net.raltenix.metronome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * Covers the screen while the synthesizer service is being bound.
 */
class ProgressBarFragment : Fragment() {

    companion object {
        fun newInstance(): ProgressBarFragment {
            return ProgressBarFragment()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_progress_bar, container, false)
    }
}
