package com.obravik

import android.content.Context
import com.obravik.app.R

/** Formats a heading as whole degrees and side of the world, e.g. "225° SW". */
class SOTWFormatter(context: Context) {
    private val sides = intArrayOf(R.string.sotw_north, R.string.sotw_northeast, R.string.sotw_east,
            R.string.sotw_southeast, R.string.sotw_south, R.string.sotw_southwest, R.string.sotw_west,
            R.string.sotw_northwest).map { context.getString(it) }

    /** Each side covers 45 degrees centred on its direction: N is 337.5 until 22.5. */
    fun format(azimuth: Float): String = "${azimuth.toInt()}° " + sides[((azimuth + 22.5f) / 45).toInt() % 8]
}
