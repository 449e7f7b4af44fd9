package com.allabex.game.runetek5.plugin.api.events

/** * ConsoleCommand is dispatched when the client console command is executed.*/
public class ConsoleCommand {
    /**
     * Defaults to empty rather than null, so listeners can read it without a null check.
     */
    @JvmField
    public var line: String = ""

    @JvmField
    public var consumed: Boolean = false

    /**
     * Setting the flag cannot be undone here, but the public field can still be written directly.
     */
    public fun consume() {
        consumed = true
    }
}
