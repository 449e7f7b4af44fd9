/*
 * NPC type data: id, name, indexed actions, size, combat level, visibility, minimap flag and head
 * icon.
 */
package com.allabex.game.runetek5.plugin.api

interface NpcDefinition {
	fun id(): Int

	fun name(): String?

	fun action(index: Int): String?

	fun size(): Int

	fun combatLevel(): Int

	fun isVisible(): Boolean

	fun isOnMinimap(): Boolean

	fun headIcon(): Int
}
