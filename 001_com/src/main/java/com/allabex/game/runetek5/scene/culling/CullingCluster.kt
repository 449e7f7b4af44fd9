package com.allabex.game.runetek5.scene.culling

import com.allabex.game.runetek5.scene.Scene

/**
 * An occluder quad: four corners (x, draw height, z) in scene units, in order around the quad.
 * [type] says how it lies: 1 a wall in an x plane, 2 a wall in a z plane, 4 a flat ground
 * area, 8 and 16 the two diagonal walls. The tile bounds are kept for the frustum test and the
 * projected corners are filled each frame by [Culling.calculateProjection].
 */
class CullingCluster(
    scene: Scene,
    @JvmField val type: Int,
    @JvmField val plane: Int,
    x0: Int, x1: Int, x2: Int, x3: Int,
    h0: Int, h1: Int, h2: Int, h3: Int,
    z0: Int, z1: Int, z2: Int, z3: Int,
) {
    /**
     * Corner i is (tileCullingsX[i], drawHeights[i], tileCullingsZ[i]), so the three arrays must
     * keep the same corner order.
     */
    @JvmField val tileCullingsX = intArrayOf(x0, x1, x2, x3)
    @JvmField val drawHeights = intArrayOf(h0, h1, h2, h3)
    @JvmField val tileCullingsZ = intArrayOf(z0, z1, z2, z3)

    @JvmField val projectionX = ShortArray(4)
    @JvmField val projectionY = ShortArray(4)
    @JvmField val projectionZ = ShortArray(4)

    /** Tile bounds of the quad, inclusive. */
    @JvmField val startX: Int = minOf(minOf(x0, x1), minOf(x2, x3)) shr scene.tileUnits
    @JvmField val endX: Int = maxOf(maxOf(x0, x1), maxOf(x2, x3)) shr scene.tileUnits
    @JvmField val startY: Int = minOf(minOf(z0, z1), minOf(z2, z3)) shr scene.tileUnits
    @JvmField val endY: Int = maxOf(maxOf(z0, z1), maxOf(z2, z3)) shr scene.tileUnits
}
