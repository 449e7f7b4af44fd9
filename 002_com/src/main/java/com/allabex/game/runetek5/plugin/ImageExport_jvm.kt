package com.allabex.game.runetek5.plugin

import java.awt.Toolkit
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException

import javax.imageio.ImageIO

import lang.printlnErr

/**
 * TYPE_INT_RGB drops any alpha byte in pixels; the array is read row by row with stride width, so
 * it must hold at least width*height values.
 */
private fun image(width: Int, height: Int, pixels: IntArray): BufferedImage = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB).apply {
    setRGB(0, 0, width, height, pixels, 0, width)
}

// Writes the capture to ~/Pictures/634-client/<folder>/<name>.png and returns the path, or null if
// the directory could not be created or the write failed (an IOException is printed to stderr).
fun saveImagePng(width: Int, height: Int, pixels: IntArray, folder: String, name: String): String? {
    // folder is joined with the platform separator, so it may itself name a nested path.
    val dir = File(File(System.getProperty("user.home"), "Pictures"), "634-client${File.separator}$folder")
    if (!dir.isDirectory && !dir.mkdirs()) return null
    val file = File(dir, "$name.png")
    return try {
        // ImageIO.write returns false when no PNG writer is available, which also yields null.
        if (ImageIO.write(image(width, height, pixels), "png", file)) file.path else null
    } catch (e: IOException) {
        printlnErr("Cannot save $file: $e")
        null
    }
}

// System clipboard.
fun copyImageToClipboard(width: Int, height: Int, pixels: IntArray): Boolean {
    return try {
        Toolkit.getDefaultToolkit().systemClipboard.setContents(ImageSelection(image(width, height, pixels)), null)
        true
    } catch (e: Exception) {
        false
    }
}
