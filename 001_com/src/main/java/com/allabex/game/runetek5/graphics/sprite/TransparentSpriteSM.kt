/*
 * Holds the sprite's ARGB pixels in one row-major array and draws them in software into the
 * toolkit's colour buffer. Every drawing path clips against the toolkit's clip rectangle, maps
 * each screen pixel to a source pixel and hands that pixel to write. write drops fully transparent
 * pixels when blending; otherwise it combines the pixel with a colour and passes it to the
 * toolkit's blendPixel. The affine paths do not work out their own mapping: they read the
 * position, step and extent fields named in their comments and advance some of those fields as
 * they go. draw, drawWithSurface and drawColoredCircle throw once the toolkit is shut down, and
 * the drawing paths return without drawing when the toolkit has no colour buffer.
 */
package com.allabex.game.runetek5.graphics.sprite

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.framebuffer.SafeModeFrameBuffer
import com.allabex.game.runetek5.toolkit.ComponentDimensionSM
import com.allabex.game.runetek5.toolkit.SafeModeToolkit

/**
 * Software sprite of ARGB pixels whose alpha is kept per pixel (the opaque sprite keeps only fully
 * opaque pixels). Each pixel is first combined with the draw colour (combineMode 0 multiplies by
 * its RGB and alpha, 1 keeps the pixel, 2 mixes the colour in by 256 minus its alpha, 3 adds it)
 * and then written by blendMode (0 replaces, 1 mixes by the pixel's alpha, 2 adds it scaled by
 * its alpha).
 */
class TransparentSpriteSM : SpriteSM {
    /**
     * Row-major ARGB pixels, read as pixels[v * imageWidth + u]; a pixel with an alpha of 0 is
     * skipped by blended draws.
     */
    @JvmField
    val pixels: IntArray

    /** Copies a width by height block of srcPixels read from srcOffset with row stride srcStride. */
    constructor(toolkit: SafeModeToolkit, srcPixels: IntArray, srcOffset: Int, srcStride: Int, width: Int, height: Int)
            : super(toolkit, width, height) {
        pixels = IntArray(width * height)
        // Rows are read srcStride apart but stored packed, width apart. With srcOffset 0,
        // srcStride 64 and width 16, row 2 is read from index 128 and written at index 32. A
        // source array that is too short makes arraycopy throw.
        for (y in 0 until height) {
            System.arraycopy(srcPixels, srcOffset + y * srcStride, pixels, y * width, width)
        }
    }

    /** A fully transparent sprite, to be filled by captureScreenRegion or by its pixels. */
    constructor(toolkit: SafeModeToolkit, width: Int, height: Int) : super(toolkit, width, height) {
        pixels = IntArray(width * height)
    }

    /**
     * Combines one pixel with colorArgb by combineMode; any mode outside 0..3 throws
     * IllegalArgumentException.
     */
    private fun combine(src: Int, combineMode: Int, colorArgb: Int): Int {
        return when (combineMode) {
            0 -> {
                // Mode 0 scales every channel, alpha included, by the colour's matching channel
                // over 255. A pixel alpha of 255 under a colour alpha of 128 gives 128.
                val alpha = (src ushr 24) * (colorArgb ushr 24) / 255
                val r = (src shr 16 and 0xff) * (colorArgb shr 16 and 0xff) / 255
                val g = (src shr 8 and 0xff) * (colorArgb shr 8 and 0xff) / 255
                val b = (src and 0xff) * (colorArgb and 0xff) / 255
                (alpha shl 24) or (r shl 16) or (g shl 8) or b
            }
            1 -> src
            2 -> {
                // Mode 2 mixes each colour channel as (pixel * weight + colour * (256 - weight))
                // >> 8 and keeps the pixel's alpha. With weight 128, pixel red 200 and colour red
                // 100, red becomes (25600 + 12800) >> 8 = 150.
                val weight = colorArgb ushr 24
                val inverse = 256 - weight
                val r = ((src shr 16 and 0xff) * weight + (colorArgb shr 16 and 0xff) * inverse) shr 8
                val g = ((src shr 8 and 0xff) * weight + (colorArgb shr 8 and 0xff) * inverse) shr 8
                val b = ((src and 0xff) * weight + (colorArgb and 0xff) * inverse) shr 8
                (src and -16777216) or (r shl 16) or (g shl 8) or b
            }
            3 -> {
                // Mode 3 adds channel by channel, clamped at 255 (200 + 100 gives 255), and keeps
                // the pixel's alpha.
                val r = minOf(255, (src shr 16 and 0xff) + (colorArgb shr 16 and 0xff))
                val g = minOf(255, (src shr 8 and 0xff) + (colorArgb shr 8 and 0xff))
                val b = minOf(255, (src and 0xff) + (colorArgb and 0xff))
                (src and -16777216) or (r shl 16) or (g shl 8) or b
            }
            else -> throw IllegalArgumentException()
        }
    }

    private fun write(screen: IntArray, index: Int, src: Int, combineMode: Int, colorArgb: Int, blendMode: Int) {
        // The test looks at the raw pixel before combining. With any blendMode but 0 a fully
        // transparent pixel is skipped, while blendMode 0 still passes it on.
        if (blendMode != 0 && src ushr 24 == 0) {
            return
        }
        toolkit.blendPixel(screen, index, combine(src, combineMode, colorArgb), blendMode)
    }

    override fun captureScreenRegion(dstX: Int, dstY: Int, width: Int, height: Int, srcX: Int, srcY: Int) {
        val screen = toolkit.colourBuffer ?: throw IllegalStateException("")
        for (row in 0 until height) {
            // Copies height rows from the colour buffer at (srcX, srcY + row), using the viewport
            // stride, into the sprite at (dstX, dstY + row), using the image stride. Nothing is
            // clipped, so a region past either buffer makes arraycopy throw; a negative width is
            // copied as zero columns.
            System.arraycopy(screen, (srcY + row) * toolkit.viewportWidth + srcX, pixels, (dstY + row) * imageWidth + dstX, maxOf(0, width))
        }
    }

    override fun getFramebuffer(): FrameBuffer = SafeModeFrameBuffer(imageWidth, imageHeight, pixels)

    /** The pixels are drawn straight from their array, so there is no copy to bring up to date. */
    override fun pixelTransfer() {
        throw IllegalStateException("")
    }

    override fun draw(x: Int, y: Int, combineMode: Int, colorArgb: Int, blendMode: Int) {
        if (toolkit.hasBeenShutdown()) {
            throw IllegalStateException()
        }
        val screen = toolkit.colourBuffer ?: return
        val left = x + offsetX
        val top = y + offsetY
        // The drawn rectangle is the image, shifted by the padding, intersected with the clip
        // rectangle. When the two do not overlap, the start passes the end and neither loop runs.
        val startX = maxOf(left, toolkit.clipLeft)
        val startY = maxOf(top, toolkit.clipTop)
        val endX = minOf(left + imageWidth, toolkit.clipRight)
        val endY = minOf(top + imageHeight, toolkit.clipBottom)
        for (py in startY until endY) {
            // srcRow already subtracts left, so srcRow + px is column px - left of the image row.
            // With x 10 and offsetX 2, screen column 15 reads image column 3.
            val srcRow = (py - top) * imageWidth - left
            val dstRow = py * toolkit.viewportWidth
            for (px in startX until endX) {
                write(screen, dstRow + px, pixels[srcRow + px], combineMode, colorArgb, blendMode)
            }
        }
    }

    override fun drawWithSurface(x: Int, y: Int, surface: ComponentSurface, surfaceOffsetX: Int, surfaceOffsetY: Int) {
        if (toolkit.hasBeenShutdown()) {
            throw IllegalStateException()
        }
        val screen = toolkit.colourBuffer ?: return
        // The surface must be a ComponentDimensionSM or the cast throws; its rowStartX and
        // rowWidth give one horizontal span per mask row, starting at surfaceOffsetY.
        val mask = surface as ComponentDimensionSM
        val left = x + offsetX
        val top = y + offsetY
        val startY = maxOf(top, toolkit.clipTop, surfaceOffsetY)
        val endY = minOf(top + imageHeight, toolkit.clipBottom, surfaceOffsetY + mask.rowStartX.size)
        for (py in startY until endY) {
            val maskLeft = mask.rowStartX[py - surfaceOffsetY] + surfaceOffsetX
            val startX = maxOf(left, toolkit.clipLeft, maskLeft)
            // Each row's columns are the overlap of the image, the clip rectangle and that row's
            // mask span shifted by surfaceOffsetX.
            val endX = minOf(left + imageWidth, toolkit.clipRight, maskLeft + mask.rowWidth[py - surfaceOffsetY])
            val srcRow = (py - top) * imageWidth - left
            val dstRow = py * toolkit.viewportWidth
            for (px in startX until endX) {
                // Always drawn with combine mode 1 and blend mode 1: the pixel as it is, blended
                // by its alpha.
                write(screen, dstRow + px, pixels[srcRow + px], 1, 0, 1)
            }
        }
    }

    /** Draws the padded sprite scaled to width by height (nearest pixel). */
    override fun drawColoredCircle(x: Int, y: Int, width: Int, height: Int, combineMode: Int, colorArgb: Int, blendMode: Int) {
        if (toolkit.hasBeenShutdown()) {
            throw IllegalStateException()
        }
        val screen = toolkit.colourBuffer ?: return
        if (width <= 0 || height <= 0) {
            return
        }
        // The scale covers the padded sprite, so the padding keeps its share of the target area.
        val fullWidth = offsetX + imageWidth + trimRight
        val fullHeight = offsetY + imageHeight + trimBottom
        val startX = maxOf(x, toolkit.clipLeft)
        val startY = maxOf(y, toolkit.clipTop)
        val endX = minOf(x + width, toolkit.clipRight)
        val endY = minOf(y + height, toolkit.clipBottom)
        for (py in startY until endY) {
            // Rows that land in the top or bottom padding draw nothing.
            val v = (py - y) * fullHeight / height - offsetY
            if (v < 0 || v >= imageHeight) continue
            val dstRow = py * toolkit.viewportWidth
            for (px in startX until endX) {
                // Truncating division maps each screen pixel to a padded coordinate, and then the
                // padding is taken off. With fullWidth 20, width 40, offsetX 2 and px - x of 10, u
                // is 10 * 20 / 40 - 2 = 3. A px - x of 2 gives -1, a padding pixel, which is
                // skipped.
                val u = (px - x) * fullWidth / width - offsetX
                if (u < 0 || u >= imageWidth) continue
                write(screen, dstRow + px, pixels[v * imageWidth + u], combineMode, colorArgb, blendMode)
            }
        }
    }

    /** Draws the sprite scaled to width by height at a depth, testing and writing the depth buffer as asked. */
    override fun drawParticle(
        colorWrite: Boolean, depthTest: Boolean, transparent: Boolean, x: Int, y: Int, depth: Float,
        width: Int, height: Int, combineMode: Int, colorArgb: Int, blendMode: Int, depthWrite: Boolean,
    ) {
        // The method does nothing only when neither colour nor depth is wanted. With colorWrite
        // false and depthTest true, depth can still be written.
        if (width <= 0 || height <= 0 || (!colorWrite && !depthTest)) {
            return
        }
        val screen = toolkit.colourBuffer ?: return
        val depthBuffer = toolkit.depthBuffer
        val fullWidth = offsetX + imageWidth + trimRight
        val fullHeight = offsetY + imageHeight + trimBottom
        val startX = maxOf(x, toolkit.clipLeft)
        val startY = maxOf(y, toolkit.clipTop)
        val endX = minOf(x + width, toolkit.clipRight)
        val endY = minOf(y + height, toolkit.clipBottom)
        for (py in startY until endY) {
            val v = (py - y) * fullHeight / height - offsetY
            if (v < 0 || v >= imageHeight) continue
            val dstRow = py * toolkit.viewportWidth
            for (px in startX until endX) {
                val u = (px - x) * fullWidth / width - offsetX
                if (u < 0 || u >= imageWidth) continue
                val index = dstRow + px
                // A pixel passes the depth test only when depth is below the stored value; with no
                // depth buffer there is no test.
                if (depthTest && depthBuffer != null && depth >= depthBuffer[index]) continue
                val src = pixels[v * imageWidth + u]
                // Fully transparent pixels are skipped before the depth write as well, so they
                // leave the depth buffer as it was.
                if (transparent && src ushr 24 == 0) continue
                if (colorWrite) {
                    write(screen, index, src, combineMode, colorArgb, blendMode)
                }
                if (depthTest && depthWrite && depthBuffer != null) {
                    depthBuffer[index] = depth
                }
            }
        }
    }

    /** Walks the area worked out by computeAffineTransform, stepping the texel position per pixel and row. */
    override fun drawAffineTransformed(combineMode: Int, blendMode: Int) {
        val screen = toolkit.colourBuffer ?: return
        // drawHeight and drawWidth are negative counts that step up to 0. u and v are fixed point
        // with 12 fraction bits, so a u of 22528 (5.5 texels) reads column 5. Texels that fall
        // outside the image are skipped.
        var row = drawHeight
        while (row < 0) {
            var dstIndex = pixelOffset
            var u = uBase + uOffsetX
            var v = vBase + vOffsetX
            var col = drawWidth
            while (col < 0) {
                if (u >= 0 && v >= 0 && u < (imageWidth shl 12) && v < (imageHeight shl 12)) {
                    // The colour used here is the blendColor field, not a parameter.
                    write(screen, dstIndex, pixels[(u shr 12) + (v shr 12) * imageWidth], combineMode, blendColor, blendMode)
                }
                dstIndex++
                u += dudx
                v += dvdx
                col++
            }
            // pixelOffset, uBase and vBase are fields and are left advanced past the last row, so
            // they must be set again before the next affine draw.
            pixelOffset += viewportStride
            uBase += dudy
            vBase += dvdy
            row++
        }
    }

    /** As drawAffineTransformed, drawing only inside the mask rows (row + maskOffsetY, columns offset by maskOffsetX). */
    override fun drawMasked(rowStartX: IntArray, rowWidth: IntArray, maskOffsetX: Int, maskOffsetY: Int) {
        val screen = toolkit.colourBuffer ?: return
        var row = drawHeight
        while (row < 0) {
            val maskRow = row + maskOffsetY
            // Mask rows only grow from here on, so once one row is past the mask's last row, no
            // later row can fall inside the mask.
            if (maskRow >= rowStartX.size) {
                return
            }
            // Rows above the mask draw nothing but still advance the fields below.
            if (maskRow >= 0) {
                // column counts from 0 across the drawn row. Only columns from rowStartX -
                // maskOffsetX up to that plus rowWidth are written, always with combine mode 1 and
                // blend mode 1.
                val writeStart = rowStartX[maskRow] - maskOffsetX
                val writeEnd = writeStart + rowWidth[maskRow]
                var dstIndex = pixelOffset
                var u = uBase + uOffsetX
                var v = vBase + vOffsetX
                var col = drawWidth
                var column = 0
                while (col < 0) {
                    if (column >= writeStart && column < writeEnd && u >= 0 && v >= 0 && u < (imageWidth shl 12) && v < (imageHeight shl 12)) {
                        write(screen, dstIndex, pixels[(u shr 12) + (v shr 12) * imageWidth], 1, 0, 1)
                    }
                    dstIndex++
                    u += dudx
                    v += dvdx
                    col++
                    column++
                }
            }
            pixelOffset += viewportStride
            uBase += dudy
            vBase += dvdy
            row++
        }
    }
}
