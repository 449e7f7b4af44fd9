package com.allabex.game.runetek5.graphics.modern.texture

/**
 * Texture memory statistics.
 */
data class TextureStats(
    val textureCount: Int,
    val estimatedMemoryBytes: Long
)
