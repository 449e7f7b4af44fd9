/*
 * Fills a polygon row by row inside a rectangle that toolkit.K writes into a shared buffer,
 * optionally narrowing each row by a per-row offset and width. Edges go into PolygonFiller, which
 * is stepped from clip[1] until advanceScanline(clip[3]) fails, and each remaining span goes to
 * toolkit.U.
 */
package com.allabex.game.runetek5.statics

import com.allabex.game.runetek5.PolygonFiller
import com.allabex.game.runetek5.graphics.Toolkit

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object WorldMapPolygonFill {
    @JvmStatic
    @OriginalMember(owner = "client!df", name = "a", descriptor = "(Lclient!ha;[IIII[I[I)V")
    fun fillPolygon(
        @OriginalArg(0) toolkit: Toolkit?,
        @OriginalArg(1) vertices: IntArray?,
        @OriginalArg(3) count: Int,
        @OriginalArg(4) colour: Int,
        @OriginalArg(5) lineOffsets: IntArray?,
        @OriginalArg(6) lineWidths: IntArray?,
    ) {
        val clip = clipScratch
        toolkit!!.K(clip)
        // A mask needs exactly one offset per row from clip[1] to clip[3]; lineWidths is not
        // checked but is indexed the same way.
        if (lineOffsets != null &&
            clip[3] - clip[1] != lineOffsets.size
        ) {
            throw IllegalStateException()
        }
        PolygonFiller.resetEdgeBuffer()
        PolygonFiller.addEdges(vertices, count)
        PolygonFiller.initializeScanline(clip[1])
        while (PolygonFiller.advanceScanline(clip[3])) {
            var startX = PolygonFiller.scanlineStartX
            var endX = PolygonFiller.scanlineEndX
            val scanlineY = PolygonFiller.scanlineY
            if (lineOffsets != null) {
                val line = scanlineY - clip[1]
                // Example: clip[0]=10, offset 5, width 20 clamps span 0..40 to 15..35.
                if (startX < clip[0] + lineOffsets[line]) {
                    startX = lineOffsets[line] + clip[0]
                }
                if (endX > clip[0] + lineOffsets[line] + lineWidths!![line]) {
                    endX = lineOffsets[line] + lineWidths[line] + clip[0]
                }
                // Spans the mask empties are skipped; without a mask this check does not run.
                if (endX - startX <= 0) {
                    continue
                }
            }
            toolkit.U(startX, scanlineY, endX - startX, colour, 1)
        }
    }

    // Reused clip-rectangle buffer; not safe for concurrent calls.
    private val clipScratch = IntArray(4)
}
