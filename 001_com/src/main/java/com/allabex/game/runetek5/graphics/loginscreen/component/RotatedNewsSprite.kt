/*
 * Draws a NewsSprite turned about its own centre and advances the angle by the positioning's
 * utAngle after each draw. Rotation speed therefore depends on how often draw is called.
 */
package com.allabex.game.runetek5.graphics.loginscreen.component

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.gametip.component.RotatableSpritePositioning
import com.allabex.game.runetek5.js5.Js5ResourceProvider

internal class RotatedNewsSprite(
    spriteResource: Js5ResourceProvider, spritePositioning: RotatableSpritePositioning
) : NewsSprite(spriteResource, spritePositioning) {
    @JvmField
    var angle = 0
    /**
     * The draw flag is not checked, so the sprite is drawn and the angle advanced on every call.
     */
    override fun draw(draw: Boolean) {
        val horizontalAnchor = spritePositioning.horizontalAnchor
        val x = (horizontalAnchor.calculateDrawX(sprite!!.spriteWidth, Client.GAME_WIDTH)
                + spritePositioning.spriteOffsetX)
        val verticalAnchor = spritePositioning.verticalAnchor
        val y = (verticalAnchor.calculateDrawY(sprite!!.spriteHeight, Client.GAME_HEIGHT)
                + spritePositioning.spriteOffsetY)
        // The centre is the anchored top-left corner plus half the sprite's width and height.
        sprite!!.drawRotatedCenter(
            (x + sprite!!.spriteWidth / 2).toFloat(),
            y + sprite!!.spriteHeight / 2,
            4096,
            angle
        )
        angle =
            (angle + (spritePositioning as RotatableSpritePositioning).utAngle)
    }
}
