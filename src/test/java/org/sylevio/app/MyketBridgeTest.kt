/*
 * Drives the page's bridge through the billing stub and watches the scripts the WebView evaluates.
 * Each test configures and installs a stub, builds the activity, calls purchase, restore or
 * consume on the bridge, then pumps the main looper with page until the expected scripts arrive.
 * PaidMyket replaces the unpaid payment screen.
 */
package org.sylevio.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Myket's payment screen as if the buyer paid: for tests alone. */
class PaidMyket(app: Application, vararg onSale: String) : MyketBillingService(app, *onSale) {
    /**
     * Needs a screen opened by getBuyIntent, since buying!! throws otherwise; the purchase is
     * stored as owned before the OK answer, so a later restore or getBuyIntent for that SKU finds
     * it.
     */
    override fun pay(activity: ComponentActivity) {
        val json = purchase(buying!!)
        owned["token-$buying"] = json
        answer(activity, Activity.RESULT_OK, Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json))
    }
}

/**
 * purchaseState 0 is what the tests treat as completed: restoreDeliversCompletedPurchasesOnly
 * expects a state 0 entry delivered and a state 1 entry skipped.
 */
private fun purchase(sku: String, state: Int = 0): String =
    JSONObject().put("productId", sku).put("purchaseToken", "token-$sku").put("purchaseState", state).toString()

@RunWith(RobolectricTestRunner::class)
class MyketBridgeTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private lateinit var web: WebView

    // The app as the launcher starts it; the page reaches the bridge as "Bazaar".
    private fun bridge(): MyketBridge {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        web = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        return shadowOf(web).getJavascriptInterface("Bazaar") as MyketBridge
    }

    private fun start(myket: MyketBillingService): MyketBridge { myket.install(); return bridge() }

    // Runs the main looper while the bridge's threads work; what reached the page, in order.
    private fun page(done: (List<String>) -> Boolean): List<String> {
        val seen = ArrayList<String>()
        val looper = shadowOf(Looper.getMainLooper())
        var last = shadowOf(web).lastEvaluatedJavascript
        val end = System.currentTimeMillis() + 10000
        while (!done(seen)) {
            if (System.currentTimeMillis() > end) fail("page got only $seen")
            // An idle looper may only mean the bridge's other threads are still working, so the
            // loop sleeps briefly instead of spinning.
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
            val js = shadowOf(web).lastEvaluatedJavascript
            // Compared by reference and checked once per task, so a new string counts even with
            // repeated text, but two scripts evaluated within one task show only the later.
            if (js !== last) { seen.add(js); last = js }
        }
        return seen
    }

    // Opens Myket's payment screen for [sku].
    private fun buy(bridge: MyketBridge, sku: String) {
        val before = shadowOf(activity).lastIntentSenderRequest
        bridge.purchase(sku)
        // Waits until the activity has launched a new intent sender request, the payment screen's
        // PendingIntent.
        page { shadowOf(activity).lastIntentSenderRequest !== before }
    }

    // For gold the page must receive the JSON {"sku":"gold","purchaseToken":"token-gold"} as a
    // quoted JavaScript string, called only if the callback exists.
    private fun delivered(sku: String) = "window.onBazaarPurchase && window.onBazaarPurchase(" +
        JSONObject.quote(JSONObject().put("sku", sku).put("purchaseToken", "token-$sku").toString()) + ")"

    private fun assertError(js: String, fragment: String) =
        assertTrue(js, js.startsWith("window.onBazaarError") && fragment in js)

    @Test
    fun purchasePaidReachesThePage() {
        val myket = PaidMyket(app, "gold")
        buy(start(myket), "gold")
        myket.pay(activity)
        assertEquals(listOf(delivered("gold")), page { it.isNotEmpty() })
    }

    @Test
    fun purchaseUnpaidOrWithoutResult() {
        val myket = MyketBillingService(app, "gold")
        val bridge = start(myket)
        buy(bridge, "gold")
        // The stub's own pay answers canceled with response code 1, so exactly one error script is
        // expected.
        myket.pay(activity)
        assertError(page { it.isNotEmpty() }.single(), "لغو شد")

        // Paid, but the screen closed with no data: restore delivers it.
        buy(bridge, "gold")
        // Owned but answered with no Intent: the test expects the error first and then this
        // purchase delivered.
        myket.owned["token-gold"] = purchase("gold")
        myket.answer(activity, Activity.RESULT_CANCELED, null)
        val seen = page { it.size == 2 }
        assertError(seen[0], "بدون نتیجه")
        assertEquals(delivered("gold"), seen[1])
    }

    @Test
    fun restoreDeliversCompletedPurchasesOnly() {
        val myket = MyketBillingService(app, "gold", "silver")
        myket.owned["token-silver"] = purchase("silver", 1)
        myket.owned["token-gold"] = purchase("gold")
        start(myket).restore()
        assertEquals(listOf(delivered("gold")), page { it.isNotEmpty() })
    }

    @Test
    fun consumeEndsOwnership() {
        val myket = MyketBillingService(app, "gold", "silver")
        myket.owned["token-gold"] = purchase("gold")
        myket.owned["token-silver"] = purchase("silver")
        val bridge = start(myket)
        bridge.consume("token-gold")
        // Waits until the stub has removed the token, so restore cannot run ahead of consume.
        page { myket.owned.size == 1 }
        bridge.restore()
        assertEquals(listOf(delivered("silver")), page { it.isNotEmpty() })
    }

    @Test
    fun refusalsReachThePage() {
        val myket = MyketBillingService(app, "gold")
        myket.owned["token-gold"] = purchase("gold")
        // Inserted after gold: getBuyIntent's any over owned values stops at the gold match, so
        // the stub never parses this text there and it surfaces only in the restore the test
        // expects.
        myket.owned["token-bad"] = "{not json"
        val bridge = start(myket)
        bridge.purchase("silver")
        assertError(page { it.isNotEmpty() }.single(), "پیدا نشد")

        // Already owned: restored, and a purchase that doesn't parse is reported.
        bridge.purchase("gold")
        // Three scripts in this order: the already-owned error, gold delivered by the restore that
        // follows, then the error for the unparsable entry.
        val seen = page { it.size == 3 }
        assertError(seen[0], "قبلاً انجام شده")
        assertEquals(delivered("gold"), seen[1])
        assertError(seen[2], "نامعتبر")
    }

    @Test
    fun billingNotSupported() {
        val myket = object : MyketBillingService(app, "gold") {
            override fun isBillingSupported(apiVersion: Int, packageName: String, type: String) = 3
        }
        start(myket).purchase("gold")
        assertError(page { it.isNotEmpty() }.single(), "(کد 3)")
    }

    @Test
    fun myketNotInstalled() {
        // Without install, and with this action unbindable, bindService fails as on a device
        // lacking the store.
        shadowOf(app).declareActionUnbindable("ir.mservices.market.InAppBillingService.BIND")
        bridge().purchase("gold")
        assertError(page { it.isNotEmpty() }.single(), "برقرار نشد")
    }
}
