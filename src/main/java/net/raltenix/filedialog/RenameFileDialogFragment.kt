/*
 * A dialog that renames one file in place, keeping it in the same parent directory. newInstance
 * puts the path into the fragment arguments, and onCreate turns that path into a File.
 * onCreateDialog inflates the layout and then calls setupInputs, which prefills the current name
 * and wires the buttons. A text watcher runs refreshInputs on every edit to enable or disable the
 * rename button and show an error. The rename button calls File.renameTo and reports the outcome
 * to the listener from setRenameListener, which is kept only in a field and not in the arguments.
 */
package net.raltenix.filedialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import java.io.File

class RenameFileDialogFragment: DialogFragment() {

    companion object {
        const val TAG = "rename_file_dialog_fragment"

        private const val ARG_FILE_PATH = "filePath"

        /**
         * A null path is stored as is, so the fragment then has no file and the rename button can
         * never act.
         */
        fun newInstance(filePath: String?): RenameFileDialogFragment{
            val fragment = RenameFileDialogFragment()
            val bundle = Bundle()
            bundle.putString(ARG_FILE_PATH, filePath)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var file: File? = null
    /**
     * Held as the Toast context in the click handler; it is assigned in both onCreate and
     * onCreateDialog.
     */
    private var mActivity: FragmentActivity? = null

    private var rootView: ViewGroup? = null

    private var fileNameEditText: EditText? = null
    private var renameButton: View? = null

    private var listener: RenameFileDialogFragmentRenameListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null){
            val filePath = arguments?.getString(ARG_FILE_PATH)
            if (filePath != null){
                file = File(filePath)
            }
        }
        mActivity = activity
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        mActivity = activity
        val builder = AlertDialog.Builder(activity)

        rootView = View.inflate(activity, R.layout.dialog_fragment_rename_file, null) as ViewGroup
        builder.setView(rootView)

        val dialog = builder.create()

        dialog.setTitle(R.string.filedialog_rename)

        // Must run after rootView is inflated, because every view lookup in setupInputs goes
        // through rootView.
        setupInputs()

        return dialog
    }

    private fun setupInputs(){
        fileNameEditText = rootView?.findViewById(R.id.fileNameEditText)
        val currentFileName = file?.name
        fileNameEditText?.setText(currentFileName)

        // The cursor goes before the last extension, so "report.txt" gives lastIndexOf 6 and
        // "archive.tar.gz" gives 11. A name without a dot puts the cursor at the end, and a
        // missing file puts it at 0.
        if (currentFileName != null && currentFileName.contains(".")){
            fileNameEditText?.setSelection(currentFileName.lastIndexOf("."))
        }  else {
            fileNameEditText?.setSelection(currentFileName?.length ?: 0)
        }

        fileNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                refreshInputs()
            }
        })

        renameButton = rootView?.findViewById(R.id.renameButton)
        renameButton?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View?) {

                // exists() is checked again here because the file system may have changed since
                // refreshInputs last ran.
                if (file != null && file?.exists() == true){
                    val path = file?.parent
                    val destFile = File(path, fileNameEditText?.text.toString())
                    if (!destFile.exists()){
                        val renamed = file?.renameTo(destFile) ?: false
                        // The listener is told about both success and failure. It is called before
                        // the dialog is dismissed and before the Toast shows.
                        listener?.onFileRenamed(renamed, destFile.path)
                        if (renamed){
                            Toast.makeText(mActivity, getString(R.string.filedialog_file_renamed), Toast.LENGTH_LONG).show()
                            dismiss()
                        } else {
                            Toast.makeText(mActivity, getString(R.string.filedialog_file_not_renamed), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // An existing target only logs, and the dialog stays open with no message
                        // to the user.
                        Log.d("Volcano", "Volcano RenameFileDialogFragment::setupInputs onClick ERROR file '${destFile.path}' already exists")
                    }
                } else {
                    Log.d("Volcano", "Volcano RenameFileDialogFragment::setupInputs onClick ERROR source file '${file?.path}' not exists")
                }
            }
        })

        rootView?.findViewById<View>(R.id.closeButton)?.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                dismiss()
            }
        })

        // setText above ran before the watcher was attached, so this call sets the first button
        // state and error.
        refreshInputs()
    }

    /**
     * The name is valid only if it is non-empty and no file exists at parent/name. When the
     * entered name equals the current one, as in "a.txt" for /dir/a.txt, the path matches
     * file.path. In that case the button stays disabled and no error is shown.
     */
    private fun refreshInputs(){
        if (fileNameEditText?.text.toString().length > 0){
            val path = "${file?.parent}${File.separator}${fileNameEditText?.text}"
            val newFile = File(path)
            if (!newFile.exists()){
                renameButton?.isEnabled = true
                fileNameEditText?.error = null
            } else {
                renameButton?.isEnabled = false
                if (newFile.path != file?.path){
                    fileNameEditText?.error = getString(R.string.filedialog_file_already_exists)
                } else {
                    fileNameEditText?.error = null
                }
            }
        } else {
            renameButton?.isEnabled = false
            fileNameEditText?.error = getString(R.string.filedialog_file_name_can_not_be_empty)
        }
    }

    fun setRenameListener(renameListener: RenameFileDialogFragmentRenameListener){
        this.listener = renameListener
    }

    interface RenameFileDialogFragmentRenameListener {
        fun onFileRenamed(fileRenamed: Boolean, path: String?)
    }
}
