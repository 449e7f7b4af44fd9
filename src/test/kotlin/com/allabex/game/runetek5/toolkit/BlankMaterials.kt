/*
 * Answers every material request with blanks: pixel arrays are zero-filled at width times height,
 * the count is 0, and getMaterial always throws NoSuchElementException.
 */
package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialType

/** Blank materials: the toolkits are made with a provider, as the client's start has one. */
object BlankMaterials : MaterialProvider {
    override fun getPixels(materialId: Int, brightness: Float, width: Int, height: Int, readReversed: Boolean) = IntArray(width * height)
    override fun getPixelsArgb(materialId: Int, width: Int, height: Int) = IntArray(width * height)
    override fun getSize() = 0
    override fun getMaterial(materialId: Int): MaterialType = throw NoSuchElementException()
    override fun getPixelsHdr(materialId: Int, width: Int, height: Int) = FloatArray(width * height)
    /**
     * Every id reports cached, so nothing waits on a material load.
     */
    override fun isCached(materialId: Int) = true
    override fun cycle() = Unit
}
