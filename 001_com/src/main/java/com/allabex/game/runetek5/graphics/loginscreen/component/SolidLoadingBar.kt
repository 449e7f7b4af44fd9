/*
 * Draws a loading bar from plain rectangles: a part in fillColor sized by load progress, the
 * remainder in colour 0, and two outlines, the outer one in outlineColor.
 */
package com.allabex.game.runetek5.graphics.loginscreen.component

import com.allabex.game.runetek5.config.gametip.component.ColorLoadingBarElement
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.rendering.Renderers

internal class SolidLoadingBar(
    spriteResource: Js5ResourceProvider,
    fontResource: Js5ResourceProvider,
    anchoredElement: ColorLoadingBarElement
) : AbstractLoadingBar(spriteResource, fontResource, anchoredElement) {

    override fun drawBackground(x: Int, y: Int) {
        // A value of 10000 means the full width. An element 200 wide at 2500 gets 50 filled pixels
        // and 150 pixels in colour 0.
        val width = loadPercentDecimalFullout() * anchoredElement.width / 10000
        Renderers.activeToolkit!!.drawFilledRectangle(
            x,
            y + 2,
            width,
            anchoredElement.height - 2,
            (anchoredElement as ColorLoadingBarElement).fillColor,
            0
        )
        Renderers.activeToolkit!!.drawFilledRectangle(
            width + x,
            y + 2,
            anchoredElement.width - width,
            anchoredElement.height - 2,
            0,
            0
        )
    }

    /**
     * The draw flag is ignored, so both outlines are drawn on every call. The outer outline starts
     * 2 pixels left of the bar and the inner one 1 pixel left.
     */
    override fun drawOutline(draw: Boolean, x: Int, y: Int) {
        Renderers.activeToolkit!!.drawRectangleOutline(
            x - 2,
            y,
            anchoredElement.width + 4,
            anchoredElement.height + 2,
            (anchoredElement as ColorLoadingBarElement).outlineColor,
            0
        )
        Renderers.activeToolkit!!.drawRectangleOutline(
            x - 1, y + 1, anchoredElement.width + 2, anchoredElement.height, 0, 0
        )
    }
}
