package com.allabex.game.runetek5.sound.footsteps

/** Loads the bank for a folder. */
fun interface BankLoader {
    /**
     * Called once per folder name; the returned bank names that folder.
     */
    fun load(folder: String): Bank
}
