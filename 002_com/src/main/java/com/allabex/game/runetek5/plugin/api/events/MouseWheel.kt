package com.allabex.game.runetek5.plugin.api.events

/**  * MouseWheel is dispatched when the client input manager receives a mouse wheel event.
 */
public class MouseWheel {
    /**
     * The sign of the rotation gives the scroll direction.
     */
    @JvmField
    public var rotation: Int = 0

    @JvmField
    public var consumed: Boolean = false

    public fun consume() {
        consumed = true
    }
}
