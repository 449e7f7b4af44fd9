/*
 * Builds a PNG preview of the HUD artwork outside the client: OrbitHudArt's frame and a state
 * layer for a fixed sample state are drawn over an opaque dark fill and written to the single path
 * argument.
 */
package com.obnoria.hud

import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** Renders the Orbit HUD artwork to a PNG for preview. */
object OrbitHudArtPreview {
    @JvmStatic
    fun main(args: Array<String>) {
        require(args.size == 1) { "Pass an output PNG path" }
        val frame = OrbitHudArt.renderFrame()
        // Sample values: hitpoints 990/990, prayer 700/990, run 87, summoning 99/99, run off,
        // prayer on, nothing hovered.
        val state = OrbitHudArt.renderState(
            OrbitHudState(990, 990, 700, 990, 87, 99, 99, false, true, null),
        )
        val preview = BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_ARGB)
        val g = preview.createGraphics()
        try {
            g.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON,
            )
            g.color = Color(12, 24, 33)
            g.fillRect(0, 0, frame.width, frame.height)
            g.drawImage(frame, 0, 0, null)
            g.drawImage(state, 0, 0, null)
        } finally {
            g.dispose()
        }

        val output = File(args[0])
        output.parentFile?.mkdirs()
        ImageIO.write(preview, "png", output)
        println("Orbit artwork preview: ${output.absolutePath}")
    }
}
