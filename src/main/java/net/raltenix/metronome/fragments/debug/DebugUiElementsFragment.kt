package net.raltenix.metronome.fragments.debug

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import net.raltenix.metronome.MainActivity
import net.raltenix.metronome.R

/**
 * Debug screen that shows buttons, image buttons and image views frozen in their pressed, selected
 * and disabled states, so each style can be checked by eye.
 */
class DebugUiElementsFragment : Fragment() {

    companion object {
        var TAG = "debug_ui_elements_fragment"

        fun newInstance(): DebugUiElementsFragment {
            val ralteNixFragment = DebugUiElementsFragment()
            return ralteNixFragment
        }
    }

    private var mActivity: MainActivity? = null
    private var mRootView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The cast yields null when the fragment is not attached to a MainActivity; onStart then
        // skips initUi and the menu action does nothing.
        mActivity = activity as MainActivity?
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
                             ): View? {
        mRootView = inflater.inflate(R.layout.fragment_debug_ui_elements, container, false)
        return mRootView
    }

    override fun onStart() {
        super.onStart()
        // Without a MainActivity host there is nothing to set up, so the view lookups below are
        // never reached.
        if (mActivity == null) {
            return
        }
        // Runs on every onStart, so the state flags are applied again each time the fragment
        // becomes visible; setting a listener twice just replaces it.
        initUi()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_debug_ui_elements, menu)
        // The menu is inflated before calling super, so the debug item comes ahead of anything the
        // base class adds.
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.fragmentDebugUiElementsActionSwitchNightMode) {
            mActivity?.switchNightTheme()
        }
        // Returns false even after handling the night mode item, so the event keeps propagating to
        // other handlers.
        return false
    }

    private fun initUi() {
        // Tapping a section title shows or hides the layout under it, so one group can be looked
        // at alone.
        view!!.findViewById<TextView>(R.id.buttonsTitle).setOnClickListener {
            toggleLayoutVisibility(view!!.findViewById<LinearLayout?>(R.id.buttonsLayout))
        }
        view!!.findViewById<TextView>(R.id.imagesButtonsTitle).setOnClickListener {
            toggleLayoutVisibility(view!!.findViewById<LinearLayout?>(R.id.imageButtonsLayout))
        }

        // Pressed and selected are set in code because a layout cannot hold them; each lookup uses
        // ?. so an id missing from the layout is skipped instead of crashing.
        view!!.findViewById<Button?>(R.id.buttonPressed)?.isPressed = true
        view!!.findViewById<Button?>(R.id.buttonSelected)?.isSelected = true

        view!!.findViewById<Button?>(R.id.buttonDefaultPressed)?.isPressed = true
        view!!.findViewById<Button?>(R.id.buttonDefaultSelected)?.isSelected = true

        view!!.findViewById<Button?>(R.id.buttonAccentPressed)?.isPressed = true
        view!!.findViewById<Button?>(R.id.buttonAccentSelected)?.isSelected = true

        view!!.findViewById<Button?>(R.id.buttonDangerPressed)?.isPressed = true
        view!!.findViewById<Button?>(R.id.buttonDangerSelected)?.isSelected = true

        view!!.findViewById<Button?>(R.id.buttonWarningPressed)?.isPressed = true
        view!!.findViewById<Button?>(R.id.buttonWarningSelected)?.isSelected = true

        view!!.findViewById<Button?>(R.id.buttonLinkPressed)?.isPressed = true
        view!!.findViewById<Button?>(R.id.buttonLinkSelected)?.isSelected = true

        view!!.findViewById<Button?>(R.id.buttonLinkAccentPressed)?.isPressed = true
        view!!.findViewById<Button?>(R.id.buttonLinkAccentSelected)?.isSelected = true

        view!!.findViewById<Button?>(R.id.buttonOutlinePressed)?.isPressed = true
        view!!.findViewById<Button?>(R.id.buttonOutlineSelected)?.isSelected = true

        view!!.findViewById<Button?>(R.id.buttonOutlineSelectedDangerPressed)?.isPressed =
                true
        view!!.findViewById<Button?>(R.id.buttonOutlineSelectedDangerSelected)?.isSelected =
                true

        view!!.findViewById<Button?>(R.id.buttonOutlineAccentPressed)?.isPressed = true
        view!!.findViewById<Button?>(R.id.buttonOutlineAccentSelected)?.isSelected = true

        view!!.findViewById<Button?>(R.id.buttonOutlineSecondaryPressed)?.isPressed = true
        view!!.findViewById<Button?>(R.id.buttonOutlineSecondarySelected)?.isSelected = true

        view!!.findViewById<Button?>(R.id.buttonPadPressed)?.isPressed = true
        view!!.findViewById<Button?>(R.id.buttonPadSelected)?.isSelected = true

        view!!.findViewById<ImageButton?>(R.id.imageButtonPressed)?.isPressed = true
        view!!.findViewById<ImageButton?>(R.id.imageButtonSelected)?.isSelected = true

        view!!.findViewById<ImageButton?>(R.id.imageButtonLinkPressed)?.isPressed = true
        view!!.findViewById<ImageButton?>(R.id.imageButtonLinkSelected)?.isSelected = true

        view!!.findViewById<ImageButton?>(R.id.imageButtonLinkSelectedTextAccentPressed)
                ?.isPressed = true
        view!!.findViewById<ImageButton?>(R.id.imageButtonLinkSelectedTextAccentSelected)
                ?.isSelected = true

        view!!.findViewById<ImageButton?>(R.id.imageButtonLinkAccentPressed)?.isPressed =
                true
        view!!.findViewById<ImageButton?>(R.id.imageButtonLinkAccentSelected)?.isSelected =
                true

        view!!.findViewById<ImageView?>(R.id.imageViewPressed)?.isPressed = true
        view!!.findViewById<ImageView?>(R.id.imageViewSelected)?.isSelected = true

        // The disabled state is only shown for the image views; the buttons only get pressed and
        // selected.
        view!!.findViewById<ImageView?>(R.id.imageViewLinkDisabled)?.isEnabled = false
        view!!.findViewById<ImageView?>(R.id.imageViewLinkPressed)?.isPressed = true
        view!!.findViewById<ImageView?>(R.id.imageViewLinkSelected)?.isSelected = true

        view!!.findViewById<ImageView?>(R.id.imageViewLinkSelectedTextAccentDisabled)
                ?.isEnabled = false
        view!!.findViewById<ImageView?>(R.id.imageViewLinkSelectedTextAccentPressed)?.isPressed =
                true
        view!!.findViewById<ImageView?>(R.id.imageViewLinkSelectedTextAccentSelected)?.isSelected =
                true

        view!!.findViewById<ImageView?>(R.id.imageViewLinkAccentDisabled)?.isEnabled = false
        view!!.findViewById<ImageView?>(R.id.imageViewLinkAccentPressed)?.isPressed = true
        view!!.findViewById<ImageView?>(R.id.imageViewLinkAccentSelected)?.isSelected = true

    }

    private fun toggleLayoutVisibility(layout: View?) {
        // A null layout leaves everything unchanged; INVISIBLE is treated like VISIBLE and becomes
        // GONE.
        layout?.let {
            layout.visibility = if (layout.visibility == View.GONE) View.VISIBLE else View.GONE
        }
    }
}
