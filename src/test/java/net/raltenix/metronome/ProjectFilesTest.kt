/*
 * Robolectric tests of opening and saving project files, of the delete, rename and move dialogs
 * reached from a file row's menu, and of folder creation, all run against the external storage
 * folder. launch stores the premium flag and grants storage permissions before the activity
 * starts, so the activity sees them from the beginning. The helpers find fragments by tag, read a
 * dialog's views through its window, list a RecyclerView's rows by title, and pick popup menu
 * items from the window manager's views. After each action the main looper is idled, so fragment
 * transactions and adapter updates finish before the assertions run.
 */
package net.raltenix.metronome

import android.Manifest
import android.os.Environment
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import net.raltenix.filedialog.MoveFileDialogFragment
import net.raltenix.metronome.model.MainActivityViewModelProjectUtils
import net.raltenix.metronome.utils.FragmentsUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File

/** Job 12: Open and Save, the file dialogs and folder creation; the app's default folder is external storage. */
@RunWith(RobolectricTestRunner::class)
class ProjectFilesTest {

    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    /**
     * A getter, so every read asks Environment again instead of holding one File.
     */
    private val dir: File get() = Environment.getExternalStorageDirectory()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The premium preference and the permissions must be set before AppStart.launch, because the
     * activity is created inside it.
     */
    private fun launch(premium: Boolean) {
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.prefs_iab_premium_enable), premium).commit()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        controller = AppStart.launch()
        activity = controller.get()
    }

    private fun drawer(id: Int) {
        activity.navigationView!!.menu.performIdentifierAction(id, 0)
        idle()
    }

    /**
     * A DialogFragment's views live in its dialog's window, so the decor view is returned for it.
     * Any other fragment, or a dialog fragment with no dialog, gives requireView().
     */
    private fun fragmentView(tag: String): View {
        val fragment = activity.supportFragmentManager.findFragmentByTag(tag)!!
        return (fragment as? DialogFragment)?.dialog?.window?.decorView ?: fragment.requireView()
    }

    /**
     * Reads a saved file back through the app's own loader; the !! fails the test if the file
     * cannot be loaded.
     */
    private fun bpmOf(file: File) = MainActivityViewModelProjectUtils.getProject(file)!!.bpm

    /**
     * Only attached children are returned, so rows scrolled out of view are left out.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    private fun titles(list: RecyclerView) = rows(list).map { it.findViewById<TextView>(R.id.title).text.toString() }

    /** The row of a file list whose title is [name]. */
    private fun row(list: RecyclerView, name: String) = rows(list)[titles(list).indexOf(name)]

    private fun projectsList() = fragmentView(ProjectsFragment.TAG).findViewById<RecyclerView>(R.id.barsRecyclerView)

    /** Opens a file row's menu and picks [itemId] in the popup, as a user taps it. */
    private fun rowMenu(name: String, itemId: Int) {
        row(projectsList(), name).findViewById<View>(R.id.menuImageButton).performClick()
        idle()
        // The last view added to the window manager is the popup that the click just opened, and
        // its ListView holds the menu items.
        val popup = (Shadow.extract(activity.windowManager) as ShadowWindowManagerImpl).views.last()
        val list = findList(popup)!!
        // The position is found by item id, so the order of the popup's items does not matter;
        // first throws if the id is absent.
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MenuItem).itemId == itemId }
        // With a null view, performItemClick still runs the list's item click listener for that
        // position.
        list.performItemClick(null, position, 0)
        idle()
    }

    /**
     * Depth-first search that returns the first ListView in child order, or null when there is
     * none.
     */
    private fun findList(view: View): ListView? = when (view) {
        is ListView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findList(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun openAndSaveWhileUnpaidShowThePurchaseDialog() {
        launch(false)
        drawer(R.id.nav_open_project)
        // Without premium, Open shows the purchase dialog in place of the projects fragment; the
        // dialog is dismissed so Save can be tried next and must show it again.
        assertNull(activity.supportFragmentManager.findFragmentByTag(ProjectsFragment.TAG))
        (activity.supportFragmentManager.findFragmentByTag("purchase_dialog_fragment") as DialogFragment).dismiss()
        idle()
        drawer(R.id.nav_save_project)
        assertNull(activity.supportFragmentManager.findFragmentByTag("save_project_fragment"))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("purchase_dialog_fragment"))
    }

    @Test
    fun openListsVmtFilesAndOpensOne() {
        launch(true)
        File(dir, "sub").mkdir()
        File(dir, "notes.txt").writeText("x")
        // The file is saved at 123 bpm and the project then moved to 90, so opening the file later
        // shows that it was read.
        activity.project!!.bpm = 123f
        assertTrue(activity.viewModel!!.saveProject(File(dir, "b.vmt"), ""))
        activity.project!!.bpm = 90f
        drawer(R.id.nav_open_project)
        // Only the folder and the .vmt file are listed, with the folder first here; notes.txt is
        // left out.
        assertEquals(listOf("sub", "b.vmt"), titles(projectsList()))
        // a folder removed while shown lists nothing when the app comes back
        row(projectsList(), "sub").performClick()
        File(dir, "sub").delete()
        controller.pause().stop().restart().resume()
        idle()
        assertEquals(0, projectsList().adapter!!.itemCount)
        // Going up returns to the parent folder, where b.vmt is listed again.
        fragmentView(ProjectsFragment.TAG).findViewById<View>(R.id.directoryUpLayout).performClick()
        idle()
        row(projectsList(), "b.vmt").performClick()
        idle()
        assertEquals(123f, activity.project!!.bpm)
        // Opening a file also closes the projects fragment.
        assertNull(activity.supportFragmentManager.findFragmentByTag(ProjectsFragment.TAG))
    }

    @Test
    fun saveWritesWhereChosenAndReplaceOverwrites() {
        launch(true)
        val songs = File(dir, "songs").apply { mkdir() }
        File(dir, "vmt").writeText("{}")
        drawer(R.id.nav_save_project)
        var view = fragmentView("save_project_fragment")
        val files = view.findViewById<ListView>(R.id.filesListView)
        // a file named just the extension is listed
        assertEquals(2, files.childCount)
        files.performItemClick(files.getChildAt(0), 0, 0)
        // Typing "a" with no extension saves a.vmt inside songs, holding the project's current
        // bpm.
        view.findViewById<EditText>(R.id.fileNameEditText).setText("a")
        view.findViewById<View>(R.id.saveButton).performClick()
        idle()
        assertEquals(activity.project!!.bpm, bpmOf(File(songs, "a.vmt")))

        activity.project!!.bpm = 150f
        drawer(R.id.nav_save_project)
        view = fragmentView("save_project_fragment")
        // After a successful save, the dialog hides Save and offers Replace, which overwrites
        // a.vmt with the new 150 bpm.
        assertEquals(View.GONE, view.findViewById<View>(R.id.saveButton).visibility)
        view.findViewById<View>(R.id.replaceButton).performClick()
        idle()
        assertEquals(150f, bpmOf(File(songs, "a.vmt")))
    }

    @Test
    fun fileDialogsDeleteRenameAndMove() {
        launch(true)
        val sub = File(dir, "sub").apply { mkdir() }
        File(dir, "c.vmt").writeText("{}")
        // c.vmt is written twice and the second write only replaces its content, leaving sub plus
        // three .vmt files.
        listOf("a", "b", "c").forEach { File(dir, "$it.vmt").writeText("{}") }
        drawer(R.id.nav_open_project)

        rowMenu("a.vmt", R.id.delete)
        // Delete asks for confirmation in its own dialog, and the file goes only after that
        // dialog's button is pressed.
        fragmentView("delete_file_dialog_fragment").findViewById<View>(R.id.deleteButton).performClick()
        idle()
        assertFalse(File(dir, "a.vmt").exists())

        rowMenu("b.vmt", R.id.rename)
        var dialog = fragmentView("rename_file_dialog_fragment")
        dialog.findViewById<EditText>(R.id.fileNameEditText).setText("r.vmt")
        dialog.findViewById<View>(R.id.renameButton).performClick()
        idle()
        assertFalse(File(dir, "b.vmt").exists())
        assertTrue(File(dir, "r.vmt").exists())

        rowMenu("c.vmt", R.id.move)
        // Move uses the dialog tagged rename_file_dialog_fragment as well, now holding a folder
        // list; tapping sub picks it as the destination.
        dialog = fragmentView("rename_file_dialog_fragment")
        row(dialog.findViewById(R.id.projectsRecyclerView), "sub").performClick()
        dialog.findViewById<View>(R.id.moveButton).performClick()
        idle()
        assertFalse(File(dir, "c.vmt").exists())
        assertTrue(File(sub, "c.vmt").exists())
        // After the delete, the rename and the move, the open list shows only sub and r.vmt.
        assertEquals(listOf("sub", "r.vmt"), titles(projectsList()))

        // a move dialog given no file opens on the default folder with Move disabled
        FragmentsUtils.showMoveFileDialogFragment(activity, null, object : MoveFileDialogFragment.MoveFileDialogFragmentListener {
            // An empty listener is enough here, because Move is never pressed.
            override fun onFileMoved(fileMoved: Boolean, dstPath: String?) {}
        })
        idle()
        assertFalse(fragmentView("rename_file_dialog_fragment").findViewById<View>(R.id.moveButton).isEnabled)
    }

    @Test
    fun saveAndMoveIntoAFolderThatCantBeWrittenReportFailure() {
        launch(true)
        val songs = File(dir, "songs").apply { mkdir() }
        /** A folder that was chosen, then made a plain file, can't be written to. */
        fun unwritable(folder: File) = folder.apply { delete(); writeText("") }

        drawer(R.id.nav_save_project)
        val view = fragmentView("save_project_fragment")
        // without the storage permission, Save asks for it and writes nothing
        view.findViewById<EditText>(R.id.fileNameEditText).setText("p")
        shadowOf(activity.application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        view.findViewById<View>(R.id.saveButton).performClick()
        // Save asks for the permissions again, with WRITE_EXTERNAL_STORAGE second in the request,
        // and no file is written.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).lastRequestedPermission.requestedPermissions[1])
        assertFalse(File(dir, "p.vmt").exists())
        shadowOf(activity.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val files = view.findViewById<ListView>(R.id.filesListView)
        files.performItemClick(files.getChildAt(0), 0, 0)
        // songs is chosen while it is still a folder and then replaced by a plain file, so the
        // save into it must fail.
        unwritable(songs)
        view.findViewById<EditText>(R.id.fileNameEditText).setText("a")
        view.findViewById<View>(R.id.saveButton).performClick()
        idle()
        // A failed save shows a toast, keeps the save fragment open and records no project file
        // path.
        assertEquals("File not saved", ShadowToast.getTextOfLatestToast())
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("save_project_fragment"))
        assertNull(activity.viewModel!!.projectUserFilePath)
        // Closes the save fragment before the move part starts.
        activity.supportFragmentManager.popBackStack()
        idle()

        val sub = File(dir, "sub").apply { mkdir() }
        File(dir, "c.vmt").writeText("{}")
        drawer(R.id.nav_open_project)
        rowMenu("c.vmt", R.id.move)
        val dialog = fragmentView("rename_file_dialog_fragment")
        row(dialog.findViewById(R.id.projectsRecyclerView), "sub").performClick()
        // sub is picked as the destination while it is still a folder, then turned into a file
        // before Move is pressed.
        unwritable(sub)
        dialog.findViewById<View>(R.id.moveButton).performClick()
        idle()
        assertEquals("File not moved", ShadowToast.getTextOfLatestToast())
        // A failed move leaves c.vmt in the folder it started in.
        assertTrue(File(dir, "c.vmt").exists())
    }

    @Test
    fun createFolderMakesOneAndOpensIt() {
        launch(true)
        drawer(R.id.nav_save_project)
        // Create Folder is a toolbar action while the save fragment is shown.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_create_folder, 0)
        idle()
        val dialog = fragmentView("folder_create_dialog_fragment")
        dialog.findViewById<EditText>(R.id.folderNameEditText).setText("new")
        dialog.findViewById<View>(R.id.folderCreateButton).performClick()
        idle()
        assertTrue(File(dir, "new").isDirectory)
        // The new folder is made under the default folder and then opened, so the toolbar subtitle
        // shows its path.
        assertEquals(File(dir, "new").path, activity.supportActionBar!!.subtitle)
    }
}
