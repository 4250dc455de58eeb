package com.obravik.utils

import org.json.JSONObject

/** A purchase as the store reports it: its JSON (parsed here) and the store's signature of it. */
class Purchase(val originalJson: String, val signature: String) {
    private val o = JSONObject(originalJson)
    val sku: String = o.optString("productId")
    val developerPayload: String = o.optString("developerPayload")

    override fun toString() = "Purchase($originalJson)"
}
