package com.obravik.utils

/** Outcome of a billing operation: the store's response code (0 is success) and a message. */
class IabResult(val response: Int, val message: String) {
    val isSuccess get() = response == 0
    val isFailure get() = !isSuccess

    override fun toString() = message
}
