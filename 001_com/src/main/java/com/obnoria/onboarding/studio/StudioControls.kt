package com.obnoria.onboarding.studio

import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.awt.image.BufferedImage

/**
 * Controls are created and updated on the Swing thread, while draw is called from the render path.
 */
internal interface StudioControls {
    /** True when this overlay draws itself into the game canvas. */
    val onCanvas: Boolean

    /** The most recent overlay picture, if any. */
    val recentOverlay: BufferedImage?
    fun update(snapshot: StudioSnapshot)
    /**
     * Takes a reveal level from 0, hidden, to 1, fully shown, following the curtain.
     */
    fun reveal(value: Float)
    fun outro()
    fun showOverlay(show: Boolean)
    fun disposeOverlay()

    /** Paints the given overlay picture. */
    fun paintOverlay(image: BufferedImage)

    /** Draws the overlay onto the canvas toolkit after the scene; does nothing by default. */
    fun draw(toolkit: AbstractToolkit, width: Int, height: Int) {}
}
