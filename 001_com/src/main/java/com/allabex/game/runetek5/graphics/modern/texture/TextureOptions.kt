package com.allabex.game.runetek5.graphics.modern.texture

/**
 * Configuration options for texture loading.
 */
data class TextureOptions(
    val filtering: FilterMode = FilterMode.LINEAR,
    val wrapMode: WrapMode = WrapMode.REPEAT,
    val generateMipmaps: Boolean = true
)
