/*
 * Starts MainActivity against the installed billing stub, checks the WebView's JavaScript setting
 * and first URL, then has the bridge bind through consume and expects destroying the activity to
 * leave no bound service connection.
 */
package org.sylevio.app

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsTheSiteWithTheBridgeAndUnbindsMyketOnDestroy() {
        val app = RuntimeEnvironment.getApplication()
        MyketBillingService(app, "gold").install()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val web = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertTrue(web.settings.javaScriptEnabled)
        assertEquals("https://sylevio.org/", shadowOf(web).lastLoadedUrl)

        (shadowOf(web).getJavascriptInterface("Bazaar") as MyketBridge).consume("none")
        // Idling runs the work queued by consume; the one bound connection it leaves must be
        // released by onDestroy's disconnect.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        controller.destroy()
        assertEquals(0, shadowOf(app).boundServiceConnections.size)
    }
}
