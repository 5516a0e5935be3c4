/*
 * Opens the main activity's screens and dialogs. Each helper builds a fragment through its
 * newInstance factory. Dialogs are shown on the activity's support fragment manager; screens
 * replace the content of a layout container in a fragment transaction. Most full-screen
 * transitions use the same four slide animations, and some are pushed onto the back stack under
 * their tag so Back returns to the earlier screen. The projects and save screens first check a
 * premium preference and storage permission, and fall back to the purchase dialog. The start
 * screen depends on an advanced-mode preference and the sequencer item that is playing.
 */
package net.raltenix.metronome.utils

import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager

import net.raltenix.filedialog.DeleteFileDialogFragment
import net.raltenix.filedialog.MoveFileDialogFragment
import net.raltenix.filedialog.RenameFileDialogFragment
import net.raltenix.metronome.BarTimeSignatureDialogFragment
import net.raltenix.metronome.BpmDialogFragment
import net.raltenix.metronome.ControlsFragment
import net.raltenix.metronome.FolderCreateDialogFragment
import net.raltenix.metronome.HomeFragment
import net.raltenix.metronome.MainActivity
import net.raltenix.metronome.PlayFragment
import net.raltenix.metronome.PrivacyPolicyFragment
import net.raltenix.metronome.ProgressBarFragment
import net.raltenix.metronome.ProjectsFragment
import net.raltenix.metronome.PurchaseDialogFragment
import net.raltenix.metronome.R
import net.raltenix.metronome.SaveProjectFragment
import net.raltenix.metronome.SequenceFragment
import net.raltenix.metronome.SequenceSettingsDialogFragment
import net.raltenix.metronome.SequencerFragment
import net.raltenix.metronome.SequencerItemSettingsDialogFragment
import net.raltenix.metronome.SettingsFragment
import net.raltenix.metronome.SoundsFragment
import net.raltenix.metronome.fragments.SequenceBarsMuteFragment

object FragmentsUtils {
    /**
     * Picks the first screen. With advanced mode on, it shows the sequencer. Otherwise it resolves
     * the playing sequencer item to its sequence id, turns that id into an index and opens that
     * sequence. Neither path adds a back-stack entry, so the chosen screen is the root of
     * fragments_container.
     */
    fun showActivityStartFragment(activity: MainActivity?) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        // The false default applies when the preference has never been stored, so the simple
        // sequence screen is the default start.
        val advEnabled = sharedPref.getBoolean(activity?.getString(R.string.prefs_advanced_mode_enable), false)
        if (advEnabled) {
            showSequencerFragment(activity)
        } else {
            // Id 0 is the fallback when there is no sequencer, no view model, or no item or
            // sequenceId at the playing index.
            var sequenceId = 0
            if (activity?.project?.sequencer != null) {
                val viewModel = activity.viewModel
                // A missing view model passes -1 to getItem. For example,
                // playingSequencerItemIndex 2 yields item 2's sequenceId, and a null item gives 0.
                sequenceId = activity.project?.sequencer?.getItem(viewModel?.playingSequencerItemIndex ?: -1)?.sequenceId ?: 0
            }
            // -1 is used only when the activity or project is null; for an unknown id, whatever
            // getSequenceIndexById returns is passed on unchanged.
            val sequenceIndex = activity?.project?.getSequenceIndexById(sequenceId) ?: -1
            // False keeps this as a root screen, so Back does not return to a blank container.
            showSequenceFragment(activity, sequenceIndex, false)
        }
    }

    /**
     * Shown as a dialog tagged with the fragment's own TAG; with a null activity nothing is
     * created or shown.
     */
    fun showBarTimeSignatureDialogFragment(activity: MainActivity?, sequencePosition: Int, barPosition: Int) {
        activity?.let {
            BarTimeSignatureDialogFragment.newInstance(sequencePosition, barPosition)
                .show(it.supportFragmentManager, BarTimeSignatureDialogFragment.TAG)
        }
    }

    fun showBpmFragment(activity: MainActivity?) {
        activity?.let { BpmDialogFragment.newInstance().show(it.supportFragmentManager, BpmDialogFragment.TAG) }
    }

    /**
     * Controls live in their own container, so replacing them leaves the screen in
     * fragments_container alone; there is no animation and no back-stack entry.
     */
    fun showControlsFragment(activity: MainActivity?) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.replace(R.id.fragment_controls_container, ControlsFragment.newInstance(), "controls_fragment")?.commit()
    }

    fun showDebugFragment(activity: MainActivity?) {}

    fun showDebugUiElementsFragment(activity: MainActivity?) {}

    /**
     * The listener is attached before show so the caller receives the delete result. With a null
     * activity the dialog is created but never shown.
     */
    fun showDeleteDialogFragment(
        activity: FragmentActivity?,
        filePath: String?,
        deleteListener: DeleteFileDialogFragment.DeleteFileDialogFragmentDeleteListener
    ) {
        val fragmentManager = activity?.supportFragmentManager
        val dialogFragment = DeleteFileDialogFragment.newInstance(filePath)
        dialogFragment.setDeleteListener(deleteListener)
        fragmentManager?.let { dialogFragment.show(it, "delete_file_dialog_fragment") }
    }

    fun showFolderCreateDialogFragment(activity: MainActivity?, dirPath: String?) {
        val dialogFragment = FolderCreateDialogFragment.newInstance(dirPath)
        dialogFragment.show(activity!!.supportFragmentManager, "folder_create_dialog_fragment")
    }

    /**
     * Replaces the main screen with no back-stack entry and blanks the action bar title after
     * scheduling the transaction.
     */
    fun showHomeFragment(activity: MainActivity?) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.replace(R.id.fragments_container, HomeFragment.newInstance(), HomeFragment.TAG)?.commit()
        activity?.supportActionBar?.title = ""
    }

    /**
     * Follows the same pattern as the delete dialog: the listener is set before the dialog is
     * shown, and nothing is shown without a fragment manager.
     */
    fun showMoveFileDialogFragment(
        activity: FragmentActivity?,
        filePath: String?,
        moveListener: MoveFileDialogFragment.MoveFileDialogFragmentListener
    ) {
        val fragmentManager = activity?.supportFragmentManager
        val dialogFragment = MoveFileDialogFragment.newInstance(filePath)
        dialogFragment.setMoveListener(moveListener)
        fragmentManager?.let { dialogFragment.show(it, "rename_file_dialog_fragment") }
    }

    /**
     * Targets R.id.container rather than fragments_container, with no animation and no back-stack
     * entry.
     */
    fun showPlayFragment(activity: MainActivity?) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.replace(R.id.container, PlayFragment.newInstance(), "play_fragment")?.commit()
    }

    fun showPrivacyPolicyFragment(activity: MainActivity?) {
        // Looks for an existing instance by tag first, so repeated calls while the policy is
        // already showing add neither a second copy nor a second back-stack entry.
        val privacyPolicyFragment =
            activity?.supportFragmentManager?.findFragmentByTag("privacy_policy_fragment") as PrivacyPolicyFragment?
        if (privacyPolicyFragment == null) {
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            // setCustomAnimations takes enter, exit, pop-enter and pop-exit; the first pair runs
            // when this transaction commits and the second when its back-stack entry is popped.
            transaction?.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right
            )
            transaction?.replace(R.id.fragments_container, PrivacyPolicyFragment.newInstance(), "privacy_policy_fragment")
            // The back-stack name equals the fragment tag, so Back pops exactly this screen.
            transaction?.addToBackStack("privacy_policy_fragment")
            transaction?.commit()
        }
    }

    fun showProgressBarFragment(activity: MainActivity?) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.replace(R.id.fragment_progress_bar_container, ProgressBarFragment.newInstance(), "progress_bar_fragment")?.commit()
    }

    /**
     * Opens the project browser only when the premium preference is true and the storage check
     * passes. If the check returns false, nothing is shown here. Non-premium users get the
     * purchase dialog with the projects message instead.
     */
    fun showProjectsFragment(activity: MainActivity?) {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val iabPremiumEnable =
                sharedPref.getBoolean(activity?.getString(R.string.prefs_iab_premium_enable), false)
        if (iabPremiumEnable) {
            if (PermissionsHelper.isStoragePermissionGranted(
                    activity,
                    MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_PROJECTS,
                    true
                )
            ) {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
                // The path is null when no project is stored as being edited, and it is passed to
                // the fragment unchanged.
                val currentProjectPath =
                    sharedPref.getString(activity?.getString(R.string.prefs_current_edit_project_path), null)

                val transaction = activity?.supportFragmentManager?.beginTransaction()
                transaction?.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right
                )
                // ProjectsFragment.TAG serves as both the fragment tag and the back-stack entry
                // name.
                transaction?.replace(R.id.fragments_container, ProjectsFragment.newInstance(currentProjectPath), ProjectsFragment.TAG)
                transaction?.addToBackStack(ProjectsFragment.TAG)
                transaction?.commit()
            }
        } else {
            showPurchaseDialogFragment(activity, activity?.getString(R.string.feature_disabled_message_projects))
        }
    }

    /**
     * Shared fallback for the premium-gated screens, each passing its own feature message; nothing
     * is shown for a null activity.
     */
    fun showPurchaseDialogFragment(activity: MainActivity?, message: String?) {
        val fragmentManager = activity?.supportFragmentManager
        fragmentManager?.let { PurchaseDialogFragment.newInstance(message).show(it, "purchase_dialog_fragment") }
    }

    /**
     * The rename listener is registered before show, matching the delete and move helpers.
     */
    fun showRenameDialogFragment(
        activity: FragmentActivity?,
        filePath: String?,
        renameListener: RenameFileDialogFragment.RenameFileDialogFragmentRenameListener
    ) {
        val fragmentManager = activity?.supportFragmentManager
        val dialogFragment = RenameFileDialogFragment.newInstance(filePath)
        dialogFragment.setRenameListener(renameListener)
        fragmentManager?.let { dialogFragment.show(it, "rename_file_dialog_fragment") }
    }

    /**
     * Mirrors showProjectsFragment but uses the save request code, the save message and
     * SaveProjectFragment. The edited project path again comes from the same preference.
     */
    fun showSaveProjectFragment(activity: MainActivity?) {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
        val iabPremiumEnable =
                sharedPref.getBoolean(activity?.getString(R.string.prefs_iab_premium_enable), false)
        if (iabPremiumEnable) {
            if (PermissionsHelper.isStoragePermissionGranted(
                    activity,
                    MainActivity.REQUEST_STORAGE_PERMISSIONS_CODE_OPEN_SAVE_PROJECT,
                    true
                )
            ) {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(activity)
                val currentProjectPath =
                    sharedPref.getString(activity?.getString(R.string.prefs_current_edit_project_path), null)

                val transaction = activity?.supportFragmentManager?.beginTransaction()
                transaction?.setCustomAnimations(
                    R.anim.slide_in_right, R.anim.slide_out_left,
                    R.anim.slide_in_left, R.anim.slide_out_right
                )
                transaction?.replace(R.id.fragments_container, SaveProjectFragment.newInstance(currentProjectPath), "save_project_fragment")
                transaction?.addToBackStack("save_project_fragment")
                transaction?.commit()
            }
        } else {
            showPurchaseDialogFragment(activity, activity?.getString(R.string.feature_disabled_message_save))
        }
    }

    /**
     * Pushes the per-bar mute screen for the given sequence index onto the back stack, with the
     * usual slide animations.
     */
    fun showSequenceBarsMuteFragment(activity: MainActivity?, sequenceIndex: Int) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left,
            R.anim.slide_in_left,
            R.anim.slide_out_right
        )
        transaction?.replace(
            R.id.fragments_container, SequenceBarsMuteFragment.newInstance(sequenceIndex),
            "sequence_bars_mute_dialog_fragment"
        )
        transaction?.addToBackStack("sequence_bars_mute_dialog_fragment")
        transaction?.commit()
    }

    /**
     * addToBackStack lets callers open a sequence either as a root screen, as the start screen
     * does, or as a step that Back can undo.
     */
    fun showSequenceFragment(activity: MainActivity?, sequencePosition: Int, addToBackStack: Boolean) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(
            R.anim.slide_in_right, R.anim.slide_out_left,
            R.anim.slide_in_left, R.anim.slide_out_right
        )
        transaction?.replace(R.id.fragments_container, SequenceFragment.newInstance(sequencePosition), SequenceFragment.TAG)
        if (addToBackStack) transaction?.addToBackStack(SequenceFragment.TAG)
        transaction?.commit()
    }

    /**
     * Reached only from showActivityStartFragment. It adds no back-stack entry, so the sequencer
     * becomes the root screen.
     */
    private fun showSequencerFragment(activity: MainActivity?) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(
            R.anim.slide_in_right, R.anim.slide_out_left,
            R.anim.slide_in_left, R.anim.slide_out_right
        )
        transaction?.replace(R.id.fragments_container, SequencerFragment.newInstance(), SequencerFragment.TAG)
        transaction?.commit()
    }

    /**
     * newItem and itemPosition go straight to the dialog; the dialog is shown only when an
     * activity is given.
     */
    fun showSequencerItemSettingsDialogFragment(activity: MainActivity?, newItem: Boolean, itemPosition: Int) {
        activity?.let {
            SequencerItemSettingsDialogFragment.newInstance(newItem, itemPosition)
                .show(it.supportFragmentManager, SequencerItemSettingsDialogFragment.TAG)
        }
    }

    /**
     * isNewSequence and sequenceIndex go straight to the dialog, which is shown under a fixed tag.
     */
    fun showSequenceSettingsDialogFragment(activity: MainActivity?, isNewSequence: Boolean, sequenceIndex: Int) {
        activity?.let {
            SequenceSettingsDialogFragment.newInstance(isNewSequence, sequenceIndex)
                .show(it.supportFragmentManager, "sequence_settings_dialog_fragment")
        }
    }

    fun showSettingsFragment(activity: MainActivity?) {
        // As with the privacy policy, an existing instance found by tag blocks a second copy and a
        // second back-stack entry.
        val settingsFragment =
            activity?.supportFragmentManager?.findFragmentByTag(SettingsFragment.TAG) as SettingsFragment?
        if (settingsFragment == null) {
            val transaction = activity?.supportFragmentManager?.beginTransaction()
            transaction?.setCustomAnimations(
                R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right
            )
            transaction?.replace(R.id.fragments_container, SettingsFragment.newInstance(), SettingsFragment.TAG)
            transaction?.addToBackStack(SettingsFragment.TAG)
            transaction?.commit()
        }
    }

    /**
     * Replaces the main screen with the sounds list and pushes it under its tag, with no check for
     * an existing instance.
     */
    fun showSoundsFragment(activity: MainActivity?) {
        val transaction = activity?.supportFragmentManager?.beginTransaction()
        transaction?.setCustomAnimations(
            R.anim.slide_in_right, R.anim.slide_out_left,
            R.anim.slide_in_left, R.anim.slide_out_right
        )
        transaction?.replace(R.id.fragments_container, SoundsFragment.newInstance(), SoundsFragment.TAG)
        transaction?.addToBackStack(SoundsFragment.TAG)
        transaction?.commit()
    }
}
