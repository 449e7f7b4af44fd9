package com.allabex.game.runetek5.plugin.api.events

import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Viewport

/** One frame of the viewport, to draw overlays on. */
public class ViewportDraw internal constructor(
    @JvmField public val graphics: Graphics,
    @JvmField public val view: Viewport,
)
