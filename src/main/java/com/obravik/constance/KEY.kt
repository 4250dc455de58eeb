package com.obravik.constance

import android.Manifest

object KEY {
    /** Donation product ids, for donate buttons 1 to 3. */
    val SKU = arrayOf("donate_small", "donate_medium", "donate_large")

    /** Runtime permissions the app needs: saving the capture to the gallery. */
    val PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
}
