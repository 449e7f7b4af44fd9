package com.allabex.game.runetek5.plugin.api

interface MenuEntry {
	/** The action word: "Walk here", "Attack", "Take", "Examine", etc. */
	fun option(): String?

	/** The target coloured name e.g. "Lumbridge cow (level-2)", "<col=ff9b00>Iron sword</col>". Blank for "Cancel". */
	fun target(): String?

	fun clickType(): Int

	/** The per-entry secondary argument sent with the action. */
	fun param1(): Int

	/** The per-entry auxiliary argument sent with the action. */
	fun param0(): Int

	/**
	 * Item id for item entries.
	 */
	fun itemId(): Int

	/** The uid of the entity for this menu entry. */
	fun entityUid(): Long
}
