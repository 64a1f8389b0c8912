/*
 * Connects a web page to an Android market's in-app billing service over AIDL and reports each
 * purchase outcome back to the page as JavaScript callbacks. Page calls arrive on a binder thread,
 * hop to the main thread, and wait in a queue until the service binds. The blocking billing calls
 * then run on a new background thread. A buy intent is launched through a one-off activity-result
 * launcher, and every result, error or restored purchase is pushed into the page through the
 * WebView.
 */
package org.sylevio.app

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import com.android.vending.billing.IInAppBillingService
import org.json.JSONObject

/**
 * Bridges Myket's AIDL InAppBillingService (ir.mservices.market) to the page's
 * `window.onBazaarPurchase` / `window.onBazaarError` callbacks.
 *
 * Flow: the page calls purchase(sku) -> @JavascriptInterface -> we bind to the
 * service, check billing support, look up the product, call getBuyIntent, launch
 * the PendingIntent via an ActivityResultLauncher, read the INAPP_PURCHASE_DATA
 * JSON, and push { sku, purchaseToken } back into the page via
 * window.onBazaarPurchase(...).
 */
class MyketBridge(private val activity: ComponentActivity, private val webView: WebView) {

    /**
     * Tag used by every log call in this class.
     */
    val TAG = "SylevioMyket"

    /**
     * This action together with setPackage on the intent limits binding to that one market
     * package.
     */
    private val BIND_ACTION = "ir.mservices.market.InAppBillingService.BIND"
    private val MARKET_PACKAGE = "ir.mservices.market"

    /**
     * Stays null until onServiceConnected runs, and is reset by onServiceDisconnected and
     * disconnect; the blocks passed to withService dereference it with !! only after it has been
     * set.
     */
    private var service: IInAppBillingService? = null
    /**
     * Stays true from the bindService call until the connection arrives, so several calls made
     * while binding queue behind one bind instead of binding again.
     */
    private var binding = false

    // Calls queued until the service binds.
    private val waiting = ArrayList<() -> Unit>()

    private val conn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            service = IInAppBillingService.Stub.asInterface(binder)
            binding = false
            // Copying and then clearing before running means a callback that adds to waiting
            // cannot disturb the loop, and no block runs twice.
            val pending = ArrayList(waiting); waiting.clear()
            for (cb in pending) cb()
        }
        override fun onServiceDisconnected(name: ComponentName) { service = null }
    }

    // ---- Notify the site (all pushes happen on the WebView's own thread) ----

    private fun js(code: String): Boolean = webView.post {
        webView.evaluateJavascript(code, null)
    }

    /**
     * Produces a quoted, escaped JSON string literal that can be pasted straight into JavaScript;
     * the purchase payload therefore reaches the page as a string, not as an object.
     */
    private fun quote(s: String): String = JSONObject.quote(s)

    fun error(msg: String) {
        Log.w(TAG, "error -> $msg")
        // The && guard makes this a no-op when the page has not defined the handler.
        js("window.onBazaarError && window.onBazaarError(${quote(msg)})")
    }

    /** Persian explanation for the billing response codes we care about. */
    private fun codeMessage(rc: Int): String = when (rc) {
        1 -> "پرداخت توسط شما لغو شد."
        2 -> "سرویس مایکت در دسترس نیست؛ اینترنت و نسخه‌ی مایکت را بررسی کن. (کد 2)"
        3 -> "پرداخت درون‌برنامه‌ای در این مایکت فعال نیست؛ مایکت را به‌روز کن و وارد حساب شو. (کد 3)"
        4 -> "این محصول در مایکت برای این برنامه فعال نیست. (کد 4)"
        5 -> "خطای تنظیمات برنامه در مایکت (کد 5)."
        6 -> "خطای مایکت در شروع پرداخت (کد 6)."
        7 -> "این خرید قبلاً انجام شده."
        8 -> "این محصول مصرف نشده است. (کد 8)"
        else -> "پرداخت ناموفق بود (کد $rc)."
    }

    /** Deliver a completed Myket purchase (INAPP_PURCHASE_DATA JSON) to the site. */
    fun deliver(purchaseJson: String) {
        try {
            val obj = JSONObject(purchaseJson)
            // A missing purchaseState counts as completed (0); any other state returns silently
            // without an error callback.
            if (obj.optInt("purchaseState", 0) != 0) return // only deliver completed purchases
            val payload = JSONObject()
                .put("sku", obj.getString("productId"))
                .put("purchaseToken", obj.getString("purchaseToken"))
            Log.i(TAG, "deliver sku=${obj.getString("productId")}")
            js("window.onBazaarPurchase && window.onBazaarPurchase(${quote(payload.toString())})")
        } catch (e: Exception) {
            // Invalid JSON, or a missing productId or purchaseToken (getString throws), ends up
            // here.
            error("پاسخ پرداخت نامعتبر بود.")
        }
    }

    // ---- Service binding ----

    private fun withService(block: () -> Unit) {
        // Already connected: the block runs at once on the caller's thread.
        if (service != null) { block(); return }
        waiting.add(block)
        // A bind is already in progress, so the block just waits in the queue.
        if (binding) return
        binding = true
        val intent = Intent(BIND_ACTION).setPackage(MARKET_PACKAGE)
        val ok = try { activity.bindService(intent, conn, Context.BIND_AUTO_CREATE) } catch (e: Exception) {
            Log.e(TAG, "bind failed", e); false
        }
        Log.i(TAG, "bindService -> $ok")
        // On failure, every queued block is dropped, including ones from earlier calls, and the
        // page gets a single error.
        if (!ok) {
            binding = false
            waiting.clear()
            error("اتصال به مایکت برقرار نشد. مطمئن شو برنامه‌ی مایکت نصب و به‌روز است و وارد حسابت شده‌ای.")
        }
    }

    // ---- Purchase flow ----

    @JavascriptInterface
    fun purchase(sku: String) {
        // Running on the main thread keeps waiting and binding on one thread, the same thread
        // where the connection callbacks arrive.
        activity.runOnUiThread {
            withService {
                // Billing methods are blocking binder calls, so they run off the main thread.
                Thread {
                    try {
                        val svc = service!!
                        val pkg = activity.packageName

                        // Stop early when in-app billing isn't supported (INAPP API v3).
                        val supported = svc.isBillingSupported(3, pkg, "inapp")
                        Log.i(TAG, "isBillingSupported=$supported pkg=$pkg")
                        // For example, a result of 3 shows the "billing unavailable" message and
                        // stops before any buy intent is requested.
                        if (supported != 0) {
                            error(codeMessage(supported))
                            return@Thread
                        } else {
                            // Look up the product; a successful empty list means it
                            // isn't set up in Myket.
                            try {
                                val ids = Bundle().apply {
                                    putStringArrayList("ITEM_ID_LIST", arrayListOf(sku))
                                }
                                val details = svc.getSkuDetails(3, pkg, "inapp", ids)
                                // A missing code reads as -1, and -1 or any failure code falls
                                // through to the purchase; only a code of 0 with an empty or
                                // absent list stops here.
                                val rc = details.getInt("RESPONSE_CODE", -1)
                                val list = details.getStringArrayList("DETAILS_LIST")
                                Log.i(TAG, "getSkuDetails rc=$rc list=${list?.size}")
                                // Only treat a *successful* empty list as "product missing".
                                if (rc == 0 && (list == null || list.isEmpty())) {
                                    error("محصول «$sku» در پنل مایکت پیدا نشد یا فعال نیست.")
                                    return@Thread
                                }
                            } catch (e: Exception) {
                                // A failed lookup doesn't block the purchase.
                                Log.w(TAG, "getSkuDetails skipped", e)
                            }
                        }

                        // Every outcome answers the site.
                        val buy = svc.getBuyIntent(3, pkg, sku, "inapp", "sylevio")
                        val rc = buy.getInt("RESPONSE_CODE", -1)
                        Log.i(TAG, "getBuyIntent rc=$rc")
                        // Code 7 tells the page the item is already owned, then restore pushes
                        // every owned purchase back through deliver.
                        if (rc == 7) { // ITEM_ALREADY_OWNED
                            error("این خرید قبلاً انجام شده؛ در حال بازیابی...")
                            restore()
                            return@Thread
                        }
                        val pi: PendingIntent? = buy.getParcelable("BUY_INTENT")
                        if (rc != 0 || pi == null) {
                            error(codeMessage(rc))
                            return@Thread
                        }
                        // The activity-result launcher is registered and launched from the main
                        // thread.
                        activity.runOnUiThread { launch(pi) }
                    } catch (e: Exception) {
                        Log.e(TAG, "purchase failed", e)
                        error("شروع پرداخت ناموفق بود: " + (e.message ?: e.javaClass.simpleName))
                    }
                }.start()
            }
        }
    }

    private fun launch(pi: PendingIntent) {
        // One-off launcher, unregistered after its result or a failed launch.
        val key = "myket_buy_" + System.nanoTime()
        // Declared as a nullable var first so the result callback below can refer to the launcher
        // and unregister it.
        var launcher: ActivityResultLauncher<IntentSenderRequest>? = null
        launcher = activity.activityResultRegistry.register(
            key,
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->
            launcher?.unregister()
            val data = result.data
            // Int.MIN_VALUE marks "no data or no code", which keeps it apart from every real
            // response code.
            val rc = data?.getIntExtra("RESPONSE_CODE", Int.MIN_VALUE) ?: Int.MIN_VALUE
            val json = data?.getStringExtra("INAPP_PURCHASE_DATA")
            Log.i(TAG, "result resultCode=${result.resultCode} rc=$rc hasJson=${json != null}")
            // Order matters: success needs all three conditions. If the user backs out with no
            // data, rc stays MIN_VALUE and the last branch runs. A cancel (rc 1) reports without
            // restoring, while any other nonzero code also triggers restore.
            when {
                result.resultCode == Activity.RESULT_OK && rc == 0 && json != null ->
                    deliver(json)
                rc == 1 ->
                    error("پرداخت توسط شما لغو شد.")
                rc == 7 -> {
                    error("این خرید قبلاً انجام شده؛ در حال بازیابی...")
                    restore()
                }
                rc != Int.MIN_VALUE && rc != 0 -> {
                    error(codeMessage(rc))
                    restore()
                }
                else -> {
                    // Closed without a usable result code or purchase data.
                    error(
                        "صفحه‌ی پرداخت مایکت بدون نتیجه بسته شد. اگر مبلغ کم شده، " +
                            "چند لحظه صبر کن؛ خرید خودکار بازیابی می‌شود. (کد ${result.resultCode})"
                    )
                    restore()
                }
            }
        }
        try {
            launcher.launch(
                IntentSenderRequest.Builder(pi.intentSender)
                    .setFillInIntent(Intent())
                    .build()
            )
        } catch (e: Exception) {
            Log.e(TAG, "launch failed", e)
            // A failed launch never fires the callback, so the registration is released here.
            launcher.unregister()
            error("باز کردن صفحه‌ی پرداخت ناموفق بود: " + (e.message ?: e.javaClass.simpleName))
        }
    }

    /** Consumes a purchase so the SKU can be bought again. */
    @JavascriptInterface
    fun consume(purchaseToken: String) {
        activity.runOnUiThread {
            withService {
                Thread {
                    try {
                        // The result code is only logged, and the page receives no callback either
                        // way.
                        val rc = service!!.consumePurchase(3, activity.packageName, purchaseToken)
                        Log.i(TAG, "consume rc=$rc")
                    } catch (e: Exception) {
                        Log.w(TAG, "consume failed", e)
                    }
                }.start()
            }
        }
    }

    // ---- Restore owned purchases ----

    @JavascriptInterface
    fun restore() {
        activity.runOnUiThread {
            withService {
                Thread {
                    try {
                        val b = service!!.getPurchases(3, activity.packageName, "inapp", null)
                        // A nonzero response or an absent list ends the restore silently.
                        if (b.getInt("RESPONSE_CODE", -1) != 0) return@Thread
                        val list = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST") ?: return@Thread
                        Log.i(TAG, "restore found ${list.size}")
                        // Each entry goes through deliver, which skips purchases that are not
                        // completed, so the page may receive purchases it has already seen.
                        for (json in list) deliver(json)
                    } catch (e: Exception) {
                        Log.w(TAG, "restore failed", e)
                    }
                }.start()
            }
        }
    }

    /**
     * Unbinds only when a service is held and swallows any error from unbindService.
     */
    fun disconnect() {
        try { if (service != null) activity.unbindService(conn) } catch (_: Exception) {}
        service = null
    }
}
