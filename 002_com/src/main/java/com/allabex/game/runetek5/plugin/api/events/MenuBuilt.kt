package com.allabex.game.runetek5.plugin.api.events

/**  * Dispatched when the menu has been fully built, and displays
 *  * the final amount of entries
 */
public class MenuBuilt {
    /**
     * Starts at 0, so a menu with no entries and an unset count look the same.
     */
    @JvmField
    public var entryCount: Int = 0
}
