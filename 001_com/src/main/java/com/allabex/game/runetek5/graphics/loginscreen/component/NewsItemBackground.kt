/*
 * Fills the whole canvas with the tip background's colour when draw is true.
 */
package com.allabex.game.runetek5.graphics.loginscreen.component

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.gametip.component.TipsBackground
import com.allabex.game.runetek5.graphics.loginscreen.DrawableItem
import com.allabex.game.runetek5.rendering.Renderers

internal class NewsItemBackground(
    @JvmField val background: TipsBackground
) : DrawableItem {
    override fun draw(draw: Boolean) {
        if (draw) {
            Renderers.activeToolkit!!.drawFilledRectangle(
                0,
                0,
                GameShell.screenCanvasWidth,
                GameShell.screenCanvasHeight,
                background.color,
                0
            )
        }
    }

    /**
     * Nothing is loaded from a resource provider, so it always reports ready and initialize has
     * nothing to do.
     */
    override fun isCached(): Boolean {
        return true
    }

    override fun initialize() {
        // do nothing
    }
}
