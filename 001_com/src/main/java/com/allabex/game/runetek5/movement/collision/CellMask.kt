package com.allabex.game.runetek5.movement.collision

import kotlin.math.max
import kotlin.math.min

/**
 * A rectangle of world cells and which of them something overlaps.
 *
 * Bit `x` of row `z` marks cell `(originX + x, originZ + z)`.
 */
class CellMask(
    val originX: Int,
    val originZ: Int,
    val width: Int,
    val height: Int,
) {
    /**
     * This rounds up, so 65 cells need 2 words.
     */
    private val wordsPerRow = (width + ROW_BITS - 1) / ROW_BITS

    // One word per 64 cells along each row.
    private val bits = LongArray(wordsPerRow * height)

    var cellCount = 0
        private set

    val isEmpty: Boolean get() = cellCount == 0

    val endX: Int get() = originX + width

    val endZ: Int get() = originZ + height

    fun get(cellX: Int, cellZ: Int): Boolean {
        val x = cellX - originX
        val z = cellZ - originZ
        if (x !in 0 until width || z !in 0 until height) {
            return false
        }
        // x ushr 6 picks the word and x and 63 picks the bit. x is known to be non-negative here.
        return bits[z * wordsPerRow + (x ushr WORD_SHIFT)] and (1L shl (x and WORD_BIT_MASK)) != 0L
    }

    fun set(cellX: Int, cellZ: Int) {
        fillRow(cellZ, cellX, cellX)
    }

    fun fillRow(cellZ: Int, fromX: Int, toX: Int) {
        val z = cellZ - originZ
        if (z !in 0 until height) {
            return
        }
        // The run is clamped to the mask, so callers may pass cells partly or fully outside it.
        val first = max(fromX - originX, 0)
        val last = min(toX - originX, width - 1)
        if (first > last) {
            return
        }

        val rowStart = z * wordsPerRow
        val firstWord = first ushr WORD_SHIFT
        val lastWord = last ushr WORD_SHIFT
        for (word in firstWord..lastWord) {
            val low = if (word == firstWord) first and WORD_BIT_MASK else 0
            val high = if (word == lastWord) last and WORD_BIT_MASK else WORD_BIT_MASK
            // All ones cut down to the run's length, then shifted up to where
            // this run starts.
            val span = (ALL_CELLS ushr (WORD_BIT_MASK - high + low)) shl low
            val index = rowStart + word
            // Only cells that were clear before are counted, so setting a cell twice does not
            // inflate the count.
            cellCount += java.lang.Long.bitCount(span and bits[index].inv())
            bits[index] = bits[index] or span
        }
    }

    /**
     * The row as it looks starting at [startX]: which of the next 64 cells
     * the mask has set, first cell in the lowest bit. Cells outside the
     * mask read as clear.
     */
    fun rowWindow(cellZ: Int, startX: Int): Long {
        val z = cellZ - originZ
        if (z !in 0 until height) {
            return 0
        }
        val offset = startX - originX
        if (offset >= width || offset + ROW_BITS <= 0) {
            return 0
        }

        // floorDiv and floorMod keep a negative offset correct. For example, offset -3 gives word
        // -1 and shift 61, and word -1 reads as 0.
        val word = Math.floorDiv(offset, ROW_BITS)
        val shift = Math.floorMod(offset, ROW_BITS)
        val rowStart = z * wordsPerRow
        val low = word(rowStart, word) ushr shift
        // On the JVM a shift by 64 acts as a shift by 0. Shifting by ROW_BITS here would OR in the
        // next word unshifted, so the case shift == 0 is handled separately.
        return if (shift == 0) low else low or (word(rowStart, word + 1) shl (ROW_BITS - shift))
    }

    private fun word(rowStart: Int, word: Int): Long =
        if (word in 0 until wordsPerRow) bits[rowStart + word] else 0L
}
