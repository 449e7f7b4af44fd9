package com.allabex.game.runetek5.graphics.sprite

/**
 * Interface for sprites that expose their width
 */
interface Sprite {
    /**
     * Get the width of the sprite in pixels
     */
    val spriteWidth: Int
}
