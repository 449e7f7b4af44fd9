package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.Client
import kotlin.jvm.JvmStatic

public object Preferences {
    /**
     * The pending world map click (1 while one waits for the next pulse); it is
     * [Client.menuItemCount], which the 001 menu code reads for the same test.
     */
    @JvmStatic
    public var favoriteWorlds: Int
        get() = Client.menuItemCount
        set(value) {
            // This property has no storage of its own; writing it writes Client.menuItemCount.
            Client.menuItemCount = value
        }
}
