/*
 * Hosts one JavaScript-enabled WebView showing the site, hands its page a MyketBridge under the
 * name Bazaar, and disconnects that bridge when the activity is destroyed.
 */
package org.sylevio.app

import android.os.Bundle
import android.webkit.WebView
import androidx.activity.ComponentActivity

/** Shows the site in a WebView and lends it Myket's billing as `Bazaar`. */
class MainActivity : ComponentActivity() {

    private val SITE = "https://sylevio.org/"

    private lateinit var bridge: MyketBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        // The bridge exists before the interface is added and before loadUrl, so the page's first
        // script can reach it.
        bridge = MyketBridge(this, webView)
        // The page's callbacks are window.onBazaarPurchase / window.onBazaarError.
        webView.addJavascriptInterface(bridge, "Bazaar")
        setContentView(webView)
        webView.loadUrl(SITE)
    }

    override fun onDestroy() {
        bridge.disconnect()
        super.onDestroy()
    }
}
