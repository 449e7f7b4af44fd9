package com.allabex.game.runetek5.plugin.api

/**
 * A child component of a [PanelComponent].
 */
interface PanelChild {
	/**
	 * Draws at x, y within the preferred bounds and writes its resulting size into out.
	 */
	fun render(g: Graphics, x: Int, y: Int, preferredWidth: Int, preferredHeight: Int, out: Size)
}
