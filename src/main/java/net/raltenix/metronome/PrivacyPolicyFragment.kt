/*
 * Shows the bundled privacy policy. The raw resource is read into a string and handed to a WebView
 * as HTML. The action bar title is set to the policy and the subtitle is cleared each time the
 * view is created.
 */
package net.raltenix.metronome

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

class PrivacyPolicyFragment : Fragment() {

    private var mActivity : MainActivity? = null

    private var mWebView: WebView? = null

    companion object {
        const val TAG = "privacy_policy_fragment"

        fun newInstance(): PrivacyPolicyFragment {
            return PrivacyPolicyFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mActivity = activity as MainActivity?
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mActivity?.supportActionBar?.setTitle(R.string.privacy_policy)
        mActivity?.supportActionBar?.subtitle = ""

        val rootView = inflater.inflate(R.layout.fragment_privacy_policy, container, false)

        mWebView = rootView.findViewById(R.id.webView)
        // A plain WebViewClient keeps page navigation inside this WebView instead of handing links
        // to another app.
        mWebView?.webViewClient = WebViewClient()
        mWebView?.loadData(readTextFromResource(R.raw.privacy_policy), "text/html", "utf-8")

        return rootView
    }

    /**
     * Copies the stream one byte at a time into memory. If an IOException occurs, the trace is
     * printed and the bytes read so far are returned. toString decodes them with the platform
     * default charset.
     */
    private fun readTextFromResource(resourceID: Int): String {
        val raw: InputStream = resources.openRawResource(resourceID)
        val stream = ByteArrayOutputStream()
        var i: Int
        try {
            i = raw.read()
            while (i != -1) {
                stream.write(i)
                i = raw.read()
            }
            raw.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return stream.toString()
    }
}
