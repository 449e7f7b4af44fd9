package com.allabex.game.runetek5.client.features

import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

/**
 * The image codec for the self-test — ImageIO on the JVM.
 *
 * Writes a captured frame out as a PNG file.
 */
fun writePng(image: BufferedImage, file: File) {
  // The boolean result is ignored, so a missing PNG writer fails silently.
  ImageIO.write(image, "png", file)
}

/** Read a saved image back in; null when no reader can decode it. */
fun readImage(file: File): BufferedImage? = ImageIO.read(file)
