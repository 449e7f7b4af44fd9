/*
 * Writes material pixel arrays as PNG images into the directory named by the render.texdump system
 * property, and does nothing when that property is unset. Any exception is printed to standard
 * error rather than thrown.
 */
package com.allabex.game.runetek5.config.material

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlin.jvm.JvmStatic

object TextureDump {
    private val dir: File? = System.getProperty("render.texdump")?.let { File(it) }

    @JvmStatic
    fun write(materialId: Int, pixels: IntArray, width: Int, height: Int) {
        val out = dir ?: return
        try {
            out.mkdirs()
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            // Pixels are read row by row with a scan width equal to the image width.
            image.setRGB(0, 0, width, height, pixels, 0, width)
            ImageIO.write(image, "png", File(out, "mat-$materialId.png"))
        } catch (e: Exception) {
            System.err.println("[TextureDump] mat=$materialId failed: $e")
        }
    }
}
