/*
 * Shows a dialog with a message passed as an argument and offers to buy the first in-app product
 * that MainActivity holds. onCreateDialog inflates the layout into mRootView and builds an
 * AlertDialog around it. onStart then fills in the text and wires the buttons through that same
 * view. If the activity has no products yet, the purchase button asks the billing client for them
 * and passes the result to MainActivityInAppUtils.productsLoaded instead of starting a purchase.
 * Each visible button dismisses the dialog straight away.
 */
package net.raltenix.metronome

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.android.billingclient.api.BillingClient

import net.raltenix.metronome.utils.FragmentsUtils
import net.raltenix.metronome.utils.MainActivityInAppUtils
import net.raltenix.metronome.utils.MainActivityInAppUtils.InAppBillingProduct
import net.raltenix.metronome.utils.MainActivityInAppUtils.ProductsLoadedListener

class PurchaseDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "purchase_dialog_fragment"

        fun newInstance(message: String?): PurchaseDialogFragment {
            val newFragment = PurchaseDialogFragment()
            val args = Bundle()
            args.putString(ARG_MESSAGE, message)
            newFragment.arguments = args
            return newFragment
        }

        private const val ARG_MESSAGE = "message"
    }

    private var mRootView: View? = null
    private var mPurchaseInfoMainLayout: LinearLayout? = null
    private var mDialog: Dialog? = null
    private var mMessage: String? = null
    var mActivity: MainActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the host activity is not a MainActivity.
        mActivity = activity as MainActivity?

        arguments?.let {
            mMessage = arguments?.getString(ARG_MESSAGE)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity as Context)
        // There is no onCreateView; the root view is kept in a field so that onStart can find its
        // children.
        mRootView = View.inflate(activity, R.layout.dialog_fragment_purchase, null)
        builder.setView(mRootView)

        mDialog = builder.create()
        mDialog?.setTitle(R.string.premium)

        mPurchaseInfoMainLayout =
            mRootView?.findViewById<LinearLayout>(R.id.purchaseInfoMainLayout)

        return mDialog as Dialog
    }

    override fun onStart() {
        super.onStart()

        val purchaseInfoTextView = mRootView?.findViewById<TextView>(R.id.purchaseInfoTextView)
        purchaseInfoTextView?.setText(mMessage)

        var purchaseButton = mRootView?.findViewById(R.id.purchaseButton) as Button?
        purchaseButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val inAppBillingProducts = mActivity?.inAppBillingProducts
                // Only the first product in the list, at index 0, is offered for purchase.
                if (mActivity != null
                    && inAppBillingProducts != null && inAppBillingProducts.isNotEmpty()
                ) {
                    MainActivityInAppUtils.showInAppBillingRequest(mActivity,
                        mActivity?.mBillingClient,
                        mActivity?.inAppBillingProducts?.get(0)?.skuDetails)
                } else {
                    // products not loaded yet: request them first
                    MainActivityInAppUtils.requestInAppProducts(mActivity?.mBillingClient,
                        object : ProductsLoadedListener {
                            // This runs after the dialog has already been dismissed. A toast
                            // appears only for the ERROR response code, and the product list is
                            // passed on in every case.
                            override fun productsLoaded(
                                responseCode: Int, errorMessage: String,
                                products: MutableList<InAppBillingProduct>
                            ) {
                                if (mActivity != null)
                                {
                                    if (responseCode == BillingClient.BillingResponseCode.ERROR) {
                                        Toast.makeText(mActivity, "Error " + errorMessage,
                                            Toast.LENGTH_LONG).show()
                                    }
                                    mActivity?.let {
                                        MainActivityInAppUtils.productsLoaded(mActivity,
                                            products)
                                    }
                                }
                            }
                        })
                }

                // The dialog closes right away and does not wait for the product request to
                // finish.
                dismiss()
            }
        })
        purchaseButton?.visibility = View.VISIBLE

        var settingsButton = mRootView?.findViewById(R.id.settingsButton) as Button?
        settingsButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                FragmentsUtils.showDebugFragment(mActivity)

                dismiss()
            }
        })
        // The settings button has a listener attached but is hidden, so it cannot be tapped.
        settingsButton?.visibility = View.GONE

        var closeButton =
            mRootView?.findViewById(R.id.purchaseInfoCloseButton) as Button?
        closeButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }

}
