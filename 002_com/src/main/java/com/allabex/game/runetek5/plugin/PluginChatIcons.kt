package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import kotlin.math.min

// Plugin chat-icon indices continue after the game's own name icons.
object PluginChatIcons {
	private const val MAX_ICONS = 1024

	private val images = ArrayList<PluginImage>()
	/**
	 * -1 until the game's icons load; add refuses images before then.
	 */
	private var gameIcons = -1

	@JvmStatic
	fun loaded() {
		val sprites = StaticMedia.nameIconSprites ?: return
		gameIcons = sprites.size
		extend()
	}

	@JvmStatic
	fun add(image: PluginImage): Int {
		if (gameIcons < 0) {
			return -1
		}
		if (StaticMedia.nameIconSprites == null) {
			return -1
		}
		if (images.size >= MAX_ICONS) {
			return -1
		}
		images.add(image)
		extend()
		// Let the game pick up the extended icon set.
		StaticMedia.nameIconSprites?.let { StaticMedia.initializeChatIcons(it) }
		// Index of the new icon: it follows the game's icons and earlier plugin images.
		return gameIcons + images.size - 1
	}

	// Rebuilds the name icon sprites as the game's icons followed by the
	// plugin images.
	private fun extend() {
		val current = StaticMedia.nameIconSprites ?: return
		val icons = arrayOfNulls<NativeSprite>(gameIcons + images.size)
		// Copy only the game's own icons, dropping plugin icons from an earlier extend before they
		// are re-added.
		current.copyInto(icons, 0, 0, min(gameIcons, current.size))
		for (i in images.indices) {
			icons[gameIcons + i] = images[i].sprite()
		}
		StaticMedia.nameIconSprites = icons as Array<NativeSprite>
	}
}
