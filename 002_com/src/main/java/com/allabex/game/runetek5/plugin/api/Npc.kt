/*
 * An Actor that also exposes its type id, name, combat level, index, head icon and a nullable
 * definition.
 */
package com.allabex.game.runetek5.plugin.api

interface Npc : Actor {
	fun typeId(): Int

	fun name(): String?

	fun combatLevel(): Int

	fun index(): Int

	fun headIcon(): Int

	fun type(): NpcDefinition?
}
