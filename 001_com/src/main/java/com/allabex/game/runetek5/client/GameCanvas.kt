package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.client.features.ClientFeatures
import java.awt.Canvas
import java.awt.Component
import java.awt.Graphics
import kotlin.jvm.JvmField

/**
 * Wraps up the engine component for placement on an [Canvas] object.
 */
class GameCanvas(@JvmField val compont: Component) : Canvas() {

    /**
     * Passes the update on to the engine component.
     */
    override fun update(graphics: Graphics) {
        // Every AWT update is forwarded without clearing the canvas.
        compont.update(graphics)
    }

    /**
     * Paint passes the graphics instance onto the engine component to draw.
     */
    override fun paint(graphics: Graphics) {
        // Painting is left to the wrapped component.
        compont.paint(graphics)
    }

    /** Sizes the canvas in game pixels, which the client's scale (`--scale`) enlarges on screen. */
    override fun setSize(width: Int, height: Int) = super.setSize(ClientFeatures.scale(width), ClientFeatures.scale(height))
}
