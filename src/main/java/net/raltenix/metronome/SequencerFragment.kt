/*
 * Shows the project's sequencer as a list of items, each pointing to a sequence and a loop count,
 * and sends row actions to sequence screens, settings dialogs or direct project edits. On every
 * start it switches the view model to sequencer playback, builds the list, wires the add button
 * and puts the edited project's file name in the action bar. refreshItemList rebuilds the rows and
 * adapter after structural changes, while refreshItemsAdapter only updates playing state and loop
 * texts in place. Both read the project and view model through the host activity cached in
 * onCreate.
 */
package net.raltenix.metronome

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton

import androidx.appcompat.widget.TooltipCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File

import net.raltenix.metronome.adapters.SequencerItemAdapter
import net.raltenix.metronome.model.MainActivityViewModel
import net.raltenix.metronome.utils.FragmentsUtils

class SequencerFragment : Fragment() {

    private var itemAdapter: SequencerItemAdapter? = null

    /**
     * Rows mirror the project's sequencer items by index; refreshItemList replaces the whole list,
     * and refreshItemsAdapter mutates its rows in place.
     */
    private var adapterItems: ArrayList<SequencerItemAdapter.SequencerItemAdapterItem> = ArrayList()

    private var mRootView: View? = null

    private var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // Cached once so every later method reaches the project and view model; it is null when no
        // activity is attached, and each use goes through safe calls.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mRootView = inflater.inflate(R.layout.fragment_sequencer, container, false)
        return mRootView
    }

    override fun onStart() {
        super.onStart()

        // Playback is switched to sequencer mode on every start, on the playing item's sequence.
        mActivity?.viewModel?.setPlayingType(MainActivityViewModel.PLAYING_MODE_SEQUENCER,
            mActivity?.project?.let { it.getSequenceIndexById(it.sequencer?.getItem(mActivity?.viewModel?.playingSequencerItemIndex ?: -1)?.sequenceId ?: 0) } ?: -1)

        // All three steps need the view from onCreateView, and running them on each start lets the
        // list pick up edits made in other screens or dialogs.
        initItemList()
        initInputs()
        refreshProjectName()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_sequencer, menu)

        // tint the add sequence icon
        val menuItem = menu.findItem(R.id.action_add_sequence)
        // setTint exists only from API 21, so on older devices the icon keeps its own colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            menuItem?.icon?.setTint(
                ContextCompat.getColor(
                    mActivity as Context,
                    R.color.textDefault
                )
            )
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.fragment_sequencer_action_sound -> {
                FragmentsUtils.showSoundsFragment(mActivity)
                return true
            }

            R.id.action_add_sequence -> {
                mActivity?.project?.addSequence(4, 4, 16, 2, "#ff0000", 1, "")
                // The list is rebuilt so it reflects whatever addSequence changed in the project.
                refreshItemList()
                return true
            }
        }
        // Returning false leaves unhandled menu items to other handlers such as the activity.
        return false
    }

    // ===== Item list =====

    private fun initItemList() {
        val linearLayoutManager = LinearLayoutManager(mActivity)

        // view!! throws if this runs before onCreateView or after the view is destroyed.
        val itemsRecyclerView = view!!.findViewById<RecyclerView>(R.id.itemsRecyclerView)
        itemsRecyclerView.layoutManager = linearLayoutManager

        refreshItemList()
    }

    fun refreshItemList() {
        val projectSequencerItems = mActivity?.project?.sequencer?.items

        // A fresh list is built rather than cleared, so the previous adapter keeps its own rows
        // until it is replaced.
        adapterItems = ArrayList()
        projectSequencerItems?.forEachIndexed { index, projectSequencerItem ->
            val projectSequence =
                mActivity?.project?.getSequenceById(projectSequencerItem.sequenceId)
            // A missing sequence gives id 0 and null labels; index + 1 numbers rows from one, and
            // only the row matching the view model's playing index is flagged as playing.
            adapterItems.add(
                SequencerItemAdapter.SequencerItemAdapterItem(
                    projectSequence?.id ?: 0,
                    projectSequencerItem.numberOfLoop,
                    "x" + projectSequencerItem.numberOfLoop,
                    getString(
                        R.string.separator_decimal_dot_space_string,
                        index + 1,
                        projectSequence?.label
                    ),
                    getString(
                        R.string.separator_decimal_slash_decimal,
                        projectSequence?.timeSignatureNumerator,
                        projectSequence?.timeSignatureDenominator
                    ),
                    getString(R.string.bars_with_number_shortest, projectSequence?.numberOfBars ?: 0),
                    mActivity?.viewModel?.playingSequencerItemIndex == index,
                    ""
                )
            )
        }

        val adapterListener = object : SequencerItemAdapter.MyOnItemClickListener {
            override fun onItemClick(view: SequencerItemAdapter.MyViewHolder, position: Int, actionId: Int) {

                // Negative positions, such as a row without a valid adapter position, are ignored.
                if (position >= 0) {
                    when (actionId) {
                        SequencerItemAdapter.ACTION_DEFAULT -> {
                            // Open the sequence of this item
                            val sequencerItem =
                                mActivity?.project?.sequencer?.getItem(position)

                            // Item positions are converted to sequence indexes through the
                            // sequence id; -1 is passed when there is no project.
                            FragmentsUtils.showSequenceFragment(
                                mActivity,
                                mActivity?.project?.getSequenceIndexById(
                                    sequencerItem?.sequenceId ?: 0
                                ) ?: -1,
                                true
                            )
                        }

                        SequencerItemAdapter.ACTION_PLAY -> {
                            // Change selected item
                            mActivity?.viewModel?.playingSequencerItemIndex = position
                            // Both the highlighted item and the item playback starts from are set
                            // to the tapped row.
                            mActivity?.viewModel?.setStartSequencerItemIndex(position)
                        }

                        SequencerItemAdapter.ACTION_DUPLICATE -> {
                            // Add a new item
                            FragmentsUtils.showSequencerItemSettingsDialogFragment(mActivity, true, position)
                        }

                        SequencerItemAdapter.ACTION_DELETE -> {
                            // Delete the item
                            mActivity?.project?.deleteSequencerItem(position)
                            // Deleting shifts later indexes, so the rows must be rebuilt; an
                            // in-place refresh would misalign them.
                            refreshItemList()
                        }

                        SequencerItemAdapter.ACTION_SEQUENCE_SETTINGS -> {
                            // Settings of the item's sequence
                            val sequencerItem =
                                mActivity?.project?.sequencer?.getItem(position)

                            FragmentsUtils.showSequenceSettingsDialogFragment(
                                mActivity,
                                false,
                                mActivity?.project?.getSequenceIndexById(
                                    sequencerItem?.sequenceId ?: 0
                                ) ?: -1
                            )
                        }

                        SequencerItemAdapter.ACTION_ITEM_SETTINGS -> {
                            // Settings of the item
                            FragmentsUtils.showSequencerItemSettingsDialogFragment(mActivity,false,position)
                        }
                    }
                }
            }
        }

        // A new adapter is created on each rebuild and replaces the one attached before.
        itemAdapter = SequencerItemAdapter(
            mActivity,
            adapterItems,
            adapterListener
        )

        val mRecyclerView = view!!.findViewById<RecyclerView>(R.id.itemsRecyclerView)
        if (mRecyclerView != null) {
            mRecyclerView.adapter = itemAdapter
        }
    }

    // ===== For update metronome state ====

    fun refreshItemsAdapter() {
        // Walks the existing rows by index, so it relies on their count still matching the
        // project's items; call refreshItemList after adding or deleting.
        for (i in 0 until adapterItems.size) {
            val projectSequencerItem = mActivity?.project?.sequencer?.getItem(i)

            adapterItems[i].playing =
                i == mActivity?.viewModel?.playingSequencerItemIndex

            adapterItems[i].numberOfLoop = projectSequencerItem?.numberOfLoop ?: 0

            // The loop counter is zero-based: a counter of 1 with 4 loops passes 2 and 4. Every
            // row gets the same counter, not only the playing one.
            adapterItems[i].playingSequenceLoopText = getString(
                R.string.separator_decimal_slash_decimal,
                (mActivity?.viewModel?.playingSequenceLoopCounter ?: 0) + 1,
                adapterItems[i].numberOfLoop
            )

            adapterItems[i].numberOfLoopText = "x" + projectSequencerItem?.numberOfLoop
        }

        // Notify the adapter that the data has changed
        itemAdapter?.notifyDataSetChanged()
    }

    private fun initInputs() {

        // Fix tooltip for lower sdk
        TooltipCompat.setTooltipText(
            view!!.findViewById(R.id.sequencerAddSequenceImageButton),
            view!!.findViewById<ImageButton>(R.id.sequencerAddSequenceImageButton)?.contentDescription
        )

        // Unlike the menu's add action, which adds a sequence directly, this opens the sequence
        // settings dialog with index -1.
        view!!.findViewById<ImageButton>(R.id.sequencerAddSequenceImageButton)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    FragmentsUtils.showSequenceSettingsDialogFragment(mActivity, true, -1)
                }
            })
    }

    fun refreshProjectName() {
        // Refresh current editing project
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        // The path of the project being edited is read from default shared preferences; null when
        // none is stored.
        val filePath = sharedPref.getString(getActivity()?.getString(R.string.prefs_current_edit_project_path), null)

        var fileNameWithoutExtension : String? = null
        if(filePath != null) {
            // The title is the file name without extension, kept only if the file still exists:
            // "/songs/intro.json" gives "intro".
            fileNameWithoutExtension = File(filePath).nameWithoutExtension.takeIf { File(filePath).exists() }
        }

        // The subtitle is cleared, and a null title is set when there is no path or the file is
        // gone.
        mActivity?.supportActionBar?.subtitle = null
        mActivity?.supportActionBar?.title = fileNameWithoutExtension
    }

    companion object {
        var TAG: String = "sequencer_fragment"

        fun newInstance(): SequencerFragment = SequencerFragment().apply {
            // An empty Bundle is attached, so the fragment takes no arguments.
            arguments = Bundle()
        }
    }
}
