package com.allabex.game.runetek5.config.material.texture

import kotlin.jvm.JvmField

/**
 * The rows a colour texture operation has produced, as red, green and blue arrays per row. Holds
 * at most [capacity] rows of a [height] row image; when full the least recently used row is reused.
 * [dirty] tells whether the row returned by the last [get] must be (re)computed.
 */
class ColorImageCache(private val capacity: Int, private val height: Int, private val width: Int) {
    @JvmField
    var dirty: Boolean = false

    /**
     * The third argument gives access order, so keys.first() is always the least recently read
     * row.
     */
    private var rows: LinkedHashMap<Int, Array<IntArray?>>? = LinkedHashMap(16, 0.75f, true)

    operator fun get(row: Int): Array<IntArray?>? {
        val cached = rows!![row]
        if (cached != null) {
            dirty = false
            return cached
        }
        dirty = true
        // Rows are only reused when the cache holds fewer rows than the image; a full-image cache
        // only grows. A capacity of 0 still keeps one row. Example: with capacity 4 and height
        // 128, a fifth new row takes the arrays of the least recently read row, with its old
        // contents still in them.
        val entry: Array<IntArray?> = if (rows!!.size >= maxOf(capacity, 1) && capacity < height) {
            val eldest = rows!!.keys.first()
            rows!!.remove(eldest)!!
        } else {
            arrayOf(IntArray(width), IntArray(width), IntArray(width))
        }
        rows!![row] = entry
        return entry
    }

    /**
     * Every row of the image, for operations that draw the whole image at once; only for a cache
     * that holds all rows. The rows count as computed afterwards.
     */
    val allPalettes: Array<Array<IntArray?>?>?
        get() {
            check(capacity >= height) { "Can only retrieve a full image cache" }
            val all = arrayOfNulls<Array<IntArray?>>(height)
            for (row in 0 until height) {
                all[row] = rows!!.getOrPut(row) { arrayOf(IntArray(width), IntArray(width), IntArray(width)) }
            }
            return all
        }

    fun reset() {
        rows?.clear()
        // After reset, get and allPalettes fail on rows!!, so a new cache must be made.
        rows = null
    }
}
