package com.allabex.game.runetek5.plugin.api

/**
 * The kind of thing a plugin-added menu entry's action fires on.
 */
class MenuTarget private constructor(@JvmField val kind: Int, @JvmField val name: String) {
	override fun toString(): String = name

	companion object {
		/**
		 * Each kind value must equal its index in ALL, because ofKind looks targets up by
		 * position.
		 */
		@JvmField val TILE = MenuTarget(0, "tile")
		@JvmField val NPC = MenuTarget(1, "npc")
		@JvmField val PLAYER = MenuTarget(2, "player")
		@JvmField val GROUND_ITEM = MenuTarget(3, "ground item")
		@JvmField val LOC = MenuTarget(4, "loc")
		@JvmField val WIDGET = MenuTarget(5, "widget")
		@JvmField val WORLD_MAP = MenuTarget(6, "world map")
		@JvmField val MINIMAP = MenuTarget(7, "minimap")
		@JvmField val ALL = arrayOf(TILE, NPC, PLAYER, GROUND_ITEM, LOC, WIDGET, WORLD_MAP, MINIMAP)

		/** The target for [kind], or [TILE] when it is out of range. */
		@JvmStatic
		fun ofKind(kind: Int): MenuTarget = if (kind in 0 until ALL.size) ALL[kind] else TILE
	}
}
