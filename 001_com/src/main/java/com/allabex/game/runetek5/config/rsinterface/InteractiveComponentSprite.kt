/*
 * Describes a sprite's clickable shape as one horizontal span per row.
 */
package com.allabex.game.runetek5.config.rsinterface

class InteractiveComponentSprite(
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val rowWidth: IntArray,
    @JvmField val rowStartX: IntArray,
    @JvmField val surface: ComponentSurface,
    @JvmField val spriteId: Int
) {
    /**
     * Row y spans rowStartX[y] through rowStartX[y]+rowWidth[y] inclusive. For example, start 3
     * and width 4 accept x from 3 to 7.
     */
    fun withinBounds(x: Int, y: Int): Boolean {
        if (y < 0 || y >= rowStartX.size) {
            return false
        }
        return x >= rowStartX[y] && x <= rowStartX[y] + rowWidth[y]
    }
}
