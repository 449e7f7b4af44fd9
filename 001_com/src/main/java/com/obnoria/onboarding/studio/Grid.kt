package com.obnoria.onboarding.studio

import kotlin.math.max

/** A regular grid: [columns] cells of [cell]px with [gap]px spacing, scrolled by whole rows. */
data class Grid(
    val area: Box,
    val columns: Int,
    val cell: Float,
    val gap: Float,
    val count: Int,
    val rows: Int,
    val firstRow: Int,
) {
    /**
     * This is count divided by columns, rounded up: 7 items in 3 columns take 3 rows.
     */
    val totalRows: Int get() = if (count == 0) 0 else (count + columns - 1) / columns
    /**
     * The scroll is clamped so that the last page is still full and an empty or short list stays
     * on row 0.
     */
    val maxFirstRow: Int get() = max(0, totalRows - rows)

    /** The cell for [index], or null when it is not on the current page. */
    fun cell(index: Int): Box? {
        if (index !in 0 until count) return null
        // The row is relative to the current page, so rows scrolled past come out negative and are
        // rejected.
        val row = index / columns - firstRow
        if (row !in 0 until rows) return null
        val column = index % columns
        return Box(area.x + column * (cell + gap), area.y + row * (cell + gap), cell, cell)
    }

    /** The index under the point, if any. */
    fun indexAt(px: Float, py: Float): Int? =
        (0 until count).firstOrNull { cell(it)?.contains(px, py) == true }
}
