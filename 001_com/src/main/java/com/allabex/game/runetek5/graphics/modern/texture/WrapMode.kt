package com.allabex.game.runetek5.graphics.modern.texture

/**
 * Texture wrap modes.
 */
enum class WrapMode {
    /**
     * Maps to GL_REPEAT on both S and T.
     */
    REPEAT,  // Repeat texture
    /**
     * Maps to GL_CLAMP_TO_EDGE; render textures always use this.
     */
    CLAMP    // Clamp to edge
}
