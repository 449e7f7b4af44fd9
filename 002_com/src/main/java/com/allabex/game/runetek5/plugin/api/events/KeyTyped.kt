package com.allabex.game.runetek5.plugin.api.events

/**  * KeyTyped is dispatched when a key is typed on the client.
 */
public class KeyTyped {
    /**
     * Carries both keyCode and keyChar, so listeners may rely on either one.
     */
    @JvmField
    public var keyCode: Int = 0

    @JvmField
    public var keyChar: Char = '\u0000'

    @JvmField
    public var modifiers: Int = 0

    @JvmField
    public var consumed: Boolean = false

    public fun consume() {
        consumed = true
    }
}
