package com.allabex.game.runetek5.graphics

import com.allabex.game.runetek5.client.menu.MiniMenu

/**
 * Empties the mini menu's entries.
 */
object MiniMenuReset {
    @JvmStatic
    fun resetEntries() {
        // Only delegates; MiniMenu holds the entries.
        MiniMenu.resetEntries()
    }
}
