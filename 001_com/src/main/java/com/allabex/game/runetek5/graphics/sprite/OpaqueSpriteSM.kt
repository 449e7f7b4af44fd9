/*
 * Stores a sprite as one int per pixel, row-major with imageWidth ints per row, and renders it
 * into the toolkit's int colour buffer. The constructors and captureScreenRegion fill the array.
 * draw and drawWithSurface blit it unscaled, drawColoredCircle and drawParticle stretch it over a
 * box with 16.16 fixed-point texel steps, and drawAffineTransformed and drawMasked walk it with
 * 12-bit fractional steps read from SpriteSM's static fields. blendMode picks overwrite,
 * zero-skipping blend or saturating add; combineMode picks tint, copy, colour blend or saturating
 * add. The affine paths advance SpriteSM.pixelOffset row by row, and in most branches also uBase
 * or vBase, so that state must be set up again before each call.
 */
package com.allabex.game.runetek5.graphics.sprite

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.framebuffer.FrameBuffer
import com.allabex.game.runetek5.framebuffer.SafeModeFrameBuffer
import com.allabex.game.runetek5.toolkit.ComponentDimensionSM
import com.allabex.game.runetek5.toolkit.SafeModeToolkit
import kotlin.jvm.JvmField

/**
 * A stored value of 0 is the one the zero-skipping paths leave out. Those paths are blendMode 1
 * and 2 of the mode-driven draws, drawWithSurface and the masked affine draws. blendMode 0 writes
 * every value, zero included. Combine mode 3 under blendMode 1 and 2 is the exception: it
 * processes zero texels too, so a zero texel there still changes the screen.
 */
class OpaqueSpriteSM : SpriteSM {
    /**
     * Every draw path reads this with index row * imageWidth + column, so it needs at least
     * imageWidth * imageHeight entries. The blank constructor, and the converting constructor with
     * copyPixels set, allocate exactly width * height. The other two cases reuse the caller's
     * array as it stands.
     */
    @JvmField
    val pixels: IntArray

    /**
     * Converts a width × height block of srcPixels into stored form. The block starts at
     * srcOffset, and its rows are srcStride ints apart. Pixels whose top byte is 255 are kept and
     * every other pixel becomes 0, so partial alpha is dropped rather than blended later. With
     * copyPixels the result goes to a new array. Without it, srcPixels itself is rewritten in
     * place, compacted to width ints per row, and becomes this sprite's storage, so the caller's
     * array is changed.
     */
    constructor(safeModeToolkit: SafeModeToolkit, srcPixels: IntArray, srcOffset: Int, srcStride: Int, width: Int, height: Int, copyPixels: Boolean)
            : super(safeModeToolkit, width, height) {
        // In the in-place case, each source value is read before its slot can be written. This
        // holds because dstIndex never passes srcIndex as long as srcOffset is not negative and
        // srcStride is at least the width.
        if (copyPixels) {
            pixels = IntArray(width * height)
        } else {
            pixels = srcPixels
        }

        // At the end of each row srcIndex sits imageWidth past the row start, so adding srcStride
        // - imageWidth reaches the next source row. For example, stride 256 and width 32 skip 224
        // ints per row. The gap is taken from imageWidth while the loops count width, so the code
        // relies on the two being equal.
        var srcRowGap = srcStride - imageWidth
        var dstIndex = 0
        var srcIndex = srcOffset
        for (y in 0..<height) {
            for (x in 0..<width) {
                val srcPixel = srcPixels[srcIndex]
                srcIndex++
                if (srcPixel ushr 24 == 255) {
                    // An opaque pixel whose 24 colour bits are all zero is replaced by the
                    // constant -16777215. Every other opaque pixel keeps its full value, alpha
                    // byte included, and so is never 0.
                    pixels[dstIndex] = if ((srcPixel and 0xffffff) == 0) -16777215 else srcPixel
                    dstIndex++
                } else {
                    // Anything not fully opaque, including half-transparent pixels, becomes 0. The
                    // zero-skipping draw paths then treat it as empty.
                    pixels[dstIndex] = 0
                    dstIndex++
                }
            }
            srcIndex += srcRowGap
        }
    }

    /**
     * Starts with an all-zero array of width * height ints, which the zero-skipping draw paths
     * treat as fully empty. captureScreenRegion is one way to fill it afterwards.
     */
    constructor(safeModeToolkit: SafeModeToolkit, width: Int, height: Int) : super(safeModeToolkit, width, height) {
        pixels = IntArray(height * width)
    }

    /**
     * Adopts srcPixels unchanged as storage, with no alpha filtering and no size check. Values
     * with partial alpha are therefore drawn as they are. The array must hold at least width *
     * height ints before any draw reads it.
     */
    constructor(safeModeToolkit: SafeModeToolkit, srcPixels: IntArray, width: Int, height: Int) : super(safeModeToolkit, width, height) {
        pixels = srcPixels
    }

    /**
     * Copies a width × height block of the colour buffer, starting at (srcX, srcY), into this
     * sprite at (dstX, dstY), using one System.arraycopy per row. Nothing is clipped, so a block
     * that runs off either array throws IndexOutOfBoundsException. A missing colour buffer throws
     * IllegalStateException with an empty message. Screen values are copied as they are, so a
     * screen pixel of 0 later counts as empty for the zero-skipping draws.
     */
    override fun captureScreenRegion(dstX: Int, dstY: Int, width: Int, height: Int, srcX: Int, srcY: Int) {
        val colourBuffer: IntArray = toolkit.colourBuffer ?: throw IllegalStateException("")
        val screenPixels = colourBuffer

        for (row in 0..<height) {
            // Both indexes are rebuilt for each row from their own stride: imageWidth for the
            // sprite and viewportWidth for the screen. For example, dstY 2, row 1, imageWidth 64
            // and dstX 5 give 3 * 64 + 5 = 197.
            val dstIndex = (dstY + row) * imageWidth + dstX
            val srcIndex = (srcY + row) * toolkit.viewportWidth + srcX
            // A negative width skips the copy on every row instead of letting arraycopy throw. A
            // width of zero copies nothing.
            if (width >= 0) {
                System.arraycopy(screenPixels, srcIndex + 0, pixels, dstIndex + 0, width)
            }
        }
    }

    override fun getFramebuffer(): FrameBuffer {
        return SafeModeFrameBuffer(imageWidth, imageHeight, pixels)
    }

    /**
     * Blits the image unscaled with its top-left at (x + offsetX, y + offsetY), clipped to the
     * toolkit's clip rectangle. blendMode 0 writes every texel, 1 skips zero texels and may
     * alpha-blend with the screen, and 2 adds onto the screen with saturation. combineMode 0 tints
     * by colorArgb's RGB, 1 copies, 2 blends with colorArgb by its alpha, and 3 adds colorArgb
     * with saturation. After shutdown it throws IllegalStateException, and without a colour buffer
     * it returns quietly. An unknown mode throws IllegalArgumentException only when clipping
     * leaves something to draw.
     */
    override fun draw(x: Int, y: Int, combineMode: Int, colorArgb: Int, blendMode: Int) {
        var drawY = y
        var drawX = x
        var color = colorArgb

        if (toolkit.hasBeenShutdown()) {
            throw IllegalStateException()
        }

        val screenPixels = toolkit.colourBuffer?: return

        // Load state
        val viewportWidth = toolkit.viewportWidth
        // The offsets are added before any clipping, so the clip tests below see the position the
        // stored pixels actually land on.
        drawX += offsetX
        drawY += offsetY
        // dstIndex starts at the unclipped top-left corner. Each clip step below moves it together
        // with srcIndex, so the two keep pointing at matching pixels.
        var dstIndex = viewportWidth * drawY + drawX
        var srcIndex = 0
        var h = imageHeight
        var w = imageWidth
        // dstStep takes dstIndex from the end of one drawn run to the start of the next screen
        // row, since w + dstStep equals viewportWidth. srcStep starts at 0 because an unclipped
        // row uses all imageWidth source pixels. The side clips add their skipped columns to both
        // steps.
        var dstStep = viewportWidth - w
        var srcStep = 0

        // Top clip
        var clipDelta = 0
        if (drawY < toolkit.clipTop) {
            clipDelta = toolkit.clipTop - drawY
            h -= clipDelta
            drawY = toolkit.clipTop
            // This runs before the side clips narrow w, so clipDelta * w still skips whole source
            // rows of imageWidth pixels. Moving this block below them would leave srcIndex
            // pointing partway into a row.
            srcIndex += clipDelta * w
            dstIndex += clipDelta * viewportWidth
        }

        // Bottom clip
        if (h + drawY > toolkit.clipBottom) {
            // clipBottom is exclusive. For example, drawY 90, h 20 and clipBottom 100 leave h =
            // 10, covering rows 90 to 99.
            h -= h + drawY - toolkit.clipBottom
        }

        // Left clip
        if (drawX < toolkit.clipLeft) {
            clipDelta = toolkit.clipLeft - drawX
            w -= clipDelta
            drawX = toolkit.clipLeft
            srcIndex += clipDelta
            dstIndex += clipDelta
            // The skipped leading columns are added to both steps, so every later row skips them
            // too. Example: viewportWidth 640, imageWidth 100, drawX -20 and clipLeft 0 give w 80,
            // srcStep 20 and dstStep 560. Each row then still advances 80 + 560 = 640 on screen
            // and 100 in the source.
            srcStep += clipDelta
            dstStep += clipDelta
        }

        // Right clip
        if (w + drawX > toolkit.clipRight) {
            // Trailing columns only enlarge the steps. The start indexes stay put because the
            // drawn run still begins in the same place.
            clipDelta = w + drawX - toolkit.clipRight
            w -= clipDelta
            srcStep += clipDelta
            dstStep += clipDelta
        }

        // Allow drawing
        if (w <= 0 || h <= 0) {
            // A w or h of zero or less means the sprite misses the clip rectangle entirely.
            // Returning here also skips the mode checks below, so bad modes pass unnoticed for
            // off-screen sprites.
            return
        }

        // Draw image
        when (blendMode) {
            0 -> // Opaque
                when (combineMode) {
                    // Tint: each output channel is source channel * colour channel / 256,
                    // truncated. A colour channel of 255 therefore still darkens slightly.
                    0 -> {
                        // These are colorArgb's red, green and blue, each 0 to 255. Its top byte
                        // plays no part in the tint.
                        val mulR = (color and 16711680) shr 16
                        val mulG = (color and 65280) shr 8
                        val mulB = color and 255
                        for (row in -h..-1) {
                            for (col in -w..-1) {
                                val srcPixel = pixels[srcIndex++]
                                // The red byte is multiplied where it sits, and the mask keeps the
                                // top 8 bits of the 16-bit product. Source red 200 with mulR 128
                                // gives 25600 << 16, masked to 100 << 24. Green and blue use the
                                // same trick one and two bytes lower.
                                val r = (mulR * (srcPixel and 16711680)) and -16777216
                                val g = (mulG * (srcPixel and 65280)) and 16711680
                                val b = (mulB * (srcPixel and 255)) and 65280
                                val combined = r or g or b
                                // The ushr 8 moves the three products into their bytes and leaves
                                // the top byte 0. Tinted pixels therefore reach the screen with a
                                // zero top byte, unlike a copied stored texel.
                                screenPixels[dstIndex] = combined ushr 8
                                dstIndex++
                            }
                            dstIndex += dstStep
                            srcIndex += srcStep
                        }
                    }

                    // Copy: every texel, zero included, is written over the screen. The loop
                    // copies four per turn, and a tail loop handles the rest.
                    1 -> {
                        for (row in -h..-1) {
                            // rowEnd stops the unrolled loop while fewer than four pixels remain.
                            // With w 10 it runs at offsets 0 and 4; rowEnd += 3 then restores the
                            // real row end, so the tail copies offsets 8 and 9. With w below 4 the
                            // unrolled loop never runs.
                            var rowEnd = dstIndex + w - 3
                            while (dstIndex < rowEnd) {
                                screenPixels[dstIndex] = pixels[srcIndex]
                                dstIndex++
                                srcIndex++
                                screenPixels[dstIndex] = pixels[srcIndex]
                                dstIndex++
                                srcIndex++
                                screenPixels[dstIndex] = pixels[srcIndex]
                                dstIndex++
                                srcIndex++
                                screenPixels[dstIndex] = pixels[srcIndex]
                                dstIndex++
                                srcIndex++
                            }
                            rowEnd += 3
                            while (dstIndex < rowEnd) {
                                screenPixels[dstIndex] = pixels[srcIndex]
                                dstIndex++
                                srcIndex++
                            }
                            dstIndex += dstStep
                            srcIndex += srcStep
                        }
                    }

                    // Blend with colorArgb by its alpha a: output = colour * (256 - a) / 256 +
                    // texel * a / 256, per channel. An a of 0 shows the colour alone, and a larger
                    // a shows more of the texel.
                    2 -> {
                        val alpha = color ushr 24
                        val invAlpha = 256 - alpha
                        // The colour's share is computed once per call and reused for every pixel.
                        // Red and blue are scaled in one multiply because each lands in its own
                        // 16-bit half; green is scaled separately. For example, with a 64 the
                        // colour keeps 192/256 of each channel. The reassigned color is only used
                        // inside this branch.
                        color =
                            (((color and 16711935) * invAlpha) and 4278255360u.toInt() or
                                    (((color and 65280) * invAlpha) and 16711680)).ushr(8)
                        for (row in -h..-1) {
                            for (col in -w..-1) {
                                val srcPixel = pixels[srcIndex++]
                                // The texel's share is computed the same way with weight a. The
                                // mask keeps the high byte of each product, which ushr 8 then
                                // moves down into place.
                                val r = (((srcPixel and 16711935) * alpha) and 4278255360u.toInt())
                                val g = (((srcPixel and 65280) * alpha) and 16711680)
                                // No channel can carry into the next. Each share is at most
                                // channel * weight / 256, and the two weights sum to 256, so the
                                // two shares of a channel add to at most 255.
                                val blended = color + (r or g).ushr(8)
                                screenPixels[dstIndex] = blended
                                dstIndex++
                            }
                            dstIndex += dstStep
                            srcIndex += srcStep
                        }
                    }

                    // Saturating add of the texel and colorArgb: each channel is clamped at 255
                    // without splitting the pixel into bytes.
                    3 -> {
                        for (row in -h..-1) {
                            for (col in -w..-1) {
                                var blended: Int
                                val srcPixel = pixels[srcIndex++]
                                val sum = srcPixel + color
                                val lowSum = (srcPixel and 16711935) + (color and 16711935)
                                // carry collects the overflow bit of each byte. lowSum keeps red
                                // and blue apart, so their overflows land on bits 24 and 8. sum -
                                // lowSum isolates green and the top byte, and green's overflow
                                // lands on bit 16.
                                val carry = (lowSum and 16777472) + (sum - lowSum and 65536)
                                // Subtracting carry clears those overflow bits, and carry - (carry
                                // ushr 8) turns each one into a full byte of ones. Example, blue
                                // 200 + 100: sum 300 has bit 8 set, sum - carry leaves 44, the
                                // mask ORs in 255, and blue ends at 255.
                                blended = sum - carry or carry - (carry ushr 8)
                                screenPixels[dstIndex] = blended
                                dstIndex++
                            }
                            dstIndex += dstStep
                            srcIndex += srcStep
                        }
                    }

                    else -> throw IllegalArgumentException()
                }

            1 -> // Transparent
                when (combineMode) {
                    // Under blendMode 1, every combine mode except 3 leaves the screen untouched
                    // where the texel is 0, moving only dstIndex on.
                    0 -> {
                        var blended: Int
                        // When colorArgb's RGB is all ones, the tint step is left out. The texel
                        // is then blended straight over the screen by the colour's alpha a: output
                        // = (texel * a + screen * (256 - a)) / 256. With a 128 the result is the
                        // average of texel and screen.
                        if (((color and 16777215) == 16777215)) {
                            val alpha = color ushr 24
                            val invAlpha = 256 - alpha
                            for (row in -h..-1) {
                                for (col in -w..-1) {
                                    val srcPixel = pixels[srcIndex++]
                                    if (srcPixel != 0) {
                                        val dstPixel = screenPixels[dstIndex]
                                        // Red and blue of both pixels are weighted in one multiply
                                        // each. Since a + (256 - a) = 256, every channel sum stays
                                        // within its own 16 bits.
                                        val r = ((srcPixel and 16711935) * alpha) + ((dstPixel and 16711935) * invAlpha) and 4278255360u.toInt()
                                        val g = ((srcPixel and 65280) * alpha) + ((dstPixel and 65280) * invAlpha) and 16711680

                                        blended = r or g
                                        screenPixels[dstIndex] = blended shr 8
                                        dstIndex++
                                    } else {
                                        dstIndex++
                                    }
                                }
                                dstIndex += dstStep
                                srcIndex += srcStep
                            }
                        } else {
                            // Otherwise each non-zero texel is tinted first, as in blendMode 0
                            // combine 0. The tinted value is then blended over the screen by the
                            // colour's alpha.
                            val mulR = (color and 16711680) shr 16
                            val mulG = (color and 65280) shr 8
                            val mulB = color and 255
                            val alpha = color ushr 24
                            val invAlpha = 256 - alpha
                            for (row in -h..-1) {
                                for (col in -w..-1) {
                                    var srcPixel = pixels[srcIndex++]
                                    if (srcPixel != 0) {
                                        // With alpha below 255 the screen pixel is read and mixed
                                        // in. With alpha 255 the else branch writes the tinted
                                        // texel without reading the screen.
                                        if (alpha != 255) {
                                            val rT = ((mulR * (srcPixel and 16711680)) and -16777216)
                                            val gT = ((mulG * (srcPixel and 65280)) and 16711680)
                                            val bT = ((mulB * (srcPixel and 255)) and 65280)
                                            srcPixel = rT or gT or bT
                                            srcPixel = srcPixel ushr 8
                                            val dstPixel = screenPixels[dstIndex]
                                            val r = (((srcPixel and 16711935) * alpha) + ((dstPixel and 16711935) * invAlpha) and 4278255360u.toInt())
                                            val g = ((srcPixel and 65280) * alpha) + ((dstPixel and 65280) * invAlpha) and 16711680
                                            blended = r or g
                                            screenPixels[dstIndex] = blended shr 8
                                        } else {
                                            val rT = ((mulR * (srcPixel and 16711680)) and -16777216)
                                            val gT = ((mulG * (srcPixel and 65280)) and 16711680)
                                            val bT = ((mulB * (srcPixel and 255)) and 65280)
                                            val combined = rT or gT or bT
                                            val r = combined ushr 8
                                            screenPixels[dstIndex] = r
                                        }
                                        dstIndex++
                                    } else {
                                        dstIndex++
                                    }
                                }
                                dstIndex += dstStep
                                srcIndex += srcStep
                            }
                        }
                    }

                    // Copies only non-zero texels, four per turn like the opaque copy. A skipped
                    // texel still advances dstIndex so the columns stay aligned.
                    1 -> {
                        var srcPixel: Int
                        for (row in -h..-1) {
                            var rowEnd = dstIndex + w - 3
                            while (dstIndex < rowEnd) {
                                srcPixel = pixels[srcIndex++]
                                if (srcPixel != 0) {
                                    screenPixels[dstIndex++] = srcPixel
                                } else {
                                    dstIndex++
                                }
                                srcPixel = pixels[srcIndex++]
                                if (srcPixel != 0) {
                                    screenPixels[dstIndex++] = srcPixel
                                } else {
                                    dstIndex++
                                }
                                srcPixel = pixels[srcIndex++]
                                if (srcPixel != 0) {
                                    screenPixels[dstIndex++] = srcPixel
                                } else {
                                    dstIndex++
                                }
                                srcPixel = pixels[srcIndex++]
                                if (srcPixel != 0) {
                                    screenPixels[dstIndex++] = srcPixel
                                } else {
                                    dstIndex++
                                }
                            }
                            rowEnd += 3
                            while (dstIndex < rowEnd) {
                                srcPixel = pixels[srcIndex++]
                                if (srcPixel != 0) {
                                    screenPixels[dstIndex++] = srcPixel
                                } else {
                                    dstIndex++
                                }
                            }
                            dstIndex += dstStep
                            srcIndex += srcStep
                        }
                    }

                    // Same blend with colorArgb as in the opaque branch, except that zero texels
                    // leave the screen as it was.
                    2 -> {
                        val alpha = color ushr 24
                        val invAlpha = 256 - alpha
                        color =
                            (((color and 16711935) * invAlpha) and 4278255360u.toInt() or
                                    (((color and 65280) * invAlpha) and 16711680)).ushr(8)
                        for (row in -h..-1) {
                            for (col in -w..-1) {
                                val srcPixel = pixels[srcIndex++]
                                if (srcPixel != 0) {
                                    val r = (((srcPixel and 16711935) * alpha) and 4278255360u.toInt())
                                    val g = (((srcPixel and 65280) * alpha) and 16711680)
                                    val blended = color + (r or g).ushr(8)
                                    screenPixels[dstIndex] = blended
                                    dstIndex++
                                } else {
                                    dstIndex++
                                }
                            }
                            dstIndex += dstStep
                            srcIndex += srcStep
                        }
                    }

                    // Zero texels are not skipped here. Adding 0 and the colour yields the colour
                    // itself, so where the texel is 0 and alpha is below 255 the colour is
                    // alpha-blended over the screen. Non-zero texels, and all texels when alpha is
                    // 255, get the saturated sum written directly.
                    3 -> {
                        val alpha = color ushr 24
                        val invAlpha = 256 - alpha
                        for (row in -h..-1) {
                            for (col in -w..-1) {
                                var blended: Int
                                val srcPixel = pixels[srcIndex++]
                                val sum = srcPixel + color
                                val lowSum = (srcPixel and 16711935) + (color and 16711935)
                                var t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                blended = sum - t or t - (t ushr 8)
                                // Inside this block s is the saturated sum for a zero texel, which
                                // is just the colour. It is mixed with the screen pixel using the
                                // same packed red-blue and green weighting as combine 0.
                                if (srcPixel == 0 && alpha != 255) {
                                    val s = blended
                                    val dstPixel = screenPixels[dstIndex]
                                    val r = ((s and 16711935) * alpha) + ((dstPixel and 16711935) * invAlpha) and 4278255360u.toInt()
                                    t = ((s and 65280) * alpha) + ((dstPixel and 65280) * invAlpha) and 16711680
                                    blended = (r or t).shr(8)
                                }
                                screenPixels[dstIndex] = blended
                                dstIndex++
                            }
                            dstIndex += dstStep
                            srcIndex += srcStep
                        }
                    }

                    else -> throw IllegalArgumentException()
                }

            2 -> // Additive
                when (combineMode) {
                    // Additive tint: each non-zero texel is tinted by colorArgb and then added to
                    // the screen pixel with per-byte saturation, so each channel stops at 255.
                    0 -> {
                        val mulR = (color and 16711680) shr 16
                        val mulG = (color and 65280) shr 8
                        val mulB = color and 255
                        for (row in -h..-1) {
                            for (col in -w..-1) {
                                var srcPixel = pixels[srcIndex++]
                                if (srcPixel != 0) {
                                    val r = (mulR * (srcPixel and 16711680)) and -16777216
                                    val g = (mulG * (srcPixel and 65280)) and 16711680
                                    val b = ((mulB * (srcPixel and 255)) and 65280)
                                    srcPixel = r or g or b
                                    srcPixel = srcPixel ushr 8
                                    val dstPixel = screenPixels[dstIndex]
                                    // The second operand of the saturating add is now the screen
                                    // pixel rather than colorArgb. The carry steps are the same as
                                    // in the opaque combine 3 branch.
                                    val sum = srcPixel + dstPixel
                                    val lowSum = (srcPixel and 16711935) + (dstPixel and 16711935)
                                    val t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                    val blended = sum - t or t - (t ushr 8)
                                    screenPixels[dstIndex] = blended
                                    dstIndex++
                                } else {
                                    dstIndex++
                                }
                            }
                            dstIndex += dstStep
                            srcIndex += srcStep
                        }
                    }

                    // Adds each non-zero texel to the screen pixel with per-channel saturation,
                    // with no tint.
                    1 -> {
                        for (row in -h..-1) {
                            for (col in -w..-1) {
                                val srcPixel = pixels[srcIndex++]
                                if (srcPixel != 0) {
                                    val dstPixel = screenPixels[dstIndex]
                                    val sum = srcPixel + dstPixel
                                    val lowSum = (srcPixel and 16711935) + (dstPixel and 16711935)
                                    val t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                    val blended = sum - t or t - (t ushr 8)
                                    screenPixels[dstIndex] = blended
                                    dstIndex++
                                } else {
                                    dstIndex++
                                }
                            }
                            dstIndex += dstStep
                            srcIndex += srcStep
                        }
                    }

                    // Blends each non-zero texel with colorArgb by its alpha, as in combine 2, and
                    // then adds the result to the screen with saturation.
                    2 -> {
                        val alpha = color ushr 24
                        val invAlpha = 256 - alpha
                        color =
                            (((color and 16711935) * invAlpha) and 4278255360u.toInt() or
                                    (((color and 65280) * invAlpha) and 16711680)).ushr(8)
                        for (row in -h..-1) {
                            for (col in -w..-1) {
                                var srcPixel = pixels[srcIndex++]
                                if (srcPixel != 0) {
                                    val r = (((srcPixel and 16711935) * alpha) and 4278255360u.toInt())
                                    val g = (((srcPixel and 65280) * alpha) and 16711680)
                                    srcPixel = color + (r or g).ushr(8)
                                    val dstPixel = screenPixels[dstIndex]
                                    val sum = srcPixel + dstPixel
                                    val lowSum = (srcPixel and 16711935) + (dstPixel and 16711935)
                                    val t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                    val blended = sum - t or t - (t ushr 8)
                                    screenPixels[dstIndex] = blended
                                    dstIndex++
                                } else {
                                    dstIndex++
                                }
                            }
                            dstIndex += dstStep
                            srcIndex += srcStep
                        }
                    }

                    // Two saturating adds for every texel, zero included: first texel plus
                    // colorArgb, then that result plus the screen pixel. A zero texel therefore
                    // adds the colour alone to the screen.
                    3 -> {
                        for (row in -h..-1) {
                            for (col in -w..-1) {
                                val srcPixel = pixels[srcIndex++]
                                val sum = srcPixel + color
                                val lowSum = (srcPixel and 16711935) + (color and 16711935)
                                var t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                t = sum - t or t - (t ushr 8)
                                val dstPixel = screenPixels[dstIndex]
                                val sum2 = t + dstPixel
                                val lowSum2 = (t and 16711935) + (dstPixel and 16711935)
                                val t2 = (lowSum2 and 16777472) + (sum2 - lowSum2 and 65536)
                                screenPixels[dstIndex] = sum2 - t2 or t2 - (t2 ushr 8)
                                dstIndex++
                            }
                            dstIndex += dstStep
                            srcIndex += srcStep
                        }
                    }

                    else -> throw IllegalArgumentException()
                }

            else -> throw IllegalArgumentException()
        }
    }

    /**
     * Copies non-zero texels unscaled, like draw with blendMode 1 and combineMode 1. It writes
     * only where the sprite meets both the clip rectangle and the per-row spans of surface.
     * surface must be a ComponentDimensionSM, or the cast throws ClassCastException. Entry i of
     * its arrays covers screen row maskY + i, starting at column rowStartX[i] + maskX and running
     * rowWidth[i] pixels. Shutdown and a missing colour buffer behave as in draw.
     */
    override fun drawWithSurface(x: Int, y: Int, surface: ComponentSurface, maskX: Int, maskY: Int) {
        var drawY = y
        var drawX = x

        if (toolkit.hasBeenShutdown()) {
            throw IllegalStateException()
        }

        val screenPixels = toolkit.colourBuffer?: return

        drawX += offsetX
        drawY += offsetY

        var srcIndex = 0
        val viewportWidth = toolkit.viewportWidth
        var w = imageWidth
        var h = imageHeight
        var dstStep = viewportWidth - w
        var srcStep = 0
        // The clipping below repeats draw's, in the same order and for the same reason: the top
        // clip skips whole imageWidth rows before the side clips narrow w.
        var dstIndex = viewportWidth * drawY + drawX
        var clipDelta = 0

        // Top clip
        if (drawY < toolkit.clipTop) {
            clipDelta = toolkit.clipTop - drawY
            h -= clipDelta
            drawY = toolkit.clipTop
            srcIndex += clipDelta * w
            dstIndex += clipDelta * viewportWidth
        }

        // Bottom clip
        if (h + drawY > toolkit.clipBottom) {
            h -= h + drawY - toolkit.clipBottom
        }

        // Left clip
        if (drawX < toolkit.clipLeft) {
            clipDelta = toolkit.clipLeft - drawX
            w -= clipDelta
            drawX = toolkit.clipLeft
            srcIndex += clipDelta
            dstIndex += clipDelta
            srcStep += clipDelta
            dstStep += clipDelta
        }

        // Right clip
        if (w + drawX > toolkit.clipRight) {
            clipDelta = w + drawX - toolkit.clipRight
            w -= clipDelta
            srcStep += clipDelta
            dstStep += clipDelta
        }

        // Allow drawing
        if (w <= 0 || h <= 0) {
            return
        }

        // Draw image
        val dimensionSM = surface as ComponentDimensionSM
        val rowStartX = dimensionSM.rowStartX
        val rowWidth = dimensionSM.rowWidth
        var startY = drawY
        // After the top clip, drawY is at least clipTop. A mask that starts lower pushes the first
        // row further down, skipping whole source rows of imageWidth and screen rows of
        // viewportWidth. startY is never below maskY, so rowY - maskY is never negative.
        if (maskY > drawY) {
            startY = maskY
            dstIndex += viewportWidth * (maskY - drawY)
            srcIndex += (maskY - drawY) * imageWidth
        }

        // Drawing stops at whichever ends first: the mask's last row or the clipped sprite's last
        // row. If startY is not below endY, no row is drawn.
        val endY = Math.min(rowStartX.size + maskY, h + drawY)
        for (rowY in startY..<endY) {
            val maskRowX = rowStartX[rowY - maskY] + maskX
            var maskRowWidth = rowWidth[rowY - maskY]
            var spanWidth = w
            val skip: Int

            // The span starts left of the drawn run, so the part left of drawX is cut from the
            // span. If that removes all of it, the row is skipped with the usual w + step advance.
            if (drawX > maskRowX) {
                skip = drawX - maskRowX
                if (skip >= maskRowWidth) {
                    srcIndex += w + srcStep
                    dstIndex += w + dstStep
                    continue
                }
                maskRowWidth -= skip
            } else {
                // The span starts at or right of drawX, so both indexes jump to it and the run
                // shrinks to spanWidth. A span that starts at or past the run's end skips the row.
                skip = maskRowX - drawX
                if (skip >= w) {
                    srcIndex += w + srcStep
                    dstIndex += w + dstStep
                    continue
                }
                srcIndex += skip
                spanWidth = w - skip
                dstIndex += skip
            }

            var endSkip = 0
            // The copy width is the shorter of the run and the span, and endSkip is what remains
            // of the run. Each row thus advances skip + copied + endSkip + step = w + step,
            // keeping the next row aligned. Example: drawX 10, w 50 and a span at 20 of width 15
            // give skip 10, spanWidth 40, copy 15 and endSkip 25.
            if (spanWidth < maskRowWidth) {
                maskRowWidth = spanWidth
            } else {
                endSkip = spanWidth - maskRowWidth
            }

            // Only non-zero texels are written, but every texel still advances dstIndex.
            for (i in -maskRowWidth..-1) {
                val srcPixel = pixels[srcIndex++]
                if (srcPixel != 0) {
                    screenPixels[dstIndex++] = srcPixel
                } else {
                    dstIndex++
                }
            }

            srcIndex += endSkip + srcStep
            dstIndex += endSkip + dstStep
        }
    }

    /**
     * Stretches the whole sprite over a width × height box at (x, y), reading the texel at the
     * truncated 16.16 position for each pixel. The sprite here includes its offsetX/offsetY
     * leading margins and trimRight/trimBottom trailing margins. Only the stored image is drawn;
     * the margins become empty columns and rows at the box edges. blendMode and combineMode mean
     * the same as in draw. Past the early returns, an unknown pair throws IllegalArgumentException
     * even when clipping leaves nothing visible, since no return follows the clipping.
     */
    override fun drawColoredCircle(x: Int, y: Int, width: Int, height: Int, combineMode: Int, colorArgb: Int,
                                   blendMode: Int) {
        var w = width
        var h = height
        var color = colorArgb
        if (toolkit.hasBeenShutdown()) {
            throw IllegalStateException()
        }

        // Returning here also keeps du and dv from dividing by zero.
        if (w <= 0 || h <= 0) {
            return
        }

        val screenPixels = toolkit.colourBuffer?: return
        var u = 0
        var v = 0
        var dstIndex = 0

        val viewportWidth = toolkit.viewportWidth
        // spriteWidth and spriteHeight are the full frame the box maps onto: the stored image plus
        // the margins around it.
        val spriteWidth = offsetX + imageWidth + trimRight
        val spriteHeight = offsetY + imageHeight + trimBottom
        // du is how far, in 16.16 fixed point, one screen column moves through the texels. For
        // example, spriteWidth 20 drawn into width 40 gives du 32768, half a texel per column.
        val du = (spriteWidth shl 16) / w
        val dv = (spriteHeight shl 16) / h
        if (offsetX > 0) {
            // Finds the first box column whose texel position reaches offsetX, by ceiling
            // division. offsetX 3 with du 32768 gives (32768 + 196608 - 1) / 32768 = 6. dstIndex
            // is only scratch here until it becomes the screen index further down.
            dstIndex = (du + (offsetX shl 16) - 1) / du
            // u becomes that column's position measured from the stored image's left edge. In the
            // example it is 6 * 32768 - 196608 = 0, so sampling starts exactly on the first stored
            // texel.
            u += dstIndex * du - (offsetX shl 16)
        }
        if (offsetY > 0) {
            dstIndex = (dv + (offsetY shl 16) - 1) / dv
            v += dstIndex * dv - (offsetY shl 16)
        }
        if (imageWidth < spriteWidth) {
            // When the frame is wider than the stored image, w becomes the number of columns whose
            // u stays inside it, again by ceiling division. imageWidth 10, u 0 and du 32768 give
            // 20 columns. Without margins the requested width stays.
            w = (((imageWidth shl 16) - u + du) - 1) / du
        }
        if (imageHeight < spriteHeight) {
            h = (((imageHeight shl 16) - v + dv) - 1) / dv
        }

        var drawX = x
        var drawY = y
        if (offsetX > 0) {
            // Moves the draw position by the same column count as above, so the first drawn column
            // lines up with the u just computed.
            dstIndex = (du + (offsetX shl 16) - 1) / du
            drawX = x + dstIndex
        }
        if (offsetY > 0) {
            dstIndex = (dv + (offsetY shl 16) - 1) / dv
            drawY = y + dstIndex
        }
        // Only now does dstIndex become the screen index. dstStep again makes w + dstStep equal
        // viewportWidth.
        dstIndex = viewportWidth * drawY + drawX
        var dstStep = viewportWidth - w
        // The clip order differs from draw: bottom before top, right before left. Each pair still
        // ends with the same h and w, because each clip subtracts only its own overhang.
        if (drawY + h > toolkit.clipBottom) {
            h -= drawY + h - toolkit.clipBottom
        }

        var clip = 0
        if (drawY < toolkit.clipTop) {
            clip = toolkit.clipTop - drawY
            h -= clip
            dstIndex += clip * viewportWidth
            // Each row clipped off the top also moves v by dv, so the first visible row samples
            // the texel row it would have had unclipped.
            v += dv * clip
        }
        if (w + drawX > toolkit.clipRight) {
            clip = (w + drawX) - toolkit.clipRight
            w -= clip
            dstStep += clip
        }
        if (drawX < toolkit.clipLeft) {
            clip = toolkit.clipLeft - drawX
            w -= clip
            dstIndex += clip
            // u moves by du per clipped column. Each branch below takes startU from u after this
            // point, so every row restarts at the first visible column.
            u += du * clip
            dstStep += clip
        }
        // If clipping drives w or h to zero or below, ranges like -h..-1 are simply empty and
        // nothing is written.
        if (blendMode == 0) {
            run {
                val mulR: Int
                var startU: Int
                val mulG: Int
                val mulB: Int
                when (combineMode) {
                    0 -> {
                        startU = u
                        mulR = (color and 16711680) shr 16
                        mulG = (color and 65280) shr 8
                        mulB = color and 255
                        for (row in -h..-1) {
                            // Each box row picks its texel row from the integer part of v, and
                            // each column picks texel u shr 16 within it. For example, v 98304
                            // (1.5) reads row 1. u goes back to startU after every row.
                            val srcRowBase = imageWidth * (v shr 16)
                            for (col in -w..-1) {
                                val srcIndex = srcRowBase + (u shr 16)
                                val srcPixel = pixels[srcIndex]
                                val r = (mulR * (srcPixel and 16711680)) and -16777216
                                val g = (mulG * (srcPixel and 65280)) and 16711680
                                val b = (mulB * (srcPixel and 255)) and 65280
                                // Same tint as draw's combine 0, applied to the sampled texel.
                                screenPixels[dstIndex] = (r or g or b).ushr(8)
                                dstIndex++
                                u += du
                            }
                            v += dv
                            u = startU
                            dstIndex += dstStep
                        }
                    }

                    1 -> {
                        startU = u
                        for (row in -h..-1) {
                            val srcRowBase = imageWidth * (v shr 16)
                            for (col in -w..-1) {
                                // Plain copy of the sampled texel, zero included.
                                screenPixels[dstIndex++] = pixels[srcRowBase + (u shr 16)]
                                u += du
                            }
                            v += dv
                            u = startU
                            dstIndex += dstStep
                        }
                    }

                    2 -> {
                        startU = u
                        val alpha = color ushr 24
                        val invAlpha = 256 - alpha
                        // The colour's share of the blend is computed once, as in draw's combine
                        // 2.
                        color = (((color and 16711935) * invAlpha) and 4278255360u.toInt() or
                                (((color and 65280) * invAlpha) and 16711680)).ushr(8)
                        for (row in -h..-1) {
                            val srcRowBase = imageWidth * (v shr 16)
                            for (col in -w..-1) {
                                val srcPixel = pixels[srcRowBase + (u shr 16)]
                                val r = (((srcPixel and 16711935) * alpha) and 4278255360u.toInt())
                                val g = (((srcPixel and 65280) * alpha) and 16711680)
                                screenPixels[dstIndex++] = color + (r or g).ushr(8)
                                u += du
                            }
                            v += dv
                            u = startU
                            dstIndex += dstStep
                        }
                    }

                    3 -> {
                        startU = u
                        for (row in -h..-1) {
                            val srcRowBase = imageWidth * (v shr 16)
                            for (col in -w..-1) {
                                val srcPixel = pixels[srcRowBase + (u shr 16)]
                                val sum = srcPixel + color
                                val lowSum = (srcPixel and 16711935) + (color and 16711935)
                                val t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                // Same saturating add of texel and colour as in draw's combine 3.
                                screenPixels[dstIndex++] = sum - t or t - (t ushr 8)
                                u += du
                            }
                            v += dv
                            u = startU
                            dstIndex += dstStep
                        }
                    }

                    else -> throw IllegalArgumentException()
                }
            }
        } else if (blendMode == 1) {
            // The blendMode 1 branches below follow draw's transparent ones. Zero texels are
            // skipped except in combine 3.
            var startU: Int
            when (combineMode) {
                0 -> {
                    startU = u
                    // Same three-way choice as draw's transparent combine 0. An all-ones RGB gives
                    // a straight blend. Otherwise the texel is tinted, then blended unless alpha
                    // is 255, in which case the tint is written directly.
                    if ((color and 16777215) == 16777215) {
                        val alpha = color ushr 24
                        val invAlpha = 256 - alpha
                        for (row in -h..-1) {
                            val srcRowBase = imageWidth * (v shr 16)
                            for (col in -w..-1) {
                                val srcIndex = srcRowBase + (u shr 16)
                                val srcPixel = pixels[srcIndex]
                                if (srcPixel != 0) {
                                    val dstPixel = screenPixels[dstIndex]
                                    val r = ((srcPixel and 16711935) * alpha) + ((dstPixel and 16711935) * invAlpha) and
                                            4278255360u.toInt()
                                    val g = (((srcPixel and 65280) * alpha) + ((dstPixel and 65280) * invAlpha) and
                                            16711680)
                                    val combined = r or g
                                    val newPixel = combined shr 8
                                    screenPixels[dstIndex] = newPixel
                                    dstIndex++
                                } else {
                                    dstIndex++
                                }
                                u += du
                            }
                            v += dv
                            u = startU
                            dstIndex += dstStep
                        }
                    } else {
                        val mulR = (color and 16711680) shr 16
                        val mulG = (color and 65280) shr 8
                        val mulB = color and 255
                        val alpha = color ushr 24
                        val invAlpha = 256 - alpha
                        for (row in -h..-1) {
                            val srcRowBase = imageWidth * (v shr 16)
                            for (col in -w..-1) {
                                var srcPixel = pixels[srcRowBase + (u shr 16)]
                                if (srcPixel != 0) {
                                    if (alpha != 255) {
                                        val rT = ((mulR * (srcPixel and 16711680)) and -16777216)
                                        val gT = ((mulG * (srcPixel and 65280)) and 16711680)
                                        val bT = ((mulB * (srcPixel and 255)) and 65280)
                                        srcPixel = rT or gT or bT
                                        srcPixel = srcPixel ushr 8
                                        val dstPixel = screenPixels[dstIndex]
                                        val r = ((srcPixel and 16711935) * alpha) + ((dstPixel and 16711935) * invAlpha) and
                                                4278255360u.toInt()
                                        val g = (((srcPixel and 65280) * alpha) + ((dstPixel and 65280) * invAlpha) and
                                                16711680)
                                        val combined = r or g
                                        val newPixel = combined shr 8
                                        screenPixels[dstIndex] = newPixel
                                    } else {
                                        val rT = (mulR * (srcPixel and 16711680)) and -16777216
                                        val gT = (mulG * (srcPixel and 65280)) and 16711680
                                        val bT = ((mulB * (srcPixel and 255)) and 65280)
                                        val combined = rT or gT or bT
                                        val newPixel = combined ushr 8
                                        screenPixels[dstIndex] = newPixel
                                    }
                                    dstIndex++
                                } else {
                                    dstIndex++
                                }
                                u += du
                            }
                            v += dv
                            u = startU
                            dstIndex += dstStep
                        }
                    }
                }

                // Copies non-zero sampled texels and skips zeros.
                1 -> {
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            val srcIndex = srcRowBase + (u shr 16)
                            val srcPixel = pixels[srcIndex]
                            if (srcPixel != 0) {
                                screenPixels[dstIndex] = srcPixel
                                dstIndex++
                            } else {
                                dstIndex++
                            }
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                // Blends non-zero sampled texels with the colour by its alpha, with the colour's
                // share computed once.
                2 -> {
                    val alpha = color ushr 24
                    val invAlpha = 256 - alpha
                    color = (((color and 16711935) * invAlpha) and 4278255360u.toInt() or
                            (((color and 65280) * invAlpha) and 16711680)).ushr(8)
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            val srcPixel = pixels[srcRowBase + (u shr 16)]
                            if (srcPixel != 0) {
                                val r = (((srcPixel and 16711935) * alpha) and 4278255360u.toInt())
                                val g = (((srcPixel and 65280) * alpha) and 16711680)
                                screenPixels[dstIndex] = (r or g).ushr(8) + color
                                dstIndex++
                            } else {
                                dstIndex++
                            }
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                // As in draw, zero texels are not skipped here. They get the colour blended over
                // the screen when alpha is below 255; everything else writes the saturated sum.
                3 -> {
                    startU = u
                    val alpha = color ushr 24
                    val invAlpha = 256 - alpha
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            val srcPixel = pixels[srcRowBase + (u shr 16)]
                            val sum = srcPixel + color
                            val lowSum = (srcPixel and 16711935) + (color and 16711935)
                            var blended = (lowSum and 16777472) + (sum - lowSum and 65536)
                            blended = sum - blended or blended - (blended ushr 8)
                            if (srcPixel == 0 && alpha != 255) {
                                val dstPixel = screenPixels[dstIndex]
                                val r = ((blended and 16711935) * alpha) + ((dstPixel and 16711935) * invAlpha) and
                                        4278255360u.toInt()
                                val g = ((blended and 65280) * alpha) + ((dstPixel and 65280) * invAlpha) and 16711680
                                blended = (r or g) shr 8
                            }
                            screenPixels[dstIndex++] = blended
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                else -> throw IllegalArgumentException()
            }
        } else {
            // Any blendMode other than 0, 1 or 2 ends here.
            if (blendMode != 2) {
                throw IllegalArgumentException()
            }
            var startU: Int
            when (combineMode) {
                // The additive modes below follow draw's blendMode 2: the combined texel is added
                // to the screen with saturation, and zero texels are skipped except in combine 3.
                0 -> {
                    startU = u
                    val mulR = (color and 16711680) shr 16
                    val mulG = (color and 65280) shr 8
                    val mulB = color and 255
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            val srcIndex = srcRowBase + (u shr 16)
                            var srcPixel = pixels[srcIndex]
                            if (srcPixel != 0) {
                                val r = ((mulR * (srcPixel and 16711680)) and -16777216)
                                val g = ((mulG * (srcPixel and 65280)) and 16711680)
                                val b = ((mulB * (srcPixel and 255)) and 65280)
                                srcPixel = r or g or b
                                srcPixel = srcPixel ushr 8
                                val dstPixel = screenPixels[dstIndex]
                                val sum = srcPixel + dstPixel
                                val lowSum = (srcPixel and 16711935) + (dstPixel and 16711935)
                                val t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                screenPixels[dstIndex] = sum - t or t - (t ushr 8)
                                dstIndex++
                            } else {
                                dstIndex++
                            }
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                1 -> {
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            val srcIndex = srcRowBase + (u shr 16)
                            val srcPixel = pixels[srcIndex]
                            if (srcPixel != 0) {
                                val dstPixel = screenPixels[dstIndex]
                                val sum = srcPixel + dstPixel
                                val lowSum = (srcPixel and 16711935) + (dstPixel and 16711935)
                                val t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                screenPixels[dstIndex] = sum - t or t - (t ushr 8)
                                dstIndex++
                            } else {
                                dstIndex++
                            }
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                // Two saturating adds for every texel: first with the colour, then with the screen
                // pixel.
                3 -> {
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            var srcPixel = pixels[srcRowBase + (u shr 16)]
                            val sum = srcPixel + color
                            val lowSum = (srcPixel and 16711935) + (color and 16711935)
                            var t = (lowSum and 16777472) + (sum - lowSum and 65536)
                            srcPixel = sum - t or t - (t ushr 8)
                            t = screenPixels[dstIndex]
                            val sum2 = srcPixel + t
                            val lowSum2 = (srcPixel and 16711935) + (t and 16711935)
                            t = (lowSum2 and 16777472) + (sum2 - lowSum2 and 65536)
                            screenPixels[dstIndex++] = sum2 - t or t - (t ushr 8)
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                else -> {
                    // Combine mode 2 is handled in this else branch, after the other values have
                    // been ruled out.
                    if (combineMode != 2) {
                        throw IllegalArgumentException()
                    }

                    startU = u
                    val alpha = color ushr 24
                    val invAlpha = 256 - alpha
                    color = (((color and 16711935) * invAlpha) and 4278255360u.toInt() or
                            (((color and 65280) * invAlpha) and 16711680)).ushr(8)
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            val srcIndex = srcRowBase + (u shr 16)
                            var srcPixel = pixels[srcIndex]
                            if (srcPixel != 0) {
                                val r = (((srcPixel and 16711935) * alpha) and 4278255360u.toInt())
                                val g = (((srcPixel and 65280) * alpha) and 16711680)
                                srcPixel = color + (r or g).ushr(8)
                                val dstPixel = screenPixels[dstIndex]
                                val sum = srcPixel + dstPixel
                                val lowSum = (srcPixel and 16711935) + (dstPixel and 16711935)
                                val t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                screenPixels[dstIndex] = sum - t or t - (t ushr 8)
                                dstIndex++
                            } else {
                                dstIndex++
                            }
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }
            }
        }
    }

    /**
     * Uses the same box stretch and modes as drawColoredCircle, plus a per-pixel depth test. With
     * depthTest set, a pixel is drawn only where depth is less than the depth buffer value there,
     * and depthWrite then stores depth. colorWrite false leaves the colour buffer untouched while
     * still testing and writing depth. No shutdown check is made. The buffers are dereferenced
     * with !! only where used, so a missing colour buffer with colorWrite, or a missing depth
     * buffer with depthTest, throws NullPointerException.
     */
    override fun drawParticle(
        colorWrite: Boolean,
        depthTest: Boolean,
        transparent: Boolean,
        x: Int,
        y: Int,
        depth: Float,
        width: Int,
        height: Int,
        combineMode: Int,
        colorArgb: Int,
        blendMode: Int,
        depthWrite: Boolean,
    ) {

        var w = width
        var h = height
        var color = colorArgb

        // Besides skipping empty boxes, this also guards the du and dv divisions.
        if (w <= 0 || h <= 0) {
            return
        }

        // Depth is only ever written when depthTest is set. So with neither colour writes nor
        // depth testing, no buffer would change and the call ends here.
        if (!colorWrite && !depthTest) {
            return
        }

        var u = 0
        var v = 0
        var dstIndex = 0

        val spriteWidth = offsetX + imageWidth + trimRight
        val spriteHeight = offsetY + imageHeight + trimBottom
        // du and dv are 16.16 texel steps, as in drawColoredCircle.
        val du = (spriteWidth shl 16) / w
        val dv = (spriteHeight shl 16) / h
        var drawX = x
        var drawY = y

        if (offsetX > 0) {
            // The ceiling division that finds the first column inside the stored image is done
            // once here. Its result moves both drawX and u, where drawColoredCircle computes it
            // twice.
            dstIndex = (du + (offsetX shl 16) - 1) / du
            drawX += dstIndex
            u += dstIndex * du - (offsetX shl 16)
        }
        if (offsetY > 0) {
            dstIndex = (dv + (offsetY shl 16) - 1) / dv
            drawY += dstIndex
            v += dstIndex * dv - (offsetY shl 16)
        }
        if (imageWidth < spriteWidth) {
            w = (((imageWidth shl 16) - u + du) - 1) / du
        }
        if (imageHeight < spriteHeight) {
            h = (((imageHeight shl 16) - v + dv) - 1) / dv
        }

        // The screen index and step are set after the margin trim and before clipping. The
        // clipping then adjusts them in the same order as in drawColoredCircle.
        dstIndex = drawY * toolkit.viewportWidth + drawX
        var dstStep = toolkit.viewportWidth - w
        if (drawY + h > toolkit.clipBottom) {
            h -= drawY + h - toolkit.clipBottom
        }

        var clip = 0
        if (drawY < toolkit.clipTop) {
            clip = toolkit.clipTop - drawY
            h -= clip
            dstIndex += toolkit.viewportWidth * clip
            v += dv * clip
        }
        if (drawX + w > toolkit.clipRight) {
            clip = drawX + w - toolkit.clipRight
            w -= clip
            dstStep += clip
        }
        if (drawX < toolkit.clipLeft) {
            clip = toolkit.clipLeft - drawX
            w -= clip
            dstIndex += clip
            u += du * clip
            dstStep += clip
        }

        // Either buffer may be null here. Each is touched only on branches whose flags need it.
        val depthBuffer = toolkit.depthBuffer
        val screenPixels = toolkit.colourBuffer

        var startU: Int
        if (blendMode == 0) { // Opaque
            when (combineMode) {
                0 -> {
                    val mulR = (color and 16711680) shr 16
                    val mulG = (color and 65280) shr 8
                    val mulB = color and 255
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            // A pixel passes when depth testing is off or depth is strictly less
                            // than the stored value, so an equal depth is rejected. In blendMode 0
                            // zero texels pass as well and can write depth.
                            if (!depthTest || depth < depthBuffer!![dstIndex]) {
                                val srcPixel = pixels[srcRowBase + (u shr 16)]
                                if (colorWrite) {
                                    val r = (mulR * (srcPixel and 16711680)) and -16777216
                                    val g = (mulG * (srcPixel and 65280)) and 16711680
                                    val b = (mulB * (srcPixel and 255)) and 65280
                                    screenPixels!![dstIndex] = (r or g or b) ushr 8
                                }
                                // depthWrite has no effect unless depthTest is also set.
                                if (depthTest && depthWrite) {
                                    depthBuffer!![dstIndex] = depth
                                }
                            }
                            dstIndex++
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                1 -> {
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            if (!depthTest || depth < depthBuffer!![dstIndex]) {
                                if (colorWrite) {
                                    screenPixels!![dstIndex] = pixels[srcRowBase + (u shr 16)]
                                }
                                if (depthTest && depthWrite) {
                                    depthBuffer!![dstIndex] = depth
                                }
                            }
                            dstIndex++
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                2 -> {
                    val alpha = color ushr 24
                    val invAlpha = 256 - alpha
                    color = (((color and 16711935) * invAlpha) and 4278255360u.toInt() or
                            (((color and 65280) * invAlpha) and 16711680)).ushr(8)
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            if (!depthTest || depth < depthBuffer!![dstIndex]) {
                                val srcPixel = pixels[srcRowBase + (u shr 16)]
                                if (colorWrite) {
                                    val r = (((srcPixel and 16711935) * alpha) and 4278255360u.toInt())
                                    val g = (((srcPixel and 65280) * alpha) and 16711680)
                                    screenPixels!![dstIndex] = (r or g).ushr(8) + color
                                }
                                if (depthTest && depthWrite) {
                                    depthBuffer!![dstIndex] = depth
                                }
                            }
                            dstIndex++
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                3 -> {
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            if (!depthTest || depth < depthBuffer!![dstIndex]) {
                                val srcPixel = pixels[srcRowBase + (u shr 16)]
                                if (colorWrite) {
                                    val sum = srcPixel + color
                                    val lowSum = (srcPixel and 16711935) + (color and 16711935)
                                    val t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                    screenPixels!![dstIndex] = (sum - t) or (t - (t ushr 8))
                                }
                                if (depthTest && depthWrite) {
                                    depthBuffer!![dstIndex] = depth
                                }
                            }
                            dstIndex++
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                else -> throw IllegalArgumentException()
            }
        } else if (blendMode == 1) { // Transparent
            when (combineMode) {
                0 -> {
                    startU = u
                    // Like draw's transparent combine 0. Zero texels skip both the colour write
                    // and the depth write.
                    if ((color and 16777215) == 16777215) {
                        val alpha = color ushr 24
                        val invAlpha = 256 - alpha
                        for (row in -h..-1) {
                            val srcRowBase = imageWidth * (v shr 16)
                            for (col in -w..-1) {
                                val srcPixel = pixels[srcRowBase + (u shr 16)]
                                // Zero texels are rejected before the depth buffer is even read.
                                if (srcPixel != 0 && (!depthTest || depth < depthBuffer!![dstIndex])) {
                                    if (colorWrite) {
                                        val dstPixel = screenPixels!![dstIndex]
                                        val r = ((srcPixel and 16711935) * alpha) + ((dstPixel and 16711935) * invAlpha) and 4278255360u.toInt()
                                        val g = ((srcPixel and 65280) * alpha) + ((dstPixel and 65280) * invAlpha) and 16711680
                                        screenPixels[dstIndex] = (r or g) shr 8
                                    }
                                    if (depthTest && depthWrite) {
                                        depthBuffer!![dstIndex] = depth
                                    }
                                }
                                dstIndex++
                                u += du
                            }
                            v += dv
                            u = startU
                            dstIndex += dstStep
                        }
                    } else {
                        val mulR = (color and 16711680) shr 16
                        val mulG = (color and 65280) shr 8
                        val mulB = color and 255
                        val alpha = color ushr 24
                        val invAlpha = 256 - alpha
                        for (row in -h..-1) {
                            val srcRowBase = imageWidth * (v shr 16)
                            for (col in -w..-1) {
                                var srcPixel = pixels[srcRowBase + (u shr 16)]
                                if (srcPixel != 0 && (!depthTest || depth < depthBuffer!![dstIndex])) {
                                    if (colorWrite) {
                                        if (alpha != 255) {
                                            val rT = (mulR * (srcPixel and 16711680)) and -16777216
                                            val gT = (mulG * (srcPixel and 65280)) and 16711680
                                            val bT = (mulB * (srcPixel and 255)) and 65280
                                            srcPixel = (rT or gT or bT) ushr 8
                                            val dstPixel = screenPixels!![dstIndex]
                                            val r = ((srcPixel and 16711935) * alpha) + ((dstPixel and 16711935) * invAlpha) and 4278255360u.toInt()
                                            val g = ((srcPixel and 65280) * alpha) + ((dstPixel and 65280) * invAlpha) and 16711680
                                            screenPixels[dstIndex] = (r or g) shr 8
                                        } else {
                                            val rT = (mulR * (srcPixel and 16711680)) and -16777216
                                            val gT = (mulG * (srcPixel and 65280)) and 16711680
                                            val bT = (mulB * (srcPixel and 255)) and 65280
                                            screenPixels!![dstIndex] = (rT or gT or bT) ushr 8
                                        }
                                    }
                                    if (depthTest && depthWrite) {
                                        depthBuffer!![dstIndex] = depth
                                    }
                                }
                                dstIndex++
                                u += du
                            }
                            v += dv
                            u = startU
                            dstIndex += dstStep
                        }
                    }
                }

                1 -> {
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            val srcPixel = pixels[srcRowBase + (u shr 16)]
                            if (srcPixel != 0 && (!depthTest || depth < depthBuffer!![dstIndex])) {
                                if (colorWrite) {
                                    screenPixels!![dstIndex] = srcPixel
                                }
                                if (depthTest && depthWrite) {
                                    depthBuffer!![dstIndex] = depth
                                }
                            }
                            dstIndex++
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                2 -> {
                    val alpha = color ushr 24
                    val invAlpha = 256 - alpha
                    color = (((color and 16711935) * invAlpha) and 4278255360u.toInt() or
                            (((color and 65280) * invAlpha) and 16711680)).ushr(8)
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            val srcPixel = pixels[srcRowBase + (u shr 16)]
                            if (srcPixel != 0 && (!depthTest || depth < depthBuffer!![dstIndex])) {
                                if (colorWrite) {
                                    val r = (((srcPixel and 16711935) * alpha) and 4278255360u.toInt())
                                    val g = (((srcPixel and 65280) * alpha) and 16711680)
                                    screenPixels!![dstIndex] = (r or g).ushr(8) + color
                                }
                                if (depthTest && depthWrite) {
                                    depthBuffer!![dstIndex] = depth
                                }
                            }
                            dstIndex++
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                3 -> {
                    startU = u
                    val alpha = color ushr 24
                    val invAlpha = 256 - alpha
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            val srcPixel = pixels[srcRowBase + (u shr 16)]
                            val sum = srcPixel + color
                            val lowSum = (srcPixel and 16711935) + (color and 16711935)
                            var blended = (lowSum and 16777472) + (sum - lowSum and 65536)
                            blended = sum - blended or blended - (blended ushr 8)
                            // Combine 3 does not skip zero texels. A zero texel with alpha below
                            // 255 blends the colour over the screen, and anything else writes the
                            // saturated sum. Both cases run the same depth test and depth write.
                            if ((srcPixel == 0) && (alpha != 255)) {
                                if (!depthTest || depth < depthBuffer!![dstIndex]) {
                                    if (colorWrite) {
                                        val dstPixel = screenPixels!![dstIndex]
                                        val r = ((blended and 16711935) * alpha) + ((dstPixel and 16711935) * invAlpha) and 4278255360u.toInt()
                                        val g = ((blended and 65280) * alpha) + ((dstPixel and 65280) * invAlpha) and 16711680
                                        screenPixels[dstIndex] = (r or g) shr 8
                                    }
                                    if (depthTest && depthWrite) {
                                        depthBuffer!![dstIndex] = depth
                                    }
                                }
                            } else if (!depthTest || depth < depthBuffer!![dstIndex]) {
                                if (colorWrite) {
                                    screenPixels!![dstIndex] = blended
                                }
                                if (depthTest && depthWrite) {
                                    depthBuffer!![dstIndex] = depth
                                }
                            }
                            dstIndex++
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                else -> throw IllegalArgumentException()
            }
        } else {
            if (blendMode != 2) {
                throw IllegalArgumentException()
            }

            // Additive
            when (combineMode) {
                0 -> {
                    startU = u
                    val mulR = (color and 16711680) shr 16
                    val mulG = (color and 65280) shr 8
                    val mulB = color and 255
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            var srcPixel = pixels[srcRowBase + (u shr 16)]
                            // Additive tint: texels that are non-zero and pass the depth test are
                            // tinted and then added to the screen with saturation.
                            if (srcPixel != 0 && (!depthTest || depth < depthBuffer!![dstIndex])) {
                                if (colorWrite) {
                                    val r = (mulR * (srcPixel and 16711680)) and -16777216
                                    val g = (mulG * (srcPixel and 65280)) and 16711680
                                    val b = (mulB * (srcPixel and 255)) and 65280
                                    srcPixel = (r or g or b) ushr 8
                                    val dstPixel = screenPixels!![dstIndex]
                                    val sum = srcPixel + dstPixel
                                    val lowSum = (srcPixel and 16711935) + (dstPixel and 16711935)
                                    val t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                    screenPixels[dstIndex] = sum - t or (t - (t ushr 8))
                                }
                                if (depthTest && depthWrite) {
                                    depthBuffer!![dstIndex] = depth
                                }
                            }
                            dstIndex++
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                1 -> {
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            val srcPixel = pixels[srcRowBase + (u shr 16)]
                            if (srcPixel != 0 && (!depthTest || depth < depthBuffer!![dstIndex])) {
                                if (colorWrite) {
                                    val dstPixel = screenPixels!![dstIndex]
                                    val sum = srcPixel + dstPixel
                                    val lowSum = (srcPixel and 16711935) + (dstPixel and 16711935)
                                    val t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                    screenPixels[dstIndex] = sum - t or (t - (t ushr 8))
                                }
                                if (depthTest && depthWrite) {
                                    depthBuffer!![dstIndex] = depth
                                }
                            }
                            dstIndex++
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                2 -> {
                    val alpha = color ushr 24
                    val invAlpha = 256 - alpha
                    color = (((color and 16711935) * invAlpha) and 4278255360u.toInt() or
                            (((color and 65280) * invAlpha) and 16711680)).ushr(8)
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            var srcPixel = pixels[srcRowBase + (u shr 16)]
                            if (srcPixel != 0 && (!depthTest || depth < depthBuffer!![dstIndex])) {
                                if (colorWrite) {
                                    val r = (((srcPixel and 16711935) * alpha) and 4278255360u.toInt())
                                    val g = (((srcPixel and 65280) * alpha) and 16711680)
                                    srcPixel = ((r or g) ushr 8) + color
                                    val dstPixel = screenPixels!![dstIndex]
                                    val sum = srcPixel + dstPixel
                                    val lowSum = (srcPixel and 16711935) + (dstPixel and 16711935)
                                    val t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                    screenPixels[dstIndex] = sum - t or (t - (t ushr 8))
                                }
                                if (depthTest && depthWrite) {
                                    depthBuffer!![dstIndex] = depth
                                }
                            }
                            dstIndex++
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                3 -> {
                    startU = u
                    for (row in -h..-1) {
                        val srcRowBase = imageWidth * (v shr 16)
                        for (col in -w..-1) {
                            var srcPixel = pixels[srcRowBase + (u shr 16)]
                            // Additive combine 3 has no zero skip. Every texel that passes the
                            // depth test is added twice: first to the colour, then to the screen
                            // pixel.
                            if (!depthTest || depth < depthBuffer!![dstIndex]) {
                                if (colorWrite) {
                                    var sum = srcPixel + color
                                    var lowSum = (srcPixel and 16711935) + (color and 16711935)
                                    val t = (lowSum and 16777472) + (sum - lowSum and 65536)
                                    srcPixel = sum - t or (t - (t ushr 8))
                                    val dstPixel = screenPixels!![dstIndex]
                                    sum = srcPixel + dstPixel
                                    lowSum = (srcPixel and 16711935) + (dstPixel and 16711935)
                                    val t2 = (lowSum and 16777472) + (sum - lowSum and 65536)
                                    screenPixels[dstIndex] = sum - t2 or (t2 - (t2 ushr 8))
                                }
                                if (depthTest && depthWrite) {
                                    depthBuffer!![dstIndex] = depth
                                }
                            }
                            dstIndex++
                            u += du
                        }
                        v += dv
                        u = startU
                        dstIndex += dstStep
                    }
                }

                else -> throw IllegalArgumentException()
            }
        }
    }

    /**
     * Draws the sprite under an affine map held in SpriteSM's static fields. Along a screen row, u
     * and v change by dudx and dvdx, and between rows by dudy and dvdy, in fixed point with 12
     * fractional bits. Drawing starts from uBase and vBase at pixelOffset in the colour buffer.
     * Each row trims its column count so the texel position stays inside the image, then sends
     * every pixel through blendPixel with the given modes. The branch follows the signs of dudx
     * and dvdx, since those decide at which end of a row the position leaves the image.
     */
    override fun drawAffineTransformed(combineMode: Int, blendMode: Int) {
        val screenPixels = toolkit.colourBuffer?: return

        var row: Int
        var col: Int
        var dstIndex: Int
        var u: Int
        var v: Int
        var srcIndex: Int
        var writeIndex: Int

        if (SpriteSM.dudx == 0) {
            if (SpriteSM.dvdx == 0) {
                // drawHeight and drawWidth are negative counts that the loops raise to 0. A
                // drawHeight of -5, for example, gives five rows.
                row = SpriteSM.drawHeight
                while (row < 0) {
                    dstIndex = SpriteSM.pixelOffset
                    u = SpriteSM.uBase
                    v = SpriteSM.vBase
                    col = SpriteSM.drawWidth

                    // Check that this u,v is even valid.
                    if (u < 0 || v < 0 || u - (imageWidth shl 12) >= 0 || v - (imageHeight shl 12) >= 0) {
                        SpriteSM.pixelOffset += SpriteSM.viewportStride // If not, skip to the next line
                        row++
                        continue
                    }

                    while (col < 0) {
                        // u and v carry 12 fractional bits, so u shr 12 is the texel column. For
                        // example, u 22528 (5.5) reads column 5.
                        srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                        writeIndex = dstIndex
                        dstIndex++
                        blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
                        col++
                    }
                    // Advancing the shared pixelOffset leaves it past the last drawn row when the
                    // method returns. In this branch uBase and vBase are not stepped, so every row
                    // samples the same texel position.
                    SpriteSM.pixelOffset += SpriteSM.viewportStride
                    row++
                }
            } else if (SpriteSM.dvdx < 0) {
                row = SpriteSM.drawHeight
                while (row < 0) {
                    dstIndex = SpriteSM.pixelOffset
                    u = SpriteSM.uBase
                    // Only v varies along the row here, so vOffsetX is added to the row start. u
                    // is fixed within a row and moves by dudy between rows.
                    v = (SpriteSM.vBase + SpriteSM.vOffsetX)
                    col = SpriteSM.drawWidth

                    // Check that pixels on this line are even valid.
                    if (u < 0 || u - (imageWidth shl 12) >= 0) {
                        SpriteSM.pixelOffset += SpriteSM.viewportStride // If not, skip to the next line
                        row++
                        SpriteSM.uBase += SpriteSM.dudy
                        continue
                    }

                    // Check if we can skip to where we'll need to start writing.
                    val mu = v - (imageHeight shl 12)
                    if (mu >= 0) {
                        // v runs downward, so leading columns where v is at or past the image's
                        // bottom edge are skipped. Dividing by the negative dvdx gives floor(mu /
                        // |dvdx|) + 1. Example: dvdx -4096 and mu 5000 give (-4096 - 5000) / -4096
                        // = 2, after which v is 3192 below the limit.
                        val skip = (SpriteSM.dvdx - mu) / SpriteSM.dvdx
                        col += skip
                        v += SpriteSM.dvdx * skip
                        dstIndex += skip
                    }

                    // Check if we can stop writing on this line.
                    val skipEnd = (v - SpriteSM.dvdx) / SpriteSM.dvdx
                    // skipEnd is minus the number of columns before v drops below 0, so the row
                    // stops there. v 10000 and dvdx -4096 give -3, for v values 10000, 5904 and
                    // 1808. If v is already negative, skipEnd is 0 or more and nothing is drawn.
                    if (skipEnd > col) {
                        col = skipEnd
                    }
                    while (col < 0) {
                        srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                        writeIndex = dstIndex
                        dstIndex++
                        blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
                        v += SpriteSM.dvdx
                        col++
                    }
                    SpriteSM.pixelOffset += SpriteSM.viewportStride
                    row++
                    SpriteSM.uBase += SpriteSM.dudy
                }
            } else {
                row = SpriteSM.drawHeight
                while (row < 0) {
                    dstIndex = SpriteSM.pixelOffset
                    u = SpriteSM.uBase
                    v = (SpriteSM.vBase + SpriteSM.vOffsetX)
                    col = SpriteSM.drawWidth

                    // Check that pixels on this line are even valid.
                    if (u < 0 || u - (imageWidth shl 12) >= 0) {
                        SpriteSM.pixelOffset += SpriteSM.viewportStride // If not, skip to next line.
                        row++
                        SpriteSM.uBase += SpriteSM.dudy
                        continue
                    }

                    if (v < 0) {
                        // v runs upward here, so leading columns with negative v are skipped using
                        // ceiling division. v -5000 and dvdx 4096 give (4095 + 5000) / 4096 = 2,
                        // leaving v at 3192.
                        val skip = (SpriteSM.dvdx - 1 - v) / SpriteSM.dvdx
                        col += skip
                        v += skip * SpriteSM.dvdx
                        dstIndex += skip
                    }
                    // Now check if we could stop writing early.
                    val mu = (v + 1) - (imageHeight shl 12)
                    // Limits the row to columns whose v stays below imageHeight shl 12. With that
                    // limit at 40960, v 3192 and dvdx 4096, skipEnd is -10, which allows ten
                    // columns.
                    var skipEnd = (mu - SpriteSM.dvdx) / SpriteSM.dvdx
                    if (skipEnd > col) {
                        col = skipEnd
                    }
                    while (col < 0) {
                        srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                        writeIndex = dstIndex
                        dstIndex++
                        blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
                        v += SpriteSM.dvdx
                        col++
                    }
                    SpriteSM.pixelOffset += SpriteSM.viewportStride // Now skip to the next destination line.
                    row++
                    SpriteSM.uBase += SpriteSM.dudy
                }
            }
        } else if (SpriteSM.dudx < 0) {
            // A non-zero dudx goes to helpers split by its sign, and each helper splits again by
            // the sign of dvdx.
            drawScaledRowNegX(screenPixels, combineMode, blendMode)
        } else {
            drawScaledRowPosX(screenPixels, combineMode, blendMode)
        }
    }

    /**
     * Handles affine rows whose u decreases along x. Each row starts at uBase + uOffsetX, skips
     * leading columns while u is still at or past the image's right edge, and ends before u goes
     * negative. When dvdx is non-zero, v is then trimmed the same way by its own sign. Pixels go
     * through blendPixel.
     */
    private fun drawScaledRowNegX(screenPixels: IntArray, combineMode: Int, blendMode: Int) {
        var row: Int
        var col: Int
        var dstIndex: Int
        var u: Int
        var v: Int
        var skip: Int
        if (SpriteSM.dvdx == 0) { // From right to left, here.
            row = SpriteSM.drawHeight
            while (row < 0) {
                dstIndex = SpriteSM.pixelOffset
                u = (SpriteSM.uBase + SpriteSM.uOffsetX)
                v = SpriteSM.vBase
                col = SpriteSM.drawWidth

                // With dvdx 0, v is fixed across the row, so a v outside the image skips the whole
                // row. Only vBase is stepped between rows in this branch.
                if (v < 0 || v - (imageHeight shl 12) >= 0) {
                    SpriteSM.pixelOffset += SpriteSM.viewportStride // If not, skip to the next line
                    row++
                    SpriteSM.vBase += SpriteSM.dvdy
                    continue
                }

                val mu = u - (imageWidth shl 12)
                if (mu >= 0) {
                    // Same skip formula as for a falling v in drawAffineTransformed. dudx -4096
                    // and mu 5000 skip 2 columns.
                    skip = (SpriteSM.dudx - mu) / SpriteSM.dudx
                    col += skip
                    u += SpriteSM.dudx * skip
                    dstIndex += skip
                }
                // Now check if we could stop writing early.
                val skipEnd = (u - SpriteSM.dudx) / SpriteSM.dudx
                // The row stops before u goes negative. For example, u 10000 and dudx -4096 allow
                // three columns.
                if (skipEnd > col) {
                    col = skipEnd
                }
                while (col < 0) {
                    var srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                    val writeIndex = dstIndex
                    dstIndex++
                    blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
                    u += SpriteSM.dudx
                    col++
                }
                SpriteSM.pixelOffset += SpriteSM.viewportStride
                row++
                SpriteSM.vBase += SpriteSM.dvdy
            }
        } else if (SpriteSM.dvdx < 0) {
            row = SpriteSM.drawHeight
            while (row < 0) {
                dstIndex = SpriteSM.pixelOffset
                u = (SpriteSM.uBase + SpriteSM.uOffsetX)
                v = (SpriteSM.vBase + SpriteSM.vOffsetX)
                col = SpriteSM.drawWidth
                // Both coordinates move along the row here, so each leading skip also carries the
                // other coordinate and dstIndex with it.
                var mu = u - (imageWidth shl 12)
                if (mu >= 0) {
                    skip = (SpriteSM.dudx - mu) / SpriteSM.dudx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                // Now check if we could stop writing early.
                var skipEnd = (u - SpriteSM.dudx) / SpriteSM.dudx
                // col is clamped to the u limit before the v skip adds to it. The skip shifts col
                // and the remaining u range by the same amount, so the u limit still holds
                // afterwards.
                if (skipEnd > col) {
                    col = skipEnd
                }
                // Check if we can skip to the pixel where we'd begin drawing.
                mu = v - (imageHeight shl 12)
                if (mu >= 0) {
                    skip = (SpriteSM.dvdx - mu) / SpriteSM.dvdx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                // Now check if we could stop writing early.
                skipEnd = (v - SpriteSM.dvdx) / SpriteSM.dvdx
                if (skipEnd > col) {
                    col = skipEnd
                }
                while (col < 0) {
                    var srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                    val writeIndex = dstIndex
                    dstIndex++
                    blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
                    u += SpriteSM.dudx
                    v += SpriteSM.dvdx
                    col++
                }
                SpriteSM.pixelOffset += SpriteSM.viewportStride
                row++
                SpriteSM.uBase += SpriteSM.dudy
                // Both bases step on every row in this branch.
                SpriteSM.vBase += SpriteSM.dvdy
            }
        } else {
            row = SpriteSM.drawHeight
            while (row < 0) {
                dstIndex = SpriteSM.pixelOffset
                u = (SpriteSM.uBase + SpriteSM.uOffsetX)
                v = (SpriteSM.vBase + SpriteSM.vOffsetX)
                col = SpriteSM.drawWidth
                // Check if we can skip to the pixel where we'd begin drawing.
                val mu = u - (imageWidth shl 12)
                if (mu >= 0) {
                    skip = (SpriteSM.dudx - mu) / SpriteSM.dudx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                // Now check if we could stop writing early.
                var skipEnd = (u - SpriteSM.dudx) / SpriteSM.dudx
                if (skipEnd > col) {
                    col = skipEnd
                }

                // Check if we can skip to the pixel where we'd begin drawing.
                if (v < 0) {
                    // Ceiling skip for a negative v, as in drawAffineTransformed, carrying u along
                    // by the same number of columns.
                    skip = (SpriteSM.dvdx - 1 - v) / SpriteSM.dvdx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                // Now check if we could stop writing early.
                val m = (v + 1) - (imageHeight shl 12)
                skipEnd = (m - SpriteSM.dvdx) / SpriteSM.dvdx
                if (skipEnd > col) {
                    col = skipEnd
                }
                while (col < 0) {
                    var srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                    val writeIndex = dstIndex
                    dstIndex++
                    blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
                    u += SpriteSM.dudx
                    v += SpriteSM.dvdx
                    col++
                }
                SpriteSM.pixelOffset += SpriteSM.viewportStride
                row++
                SpriteSM.uBase += SpriteSM.dudy
                SpriteSM.vBase += SpriteSM.dvdy
            }
        }
    }

    /**
     * Mirror of drawScaledRowNegX for u increasing along x. Leading columns with negative u are
     * skipped using ceiling division, and the row ends before u reaches imageWidth shl 12. When
     * dvdx is non-zero, v is trimmed afterwards by its own sign.
     */
    private fun drawScaledRowPosX(screenPixels: IntArray, combineMode: Int, blendMode: Int) {
        var row: Int
        var col: Int
        var dstIndex: Int
        var u: Int
        var v: Int
        var skip: Int
        if (SpriteSM.dvdx == 0) {
            row = SpriteSM.drawHeight
            while (row < 0) {
                dstIndex = SpriteSM.pixelOffset
                u = (SpriteSM.uBase + SpriteSM.uOffsetX)
                v = SpriteSM.vBase
                col = SpriteSM.drawWidth

                if (v < 0 || v - (imageHeight shl 12) >= 0) {
                    SpriteSM.pixelOffset += SpriteSM.viewportStride // If not, skip to the next line
                    row++
                    SpriteSM.vBase += SpriteSM.dvdy
                    continue
                }

                // Ceiling division again: u -5000 and dudx 4096 skip 2 columns, leaving u at 3192.
                if (u < 0) {
                    skip = (SpriteSM.dudx - 1 - u) / SpriteSM.dudx
                    col += skip
                    u += SpriteSM.dudx * skip
                    dstIndex += skip
                }
                // Now check if we could stop writing early.
                val m = (u + 1) - (imageWidth shl 12)
                // Limits the row to columns whose u stays below imageWidth shl 12, the same
                // formula as the v limit in drawAffineTransformed.
                val skipEnd = (m - SpriteSM.dudx) / SpriteSM.dudx
                if (skipEnd > col) {
                    col = skipEnd
                }
                while (col < 0) {
                    var srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                    val writeIndex = dstIndex
                    dstIndex++
                    blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
                    u += SpriteSM.dudx
                    col++
                }
                SpriteSM.pixelOffset += SpriteSM.viewportStride
                row++
                SpriteSM.vBase += SpriteSM.dvdy
            }
        } else if (SpriteSM.dvdx < 0) {
            row = SpriteSM.drawHeight
            while (row < 0) {
                dstIndex = SpriteSM.pixelOffset
                u = (SpriteSM.uBase + SpriteSM.uOffsetX)
                v = (SpriteSM.vBase + SpriteSM.vOffsetX)
                col = SpriteSM.drawWidth
                if (u < 0) {
                    skip = (SpriteSM.dudx - 1 - u) / SpriteSM.dudx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                // Now check if we could stop writing early.
                val m = (u + 1) - (imageWidth shl 12)
                var skipEnd = (m - SpriteSM.dudx) / SpriteSM.dudx
                if (skipEnd > col) {
                    col = skipEnd
                }

                // v runs downward in this branch, so its leading skip and end limit use the
                // negative-step formulas, and each skip moves u as well.
                val mu = v - (imageHeight shl 12)
                if (mu >= 0) {
                    skip = (SpriteSM.dvdx - mu) / SpriteSM.dvdx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                // Now check if we could stop writing early.
                skipEnd = (v - SpriteSM.dvdx) / SpriteSM.dvdx
                if (skipEnd > col) {
                    col = skipEnd
                }
                while (col < 0) {
                    var srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                    val writeIndex = dstIndex
                    dstIndex++
                    blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
                    u += SpriteSM.dudx
                    v += SpriteSM.dvdx
                    col++
                }
                SpriteSM.pixelOffset += SpriteSM.viewportStride
                row++
                SpriteSM.uBase += SpriteSM.dudy
                SpriteSM.vBase += SpriteSM.dvdy
            }
        } else {
            row = SpriteSM.drawHeight
            while (row < 0) {
                dstIndex = SpriteSM.pixelOffset
                u = (SpriteSM.uBase + SpriteSM.uOffsetX)
                v = (SpriteSM.vBase + SpriteSM.vOffsetX)
                col = SpriteSM.drawWidth
                if (u < 0) {
                    skip = (SpriteSM.dudx - 1 - u) / SpriteSM.dudx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                // Now check if we could stop writing early.
                var m = (u + 1) - (imageWidth shl 12)
                var skipEnd = (m - SpriteSM.dudx) / SpriteSM.dudx
                if (skipEnd > col) {
                    col = skipEnd
                }

                // Check if we can skip to the pixel where we'd begin drawing.
                if (v < 0) {
                    skip = (SpriteSM.dvdx - 1 - v) / SpriteSM.dvdx
                    col += skip
                    u += skip * SpriteSM.dudx
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                // Now check if we could stop writing early.
                m = (v + 1) - (imageHeight shl 12)
                skipEnd = (m - SpriteSM.dvdx) / SpriteSM.dvdx
                if (skipEnd > col) {
                    col = skipEnd
                }
                while (col < 0) {
                    var srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                    val writeIndex = dstIndex
                    dstIndex++
                    blendPixel(screenPixels, writeIndex, srcIndex, combineMode, blendMode)
                    u += SpriteSM.dudx
                    v += SpriteSM.dvdx
                    col++
                }
                SpriteSM.pixelOffset += SpriteSM.viewportStride
                row++
                SpriteSM.uBase += SpriteSM.dudy
                SpriteSM.vBase += SpriteSM.dvdy
            }
        }
    }

    /**
     * Writes one texel, pixels[srcIndex], to screenPixels[dstIndex] with the same formulas as
     * draw, but takes the colour from SpriteSM's static fields. colorRed, colorGreen and colorBlue
     * tint; blendColor serves the all-ones check and the saturating add. colorAlpha with
     * colorInverseAlpha blend, and overlayPrecomputed is the pre-weighted colour of combine 2.
     * These fields must be set before the affine draws call in. Unknown modes throw
     * IllegalArgumentException under blendMode 0 and 1; under blendMode 2 an unmatched combineMode
     * writes nothing.
     */
    private fun blendPixel(screenPixels: IntArray, dstIndex: Int, srcIndex: Int, combineMode: Int, blendMode: Int) {
        var srcPixel: Int = 0
        var t1: Int = 0
        var t2: Int = 0
        var t3: Int = 0
        var t4: Int = 0
        var t5: Int = 0
        var t6: Int = 0
        when (blendMode) {
            0 ->  // Opaque
                when (combineMode) {
                    0 -> {
                        srcPixel = pixels[srcIndex]
                        // Tint as in draw's combine 0: each channel is multiplied where it sits,
                        // and the mask keeps the high byte of the product.
                        t1 = SpriteSM.colorRed * (srcPixel and 16711680)
                        t1 = t1 and -16777216
                        t2 = (SpriteSM.colorGreen * (srcPixel and 65280)) and 16711680
                        t3 = ((SpriteSM.colorBlue * (srcPixel and 255)) and 65280)
                        screenPixels[dstIndex] = (t1 or t2 or t3).ushr(8)
                    }

                    1 -> screenPixels[dstIndex] = pixels[srcIndex]
                    3 -> {
                        srcPixel = pixels[srcIndex]
                        // blendColor plays colorArgb's part in the saturating add.
                        t1 = SpriteSM.blendColor
                        t2 = srcPixel + t1
                        t3 = (srcPixel and 16711935) + (t1 and 16711935)
                        t4 = (t3 and 16777472) + (t2 - t3 and 65536)
                        screenPixels[dstIndex] = (t2 - t4) or (t4 - (t4 ushr 8))
                    }

                    2 -> {
                        srcPixel = pixels[srcIndex]
                        t1 = (srcPixel and 16711935) * SpriteSM.colorAlpha
                        t1 = t1 and 4278255360u.toInt()
                        t2 = (srcPixel and 65280) * SpriteSM.colorAlpha
                        t2 = t2 and 16711680
                        // overlayPrecomputed is added as it is. It stands where draw adds the
                        // colour it pre-weights by 256 - alpha once per call.
                        screenPixels[dstIndex] = ((t1 or t2).ushr(8) + SpriteSM.overlayPrecomputed)
                    }

                    else -> throw IllegalArgumentException()
                }

            1 -> {
                when (combineMode) {
                    0 -> {
                        srcPixel = pixels[srcIndex]
                        if (srcPixel != 0) {
                            // The all-ones test reads blendColor, and this path takes its weights
                            // from blendColor's top byte rather than from colorAlpha.
                            if ((SpriteSM.blendColor and 16777215) == 16777215) {
                                t1 = (SpriteSM.blendColor ushr 24)
                                t2 = 256 - t1
                                t3 = screenPixels[dstIndex]
                                t4 = ((srcPixel and 16711935) * t1) + ((t3 and 16711935) * t2)
                                t4 = t4 and 4278255360u.toInt()
                                val t5 = (t1 * (srcPixel and 65280)) + (t2 * (t3 and 65280))
                                screenPixels[dstIndex] = (t4 or (t5 and 16711680)).shr(8)
                            } else if (SpriteSM.colorAlpha != 255) {
                                t1 = SpriteSM.colorRed * (srcPixel and 16711680)
                                t1 = t1 and -16777216
                                t2 = (SpriteSM.colorGreen * (srcPixel and 65280)) and 16711680
                                t3 = ((SpriteSM.colorBlue * (srcPixel and 255)) and 65280)
                                srcPixel = (t1 or t2 or t3).ushr(8)
                                t4 = screenPixels[dstIndex]
                                t5 = ((srcPixel and 16711935) * SpriteSM.colorAlpha) +
                                        ((t4 and 16711935) * SpriteSM.colorInverseAlpha)
                                val t5t = t5 and 4278255360u.toInt()
                                val t6 = ((srcPixel and 65280) * SpriteSM.colorAlpha) +
                                        ((t4 and 65280) * SpriteSM.colorInverseAlpha)
                                screenPixels[dstIndex] = (t5t or (t6 and 16711680)).shr(8)
                            } else {
                                t1 = SpriteSM.colorRed * (srcPixel and 16711680)
                                t1 = t1 and -16777216
                                t2 = (SpriteSM.colorGreen * (srcPixel and 65280)) and 16711680
                                t3 = ((SpriteSM.colorBlue * (srcPixel and 255)) and 65280)
                                screenPixels[dstIndex] = (t1 or t2 or t3).ushr(8)
                            }
                        }
                    }

                    1 -> {
                        srcPixel = pixels[srcIndex]
                        if (srcPixel != 0) {
                            screenPixels[dstIndex] = srcPixel
                        }
                    }

                    3 -> {
                        srcPixel = pixels[srcIndex]
                        t1 = SpriteSM.blendColor
                        t2 = srcPixel + t1
                        t3 = (srcPixel and 16711935) + (t1 and 16711935)
                        t4 = (t3 and 16777472) + (t2 - t3 and 65536)
                        t4 = t2 - t4 or t4 - (t4 ushr 8)
                        // As in draw, a zero texel is not skipped. It yields blendColor, which is
                        // blended over the screen when colorAlpha is below 255.
                        if (srcPixel == 0 && SpriteSM.colorAlpha != 255) {
                            val s = t4
                            t4 = screenPixels[dstIndex]
                            val r =
                                (((s and 16711935) * SpriteSM.colorAlpha) + ((t4 and 16711935) * SpriteSM.colorInverseAlpha)) and 4278255360u.toInt()
                            val g = ((s and 65280) * SpriteSM.colorAlpha) + ((t4 and 65280) * SpriteSM.colorInverseAlpha) and 16711680
                            t4 = (r or g).shr(8)
                        }
                        screenPixels[dstIndex] = t4
                    }

                    2 -> {
                        srcPixel = pixels[srcIndex]
                        if (srcPixel != 0) {
                            t1 = (srcPixel and 16711935) * SpriteSM.colorAlpha
                            t1 = t1 and 4278255360u.toInt()
                            t2 = (srcPixel and 65280) * SpriteSM.colorAlpha
                            t1 = t1 or (t2 and 16711680)
                            screenPixels[dstIndex] = t1.ushr(8) + SpriteSM.overlayPrecomputed
                        }
                    }

                    else -> throw IllegalArgumentException()
                }
            }

            // The additive modes add the combined texel to the screen with saturation. Zero texels
            // are skipped except in combine 3.
            2 -> {
                when (combineMode) {
                    0 -> {
                        srcPixel = pixels[srcIndex]
                        if (srcPixel != 0) {
                            t1 = SpriteSM.colorRed * (srcPixel and 16711680)
                            t1 = t1 and -16777216
                            t2 = (SpriteSM.colorGreen * (srcPixel and 65280)) and 16711680
                            t3 = ((SpriteSM.colorBlue * (srcPixel and 255)) and 65280)
                            srcPixel = (t1 or t2 or t3).ushr(8)
                            t4 = screenPixels[dstIndex]
                            t5 = srcPixel + t4
                            t6 = (srcPixel and 16711935) + (t4 and 16711935)
                            t4 = (t6 and 16777472) + (t5 - t6 and 65536)
                            screenPixels[dstIndex] = ((t5 - t4) or (t4 - (t4 ushr 8)))
                        }
                    }

                    1 -> {
                        srcPixel = pixels[srcIndex]
                        if (srcPixel != 0) {
                            t1 = screenPixels[dstIndex]
                            t2 = srcPixel + t1
                            t3 = (srcPixel and 16711935) + (t1 and 16711935)
                            t1 = (t3 and 16777472) + (t2 - t3 and 65536)
                            t1 = t2 - t1 or t1 - (t1 ushr 8)
                            screenPixels[dstIndex] = t1
                        }
                    }

                    2 -> {
                        srcPixel = pixels[srcIndex]
                        if (srcPixel != 0) {
                            t1 = (srcPixel and 16711935) * SpriteSM.colorAlpha
                            t1 = t1 and 4278255360u.toInt()
                            t2 = (srcPixel and 65280) * SpriteSM.colorAlpha
                            t1 = t1 or (t2 and 16711680)
                            srcPixel = (t1.ushr(8) + SpriteSM.overlayPrecomputed)
                            t3 = screenPixels[dstIndex]
                            t4 = srcPixel + t3
                            t5 = (srcPixel and 16711935) + (t3 and 16711935)
                            t3 = (t5 and 16777472) + (t4 - t5 and 65536)
                            screenPixels[dstIndex] = (t4 - t3) or (t3 - (t3 ushr 8))
                        }
                    }

                    3 -> {
                        srcPixel = pixels[srcIndex]
                        t1 = SpriteSM.blendColor
                        t2 = srcPixel + t1
                        t3 = (srcPixel and 16711935) + (t1 and 16711935)
                        t4 = (t3 and 16777472) + (t2 - t3 and 65536)
                        srcPixel = (t2 - t4) or (t4 - (t4 ushr 8))
                        t4 = screenPixels[dstIndex]
                        t2 = srcPixel + t4
                        t3 = (srcPixel and 16711935) + (t4 and 16711935)
                        t4 = (t3 and 16777472) + (t2 - t3 and 65536)
                        screenPixels[dstIndex] = (t2 - t4) or (t4 - (t4 ushr 8))
                    }
                }
            }

            else -> throw IllegalArgumentException()
        }

    }

    /**
     * Affine draw like drawAffineTransformed, but limited to mask spans and copying only non-zero
     * texels, with no blend or combine mode. A row uses mask entry row + maskY, where row runs up
     * from drawHeight to -1. Entries below 0 skip the row, and the first entry past the end of
     * rowStartX ends the whole draw. Within a row, only columns from rowStartX[i] - maskX onward,
     * for rowWidth[i] pixels, counted from the row's pixelOffset, can be written.
     */
    override fun drawMasked(rowStartX: IntArray, rowWidth: IntArray, maskX: Int, maskY: Int) {
        var row = 0
        var col = 0
        var dstIndex = 0
        var srcIndex = 0
        var u = 0
        var v = 0
        var writeEnd = 0
        var writeStart = 0
        var skip = 0
        var srcPixel = 0
        var mv = 0

        val screenPixels = toolkit.colourBuffer ?: return

        if (SpriteSM.dudx == 0) {
            if (SpriteSM.dvdx == 0) {
                row = SpriteSM.drawHeight
                while (row < 0) {
                    // srcIndex is reused here as the mask row index before it becomes a texel
                    // index further down.
                    srcIndex = row + maskY
                    if (srcIndex < 0) {
                        SpriteSM.pixelOffset += SpriteSM.viewportStride
                        row++
                        continue
                    }
                    // The index only grows with row, so once it passes the last entry no later row
                    // can have a span, and the method returns.
                    if (srcIndex >= rowStartX.size) {
                        return
                    }

                    dstIndex = SpriteSM.pixelOffset
                    u = SpriteSM.uBase
                    v = SpriteSM.vBase
                    col = SpriteSM.drawWidth

                    if (u < 0 || v < 0 || u - (imageWidth shl 12) >= 0 || v - (imageHeight shl 12) >= 0) {
                        SpriteSM.pixelOffset += SpriteSM.viewportStride
                        row++
                        continue
                    }

                    // writeStart is the span's first column, counted from the row's pixelOffset.
                    // writeEnd is the span width as a negative limit on col.
                    writeStart = rowStartX[srcIndex] - maskX
                    writeEnd = -rowWidth[srcIndex]
                    // skip is the distance from the current first column, after any image-bounds
                    // trimming, to the span start.
                    skip = writeStart - (dstIndex - SpriteSM.pixelOffset)
                    if (skip > 0) {
                        dstIndex += skip
                        col += skip
                        u += skip * SpriteSM.dudx
                        v += skip * SpriteSM.dvdx
                    } else {
                        // When drawing already starts inside or after the span, the part already
                        // passed is cut from its width. A span at column 5 of width 10, with
                        // drawing at column 8, gives writeEnd -7, so seven columns. A span wholly
                        // behind the start leaves writeEnd at 0 or more, and no pixels are drawn.
                        writeEnd -= skip
                    }

                    // The row draws the fewer of the remaining image columns and the remaining
                    // span columns.
                    if (col < writeEnd) {
                        col = writeEnd
                    }

                    // Only non-zero texels are copied, with no blending.
                    while (col < 0) {
                        srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                        srcPixel = pixels[srcIndex]
                        if (srcPixel != 0) {
                            screenPixels[dstIndex++] = srcPixel
                        } else {
                            dstIndex++
                        }
                        col++
                    }

                    SpriteSM.pixelOffset += SpriteSM.viewportStride
                    row++
                    continue
                }
            } else if (SpriteSM.dvdx < 0) {
                // Same v trimming as drawAffineTransformed's dvdx < 0 branch, followed by the mask
                // trimming.
                row = SpriteSM.drawHeight
                while (row < 0) {
                    srcIndex = row + maskY
                    if (srcIndex < 0) {
                        // Rows before the mask still step pixelOffset and uBase, so the rows after
                        // them keep their positions.
                        SpriteSM.pixelOffset += SpriteSM.viewportStride
                        row++
                        SpriteSM.uBase += SpriteSM.dudy
                        continue
                    }
                    if (srcIndex >= rowStartX.size) {
                        return
                    }

                    dstIndex = SpriteSM.pixelOffset
                    u = SpriteSM.uBase
                    v = (SpriteSM.vBase + SpriteSM.vOffsetX)
                    col = SpriteSM.drawWidth
                    if (u < 0 || u - (imageWidth shl 12) >= 0) {
                        SpriteSM.pixelOffset += SpriteSM.viewportStride
                        row++
                        SpriteSM.uBase += SpriteSM.dudy
                        continue
                    }

                    mv = v - (imageHeight shl 12)
                    if (mv >= 0) {
                        skip = (SpriteSM.dvdx - mv) / SpriteSM.dvdx
                        col += skip
                        v += SpriteSM.dvdx * skip
                        dstIndex += skip
                    }

                    // The end limit for a falling v is computed before the mask limits, which can
                    // only shorten the row further.
                    var skipEnd = (v - SpriteSM.dvdx) / SpriteSM.dvdx
                    if (skipEnd > col) {
                        col = skipEnd
                    }
                    // The mask limits come after the image-bounds limits, and col takes the larger
                    // of both. A positive mask skip also moves v by dvdx for each skipped column.
                    writeStart = rowStartX[srcIndex] - maskX
                    writeEnd = -rowWidth[srcIndex]
                    skip = writeStart - (dstIndex - SpriteSM.pixelOffset)
                    if (skip > 0) {
                        dstIndex += skip
                        col += skip
                        u += skip * SpriteSM.dudx
                        v += skip * SpriteSM.dvdx
                    } else {
                        writeEnd -= skip
                    }
                    if (col < writeEnd) {
                        col = writeEnd
                    }

                    while (col < 0) {
                        srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                        srcPixel = pixels[srcIndex]
                        if (srcPixel != 0) {
                            screenPixels[dstIndex++] = srcPixel
                        } else {
                            dstIndex++
                        }
                        v += SpriteSM.dvdx
                        col++
                    }
                    SpriteSM.pixelOffset += SpriteSM.viewportStride
                    row++
                    SpriteSM.uBase += SpriteSM.dudy
                    continue
                }
            } else {
                // Rising v: a ceiling skip for negative v and an end limit below imageHeight shl
                // 12, then the mask trimming.
                row = SpriteSM.drawHeight
                while (row < 0) {
                    srcIndex = row + maskY
                    if (srcIndex < 0) {
                        SpriteSM.pixelOffset += SpriteSM.viewportStride
                        row++
                        SpriteSM.uBase += SpriteSM.dudy
                        continue
                    }
                    if (srcIndex >= rowStartX.size) {
                        return
                    }

                    dstIndex = SpriteSM.pixelOffset
                    u = SpriteSM.uBase
                    v = (SpriteSM.vBase + SpriteSM.vOffsetX)
                    col = SpriteSM.drawWidth

                    if (u < 0 || u - (imageWidth shl 12) >= 0) {
                        SpriteSM.pixelOffset += SpriteSM.viewportStride
                        row++
                        SpriteSM.uBase += SpriteSM.dudy
                        continue
                    }
                    if (v < 0) {
                        skip = (SpriteSM.dvdx - 1 - v) / SpriteSM.dvdx
                        col += skip
                        v += SpriteSM.dvdx * skip
                        dstIndex += skip
                    }
                    mv = (v + 1) - (imageHeight shl 12)
                    var skipEnd = (mv - SpriteSM.dvdx) / SpriteSM.dvdx
                    if (skipEnd > col) {
                        col = skipEnd
                    }
                    writeStart = rowStartX[srcIndex] - maskX
                    writeEnd = -rowWidth[srcIndex]
                    skip = writeStart - (dstIndex - SpriteSM.pixelOffset)
                    if (skip > 0) {
                        dstIndex += skip
                        col += skip
                        u += skip * SpriteSM.dudx
                        v += skip * SpriteSM.dvdx
                    } else {
                        writeEnd -= skip
                    }
                    if (col < writeEnd) {
                        col = writeEnd
                    }

                    while (col < 0) {
                        srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                        srcPixel = pixels[srcIndex]
                        if (srcPixel != 0) {
                            screenPixels[dstIndex++] = srcPixel
                        } else {
                            dstIndex++
                        }
                        v += SpriteSM.dvdx
                        col++
                    }
                    SpriteSM.pixelOffset += SpriteSM.viewportStride
                    row++
                    SpriteSM.uBase += SpriteSM.dudy
                }
            }
        } else if (SpriteSM.dudx < 0) {
            // A non-zero dudx goes to the masked helpers, split by its sign.
            drawMaskedScaledRowNegX(screenPixels, rowStartX, rowWidth, maskX, maskY)
        } else {
            drawMaskedScaledRowPosX(screenPixels, rowStartX, rowWidth, maskX, maskY)
        }
    }

    /**
     * Masked counterpart of drawScaledRowNegX. It applies the same u and v trimming for u
     * decreasing along x, then drawMasked's span trimming, and copies only non-zero texels. Mask
     * entries are row + maskY, with the same skip and stop rules as drawMasked.
     */
    private fun drawMaskedScaledRowNegX(
        screenPixels: IntArray, rowStartX: IntArray, rowWidth: IntArray,
        maskX: Int, maskY: Int,
    ) {
        var row = 0
        var col = 0
        var dstIndex = 0
        var srcIndex = 0
        var u = 0
        var v = 0
        var skip = 0
        var skipEnd = 0
        var writeStart = 0
        var writeEnd = 0
        var srcPixel = 0
        var m = 0

        // With dvdx 0, only vBase is stepped between rows in this helper, including on skipped
        // rows.
        if (SpriteSM.dvdx == 0) {
            row = SpriteSM.drawHeight
            while (row < 0) {
                srcIndex = row + maskY
                if (srcIndex < 0) {
                    SpriteSM.pixelOffset += SpriteSM.viewportStride
                    row++
                    SpriteSM.vBase += SpriteSM.dvdy
                    continue
                }
                if (srcIndex >= rowStartX.size) {
                    return
                }

                dstIndex = SpriteSM.pixelOffset
                u = (SpriteSM.uBase + SpriteSM.uOffsetX)
                v = SpriteSM.vBase
                col = SpriteSM.drawWidth
                if (v < 0 || v - (imageHeight shl 12) >= 0) {
                    SpriteSM.pixelOffset += SpriteSM.viewportStride
                    row++
                    SpriteSM.vBase += SpriteSM.dvdy
                    continue
                }

                m = u - (imageWidth shl 12)
                if (m >= 0) {
                    // Skips leading columns where u is still at or past the right edge. dudx -4096
                    // and m 5000 give 2.
                    skip = (SpriteSM.dudx - m) / SpriteSM.dudx
                    col += skip;
                    u += SpriteSM.dudx * skip
                    dstIndex += skip
                }
                skipEnd = (u - SpriteSM.dudx) / SpriteSM.dudx
                if (skipEnd > col) col = skipEnd
                writeStart = rowStartX[srcIndex] - maskX
                writeEnd = -rowWidth[srcIndex]
                // A positive mask skip moves u by dudx and v by dvdx; the latter is zero in this
                // branch.
                skip = writeStart - (dstIndex - SpriteSM.pixelOffset)
                if (skip > 0) {
                    dstIndex += skip
                    col += skip
                    u += skip * SpriteSM.dudx
                    v += skip * SpriteSM.dvdx
                } else {
                    writeEnd -= skip
                }

                if (col < writeEnd) col = writeEnd

                while (col < 0) {
                    srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                    srcPixel = pixels[srcIndex]
                    if (srcPixel != 0) {
                        screenPixels[dstIndex++] = srcPixel
                    } else {
                        dstIndex++
                    }
                    u += SpriteSM.dudx
                    col++
                }
                SpriteSM.pixelOffset += SpriteSM.viewportStride
                row++
                SpriteSM.vBase += SpriteSM.dvdy
                continue
            }
        } else if (SpriteSM.dvdx < 0) {
            // Both bases step on every row here, whether the row is drawn or skipped.
            row = SpriteSM.drawHeight
            while (row < 0) {
                srcIndex = row + maskY
                if (srcIndex < 0) {
                    SpriteSM.pixelOffset += SpriteSM.viewportStride
                    row++
                    SpriteSM.uBase += SpriteSM.dudy
                    SpriteSM.vBase += SpriteSM.dvdy
                    continue
                }
                if (srcIndex >= rowStartX.size) {
                    return
                }
                dstIndex = SpriteSM.pixelOffset
                u = SpriteSM.uBase + SpriteSM.uOffsetX
                v = SpriteSM.vBase + SpriteSM.vOffsetX
                col = SpriteSM.drawWidth

                m = u - (imageWidth shl 12)
                if (m >= 0) {
                    skip = (SpriteSM.dudx - m) / SpriteSM.dudx;
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                skipEnd = (u - SpriteSM.dudx) / SpriteSM.dudx
                if (skipEnd > col) col = skipEnd
                // Then v is trimmed for its downward run, and each skip also carries u and
                // dstIndex.
                m = v - (imageHeight shl 12)
                if (m >= 0) {
                    skip = (SpriteSM.dvdx - m) / SpriteSM.dvdx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                skipEnd = (v - SpriteSM.dvdx) / SpriteSM.dvdx
                if (skipEnd > col) col = skipEnd

                writeStart = rowStartX[srcIndex] - maskX
                writeEnd = -rowWidth[srcIndex]
                skip = writeStart - (dstIndex - SpriteSM.pixelOffset)
                if (skip > 0) {
                    dstIndex += skip
                    col += skip
                    u += skip * SpriteSM.dudx
                    v += skip * SpriteSM.dvdx
                } else {
                    writeEnd -= skip
                }
                if (col < writeEnd) {
                    col = writeEnd
                }

                while (col < 0) {
                    srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                    srcPixel = pixels[srcIndex]
                    if (srcPixel != 0) {
                        screenPixels[dstIndex++] = srcPixel
                    } else {
                        dstIndex++
                    }
                    u += SpriteSM.dudx
                    v += SpriteSM.dvdx
                    col++
                }
                SpriteSM.pixelOffset += SpriteSM.viewportStride
                row++
                SpriteSM.uBase += SpriteSM.dudy
                SpriteSM.vBase += SpriteSM.dvdy
                continue
            }
        } else {
            // Rising v with falling u: the u trimming comes first, then a ceiling skip for
            // negative v, then the mask trimming.
            row = SpriteSM.drawHeight
            while (row < 0) {
                srcIndex = row + maskY
                if (srcIndex < 0) {
                    SpriteSM.pixelOffset += SpriteSM.viewportStride
                    row++
                    SpriteSM.uBase += SpriteSM.dudy
                    SpriteSM.vBase += SpriteSM.dvdy
                    continue
                }
                if (srcIndex >= rowStartX.size) {
                    return
                }

                dstIndex = SpriteSM.pixelOffset
                u = SpriteSM.uBase + SpriteSM.uOffsetX
                v = SpriteSM.vBase + SpriteSM.vOffsetX
                col = SpriteSM.drawWidth
                m = u - (imageWidth shl 12)
                if (m >= 0) {
                    skip = (SpriteSM.dudx - m) / SpriteSM.dudx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                skipEnd = (u - SpriteSM.dudx) / SpriteSM.dudx
                if (skipEnd > col) col = skipEnd
                // The ceiling skip for negative v also moves u, keeping both coordinates on the
                // same column.
                if (v < 0) {
                    skip = (SpriteSM.dvdx - 1 - v) / SpriteSM.dvdx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                m = (v + 1) - (imageHeight shl 12)
                skipEnd = (m - SpriteSM.dvdx) / SpriteSM.dvdx
                if (skipEnd > col) col = skipEnd

                writeStart = rowStartX[srcIndex] - maskX
                writeEnd = -rowWidth[srcIndex]
                skip = writeStart - (dstIndex - SpriteSM.pixelOffset)
                if (skip > 0) {
                    dstIndex += skip
                    col += skip
                    u += skip * SpriteSM.dudx
                    v += skip * SpriteSM.dvdx
                } else {
                    writeEnd -= skip
                }
                if (col < writeEnd) col = writeEnd
                while (col < 0) {
                    srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                    srcPixel = pixels[srcIndex]
                    if (srcPixel != 0) {
                        screenPixels[dstIndex++] = srcPixel
                    } else {
                        dstIndex++
                    }
                    u += SpriteSM.dudx
                    v += SpriteSM.dvdx
                    col++
                }
                SpriteSM.pixelOffset += SpriteSM.viewportStride
                row++
                SpriteSM.uBase += SpriteSM.dudy
                SpriteSM.vBase += SpriteSM.dvdy
                continue
            }
        }
    }

    /**
     * Masked counterpart of drawScaledRowPosX. It applies the same u and v trimming for u
     * increasing along x, then drawMasked's span trimming, and copies only non-zero texels.
     */
    private fun drawMaskedScaledRowPosX(
        screenPixels: IntArray, rowStartX: IntArray, rowWidth: IntArray,
        maskX: Int, maskY: Int,
    ) {
        var row = 0
        var col = 0
        var dstIndex = 0
        var srcIndex = 0
        var u = 0
        var v = 0
        var skip = 0
        var skipEnd = 0
        var writeStart = 0
        var writeEnd = 0
        var srcPixel = 0
        var mu = 0
        var mv = 0

        // In this helper, both uBase and vBase are stepped on every row, even with dvdx 0.
        if (SpriteSM.dvdx == 0) {
            row = SpriteSM.drawHeight
            while (row < 0) {
                srcIndex = row + maskY
                if (srcIndex < 0) {
                    SpriteSM.pixelOffset += SpriteSM.viewportStride
                    row++
                    SpriteSM.uBase += SpriteSM.dudy
                    SpriteSM.vBase += SpriteSM.dvdy
                    continue
                }
                if (srcIndex >= rowStartX.size) {
                    return
                }
                dstIndex = SpriteSM.pixelOffset
                u = SpriteSM.uBase + SpriteSM.uOffsetX
                v = SpriteSM.vBase
                col = SpriteSM.drawWidth
                if (v < 0 || v - (imageHeight shl 12) >= 0) {
                    SpriteSM.pixelOffset += SpriteSM.viewportStride;
                    row++;
                    SpriteSM.uBase += SpriteSM.dudy;
                    SpriteSM.vBase += SpriteSM.dvdy;
                    continue
                }
                if (u < 0) {
                    skip = (SpriteSM.dudx - 1 - u) / SpriteSM.dudx
                    col += skip;
                    u += SpriteSM.dudx * skip;
                    dstIndex += skip
                }
                mu = (u + 1) - (imageWidth shl 12)
                // skip briefly holds the u end limit here, before it is reused for the mask
                // distance.
                skip = (mu - SpriteSM.dudx) / SpriteSM.dudx
                if (skip > col) col = skip
                writeStart = rowStartX[srcIndex] - maskX
                writeEnd = -rowWidth[srcIndex]
                skip = writeStart - (dstIndex - SpriteSM.pixelOffset)
                if (skip > 0) {
                    dstIndex += skip
                    col += skip
                    u += skip * SpriteSM.dudx
                    v += skip * SpriteSM.dvdx
                } else {
                    writeEnd -= skip
                }
                if (col < writeEnd) col = writeEnd

                while (col < 0) {
                    srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                    srcPixel = pixels[srcIndex]
                    if (srcPixel != 0) {
                        screenPixels[dstIndex++] = srcPixel
                    } else {
                        dstIndex++
                    }
                    u += SpriteSM.dudx
                    col++
                }
                SpriteSM.pixelOffset += SpriteSM.viewportStride
                row++
                SpriteSM.uBase += SpriteSM.dudy
                SpriteSM.vBase += SpriteSM.dvdy
                continue
            }
        } else if (SpriteSM.dvdx < 0) {
            // Rising u with falling v: a ceiling skip for negative u, then the skip and end limit
            // for a falling v, then the mask trimming.
            row = SpriteSM.drawHeight
            while (row < 0) {
                srcIndex = row + maskY
                if (srcIndex < 0) {
                    SpriteSM.pixelOffset += SpriteSM.viewportStride
                    row++
                    SpriteSM.uBase += SpriteSM.dudy
                    SpriteSM.vBase += SpriteSM.dvdy
                    continue
                }
                if (srcIndex >= rowStartX.size) {
                    return
                }

                dstIndex = SpriteSM.pixelOffset
                u = SpriteSM.uBase + SpriteSM.uOffsetX
                v = SpriteSM.vBase + SpriteSM.vOffsetX
                col = SpriteSM.drawWidth

                if (u < 0) {
                    skip = (SpriteSM.dudx - 1 - u) / SpriteSM.dudx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                mu = (u + 1) - (imageWidth shl 12)
                skipEnd = (mu - SpriteSM.dudx) / SpriteSM.dudx
                if (skipEnd > col) col = skipEnd
                mv = v - (imageHeight shl 12)
                if (mv >= 0) {
                    skip = (SpriteSM.dvdx - mv) / SpriteSM.dvdx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                skipEnd = (v - SpriteSM.dvdx) / SpriteSM.dvdx
                if (skipEnd > col) col = skipEnd

                writeStart = rowStartX[srcIndex] - maskX
                writeEnd = -rowWidth[srcIndex]
                skip = writeStart - (dstIndex - SpriteSM.pixelOffset)
                if (skip > 0) {
                    dstIndex += skip
                    col += skip
                    u += skip * SpriteSM.dudx
                    v += skip * SpriteSM.dvdx
                } else {
                    writeEnd -= skip
                }
                if (col < writeEnd) col = writeEnd

                while (col < 0) {
                    srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                    srcPixel = pixels[srcIndex]
                    if (srcPixel != 0) {
                        screenPixels[dstIndex++] = srcPixel
                    } else {
                        dstIndex++
                    }
                    u += SpriteSM.dudx;
                    v += SpriteSM.dvdx;
                    col++
                }
                SpriteSM.pixelOffset += SpriteSM.viewportStride
                row++
                SpriteSM.uBase += SpriteSM.dudy
                SpriteSM.vBase += SpriteSM.dvdy
                continue
            }
        } else {
            // Both coordinates rise: each gets a ceiling skip for negative values and an end limit
            // at its image edge, before the mask trimming.
            row = SpriteSM.drawHeight
            while (row < 0) {
                srcIndex = row + maskY
                if (srcIndex < 0) {
                    SpriteSM.pixelOffset += SpriteSM.viewportStride
                    row++
                    SpriteSM.uBase += SpriteSM.dudy
                    SpriteSM.vBase += SpriteSM.dvdy
                    continue
                }
                if (srcIndex >= rowStartX.size) {
                    return
                }

                dstIndex = SpriteSM.pixelOffset
                u = SpriteSM.uBase + SpriteSM.uOffsetX
                v = SpriteSM.vBase + SpriteSM.vOffsetX
                col = SpriteSM.drawWidth
                if (u < 0) {
                    skip = (SpriteSM.dudx - 1 - u) / SpriteSM.dudx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                mu = (u + 1) - (imageWidth shl 12)
                skipEnd = (mu - SpriteSM.dudx) / SpriteSM.dudx
                if (skipEnd > col) col = skipEnd

                if (v < 0) {
                    skip = (SpriteSM.dvdx - 1 - v) / SpriteSM.dvdx
                    col += skip
                    u += SpriteSM.dudx * skip
                    v += SpriteSM.dvdx * skip
                    dstIndex += skip
                }
                mv = (v + 1) - (imageHeight shl 12)
                skipEnd = (mv - SpriteSM.dvdx) / SpriteSM.dvdx
                if (skipEnd > col) col = skipEnd

                writeStart = rowStartX[srcIndex] - maskX
                writeEnd = -rowWidth[srcIndex]
                skip = writeStart - (dstIndex - SpriteSM.pixelOffset)
                if (skip > 0) {
                    dstIndex += skip
                    col += skip
                    u += skip * SpriteSM.dudx
                    v += skip * SpriteSM.dvdx
                } else {
                    writeEnd -= skip
                }
                if (col < writeEnd) col = writeEnd

                while (col < 0) {
                    srcIndex = (u shr 12) + ((v shr 12) * imageWidth)
                    srcPixel = pixels[srcIndex]
                    if (srcPixel != 0) {
                        screenPixels[dstIndex++] = srcPixel
                    } else {
                        dstIndex++
                    }
                    u += SpriteSM.dudx
                    v += SpriteSM.dvdx
                    col++
                }
                SpriteSM.pixelOffset += SpriteSM.viewportStride
                row++
                SpriteSM.uBase += SpriteSM.dudy
                SpriteSM.vBase += SpriteSM.dvdy
                continue
            }
        }
    }

    /**
     * Always throws IllegalStateException with an empty message.
     */
    override fun pixelTransfer() {
        throw IllegalStateException("")
    }
}
