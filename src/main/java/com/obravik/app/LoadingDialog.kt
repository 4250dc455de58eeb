/*
 * Wraps a Dialog styled with LoadingTheme whose content is the custom_progress_dialog layout and
 * its progress wheel. The init block builds the dialog, dims it at 0.8 and stops outside touches
 * from cancelling it. After that, show, hide and cancel control the dialog, and setColor recolors
 * the wheel.
 */
package com.obravik.app

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager

class LoadingDialog(private val mActivity: Activity) {
    val dialog: Dialog
    val progressWheel: ProgressWheel
    fun setCanceledOnTouchOutside(canceledOnTouchOutside: Boolean) {
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside)
    }

    fun setColor(color: Int) {
        progressWheel.setBarColor(color)
    }

    /**
     * Centers the window and sets the dim-behind flag; dim is written to the window attributes,
     * 0.8 by default from init.
     */
    fun setDim(dim: Float) {
        val window = dialog.window
        window!!.setGravity(Gravity.CENTER)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
        window.setFlags(
            WindowManager.LayoutParams.FLAG_DIM_BEHIND,
            WindowManager.LayoutParams.FLAG_DIM_BEHIND
        )
        val params = window.attributes
        params.dimAmount = dim
    }

    fun show() {
        // Showing is skipped once the activity is finishing, and any exception from show is
        // swallowed so callers never see it.
        try {
            if (!mActivity.isFinishing) {
                dialog.show()
            }
        } catch (e: Exception) {
        }
    }

    fun isShowing(): Boolean {
        return dialog.isShowing
    }

    fun hide() {
        dialog.dismiss()
    }

    fun cancel() {
        if (dialog.isShowing) {
            try {
                dialog.cancel()
            } catch (e: Exception) {
            }
        }
    }

    init {
        dialog = Dialog(mActivity, R.style.LoadingTheme)
        val inflater = LayoutInflater.from(mActivity)
        val view = inflater.inflate(R.layout.custom_progress_dialog, null)
        progressWheel = view.findViewById<ProgressWheel>(R.id.pwProgress)
        setDim(0.8f)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(view)
    }
}
