/*
 * Draws one sprite from the sprite provider as a full-screen login background, scaled with its
 * aspect ratio kept and centred. initialize must load the sprite before draw is called.
 */
package com.allabex.game.runetek5.graphics.loginscreen.component

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.gametip.component.TipsSprite
import com.allabex.game.runetek5.graphics.loginscreen.DrawableItem
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import kotlin.math.max

internal class LoginBackgroundSprite(
    @JvmField val spriteResource: Js5ResourceProvider, @JvmField val tipsSprite: TipsSprite
) : DrawableItem {
    /**
     * The native sprite for the login background.
     */
    @JvmField
    var nativeSprite: NativeSprite? = null

    override fun initialize() {
        nativeSprite = NativeSprite.fromJs5(spriteResource, tipsSprite.spriteFileId)
    }

    override fun isCached(): Boolean {
        return spriteResource.isFileCached(tipsSprite.spriteFileId)
    }

    override fun draw(draw: Boolean) {
        if (draw) {
            // The drawing area is never smaller than Client.GAME_WIDTH by Client.GAME_HEIGHT, even
            // when the canvas is smaller.
            val width = max(GameShell.screenCanvasWidth, Client.GAME_WIDTH)
            val height = max(GameShell.screenCanvasHeight, Client.GAME_HEIGHT)
            val scaleWidth = nativeSprite!!.spriteWidth
            val scaleHeight = nativeSprite!!.spriteHeight
            var x = 0
            var drawWidth = width
            // First fits the sprite to the area's width and centres it vertically. For a 1000x600
            // area and an 800x400 sprite, that gives height 500 at y 50.
            var drawLength = width * scaleHeight / scaleWidth
            var y = (height - drawLength) / 2
            // If the width-fitted sprite is too tall, it is fitted to the height and centred
            // horizontally instead: a 400x400 sprite becomes 600x600 at x 200.
            if (drawLength > height) {
                y = 0
                drawLength = height
                drawWidth = height * scaleWidth / scaleHeight
                x = (width - drawWidth) / 2
            }
            nativeSprite!!.drawCircle(x, y, drawWidth, drawLength)
        }
    }
}
