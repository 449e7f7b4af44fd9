package com.allabex.game.runetek5.client.features

/** One edit that can be undone and redone. */
interface BotNavEdit {
    /**
     * Each edit is expected to be applied once before undo, and undo and redo to alternate.
     */
    fun undo()
    fun redo()
}
