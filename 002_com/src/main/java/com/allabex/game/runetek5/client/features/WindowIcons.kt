/*
 * Loads bundled icon images at five sizes on the first call, caches them, and sets them on the
 * given frame. Any size whose resource is missing or fails to read is skipped.
 */
package com.allabex.game.runetek5.client.features

import java.awt.Frame
import java.awt.Image
import javax.imageio.ImageIO

object WindowIcons {
    private val sizes = intArrayOf(16, 32, 64, 128, 256)
    private var icons: MutableList<Image>? = null

    @JvmStatic
    fun apply(frame: Frame?) {
        if (icons == null) {
            val loaded = mutableListOf<Image>()
            for (size in sizes) {
                val url = WindowIcons::class.java.getResource("/icons/icon-$size.png") ?: continue
                try {
                    loaded.add(ImageIO.read(url))
                } catch (_: Exception) {
                }
            }
            icons = loaded
        }

        // If nothing loaded, the frame is left untouched. The empty cache is kept, so loading is
        // never retried.
        if (icons!!.isNotEmpty()) {
            frame!!.setIconImages(icons!!)
        }
    }
}
