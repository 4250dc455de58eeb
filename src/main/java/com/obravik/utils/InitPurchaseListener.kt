/*
 * A callback with one no-argument method, onDone.
 */
package com.obravik.utils

interface InitPurchaseListener {
    fun onDone()
}
