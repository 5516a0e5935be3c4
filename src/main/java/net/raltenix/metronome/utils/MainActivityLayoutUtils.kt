/*
 * Shows or hides the activity's play fragment container and, when the visibility actually changes,
 * has the play fragment refresh its project name text.
 */
package net.raltenix.metronome.utils

import android.view.View
import android.widget.FrameLayout
import net.raltenix.metronome.MainActivity
import net.raltenix.metronome.PlayFragment
import net.raltenix.metronome.R

/**
 * A class for some functions that are layout specific.
 */
object MainActivityLayoutUtils {
    /**
     * Maps true to VISIBLE and false to GONE, so a hidden container takes no layout space.
     */
    fun showPlayingFragmentContainer(activity: MainActivity?, show: Boolean) {
        showPlayingFragmentContainer(activity, if (show) View.VISIBLE else View.GONE)
    }

    private fun showPlayingFragmentContainer(activity: MainActivity?, visibility: Int) {

        // Without an activity, nothing is done
        if (activity != null) {
            val fragmentPlayContainer =
                activity.findViewById<FrameLayout>(R.id.fragment_play_container)
            // Nothing happens when the visibility already matches, so repeated calls do not
            // refresh the fragment again.
            if (visibility != fragmentPlayContainer.visibility) {
                activity.findViewById<FrameLayout>(R.id.fragment_play_container).visibility =
                    visibility
                // The fragment is found by its "play_fragment" tag. If none is attached, the
                // refresh is skipped.
                val fragmentPlay = activity.supportFragmentManager
                    .findFragmentByTag("play_fragment") as PlayFragment?
                fragmentPlay?.refreshProjectNameTextView()
            }
        }
    }
}
