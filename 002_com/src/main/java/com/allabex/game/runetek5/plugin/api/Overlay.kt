package com.allabex.game.runetek5.plugin.api

/**
 * Something drawn on top of the game. [draw] is called with the game's [Graphics] context and the viewport
 * it should fit inside.
 */
fun interface Overlay {
	/**
	 * Draws within the bounds of view.
	 */
	fun draw(g: Graphics, view: Viewport)
}
