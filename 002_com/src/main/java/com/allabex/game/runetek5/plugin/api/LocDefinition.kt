/*
 * Read-only view of a loc type: id, name, indexed actions, footprint size, members flag and map
 * icon.
 */
package com.allabex.game.runetek5.plugin.api

interface LocDefinition {
	fun id(): Int

	fun name(): String?

	fun action(index: Int): String?

	fun sizeX(): Int

	fun sizeY(): Int

	fun isMembers(): Boolean

	fun mapIconId(): Int
}
