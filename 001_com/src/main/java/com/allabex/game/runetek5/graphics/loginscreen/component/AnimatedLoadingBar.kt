/*
 * Loading bar whose fill is a sprite tiled horizontally and shifted over time so that it scrolls.
 */
package com.allabex.game.runetek5.graphics.loginscreen.component

import com.allabex.game.runetek5.config.gametip.component.AnimatedLoadingBarElement
import com.allabex.game.runetek5.graphics.loginscreen.LegacyAssetLoadingScreen
import com.allabex.game.runetek5.js5.Js5ResourceProvider

public class AnimatedLoadingBar(
  spriteResource: Js5ResourceProvider,
  fontResource: Js5ResourceProvider,
  loadingBarElement: AnimatedLoadingBarElement
) : LoadingBar(spriteResource, fontResource, loadingBarElement) {
    override fun drawFillArea(x: Int, y: Int, width: Int, height: Int) {
        val candyWidth = fillSprite!!.spriteWidth
        // Offset cycles within one sprite width; e.g. scrollSpeed 5, cycle 40, sprite width 16
        // gives 5*40/10 % 16 = 4.
        val horizontalOffset = (anchoredElement as AnimatedLoadingBarElement).scrollSpeed * LegacyAssetLoadingScreen.getCandyBarCycle() / 10 % candyWidth
        // Starting candyWidth - offset to the left of x and widening by the same amount makes the
        // tiled strip end exactly at x + width.
        fillSprite!!.drawTiled(horizontalOffset + (x - candyWidth), y, candyWidth + width - horizontalOffset, height)
    }
}
