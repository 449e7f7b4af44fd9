/*
 * Mutable payload for MENU_ENTRY_ADDED describing the new entry's target kind, scene tile, level,
 * id, widget, slot and item.
 */
package com.allabex.game.runetek5.plugin.api.events

import com.allabex.game.runetek5.plugin.api.MenuTarget

/** * Dispatched when an entry is added to the menu.
 */
public class MenuEntryAdded {
    /**
     * Starts as MenuTarget.TILE until set.
     */
    @JvmField
    public var target: MenuTarget = MenuTarget.TILE

    @JvmField
    public var sceneX: Int = 0

    @JvmField
    public var sceneY: Int = 0

    @JvmField
    public var level: Int = 0

    @JvmField
    public var id: Int = 0

    @JvmField
    public var widgetId: Int = 0

    /**
     * slot and itemId start at -1, while the other numbers start at 0.
     */
    @JvmField
    public var slot: Int = -1

    @JvmField
    public var itemId: Int = -1
}
