/*
 * Stores four planes of per-tile byte masks and answers roof, visibility and collision-plane
 * queries by testing single bits in them.
 */
package com.allabex.game.runetek5.scene

class SettingsBits(x: Int, y: Int) {
    @JvmField
    val tileFunctionMasks: Array<Array<ByteArray>> = Array(4) { Array(x) { ByteArray(y) } }

    fun reset() {
        for (z in tileFunctionMasks.indices) {
            // Plane 0's sizes serve every plane, since all four are built x by y.
            for (x in tileFunctionMasks[0].indices) {
                for (y in tileFunctionMasks[0][0].indices) {
                    tileFunctionMasks[z][x][y] = 0
                }
            }
        }
    }

    /**
     * Out-of-range coordinates give false instead of throwing.
     */
    fun areRoofsHidden(x: Int, y: Int): Boolean =
        x >= 0 && y >= 0 && x < tileFunctionMasks[1].size && y < tileFunctionMasks[1][x].size &&
                (tileFunctionMasks[1][x][y].toInt() and 2) != 0

    /**
     * Because && binds tighter than ||, plane-0 bit 2 alone makes a tile visible.
     */
    fun isVisible(collisionPlane: Int, z: Int, x: Int, y: Int) =
        (tileFunctionMasks[0][x][y].toInt() and 2) != 0 ||
                (tileFunctionMasks[z][x][y].toInt() and 0x10) == 0 &&
                this.getCollisionPlane(z, x, y) == collisionPlane

    /**
     * Bit 8 is checked first; e.g. z=2 with plane-1 bit 2 set and bit 8 clear gives 1.
     */
    fun getCollisionPlane(z: Int, x: Int, y: Int): Int = when {
        (tileFunctionMasks[z][x][y].toInt() and 8) != 0 -> 0
        z > 0 && (tileFunctionMasks[1][x][y].toInt() and 2) != 0 -> z - 1
        else -> z
    }
}
