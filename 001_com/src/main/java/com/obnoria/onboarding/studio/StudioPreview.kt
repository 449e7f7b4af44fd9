/*
 * Renders a single still of the studio screen without a display and saves it as a PNG. Output
 * path, width and height come from optional arguments, defaulting to studio-preview.png at
 * 1600x900. The sky image is drawn onto an opaque canvas, then a sample Hair-step snapshot is
 * handed to a StudioSurface. The surface is sized, given the snapshot and revealed before any
 * painting, and only its final painted frame is laid over the backdrop.
 */
package com.obnoria.onboarding.studio

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

// Offscreen harness: software-renders the studio surface over the sky backdrop with the reveal settled,
// and writes the result as a PNG.
fun main(args: Array<String>) {
    // Headless mode must be set before any AWT graphics are created for it to take effect.
    System.setProperty("java.awt.headless", "true")
    val out = File(args.getOrNull(0) ?: "studio-preview.png")
    // A non-numeric size argument throws NumberFormatException, and sizes are not range-checked.
    val w = args.getOrNull(1)?.let { Integer.parseInt(it) } ?: 1600
    val h = args.getOrNull(2)?.let { Integer.parseInt(it) } ?: 900

    val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = image.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    // If the resource is missing, the backdrop is skipped and the canvas stays black.
    StudioSurface::class.java.getResourceAsStream("/ns99/onboarding/studio/studio-sky.jpg")
        ?.use { ImageIO.read(it) }
        ?.let { sky ->
            // COVER: scale to fill, crop to centre.
            val s = maxOf(w.toFloat() / sky.width, h.toFloat() / sky.height)
            // With a 1600x900 canvas and a 1000x1000 sky, s is max(1.6, 0.9) = 1.6, so the sky is
            // drawn at 1600x1600 with y = -350, and its top and bottom are cropped.
            g.drawImage(
                sky,
                ((w - sky.width * s) / 2).toInt(),
                ((h - sky.height * s) / 2).toInt(),
                (sky.width * s).toInt(),
                (sky.height * s).toInt(),
                null,
            )
        }

    val skinTones = intArrayOf(
        0xF4D3B5, 0xE9BE9A, 0xDDA57A, 0xC98B5E, 0xB57349, 0x9E5F38,
        0x87502E, 0x704326, 0x5A361F, 0x4A2C1A, 0x3A2216, 0x2C1A12,
    )
    val palette = intArrayOf(
        0x2E2E2E, 0x6B4423, 0xA0522D, 0xD2B48C, 0xF5DEB3, 0x8B0000, 0x556B2F, 0x2F4F4F, 0x191970,
        0x4B0082, 0xB8860B, 0x708090, 0x800000, 0x228B22, 0x1E90FF, 0xDAA520, 0x9ACD32, 0xFF8C00,
        0x8FBC8F, 0x483D8B, 0xC0C0C0, 0xFFFFFF, 0x000000, 0xCD853F, 0x6A5ACD,
    )

    // A full Hair step with a realistic stylist tree.
    val snapshot = StudioSnapshot(
        category = StudioCategory.HAIR,
        styles = listOf("Adventurer", "Warrior", "Mage", "Ranger", "Thief", "Crafter", "Herblorist").mapIndexed { i, n -> StudioStyle(i + 1, n, -1, 0x44 + i) },
        outfits = (1..3).map { StudioOutfit(it, -1, 0x66 + it) },
        skins = skinTones.mapIndexed { i, c -> StudioSwatch(i, c, "Skin ${i + 1}", i == 4) },
        tabs = StudioCategory.available(false).map { StudioTab(it, -1) },
        kits = (0 until 26).map { StudioOption(it, -1, "Style ${it + 1}", it == 6) },
        colours = palette.mapIndexed { i, c -> StudioSwatch(i, c, "Colour ${i + 1}", i == 3) },
    )

    val surface = StudioSurface()
    surface.setSize(w, h)
    surface.snapshot(snapshot)
    surface.reveal(1f)

    // Paint 40 frames so accent tweens settle; only the last one is composited onto the backdrop.
    repeat(40) {
        // Each frame gets a fresh ARGB layer, so unpainted areas stay transparent and the sky
        // shows through.
        val layer = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val lg = layer.createGraphics()
        surface.paintStudio(lg, true)
        lg.dispose()
        if (it == 39) g.drawImage(layer, 0, 0, null)
        // With 40 frames at 16 ms each, the surface sees about 640 ms of real time pass before the
        // kept frame.
        Thread.sleep(16)
    }
    g.dispose()

    // This creates any missing parent folders before the PNG is written.
    out.absoluteFile.parentFile?.mkdirs()
    ImageIO.write(image, "png", out)
    println("studio preview ${w}x$h -> ${out.absolutePath}")
}
