package com.allabex.game.runetek5.config.material.texture

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.operation.BezierCurveRasterizer
import com.allabex.game.runetek5.config.material.texture.operation.EllipseRasterizer
import com.allabex.game.runetek5.config.material.texture.operation.LineRasterizer
import com.allabex.game.runetek5.config.material.texture.operation.TextureShapeRasterizer
import com.allabex.game.runetek5.graphics.TextureOpRaster
import com.allabex.game.runetek5.graphics.texture.TextureOpShapeRaster

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * Draws the decoded vector shapes into a pixel buffer. Both monochrome and colour output come from
 * the same shapes.
 */
@OriginalClass("client!ft")
public class TextureOpRasterizer : TextureOperation(0, true) {
    @OriginalMember(owner = "client!ft", name = "I", descriptor = "[Lclient!iu;")
    private var shapes: Array<TextureShapeRasterizer?>? = null

    @OriginalMember(owner = "client!ft", name = "c", descriptor = "(II)[I")
    public override fun monochromeOutput(@OriginalArg(0) row: Int): IntArray? {
        // The requested row is taken before rendering. When dirty, render writes every row
        // straight into the cache's backing arrays, so that row is filled as well.
        val cache = monochromeImageCache!!
        val result = cache[row]
        if (cache.dirty) {
            render(cache.allPaletteData)
        }
        return result
    }

    @OriginalMember(owner = "client!ft", name = "d", descriptor = "(II)[[I")
    public override fun getColorOutput(@OriginalArg(0) count: Int): Array<IntArray?>? {
        val cache = colorImageCache!!
        val result = cache[count]
        if (cache.dirty) {
            val textureOpWidth: Int = TextureRaster.currentWidth
            val textureOpHeight: Int = currentHeight
            // Shapes draw packed RGB here, one int per pixel. The result is then spread over the
            // cache's three channel arrays.
            val paletteData = Array(textureOpHeight) { IntArray(textureOpWidth) }
            val palettes = cache.allPalettes
            render(paletteData)
            // Split each packed RGB pixel into 12-bit red, green and blue channels.
            for (y in 0 until currentHeight) {
                val renderRow = paletteData[y]
                val cacheRow = palettes!![y]!!
                val resultRed = cacheRow[0]
                val resultGreen = cacheRow[1]
                val resultBlue = cacheRow[2]
                for (x in 0 until TextureRaster.currentWidth) {
                    val colorValue = renderRow[x]
                    // Each 8-bit channel is scaled by 16 into the 0..4080 range. For example,
                    // 0x8040FF gives red 0x800, green 0x400 and blue 0xFF0.
                    resultBlue!![x] = (colorValue and 0xff) shl 4
                    resultGreen!![x] = (colorValue shr 4) and 0xff0
                    resultRed!![x] = (colorValue shr 12) and 0xff0
                }
            }
        }
        return result
    }

    @OriginalMember(owner = "client!ft", name = "a", descriptor = "([[IB)V")
    private fun render(@OriginalArg(0) dest: Array<IntArray>) {
        val width = TextureRaster.currentWidth
        val height = currentHeight
        TextureOpRaster.setPixelBuffer(dest)
        TextureShapeRasterizer.pixelBuffer = dest
        Companion.setClipBounds(TextureRaster.widthMask, columnEnd)
        // With no shapes, the target buffer keeps whatever it already held.
        val textureOpShapes = shapes ?: return
        for (i in textureOpShapes.indices) {
            // Every slot must hold a shape. Decode leaves a slot null for an unrecognised type
            // byte, and the !! would then throw.
            val shape = textureOpShapes[i]!!
            val fillColor = shape.fillColor
            val borderColor = shape.strokeColor
            // A negative colour means that part is not drawn. With both fill and stroke negative,
            // the shape is skipped. Shapes draw in decode order, so later ones overwrite earlier
            // ones.
            if (fillColor < 0) {
                if (borderColor >= 0) {
                    shape.drawStroked(height, width)
                }
            } else if (borderColor < 0) {
                shape.drawFilled(width, height)
            } else {
                shape.drawFilledAndStroked(width, height)
            }
        }
    }

    @OriginalMember(owner = "client!ft", name = "a", descriptor = "(Lclient!cea;II)V")
    override fun decode(@OriginalArg(0) packet: Packet?, @OriginalArg(1) opcode: Int) {
        when (opcode) {
            0 -> {
                // Opcode 0 is a shape count (0..255). Each shape follows as a type byte plus that
                // shape's own data, read in sequence. An unknown type consumes no further bytes.
                shapes = arrayOfNulls<TextureShapeRasterizer>(packet!!.readUByte())
                for (n in shapes!!.indices) {
                    when (packet.readUByte()) {
                        0 -> shapes!![n] = LineRasterizer.decode(packet)
                        1 -> shapes!![n] = BezierCurveRasterizer.decode(packet)
                        2 -> shapes!![n] = TextureOpShapeRaster.decodeRectangle(packet)
                        3 -> shapes!![n] = EllipseRasterizer.decode(packet)
                    }
                }
            }
            // Only a byte equal to 1 enables monochrome output.
            1 -> monochrome = packet!!.readUByte() == 1
        }
    }

    public companion object {
        @OriginalMember(owner = "client!bf", name = "g", descriptor = "I")
        @JvmField
        public var clipMaxX: Int = 100

        @OriginalMember(owner = "client!fn", name = "b", descriptor = "I")
        @JvmField
        public var textureOpClipMinX: Int = 0

        @OriginalMember(owner = "client!iea", name = "q", descriptor = "I")
        @JvmField
        public var clipMaxY: Int = 100

        @OriginalMember(owner = "client!nr", name = "f", descriptor = "I")
        @JvmField
        public var clipMinY: Int = 0

        @JvmStatic
        @OriginalMember(owner = "client!mk", name = "a", descriptor = "(IIIII)V")
        public fun setClipBounds(@OriginalArg(0) maxX: Int, @OriginalArg(2) maxY: Int) {
            // The minimum edges always reset to 0, so only the maximum extents are configurable.
            textureOpClipMinX = 0
            clipMaxY = maxY
            clipMaxX = maxX
            clipMinY = 0
        }
    }
}
