package com.allabex.game.runetek5.graphics.font

/**
 * Factory interface for creating platform-specific font renderers.
 */
fun interface FontProvider {
    /**
     * Creates a font renderer from the given font data and metrics.
     */
    public fun createFontRenderer(fontData: ByteArray, fontMetrics: FontMetrics, monospaced: Boolean): Any
}
