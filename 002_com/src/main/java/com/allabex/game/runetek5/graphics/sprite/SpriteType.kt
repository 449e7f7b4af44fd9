/*
 * Holds one palette-indexed image placed inside a larger canvas, and edits it in place. The stored
 * rectangle is width by height pixels. minX and minY give its offset from the canvas's top-left,
 * and borderX and borderY give the margins left on the right and bottom, so widthSum and heightSum
 * give the canvas size. Pixels are byte indices into pallete, where an entry of 0 is treated as
 * transparent, and an optional alpha array runs parallel to pixels. Each transform moves both
 * arrays together and rewrites the margins to match, and getPixels turns the result into ARGB for
 * the whole canvas.
 */
package com.allabex.game.runetek5.graphics.sprite

import com.allabex.game.runetek5.core.util.Arrays
import com.allabex.game.runetek5.graphics.SpriteDataProvider
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!rh")
public class SpriteType public constructor() {
    /**
     * Per-pixel alpha, indexed exactly like pixels. When null, opacity comes only from whether the
     * palette entry is 0.
     */
    @JvmField
    @OriginalMember(owner = "client!rh", name = "a", descriptor = "[B")
    public var alpha: ByteArray? = null

    /**
     * Row count of the stored rectangle. pixels holds width * height entries.
     */
    @JvmField
    @OriginalMember(owner = "client!rh", name = "b", descriptor = "I")
    public var height: Int = 0

    /**
     * RGB colours looked up by pixel index. A value of 0 is read as transparent by outline,
     * drawThickBorder and getPixels.
     */
    @JvmField
    @OriginalMember(owner = "client!rh", name = "c", descriptor = "[I")
    public var pallete: IntArray? = null

    /**
     * Columns of empty canvas to the right of the stored rectangle.
     */
    @JvmField
    @OriginalMember(owner = "client!rh", name = "d", descriptor = "I")
    public var borderX: Int = 0

    /**
     * Row-major palette indices, read as unsigned with and 0xFF so that indices 128..255 work.
     */
    @JvmField
    @OriginalMember(owner = "client!rh", name = "e", descriptor = "[B")
    public var pixels: ByteArray? = null

    /**
     * Rows of empty canvas above the stored rectangle.
     */
    @JvmField
    @OriginalMember(owner = "client!rh", name = "f", descriptor = "I")
    public var minY: Int = 0

    /**
     * Rows of empty canvas below the stored rectangle.
     */
    @JvmField
    @OriginalMember(owner = "client!rh", name = "g", descriptor = "I")
    public var borderY: Int = 0

    @JvmField
    @OriginalMember(owner = "client!rh", name = "h", descriptor = "I")
    public var width: Int = 0

    /**
     * Columns of empty canvas to the left of the stored rectangle.
     */
    @JvmField
    @OriginalMember(owner = "client!rh", name = "i", descriptor = "I")
    public var minX: Int = 0

    /**
     * Full canvas width. For example, width 10 with minX 3 and borderX 1 gives 14.
     */
    @OriginalMember(owner = "client!rh", name = "a", descriptor = "()I")
    public fun widthSum(): Int = width + minX + borderX

    /**
     * Marks transparent pixels that touch opaque ones diagonally with outlineColor. First it finds
     * or makes a palette slot for that colour, then it recolours pixels in place.
     */
    @OriginalMember(owner = "client!rh", name = "a", descriptor = "(I)V")
    public fun outline(@OriginalArg(0) outlineColor: Int) {
        var outlineIndex = -1
        var unused8 = 0
        var unused69 = 0
        var unused63 = 0
        val palette = pallete!!
        // Below 255 entries there is room to reuse or append a slot. The appended index stays
        // within the unsigned byte range.
        if (palette.size < 255) {
            for (i in palette.indices) {
                if (palette[i] == outlineColor) {
                    outlineIndex = i
                    break
                }
            }
            // The colour was not found, so the palette grows by one and the new colour takes the
            // last slot.
            if (outlineIndex == -1) {
                outlineIndex = palette.size
                val newPalette = IntArray(palette.size + 1)
                Arrays.copy(palette, 0, newPalette, 0, palette.size)

                pallete = newPalette
                newPalette[outlineIndex] = outlineColor
            }
        } else {
            // palette is full, so use the closest existing colour
            var bestDistance = Int.MAX_VALUE
            // Distance is the sum of absolute channel differences. A target of 0x102030 against an
            // entry of 0x123456 gives 2 + 20 + 38 = 60. Ties keep the earlier index, and entry 0
            // is a candidate too.
            val targetRed = (outlineColor shr 16) and 0xFF
            val targetGreen = (outlineColor shr 8) and 0xFF
            val targetBlue = outlineColor and 0xFF
            for (i in palette.indices) {
                val paletteColor = palette[i]
                val red = (paletteColor shr 16) and 0xFF
                val green = (paletteColor shr 8) and 0xFF
                val blue = paletteColor and 0xFF
                var redDiff = targetRed - red
                if (redDiff < 0) {
                    redDiff = -redDiff
                }
                var greenDiff = targetGreen - green
                if (greenDiff < 0) {
                    greenDiff = -greenDiff
                }
                var blueDiff = targetBlue - blue
                if (blueDiff < 0) {
                    blueDiff = -blueDiff
                }
                val distance = redDiff + greenDiff + blueDiff
                if (distance < bestDistance) {
                    bestDistance = distance
                    outlineIndex = i
                }
            }
        }

        // transparent pixels whose upper-left neighbour is opaque get the outline colour
        for (row in height - 1 downTo 1) {
            val rowOffset = row * width
            for (column in width - 1 downTo 1) {
                if (pallete!![pixels!![column + rowOffset].toInt() and 0xFF] == 0 && pallete!![pixels!![(column + rowOffset) - width - 1].toInt() and 0xFF] != 0) {
                    pixels!![column + rowOffset] = outlineIndex.toByte()
                }
            }
        }
    }

    /**
     * Pads the stored rectangle by up to borderThickness on each side, never past the canvas.
     * widthSum and heightSum stay the same. The new cells get index 0, and alpha 0 when alpha
     * exists. No colour is drawn.
     */
    @OriginalMember(owner = "client!rh", name = "b", descriptor = "(I)V")
    public fun drawSmallBorder(@OriginalArg(0) borderThickness: Int) {
        val fullWidth = widthSum()
        val fullHeight = heightSum()

        // Already full size, so there is no margin to pad into.
        if (width == fullWidth && height == fullHeight) {
            return
        }

        // Each side's padding is capped by that side's margin.
        var padLeft = borderThickness
        if (borderThickness > minX) {
            padLeft = minX
        }

        var padRight = borderThickness
        // The test reduces to borderThickness > borderX, so padRight becomes borderX. With width
        // 10, minX 3, borderX 1 and thickness 2, padLeft is 2, padRight is 1, and the new width is
        // 13.
        if (borderThickness + minX + width > fullWidth) {
            padRight = fullWidth - minX - width
        }

        var padTop = borderThickness
        if (borderThickness > minY) {
            padTop = minY
        }

        var padBottom = borderThickness
        if (borderThickness + minY + height > fullHeight) {
            padBottom = fullHeight - minY - height
        }

        val newWidth = width + padLeft + padRight
        val newHeight = height + padTop + padBottom

        val newPixels = ByteArray(newWidth * newHeight)
        var unused100 = 0
        var unused108 = 0
        var unused110 = 0
        if (alpha == null) {
            for (y in 0 until height) {
                var srcIndex = y * width
                var dstIndex = (y + padTop) * newWidth + padLeft
                for (x in 0 until width) {
                    newPixels[dstIndex++] = pixels!![srcIndex++]
                }
            }
        } else {
            val newAlpha = ByteArray(newWidth * newHeight)
            for (y in 0 until height) {
                var srcIndex = y * width
                var dstIndex = (y + padTop) * newWidth + padLeft
                for (x in 0 until width) {
                    newAlpha[dstIndex] = alpha!![srcIndex]
                    newPixels[dstIndex++] = pixels!![srcIndex++]
                }
            }
            this.alpha = newAlpha
        }

        // The margins shrink by what was taken, which keeps the canvas size unchanged.
        minX -= padLeft
        minY -= padTop
        borderX -= padRight
        borderY -= padBottom

        width = newWidth
        height = newHeight
        pixels = newPixels
    }

    @OriginalMember(owner = "client!rh", name = "b", descriptor = "()V")
    public fun flipVertical() {
        val pixels = this.pixels
        var tmp: Byte = 0
        var unused12 = 0
        var unused18 = 0
        var unused28 = 0
        var unused32 = 0

        if (alpha == null) {
            for (y in (height shr 1) - 1 downTo 0) {
                var topIndex = y * width
                var bottomIndex = (height - y - 1) * width
                // The counter only runs width times. Both indices advance across the paired rows.
                for (x in -width until 0) {
                    tmp = pixels!![topIndex]
                    pixels[topIndex] = pixels[bottomIndex]
                    pixels[bottomIndex] = tmp
                    topIndex++
                    bottomIndex++
                }
            }
        } else {
            val alpha = this.alpha!!
            for (y in (height shr 1) - 1 downTo 0) {
                var topIndex = y * width
                var bottomIndex = (height - y - 1) * width
                for (x in -width until 0) {
                    tmp = pixels!![topIndex]
                    pixels[topIndex] = pixels[bottomIndex]
                    pixels[bottomIndex] = tmp
                    tmp = alpha[topIndex]
                    alpha[topIndex] = alpha[bottomIndex]
                    alpha[bottomIndex] = tmp
                    topIndex++
                    bottomIndex++
                }
            }
        }

        // Flipping vertically swaps the top and bottom margins so the image keeps its mirrored
        // place on the canvas.
        val oldMinY = minY
        minY = borderY
        borderY = oldMinY
    }

    @OriginalMember(owner = "client!rh", name = "c", descriptor = "(I)V")
    public fun drawThickBorder(@OriginalArg(0) color: Int) {
        var borderIndex = -1
        var unused8 = 0
        var unused69 = 0
        var unused73 = 0
        var unused75 = 0
        val palette = pallete!!
        if (palette.size < 255) {
            for (i in palette.indices) {
                if (palette[i] == color) {
                    borderIndex = i
                    break
                }
            }
            if (borderIndex == -1) {
                borderIndex = palette.size
                val newPalette = IntArray(palette.size + 1)
                Arrays.copy(palette, 0, newPalette, 0, palette.size)

                pallete = newPalette
                newPalette[borderIndex] = color
            }
        } else {
            // palette is full, so use the closest existing colour
            var bestDistance = Int.MAX_VALUE
            val targetRed = (color shr 16) and 0xFF
            val targetGreen = (color shr 8) and 0xFF
            val targetBlue = color and 0xFF
            for (i in palette.indices) {
                val paletteColor = palette[i]
                val red = (paletteColor shr 16) and 0xFF
                val green = (paletteColor shr 8) and 0xFF
                val blue = paletteColor and 0xFF
                var redDiff = targetRed - red
                if (redDiff < 0) {
                    redDiff = -redDiff
                }
                var greenDiff = targetGreen - green
                if (greenDiff < 0) {
                    greenDiff = -greenDiff
                }
                var blueDiff = targetBlue - blue
                if (blueDiff < 0) {
                    blueDiff = -blueDiff
                }
                val distance = redDiff + greenDiff + blueDiff
                if (distance < bestDistance) {
                    bestDistance = distance
                    borderIndex = i
                }
            }
        }

        var pixelIndex = 0
        // Results go into a new array, so neighbours are always read from the unchanged pixels.
        // Without this, border pixels just written would count as opaque and the border would grow
        // across the whole row.
        val newPixels = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                var paletteIndex = pixels!![pixelIndex].toInt() and 0xFF
                if (pallete!![paletteIndex] == 0) {
                    // Each bounds check keeps the neighbour inside the image. Diagonal neighbours
                    // are not considered.
                    if (x > 0 && pallete!![pixels!![pixelIndex - 1].toInt() and 0xFF] != 0) {
                        paletteIndex = borderIndex
                    } else if (y > 0 && pallete!![pixels!![pixelIndex - width].toInt() and 0xFF] != 0) {
                        paletteIndex = borderIndex
                    } else if (x < width - 1 && pallete!![pixels!![pixelIndex + 1].toInt() and 0xFF] != 0) {
                        paletteIndex = borderIndex
                    } else if (y < height - 1 && pallete!![pixels!![pixelIndex + width].toInt() and 0xFF] != 0) {
                        paletteIndex = borderIndex
                    }
                }
                newPixels[pixelIndex++] = paletteIndex.toByte()
            }
        }

        this.pixels = newPixels
    }

    @OriginalMember(owner = "client!rh", name = "c", descriptor = "()[I")
    public fun getPixels(): IntArray {
        val fullWidth = widthSum()
        val fullHeight = heightSum()
        val argb = IntArray(fullWidth * fullHeight)
        var y = 0
        var srcIndex = 0
        var dstIndex = 0
        var x = 0
        if (alpha == null) {
            y = 0
            while (y < height) {
                srcIndex = y * width
                // The stored row y lands on canvas row y + minY, starting at column minX. With
                // minX 2, minY 1 and a full width of 10, row 0 starts at index 12.
                dstIndex = minX + (y + minY) * fullWidth
                x = 0
                while (x < width) {
                    val colour = pallete!![pixels!![srcIndex++].toInt() and 0xFF]
                    // Without alpha, entry 0 becomes fully transparent and every other colour
                    // becomes fully opaque.
                    if (colour == 0) {
                        argb[dstIndex++] = 0
                    } else {
                        argb[dstIndex++] = colour or 0xFF000000.toInt()
                    }
                    x++
                }
                y++
            }
        } else {
            y = 0
            while (y < height) {
                srcIndex = y * width
                dstIndex = minX + (y + minY) * fullWidth
                x = 0
                while (x < width) {
                    // The alpha byte fills the top 8 bits. Shifting by 24 drops any sign extension
                    // from the byte.
                    argb[dstIndex++] = (alpha!![srcIndex].toInt() shl 24) or pallete!![pixels!![srcIndex].toInt() and 0xFF]
                    srcIndex++
                    x++
                }
                y++
            }
        }
        return argb
    }

    @OriginalMember(owner = "client!rh", name = "d", descriptor = "()V")
    public fun flipHorizontal() {
        val pixels = this.pixels
        var tmp: Byte = 0
        var unused10 = 0
        var unused16 = 0
        var unused23 = 0

        if (alpha == null) {
            for (y in height - 1 downTo 0) {
                var leftIndex = y * width
                var rightIndex = (y + 1) * width
                // rightIndex starts one past the row end and is decremented before use. The loop
                // ends when the indices meet, so an odd middle column is never touched.
                while (leftIndex < rightIndex) {
                    rightIndex--
                    tmp = pixels!![leftIndex]
                    pixels[leftIndex] = pixels[rightIndex]
                    pixels[rightIndex] = tmp
                    leftIndex++
                }
            }
        } else {
            val alpha = this.alpha!!
            for (y in height - 1 downTo 0) {
                var leftIndex = y * width
                var rightIndex = (y + 1) * width
                while (leftIndex < rightIndex) {
                    rightIndex--
                    tmp = pixels!![leftIndex]
                    pixels[leftIndex] = pixels[rightIndex]
                    pixels[rightIndex] = tmp
                    tmp = alpha[leftIndex]
                    alpha[leftIndex] = alpha[rightIndex]
                    alpha[rightIndex] = tmp
                    leftIndex++
                }
            }
        }

        val oldMinX = minX
        minX = borderX
        borderX = oldMinX
    }

    @OriginalMember(owner = "client!rh", name = "e", descriptor = "()V")
    public fun rotate90DegLeft() {
        val newPixels = ByteArray(width * height)
        var dstIndex = 0
        var unused13 = 0
        var unused19 = 0

        if (alpha == null) {
            for (column in 0 until width) {
                for (row in height - 1 downTo 0) {
                    newPixels[dstIndex++] = pixels!![column + row * width]
                }
            }
            this.pixels = newPixels
        } else {
            val newAlpha = ByteArray(width * height)
            for (column in 0 until width) {
                for (i in height - 1 downTo 0) {
                    newPixels[dstIndex] = pixels!![column + i * width]
                    newAlpha[dstIndex++] = alpha!![column + i * width]
                }
            }
            this.pixels = newPixels
            this.alpha = newAlpha
        }

        // The margins rotate with the pixels. The new top is the old left, the new left the old
        // bottom, the new bottom the old right, and the new right the old top. Width and height
        // then swap.
        var swap = minY
        minY = minX
        minX = borderY
        borderY = borderX
        borderX = swap
        swap = height
        height = width
        width = swap
    }

    /**
     * Full canvas height, made up of the stored rows plus the top and bottom margins.
     */
    @OriginalMember(owner = "client!rh", name = "f", descriptor = "()I")
    public fun heightSum(): Int = height + minY + borderY

    /**
     * Shifts every palette colour by the given channel offsets, clamped to 0..255. The palette is
     * copied first, since the images of one file share theirs. Entry 0, the transparent one, is
     * left as it is.
     */
    public fun offsetRgbColor(redOffset: Int, greenOffset: Int, blueOffset: Int) {
        // A null palette leaves the sprite unchanged.
        val palette = pallete?.copyOf() ?: return
        for (index in 1 until palette.size) {
            val colour = palette[index]
            // Each channel is clamped separately. For example, red 240 with an offset of +40
            // becomes 255, not 280.
            val red = ((colour shr 16 and 0xff) + redOffset).coerceIn(0, 255)
            val green = ((colour shr 8 and 0xff) + greenOffset).coerceIn(0, 255)
            val blue = ((colour and 0xff) + blueOffset).coerceIn(0, 255)
            // Black would read as transparent, so it becomes the nearest other colour.
            palette[index] = ((red shl 16) or (green shl 8) or blue).let { if (it == 0) 1 else it }
        }
        pallete = palette
    }

    @OriginalMember(owner = "client!rh", name = "g", descriptor = "()V")
    public fun expandToFullSize() {
        val fullWidth = widthSum()
        val fullHeight = heightSum()

        // Nothing to expand, so the current arrays are kept.
        if (width == fullWidth && height == fullHeight) {
            return
        }

        val newPixels = ByteArray(fullWidth * fullHeight)
        var unused29 = 0
        var unused35 = 0
        var unused45 = 0

        if (alpha == null) {
            for (y in 0 until height) {
                var srcIndex = y * width
                var dstIndex = (y + minY) * fullWidth + minX
                for (x in 0 until width) {
                    newPixels[dstIndex++] = pixels!![srcIndex++]
                }
            }
        } else {
            val newAlpha = ByteArray(fullWidth * fullHeight)
            for (y in 0 until height) {
                var srcIndex = y * width
                var dstIndex = (y + minY) * fullWidth + minX
                for (x in 0 until width) {
                    newPixels[dstIndex] = pixels!![srcIndex]
                    newAlpha[dstIndex++] = alpha!![srcIndex++]
                }
            }
            this.alpha = newAlpha
        }

        // Width and height now equal the old canvas size, so the margins must be zeroed to keep
        // widthSum and heightSum unchanged.
        borderY = 0
        minY = 0
        borderX = 0
        minX = 0
        width = fullWidth
        height = fullHeight
        pixels = newPixels
    }

    public companion object {
        @JvmStatic
        @OriginalMember(owner = "client!rh", name = "a", descriptor = "(Lclient!in;II)[Lclient!rh;")
        public fun decodeGroup(@OriginalArg(0) resource: Js5ResourceProvider?, @OriginalArg(1) archive: Int): Array<SpriteType>? {
            // Reads file 0 of the given archive and decodes it with SpriteDataProvider.load.
            // resource must be non-null because the !! throws otherwise.
            val data = resource!!.getFile(archive, 0)
            // A missing file gives null rather than an empty array.
            return if (data == null) {
                null
            } else {
                SpriteDataProvider.load(data)
            }
        }

        /** The first image of the sprite file with id [id], or null when it is not available. */
        @JvmStatic
        public fun listSingle(resource: Js5ResourceProvider?, id: Int): SpriteType? =
            SpriteDataProvider.listSingle(resource, id)

        /** The first image of file [file] in group [group], or null when it is not available. */
        @JvmStatic
        public fun listSingle(resource: Js5ResourceProvider?, group: Int, file: Int): SpriteType? =
            SpriteDataProvider.listSingle(resource, group, file)

        @JvmStatic
        @OriginalMember(owner = "client!rh", name = "b", descriptor = "(Lclient!in;I)[Lclient!rh;")
        public fun listGroup(@OriginalArg(0) resource: Js5ResourceProvider?, @OriginalArg(1) fileId: Int): Array<SpriteType>? {
            // Uses the one-argument getFile overload with fileId, and returns null when it returns
            // null. resource must be non-null.
            val data = resource!!.getFile(fileId)
            return if (data == null) {
                null
            } else {
                SpriteDataProvider.load(data)
            }
        }
    }
}
