/*
 * Contract for one element of a game tip.
 */
package com.allabex.game.runetek5.graphics.loginscreen

interface DrawableItem {
    fun isCached(): Boolean
    fun draw(draw: Boolean)
    fun initialize()
}
