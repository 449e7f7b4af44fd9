package com.allabex.game.runetek5.graphics.modern.framebuffer

/**
 * Texture filtering mode
 */
enum class FilterType {
    /**
     * Maps to GL_LINEAR for both minification and magnification.
     */
    LINEAR,
    /**
     * Maps to GL_NEAREST for both minification and magnification.
     */
    NEAREST
}
