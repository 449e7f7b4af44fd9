package com.allabex.game.runetek5.plugin.api

/**
 * A chat command handler.
 */
fun interface CommandHandler {
    /** Runs the command with its [args]. */
    fun run(command: String, args: Array<String>)
}
