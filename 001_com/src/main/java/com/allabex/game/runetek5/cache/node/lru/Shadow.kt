package com.allabex.game.runetek5.cache.node.lru

/**
 * A shadow footprint cast on the ground: a sizeX by sizeZ grid of shade values placed at
 * (startX, startZ) relative to the caster. Ground shadow maps add the shade values in.
 */
open class Shadow(sizeX: Int, sizeZ: Int) : CacheableNode() {
    @JvmField
    var sizeX: Int = sizeX

    @JvmField
    var sizeZ: Int = sizeZ

    @JvmField
    var startX: Int = 0

    @JvmField
    var startZ: Int = 0

    @JvmField
    var shade: ByteArray = ByteArray(sizeX * sizeZ)

    /** True when the shade grid is large enough to be reused for that size. */
    fun fitsDimension(sizeX: Int, sizeZ: Int): Boolean = shade.size >= sizeX * sizeZ

    fun setDimension(sizeX: Int, sizeZ: Int, startX: Int, startZ: Int) {
        this.sizeX = sizeX
        this.sizeZ = sizeZ
        this.startX = startX
        this.startZ = startZ
        // The grid only grows. A smaller size reuses the larger array, so shade.size can exceed
        // sizeX * sizeZ and old values stay until reset.
        if (shade.size < sizeX * sizeZ) {
            shade = ByteArray(sizeX * sizeZ)
        }
    }

    /** Clears every shade value. */
    fun reset() {
        java.util.Arrays.fill(shade, 0.toByte())
    }

    /**
     * Marks the cells covered by the triangle A, B, C (grid coordinates) as shaded, clipped to
     * the grid.
     */
    fun fillTriangle(xC: Int, xA: Int, zA: Int, xB: Int, zC: Int, zB: Int) {
        // Rows are clamped to the grid. A triangle wholly above or below the grid gives minZ >
        // maxZ, and no row is visited.
        val minZ = maxOf(minOf(zA, zB, zC), 0)
        val maxZ = minOf(maxOf(zA, zB, zC), sizeZ - 1)
        for (z in minZ..maxZ) {
            var left = Int.MAX_VALUE
            var right = Int.MIN_VALUE
            // Intersects the row with each edge to find the covered span.
            val xs = intArrayOf(xA, xB, xC)
            val zs = intArrayOf(zA, zB, zC)
            for (i in 0 until 3) {
                val x0 = xs[i]
                val z0 = zs[i]
                val x1 = xs[(i + 1) % 3]
                val z1 = zs[(i + 1) % 3]
                // An edge that does not span this row adds nothing to the span.
                if (z < minOf(z0, z1) || z > maxOf(z0, z1)) continue
                // A flat edge covers both of its ends. Handling it apart also avoids dividing by
                // zero at the next step.
                if (z0 == z1) {
                    left = minOf(left, x0, x1)
                    right = maxOf(right, x0, x1)
                } else {
                    // Integer division truncates toward zero. With x0 = 0, x1 = 4, z0 = 0, z1 = 3
                    // and z = 1, x is 4 / 3 = 1.
                    val x = x0 + (x1 - x0) * (z - z0) / (z1 - z0)
                    left = minOf(left, x)
                    right = maxOf(right, x)
                }
            }
            // No edge reached this row, so left is still Int.MAX_VALUE.
            if (left > right) continue
            val from = maxOf(left, 0)
            val to = minOf(right, sizeX - 1)
            for (x in from..to) {
                // The grid is row-major with a stride of sizeX, not shade.size.
                shade[z * sizeX + x] = 1
            }
        }
    }
}
