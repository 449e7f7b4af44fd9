/*
 * Answers grass queries for one fixed world rectangle: tiles inside it get density code 204
 * instead of the full 255.
 */
package com.allabex.game.runetek5.graphics.modern.grass

object FaladorGrass {
    private const val WEST: Int = 2940
    private const val EAST: Int = 3065
    private const val SOUTH: Int = 3310
    private const val NORTH: Int = 3395

    const val DENSITY: Float = 0.8f
    const val FULL_DENSITY_CODE: Int = 255

    private const val STANDARD_SIZE = 128

    fun contains(worldX: Int, worldY: Int): Boolean =
        worldX >= WEST && worldX < EAST + 1 && worldY >= SOUTH && worldY < NORTH + 1

    fun densityCode(worldX: Int, worldY: Int): Int =
        if (contains(worldX, worldY)) 204 else FULL_DENSITY_CODE

    /**
     * Above 128 the height shrinks in proportion, e.g. height 64 at resizeY 256 gives 32, and it
     * never drops below 1.
     */
    fun plainHeight(height: Int, resizeY: Int): Int =
        if (resizeY > STANDARD_SIZE) maxOf(1, (height * STANDARD_SIZE) / resizeY) else height
}
