/*
 * Turns raw font bytes into a font renderer. It loads the bytes as sprite data and passes them,
 * with the metrics and the monospaced flag, to the toolkit that Renderers marks active.
 */
package com.allabex.game.runetek5.graphics.font

import com.allabex.game.runetek5.graphics.SpriteDataProvider
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.AbstractToolkit

/**
 * An implementation of [FontProvider] which creates font renderers using the
 * active toolkit.
 */
public class BasicFontProvider : FontProvider {
    override fun createFontRenderer(fontData: ByteArray, fontMetrics: FontMetrics, monospaced: Boolean): Any {
        // The `!!` throws if no toolkit is active yet, so a toolkit must be set before any font
        // renderer is requested.
        val activeToolkit: AbstractToolkit = Renderers.activeToolkit!!
        return activeToolkit.createFontRenderer(fontMetrics, SpriteDataProvider.load(fontData), monospaced)
    }
}
