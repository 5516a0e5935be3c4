/*
 * Connects MainActivity to Google Play Billing for one in-app product and turns a confirmed
 * purchase into a stored premium preference. setupInApp builds the client and starts its
 * connection. When setup finishes, it replays owned purchases through checkUsersInapp. If setup
 * succeeded, it also queries product details with requestInAppProducts, whose listener passes the
 * resulting InAppBillingProduct list to the activity through productsLoaded.
 * showInAppBillingRequest opens the purchase screen for a chosen SkuDetails, and the outcome
 * arrives in the PurchasesUpdatedListener built in setupInApp. That listener and checkUsersInapp
 * both send each purchase to handlePurchase, which acknowledges it if needed and, for the premium
 * sku, stores the enable flag and refreshes the drawer's purchase button.
 */
package net.raltenix.metronome.utils

import android.content.Context
import android.util.Log.d
import android.util.Log.e
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import net.raltenix.metronome.MainActivity
import net.raltenix.metronome.R
import net.raltenix.metronome.utils.MainActivityDrawerHelper.showHidePurchaseButton

/**
 * Class responsible for managing in apps
 */
object MainActivityInAppUtils {

    /**
     * Sets up in-app billing using BillingClient
     */
    fun setupInApp(activity: MainActivity): BillingClient {
        // The listener set on this builder receives the outcome of purchase flows launched on this
        // client, so new purchases made through showInAppBillingRequest reach the app here rather
        // than as a return value.
        val billingClient = BillingClient.newBuilder(activity).enablePendingPurchases()
            .setListener(object : PurchasesUpdatedListener {
                override fun onPurchasesUpdated(
                    billingResult: BillingResult,
                    purchases: List<Purchase>?
                ) {
                    // Response codes are matched as raw integers. Every branch logs, but only the
                    // 0 branch, logged as OK, processes purchases.
                    when (billingResult.responseCode) {
                        -1 -> {
                            d(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated SERVICE_DISCONNECTED"
                            )
                        }
                        0 -> {
                            d(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated OK"
                            )
                            // A null list is logged as an error and an empty one as debug. Neither
                            // case returns early; both reach the loop below, which then runs zero
                            // times.
                            if (purchases == null) e(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated OK but purchases is null"
                            )
                            if ((purchases?.size ?: 0) == 0) d(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated OK but purchases is empty..."
                            )
                            for (purchase in purchases ?: listOf()) {
                                // showToast is true here, so a purchase arriving from the flow
                                // shows a toast. Acknowledgement goes through
                                // activity.mBillingClient rather than the local client. If that
                                // field is null, the safe call in handlePurchase skips
                                // acknowledging while still enabling premium.
                                handlePurchase(
                                    activity,
                                    activity.mBillingClient,
                                    purchase,
                                    true
                                )
                            }
                        }
                        1 -> {
                            d(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated USER_CANCELED"
                            )
                        }
                        2 -> {
                            d(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated SERVICE_UNAVAILABLE"
                            )
                        }
                        4 -> {
                            d(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ITEM_UNAVAILABLE"
                            )
                        }
                        5 -> {
                            d(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated DEVELOPER_ERROR"
                            )
                        }
                        7 -> {
                            d(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ITEM_ALREADY_OWNED"
                            )
                        }
                        else -> {
                            d(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::setupInApp onPurchasesUpdated ??? billingResult.getResponseCode(): " + billingResult.responseCode
                            )
                        }
                    }
                    // This runs after every outcome, including cancellations and errors, so the
                    // purchase button is re-evaluated each time the listener fires.
                    showHidePurchaseButton(activity)
                }
            }).build()
        // startConnection returns at once and the callbacks below run later, so the caller
        // receives the client before setup has finished.
        billingClient.startConnection(object : BillingClientStateListener {
            // checkUsersInapp is called before the setup response code is examined, so it runs
            // even when setup failed. In that case the purchase query's own result code decides
            // whether anything is handled.
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::setupInApp onBillingSetupFinished"
                )
                // refresh the user's in-app purchase status
                checkUsersInapp(activity, billingClient)
                // Products are requested only when setup reports 0. Otherwise the code is just
                // logged and the activity's product list is not updated.
                if (billingResult.responseCode == 0) {
                    requestInAppProducts(
                        billingClient,
                        object : ProductsLoadedListener {
                            override fun productsLoaded(
                                responseCode: Int,
                                errorMessage: String,
                                products: MutableList<InAppBillingProduct>
                            ) {
                                // The toast appears only for the ERROR code. The product list,
                                // possibly empty, is handed to the activity for every result.
                                if (responseCode == BillingClient.BillingResponseCode.ERROR) {
                                    Toast.makeText(
                                        activity,
                                        "Error $errorMessage",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                MainActivityInAppUtils.productsLoaded(
                                    activity,
                                    products
                                )
                            }
                        })
                } else {
                    d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::setupInApp onBillingSetupFinished billingResult.getResponseCode(): " + billingResult.responseCode
                    )
                }
            }

            // A disconnect is only logged; no reconnection is attempted in this code.
            override fun onBillingServiceDisconnected() {
                d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::setupInApp onBillingServiceDisconnected"
                )
            }
        })
        return billingClient
    }

    /**
     * Check the current user's in-app purchase status
     */
    fun checkUsersInapp(activity: MainActivity, billing: BillingClient?) {
        d(
            "Volcano",
            "Volcano MainActivityInAppUtils::checkUsersInapp"
        )
        // With a null client, the error is logged and neither purchases nor the purchase button
        // are touched.
        if (billing != null) {
            // queryPurchases returns its result directly, so all owned purchases are handled
            // before this method returns.
            val purchasesResult = billing.queryPurchases(BillingClient.SkuType.INAPP)
            when (purchasesResult.responseCode) {
                -1 -> {
                    d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::checkUsersInapp SERVICE_DISCONNECTED"
                    )
                }
                0 -> {
                    val purchases = purchasesResult.purchasesList
                    if (purchases == null) d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::checkUsersInapp OK but getPurchasesList() is null..."
                    )
                    // showToast is false here, so replaying already owned purchases does not
                    // toast. The premium flag is still rewritten to true for each matching
                    // purchase.
                    for (purchase in purchases ?: listOf()) {
                        handlePurchase(
                            activity,
                            activity.mBillingClient,
                            purchase,
                            false
                        )
                    }
                }
                else -> {
                    d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::checkUsersInapp purchasesResult.getResponseCode(): " + purchasesResult.responseCode
                    )
                }
            }
            // This is reached for every response code, so the button is refreshed even when the
            // query failed.
            showHidePurchaseButton(activity)
        } else {
            e(
                "Volcano",
                "Volcano MainActivityInAppUtils::checkUsersInapp BillingClient is null"
            )
        }
    }

    /**
     * Query all available In-App Billing products
     */
    fun requestInAppProducts(billing: BillingClient?, listener: ProductsLoadedListener?) {
        d("Volcano", "Volcano MainActivityInAppUtils::requestInAppProducts")
        // With a null client, the call is logged and the listener is never invoked, so callers
        // waiting on it get no callback.
        if (billing != null) {
            val skuList: MutableList<String> = ArrayList()
            // Only the "premium" sku is queried. handlePurchase matches purchases against the
            // iab_premium_id string resource instead of this literal.
            skuList.add("premium")
            val params: SkuDetailsParams.Builder = SkuDetailsParams.newBuilder()
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
            billing.querySkuDetailsAsync(
                params.build()
            ) { billingResult, skuDetailsList ->
                var errorMessage = ""
                // The list starts empty and is passed to the listener from every branch, so a
                // failed or empty query yields an empty list rather than null.
                val inAppProducts: MutableList<InAppBillingProduct> = ArrayList()
                when (billingResult.responseCode) {
                    0 -> {
                        if (skuDetailsList != null) {
                            if (skuDetailsList.size > 0) {
                                for (skuDetails in skuDetailsList) {
                                    inAppProducts.add(InAppBillingProduct(skuDetails))
                                }
                            } else {
                                d(
                                    "Volcano",
                                    "Volcano MainActivityInAppUtils::onSkuDetailsResponse skuDetailsList is empty..."
                                )
                            }
                        } else {
                            d(
                                "Volcano",
                                "Volcano MainActivityInAppUtils::onSkuDetailsResponse ??? debugMessage: " + billingResult.debugMessage
                            )
                        }
                    }
                    // Only this branch fills errorMessage. For every other failure the listener
                    // receives the raw response code with an empty message.
                    6 -> {
                        errorMessage = "ERROR debugMessage: " + billingResult.debugMessage
                        d(
                            "Volcano",
                            "Volcano MainActivityInAppUtils::onSkuDetailsResponse $errorMessage"
                        )
                    }
                    else -> {
                        d(
                            "Volcano",
                            "Volcano MainActivityInAppUtils::onSkuDetailsResponse ??? debugMessage: " + billingResult.debugMessage
                        )
                    }
                }
                // The listener is invoked exactly once per query result and receives the raw
                // response code. A null listener means the results are discarded.
                listener?.productsLoaded(billingResult.responseCode, errorMessage, inAppProducts)
            }
        } else {
            e(
                "Volcano",
                "Volcano MainActivityInAppUtils::requestInAppProducts BillingClient is null"
            )
        }
    }

    /**
     * Handle a purchase: acknowledge it if needed, enable premium for the premium sku, and toast if asked
     */
    private fun handlePurchase(
        activity: MainActivity,
        billing: BillingClient?,
        purchase: Purchase,
        showToast: Boolean
    ) {
        d(
            "Volcano",
            "Volcano MainActivityInAppUtils::handlePurchase() sku: " + purchase.skus + ", purchaseState: " + purchase.purchaseState
        )

        // Acknowledgement is attempted only when purchaseState equals 1. Purchases in any other
        // state are never acknowledged here.
        if (purchase.purchaseState == 1) {
            if (!purchase.isAcknowledged) {
                d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::handlePurchase() " + purchase.skus + " not isAcknowledged"
                )
                // The purchase token identifies what is being acknowledged. The callback only logs
                // its result, so a failed acknowledgement is neither retried nor reported to the
                // user.
                val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                    .setPurchaseToken(purchase.purchaseToken).build()
                billing?.acknowledgePurchase(
                    acknowledgePurchaseParams
                ) { billingResult ->
                    d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::handlePurchase() acknowledgePurchase(), billingResult: " + billingResult.debugMessage
                    )
                    d(
                        "Volcano",
                        "Volcano MainActivityInAppUtils::handlePurchase() acknowledgePurchase(), billingResult: " + billingResult.responseCode
                    )
                }
            } else {
                d(
                    "Volcano",
                    "Volcano MainActivityInAppUtils::handlePurchase() " + purchase.skus + " already isAcknowledged"
                )
            }
        }
        // The premium check does not wait for the asynchronous acknowledgePurchase callback above,
        // so premium is enabled in the same call that requests acknowledgement.
        val iabPremiumId = activity.getString(R.string.iab_premium_id)
        // purchase.skus is a list, and a purchase counts if any entry equals the resource string.
        // For example, skus ["premium"] matches if iab_premium_id resolves to "premium".
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && purchase.skus.contains(iabPremiumId)) {
            val context: Context = activity
            // The flag is only ever set to true in this object and never cleared here. apply
            // updates the in-memory preferences immediately and writes to disk in the background.
            val editor = PreferenceManager.getDefaultSharedPreferences(context).edit()
            editor.putBoolean(activity.getString(R.string.prefs_iab_premium_enable), true)
            editor.apply()
            showHidePurchaseButton(activity)
            if (showToast) Toast.makeText(
                context,
                "$iabPremiumId enable.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Launches the purchase screen for skuDetails. Whether the user actually buys is not known
     * here; that result reaches the PurchasesUpdatedListener from setupInApp. A null skuDetails or
     * activity returns without launching anything.
     */
    fun showInAppBillingRequest(
        _context: MainActivity?,
        billing: BillingClient?,
        skuDetails: SkuDetails?
    ) {
        d(
            "Volcano",
            "Volcano MainActivityInAppUtils::showInAppBillingRequest sku: " + skuDetails?.sku
        )
        if (skuDetails == null) {
            return
        }
        val activity: MainActivity
        activity = if (_context != null) {
            _context
        } else {
            return
        }
        val params = BillingFlowParams.newBuilder()
            .setSkuDetails(skuDetails)
            .build()
        // A null client yields the fallback code 6. That code is logged in the same branch as an
        // ERROR result returned by launchBillingFlow.
        val responseCode = billing?.launchBillingFlow(activity, params)?.responseCode ?: 6
        when (responseCode) {
            -1 -> d(
                "Volcano",
                "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' SERVICE_DISCONNECTED"
            )
            // A successful launch returns silently, since the purchase outcome arrives later
            // through onPurchasesUpdated.
            0 -> return
            6 -> d(
                "Volcano",
                "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' ERROR"
            )
            7 -> d(
                "Volcano",
                "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' ITEM_ALREADY_OWNED"
            )
            else -> d(
                "Volcano",
                "Volcano MainActivityInAppUtils::showInAppBillingRequest '" + skuDetails.sku + "' responseCode: " + responseCode
            )
        }
    }

    /**
     * Hand the loaded products to the activity
     */
    fun productsLoaded(activity: MainActivity?, products: MutableList<InAppBillingProduct>) {
        // With a null activity, the product list is dropped.
        activity?.setInAppBillingProducts(products)
    }

    /**
     * Callback used by requestInAppProducts. It receives the billing response code, an error
     * message that is filled only for code 6, and the product list, which may be empty.
     */
    interface ProductsLoadedListener {
        fun productsLoaded(
            responseCode: Int,
            errorMessage: String,
            products: MutableList<InAppBillingProduct>
        )
    }

    /**
     * Copies title, description and price from details once at construction. These fields are vars
     * and are not re-read from skuDetails, so reassigning one does not update the others.
     */
    class InAppBillingProduct(details: SkuDetails) {
        var skuDetails: SkuDetails
        var title: String
        var description: String
        var price: String

        init {
            skuDetails = details
            title = details.title
            description = details.description
            price = details.price
        }
    }
}
