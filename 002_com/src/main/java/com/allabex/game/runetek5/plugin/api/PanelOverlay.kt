/*
 * Holds an overlay's placement, sizing, drag options and menu entries as public fields and leaves
 * the drawing to subclasses. The Overlay draw method is an empty final override, so subclass
 * drawing happens only in render, which returns the drawn size or null. Menu entries build up
 * through addMenuEntry and are read back through menuEntries. The on* hooks do nothing unless
 * overridden.
 */
package com.allabex.game.runetek5.plugin.api

/**
 * An overlay that the plugin draws itself through [render], with its position,
 * sizing and menu entries held here.
 */
abstract class PanelOverlay(@JvmField val name: String) : Overlay {
    @JvmField var position: OverlayPosition = OverlayPosition.TOP_LEFT
    @JvmField var priority = PRIORITY_DEFAULT
    @JvmField var movable = true
    @JvmField var snappable = true
    @JvmField var resettable = true
    @JvmField var resizable = false
    @JvmField var minimumSize = 32
    @JvmField var dragTargetable = false
    @JvmField var preferredPosition: OverlayPosition? = null
    @JvmField var hasPreferredLocation = false
    @JvmField var preferredX = 0
    @JvmField var preferredY = 0
    @JvmField var preferredWidth = 0
    @JvmField var preferredHeight = 0
    @JvmField var origin: OverlayOrigin = OverlayOrigin.AUTO
    @JvmField var originX: OverlayOriginX = OverlayOriginX.LEFT
    @JvmField var originY: OverlayOriginY = OverlayOriginY.TOP
    @JvmField var boundsX = 0
    @JvmField var boundsY = 0
    @JvmField var boundsWidth = 0
    @JvmField var boundsHeight = 0
    /**
     * Starts at the same default tint as PanelComponent's background.
     */
    @JvmField var backgroundColour = STANDARD_BACKGROUND

    private val menuEntries = ArrayList<OverlayMenuEntry>()

    /**
     * Final and empty, so subclasses cannot draw here and must use render.
     */
    final override fun draw(g: Graphics, view: Viewport) {}

    /** Renders the overlay, returning its size or null. */
    abstract fun render(g: Graphics, view: Viewport): Size?

    fun addMenuEntry(option: String, target: String, action: Task) {
        menuEntries.add(OverlayMenuEntry(option, target, action))
    }

    /**
     * Returns the backing list itself, so entries added later also appear in a list obtained
     * earlier.
     */
    open fun menuEntries(): List<OverlayMenuEntry> = menuEntries

    open fun onMoved() {}

    open fun onReset() {}

    open fun onMouseOver() {}

    /** Handle another overlay being dropped on this one. Return true if accepted. */
    open fun onDrag(source: PanelOverlay): Boolean = false

    companion object {
        const val PRIORITY_LOW: Float = 0.0f
        const val PRIORITY_DEFAULT: Float = 0.25f
        const val PRIORITY_MED: Float = 0.5f
        const val PRIORITY_HIGH: Float = 0.75f
        const val PRIORITY_HIGHEST: Float = 1.0f
        const val STANDARD_BACKGROUND: Int = -0x63b9c2ce
    }
}
