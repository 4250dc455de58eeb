/*
 * Handles the result of one purchase that buyPremium started for a given SKU. It stops if the
 * activity's helper has been disposed or the purchase failed, and shows an error alert when
 * CoreApplication rejects the developer payload. When the bought SKU matches the requested one, it
 * logs an analytics event and shows a success dialog whose confirmation relaunches the app from
 * its launcher activity.
 */
package com.obravik.app

import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import com.obravik.CoreApplication
import com.obravik.utils.Alert
import com.obravik.utils.AnalyticsUtils
import com.obravik.utils.IabHelper
import com.obravik.utils.IabResult
import com.obravik.utils.Purchase

class PurchaseFinishedListener(
    private val activity: BaseActivity,
    private val sku: String
) : IabHelper.OnIabPurchaseFinishedListener {
    override fun onIabPurchaseFinished(
        result: IabResult?,
        purchase: Purchase?
    ) {
        Log.d(activity.TAG, "Purchase finished: $result, purchase: $purchase")

        // if we were disposed of in the meantime, quit.
        if (activity.mHelper == null) return

        // A failed result returns silently, with no alert shown.
        if (result!!.isFailure) {
            return
        }
        if (!CoreApplication.instance.verifyDeveloperPayload(purchase)) {
            val title = activity.getString(R.string.purchase_title)
            val message = activity.getString(R.string.purchase_unsuccess)
            Alert.show(activity, title, message)
        } else {
            Log.d(activity.TAG, "Purchase successful.")
            // A verified purchase for a different SKU is accepted without any message.
            if (purchase!!.sku == sku) {
                // bought the premium upgrade!
                AnalyticsUtils.purchaseNoADSEvent(sku)
                Log.d(activity.TAG, "Purchase is premium upgrade. Congratulating user.")
                val title = activity.getString(R.string.purchase_title)
                val message = activity.getString(R.string.purchase_success)
                Alert.showWithOK(activity, title, message,
                    DialogInterface.OnClickListener { _, _ ->
                        val launchIntent = activity.baseContext.packageManager
                            .getLaunchIntentForPackage(activity.baseContext.packageName)!!
                        // CLEAR_TOP with NEW_TASK restarts from the launcher activity, and
                        // finishing this activity removes it, so the screens load again from the
                        // start.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(launchIntent)
                        activity.finish()
                    })
            }
        }
    }

}
