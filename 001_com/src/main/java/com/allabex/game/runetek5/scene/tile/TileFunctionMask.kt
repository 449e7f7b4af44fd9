/*
 * Tile bit flags as powers of two; HAS_WATER_LIGHTING (7) combines the COMPLETELY_FLAT, HD_LIGHT
 * and TEXTURE_MOVEMENT bits.
 */
package com.allabex.game.runetek5.scene.tile

object TileFunctionMask {

    public const val COMPLETELY_FLAT = 1

    public const val HD_LIGHT = 2

    public const val TEXTURE_MOVEMENT = 4

    public const val HD_WATER = 8

    public const val HD_SHADING = 16

    public const val DISABLE_TEXTURES = 32

    public const val HAS_WATER_LIGHTING = 7
}
