package com.allabex.game.runetek5.plugin

import java.io.ByteArrayInputStream

import javax.imageio.ImageIO

/**
 * Decode PNG bytes to ARGB pixels. Null for anything that is not a decodable PNG, or that is
 * larger than [maxSize] (by default [PluginIcon.MAX_SIZE]) on either edge.
 */
public fun decodePngPixels(data: ByteArray, maxSize: Int = PluginIcon.MAX_SIZE): PluginIcon? = try {
    // ImageIO.read returns null, rather than throwing, when no installed reader recognises the
    // bytes.
    val image = ImageIO.read(ByteArrayInputStream(data))
    if (image == null) {
        null
    } else {
        val w = image.width
        val h = image.height
        if (w <= 0 || h <= 0 || w > maxSize || h > maxSize) {
            null
        } else {
            val pixels = IntArray(w * h)
            // Scanline stride equals w, so pixel (x, y) lands at y * w + x. A 3x2 image fills
            // indices 0..5.
            image.getRGB(0, 0, w, h, pixels, 0, w)
            PluginIcon(w, h, pixels)
        }
    }
} catch (e: Exception) {
    null
}
