package com.allabex.game.runetek5.scene.culling

/**
 * A small software depth buffer at a third of the viewport size ([Culling.depthBuffer]).
 * In [state] 1 occluder triangles are rasterized into it, keeping the nearest depth; in state 2
 * triangles are tested against it and reported culled when no pixel of them is in front.
 */
class FrustumCulling(@JvmField val culling: Culling) {

    @JvmField
    var state = 0

    /** Pixels written by occluders this frame. */
    @JvmField
    var depthWriteCount = 0

    /**
     * Rasterizes (state 1) or tests (state 2) the triangle with screen corners (xA, yA), (xB, yB),
     * (xC, yC) and depths zA, zB, zC. Returns true when the triangle is hidden; in write state
     * the result is false.
     */
    fun cull(yA: Int, yB: Int, yC: Int, xA: Int, xB: Int, xC: Int, zA: Int, zB: Int, zC: Int): Boolean {
        // With no buffer or an empty viewport nothing is written and nothing is reported culled.
        val buffer = culling.depthBuffer ?: return false
        val width = culling.oneThirdViewportWidth
        val height = culling.oneThirdViewportHeight
        if (width <= 0 || height <= 0) {
            return false
        }
        val writing = state == 1
        // Twice the signed area, in Long so products of large coordinates cannot overflow. Its
        // sign follows the winding, and the weights below divide by it, so either winding works.
        val area = (xB - xA).toLong() * (yC - yA) - (xC - xA).toLong() * (yB - yA)
        if (area == 0L) {
            // A degenerate triangle covers no pixels: it hides nothing and is hidden by nothing.
            return !writing
        }
        val minX = maxOf(0, minOf(xA, minOf(xB, xC)))
        val maxX = minOf(width - 1, maxOf(xA, maxOf(xB, xC)))
        val minY = maxOf(0, minOf(yA, minOf(yB, yC)))
        val maxY = minOf(height - 1, maxOf(yA, maxOf(yB, yC)))
        if (minX > maxX || minY > maxY) {
            // Entirely off screen.
            return !writing
        }
        val inverse = 1.0 / area
        for (y in minY..maxY) {
            var row = y * width + minX
            for (x in minX..maxX) {
                // Barycentric weights: each edge function over the full area. All three are
                // non-negative only inside the triangle or on an edge.
                val wA = ((xB - x).toLong() * (yC - y) - (xC - x).toLong() * (yB - y)) * inverse
                val wB = ((xC - x).toLong() * (yA - y) - (xA - x).toLong() * (yC - y)) * inverse
                val wC = 1.0 - wA - wB
                if (wA >= 0.0 && wB >= 0.0 && wC >= 0.0) {
                    // The interpolated depth is truncated to an Int. A smaller value is nearer, so
                    // the buffer keeps the minimum.
                    val depth = (wA * zA + wB * zB + wC * zC).toInt()
                    if (writing) {
                        if (depth < buffer[row]) {
                            buffer[row] = depth
                            depthWriteCount++
                        }
                    } else if (depth < buffer[row]) {
                        // One pixel in front is enough to keep the triangle, so the test stops at
                        // once. Equal depth counts as hidden.
                        return false
                    }
                }
                row++
            }
        }
        return !writing
    }
}
