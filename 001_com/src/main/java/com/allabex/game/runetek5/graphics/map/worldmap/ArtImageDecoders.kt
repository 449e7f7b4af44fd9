/*
 * Turns a slice of a byte array into a BufferedImage of a fixed size. It picks PNG or JPEG from
 * the leading signature bytes and reuses an ImageIO reader for that format.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import javax.imageio.ImageReader
import javax.imageio.stream.MemoryCacheImageInputStream

/**
 * Decodes PNG or JPEG map chunk images, picking the format by its magic bytes. The image must
 * have the expected dimensions; each thread keeps one reader per format and resets it after use.
 */
internal object ArtImageDecoders {
    /**
     * Keyed by format name. ThreadLocal gives each thread its own readers, since an ImageReader
     * holds per-input state and isn't shared across threads.
     */
    private val readers = ThreadLocal.withInitial { HashMap<String, ImageReader>() }

    fun decode(
        data: ByteArray,
        start: Int,
        length: Int,
        width: Int,
        height: Int,
    ): BufferedImage {
        // Each length check comes before its indexing, so short data falls to the error branch
        // instead of reading past the slice. For example, length 1 starting with 0xFF is rejected.
        val format = when {
            length >= 8 &&
                data[start] == 0x89.toByte() &&
                data[start + 1] == 'P'.code.toByte() &&
                data[start + 2] == 'N'.code.toByte() &&
                data[start + 3] == 'G'.code.toByte() &&
                data[start + 4] == 0x0D.toByte() &&
                data[start + 5] == 0x0A.toByte() &&
                data[start + 6] == 0x1A.toByte() &&
                data[start + 7] == 0x0A.toByte() -> "png"
            length >= 2 &&
                data[start] == 0xFF.toByte() &&
                data[start + 1] == 0xD8.toByte() -> "jpeg"
            else -> error("unsupported map chunk image")
        }
        // The first use of a format on a thread takes the first reader ImageIO lists. require
        // throws IllegalArgumentException when none is installed.
        val reader = readers.get().getOrPut(format) {
            val found = ImageIO.getImageReadersByFormatName(format)
            require(found.hasNext()) { "no $format image decoder" }
            found.next()
        }
        return try {
            MemoryCacheImageInputStream(ByteArrayInputStream(data, start, length)).use { input ->
                reader.setInput(input, true, true)
                // Dimensions come from the header before any pixels are decoded, so a wrong-sized
                // image fails early.
                require(reader.getWidth(0) == width && reader.getHeight(0) == height) {
                    "map chunk image has wrong dimensions"
                }
                reader.read(0)
            }
        } finally {
            // Runs even when decoding throws, so the cached reader never keeps a stale input for
            // the next call.
            reader.reset()
        }
    }
}
