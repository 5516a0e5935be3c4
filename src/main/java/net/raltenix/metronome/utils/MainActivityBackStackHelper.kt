/*
 * Keeps the action bar's drawer toggle in step with the activity's fragment back stack.
 * setupBackStack applies the state once, then again on every back-stack change through a listener.
 * With no entries the drawer indicator shows; with one or more it is switched off and the up arrow
 * shows instead.
 */
package net.raltenix.metronome.utils

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.fragment.app.FragmentManager

import net.raltenix.metronome.MainActivity

object MainActivityBackStackHelper {

    fun setupBackStack(activity: MainActivity?, actionBarDrawerToggle: ActionBarDrawerToggle?) {
        refreshDrawerIcon(activity, actionBarDrawerToggle)
        activity?.supportFragmentManager?.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
            override fun onBackStackChanged() {
                refreshDrawerIcon(activity, actionBarDrawerToggle)
            }
        })
    }

    private fun refreshDrawerIcon(activity: MainActivity?, actionBarDrawerToggle: ActionBarDrawerToggle?) {
        // A null activity or fragment manager counts as an empty stack, so the drawer indicator is
        // shown.
        val backStackEntryCount = activity?.supportFragmentManager?.backStackEntryCount ?: 0
        if (backStackEntryCount == 0) {
            activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            actionBarDrawerToggle?.isDrawerIndicatorEnabled = true
        } else {
            actionBarDrawerToggle?.isDrawerIndicatorEnabled = false
            activity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }
}
