package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.graphics.safe.PureJavaTexture
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * A square texture whose pixels are kept as packed 0xAARRGGBB ints, optionally box-blurred once on
 * construction.
 */
@OriginalClass("client!mg")
public class SafeModeTexture2D(
    @OriginalArg(0)
    @JvmField
    public val materialId: Int,
    @OriginalArg(1)
    private val totalColorCount: Int,
    @OriginalArg(2)
    private var colorArgb: IntArray?,
    @OriginalArg(3)
    shouldBlur: Boolean,
) : Node() {
    @OriginalMember(owner = "client!mg", name = "o", descriptor = "I")
    @JvmField
    public var cycle: Int = 0

    @OriginalMember(owner = "client!mg", name = "r", descriptor = "Z")
    @JvmField
    public var isAnimated: Boolean = false

    init {
        // 3x3 box blur over the square texture, wrapping around at the edges.
        if (shouldBlur) {
            // Per-column sums of each channel over the three rows currently in the vertical
            // window.
            val red = IntArray(this.totalColorCount)
            val green = IntArray(this.totalColorCount)
            val blue = IntArray(this.totalColorCount)
            val alpha = IntArray(this.totalColorCount)

            // The shared scratch buffer is reused across textures and only reallocated when its
            // size differs from this texture's pixel array.
            if (PureJavaTexture.colorsArgb == null || PureJavaTexture.colorsArgb!!.size != colorArgb!!.size) {
                PureJavaTexture.colorsArgb = IntArray(colorArgb!!.size)
            }

            // Width and height are both taken from totalColorCount, so the pixel array must hold
            // totalColorCount squared entries.
            val textureWidth = this.totalColorCount
            val textureHeight = this.totalColorCount
            val maxX = textureWidth - 1
            val maxY = textureHeight - 1
            val textureArea = textureWidth * textureHeight
            // Starting at textureWidth means the first primed row is row 0, then the index wraps
            // to the last row and the one above it.
            var topIndex = textureWidth
            var bottomIndex = textureWidth

            // Prime the per-column sums with three rows.
            for (i in 2 downTo 0) {
                for (x in maxX downTo 0) {
                    topIndex--
                    val pixel = colorArgb!![topIndex]
                    alpha[x] += (pixel shr 24) and 0xFF
                    red[x] += (pixel shr 16) and 0xFF
                    green[x] += (pixel shr 8) and 0xFF
                    blue[x] += pixel and 0xFF
                }

                // Wrap to the end of the array so rows above the top edge come from the bottom.
                if (topIndex == 0) {
                    topIndex = textureArea
                }
            }

            // Output is written backwards from the last pixel, one row per vertical step.
            var bufferIndex = textureArea
            for (vertical in maxY downTo 0) {
                // Starting both at 1 makes the first decrement land on column 0, then wrap to the
                // last column, so the window starts as columns 0, last and last minus one.
                var trailColumn = 1
                var leadColumn = 1
                var totalAlpha = 0
                var totalRed = 0
                var totalGreen = 0
                var totalBlue = 0

                for (i in 2 downTo 0) {
                    leadColumn--
                    totalAlpha += alpha[leadColumn]
                    totalRed += red[leadColumn]
                    totalGreen += green[leadColumn]
                    totalBlue += blue[leadColumn]

                    if (leadColumn == 0) {
                        leadColumn = textureWidth
                    }
                }

                for (i in maxX downTo 0) {
                    leadColumn--
                    trailColumn--

                    val averageAlpha = totalAlpha / 9
                    val averageRed = totalRed / 9
                    val averageGreen = totalGreen / 9
                    val averageBlue = totalBlue / 9

                    // Combine into 0xAARRGGBB
                    bufferIndex--
                    PureJavaTexture.colorsArgb!![bufferIndex] = ((((averageAlpha shl 8) or averageRed shl 8) or averageGreen) shl 8) or averageBlue

                    // Slide the window: add the entering column, drop the leaving one
                    totalAlpha += alpha[leadColumn] - alpha[trailColumn]
                    totalRed += red[leadColumn] - red[trailColumn]
                    totalBlue += blue[leadColumn] - blue[trailColumn]
                    totalGreen += green[leadColumn] - green[trailColumn]

                    // Wrap the column indices around
                    if (leadColumn == 0) {
                        leadColumn = textureWidth
                    }

                    if (trailColumn == 0) {
                        trailColumn = textureWidth
                    }
                }

                for (horizontal in maxX downTo 0) {
                    // The row entering the window is read at topIndex and the row leaving at
                    // bottomIndex, which trails it by three rows.
                    topIndex--
                    val topVal = colorArgb!![topIndex]

                    bottomIndex--
                    val bottomVal = colorArgb!![bottomIndex]

                    alpha[horizontal] += ((topVal shr 24) and 0xFF) - ((bottomVal shr 24) and 0xFF)
                    red[horizontal] += ((topVal shr 16) and 0xFF) - ((bottomVal shr 16) and 0xFF)
                    green[horizontal] += ((topVal shr 8) and 0xFF) - ((bottomVal shr 8) and 0xFF)
                    blue[horizontal] += (topVal and 0xFF) - (bottomVal and 0xFF)
                }

                if (topIndex == 0) {
                    topIndex = textureArea
                }

                if (bottomIndex == 0) {
                    bottomIndex = textureArea
                }
            }

            // Swap in the blurred buffer and keep the old one as the shared scratch buffer
            val tmp = this.colorArgb
            // The blurred pixels become this texture's array; the old array becomes the shared
            // scratch buffer, so no other holder may rely on it afterwards.
            this.colorArgb = PureJavaTexture.colorsArgb
            PureJavaTexture.colorsArgb = tmp
        }
    }

    /**
     * Scrolls the texture by animateX columns and animateY rows with wraparound; zero on both axes
     * leaves the pixels untouched.
     */
    @OriginalMember(owner = "client!mg", name = "c", descriptor = "(II)V")
    public fun animate(
        @OriginalArg(0)
        animateX: Int,
        @OriginalArg(1)
       animateY: Int,
    ) {
        if (animateX == 0 && animateY == 0) {
            return
        }

        if (PureJavaTexture.colorsArgb == null || PureJavaTexture.colorsArgb!!.size != colorArgb!!.size) {
            PureJavaTexture.colorsArgb = IntArray(colorArgb!!.size)
        }

        val size = colorArgb!!.size
        // The AND masks only wrap correctly when totalColorCount and the array size are powers of
        // two.
        val mask = this.totalColorCount - 1
        val maskSize = this.totalColorCount * animateY
        val secondMask = size - 1

        for (i in 0 until size step this.totalColorCount) {
            // Source row offset is shifted by animateY rows and wrapped around the whole array.
            val maskedOffset = (i + maskSize) and secondMask

            for (j in 0 until totalColorCount) {
                PureJavaTexture.colorsArgb!![i + j] = colorArgb!![maskedOffset + ((j + animateX) and mask)]
            }
        }

        // Swap in the shifted buffer and keep the old one as the shared scratch buffer
        val tmp = this.colorArgb
        // Same buffer swap as the blur, so the previous pixel array is handed back to the shared
        // scratch slot.
        this.colorArgb = PureJavaTexture.colorsArgb
        PureJavaTexture.colorsArgb = tmp
    }


    @OriginalMember(owner = "client!mg", name = "b", descriptor = "()[I")
    public fun getArgbColor(): IntArray? = colorArgb
}
