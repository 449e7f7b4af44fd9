/*
 * Seven fixed overlay positions: three top spots, two bottom corners, above-chatbox right and
 * canvas top right.
 */
package com.allabex.game.runetek5.plugin.api

enum class OverlayPosition {
	TOP_LEFT,
	TOP_CENTER,
	TOP_RIGHT,
	BOTTOM_LEFT,
	BOTTOM_RIGHT,
	ABOVE_CHATBOX_RIGHT,
	CANVAS_TOP_RIGHT
}
