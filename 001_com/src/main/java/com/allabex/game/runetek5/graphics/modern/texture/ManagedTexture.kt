package com.allabex.game.runetek5.graphics.modern.texture

/** A texture handle with its GL id, size and flags. */
data class ManagedTexture(
    val handle: Int,
    val glId: Int,
    val width: Int,
    val height: Int,
    val hasMipmaps: Boolean = false,
    val isRenderTarget: Boolean = false,
    val isExternal: Boolean = false,
)
