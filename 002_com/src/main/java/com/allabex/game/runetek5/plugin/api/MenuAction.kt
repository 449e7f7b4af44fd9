package com.allabex.game.runetek5.plugin.api

/**
 * What happens when the player clicks a plugin-added menu entry.
 */
fun interface MenuAction {
	/**
	 * Receives the target kind plus the scene coordinates and id of the clicked entry.
	 */
	fun clicked(target: MenuTarget, sceneX: Int, sceneY: Int, id: Int)
}
