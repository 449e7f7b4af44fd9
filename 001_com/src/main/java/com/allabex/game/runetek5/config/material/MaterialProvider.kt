package com.allabex.game.runetek5.config.material

/**
 * Contract for looking up material definitions and rendering their textures at a requested size.
 */
interface MaterialProvider {
    fun getPixels(materialId: Int, brightness: Float, width: Int, height: Int, readReversed: Boolean): IntArray

    fun getPixelsArgb(materialId: Int, width: Int, height: Int): IntArray

    fun getSize(): Int

    fun getMaterial(materialId: Int): MaterialType

    fun getPixelsHdr(materialId: Int, width: Int, height: Int): FloatArray

    fun isCached(materialId: Int): Boolean

    /** Whether the material's texture can be rendered now (its files are loaded). */
    fun textureAvailable(materialId: Int): Boolean = isCached(materialId)

    fun cycle()
}
