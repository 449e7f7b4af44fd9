package com.allabex.game.runetek5.plugin.api.events

/**  * KeyPressed is dispatched when a key is pressed on the client.
 */
public class KeyPressed {
    @JvmField
    public var keyCode: Int = 0

    @JvmField
    public var keyChar: Char = '\u0000'

    @JvmField
    public var modifiers: Int = 0

    @JvmField
    public var consumed: Boolean = false

    /**
     * Only sets the flag; whether the key is then suppressed depends on the dispatcher reading
     * consumed.
     */
    public fun consume() {
        consumed = true
    }
}
