package com.allabex.game.runetek5.graphics.map.worldmap

import javax.imageio.ImageIO

/** A decoded map raster, kept as ARGB so upload needs no AWT types. */
class SanctumRaster(@JvmField val width: Int, @JvmField val height: Int, @JvmField val argb: IntArray) {
    init {
        // Rejects rasters whose pixel array does not match the stated size, so later uploads can
        // trust width * height.
        require(width > 0 && height > 0 && argb.size == width * height) { "raster size" }
    }

    companion object {
        private const val DIR = "/worldmap/sanctum/"

        @JvmStatic
        fun read(name: String): SanctumRaster? = try {
            // A missing resource throws here, so it ends in the same null path as a decode
            // failure.
            checkNotNull(SanctumRaster::class.java.getResourceAsStream("$DIR$name")) { "resource missing" }.use { input ->
                val image = checkNotNull(ImageIO.read(input)) { "resource missing" }
                val pixels = IntArray(image.width * image.height)
                // getRGB fills the array row by row with stride image.width, matching the layout
                // the constructor checks.
                image.getRGB(0, 0, image.width, image.height, pixels, 0, image.width)
                // force every pixel opaque
                for (index in pixels.indices) pixels[index] = pixels[index] or -16777216
                SanctumRaster(image.width, image.height, pixels)
            }
        } catch (failure: Exception) {
            // missing or undecodable art: callers treat null as unavailable
            System.err.println("[SanctumMap] $name unavailable: ${failure.message}")
            // Null tells the decode thread to mark the level failed rather than retry.
            null
        }
    }
}
