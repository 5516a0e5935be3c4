/*
 * Wires the main screen's navigation drawer and its header purchase button to app actions.
 * setupDrawer builds the drawer toggle and stores it on the activity. It routes each drawer item
 * to a fragment, a project action, the system app-details screen or an email intent. It then sets
 * up the purchase button, which either starts billing or loads products first.
 * showHidePurchaseButton hides that button from a stored preference and can be called again on its
 * own. contactIntent builds the email intent used by the contact item.
 */
package net.raltenix.metronome.utils

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.TooltipCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.preference.PreferenceManager

import com.google.android.material.navigation.NavigationView

import net.raltenix.metronome.MainActivity
import net.raltenix.metronome.R

object MainActivityDrawerHelper {

    /**
     * Prepare the [mDrawerLayout], create an [ActionBarDrawerToggle] and set up a
     * [NavigationView.setNavigationItemSelectedListener] that handles the selected item
     * and closes the drawer.
     * And prepare the Purchase button with a [View.OnClickListener] to initiate
     * the billing flow.
     */
    fun setupDrawer(activity: MainActivity?,
                    mDrawerLayout: DrawerLayout?, navigationView: NavigationView?,
                    @StringRes openDrawerContentDescRes: Int,
                    @StringRes closeDrawerContentDescRes: Int) {

        // When activity is null nothing is set up: no toggle, no item listener and no purchase
        // button handling.
        if (activity != null) {
            // Create the drawer toggle
            val drawerToggle = object : ActionBarDrawerToggle(
                    activity, mDrawerLayout,
                    openDrawerContentDescRes, closeDrawerContentDescRes) {}

            // The activity keeps this toggle.
            activity.setActionBarDrawerToggle(drawerToggle)

            // Setup animation on drawer open/close
            mDrawerLayout?.addDrawerListener(drawerToggle)

            // Enable the home button in the action bar.
            if (activity.supportActionBar != null) {
                activity.supportActionBar?.setHomeButtonEnabled(true)
            }
            if (activity.supportActionBar != null) {
                activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            }
            // The toggle must show its drawer indicator before syncState, so the hamburger icon
            // appears rather than the up arrow enabled just above.
            drawerToggle.isDrawerIndicatorEnabled = true

            // Call syncState to sync state instance, this is required to show the hamburger icon
            drawerToggle.syncState()

            navigationView?.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(item: MenuItem): Boolean {
                    // Ids not matched here do nothing, but the drawer below still closes for them.
                    when (item.itemId) {
                        R.id.nav_home -> FragmentsUtils.showHomeFragment(activity)
                        R.id.nav_open_project -> FragmentsUtils.showProjectsFragment(activity)
                        R.id.nav_save_project -> FragmentsUtils.showSaveProjectFragment(activity)
                        R.id.nav_new_project -> activity.viewModel?.createProject()
                        R.id.nav_debug -> FragmentsUtils.showDebugFragment(activity)
                        R.id.nav_debugUiElements -> FragmentsUtils.showDebugUiElementsFragment(activity)
                        R.id.nav_app_settings -> {
                            // The package URI built from the app's own package name makes the
                            // system open this app's details screen rather than a general settings
                            // list.
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            val uri = Uri.parse("package:" + activity.packageName)
                            intent.data = uri
                            activity.startActivity(intent)
                        }
                        R.id.nav_settings -> FragmentsUtils.showSettingsFragment(activity)
                        R.id.nav_contact -> contactIntent(activity)
                        R.id.nav_privacy_policy -> FragmentsUtils.showPrivacyPolicyFragment(activity)
                    }

                    // Close the navigation drawer
                    mDrawerLayout?.closeDrawers()

                    // Returning false tells NavigationView not to show the tapped item as
                    // selected, so no drawer entry stays highlighted.
                    return false
                }
            })

            // In-App stuff here
            val headerView = navigationView?.getHeaderView(0)
            // This finds null when the navigation view has no header, and then the tooltip, click
            // listener and visibility change are all skipped.
            val purchaseButton = headerView?.findViewById<View>(R.id.purchaseButton)

            if (purchaseButton != null) {
                TooltipCompat.setTooltipText(purchaseButton, activity.getString(R.string.purchases))
            }

            // Visibility is set once here from the stored premium flag.
            showHidePurchaseButton(activity)

            purchaseButton?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // When products are already loaded, only the first product in the list is
                    // offered, and the drawer is closed before the billing request.
                    if (activity.inAppBillingProducts.isNotEmpty()) {
                        mDrawerLayout?.closeDrawer(GravityCompat.START)
                        MainActivityInAppUtils.showInAppBillingRequest(activity,
                                activity.mBillingClient,
                                activity.inAppBillingProducts[0].skuDetails)

                    } else {
                        // When no products are loaded yet, this click only asks for them; the
                        // drawer stays open and the results go to productsLoaded.
                        MainActivityInAppUtils.requestInAppProducts(activity.mBillingClient,
                                object : MainActivityInAppUtils.ProductsLoadedListener {
                                    override fun productsLoaded(billingResponse: Int, debugMessage: String,
                                                                products: MutableList<MainActivityInAppUtils.InAppBillingProduct>) {
                                        // 6: billing error response
                                        if (billingResponse == 6) {
                                            // The toast does not stop processing: the returned
                                            // products are still passed on below, even after an
                                            // error.
                                            Toast.makeText(activity, "Error $debugMessage", Toast.LENGTH_LONG).show()
                                        }
                                        // The loaded products are handed back to the in-app
                                        // utilities together with the activity.
                                        MainActivityInAppUtils.productsLoaded(activity, products)
                                    }
                                })
                    }
                }
            })
        }
    }

    fun showHidePurchaseButton(activity: MainActivity?) {
        val view = activity?.navigationView
        val headerView = view?.getHeaderView(0)
        // The preference key comes from a string resource; an unset key defaults to false, so the
        // button stays visible.
        val premiumUserValue = PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(activity?.getString(R.string.prefs_iab_premium_enable), false)
        val purchaseButton = headerView?.findViewById<View>(R.id.purchaseButton)

        // GONE rather than INVISIBLE, so the button takes up no space in the header for premium
        // users.
        purchaseButton?.visibility = if (premiumUserValue) View.GONE else View.VISIBLE
    }

    /**
     * Creates an intent to send an email to the support address
     */
    internal fun contactIntent(activity: MainActivity?) {

        if (activity != null) {
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "message/rfc822"
            // The subject is the app's own label, read through its label resource id.
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(activity.applicationInfo.labelRes))
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(activity.resources.getString(R.string.volcano_email)))
            // Checks that an app can handle the intent before starting it
            if (emailIntent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(emailIntent)
            }
        }
    }
}
