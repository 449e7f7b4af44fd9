package com.allabex.game.runetek5.config.material.texture

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The size of the texture being generated and the tables the texture operations sample it with.
 * Coordinates in the tables are 12-bit fixed point: 4096 is the full width or height.
 */
class TextureRaster {
    companion object {
        @JvmField
        var currentWidth: Int = 0

        @JvmField
        var currentHeight: Int = 0

        @JvmField
        var widthMask: Int = 0

        @JvmField
        var heightMask: Int = 0

        /**
         * x * 4096 / width for each column x.
         */
        @JvmField
        var horizontalTable: IntArray? = null

        /**
         * y * 4096 / height for each row y.
         */
        @JvmField
        var verticalTable: IntArray? = null

        /**
         * sin and cos of 256 angles around the circle, times 4096.
         */
        @JvmField
        var PALETTE_SIN: IntArray? = null

        @JvmField
        var PALETTE_COS: IntArray? = null

        /**
         * Prepares for generating a [width] by [height] texture; both are powers of two.
         */
        @JvmStatic
        fun setDimensions(height: Int, width: Int) {
            if (horizontalTable == null || horizontalTable!!.size != width) {
                // A table is only rebuilt when its size changes. With width 128, column 32 maps to
                // 32 * 4096 / 128 = 1024.
                horizontalTable = IntArray(width) { (it shl 12) / width }
            }
            if (verticalTable == null || verticalTable!!.size != height) {
                verticalTable = IntArray(height) { (it shl 12) / height }
            }
            currentWidth = width
            currentHeight = height
            // These work as wrap masks only for powers of two: 128 gives 127.
            widthMask = width - 1
            heightMask = height - 1
        }

        @JvmStatic
        fun calculateTrigTables() {
            if (PALETTE_SIN == null) {
                // Both tables are built once, under the same check. Entry 64 is a quarter turn:
                // sin 4096, cos 0. toInt rounds toward zero.
                PALETTE_SIN = IntArray(256) { (Math.sin(it * Math.PI * 2.0 / 256.0) * 4096.0).toInt() }
                PALETTE_COS = IntArray(256) { (Math.cos(it * Math.PI * 2.0 / 256.0) * 4096.0).toInt() }
            }
        }
    }
}
