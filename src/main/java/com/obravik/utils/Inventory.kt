/*
 * Keeps purchases in a map keyed by sku, so adding a second purchase with the same sku replaces
 * the first.
 */
package com.obravik.utils

/** The verified purchases owned, by sku. */
class Inventory {
    private val purchases = HashMap<String, Purchase>()

    fun hasPurchase(sku: String) = purchases.containsKey(sku)

    fun getPurchase(sku: String) = purchases[sku]

    fun add(purchase: Purchase) {
        purchases[purchase.sku] = purchase
    }
}
