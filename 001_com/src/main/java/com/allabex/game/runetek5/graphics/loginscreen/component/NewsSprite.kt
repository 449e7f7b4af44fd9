/*
 * Draws one sprite, loaded by initialize from the sprite provider, at a position worked out from
 * its horizontal and vertical anchors plus offsets. RotatedNewsSprite reuses the loaded sprite and
 * the positioning.
 */
package com.allabex.game.runetek5.graphics.loginscreen.component

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.gametip.component.SpritePositioning
import com.allabex.game.runetek5.graphics.loginscreen.DrawableItem
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.js5.Js5ResourceProvider

internal open class NewsSprite(
    @JvmField val spriteResource: Js5ResourceProvider,
    @JvmField val spritePositioning: SpritePositioning
) : DrawableItem {

    /**
     * Null until initialize runs. draw dereferences it with !!, so drawing before then throws.
     */
    @JvmField
    protected var sprite: NativeSprite? = null

    override fun isCached(): Boolean {
        return spriteResource.isFileCached(spritePositioning.spriteId)
    }

    override fun initialize() {
        sprite = NativeSprite.fromJs5(spriteResource, spritePositioning.spriteId)
    }

    override fun draw(draw: Boolean) {
        if (draw) {
            val horizontalAnchor = spritePositioning.horizontalAnchor
            // The anchors place the sprite against the fixed game width and height, not the canvas
            // size, and the configured offsets are added afterwards.
            val x = (horizontalAnchor.calculateDrawX(sprite!!.spriteWidth, Client.GAME_WIDTH)
                    + spritePositioning.spriteOffsetX)
            val verticalAnchor = spritePositioning.verticalAnchor
            val y = verticalAnchor.calculateDrawY(sprite!!.spriteHeight, Client.GAME_HEIGHT) + spritePositioning.spriteOffsetY
            sprite!!.draw(x, y)
        }
    }
}
