/*
 * Draws a 270° arc that turns once a second, timed from the uptime clock; each onDraw requests the
 * next frame while the view is attached, so it keeps spinning with no outside calls.
 */
package com.obravik.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View

/** A spinning arc, one turn a second, redrawn for as long as it is attached. */
class ProgressWheel(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 4 * resources.displayMetrics.density
    }
    private val oval = RectF()

    fun setBarColor(color: Int) {
        paint.color = color
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val inset = paint.strokeWidth / 2
        oval.set(inset, inset, width - inset, height - inset)
        // uptime % 1000 gives 0 to 999 ms, and times 0.36 that gives 0 to 359.64°; at 250 ms the
        // arc starts at 90°.
        val angle = SystemClock.uptimeMillis() % 1000 * 0.36f
        canvas.drawArc(oval, angle, 270f, false, paint)
        if (isAttachedToWindow) postInvalidateOnAnimation()
    }
}
