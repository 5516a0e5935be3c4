/*
 * Shows a dialog that creates a subfolder under the path passed to newInstance. A create click
 * checks the typed name and makes the folder. It then hands the new path to the
 * SaveProjectFragment found by tag and closes. An empty name, an existing entry or a failed mkdir
 * keeps the dialog open.
 */
package net.raltenix.metronome

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import java.io.File

/**
 * Asks for a folder name and creates it in dirPath; the save screen then opens the new folder.
 */
class FolderCreateDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "folder_create_dialog_fragment"

        /**
         * Bundle key; the path is kept in the arguments so it survives the fragment being
         * recreated.
         */
        private const val ARG_DIR_PATH = "dirPath"

        fun newInstance(dirPath: String?): FolderCreateDialogFragment {
            val fragment = FolderCreateDialogFragment()
            val bundle = Bundle()
            bundle.putString(ARG_DIR_PATH, dirPath)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var dirPath: String? = null
    private var rootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // May be null; File(null, name) then resolves name on its own, as a relative path.
        dirPath = arguments?.getString(ARG_DIR_PATH)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        rootView = View.inflate(activity, R.layout.dialog_fragment_folder_create, null)

        val dialog = AlertDialog.Builder(activity).setView(rootView).create()
        dialog.setTitle("Create folder")

        // Listeners are attached to rootView right after inflation, before the dialog is shown.
        setupInputs()

        return dialog
    }

    private fun setupInputs() {
        val folderNameEditText: EditText? = rootView?.findViewById(R.id.folderNameEditText)

        rootView?.findViewById<Button>(R.id.folderCreateButton)?.setOnClickListener {
            val name = folderNameEditText?.text.toString()
            // An empty name gets an inline error and leaves the file system untouched.
            if (name.isEmpty()) {
                folderNameEditText?.error = getString(R.string.no_file_name)
            } else {
                val folder = File(dirPath, name)
                // Any existing entry with that name blocks creation, whether it is a file or a
                // folder.
                if (folder.exists()) {
                    folderNameEditText?.error = getString(R.string.file_already_exists)
                } else if (folder.mkdir()) {
                    // The save screen is looked up by tag at click time. If it is absent, the
                    // folder still exists and the dialog still closes.
                    val saveProjectFragment = activity?.supportFragmentManager?.findFragmentByTag(SaveProjectFragment.TAG) as SaveProjectFragment?
                    saveProjectFragment?.setDirPath(folder.path)
                    dismiss()
                }
            }
        }

        rootView?.findViewById<Button>(R.id.folderCreateCancelButton)?.setOnClickListener {
            dismiss()
        }
    }
}
