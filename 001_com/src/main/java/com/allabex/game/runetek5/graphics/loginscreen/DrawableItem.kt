package com.allabex.game.runetek5.graphics.loginscreen

/**
 * One element of a tip screen.
 */
interface DrawableItem {
    val isCached: Boolean
    fun draw(draw: Boolean)
    fun initialize()
}
