/*
 * Lets the user browse to a destination directory and moves one file or directory into it.
 * onCreate picks the starting directory from the argument path: its parent for a file, itself for
 * a directory, otherwise external storage. onCreateDialog only inflates the layout, and onStart
 * binds the views, builds the directory list and wires the buttons. Going down through a list item
 * or up through directoryUpLayout replaces currentDirectory and rebuilds the list, which also
 * re-evaluates whether moving is allowed. Move copies and then deletes the source, then reports
 * the result to the listener given to setMoveListener.
 */
package net.raltenix.filedialog

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.FilenameFilter
import java.io.IOException
import java.util.Arrays
import net.raltenix.filedialog.adapters.FilePathAdapter

class MoveFileDialogFragment : DialogFragment() {

    companion object {
        const val ARGS_FILE_PATH = "filePath"
        var TAG = "file_dialog_move_file_dialog_fragment"
        
        /**
         * A null path leaves file null, so listing starts at external storage and the move button
         * stays disabled.
         */
        fun newInstance(filePath: String?): MoveFileDialogFragment {
            val fragment = MoveFileDialogFragment()

            val args = Bundle()
            args.putString(ARGS_FILE_PATH, filePath)
            
            fragment.arguments = args
            return fragment
        }
    }

    private var fragmentActivity: FragmentActivity? = null
    private var file: File? = null
    private var rootView: View? = null
    private var currentDirectory: File? = null

    private var projectsRecyclerView: RecyclerView? = null
    private var pathTextView: TextView? = null

    private var directoryUpLayout: ViewGroup? = null
    private var moveButton: Button? = null
    private var closeButton: Button? = null

    private var listener: MoveFileDialogFragmentListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fragmentActivity = activity
        var filePath: String? = null
        arguments?.let {
            filePath = arguments?.getString(ARGS_FILE_PATH)
            filePath?.let {
                file = File(it)
                // A path that does not exist is neither a file nor a directory, so
                // currentDirectory stays null and falls back below; an existing file /a/b.txt
                // starts the listing in /a.
                if (file?.isFile ?: false) {
                    currentDirectory = file?.parentFile
                } else if (file?.isDirectory ?: false) {
                    currentDirectory = file
                }
            }
        }
        if (currentDirectory == null) {
            currentDirectory = Environment.getExternalStorageDirectory()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        rootView = View.inflate(activity, R.layout.dialog_fragment_move_file, null) as ViewGroup

        builder.setView(rootView)
        val dialog = builder.create()

        dialog.setTitle(R.string.filedialog_move)

        return dialog
    }

    /**
     * Views are looked up here, after the dialog has been created; each onStart rebuilds the list
     * and reattaches the listeners while keeping currentDirectory. The non-null casts throw if an
     * id is missing from the layout.
     */
    override fun onStart() {
        super.onStart()

        pathTextView = rootView?.findViewById<View>(R.id.pathTextView) as TextView
        initProjectsList()
        setupInputs()
    }

    private fun initProjectsList() {
        val layoutManager = LinearLayoutManager(fragmentActivity)

        projectsRecyclerView = rootView?.findViewById<View>(R.id.projectsRecyclerView) as RecyclerView
        projectsRecyclerView?.layoutManager = layoutManager

        refreshProjectsList()
    }

    /**
     * Called after every navigation: the path label, the move button state and the list all follow
     * currentDirectory.
     */
    private fun refreshProjectsList() {
        pathTextView?.text = currentDirectory?.path
        refreshInputs()

        // Only subdirectories are listed
        val filenameFilter = FilenameFilter { dir, name -> File(dir.path + "/" + name).isDirectory }
        // listFiles returns null when the directory cannot be listed, and that null is passed on
        // to the adapter.
        val directories = currentDirectory?.listFiles(filenameFilter)
        directories?.let {
            // Entries are ordered by File's natural ordering, which compares path names.
            Arrays.sort(it)
        }
        projectsRecyclerView?.adapter = FilePathAdapter(fragmentActivity, directories, object : FilePathAdapter.MyOnItemClickListener {
            override fun onItemClick(item: FilePathAdapter.MyViewHolder, path: String?, action: Int) {
                // Only the default action navigates; other actions are ignored.
                if (path != null && action == FilePathAdapter.ACTION_DEFAULT) {
                    val selectedFile = File(path)
                    if (selectedFile.isDirectory) {
                        // An unreadable directory is not entered: an alert is shown and
                        // currentDirectory stays unchanged.
                        if (selectedFile.canRead()) {
                            currentDirectory = selectedFile
                            refreshProjectsList()
                        } else {
                            val alert = androidx.appcompat.app.AlertDialog.Builder(fragmentActivity as Context)
                            alert.setTitle(getString(R.string.filedialog_directory_cannot_be_read))
                            alert.setPositiveButton(android.R.string.ok) { dialog, which -> }
                            alert.show()
                        }
                    } else {
                        Toast.makeText(fragmentActivity, "Item is not a directory, neither a file...", Toast.LENGTH_LONG).show()
                    }
                }
            }
        })
    }

    private fun setupInputs() {
        directoryUpLayout = rootView?.findViewById<View>(R.id.directoryUpLayout) as ViewGroup
        directoryUpLayout?.setOnClickListener {
            // At the root parentFile is null, so the check is false and the click does nothing.
            if (currentDirectory?.parentFile?.exists() ?: false) {
                if (currentDirectory?.parentFile?.canRead() ?: false) {
                    currentDirectory = currentDirectory?.parentFile
                    refreshProjectsList()
                } else {
                    val alert = androidx.appcompat.app.AlertDialog.Builder(fragmentActivity as Context)
                    alert.setTitle(R.string.filedialog_directory_cannot_be_read)
                    alert.setPositiveButton(android.R.string.ok) { dialog, which -> }
                    alert.show()
                }
            }
        }

        moveButton = rootView?.findViewById(R.id.moveButton)
        moveButton?.setOnClickListener {
            if (file?.exists() ?: false) {
                // The destination keeps the source name; moving /a/x.txt while in /b targets
                // /b/x.txt.
                val newFile = File(currentDirectory, file?.name)
                // An existing destination is never overwritten; refreshInputs normally keeps the
                // button disabled in that case.
                if (!newFile.exists()) {
                    var result = false
                    // Move is done as a copy followed by deleting the source
                    file?.let {
                        // copyTo throws if the destination can't be written, appears between the
                        // check and the copy, or if the source is a non-empty directory, since only
                        // the top-level entry is copied: the move is then reported as failed.
                        try {
                            it.copyTo(newFile)
                        } catch (e: IOException) {
                            Toast.makeText(fragmentActivity, getString(R.string.filedialog_file_not_moved), Toast.LENGTH_LONG).show()
                            // Leaving the let skips the delete, so result stays false and the
                            // listener is still told of the failure below.
                            return@let
                        }
                        // The source is deleted only once the copy is confirmed on disk.
                        if (newFile.exists()) {
                            // If the delete fails, both copies remain and result stays false.
                            result = it.delete()
                            if(result) {
                                Toast.makeText(fragmentActivity, getString(R.string.filedialog_file_moved), Toast.LENGTH_LONG).show()
                                dismiss()
                            }
                            else Toast.makeText(fragmentActivity, getString(R.string.filedialog_file_not_moved), Toast.LENGTH_LONG).show()
                        } else Log.d("Volcano", "Volcano MoveFileDialogFragment::setupInputs click ERROR copied newFile not exists: " + newFile.path)
                    }
                    // Notified whenever the source existed and the destination was free, success
                    // or not; the other branches only log.
                    listener?.onFileMoved(result, newFile.path)
                } else Log.d("Volcano", "Volcano MoveFileDialogFragment::setupInputs click ERROR newFile exists: " + newFile.path)
            } else Log.d("Volcano", "Volcano MoveFileDialogFragment::setupInputs click ERROR file not exists: " + file?.path)
        }

        closeButton = rootView?.findViewById(R.id.closeButton)
        closeButton?.setOnClickListener {
            dismiss()
        }

        refreshInputs()
    }

    /**
     * Runs at setup and after each navigation, so the button reflects whether the name is already
     * taken in the current directory.
     */
    private fun refreshInputs() {
        // With a null file the name is empty, so the check falls back to currentDirectory itself,
        // which normally exists and leaves the button disabled.
        val newFile = File(currentDirectory, file?.name ?: "")
        moveButton?.isEnabled = !newFile.exists()
    }

    fun setMoveListener(moveListener: MoveFileDialogFragmentListener) {
        listener = moveListener
    }

    interface MoveFileDialogFragmentListener {
        fun onFileMoved(fileMoved: Boolean, dstPath: String?)
    }

}
