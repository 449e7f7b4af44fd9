/*
 * Five overlay origin choices: automatic, manual, side panel, chatbox and minimap.
 */
package com.allabex.game.runetek5.plugin.api

enum class OverlayOrigin {
	AUTO,
	MANUAL,
	SIDEPANEL,
	CHATBOX,
	MINIMAP
}
