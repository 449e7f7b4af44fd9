package com.allabex.game.runetek5.js5

import com.allabex.game.runetek5.graphics.sprite.SpriteType

/** The background sprite of the message box, loaded from the sprite archive on first use. */
object MessageBoxBackgroundSprite {
    /**
     * This stays null until the sprite is loaded, so readers must allow for null.
     */
    @JvmField
    var backgroundSprite: SpriteType? = null
}
