/*
 * Sends screen views, plus the no-ads purchase and rate events, to Firebase Analytics.
 */
package com.obravik.utils

import android.app.Activity
import android.os.Bundle
import com.obravik.CoreApplication

object AnalyticsUtils {
    /**
     * A getter, so each call reads whatever instance CoreApplication holds at that moment.
     */
    private val analytics get() = CoreApplication.instance.firebaseAnalytics

    fun trackScreen(activity: Activity, name: String) {
        analytics.setCurrentScreen(activity, name, null)
    }

    fun purchaseNoADSEvent(sku: String) {
        analytics.logEvent("purchase_no_ads", Bundle().apply { putString("sku", sku) })
    }

    fun rateEvent(value: Boolean) {
        analytics.logEvent("rate", Bundle().apply { putBoolean("value", value) })
    }
}
