package com.tencent.mm.ui

import android.content.Context

object WeUIResHelper {

    /** The dimension resource [dimenId] in pixels. */
    fun getDPSize(context: Context, dimenId: Int): Int {
        return context.resources.getDimensionPixelSize(dimenId)
    }

    /** [dp] in pixels at the display's density. */
    fun fromDPToPix(context: Context, dp: Int): Int {
        // Rounds to nearest: 3 dp at density 1.5 is 4.5, giving 5 px.
        return Math.round(dp * context.resources.displayMetrics.density)
    }
}
