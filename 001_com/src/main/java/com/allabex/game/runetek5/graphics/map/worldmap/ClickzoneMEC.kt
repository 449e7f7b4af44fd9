/*
 * Holds two axis-aligned hit boxes, one for a map icon's sprite and one for its text, and tests
 * whether a mouse point falls inside either.
 */
package com.allabex.game.runetek5.graphics.map.worldmap

import com.allabex.game.runetek5.cache.node.Node

class ClickzoneMEC(@JvmField val category: WorldMapCategory) : Node<ClickzoneMEC>() {
    /**
     * Bounds start inverted, with the minimum at Int.MAX_VALUE and the maximum at Int.MIN_VALUE,
     * so each range is empty and no point hits until the bounds are set.
     */
    @JvmField var spriteLeft: Int = 2147483647
    @JvmField var spriteRight: Int = -2147483648
    @JvmField var spriteBottom: Int = 2147483647
    @JvmField var spriteTop: Int = -2147483648
    @JvmField var textLeft: Int = 2147483647
    @JvmField var textRight: Int = -2147483648
    @JvmField var textBottom: Int = 2147483647
    @JvmField var textTop: Int = -2147483648

    fun mouseWithin(mouseX: Int, mouseY: Int): Boolean {
        return (mouseX in spriteLeft..spriteRight && mouseY in spriteBottom..spriteTop) ||
            (mouseX in textLeft..textRight && mouseY in textBottom..textTop)
    }

    /** The text box's top edge, under its other name. */
    var rectY2: Int
        get() = textTop
        set(value) {
            textTop = value
        }

    /** [mouseWithin] with the vertical position first. */
    fun contains(y: Int, x: Int): Boolean = mouseWithin(x, y)
}
