/*
 * Lists the subdirectories and the files with the vmt extension in one directory, and lets the
 * user browse up and down the tree and open a chosen project through the activity's view model.
 * onCreate picks the starting directory from the argument path, then from the stored path of the
 * last loaded project, then from the external storage root. onStart wires the up button and calls
 * initProjectsList, which rebuilds the adapter through refreshProjectsList. Each navigation,
 * delete, rename or move callback changes or rereads currentDirectory and calls
 * refreshProjectsList again. A successful load stores the project path in preferences and pops the
 * back stack.
 */
package net.raltenix.metronome

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.io.File
import java.io.FilenameFilter
import java.util.Arrays

import net.raltenix.filedialog.DeleteFileDialogFragment
import net.raltenix.filedialog.MoveFileDialogFragment
import net.raltenix.filedialog.RenameFileDialogFragment
import net.raltenix.filedialog.adapters.FilePathAdapter
import net.raltenix.filedialog.adapters.FilePathAdapter.MyOnItemClickListener
import net.raltenix.filedialog.adapters.FilePathAdapter.MyViewHolder
import net.raltenix.metronome.utils.FragmentsUtils

class ProjectsFragment: Fragment() {

    companion object {
        var TAG = "projects_fragment"

        /**
         * The path may name a file or a directory; passing null leaves onCreate to use the
         * fallbacks.
         */
        fun newInstance(currentFilePath: String?): ProjectsFragment {
            val newFragment = ProjectsFragment()
            val args = Bundle()
            args.putString(ARGS_CURRENT_FILE_PATH, currentFilePath)
            newFragment.arguments = args
            return newFragment
        }

        const val ARGS_CURRENT_FILE_PATH: String = "currentFilePath"
        val ALLOWED_EXTENSION: Array<out String> = arrayOf("vmt")
    }

    private var mRootView: View? = null
    var mActivity: MainActivity? = null
    /**
     * State shared by refreshProjectsList, the up button and the item clicks; by the end of
     * onCreate it holds at least the external storage directory.
     */
    var currentDirectory: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws ClassCastException if the host activity is not a MainActivity.
        mActivity = activity as MainActivity?

        arguments?.let {
            val filePath = arguments?.getString(ARGS_CURRENT_FILE_PATH)
            filePath?.let {
                val file = File(it)
                // A file opens its parent, so /sdcard/songs/a.vmt shows /sdcard/songs. A path that
                // no longer exists is neither a file nor a directory, so currentDirectory stays
                // null and the fallbacks below run.
                if (file.isFile) {
                    currentDirectory = file.parentFile
                } else if (file.isDirectory) {
                    currentDirectory = file
                }
            }
        }

        // The preference read here is written by the item click handler only after a project loads
        // successfully.
        if (currentDirectory == null) {
            val prefs: SharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(activity as Context)
            val lastLoadedProjectLocation = prefs.getString(activity?.getString(R.string.prefs_last_loaded_project_path), null)
            lastLoadedProjectLocation?.let {
                val file = File(lastLoadedProjectLocation)
                // A stored project that has since been deleted is ignored, and the storage root is
                // used instead.
                if (file.exists()) {
                    currentDirectory = file.parentFile
                }
            }
        }

        if (currentDirectory == null) {
            currentDirectory = Environment.getExternalStorageDirectory()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Views are looked up later through requireView, which throws if it is called before this
        // view exists.
        mRootView = inflater.inflate(R.layout.dialog_fragment_projects, container, false)

        return mRootView
    }

    override fun onStart() {
        super.onStart()
        mActivity?.getSupportActionBar()?.setTitle(R.string.open_project)

        // This runs on every start, so returning to the fragment rescans the directory.
        initProjectsList()

        var upLayout = requireView().findViewById<RelativeLayout>(R.id.directoryUpLayout)
        upLayout.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // At the filesystem root parentFile is null, so the click does nothing.
                if (currentDirectory?.parentFile != null &&
                        currentDirectory?.parentFile!!.exists()) {
                    // An unreadable parent keeps the current directory and only shows a dialog.
                    if (currentDirectory?.parentFile != null &&
                        currentDirectory?.parentFile!!.canRead()) {
                        currentDirectory = currentDirectory?.parentFile
                        refreshProjectsList()
                    } else {
                        AlertDialog.Builder(mActivity as Context)
                            .setTitle(R.string.filedialog_directory_cannot_be_read)
                            .setPositiveButton(android.R.string.ok) { dialog, which ->
                            }
                            .show()
                    }
                }
            }
        })
    }

    private fun initProjectsList() {
        val layoutManager = LinearLayoutManager(mActivity as Context)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.barsRecyclerView)
        recyclerView.setLayoutManager(layoutManager)

        refreshProjectsList()
    }

    fun refreshProjectsList() {
        mActivity?.supportActionBar?.subtitle = currentDirectory?.path
        // listFiles returns null when currentDirectory is null or cannot be listed, and then both
        // listings below are null.
        val directories = currentDirectory?.listFiles(
            FilenameFilter { dir, name ->
                val fileStr = dir.path + "/" + name
                val file = File(fileStr)
                (file.isDirectory)
            })
        directories?.let {
            // File sorts by its path string, case-sensitively on Unix, so "Zeta" comes before
            // "alpha".
            Arrays.sort(directories)
        }

        val projectFiles = currentDirectory?.listFiles(
            FilenameFilter { dir, name ->
                val fileStr = dir.path + "/" + name
                val file = File(fileStr)
                (file.extension.length > 0 && ALLOWED_EXTENSION.contains(file.extension))
            })
        projectFiles?.let {
            Arrays.sort(projectFiles)
        }
        // directories first, then project files
        val listFiles = directories?.plus(projectFiles ?: emptyArray<File>())

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.barsRecyclerView)
        // Each refresh builds a new adapter instead of updating the old one.
        recyclerView.adapter =
            FilePathAdapter(mActivity as Context,
                listFiles,
                object : MyOnItemClickListener {
                    override fun onItemClick(item: MyViewHolder, filePath: String?, action: Int) {
                        filePath?.let {
                            if (action == FilePathAdapter.ACTION_DEFAULT) {
                                val pathFile = File(filePath)
                                if (pathFile.isDirectory) {
                                    if (pathFile.canRead()) {
                                        currentDirectory = pathFile
                                        refreshProjectsList()
                                    } else {
                                        AlertDialog.Builder(mActivity as Context)
                                            .setTitle(R.string.filedialog_directory_cannot_be_read)
                                            .setPositiveButton(android.R.string.ok) { dialog, which ->
                                            }
                                            .show()
                                    }
                                } else if (pathFile.isFile) {
                                    // A null result, such as when the activity or its view model
                                    // is missing, is treated the same as a failed load.
                                    val loaded = mActivity?.viewModel?.loadProject(pathFile, pathFile.path)
                                    if (loaded == true) {
                                        val prefs: SharedPreferences =
                                            PreferenceManager.getDefaultSharedPreferences(activity as Context)
                                        prefs.edit()
                                            .putString(activity?.getString(R.string.prefs_last_loaded_project_path),
                                                pathFile.path)
                                            .apply()
                                        // Leaves this screen and returns to whatever was on the
                                        // back stack before it.
                                        mActivity?.supportFragmentManager?.popBackStack()
                                    } else {
                                        Toast.makeText(mActivity as Context, "Project not loaded",
                                            Toast.LENGTH_LONG).show()
                                    }
                                } else {
                                    Toast.makeText(mActivity as Context, "Item is not a directory, neither a file...",
                                        Toast.LENGTH_LONG).show()
                                }
                            } else if (action == FilePathAdapter.ACTION_DELETE) {
                                // The delete, rename and move callbacks refresh the list whatever
                                // their success flag says.
                                FragmentsUtils.showDeleteDialogFragment(activity, filePath, object: DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener {
                                    override fun onFileDeleted(fileDeleted: Boolean, filePath: String?) {
                                        refreshProjectsList()
                                    }

                                })
                            } else if (action == FilePathAdapter.ACTION_RENAME) {
                                FragmentsUtils.showRenameDialogFragment(activity, filePath, object: RenameFileDialogFragment.RenameFileDialogFragmentRenameListener {
                                    override fun onFileRenamed(fileRenamed: Boolean, filePath: String?) {
                                        refreshProjectsList()
                                    }
                                })
                            } else if (action == FilePathAdapter.ACTION_MOVE) {
                                FragmentsUtils.showMoveFileDialogFragment(activity, filePath, object: MoveFileDialogFragment.MoveFileDialogFragmentListener {
                                    override fun onFileMoved(fileMoved: Boolean, dstPath: String?) {
                                        refreshProjectsList()
                                    }
                                })
                            }
                        }
                    }
                }
            )
    }

}
