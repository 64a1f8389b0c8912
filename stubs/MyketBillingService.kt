/*
 * Under Robolectric, serves an IInAppBillingService.Stub to bindService, with owned purchases kept
 * only in an in-memory map that tests fill; unlike a real store, nothing is ever charged, pay
 * closes the screen canceled, and answers go straight into the activity's result registry under
 * the last intent sender request.
 */
package org.sylevio.app

// Stand-in for the Myket app, which can't be had here: its in-app billing
// service (API 3) and its payment screen, served to bindService under
// Robolectric. Nobody pays here: the screen answers unpaid.

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import com.android.vending.billing.IInAppBillingService
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

open class MyketBillingService(private val app: Application, vararg onSale: String) : IInAppBillingService.Stub() {

    val TAG = "MyketStandIn"

    private val onSale = onSale.toList()

    // Purchase JSON by purchaseToken; empty, since nobody pays here.
    val owned = LinkedHashMap<String, String>()

    // The SKU whose payment screen opened last.
    var buying: String? = null

    /** Serves this service to bindService as the installed Myket app would. */
    fun install() {
        val intent = Intent("ir.mservices.market.InAppBillingService.BIND").setPackage("ir.mservices.market")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName("ir.mservices.market", "InAppBillingService"), this
        )
    }

    override fun isBillingSupported(apiVersion: Int, packageName: String, type: String): Int =
        if (apiVersion >= 3 && type == "inapp") 0 else 3

    override fun getSkuDetails(apiVersion: Int, packageName: String, type: String, skusBundle: Bundle): Bundle {
        val list = ArrayList<String>()
        for (sku in skusBundle.getStringArrayList("ITEM_ID_LIST").orEmpty()) {
            if (sku in onSale) list.add(JSONObject().put("productId", sku).put("type", type).toString())
        }
        return Bundle().apply { putInt("RESPONSE_CODE", 0); putStringArrayList("DETAILS_LIST", list) }
    }

    override fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?): Bundle {
        val b = Bundle()
        when {
            sku !in onSale -> b.putInt("RESPONSE_CODE", 4)
            owned.values.any { JSONObject(it).optString("productId") == sku } -> b.putInt("RESPONSE_CODE", 7)
            else -> {
                buying = sku
                val screen = Intent("ir.mservices.market.PAY").putExtra("sku", sku)
                b.putInt("RESPONSE_CODE", 0)
                b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0, screen, PendingIntent.FLAG_IMMUTABLE))
            }
        }
        Log.i(TAG, "getBuyIntent sku=$sku rc=${b.getInt("RESPONSE_CODE")}")
        return b
    }

    override fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?): Bundle =
        Bundle().apply {
            putInt("RESPONSE_CODE", 0)
            putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(owned.values))
        }

    override fun consumePurchase(apiVersion: Int, packageName: String, purchaseToken: String): Int =
        if (owned.remove(purchaseToken) != null) 0 else 8

    /** The payment screen, closed unpaid. */
    open fun pay(activity: ComponentActivity) =
        answer(activity, Activity.RESULT_CANCELED, Intent().putExtra("RESPONSE_CODE", 1))

    /** Hands the screen's answer to the request that opened it. */
    fun answer(activity: ComponentActivity, resultCode: Int, data: Intent?) {
        val request = shadowOf(activity).lastIntentSenderRequest
        activity.activityResultRegistry.dispatchResult(request.requestCode, resultCode, data)
    }
}
