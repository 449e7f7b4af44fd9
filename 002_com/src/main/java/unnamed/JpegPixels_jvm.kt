package unnamed

import java.io.ByteArrayInputStream
import java.io.IOException

import javax.imageio.ImageIO
import javax.imageio.ImageReader

/**
 * Decodes a JPEG into ARGB pixels using the JDK's ImageIO reader. Returns null for an empty image and throws
 * [IOException] if the bytes are not a readable JPEG.
 */
public fun decodeJpegPixels(imageData: ByteArray): JpegPixels? {
    // Takes the first registered JPEG reader. If none is registered, next() throws, and the caller
    // treats that as a failed decode.
    val reader =
        ImageIO.getImageReadersByFormatName("jpeg").next() as ImageReader
    try {
        reader.setInput(ImageIO.createImageInputStream(ByteArrayInputStream(imageData)))
        val raster = reader.readRaster(0, null)

        val width = raster.width
        val height = raster.height
        // An empty raster yields null rather than a zero-length sprite.
        if (width <= 0 || height <= 0) return null

        val pixels = IntArray(width * height)

        // Four-band JPEGs are read as raw rasters because the ImageIO.read path does not handle
        // them. The bands are taken as Y, Cb, Cr and alpha.
        if (raster.numBands == 4) {
            // Four-band rasters hold raw YCbCr samples plus alpha; convert them to ARGB by hand.
            val samples = raster.getPixels(0, 0, width, height, null as IntArray?)
            for (i in pixels.indices) {
                val y = samples[i * 4].toDouble()
                val cb = (samples[i * 4 + 1] - 128).toDouble()
                val cr = (samples[i * 4 + 2] - 128).toDouble()
                // These are the JFIF YCbCr-to-RGB coefficients. For example, Y=128, Cb=128, Cr=255
                // gives r = 128 + 1.402*127 = 306, which clamps to 255.
                val r = JpegSpriteDecoder.clamp(y + 1.402 * cr)
                val g = JpegSpriteDecoder.clamp(y - 0.344136 * cb - 0.714136 * cr)
                val b = JpegSpriteDecoder.clamp(y + 1.772 * cb)
                pixels[i] = (samples[i * 4 + 3] shl 24) or (r shl 16) or (g shl 8) or b
            }
        } else {
            // Decodes the bytes a second time to obtain a BufferedImage. getRGB returns ARGB in
            // the same row-major layout as the four-band branch.
            val image = ImageIO.read(ByteArrayInputStream(imageData)) ?: throw IOException()
            image.getRGB(0, 0, width, height, pixels, 0, width)
        }

        return JpegPixels(width, pixels, height)
    } finally {
        // Releases the reader's native resources on every path, including exceptions.
        reader.dispose()
    }
}
