/*
 * Lets the user pick a folder and a file name, then saves the current project there as a file with
 * the project extension. onCreate chooses the starting folder. onStart lists that folder through
 * setDirPath and loadFileList, then wires the inputs. currentDirectory is the state shared by the
 * listing, the existence check that switches between the save and replace buttons, and saveProject
 * itself. A drive panel built from getStorageDirectories jumps between storage roots. Saving
 * checks the storage permission, hands the file to the activity's view model, and pops the
 * fragment only on success.
 */
package net.raltenix.metronome

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.os.EnvironmentCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import java.io.File
import java.util.Locale

import kotlin.text.Charsets

import net.raltenix.metronome.utils.FragmentsUtils
import net.raltenix.metronome.utils.PermissionsHelper

/**
 * [Fragment] for managing saving a project [File] in disk/SDCard. Checks for directories and extension names to display only desired folders and files. It also checks storage permissions.
 */
class SaveProjectFragment : Fragment(), AdapterView.OnItemClickListener {
    /**
     * Host activity, cast in onCreate; saving, closing, the subtitle set by setDirPath and the
     * drive panel's inflater all go through it, and each of those is skipped while it is null.
     */
    internal var mActivity: MainActivity? = null
    /**
     * File named by the ARG_FILE_PATH argument; its row is highlighted and scrolled to, and its
     * name without extension seeds the name field. Null when no path was passed.
     */
    private var selectedFile: File? = null
    /**
     * Folder being listed and saved into; the listing, checkFileExists and saveProject all build
     * paths from it, and once the view exists it is changed through setDirPath, which also
     * refreshes the list and the buttons.
     */
    private var currentDirectory: File? = null
    /**
     * Holds the project extension, set in onCreate; files are compared by their lowercased
     * extension, so an entry matches only if it is written in lower case.
     */
    private var allowedExtensions = ArrayList<String>()
    /**
     * Rows of the list in display order; each loadFileList replaces it, and onItemClick and
     * scrollTo look rows up by position in it.
     */
    private var mItems = ArrayList<MyFile>()
    private var mUpDirectoryAllowed: Boolean = false
    private var rootView: View? = null
    /**
     * Fallback for any start or target folder that is missing, and the first entry of the drive
     * panel.
     */
    private var externalStorageFolder: File? = null
    private var menu: Menu? = null
    /**
     * Text put into the name field by each setupInputs; empty when no file was passed, then
     * updated after every edit.
     */
    private var fileNameNoExtension: String? = null


    /**
     * One list row: full path, shown title, and whether it stands for the parent folder, which
     * gets an up arrow instead of a folder icon.
     */
    inner class MyFile(
        val path: String,
        val title: String,
        val upFolder: Boolean
    )

    /**
     * Drive panel entry; the path is nullable because the default drive takes
     * externalStorageFolder, and setDirPath ignores a null path.
     */
    inner class DriveData(var path: String?, var label: String)

    /**
     * Picks the starting folder in this order: the parent of the passed file, then the parent of
     * the last loaded project if that file still exists, then the external storage root. Example:
     * the argument /x/songs/a.ext gives /x/songs even if that folder is gone, and setDirPath later
     * swaps a missing folder for the storage root.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        externalStorageFolder = Environment.getExternalStorageDirectory()

        allowedExtensions = ArrayList()
        allowedExtensions.add(getString(R.string.project_file_extension))

        if (arguments != null) {
            val path = requireArguments().getString(ARG_FILE_PATH)
            if (path != null) {
                selectedFile = File(path)
                currentDirectory = selectedFile?.parentFile
            }
        }
        if (currentDirectory == null) {
            val settings = PreferenceManager.getDefaultSharedPreferences(activity)
            val path = settings.getString(
                activity?.getString(R.string.prefs_last_loaded_project_path),
                null
            )
            if (path != null) {
                val f = File(path)
                if (f.exists()) {
                    currentDirectory = f.parentFile
                }
            }
        }
        if (currentDirectory == null) {
            currentDirectory = externalStorageFolder
        }

        /**
         * nameWithoutExtension cuts at the last dot, so a.b.ext becomes a.b.
         */
        fileNameNoExtension = selectedFile?.nameWithoutExtension ?: ""

        mActivity = activity as MainActivity?
    }


    /**
     * Only inflates the layout and sets the titles; the list and the listeners are attached in
     * onStart. The empty subtitle is filled with the folder path by setDirPath.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(true)

        //titles
        val actionBar: ActionBar? = (activity as MainActivity?)?.supportActionBar
        actionBar?.setTitle(R.string.save_project)
        actionBar?.subtitle = ""

        rootView = inflater.inflate(R.layout.fragment_save_project, container, false)

        return rootView
    }


    /**
     * Runs on each return to the fragment, so every time the list is reloaded and the name field
     * is reset to fileNameNoExtension.
     */
    override fun onStart() {
        super.onStart()

        // Loads mItems before the scroll below searches it.
        setDirPath(currentDirectory?.path)

        val listview: ListView? = requireView().findViewById(R.id.filesListView)
        // Posted, so the scroll runs after onStart returns and the adapter set by setDirPath is in
        // place.
        listview?.post {
            scrollTo(this@SaveProjectFragment.selectedFile?.path)
        }
        setupInputs()
    }

    /**
     * Wires the up row, the name field and the buttons, then runs checkFileExists so the buttons
     * match the name just restored.
     */
    private fun setupInputs() {
        val directoryUp: RelativeLayout = requireView().findViewById(R.id.directoryUpLayout)
        directoryUp.setOnClickListener(View.OnClickListener {
            // Nothing happens when the folder has no parent, as at the file system root; an
            // unreadable parent shows a dialog instead of an empty list.
            if (currentDirectory?.parentFile?.exists() == true) {
                if (currentDirectory?.parentFile?.canRead() == true) {
                    setDirPath(currentDirectory!!.parentFile!!.path)
                } else {
                    val alert: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                    alert.setTitle(R.string.filedialog_directory_cannot_be_read)
                    alert.setPositiveButton(android.R.string.ok) { dialog, which -> }
                    alert.show()
                }
            }
        })

        val fileNameEditText: AppCompatEditText? = requireView().findViewById(R.id.fileNameEditText)
        fileNameEditText?.setText(fileNameNoExtension)
        // Added after setText, so filling the field here does not fire the watcher.
        fileNameEditText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Checked on every keystroke, so the buttons and the field's error follow the
                // typed name.
                checkFileExists()
            }
            override fun afterTextChanged(s: Editable) {
                // Kept, so the next onStart shows the name as typed.
                fileNameNoExtension = s.toString()
            }
        })

        val closeButton: AppCompatButton = requireView().findViewById(R.id.closeButton)
        closeButton.setOnClickListener {
            mActivity?.supportFragmentManager?.popBackStack()
        }

        val saveButton: AppCompatButton? = requireView().findViewById(R.id.saveButton)
        // The save and replace buttons call the same method; which one is visible only tells the
        // user whether a file of that name already exists.
        saveButton?.setOnClickListener { saveProject() }

        val replaceButton: AppCompatButton? = requireView().findViewById(R.id.replaceButton)
        replaceButton?.setOnClickListener { saveProject() }

        checkFileExists()
    }

    /**
     * Shows save or replace, or neither, for the typed name plus the project extension. Example:
     * the name song looks for currentDirectory/song.ext. If that file exists, replace shows
     * together with an error; if not, save shows. An empty name hides both buttons, so nothing can
     * be saved.
     */
    private fun checkFileExists() {
        val fileNameEditText: AppCompatEditText? = requireView().findViewById(R.id.fileNameEditText)
        var fileName = fileNameEditText?.text.toString()

        if (fileName.isNotEmpty()) {
            fileName += ".${getString(R.string.project_file_extension)}"

            val file = File(currentDirectory?.path, fileName)

            if (file.exists()) {
                requireView().findViewById<AppCompatButton>(R.id.replaceButton)?.visibility = View.VISIBLE
                requireView().findViewById<AppCompatButton>(R.id.saveButton)?.visibility = View.GONE
                requireView().findViewById<AppCompatEditText>(R.id.fileNameEditText)
                    ?.error = getString(R.string.file_already_exists)
            } else {
                requireView().findViewById<AppCompatButton>(R.id.replaceButton)?.visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.saveButton)?.visibility = View.VISIBLE
                requireView().findViewById<AppCompatEditText>(R.id.fileNameEditText)?.error = null
            }
        } else {
            requireView().findViewById<AppCompatButton>(R.id.replaceButton)?.visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.saveButton)?.visibility = View.GONE
            requireView().findViewById<AppCompatEditText>(R.id.fileNameEditText)
                ?.error = getString(R.string.no_file_name)
        }
    }


    /**
     * The item clicks are handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_save_project, menu)
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_select_drive -> {
                toggleSelectDriveLayout()
                true
            }
            R.id.action_create_folder -> {
                // The dialog gets the current folder; the list is not reloaded here, and
                // refreshFileList is what reloads it.
                FragmentsUtils.showFolderCreateDialogFragment(
                    mActivity,
                    currentDirectory?.path
                )
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * A null path is ignored, and a missing folder falls back to the external storage root; then
     * the subtitle, the button state and the list are refreshed. Example: choosing a folder
     * deleted since it was listed shows the storage root.
     */
    internal fun setDirPath(dirPath: String?) {
        if (dirPath != null) {
            currentDirectory = File(dirPath)
            if (currentDirectory == null || !currentDirectory!!.exists()) {
                currentDirectory = File(externalStorageFolder?.path)
            }
            if (currentDirectory != null && currentDirectory!!.exists()) {
                val actionBar: ActionBar? = mActivity?.supportActionBar
                actionBar?.subtitle = currentDirectory?.path
                mUpDirectoryAllowed = true
                checkFileExists()
                loadFileList(currentDirectory?.path)
            }
        }
    }

    /**
     * Reloads the current folder without touching the subtitle or the button state.
     */
    fun refreshFileList() {
        loadFileList(currentDirectory?.path)
    }

    /**
     * Rebuilds mItems and sets a new adapter: folders first, then only files with an allowed
     * extension. Each group is in File's natural path order because the whole array is sorted
     * once. A missing folder or a null listFiles result gives an empty list.
     */
    private fun loadFileList(path: String?) {
        mItems = ArrayList()

        var files: Array<File>? = null
        val currentDir = File(path)
        if (currentDir.exists()) {
            files = currentDir.listFiles()
        }

        if (files != null) {
            files.sort()

            //folders
            for (file in files) {
                if (file.isDirectory) {
                    mItems.add(MyFile(file.path, file.name, false))
                }
            }

            //files
            for (file in files) {
                if (file.isFile) {
                    // The extension is the text after the last dot, lowercased, and a name without
                    // a dot counts whole. Example: Song.EXT gives ext, README gives readme, and a.
                    // gives a, since trailing empty parts are dropped.
                    val fileExtension = file.name.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val extension = fileExtension[fileExtension.size - 1].lowercase(Locale.ROOT)
                    if (allowedExtensions.contains(extension)) {
                        mItems.add(MyFile(file.path, file.name, false))
                    }
                }
            }
        }

        // A new adapter on each load; the click listener is this fragment, which reads mItems by
        // position.
        val filesAdapter = FilesAdapter(requireContext(), mItems)

        val listview: ListView? = requireView().findViewById(R.id.filesListView)
        listview?.adapter = filesAdapter
        listview?.onItemClickListener = this
    }


    /**
     * A readable folder is opened. For a file, its name minus the last extension goes into the
     * name field, which fires the watcher, so replace shows for that existing file. Example:
     * song.v2.ext fills in song.v2.
     */
    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val file = File(mItems[position].path)
        if (file.isDirectory) {
            if (file.canRead()) {
                setDirPath(mItems[position].path)
            } else {
                val alert: AlertDialog.Builder = AlertDialog.Builder(requireContext())
                alert.setTitle(R.string.filedialog_directory_cannot_be_read)
                alert.setPositiveButton(android.R.string.ok) { dialog, which -> }
                alert.show()
            }
        } else {
            val fileNameEditText: AppCompatEditText? = requireView().findViewById(R.id.fileNameEditText)
            fileNameEditText?.setText(file.name.removeExtension())
        }
    }

    /**
     * Selects the first row whose path equals item; when no row matches, a null item included,
     * index stays 0 and the list goes to the top.
     */
    private fun scrollTo(item: String?) {
        var found = false
        var index = 0
        for (i in mItems.indices) {
            if (!found) {
                if (mItems[i].path == item) {
                    found = true
                    index = i
                }
            }
        }

        val listview: ListView? = requireView().findViewById(R.id.filesListView)
        listview?.setSelection(index)
    }


    /**
     * Binds MyFile rows to the row layout and reuses recycled views. Files with an allowed
     * extension get the accent tint, unreadable folders the danger tint and readable folders the
     * folder tint. The selected file's title is colored accent.
     */
    private inner class FilesAdapter(context: Context, files: ArrayList<MyFile>) :
        ArrayAdapter<MyFile>(context, 0, files) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var convertView = convertView
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                    R.layout.fragment_save_project_file,
                    parent, false
                )
            }

            // Get the data item for this position
            val file = getItem(position)

            // Lookup view for data population
            val icon: ImageView? = convertView?.findViewById(R.id.iconImageView)
            val text: TextView? = convertView?.findViewById(R.id.text)

            // Populate the data into the template view using the data object
            if (file != null) {
                val realFile = File(file.path)
                text?.text = file.title
                if (!realFile.isDirectory) { //is file
                    val extension = getExtension(realFile.name)
                    // Every file row gets the app icon, and only the tint sets allowed files apart
                    // from the others.
                    icon?.setImageResource(R.drawable.icon_app_ffffff)
                    // getExtension returns null for a name without a dot, which the list's filter
                    // takes whole as the extension, as here.
                    if (allowedExtensions.contains((extension ?: realFile.name).lowercase(Locale.ROOT))) {
                        icon?.setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.accent
                            )
                        )
                    } else {
                        icon?.setColorFilter(
                            ContextCompat.getColor(
                                requireContext(),
                                R.color.textDefault
                            )
                        )
                    }
                } else {
                    // Parent folder rows get the up arrow, tinted danger when unreadable.
                    if (file.upFolder) {
                        icon?.setImageResource(R.drawable.filedialog_icon_arrow_up)
                        if (!realFile.canRead()) {
                            icon?.setColorFilter(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.danger
                                )
                            )
                        } else {
                            icon?.setColorFilter(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.textDefault
                                )
                            )
                        }
                    } else {
                        icon?.setImageResource(R.drawable.filedialog_icon_folder)
                        if (!realFile.canRead()) {
                            icon?.setColorFilter(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.danger
                                )
                            )
                        } else {
                            icon?.setColorFilter(
                                ContextCompat.getColor(
                                    requireContext(),
                                    R.color.folder
                                )
                            )
                        }
                    }
                }

                // Compared as exact path strings, so the same file reached through another path is
                // not highlighted.
                if (file.path == selectedFile?.path) {
                    text?.setTextColor(ContextCompat.getColor(requireContext(), R.color.accent))
                    convertView?.setSelected(true)
                    icon?.setSelected(true)
                    text?.setSelected(true)
                } else {
                    text?.setTextColor(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.textDefault
                        )
                    )
                }
            }

            // Return the completed view to render on screen
            return convertView
        }
    }


    /**
     * Builds the drive list: the default storage first, then the removable roots found from the
     * app's external files folders, or, if there are none, the roots read from the mount table.
     * Each extra entry uses its path as its label.
     */
    private fun getStorageDirectories(): List<DriveData> {
        val drives: MutableList<DriveData> = ArrayList()

        drives.add(DriveData(externalStorageFolder?.path, "Default"))

        val mounts = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val rawExternalStorages = mActivity?.getExternalFilesDirs(null) ?: arrayOf()
            val rawEmulatedStorageTarget: String? = Environment
                .getExternalStorageDirectory()
                .absolutePath

            for (rawExternalStorage in rawExternalStorages) {
                if (rawExternalStorage != null) {
                    val path = rawExternalStorage.path
                    // Cuts off the app-specific part, e.g. /storage/card/Android/data/p/files
                    // becomes /storage/card.
                    val split: Array<String> = path.split("/Android".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    val mount = split[0]
                    // Compared in lower case and by prefix, so any root under the primary external
                    // storage path is skipped.
                    val mountLow = mount.lowercase(Locale.ROOT)
                    val mountEmulated = rawEmulatedStorageTarget?.lowercase(Locale.ROOT)
                    if (mountLow.startsWith(mountEmulated!!)) {
                        // The internal storage is already listed as the default drive.
                        continue
                    }
                    // From Lollipop on, a root is kept when it is removable; on KitKat, when its
                    // state is mounted.
                    val state = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) Environment
                        .isExternalStorageRemovable(rawExternalStorage) else Environment.MEDIA_MOUNTED == EnvironmentCompat
                        .getStorageState(rawExternalStorage)
                    if (state) mounts.add(mount)
                }
            }
        }

        // Fall back to the mount table if no removable storage was found.
        if (mounts.isNullOrEmpty()) {
            // Stays empty if the command fails, so the parsing below adds nothing.
            var out: String = ""
            try {
                // mount runs alone, with no shell; the /dev/block/vold lines are picked out when
                // the output is parsed below. Any failure is caught below and leaves out empty.
                val process: Process = ProcessBuilder(*arrayOfNulls<String>(0))
                    .command("mount")
                    .redirectErrorStream(true)
                    .start()
                val reader = process.inputStream
                val buffer = ByteArray(1024)
                var read = 0
                while (reader.read(buffer).also { read = it } != -1) {
                    // Only the bytes that read() returned are decoded.
                    out += String(buffer, 0, read, Charsets.UTF_8)
                }
                reader.close()
                // Waited on after its output is read, so a long output can't block the child.
                process.waitFor()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            //Parse output
            if (out.trim { it <= ' ' }.isNotEmpty()) {
                val lines = out.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Only lines naming /dev/block/vold are used, and the third space-separated field
                // is taken as the path; e.g. the line x on /mnt/card type vfat gives /mnt/card.
                for (line in lines.filter { it.contains("/dev/block/vold") }) {
                    val info = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    mounts.add(info[2])
                }
            }
        }

        // Path and label are the same string, so extra drives show their mount path as their name.
        mounts.forEachIndexed { index, _ -> run {
            val path = mounts[index]
            val label = mounts[index]
            drives.add(DriveData(path, label))
        }}

        return drives
    }


    /**
     * Shows the panel when it is not visible and hides it when it is; drive buttons call this
     * again after jumping, so the panel closes.
     */
    internal fun toggleSelectDriveLayout() {
        val selectDriveLayout: RelativeLayout? =
            requireView().findViewById(R.id.selectDriveLayout)
        showSelectDriveLayout(selectDriveLayout?.visibility != View.VISIBLE)
    }

    /**
     * Showing rebuilds the buttons each time, so storage mounted since the last opening appears.
     * Hiding starts the slide-out and sets GONE only when it ends, so the panel counts as visible
     * during the animation.
     */
    private fun showSelectDriveLayout(show: Boolean) {
        if (show) {
            val inflater =
                mActivity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val layout: LinearLayout? =
                requireView().findViewById(R.id.selectDriveDrivesLayout)
            // Cleared first, so repeated openings don't stack duplicate buttons.
            layout?.removeAllViews()
            val drives = getStorageDirectories()
            for (drive in drives) {
                val path = drive.path
                val label = drive.label
                val button = inflater.inflate(
                    R.layout.fragment_save_project_drive, requireView().findViewById(
                        R.id.selectDriveDrivesLayout
                    ), false
                ) as Button
                button.text = label
                button.setOnClickListener {
                    // A null path leaves the folder unchanged, but the panel still closes.
                    setDirPath(path)
                    mActivity?.runOnUiThread {
                        toggleSelectDriveLayout()
                    }
                }
                layout?.addView(button)
            }
            val selectDriveLayout: RelativeLayout? =
                requireView().findViewById(R.id.selectDriveLayout)
            selectDriveLayout?.setVisibility(View.VISIBLE)

            val mLoadAnimation = AnimationUtils.loadAnimation(
                requireContext(),
                R.anim.slide_in_bottom
            )
            selectDriveLayout?.startAnimation(mLoadAnimation)
        } else {
            val selectDriveLayout: RelativeLayout? =
                requireView().findViewById(R.id.selectDriveLayout)
            // Hiding a panel that is already hidden does nothing.
            if (selectDriveLayout != null && selectDriveLayout.visibility == View.VISIBLE) {
                val mLoadAnimation = AnimationUtils.loadAnimation(
                    requireContext(),
                    R.anim.slide_out_bottom
                )
                selectDriveLayout.startAnimation(mLoadAnimation)
                mLoadAnimation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {
                        //nothing
                    }

                    override fun onAnimationRepeat(animation: Animation) {
                        //nothing
                    }

                    override fun onAnimationEnd(animation: Animation) {
                        val selectDriveLayout: RelativeLayout? =
                            requireView().findViewById(R.id.selectDriveLayout)
                        selectDriveLayout?.setVisibility(View.GONE)
                    }
                })
            }
        }
    }


    /**
     * Without storage permission it only asks for the permission and shows no message, so the user
     * must press save again. With permission it hands currentDirectory/name.ext to the activity's
     * view model and leaves the screen only on success. The save and replace buttons both land
     * here, so an existing file goes to the same call.
     */
    private fun saveProject() {
        var saved = false
        if (PermissionsHelper.isStoragePermissionGranted(mActivity, -1, false)) {
            val fileNameEditText: AppCompatEditText? = requireView().findViewById(R.id.fileNameEditText)
            val fileName = "${fileNameEditText?.text.toString()}.${getString(R.string.project_file_extension)}"
            val file = File(currentDirectory?.path, fileName)

            // A null activity or view model counts as not saved.
            saved = mActivity?.viewModel?.saveProject(file, file.path) == true

            if (saved) {
                mActivity?.supportFragmentManager?.popBackStack()
            }

            if (saved) {
                Toast.makeText(requireContext(), "File saved", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(requireContext(), "File not saved", Toast.LENGTH_LONG).show()
            }
        } else {
            PermissionsHelper.requestPermissionsStorage(mActivity)
        }
    }


    companion object {
        const val TAG : String = "save_project_fragment"
        const val ARG_FILE_PATH : String = "file_path"

        /**
         * The path is read back in onCreate; a null path makes the fragment start in the last
         * loaded project's folder or at the storage root.
         */
        fun newInstance(filePath: String?) : SaveProjectFragment {
            val fragment = SaveProjectFragment()
            fragment.arguments = Bundle().apply {
                putString(ARG_FILE_PATH, filePath)
            }
            return fragment
        }

        /**
         * Returns the text after the last dot, or null for null, one-character or dotless names.
         * Example: a.b.ext gives ext, .x gives x and abc gives null.
         */
        internal fun getExtension(file: String?): String? {
            var ext: String? = null
            if (file != null && file.length > 1) {
                if (file.lastIndexOf(".") >= 0) {
                    ext = file.substring(file.lastIndexOf(".") + 1)
                }
            }
            return ext
        }

        /**
         * Returns the text before the last dot; null, one-character and dotless strings come back
         * unchanged. Example: song.ext gives song, and .x gives an empty string.
         */
        internal fun String?.removeExtension(): String? {
            return if (this != null && this.length > 1) {
                if (this.lastIndexOf(".") >= 0) {
                    this.substring(0, this.lastIndexOf("."))
                } else this
            } else {
                this
            }
        }
    }
}
