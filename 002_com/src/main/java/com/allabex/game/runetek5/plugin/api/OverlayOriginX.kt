/*
 * Eight horizontal origins: plain left, centre and right, their HUD container forms, and the two
 * chatbox sides.
 */
package com.allabex.game.runetek5.plugin.api

enum class OverlayOriginX {
	LEFT,
	CENTER,
	RIGHT,
	HUD_CONTAINER_LEFT,
	HUD_CONTAINER_CENTER,
	HUD_CONTAINER_RIGHT,
	CHATBOX_LEFT,
	CHATBOX_RIGHT
}
