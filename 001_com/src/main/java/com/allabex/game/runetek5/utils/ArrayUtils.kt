package com.allabex.game.runetek5.utils

import com.allabex.game.runetek5.config.material.texture.TextureOpRasterizer
import com.allabex.game.runetek5.config.material.texture.operation.TextureShapeRasterizer
import java.util.Random

/**
 * Array helpers: fills, copies, paired-array sorts, and the span rasterizers that draw shapes into
 * TextureShapeRasterizer.pixelBuffer inside the TextureOpRasterizer clip bounds (all inclusive).
 */
object ArrayUtils {

    /** Sets array[from..to] (both inclusive) to value. */
    @JvmStatic
    fun setArrayValuesTo(array: IntArray, from: Int, to: Int, value: Int) {
        for (i in from..to) {
            array[i] = value
        }
    }

    /** The same fill with the end given first: array[from..to] (both inclusive) = value. */
    @JvmStatic
    fun setArrayValuesTo(to: Int, array: IntArray, from: Int, value: Int) {
        setArrayValuesTo(array, from, to, value)
    }

    /** Sets length entries from offset to value. */
    @JvmStatic
    fun setVariables(array: IntArray, offset: Int, length: Int, value: Int) {
        java.util.Arrays.fill(array, offset, offset + length, value)
    }

    /**
     * Clamps a value to a range given as its two bounds. Callers pass the three numbers in either
     * order (value, min, max) or (max, value, min); the middle one of the three is the clamped
     * value in both, as long as min <= max.
     */
    @JvmStatic
    fun clamp(a: Int, b: Int, c: Int): Int = Math.max(Math.min(a, b), Math.min(Math.max(a, b), c))

    /** Copies like System.arraycopy, overlapping ranges included. */
    @JvmStatic
    fun arrayCopy(src: Any, srcPos: Int, dst: Any, dstPos: Int, length: Int) {
        System.arraycopy(src, srcPos, dst, dstPos, length)
    }

    /** The 512-byte permutation table of the perlin noise: 0..255 shuffled by the seed, twice over. */
    @JvmStatic
    fun generateRandomlySeededBytearray(seed: Int): ByteArray {
        val table = ByteArray(512)
        val random = Random(seed.toLong())
        for (i in 0..255) {
            table[i] = i.toByte()
        }
        for (j in 255 downTo 1) {
            val k = random.nextInt(j + 1)
            val swap = table[k]
            table[k] = table[j]
            table[j] = swap
        }
        System.arraycopy(table, 0, table, 256, 256)
        return table
    }

    /** Sorts keys[lo..hi] ascending, applying each swap to the paired positions through swap. */
    private inline fun sortPaired(lo: Int, hi: Int, key: (Int) -> Long, swap: (Int, Int) -> Unit) {
        if (lo >= hi) return
        val stack = IntArray(128)
        var top = 0
        stack[top++] = lo
        stack[top++] = hi
        while (top > 0) {
            val high = stack[--top]
            val low = stack[--top]
            if (low >= high) continue
            val mid = (low + high) ushr 1
            swap(mid, high)
            val pivot = key(high)
            var store = low
            for (i in low until high) {
                if (key(i) < pivot) {
                    swap(i, store)
                    store++
                }
            }
            swap(store, high)
            if (top + 4 > stack.size) {
                // Too deep: finish the smaller side by insertion sort and keep going.
                for (i in low + 1..high) {
                    var j = i
                    while (j > low && key(j - 1) > key(j)) {
                        swap(j - 1, j)
                        j--
                    }
                }
                continue
            }
            stack[top++] = low
            stack[top++] = store - 1
            stack[top++] = store + 1
            stack[top++] = high
        }
    }

    @JvmStatic
    fun quicksort(keys: IntArray, values: IntArray, lo: Int, hi: Int) {
        sortPaired(lo, hi, { keys[it].toLong() }) { a, b ->
            val k = keys[a]; keys[a] = keys[b]; keys[b] = k
            val v = values[a]; values[a] = values[b]; values[b] = v
        }
    }

    @JvmStatic
    fun quicksort(keys: LongArray, values: IntArray, lo: Int, hi: Int) {
        sortPaired(lo, hi, { keys[it] }) { a, b ->
            val k = keys[a]; keys[a] = keys[b]; keys[b] = k
            val v = values[a]; values[a] = values[b]; values[b] = v
        }
    }

    @JvmStatic
    fun <T> quicksort(keys: IntArray, values: Array<T>, lo: Int, hi: Int) {
        sortPaired(lo, hi, { keys[it].toLong() }) { a, b ->
            val k = keys[a]; keys[a] = keys[b]; keys[b] = k
            val v = values[a]; values[a] = values[b]; values[b] = v
        }
    }

    @JvmStatic
    fun <T> quicksort(keys: IntArray, values: Array<T>) {
        quicksort(keys, values, 0, keys.size - 1)
    }

    /** Sorts values by the paired long keys. */
    @JvmStatic
    fun <T> quicksort(values: Array<T>, keys: LongArray) {
        sortPaired(0, keys.size - 1, { keys[it] }) { a, b ->
            val k = keys[a]; keys[a] = keys[b]; keys[b] = k
            val v = values[a]; values[a] = values[b]; values[b] = v
        }
    }

    private fun row(y: Int): IntArray = TextureShapeRasterizer.pixelBuffer!![y]

    /** Fills the span of row y from x1 to x2 after clipping to the clip bounds. */
    private fun clippedSpan(y: Int, x1: Int, x2: Int, color: Int) {
        if (y < TextureOpRasterizer.clipMinY || y > TextureOpRasterizer.clipMaxY) return
        val left = clamp(x1, TextureOpRasterizer.textureOpClipMinX, TextureOpRasterizer.clipMaxX)
        val right = clamp(x2, TextureOpRasterizer.textureOpClipMinX, TextureOpRasterizer.clipMaxX)
        if (x1 > TextureOpRasterizer.clipMaxX || x2 < TextureOpRasterizer.textureOpClipMinX || left > right) return
        setArrayValuesTo(row(y), left, right, color)
    }

    @JvmStatic
    fun drawHorizontalLine(x1: Int, x2: Int, y: Int, color: Int) {
        setArrayValuesTo(row(y), x1, x2, color)
    }

    @JvmStatic
    fun drawClippedHorizontalLine(x1: Int, x2: Int, y: Int, color: Int) {
        clippedSpan(y, x1, x2, color)
    }

    @JvmStatic
    fun fillClippedRectangle(left: Int, right: Int, top: Int, bottom: Int, color: Int) {
        for (y in top..bottom) {
            clippedSpan(y, left, right, color)
        }
    }

    /** Outline of the given thickness: bands on top and bottom, edges on the rows between. */
    @JvmStatic
    fun drawClippedStrokedRectangle(left: Int, right: Int, top: Int, bottom: Int, color: Int, thickness: Int) {
        for (y in top..bottom) {
            if (y - top < thickness || bottom - y < thickness) {
                clippedSpan(y, left, right, color)
            } else {
                clippedSpan(y, left, left + thickness - 1, color)
                clippedSpan(y, right - thickness + 1, right, color)
            }
        }
    }

    @JvmStatic
    fun drawClippedStrokedAndFilledRectangle(left: Int, right: Int, top: Int, bottom: Int, fillColor: Int, strokeColor: Int, borderWidth: Int) {
        fillClippedRectangle(left, right, top, bottom, fillColor)
        drawClippedStrokedRectangle(left, right, top, bottom, strokeColor, borderWidth)
    }

    @JvmStatic
    fun drawUnclippedStrokedAndFilledRectangle(left: Int, right: Int, top: Int, bottom: Int, fillColor: Int, strokeColor: Int, borderWidth: Int) {
        for (y in top..bottom) {
            val r = row(y)
            if (y - top < borderWidth || bottom - y < borderWidth) {
                setArrayValuesTo(r, left, right, strokeColor)
            } else {
                setArrayValuesTo(r, left, left + borderWidth - 1, strokeColor)
                if (left + borderWidth <= right - borderWidth) {
                    setArrayValuesTo(r, left + borderWidth, right - borderWidth, fillColor)
                }
                setArrayValuesTo(r, right - borderWidth + 1, right, strokeColor)
            }
        }
    }

    /** Half-width of the ellipse (rx, ry) on the row dy from its centre. */
    private fun halfWidth(rx: Int, ry: Int, dy: Int): Int {
        if (ry <= 0) return rx
        val f = 1.0 - dy.toDouble() * dy / (ry.toDouble() * ry)
        return if (f <= 0.0) 0 else (rx * Math.sqrt(f)).toInt()
    }

    /** Fills the ellipse clipped, with an outline band of the given thickness in strokeColor. */
    private fun clippedEllipse(cx: Int, cy: Int, rx: Int, ry: Int, fillColor: Int, strokeColor: Int, thickness: Int) {
        val innerRx = rx - thickness
        val innerRy = ry - thickness
        for (dy in -ry..ry) {
            val outer = halfWidth(rx, ry, dy)
            if (thickness <= 0 || (innerRx >= 0 && innerRy >= 0 && dy >= -innerRy && dy <= innerRy)) {
                val inner = if (thickness <= 0) outer else halfWidth(innerRx, innerRy, dy)
                if (inner < outer) {
                    clippedSpan(cy + dy, cx - outer, cx - inner - 1, strokeColor)
                    clippedSpan(cy + dy, cx + inner + 1, cx + outer, strokeColor)
                }
                clippedSpan(cy + dy, cx - inner, cx + inner, fillColor)
            } else {
                clippedSpan(cy + dy, cx - outer, cx + outer, strokeColor)
            }
        }
    }

    @JvmStatic
    fun drawFilledEllipse(cx: Int, cy: Int, rx: Int, ry: Int, fillColor: Int) {
        clippedEllipse(cx, cy, rx, ry, fillColor, fillColor, 0)
    }

    @JvmStatic
    fun drawClippedFilledCircle(cx: Int, cy: Int, radius: Int, color: Int) {
        clippedEllipse(cx, cy, radius, radius, color, color, 0)
    }

    @JvmStatic
    fun drawClippedFilledAndStrokedCircle(cx: Int, cy: Int, radius: Int, fillColor: Int, strokeColor: Int, thickness: Int) {
        clippedEllipse(cx, cy, radius, radius, fillColor, strokeColor, thickness)
    }

    /** Same as the clipped form; the caller has checked the circle lies inside the clip bounds. */
    @JvmStatic
    fun drawUnclippedFilledAndStrokedCircle(cx: Int, cy: Int, radius: Int, fillColor: Int, strokeColor: Int, thickness: Int) {
        clippedEllipse(cx, cy, radius, radius, fillColor, strokeColor, thickness)
    }
}
