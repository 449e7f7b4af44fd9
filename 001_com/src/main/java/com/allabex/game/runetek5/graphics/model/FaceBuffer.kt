package com.allabex.game.runetek5.graphics.model

/**
 * Screen-space triangles collected from projected models: [count] faces, each as three (x, y)
 * points, six ints per face, in [points]. The array grows as faces are added and is kept between
 * uses.
 */
class FaceBuffer {
    @JvmField
    var points: IntArray = IntArray(6 * 64)

    @JvmField
    var count: Int = 0

    /** Forgets the faces; the storage is kept. */
    fun clear() {
        // Old values past count remain and are overwritten by later adds.
        count = 0
    }

    fun add(x0: Int, y0: Int, x1: Int, y1: Int, x2: Int, y2: Int) {
        val start = count * 6
        // Doubles from room for 64 faces and never shrinks; the copy replaces points, so
        // references held to the old array go stale.
        if (start + 6 > points.size) {
            points = points.copyOf(points.size * 2)
        }
        points[start] = x0
        points[start + 1] = y0
        points[start + 2] = x1
        points[start + 3] = y1
        points[start + 4] = x2
        points[start + 5] = y2
        count++
    }
}
