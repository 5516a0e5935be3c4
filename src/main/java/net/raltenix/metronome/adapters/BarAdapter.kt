/*
 * Shows a list of ProjectSequence bars in a RecyclerView, one row per bar, labelled with its
 * 1-based index, time signature and division. A row tap and the popup menu's delete entry both go
 * to the one MyOnItemClickListener, along with the row position and an action code from the
 * companion object. The position reaches the click handlers through the view tags set during
 * binding. The listener therefore gets the position the row had when it was last bound.
 */
package net.raltenix.metronome.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import java.util.ArrayList
import net.raltenix.metronome.R
import net.raltenix.metronome.project.ProjectSequence

/**
 * Both context and items may be null. Every user action is passed to listener, and the adapter
 * changes no data itself.
 */
class BarAdapter(
    val context: Context?,
    private val items: ArrayList<ProjectSequence>?,
    private val listener: MyOnItemClickListener) :
    RecyclerView.Adapter<BarAdapter.MyViewHolder>() {


    override fun getItemCount(): Int {

        if (items != null) {

            return items.size

        }

        return -1

    }


    /**
     * These codes are the third argument of onItemClick. This adapter itself only sends
     * ACTION_DEFAULT (row tap) and ACTION_DELETE (popup delete).
     */
    companion object {

        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
        const val ACTION_MOVE = 3

    }


    interface MyOnItemClickListener {

        fun onItemClick(item: MyViewHolder, position: Int, action: Int)

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {

        val view = LayoutInflater.from(context).inflate(R.layout.adapter_item_bar, parent, false)

        return MyViewHolder(view, viewType)

    }


    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {

        val bar = this.items?.get(position)

        // For example, position 0 with numerator 4, denominator 4 and division 2 gives "1. 4/4
        // div: 2".
        holder.labelTextView?.text = "${position + 1}. ${bar?.timeSignatureNumerator}/${bar?.timeSignatureDenominator} div: ${bar?.division}"

        // The position is kept in the tag so the click handlers can report it
        holder.view?.tag = position

        holder.view?.setOnClickListener(object : View.OnClickListener {

            override fun onClick(view: View?) {

                Log.d("Volcano", "Volcano SequenceFragment::onBindViewHolder onItemClick position: $position")

                // The position is read back from the clicked view's tag. The tag is rewritten on
                // every bind, so a recycled holder reports the row it currently shows.
                listener.onItemClick(holder, view?.tag as Int, ACTION_DEFAULT)

            }

        })

        holder.menuImageButton?.tag = position

        holder.menuImageButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {

                if (context != null) {

                    // The popup is anchored to the menu button. It is built only when context is
                    // non-null, so with a null context the button does nothing.
                    val menu = PopupMenu(context!!, view)
                    menu.menuInflater.inflate(R.menu.adapter_bar_item, menu.menu)
                    menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                        override fun onMenuItemClick(item: MenuItem): Boolean {

                            menu.dismiss()

                            // Only R.id.delete reaches the listener; any other entry just
                            // dismisses the menu. Returning true marks the click as handled.
                            when(item.itemId) {

                                R.id.delete -> {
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
     * Child views are looked up once per holder. They are nullable because findViewById returns
     * null when the layout lacks the id, and every use goes through ?.
     */
    class MyViewHolder(val view: View, val viewType: Int) : RecyclerView.ViewHolder(view) {

        val labelTextView : TextView? = view.findViewById(R.id.labelTextView)
        val menuImageButton: ImageButton? = view.findViewById(R.id.menuImageButton)

    }

}
