/*
 * Decodes a line segment from a packet and draws it onto a texture, scaling its stored coordinates
 * to the texture's pixel size.
 */
package com.allabex.game.runetek5.config.material.texture.operation

import com.allabex.game.runetek5.buffer.Packet

class LineRasterizer(
    @JvmField val startX: Int,
    @JvmField val startY: Int,
    @JvmField val endX: Int,
    @JvmField val endY: Int,
    strokeColorParam: Int,
    strokeWidthParam: Int,
) : TextureShapeRasterizer(-1, strokeColorParam, strokeWidthParam) {

    override fun drawStroked(width: Int, height: Int) {
        // Coordinates are fractions of 4096: startX 2048 on a 256-pixel width gives (2048 * 256)
        // shr 12 = 128, the horizontal midpoint.
        val x0 = (startX * width) shr 12
        val x1 = (endX * width) shr 12
        val y0 = (height * startY) shr 12
        val y1 = (height * endY) shr 12
        drawLine(x0, y0, x1, y1, strokeColor)
    }

    override fun drawFilled(width: Int, height: Int) {
    }

    override fun drawFilledAndStroked(width: Int, height: Int) {
    }

    companion object {
        @JvmStatic
        fun decode(buffer: Packet): LineRasterizer {
            // Reads four shorts, then a 3-byte colour and a 1-byte stroke width, in the order the
            // encoded stream stores them.
            val startX = buffer.readShort()
            val startY = buffer.readShort()
            val endX = buffer.readShort()
            val endY = buffer.readShort()
            val strokeColor = buffer.readUMedium()
            val strokeWidth = buffer.readUByte()
            return LineRasterizer(startX, startY, endX, endY, strokeColor, strokeWidth)
        }
    }

}
