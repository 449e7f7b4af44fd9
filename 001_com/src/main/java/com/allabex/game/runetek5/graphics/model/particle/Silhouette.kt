/*
 * Holds a world-space bounding box and a squared horizontal radius, and answers whether a point
 * lies inside both. The constructor and set store the same values: an absolute position, its
 * model-relative min/max extents shifted by that position, and the square of size2d. The companion
 * helpers read these numbers from a Model, so one instance can be refilled each frame instead of
 * allocating a new one.
 */
package com.allabex.game.runetek5.graphics.model.particle

import com.allabex.game.runetek5.graphics.model.Model

class Silhouette {

    @JvmField var absX: Int = 0
    @JvmField var absY: Int = 0
    @JvmField var absZ: Int = 0
    @JvmField var size3d: Int = 0
    @JvmField var minX: Int = 0
    @JvmField var maxX: Int = 0
    @JvmField var minY: Int = 0
    @JvmField var maxY: Int = 0
    @JvmField var minZ: Int = 0
    @JvmField var maxZ: Int = 0

    constructor(
        absX: Int,
        absY: Int,
        absZ: Int,
        size2d: Int,
        minX: Int,
        maxX: Int,
        minY: Int,
        maxY: Int,
        minZ: Int,
        maxZ: Int
    ) {
        this.absX = absX
        this.absY = absY
        this.absZ = absZ
        // Stored squared so testIntersection can compare squared distances without a square root;
        // for example, size2d 10 gives 100.
        this.size3d = size2d * size2d

        this.minX = this.absX + minX
        this.maxX = this.absX + maxX
        this.minY = this.absY + minY
        this.maxY = this.absY + maxY
        this.minZ = this.absZ + minZ
        this.maxZ = this.absZ + maxZ
    }

    fun set(
        absX: Int,
        absY: Int,
        absZ: Int,
        size2d: Int,
        minX: Int,
        maxX: Int,
        minY: Int,
        maxY: Int,
        minZ: Int,
        maxZ: Int
    ) {
        // Same arithmetic as the constructor, so a reused instance ends up equal to a newly built
        // one.
        this.absX = absX
        this.absY = absY
        this.absZ = absZ
        this.size3d = size2d * size2d

        this.minX = this.absX + minX
        this.maxX = this.absX + maxX
        this.minY = this.absY + minY
        this.maxY = this.absY + maxY
        this.minZ = this.absZ + minZ
        this.maxZ = this.absZ + maxZ
    }

    /**
     * The box test comes first and is inclusive at both ends; only points inside the box reach the
     * circle test.
     */
    fun testIntersection(posX: Int, posY: Int, posZ: Int): Boolean {
        if (posX < minX || posX > maxX) return false
        if (posY < minY || posY > maxY) return false
        if (posZ < minZ || posZ > maxZ) return false

        val sizex = posX - absX
        val sizez = posZ - absZ
        // Only X and Z count here, so the shape is a vertical cylinder clipped by the box. The
        // test is strict: with absX=absZ=0 and size3d=100, a point at (6, y, 8) gives 36+64=100
        // and returns false.
        return sizex * sizex + sizez * sizez < size3d
    }

    companion object {
        @JvmStatic
        fun set(silhouette: Silhouette, x: Int, y: Int, z: Int, model: Model?) {
            // When model is null the silhouette is left unchanged.
            model?.let {
                silhouette.set(
                    x, y, z, it.size2d, it.minX, it.maxX,
                    it.minY, it.maxY, it.minZ, it.maxZ
                )
            }
        }

        @JvmStatic
        fun generate(x: Int, y: Int, z: Int, model: Model?): Silhouette? {
            // Unlike set, a null model gives no object at all.
            if (model == null) return null
            return Silhouette(
                x, y, z, model.size2d, model.minX, model.maxX,
                model.minY, model.maxY, model.minZ, model.maxZ
            )
        }
    }
}
