package com.allabex.game.runetek5.client.features

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Per-frame draw call and triangle counters, with the previous frame's totals kept for display.
 */
object RenderStats {

    /**
     * Counts for the frame in progress. They are zeroed at frameEnded, so read lastDrawCalls and
     * lastTriangles for a full frame's totals.
     */
    @JvmField var drawCalls = 0
    @JvmField var triangles = 0
    @JvmField var lastDrawCalls = 0
    @JvmField var lastTriangles = 0
    /** Which kind of primitive the current draws belong to; indexes [categoryDrawCalls]. */
    @JvmField var category = CATEGORY_OTHER

    /** Draw calls recorded for each [category], reset at [frameEnded]. */
    @JvmField val categoryDrawCalls = IntArray(3)
    /**
     * Copy of categoryDrawCalls taken at frameEnded. Its indexes match the CATEGORY_ constants.
     */
    @JvmField val lastCategoryDrawCalls = IntArray(3)

    /**
     * Not reset by frameEnded, so it keeps growing across frames.
     */
    @JvmField var chunkRebuilds = 0
    /** -1 until measured. */
    @JvmField var lastRegionUploadMs = -1
    /** -1 until measured. */
    @JvmField var lastRegionBuildMs = -1

    /**
     * Call once at the end of each frame. Each counter is copied to its last* field before being
     * zeroed, so swapping those steps would publish zeros.
     */
    @JvmStatic
    fun frameEnded() {
        for (i in categoryDrawCalls.indices) {
            lastCategoryDrawCalls[i] = categoryDrawCalls[i]
            categoryDrawCalls[i] = 0
        }
        lastDrawCalls = drawCalls
        lastTriangles = triangles
        drawCalls = 0
        triangles = 0
    }

    const val CATEGORY_OTHER = 0
    const val CATEGORY_MODEL = 1
    const val CATEGORY_GROUND = 2
}
