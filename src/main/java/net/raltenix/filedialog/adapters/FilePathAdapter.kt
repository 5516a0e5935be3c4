/*
 * A RecyclerView adapter that shows an array of files and directories as rows, each with an icon,
 * its name and a menu button. Both the row and the menu button carry the entry's path in their
 * view tag. A tap on a row, or a choice in the popup menu, is passed to one listener as the
 * holder, the path and an ACTION code. The adapter never deletes, renames or moves anything
 * itself; the listener must act on the code.
 */
package net.raltenix.filedialog.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import net.raltenix.filedialog.R

class FilePathAdapter(val context: Context?, private val items: Array<File>?, val listener: MyOnItemClickListener) :
    RecyclerView.Adapter<FilePathAdapter.MyViewHolder>() {
    companion object{
        /**
         * Passed as the action argument of onItemClick. DEFAULT is a plain row tap and the others
         * come from popup menu items.
         */
        const val ACTION_DEFAULT = 0
        const val ACTION_DELETE = 1
        const val ACTION_RENAME = 2
        const val ACTION_MOVE = 3
    }

    interface MyOnItemClickListener {

        fun onItemClick(item: MyViewHolder, path: String?, action: Int)
    }

    override fun getItemCount(): Int {
        // A null array (a directory that could not be listed) shows no rows.
        return items?.size ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        // viewType is stored in the holder but never changes, because getItemViewType is not
        // overridden and so stays 0.
        val v = LayoutInflater.from(context).inflate(R.layout.filedialog_file_path_adapter_item, parent, false)
        return MyViewHolder(
            v,
            viewType
        )
    }

    /**
     * Holders are recycled, so the icons, tags and both click listeners are replaced on every
     * bind. The path is read back from the tag when a click happens.
     */
    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val file = items?.get(position)

        // An entry that is neither a file nor a directory, such as one removed after listing,
        // hides both icons.
        holder.folderImage?.visibility = if (file != null && file.isDirectory) View.VISIBLE else View.GONE
        holder.fileImage?.visibility = if (file != null && file.isFile) View.VISIBLE else View.GONE

        holder.titleView?.text = file?.name
        holder.view?.tag = file?.path
        holder.view?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                listener.onItemClick(holder, view?.tag as String?, ACTION_DEFAULT)
            }
        })
        holder.menuImageButton?.tag = file?.path
        holder.menuImageButton?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // isFile and isDirectory are checked again at click time, so the menu matches the
                // entry's current state. With a null context or a vanished entry, nothing opens.
                if (context != null) {
                    if (file != null) {
                        if (file.isFile) {
                            val menu = PopupMenu(context, v)
                            val inflater: MenuInflater = menu.menuInflater
                            inflater.inflate(R.menu.filedialog_file, menu.menu)
                            menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
                                override fun onMenuItemClick(item: MenuItem): Boolean {
                                    menu.dismiss()
                                    when (item.itemId) {
                                        R.id.delete -> {
                                            listener.onItemClick(holder, v?.tag as String?, ACTION_DELETE)
                                        }
                                        R.id.rename -> {
                                            listener.onItemClick(holder, v?.tag as String?, ACTION_RENAME)
                                        }
                                        R.id.move -> {
                                            listener.onItemClick(holder, v?.tag as String?, ACTION_MOVE)
                                        }
                                    }
                                    // Returns true even for an item id that is not handled, so
                                    // every click counts as consumed.
                                    return true
                                }
                            })
                            menu.show()
                        } else if (file.isDirectory) {
                            val menu = PopupMenu(context, v)
                            val inflater: MenuInflater = menu.menuInflater
                            inflater.inflate(R.menu.filedialog_directory, menu.menu)
                            menu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener{
                                override fun onMenuItemClick(item: MenuItem): Boolean {
                                    menu.dismiss()
                                    when (item.itemId) {
                                        R.id.rename -> {
                                            listener.onItemClick(holder, v?.tag as String?, ACTION_RENAME)
                                        }
                                    }
                                    return true
                                }
                            })
                            menu.show()
                        }
                    }
                }
            }
        })

    }

    /**
     * The child views are looked up once per holder rather than on every bind. Because
     * findViewById returns platform types, the adapter reaches them with safe calls.
     */
    class MyViewHolder(val view: View, val viewType: Int): RecyclerView.ViewHolder(view){
        val folderImage = view.findViewById<ImageView>(R.id.folderImage)
        val fileImage = view.findViewById<ImageView>(R.id.fileImage)
        val titleView = view.findViewById<TextView>(R.id.title)
        val menuImageButton = view.findViewById<ImageButton>(R.id.menuImageButton)
    }

}
