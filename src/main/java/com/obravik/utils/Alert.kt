/*
 * Wraps Toast and AlertDialog for one-line messages: toast shows text briefly, while show and
 * showWithOK build a titled dialog whose single button uses the platform's OK label.
 */
package com.obravik.utils

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

object Alert {
    fun toast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }

    fun show(activity: Activity, title: String, message: String) = showWithOK(activity, title, message, null)

    /** A dialog whose OK button runs listener (or just closes it when null). */
    fun showWithOK(activity: Activity, title: String, message: String, listener: DialogInterface.OnClickListener?) {
        // The builder takes the activity rather than a plain context, since an AlertDialog needs
        // an activity window to show in.
        AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .show()
    }
}
