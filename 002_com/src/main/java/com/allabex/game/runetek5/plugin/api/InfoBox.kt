/*
 * Abstract base for info box panel entries: subclasses supply text and colour, while callers set
 * the display fields and register right-click entries, which menuEntries() then returns.
 */
package com.allabex.game.runetek5.plugin.api

/** a box in the info box panel. */
abstract class InfoBox(@JvmField val name: String) {
    @JvmField
    var spriteId: Int = -1

    /** host-provided image. */
    @JvmField
    var image: Image? = null

    @JvmField
    var itemId: Int = -1

    @JvmField
    var tooltip: String? = null

    @JvmField
    var priority: InfoBoxPriority = InfoBoxPriority.NONE

    /**
     * Filled only by addMenuEntry; the default menuEntries() returns this list itself, not a copy.
     */
    private val menuEntries = ArrayList<OverlayMenuEntry>()

    abstract fun text(): String?

    abstract fun textColour(): Int

    open fun render(): Boolean = true

    open fun cull(): Boolean = false

    /**
     * Returns the tooltip field unless a subclass overrides it.
     */
    open fun tooltip(): String? = tooltip

    /** adds a right-click entry to the box. */
    fun addMenuEntry(option: String, target: String, action: Task) {
        menuEntries.add(OverlayMenuEntry(option, target, action))
    }

    open fun menuEntries(): List<OverlayMenuEntry> = menuEntries
}
