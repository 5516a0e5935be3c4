/*
 * Shows a confirmation dialog for deleting one file whose path comes in the fragment arguments.
 * newInstance stores the path, onCreate turns it into a File, and onCreateDialog inflates the
 * layout and wires the buttons. The delete button is enabled only if the file exists when the
 * dialog is built. A click tries the deletion, shows a toast, reports the outcome to the listener
 * given to setDeleteListener, and closes the dialog only on success.
 */
package net.raltenix.filedialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.io.File

class DeleteFileDialogFragment : DialogFragment() {

    companion object {
        private const val ARG_FILE_PATH = "filePath"
        const val TAG = "delete_file_dialog_fragment"

        /**
         * A null path is stored as is, so file stays null and the delete button ends up disabled.
         */
        fun newInstance(filePath: String?): DeleteFileDialogFragment {
            val fragment = DeleteFileDialogFragment()

            val args = Bundle()
            args.putString(ARG_FILE_PATH, filePath)

            fragment.arguments = args
            return fragment
        }
    }

    private var fragmentActivity: FragmentActivity? = null
    private var file: File? = null
    private var rootView: ViewGroup? = null

    private var fileNameTextView: TextView? = null

    private var deleteButton: View? = null

    private var listener: DeleteFileDialogFragmentDeleteListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The path is read from the arguments on each creation, so file is rebuilt after the
        // fragment is recreated; a missing path leaves file null.
        arguments?.getString(ARG_FILE_PATH)?.let {
            file = File(it)
        }
        fragmentActivity = activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        rootView = View.inflate(activity, R.layout.dialog_fragment_delete_file, null) as ViewGroup
        builder.setView(rootView)
        val dialog = builder.create()

        dialog.setTitle(R.string.filedialog_delete)

        setupInputs()

        return dialog
    }

    private fun setupInputs() {
        fileNameTextView = rootView?.findViewById(R.id.fileNameTextView)
        fileNameTextView?.text = file?.name

        deleteButton = rootView?.findViewById(R.id.deleteButton)
        deleteButton?.setOnClickListener {
            // A null file or one that no longer exists counts as a failure without calling delete.
            val result = file?.let {
                it.exists() && it.delete()
            } ?: false
            val message = if (result) {
                R.string.filedialog_file_deleted
            } else {
                R.string.filedialog_file_not_deleted
            }
            Toast.makeText(requireContext(), getString(message), Toast.LENGTH_LONG).show()
            // The listener hears both outcomes, before any dismiss; with no listener set, nothing
            // is notified.
            listener?.onFileDeleted(result, file?.path)
            // On failure the dialog stays open, so the user can retry or close it.
            if (result) {
                dismiss()
            }
        }

        val closeButton = rootView?.findViewById<View>(R.id.closeButton)
        closeButton?.setOnClickListener {
            dismiss()
        }

        refreshInputs()
    }

    private fun refreshInputs() {
        // The button state is set once, during setup, and is not rechecked after a failed delete.
        deleteButton?.isEnabled = file?.exists() ?: false
    }

    fun setDeleteListener(deleteListener: DeleteFileDialogFragmentDeleteListener) {
        listener = deleteListener
    }

    interface DeleteFileDialogFragmentDeleteListener {
        fun onFileDeleted(fileDeleted: Boolean, path: String?)
    }

}
