package com.allabex.game.runetek5.config.material

import kotlin.jvm.JvmField

/**
 * How a texture id is drawn: its look (brightness, alpha, colour), its effect and how it blends,
 * scrolls, repeats and is filtered. MaterialTypeList fills every field from the material table.
 */
class MaterialType {
    @JvmField
    var detailsOnly: Boolean = false

    @JvmField
    var isSmall: Boolean = false

    @JvmField
    var skipTriangles: Boolean = false

    @JvmField
    var brightness: Int = 0

    @JvmField
    var alpha: Int = 0

    @JvmField
    var effectId: Int = 0

    @JvmField
    var effectParam1: Int = 0

    @JvmField
    var effectParam2: Int = 0

    @JvmField
    var effectCombiner: Int = 0

    /**
     * This is a Short, so the colour is held in 16 bits. Values above 32767 read back negative
     * unless masked with 0xFFFF.
     */
    @JvmField
    var colorHsl: Short = 0

    /**
     * Texture scroll per cycle along u and v.
     */
    @JvmField
    var textureSpeedU: Int = 0

    @JvmField
    var textureSpeedV: Int = 0

    @JvmField
    var aBool2087: Boolean = false

    @JvmField
    var isBrickTile: Boolean = false

    @JvmField
    var mipmapping: Int = 0

    @JvmField
    var repeatS: Boolean = false

    @JvmField
    var repeatT: Boolean = false

    @JvmField
    var hdr: Boolean = false

    @JvmField
    var combineMode: Int = 0
}
