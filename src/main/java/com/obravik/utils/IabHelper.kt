/*
 * Drives version 3 in-app billing through a bound IInAppBillingService. startSetup binds to the
 * store's billing service and reports once connected and checked. queryInventoryAsync, getPrices
 * and launchPurchaseFlow all use service, which is set only after setup succeeds. Queries and
 * purchase flows mark one running operation in asyncOp, and starting another throws until
 * flagEndAsync clears it. A purchase ends when the hosting activity hands its result to
 * handleActivityResult, matched by the stored requestCode; purchase data is accepted only when
 * verify passes.
 */
package com.obravik.utils

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Base64
import android.util.Log
import com.android.vending.billing.IInAppBillingService
import com.obravik.model.Product
import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * In-app billing (API v3) over the store's billing service. Every purchase must carry a signature
 * that verifies against [base64PublicKey]; with an empty or wrong key nothing verifies.
 */
class IabHelper(private val context: Context, private val base64PublicKey: String) {
    /**
     * Query reports are posted through this main-looper handler; disposeWhenFinished removes any
     * still pending.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var debug = false
    private var service: IInAppBillingService? = null
    private var connection: ServiceConnection? = null
    /**
     * Name of the operation in progress, or null when none is running.
     */
    private var asyncOp: String? = null
    /**
     * The code that handleActivityResult answers to; it is -1 until a purchase flow starts.
     */
    private var requestCode = -1
    private var purchaseListener: OnIabPurchaseFinishedListener? = null

    fun enableDebugLogging(enable: Boolean) {
        debug = enable
    }

    private fun log(msg: String) {
        if (debug) Log.d("IabHelper", msg)
    }

    /**
     * The listener hears once from onServiceConnected, or straight away with code 3 when binding
     * returns false or throws.
     */
    fun startSetup(listener: OnIabSetupFinishedListener) {
        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                val s = IInAppBillingService.Stub.asInterface(binder)
                val result = try {
                    // Only a zero response keeps the service; any other response leaves service
                    // null and reports code 3.
                    if (s.isBillingSupported(3, context.packageName, "inapp") == 0) {
                        service = s
                        IabResult(0, "Setup successful.")
                    } else IabResult(3, "Billing v3 not supported")
                } catch (e: Exception) {
                    // A failing remote call becomes -1001, and service stays null.
                    IabResult(-1001, "Error checking billing support: $e")
                }
                log("Setup: $result")
                listener.onIabSetupFinished(result)
            }

            // service is cleared while connection stays set, so disposeWhenFinished can still
            // unbind.
            override fun onServiceDisconnected(name: ComponentName?) {
                service = null
            }
        }
        // bindService throws on implicit service intents from Android 5 on, so the store package
        // is named; any throw is turned into false below.
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        val bound = try {
            context.bindService(intent, conn, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            false
        }
        // connection is kept only when bound, so disposeWhenFinished unbinds only a live binding.
        if (bound) connection = conn else listener.onIabSetupFinished(IabResult(3, "Billing service unavailable"))
    }

    /** Reads the owned purchases now; the result is reported on the main thread. */
    fun queryInventoryAsync(listener: QueryInventoryFinishedListener) {
        // Throws IabAsyncInProgressException before any work if another operation is running.
        flagStartAsync("refresh inventory")
        val inventory = Inventory()
        val result = try {
            // The store call runs on the caller's thread; only the report is deferred. With no
            // service, the !! throw is caught below as -1002.
            val b = service!!.getPurchases(3, context.packageName, "inapp", null)
            val code = b.getInt("RESPONSE_CODE")
            if (code == 0) {
                val data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").orEmpty()
                val sigs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").orEmpty()
                // Data and signature lists pair by index; an entry with no signature at its index,
                // or one that fails verify, is logged and left out, so the inventory holds only
                // verified purchases.
                data.forEachIndexed { i, json ->
                    val sig = sigs.getOrNull(i)
                    if (verify(json, sig)) inventory.add(Purchase(json, sig!!)) else log("Unverified purchase: $json")
                }
                IabResult(0, "Inventory refresh successful.")
            } else IabResult(code, "Error refreshing inventory")
        } catch (e: Exception) {
            IabResult(-1002, "Error refreshing inventory: $e")
        }
        // flagEndAsync runs inside the posted block, so the query counts as running until the
        // listener is called; a second query before then throws.
        handler.post {
            flagEndAsync()
            listener.onQueryInventoryFinished(result, inventory)
        }
    }

    /**
     * Returns id and store-formatted price for each listed sku, for example one
     * Product(donate_medium, $2.99) when only that sku is listed. A non-zero response gives an
     * empty list. The call is synchronous and not tracked by asyncOp, and remote or JSON
     * exceptions reach the caller.
     */
    fun getPrices(skus: ArrayList<String>): ArrayList<Product> {
        val products = ArrayList<Product>()
        val query = Bundle().apply { putStringArrayList("ITEM_ID_LIST", skus) }
        val b = service!!.getSkuDetails(3, context.packageName, "inapp", query)
        if (b.getInt("RESPONSE_CODE") == 0) b.getStringArrayList("DETAILS_LIST")?.forEach {
            val o = JSONObject(it)
            products.add(Product(o.getString("productId"), o.getString("price")))
        }
        return products
    }

    fun launchPurchaseFlow(
        activity: Activity, sku: String, requestCode: Int,
        listener: OnIabPurchaseFinishedListener, payload: String
    ) {
        flagStartAsync("launchPurchaseFlow")
        // Both are stored before the store screen opens, because the outcome returns later through
        // handleActivityResult.
        this.requestCode = requestCode
        purchaseListener = listener
        // Any exception, including a null service, becomes -1004.
        val code = try {
            val b = service!!.getBuyIntent(3, context.packageName, sku, "inapp", payload)
            b.getInt("RESPONSE_CODE").also {
                // Only response 0 launches the store screen from BUY_INTENT; its result comes back
                // to the activity under requestCode.
                if (it == 0) activity.startIntentSenderForResult(
                    b.getParcelable<PendingIntent>("BUY_INTENT")!!.intentSender, requestCode, Intent(), 0, 0, 0
                )
            }
        } catch (e: Exception) {
            -1004
        }
        // No activity result will follow a failure, so the operation ends here and the listener is
        // told at once with no purchase.
        if (code != 0) {
            flagEndAsync()
            listener.onIabPurchaseFinished(IabResult(code, "Unable to buy item $sku (response $code)"), null)
        }
    }

    /**
     * Returns false for other request codes, so the host can handle them itself; for a match it
     * always ends the operation and reports to purchaseListener.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != this.requestCode) return false
        flagEndAsync()
        // An absent RESPONSE_CODE extra reads as 0, the same as success.
        val code = data?.getIntExtra("RESPONSE_CODE", 0)
        val json = data?.getStringExtra("INAPP_PURCHASE_DATA")
        val sig = data?.getStringExtra("INAPP_DATA_SIGNATURE")
        var purchase: Purchase? = null
        // Checks run in order: no data gives -1002, not RESULT_OK gives -1005, a non-zero store
        // code is passed through, a failed signature gives -1003, and unparsable JSON gives -1002.
        // For example, RESULT_OK with code 0 and a signature that does not verify yields -1003.
        val result = when {
            data == null -> IabResult(-1002, "Null data in purchase result")
            resultCode != Activity.RESULT_OK -> IabResult(-1005, "Purchase canceled or failed")
            // code is non-null here because the data == null case has already been taken.
            code != 0 -> IabResult(code!!, "Problem purchasing item")
            !verify(json, sig) -> IabResult(-1003, "Signature verification failed")
            else -> try {
                // Purchase parses the JSON as it is built, so malformed data lands in the catch.
                purchase = Purchase(json!!, sig!!)
                IabResult(0, "Success")
            } catch (e: Exception) {
                IabResult(-1002, "Bad purchase data")
            }
        }
        log("Purchase result: $result")
        purchaseListener?.onIabPurchaseFinished(result, purchase)
        return true
    }

    fun disposeWhenFinished() {
        // Pending posts are dropped first, so no query report arrives after disposal.
        handler.removeCallbacksAndMessages(null)
        connection?.let { context.unbindService(it) }
        connection = null
        service = null
        purchaseListener = null
    }

    private fun flagStartAsync(op: String) {
        // Only one operation at a time: calling launchPurchaseFlow while a query's report is still
        // pending throws here.
        if (asyncOp != null) throw IabAsyncInProgressException("Can't start $op: $asyncOp is in progress")
        asyncOp = op
    }

    /**
     * Public, so code outside can end an operation too; queryInventoryAsync, launchPurchaseFlow
     * and handleActivityResult call it themselves.
     */
    fun flagEndAsync() {
        asyncOp = null
    }

    /** SHA1withRSA over [data] with the X.509 key; no key, no signature or any error: not verified. */
    private fun verify(data: String?, signature: String?): Boolean = try {
        // An empty key, null data or an empty signature returns false before any key is built.
        if (base64PublicKey.isEmpty() || data == null || signature.isNullOrEmpty()) false else {
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                // Kotlin's toByteArray encodes the JSON as UTF-8 before hashing.
                update(data.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        }
    } catch (e: Exception) {
        false
    }

    interface OnIabSetupFinishedListener {
        fun onIabSetupFinished(result: IabResult?)
    }

    /**
     * A fun interface, so a Kotlin lambda can stand in for it, unlike the other two listeners.
     */
    fun interface QueryInventoryFinishedListener {
        fun onQueryInventoryFinished(result: IabResult?, inventory: Inventory?)
    }

    interface OnIabPurchaseFinishedListener {
        fun onIabPurchaseFinished(result: IabResult?, purchase: Purchase?)
    }

    /**
     * Thrown from flagStartAsync outside any try, so it reaches whoever called queryInventoryAsync
     * or launchPurchaseFlow.
     */
    class IabAsyncInProgressException(message: String) : Exception(message)
}
