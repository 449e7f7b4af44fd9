package com.allabex.game.runetek5

import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.jvm.JvmStatic

/** Reads a font's metrics from the font metrics archive; it is [FontMetrics.getFontMetrics]. */
public object FontMetricsLoader {
    /**
     * The argument order is the reverse of FontMetrics.getFontMetrics: font id first, archive
     * second.
     */
    @JvmStatic
    public fun getFontMetrics(fontId: Int, fontMetrics: Js5ResourceProvider?): FontMetrics? =
        FontMetrics.getFontMetrics(fontMetrics, fontId)
}
