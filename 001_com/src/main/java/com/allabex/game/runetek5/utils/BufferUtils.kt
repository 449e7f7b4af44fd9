/*
 * Holds bit helpers: ilog counts the bits needed to hold a value, and generateBytePatterns builds
 * the square coverage masks that WorldMapTrigger rebuilds when the world map zoom changes. Each
 * mask is a row-major tileSize by tileSize byte array in which 0xFF marks a covered pixel and 0 an
 * uncovered one. The masks form eight shape groups of four orientations each. Within a group the
 * orientations reuse an inequality and run rows or columns backwards, which flips the stored image
 * vertically or horizontally.
 */
package com.allabex.game.runetek5.utils

import kotlin.jvm.JvmStatic

object BufferUtils {

    @JvmStatic
    fun ilog(number: Int): Int {
        var result = 0
        var n = number
        if (n < 0 || n >= 65536) {
            n = n ushr 16
            result += 16
        }
        if (n >= 256) {
            n = n ushr 8
            result += 8
        }
        if (n >= 16) {
            n = n ushr 4
            result += 4
        }
        if (n >= 4) {
            n = n ushr 2
            result += 2
        }
        if (n >= 1) {
            n = n ushr 1
            result++
        }
        return n + result
    }

    @JvmStatic
    fun generateBytePatterns(tileSize: Int): Array<Array<ByteArray>> {
        val patterns = Array(8) { Array(4) { ByteArray(0) } }
        val height = tileSize
        val width = tileSize
        var buffer = ByteArray(width * height)
        var index: Int
        index = 0
        // Group 0 splits the tile along its diagonal. With tileSize 4, row y covers x 0..y, so the
        // rows hold 1, 2, 3 and 4 pixels; the next mask writes the same rows starting from y = 3,
        // which flips it vertically.
        run {
            var y = 0
            while (y < height) {
                for (x in 0 until width) {
                    if (x <= y) buffer[index] = 0xFF.toByte()
                    index++
                }
                y++
            }
        }
        patterns[0][0] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in 0 until height) {
                if (x <= y) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[0][1] = buffer
        buffer = ByteArray(width * height)
        index = 0
        // x >= y keeps the other side of the diagonal and the diagonal too, so masks 0 and 2
        // overlap there.
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (x >= y) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[0][2] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in 0 until width) {
                if (x >= y) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[0][3] = buffer
        buffer = ByteArray(width * height)
        index = 0
        // Groups 1 to 4 use shallow or steep edges, since y shr 1 halves the row and y shl 1
        // doubles it. With tileSize 4, x <= y shr 1 covers 1, 1, 2, 2 pixels in rows 0 to 3, and x
        // >= y shl 1 covers 4, 2, 0, 0. The loop orders then place flipped copies in the slots.
        for (y in height - 1 downTo 0) {
            for (x in 0 until width) {
                if (x <= y shr 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[1][0] = buffer
        buffer = ByteArray(width * height)
        index = 0
        run {
            var y = 0
            while (y < height) {
                for (xr in 0 until width) {
                    if (index in buffer.indices && xr >= y shl 1) buffer[index] = 0xFF.toByte()
                    index++
                }
                y++
            }
        }
        patterns[1][1] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in 0 until height) {
            // Running x from width - 1 downward stores each row right to left, which flips the
            // mask horizontally.
            for (x in width - 1 downTo 0) {
                if (x <= y shr 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[1][2] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in width - 1 downTo 0) {
                if (x >= y shl 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[1][3] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in width - 1 downTo 0) {
                if (x <= y shr 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[2][0] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in 0 until width) {
                if (x >= y shl 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[2][1] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (x <= y shr 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[2][2] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in 0 until height) {
            for (x in width - 1 downTo 0) {
                if (x >= y shl 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[2][3] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in 0 until width) {
                if (x >= y shr 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[3][0] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (x <= y shl 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[3][1] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in 0 until height) {
            for (x in width - 1 downTo 0) {
                if (x >= y shr 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[3][2] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in width - 1 downTo 0) {
                if (x <= y shl 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[3][3] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in width - 1 downTo 0) {
                if (x >= y shr 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[4][0] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in 0 until width) {
                if (x <= y shl 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[4][1] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (x >= y shr 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[4][2] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in 0 until height) {
            for (x in width - 1 downTo 0) {
                if (x <= y shl 1) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[4][3] = buffer
        buffer = ByteArray(width * height)
        index = 0
        // Group 5 covers halves, first by column and then by row. Both sides of the split include
        // the middle: with width 4, x <= 2 covers three of four columns and x >= 2 covers two;
        // with width 5 they cover columns 0..2 and 2..4.
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (x <= width / 2) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[5][0] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (y <= height / 2) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[5][1] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (x >= width / 2) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[5][2] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (y >= height / 2) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[5][3] = buffer
        buffer = ByteArray(width * height)
        index = 0
        // Group 6 is a small corner triangle. x <= y - height / 2 is empty in the upper half, and
        // with tileSize 4 it covers 1 pixel in row 2 and 2 in row 3.
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (x <= y - height / 2) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[6][0] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in 0 until width) {
                if (x <= y - height / 2) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[6][1] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in width - 1 downTo 0) {
                if (x <= y - height / 2) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[6][2] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in 0 until height) {
            for (x in width - 1 downTo 0) {
                if (x <= y - height / 2) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[6][3] = buffer
        buffer = ByteArray(width * height)
        index = 0
        // Group 7 takes the other side of group 6's edge, the edge included. With tileSize 4, rows
        // 0 to 3 cover 4, 4, 4 and 3 pixels.
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (x >= y - height / 2) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[7][0] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in 0 until width) {
                if (x >= y - height / 2) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[7][1] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in height - 1 downTo 0) {
            for (x in width - 1 downTo 0) {
                if (x >= y - height / 2) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[7][2] = buffer
        buffer = ByteArray(width * height)
        index = 0
        for (y in 0 until height) {
            for (x in width - 1 downTo 0) {
                if (x >= y - height / 2) buffer[index] = 0xFF.toByte()
                index++
            }
        }
        patterns[7][3] = buffer
        // The result is indexed by group and then orientation, 8 by 4, and is newly allocated on
        // every call, so each zoom change in WorldMapTrigger builds a full set.
        return patterns
    }
}
