package com.allabex.game.runetek5.plugin.api.events

/**  * KeyReleased is dispatched when a key is released on the client.
 */
public class KeyReleased {
    /**
     * Unlike the pressed and typed events, this has no keyChar and no consume, so a release cannot
     * be consumed.
     */
    @JvmField
    public var keyCode: Int = 0

    @JvmField
    public var modifiers: Int = 0
}
