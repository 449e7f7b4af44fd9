/*
 * JVM helpers: one fills a packet-size table from a properties file, the other sets scaling and
 * interpolation on AWT graphics.
 */
package com.allabex.game.runetek5.client.features

import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.io.FileReader
import java.util.Properties

fun readPacketSizes(file: String, sizes: IntArray) {
    val props = Properties()

    try {
        FileReader(file).use { props.load(it) }

        for (key in props.keys) {
            val number = (key as String).trim().toInt()
            val value = props.getProperty(key).trim().toInt()

            // Each key must index sizes, and each value must be at least -2. A bad entry throws
            // and is only printed, and entries written before it stay.
            require(number in sizes.indices && value >= -2) { "$key=$value" }
            sizes[number] = value
        }
    } catch (e: Exception) {
        System.err.println("client.packets: cannot use $file: $e")
    }
}

fun scaleGraphics2D(graphics: Graphics?, scale: Double, whole: Boolean): Graphics? {
    // Null or non-Graphics2D input is returned unchanged and unscaled.
    if (graphics !is Graphics2D) return graphics

    graphics.setRenderingHint(
        RenderingHints.KEY_INTERPOLATION,
        if (whole) RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR
        else RenderingHints.VALUE_INTERPOLATION_BILINEAR
    )
    graphics.scale(scale, scale)
    return graphics
}
