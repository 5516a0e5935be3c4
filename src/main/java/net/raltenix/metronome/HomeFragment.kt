/*
 * Lists the current project's sequences as rows and puts the edited project's file name in the
 * toolbar title. onCreate stores the hosting MainActivity in mActivity, and every later step
 * reaches the project and action bar through it. onCreateView builds the rows, and onStart sets
 * the title from a saved preference path. Each row is added in list order and then filled by
 * fetching it back by index from sequencesLayout, so child positions must match sequence
 * positions.
 */
package net.raltenix.metronome

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.io.File

import kotlin.io.nameWithoutExtension

import net.raltenix.metronome.utils.FragmentsUtils

class HomeFragment : Fragment() {

    var mActivity: MainActivity? = null

    // region fragment attributes
    private var mRootView: View? = null
    private var sequencesScrollView: ScrollView? = null
    private var sequencesLayout: ViewGroup? = null
    private var mBpmTextView: TextView? = null
    // endregion

    companion object {
        var TAG = "home_fragment"

        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The cast gives null when no activity is attached; a host of any other type makes it
        // throw.
        mActivity = this.activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mRootView = inflater.inflate(R.layout.fragment_home, container, false)

        sequencesScrollView = mRootView?.findViewById(R.id.sequencesScrollView)
        sequencesLayout = mRootView?.findViewById<LinearLayout>(R.id.sequencesLayout)

        // This must run after sequencesLayout is assigned, because rows are added to it.
        refreshSequencesLayout()

        mBpmTextView = mRootView?.findViewById(R.id.bpmTextView)

        return mRootView
    }

    override fun onStart() {
        super.onStart()

        refreshProjectNameTextView()
    }

    // region Toolbar and Options Menu

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_home, menu)
        var addSequenceMenu = menu.findItem(R.id.action_add_sequence)

        // setTint needs API 21, so older devices keep the icon's own color.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && addSequenceMenu != null) {
            addSequenceMenu.icon?.setTint(ContextCompat.getColor(mActivity as Context, R.color.textDefault))
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.getItemId()) {
            R.id.action_add_sequence -> {
                // Appends a sequence with fixed arguments, then rebuilds the rows so the new one
                // shows. Returning true marks the item as handled; other ids return false and go
                // on to other handlers.
                mActivity?.project?.addSequence(4, 4, 16, 2,"#ff0000", 4, "")

                refreshSequencesLayout()

                true
            }
            else -> false
        }
    }

    // endregion

    // region Logic functions

    fun refreshSequencesLayout() {
        val inflater = mActivity?.layoutInflater

        // Clearing first keeps each child index equal to its sequence index, which
        // refreshSequenceInfo relies on.
        sequencesLayout?.removeAllViews()

        mActivity?.project?.sequences?.forEachIndexed {
            i, sequence ->

            val deleteButton: ImageButton?
            val settingsButton: ImageButton?

            val itemLayout = inflater?.inflate(R.layout.fragment_home_sequence, sequencesLayout, false) as LinearLayout

            itemLayout.setOnClickListener {
                // The position i is captured when the row is built, so the rows must be rebuilt
                // whenever sequences shift.
                FragmentsUtils.showSequenceFragment(mActivity, i, true)
            }

            deleteButton = itemLayout.findViewById(R.id.deleteButton)
            deleteButton.setOnClickListener {
                // The project's delete event reaches MainActivity, which rebuilds this list, so
                // the other rows get their new positions.
                mActivity?.project?.deleteSequence(i)
            }

            settingsButton = itemLayout.findViewById(R.id.settingsButton)
            settingsButton.setOnClickListener {
                FragmentsUtils.showSequenceFragment(mActivity, i, true)
            }

            sequencesLayout?.addView(itemLayout)

            // This is called after addView, so getChildAt(i) finds the row just added.
            refreshSequenceInfo(i)
        }
    }

    private fun refreshSequenceInfo(sequencePosition: Int)
    {
        Log.d("Volcano", "Volcano HomeFragment::refreshSequenceInfo sequencePosition: " + sequencePosition)

        val itemLayout: LinearLayout?
        var sequenceColorSwatch: View?
        var sequenceNameTextView: TextView?

        val sequence = mActivity?.project?.getSequence(sequencePosition)
        // getChildAt returns null for an index out of range; the safe calls below then do nothing.
        itemLayout = sequencesLayout?.getChildAt(sequencePosition) as LinearLayout?
        val sequenceColorFilter = PorterDuffColorFilter(Color.parseColor(sequence?.color), PorterDuff.Mode.MULTIPLY)

        sequenceColorSwatch = itemLayout?.findViewById(R.id.colorView)
        // MULTIPLY tints the swatch background with the sequence's hex color.
        sequenceColorSwatch?.background?.setColorFilter(sequenceColorFilter)

        sequenceNameTextView = itemLayout?.findViewById(R.id.nameTextView)
        // A sequence labelled "Intro" with id 3 shows "Intro, id: 3".
        sequenceNameTextView?.text = "${sequence?.label}, id: ${sequence?.id}"
    }

    fun refreshProjectNameTextView()
    {
        // The subtitle is cleared on every call, and only the title is set here.
        mActivity?.supportActionBar?.subtitle = null

        val prefs = PreferenceManager.getDefaultSharedPreferences(this.getActivity())
        val path = prefs.getString(activity?.getString(R.string.prefs_current_edit_project_path), null)

        if(path != null) {
            var projectFile = File(path)
            if (projectFile.exists() == true) {
                // A saved path ending in "song.json" gives the title "song"; a file that no longer
                // exists leaves the title empty.
                mActivity?.supportActionBar?.title = projectFile.nameWithoutExtension
            }
            else {
                mActivity?.supportActionBar?.title = null
            }
        }
        else {
            // No edit project selected
            mActivity?.supportActionBar?.title = null
        }
    }

    // endregion
}
