package com.allabex.game.runetek5.movement.collision

/**
 * How the world is divided for collision.
 */

/** World units along one side of a tile. */
const val TILE_UNITS = 512

/** Half the world units along one side of a tile. */
const val HALF_TILE_UNITS = 256

/** World units along one side of a collision cell. */
const val CELL_UNITS = 8

/** Collision cells along one side of a tile. */
const val CELLS_PER_TILE = TILE_UNITS / CELL_UNITS

/** Shift from a cell index to the tile holding it. */
const val TILE_CELL_SHIFT = 6  // 64 cells per tile

/**
 * This is 63. It selects a cell's position within its tile and works because CELLS_PER_TILE is a
 * power of two.
 */
const val TILE_CELL_MASK = CELLS_PER_TILE - 1

/** Bits in [Long] — the unit the masks pack cells into. */
const val ROW_BITS = 64

/** Shift from a cell offset to the word holding it. */
const val WORD_SHIFT = 6

/**
 * This is 63. It selects the bit within a word and must stay consistent with WORD_SHIFT, since 1
 * shl 6 = ROW_BITS.
 */
const val WORD_BIT_MASK = ROW_BITS - 1

/** A word with every cell in a row set. */
const val ALL_CELLS = -1L

/**
 * Flooring rather than truncating keeps negative coordinates in the right cell. For example, -0.5
 * falls in cell -1, not cell 0.
 */
fun cellOf(coordinate: Double): Int = Math.floor(coordinate / CELL_UNITS).toInt()

fun tileOf(coordinate: Double): Int = Math.floor(coordinate / TILE_UNITS).toInt()

/** World coordinate of the middle of a tile. */
fun tileCentre(tile: Int): Double = tile * TILE_UNITS + TILE_UNITS / 2.0

/** World coordinate of the middle of a cell. */
fun cellCentre(cell: Int): Double = cell * CELL_UNITS + CELL_UNITS / 2.0

/** World coordinate of a cell edge. */
fun cellEdge(cell: Int): Double = cell * CELL_UNITS.toDouble()

/**
 * The cell holding [coordinate] as an inclusive end: a coordinate lying on a
 * cell's lower edge counts as the cell before it, never going below [firstCell].
 */
fun lastCellOf(coordinate: Double, firstCell: Int): Int {
    // A cell greater than firstCell is always at least firstCell after the step back, so the
    // result never drops below firstCell.
    val cell = cellOf(coordinate)
    return if (cell > firstCell && coordinate == cellEdge(cell)) cell - 1 else cell
}
