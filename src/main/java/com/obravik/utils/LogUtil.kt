/*
 * Writes debug, info and error lines to the Android log, all under the tag Compass.
 */
package com.obravik.utils

import android.util.Log

object LogUtil {
    private const val TAG = "Compass"

    fun d(message: String) {
        Log.d(TAG, message)
    }

    fun i(message: String) {
        Log.i(TAG, message)
    }

    fun e(message: String) {
        Log.e(TAG, message)
    }
}
