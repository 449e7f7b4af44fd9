/*
 * Six vertical origins: plain top, centre and bottom, HUD container top and bottom, and chatbox
 * top.
 */
package com.allabex.game.runetek5.plugin.api

enum class OverlayOriginY {
	TOP,
	CENTER,
	BOTTOM,
	HUD_CONTAINER_TOP,
	HUD_CONTAINER_BOTTOM,
	CHATBOX_TOP,
}
