/*
 * Builds a single-channel alpha mask texture for an interface surface. create fills a width ×
 * length byte grid with 0xFF over each row's covered span and leaves every other byte at 0; the
 * constructor then uploads those bytes as an ALPHA texture.
 */
package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.graphics.texture.OpenGl2DImageTexture
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

class SpriteSurfaceGL(toolkit: OpenGlToolkit, width: Int, length: Int, bytes: ByteArray) : ComponentSurface() {
    @JvmField
    val surface: OpenGl2DImageTexture

    companion object {
        @JvmStatic
        fun create(toolkit: OpenGlToolkit, width: Int, length: Int, rowStartX: IntArray, rowWidth: IntArray): SpriteSurfaceGL {
            // Row-major, one byte per pixel. rowStartX and rowWidth need at least length entries,
            // and each row's span is read as the bytes from rowStartX[y] through rowStartX[y] +
            // rowWidth[y] - 1.
            val bytes = ByteArray(length * width)
            for (y in 0 until length) {
                // Example: width 4, y 1, start 1, width 2 gives indices 5 and 6.
                var startX = rowStartX[y] + y * width
                val w = rowWidth[y]
                for (x in 0 until w) {
                    bytes[startX++] = 0xFF.toByte()
                }
            }
            return SpriteSurfaceGL(toolkit, width, length, bytes)
        }
    }

    init {
        surface = OpenGl2DImageTexture
                .createSurface(toolkit, GLFormat.ALPHA, GLActionFormat.PIXEL_FORMAT, width, length, bytes, GLFormat.ALPHA)
        // Disables wrapping on both axes, so the mask does not tile past its edges.
        surface.setRepeat(false, false)
    }
}
