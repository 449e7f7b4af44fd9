/*
 * Draws a login-screen loading bar whose filled part is a tiled sprite clipped to the current
 * progress. drawOutline frames the bar with two rectangle outlines, and drawBackground tiles
 * fillTileSprite over the full width but clips it to the loaded span. initialize loads that sprite
 * and must run before drawBackground, which dereferences it with !!.
 */
package com.allabex.game.runetek5.graphics.loginscreen.component

import com.allabex.game.runetek5.config.gametip.component.SpriteLoadingBarElement
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.rendering.Renderers

class SpriteLoadingBar(spriteResource: Js5ResourceProvider, fontResource: Js5ResourceProvider,
        element: SpriteLoadingBarElement) : AbstractLoadingBar(spriteResource, fontResource, element) {

    @JvmField
    var fillTileSprite: NativeSprite? = null

    override fun drawOutline(draw: Boolean, x: Int, y: Int) {
        val toolkit = Renderers.activeToolkit!!

        // The outer frame reaches 2 pixels past each side and is 2 pixels taller than the bar,
        // drawn in the element's background color.
        val outlineWidth = anchoredElement.width + 4
        val outlineHeight = anchoredElement.height + 2

        toolkit.drawRectangleOutline(
                x - 2,
                y,
                outlineWidth,
                outlineHeight,
                (anchoredElement as SpriteLoadingBarElement).backgroundColor,
                0)

        // A second outline in color 0 sits one pixel inside the outer frame.
        Renderers.activeToolkit!!.drawRectangleOutline(
                x - 1,
                y + 1,
                anchoredElement.width + 2,
                anchoredElement.height,
                0,
                0)
    }

    /**
     * Draws the filled portion of the loading bar.
     *
     * @param x the x position.
     * @param y The y position.
     */
    override fun drawBackground(x: Int, y: Int) {
        // Progress is scaled by width over 10000: a value of 5000 on a 200-pixel bar fills 100
        // pixels, and 10000 fills the whole width.
        val loadPercentage = (loadPercentDecimalFullout() * anchoredElement.width) / 10000
        val clipping = IntArray(4)
        // The current clip is saved here and restored after tiling, so only the sprite draw is
        // limited to the filled span.
        Renderers.activeToolkit!!.getClipping(clipping)
        Renderers.activeToolkit!!.setClipping(x, y + 2, x + loadPercentage, y + anchoredElement.height)
        fillTileSprite!!.drawTiled(x, y + 2, anchoredElement.width, anchoredElement.height)
        Renderers.activeToolkit!!.setClipping(clipping[0], clipping[1], clipping[2], clipping[3])
    }

    override fun initialize() {
        super.initialize()

        fillTileSprite = NativeSprite.fromJs5(spriteResource, (anchoredElement as SpriteLoadingBarElement).spriteFileId)
    }

    /**
     * Ready only when the base resources and the fill sprite file are both cached.
     */
    override fun isCached(): Boolean {
        if (!super.isCached()) {
            return false
        } else if (!spriteResource.isFileCached((anchoredElement as SpriteLoadingBarElement).spriteFileId)) {
            return false
        }

        // Base resources and the fill sprite are both cached
        return true
    }
}
