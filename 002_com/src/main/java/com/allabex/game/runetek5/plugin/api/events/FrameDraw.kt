package com.allabex.game.runetek5.plugin.api.events

import com.allabex.game.runetek5.plugin.api.Graphics

/** * FrameDraw is dispatched when the client frame is to be drawn.  */
public class FrameDraw(
    @JvmField
    public val graphics: Graphics,
) {

    /**
     * Width and height start at 0 and are set after construction, unlike graphics, which is fixed
     * at creation.
     */
    @JvmField
    public var width: Int = 0

    @JvmField
    public var height: Int = 0
}
