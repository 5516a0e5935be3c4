/*
 * Feeds a Spinner from a list of label and image-resource pairs, binding each entry into the text
 * and image views of the spinner_image_text_item layout. The base ArrayAdapter is given no items,
 * so getCount, getItem and getItemId answer from data instead. The closed view and the dropdown
 * rows both read the entry at the same position.
 */
package net.raltenix.metronome.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import net.raltenix.metronome.R

/**
 * An adapter that be shown in the dropdown with the corresponding image and label.
 */
class SpinnerImageTextAdapter(context: Context, textViewResourceId: Int, private var data: List<SpinnerImageTextAdapter.SpinnerImageTextAdapterData>) : ArrayAdapter<SpinnerImageTextAdapter.SpinnerImageTextAdapterData>(
    context, textViewResourceId
) {
    /**
     * Caches the two child views in the row's tag, so a recycled row is bound without repeating
     * findViewById.
     */
    class ViewHolder {
        var textView: TextView? = null
        var imageView: ImageView? = null
    }

    class SpinnerImageTextAdapterData(val label: String, val imageResId: Int) {
        /**
         * Returning the label gives readable text wherever an item is turned into a string.
         */
        override fun toString(): String {
            return label
        }
    }

    override fun getCount(): Int {
        return data.size
    }

    override fun getItem(position: Int): SpinnerImageTextAdapterData {
        return data[position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are plain positions, so an item's id changes if data is reordered.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view =
            convertView ?: inflater.inflate(R.layout.spinner_image_text_item, parent, false)
        val holder: ViewHolder
        // A null convertView means the row was just inflated and needs a new holder. Otherwise the
        // row was built here earlier and already carries one in its tag.
        if (convertView == null) {
            holder = ViewHolder()
            holder.textView = view.findViewById(R.id.textView)
            holder.imageView = view.findViewById(R.id.imageView)
            view.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }
        holder.textView?.text = data[position].label
        holder.imageView?.setImageResource(data[position].imageResId)
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): ViewGroup? {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Dropdown rows are inflated fresh on each call, ignoring convertView, so they need no
        // holder.
        val view = inflater.inflate(
            R.layout.spinner_image_text_item,
            parent,
            false
        ) as ViewGroup?

        (view?.findViewById<View>(R.id.textView) as TextView?)?.text = data[position].label
        (view?.findViewById<View>(R.id.imageView) as ImageView?)?.setImageResource(data[position].imageResId)
        return view
    }
}
