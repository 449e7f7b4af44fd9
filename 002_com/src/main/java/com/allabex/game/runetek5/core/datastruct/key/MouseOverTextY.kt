package com.allabex.game.runetek5.core.datastruct.key

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/** The mouse-over text of the interface under the mouse this frame (cleared before each interface draw). */
object MouseOverTextY {
    @JvmField
    var componentHash: Int = -1

    @JvmField
    var text: String? = null

    @JvmField
    var colour: Int = -1

    /**
     * Overwrites all three fields together, so the last call in a frame wins; -1 and null mean
     * nothing is set.
     */
    @JvmStatic
    fun setMouseOverText(componentHash: Int, text: String?, colour: Int) {
        this.componentHash = componentHash
        this.text = text
        this.colour = colour
    }
}
