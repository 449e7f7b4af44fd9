package com.allabex.game.runetek5.plugin.api.events

import com.allabex.game.runetek5.plugin.api.Graphics

/** * MinimapDraw is dispatched when the minimap is drawn. */
public class MinimapDraw(
    @JvmField
    public val graphics: Graphics,
) {
    /**
     * The drawing bounds start at 0 and are filled in after construction.
     */
    @JvmField
    public var x: Int = 0

    @JvmField
    public var y: Int = 0

    @JvmField
    public var width: Int = 0

    @JvmField
    public var height: Int = 0
}
