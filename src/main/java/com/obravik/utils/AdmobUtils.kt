package com.obravik.utils

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.obravik.CoreApplication

object AdmobUtils {
    /** An ad request; non-personalised (npa=1) when the user chose so in the consent form. */
    fun createAdRequest(): AdRequest {
        val builder = AdRequest.Builder()
        if (CoreApplication.instance.NON_PERSONALIZED) {
            builder.addNetworkExtrasBundle(AdMobAdapter::class.java, Bundle().apply { putString("npa", "1") })
        }
        return builder.build()
    }
}
