/*
 * Binds SequencerItemAdapterItem entries to RecyclerView rows showing label, loop count, time
 * signature and bar count, plus loop progress while an item is playing. Each row has three touch
 * points: the play button, the row itself and an option menu button. Each stores the row position
 * in its view tag during binding and, when used, calls the single listener with that position and
 * an action code. The option popup maps four menu ids to sequence settings, item settings,
 * duplicate and delete. A change to an item's playing flag shows only after that row is bound
 * again.
 */
package net.raltenix.metronome.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuCompat
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import net.raltenix.metronome.R

/**
 * context may be null, which disables the option popup. items may be null. All actions are passed
 * to listener rather than applied here.
 */
class SequencerItemAdapter(val context: Context?,
                           private val items: ArrayList<SequencerItemAdapterItem>?,
                           private val listener: MyOnItemClickListener
) : RecyclerView.Adapter<SequencerItemAdapter.MyViewHolder>() {


    override fun getItemCount(): Int {

        if (items != null) {

            return items.size

        }

        return -1

    }


    /**
     * Action codes passed to onItemClick: ACTION_PLAY comes from the play button, ACTION_DEFAULT
     * from a row tap, and the other four from the option menu.
     */
    companion object {

        const val ACTION_DEFAULT = 0
        const val ACTION_PLAY = 1
        const val ACTION_DUPLICATE = 2
        const val ACTION_DELETE = 3
        const val ACTION_SEQUENCE_SETTINGS = 4
        const val ACTION_ITEM_SETTINGS = 5

    }


    interface MyOnItemClickListener {

        fun onItemClick(item: MyViewHolder, position: Int, action: Int)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.adapter_item_sequencer_item, parent, false)

        return MyViewHolder(view, viewType)

    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val item = this.items?.get(position)

        holder.playButton?.tag = position
        // The play button and playingLoopTextView are switched oppositely by the same flag.
        // playing=true hides the button and shows the loop text. INVISIBLE keeps the view's space,
        // so the row layout does not shift.
        holder.playButton?.visibility = if (item?.playing == true) View.INVISIBLE else View.VISIBLE
        holder.playButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener.onItemClick(holder, view?.tag as Int, ACTION_PLAY)
            }
        })
        holder.sequencerItemLabelTextView?.text = item?.label
        holder.loopTextView?.text = item?.numberOfLoopText
        holder.timeSignatureTextView?.text = item?.timeSignatureText
        holder.numberOfBarTextView?.text = item?.numberOfBarText
        holder.playingLoopTextView?.visibility = if (item?.playing == true) View.VISIBLE else View.INVISIBLE

        // Text is set only while playing. When not playing, a recycled view may still hold old
        // text, but the visibility line above hides it.
        if (item?.playing == true) {

            holder?.playingLoopTextView?.text = item.playingSequenceLoopText

        }

        // The tag is refreshed on every bind, so a recycled holder reports the position of the row
        // it now shows.
        holder.view?.tag = position

        holder.view?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                listener.onItemClick(holder, view?.tag as Int, ACTION_DEFAULT)
            }
        })

        holder.sequencerItemOptionMenuImageButton?.tag = position

        holder.sequencerItemOptionMenuImageButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                if (context != null) {

                    val menu = PopupMenu(context!!, view)
                    menu.menuInflater.inflate(R.menu.adapter_item_sequencer_item, menu.menu)
                    // Draws separators between the groups defined in the menu resource.
                    MenuCompat.setGroupDividerEnabled(menu.menu, true)
                    menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {

                            menu.dismiss()

                            // Ids not listed here fall through without calling the listener. The
                            // click is still reported as handled by returning true.
                            when(item.itemId) {

                                R.id.sequencer_item_sequence_settings -> {
                                    listener.onItemClick(holder, view.tag as Int, ACTION_SEQUENCE_SETTINGS)
                                }

                                R.id.sequencer_item_settings -> {
                                    listener.onItemClick(holder, view.tag as Int, ACTION_ITEM_SETTINGS)
                                }

                                R.id.sequencer_item_duplicate -> {
                                    listener.onItemClick(holder, view.tag as Int, ACTION_DUPLICATE)
                                }

                                R.id.sequencer_item_delete -> {
                                    listener.onItemClick(holder, view.tag as Int, ACTION_DELETE)
                                }

                            }

                            return true

                        }
                    })
                    menu.show()

                }

            }
        })

    }


    /**
     * Each view is looked up once per holder and may be null if the inflated layout lacks its id.
     * Binding uses ?. throughout for that reason.
     */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {

        val playButton : ImageButton? = view.findViewById(R.id.playButton)
        val sequencerItemLabelTextView : TextView? = view.findViewById(R.id.sequencerItemLabelTextView)
        val loopTextView : TextView? = view.findViewById(R.id.sequencerItemLoopTextView)
        val timeSignatureTextView : TextView? = view.findViewById(R.id.sequencerItemTimeSignatureTextView)
        val numberOfBarTextView : TextView? = view.findViewById(R.id.sequencerItemNumberOfBarTextView)
        val playingLoopTextView : TextView? = view.findViewById(R.id.sequencerItemPlayingLoopTextView)
        val sequencerItemOptionMenuImageButton : ImageButton? = view.findViewById(R.id.sequencerItemOptionMenuImageButton)

    }


    /**
     * Row model read by onBindViewHolder. The display strings arrive preformatted, so the adapter
     * does no formatting. The var fields can be updated in place and appear after a rebind.
     * playingSequenceLoopText is non-null but is shown only when playing is true.
     */
    class SequencerItemAdapterItem(
        val sequenceId: Int,
        var numberOfLoop: Int,
        var numberOfLoopText: String?,
        val label: String?,
        val timeSignatureText: String?,
        val numberOfBarText: String?,
        var playing: Boolean,
        var playingSequenceLoopText: String)

}
