package com.allabex.game.runetek5.graphics

import com.allabex.game.runetek5.config.material.texture.TextureRaster

/**
 * The texture operation raster's size and coordinate table under the names some texture
 * operations read them by; they are TextureRaster's.
 */
object EnvironmentLight {
    /** The width of the raster the texture operations fill. */
    @JvmStatic
    val textureOpWidth: Int
        get() = TextureRaster.currentWidth

    /** The horizontal texture coordinate of each raster column. */
    @JvmStatic
    val horizontalTable: IntArray?
        get() = TextureRaster.horizontalTable
}
