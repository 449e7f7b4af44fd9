package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.plugin.api.ChatLineView

/**
 * Immutable chat line handed to plugins; fields are returned exactly as given.
 */
class PluginChatLine(
	private val id: Int,
	private val type: Int,
	private val name: String?,
	private val message: String?,
	private val clan: String?,
) : ChatLineView {
	override fun id(): Int = id
	override fun type(): Int = type
	override fun name(): String? = name
	override fun message(): String? = message
	override fun clan(): String? = clan
}
