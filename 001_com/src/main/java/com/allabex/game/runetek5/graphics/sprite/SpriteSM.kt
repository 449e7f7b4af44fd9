/*
 * Software-side base for sprites drawn through a SafeModeToolkit, tracking padding around the
 * image and offering tiled and parallelogram-mapped drawing on top of per-subclass pixel routines.
 * The padded size is offsetX + imageWidth + trimRight wide and offsetY + imageHeight + trimBottom
 * high. drawAffine and drawAffineMasked first call computeAffineTransform, which clips the
 * parallelogram's bounding box to the toolkit clip and writes fixed-point texture steps into the
 * companion fields. They then set up colour state and hand off to the abstract
 * drawAffineTransformed or drawMasked. The companion fields are shared by every instance, so the
 * next transform on any sprite overwrites them.
 */
package com.allabex.game.runetek5.graphics.sprite

import com.allabex.game.runetek5.config.rsinterface.ComponentSurface
import com.allabex.game.runetek5.toolkit.ComponentDimensionSM
import com.allabex.game.runetek5.toolkit.SafeModeToolkit

import kotlin.jvm.JvmField

/**
 * getWidth and getHeight give the bare image size, while the getSprite sizes add the four padding
 * fields, which stay zero until setSize.
 */
abstract class SpriteSM(@JvmField val toolkit: SafeModeToolkit, @JvmField val imageWidth: Int, @JvmField val imageHeight: Int) : NativeSprite() {

    @JvmField
    var offsetX: Int = 0

    @JvmField
    var offsetY: Int = 0

    @JvmField
    var trimRight: Int = 0

    @JvmField
    var trimBottom: Int = 0

    @JvmField
    var cachedClipping: IntArray? = null

    /**
     * The arguments are padding amounts on each side, not coordinates: the min values are leading
     * padding and the max values are trailing padding.
     */
    override fun setSize(minX: Int, minY: Int, maxX: Int, maxY: Int) {
        offsetX = minX
        offsetY = minY
        trimRight = maxX
        trimBottom = maxY
    }

    override fun getWidth(): Int {
        return imageWidth
    }

    override fun getHeight(): Int {
        return imageHeight
    }

    override fun getSpriteHeight(): Int {
        return offsetY + imageHeight + trimBottom
    }

    /**
     * Example: offsetX 2, imageWidth 10 and trimRight 3 give 15.
     */
    override fun getSpriteWidth(): Int {
        return offsetX + imageWidth + trimRight
    }

    /**
     * sizeOut needs at least four slots, which are filled in setSize argument order.
     */
    override fun cacheSizeInto(sizeOut: IntArray) {
        sizeOut[0] = offsetX
        sizeOut[1] = offsetY
        sizeOut[2] = trimRight
        sizeOut[3] = trimBottom
    }

    /**
     * drawAffineMasked calls this only after computeAffineTransform has returned true.
     */
    abstract fun drawMasked(rowStartX: IntArray, rowWidth: IntArray, maskOffsetX: Int, maskOffsetY: Int)

    abstract fun drawParticle(colorWrite: Boolean, depthTest: Boolean, transparent: Boolean, x: Int, y: Int, depth: Float, width: Int, height: Int, combineMode: Int, colorArgb: Int, blendMode: Int, depthWrite: Boolean)

    /**
     * drawAffine calls this only with combineMode 0 to 3 and blendMode 0 to 2, and only after a
     * successful computeAffineTransform.
     */
    abstract fun drawAffineTransformed(combineMode: Int, blendMode: Int)

    abstract override fun draw(x: Int, y: Int, combineMode: Int, colorArgb: Int, blendMode: Int)

    abstract override fun drawWithSurface(x: Int, y: Int, surface: ComponentSurface, surfaceOffsetX: Int, surfaceOffsetY: Int)

    /**
     * Repeats the sprite at its padded size across the area rather than stretching it. The clip is
     * saved, expandClipping gets the current left and top with the area's right and bottom edges,
     * and the saved clip is restored after the tiles are drawn.
     */
    override fun drawScaledColored(x: Int, y: Int, width: Int, height: Int, combineMode: Int, colorArgb: Int, blendMode: Int) {
        if (toolkit.hasBeenShutdown()) {
            throw IllegalStateException()
        } else {
            // The four-int buffer is made once per sprite and reused to hold the clip saved by
            // getClipping.
            if (cachedClipping == null) {
                cachedClipping = IntArray(4)
            }
            toolkit.getClipping(cachedClipping!!)
            toolkit.expandClipping(toolkit.clipLeft, toolkit.clipTop, width + x, y + height)
            val size0 = getSpriteWidth()
            val size1 = getSpriteHeight()
            // Ceiling division: a width of 100 with a padded width of 30 gives (100 + 29) / 30 = 4
            // columns, and the last one overruns by 20 pixels. A padded size of zero would be a
            // divisor of zero.
            val steps0 = (width + size0 - 1) / size0
            val steps1 = (size1 + height - 1) / size1
            for (i in 0 until steps1) {
                val drawY0 = i * size1
                for (j in 0 until steps0) {
                    val drawX0 = j * size0
                    draw(drawX0 + x, drawY0 + y, combineMode, colorArgb, blendMode)
                }
            }
            toolkit.setClipping(cachedClipping!![0], cachedClipping!![1], cachedClipping!![2], cachedClipping!![3])
        }
    }

    abstract override fun drawColoredCircle(x: Int, y: Int, width: Int, height: Int, combineMode: Int, colorArgb: Int, blendMode: Int)

    /**
     * Takes three corners of the target parallelogram for the padded sprite and fills the
     * companion fields with the screen box and texture steps. It returns false when the box is
     * empty after clipping, and then leaves those fields unchanged.
     */
    fun computeAffineTransform(topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float, bottomLeftX: Float, bottomLeftY: Float): Boolean {
        val fullWidth = offsetX + imageWidth + trimRight
        val fullHeight = offsetY + imageHeight + trimBottom
        var top_left_x = topLeftX
        var top_left_y = topLeftY
        var top_right_x = topRightX
        var top_right_y = topRightY
        var bottom_left_x = bottomLeftX
        var bottom_left_y = bottomLeftY
        // Padding is cut off by moving each corner inward along the per-pixel edge steps. Example:
        // padded width 12 with offsetX 1 and trimRight 1, and corners at x 0 and 24, give a step
        // of 2, so the image spans x 2 to 22.
        if (fullWidth != imageWidth || fullHeight != imageHeight) {
            val dxdx = (top_right_x - top_left_x) / fullWidth
            val dxdy = (top_right_y - top_left_y) / fullWidth
            val dydx = (bottom_left_x - top_left_x) / fullHeight
            val dydy = (bottom_left_y - top_left_y) / fullHeight
            val offsetYDx = dydx * offsetY
            val offsetYDy = dydy * offsetY
            val offsetXDx = dxdx * offsetX
            val offsetXDy = dxdy * offsetX
            val trimRightDx = -dxdx * trimRight
            val trimRightDy = -dxdy * trimRight
            val trimBottomDx = -dydx * trimBottom
            val trimBottomDy = -dydy * trimBottom
            top_left_x += offsetXDx + offsetYDx
            top_left_y += offsetXDy + offsetYDy
            top_right_x += trimRightDx + offsetYDx
            top_right_y += trimRightDy + offsetYDy
            bottom_left_x += offsetXDx + trimBottomDx
            bottom_left_y += offsetXDy + trimBottomDy
        }
        // The fourth corner is bottom-left plus the top edge vector, and the y line computes the
        // same sum in another order.
        val reflected_bottom_x = bottom_left_x + (top_right_x - top_left_x)
        val reflected_bottom_y = top_right_y + (bottom_left_y - top_left_y)
        var min_x: Float
        var max_x: Float
        var min_y: Float
        var max_y: Float
        if (top_left_x < top_right_x) {
            min_x = top_left_x
            max_x = top_right_x
        } else {
            min_x = top_right_x
            max_x = top_left_x
        }
        if (bottom_left_x < min_x) {
            min_x = bottom_left_x
        }
        if (reflected_bottom_x < min_x) {
            min_x = reflected_bottom_x
        }
        if (bottom_left_x > max_x) {
            max_x = bottom_left_x
        }
        if (reflected_bottom_x > max_x) {
            max_x = reflected_bottom_x
        }
        if (top_left_y < top_right_y) {
            min_y = top_left_y
            max_y = top_right_y
        } else {
            min_y = top_right_y
            max_y = top_left_y
        }
        if (bottom_left_y < min_y) {
            min_y = bottom_left_y
        }
        if (reflected_bottom_y < min_y) {
            min_y = reflected_bottom_y
        }
        if (bottom_left_y > max_y) {
            max_y = bottom_left_y
        }
        if (reflected_bottom_y > max_y) {
            max_y = reflected_bottom_y
        }
        // The bounding box of all four corners is clamped to the toolkit clip rectangle.
        if (min_x < toolkit.clipLeft) {
            min_x = toolkit.clipLeft.toFloat()
        }
        if (max_x > toolkit.clipRight) {
            max_x = toolkit.clipRight.toFloat()
        }
        if (min_y < toolkit.clipTop) {
            min_y = toolkit.clipTop.toFloat()
        }
        if (max_y > toolkit.clipBottom) {
            max_y = toolkit.clipBottom.toFloat()
        }
        // Both extents are stored as min minus max, so a visible box gives negative values and
        // zero or more means nothing is left to draw.
        max_x = min_x - max_x
        return if (max_x >= 0.0f) {
            false
        } else {
            max_y = min_y - max_y
            if (max_y >= 0.0f) {
                false
            } else {
                viewportStride = toolkit.viewportWidth
                // Row-major index of the box's top-left pixel, using the viewport width as the row
                // stride.
                pixelOffset = (min_y.toInt() * viewportStride + min_x).toInt()
                // Both values are the cross product of the two edge vectors, the signed
                // parallelogram area, with opposite signs.
                val affine_gradient1 = (top_right_x - top_left_x) * (bottom_left_y - top_left_y) - (top_right_y - top_left_y) * (bottom_left_x - top_left_x)
                val affine_gradient2 = (bottom_left_x - top_left_x) * (top_right_y - top_left_y) - (bottom_left_y - top_left_y) * (top_right_x - top_left_x)
                // Inverse mapping in 12-bit fixed point (4096 = 1.0). Example: corners (0,0),
                // (20,0), (0,10) with a 10x5 image give a determinant of 200, dudx =
                // 10*4096*10/200 = 2048 and dvdy = 2048, which is half a texel per pixel, with
                // dvdx and dudy both 0.
                dudx = ((bottom_left_y - top_left_y) * 4096.0f * imageWidth / affine_gradient1).toInt()
                dvdx = ((top_right_y - top_left_y) * 4096.0f * imageHeight / affine_gradient2).toInt()
                dudy = ((bottom_left_x - top_left_x) * 4096.0f * imageWidth / affine_gradient2).toInt()
                dvdy = ((top_right_x - top_left_x) * 4096.0f * imageHeight / affine_gradient1).toInt()
                // Distance from the first pixel's centre (the +8 is half a pixel) to the
                // parallelogram centre, the mean of the four corners, in 1/16-pixel units.
                subpixelOffsetX = (min_x * 16.0f + 8.0f - (top_left_x + top_right_x + bottom_left_x + reflected_bottom_x) / 4.0f * 16.0f).toInt()
                subpixelOffsetY = (min_y * 16.0f + 8.0f - (top_left_y + top_right_y + bottom_left_y + reflected_bottom_y) / 4.0f * 16.0f).toInt()
                // The texture centre is half the image size in 12-bit fixed point, for example 10
                // >> 1 << 12 = 20480. The y subpixel term is added here, and shr 4 drops the 1/16
                // scale.
                uBase = ((imageWidth shr 1 shl 12) + ((subpixelOffsetY * dudy) shr 4))
                vBase = ((imageHeight shr 1 shl 12) + ((subpixelOffsetY * dvdy) shr 4))
                uOffsetX = (subpixelOffsetX * dudx) shr 4
                vOffsetX = (subpixelOffsetX * dvdx) shr 4
                // drawWidth and drawHeight hold the negated spans. Example: min_x 10 and max_x 50
                // give -40.
                drawMinX = min_x.toInt()
                drawWidth = max_x.toInt()
                drawMinY = min_y.toInt()
                drawHeight = max_y.toInt()
                true
            }
        }
    }

    override fun drawAffine(topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float,
                            bottomLeftX: Float, bottomLeftY: Float, combineMode: Int, colorArgb: Int, blendMode: Int) {
        if (toolkit.hasBeenShutdown()) {
            throw IllegalStateException()
        } else if (computeAffineTransform(topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY)) {
            blendColor = colorArgb
            // Mode 1 skips colour setup. Every other mode gets colorAlpha and its complement out
            // of 256, mode 0 also splits RGB, and mode 2 also precomputes the overlay.
            if (combineMode != 1) {
                colorAlpha = colorArgb ushr 24
                colorInverseAlpha = 256 - colorAlpha
                when(combineMode) {
                    0 -> {
                        colorRed = colorArgb and 0xFF0000 shr 16
                        colorGreen = colorArgb and 0xFF00 shr 8
                        colorBlue = colorArgb and 0xFF
                    }
                    2 -> {
                        overlayAlpha = colorArgb ushr 24
                        overlayInverseAlpha = 256 - overlayAlpha
                        // Scales each RGB channel by the inverse alpha out of 256. Example:
                        // 0x80FF0000 has inverse 128, and 0xFF0000 * 128 masked and shifted right
                        // by 8 gives 0x7F0000.
                        val overlayComponents = ((colorArgb and 0xFF00FF) * overlayInverseAlpha and -0xff0100) or ((colorArgb and 0xFF00) * overlayInverseAlpha and 0xFF0000)
                        overlayPrecomputed = overlayComponents ushr 8
                    }
                }
            }
            // Mode pairs outside 0 to 3 by 0 to 2 draw nothing.
            when(combineMode) {
                0 -> when(blendMode) {
                    0 -> drawAffineTransformed(0, 0)
                    1 -> drawAffineTransformed(0, 1)
                    2 -> drawAffineTransformed(0, 2)
                }
                1 -> when(blendMode) {
                    0 -> drawAffineTransformed(1, 0)
                    1 -> drawAffineTransformed(1, 1)
                    2 -> drawAffineTransformed(1, 2)
                }
                2 -> when(blendMode) {
                    0 -> drawAffineTransformed(2, 0)
                    1 -> drawAffineTransformed(2, 1)
                    2 -> drawAffineTransformed(2, 2)
                }
                3 -> when(blendMode) {
                    0 -> drawAffineTransformed(3, 0)
                    1 -> drawAffineTransformed(3, 1)
                    2 -> drawAffineTransformed(3, 2)
                }
            }
        }
    }

    override fun drawAffineMasked(topLeftX: Float, topLeftY: Float, topRightX: Float, topRightY: Float,
                                  bottomLeftX: Float, bottomLeftY: Float, combineMode: Int,
                                  surface: ComponentSurface, surfaceOffsetX: Int, surfaceOffsetY: Int) {
        if (toolkit.hasBeenShutdown()) {
            throw IllegalStateException()
        }
        else if (computeAffineTransform(topLeftX, topLeftY, topRightX, topRightY, bottomLeftX, bottomLeftY)) {
            // The surface must be a ComponentDimensionSM, or the cast throws. Because drawHeight
            // is min minus max, the y argument works out to the box's bottom edge minus
            // surfaceOffsetY: with min_y 10 and max_y 50 it is -surfaceOffsetY - (-40 - 10), which
            // is 50 - surfaceOffsetY.
            val dimensionSM: ComponentDimensionSM = surface as ComponentDimensionSM
            drawMasked(dimensionSM.rowStartX, dimensionSM.rowWidth, drawMinX - surfaceOffsetX, -surfaceOffsetY - (drawHeight - drawMinY))
        }
    }

    /**
     * Scratch state shared by all instances, written by computeAffineTransform and drawAffine in
     * place of return values.
     */
    companion object {
        @JvmField var colorAlpha = 0
        @JvmField var colorInverseAlpha = 0
        @JvmField var colorRed = 0
        @JvmField var colorGreen = 0
        @JvmField var colorBlue = 0

        @JvmField var overlayAlpha = 0
        @JvmField var overlayInverseAlpha = 0
        @JvmField var overlayPrecomputed = 0

        @JvmField var viewportStride = 0
        @JvmField var pixelOffset = 0

        /**
         * Texture steps per screen pixel in 12-bit fixed point.
         */
        @JvmField var dudx = 0
        @JvmField var dvdx = 0
        @JvmField var dudy = 0
        @JvmField var dvdy = 0

        /**
         * In 1/16-pixel units.
         */
        @JvmField var subpixelOffsetX = 0
        @JvmField var subpixelOffsetY = 0

        @JvmField var uBase = 0
        @JvmField var vBase = 0

        @JvmField var uOffsetX = 0
        @JvmField var vOffsetX = 0

        @JvmField var drawMinX = 0
        @JvmField var drawWidth = 0
        @JvmField var drawMinY = 0
        @JvmField var drawHeight = 0

        @JvmField var blendColor = 0
    }
}
