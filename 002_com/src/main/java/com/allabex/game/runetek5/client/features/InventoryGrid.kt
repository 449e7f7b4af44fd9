package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import kotlin.math.min

/**
 * Inventory grid. While you drag a backpack item, this fills every backpack slot with the grid
 * colour, highlights the slot under the mouse, and previews the dragged item there, half
 * transparent, along with the item it would swap with in the dragged item's own slot.
 */
object InventoryGrid : Plugin {

    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        settings.toggle(Config.ENABLED, "Inventory Grid", false)
        settings.toggle(Config.SHOW_ITEM, "Show item", true)
        settings.toggle(Config.SHOW_GRID, "Show grid", true)
        settings.toggle(Config.SHOW_HIGHLIGHT, "Highlight background", true)
        // The step equals one client cycle, so each setting value maps to a whole number of
        // cycles.
        settings.number(Config.DRAG_DELAY, "Drag delay (ms)", 0, 0, MAX_DELAY, CYCLE_MILLIS)
        settings.colour(Config.GRID, "Grid color", GRID_DEFAULT, true)
        settings.colour(Config.HIGHLIGHT, "Highlight color", HIGHLIGHT_DEFAULT, true)
        readSettings(context.config())

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.FRAME_DRAW, frameListener)
        context.registerCommand("inventorygrid", toggle)
    }

    override fun stop() {
        context = null
    }

    /** Re-read the settings, on start and whenever one of ours changes. */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean(Config.ENABLED, false)
        showItem = config.getBoolean(Config.SHOW_ITEM, true)
        showGrid = config.getBoolean(Config.SHOW_GRID, true)
        showHighlight = config.getBoolean(Config.SHOW_HIGHLIGHT, true)
        dragDelay = config.getInt(Config.DRAG_DELAY, 0)
        gridColor = config.getColour(Config.GRID, GRID_DEFAULT)
        highlightColor = config.getColour(Config.HIGHLIGHT, HIGHLIGHT_DEFAULT)
    }

    /** Whether the widget has a slot and is the backpack grid or one of its children. */
    @JvmStatic
    fun isBackpackSlot(widget: Widget): Boolean =
        widget.slot() >= 0 && (widget.id() == BACKPACK_ID || widget.parentId() == BACKPACK_ID)

    /**
     * Whether the item has been pressed for at least the drag delay. The delay is in milliseconds,
     * the pressed duration in client cycles of [CYCLE_MILLIS] each.
     */
    @JvmStatic
    fun delayPassed(pressedCycles: Int) = pressedCycles >= dragDelay / CYCLE_MILLIS

    /** Draw the grid over the backpack slots while a backpack item is being dragged. */
    private fun draw(g: Graphics, client: ClientApi) {
        slotsDrawn = 0
        previewsDrawn = 0
        if (client.gameState() != GameState.LOGGED_IN || !client.isDraggingWidget()) return
        val item = client.draggedWidget() ?: return
        // This only reacts when the drag started on a backpack slot that holds an item.
        if (!isBackpackSlot(item) || item.itemId() < 0) return
        // With a 100 ms delay and CYCLE_MILLIS of 20, the item must be pressed for at least 5
        // cycles. Integer division rounds a 30 ms delay down to 1 cycle.
        if (!delayPassed(client.itemPressedDuration())) return
        val backpack = client.widget(BACKPACK_INTERFACE, BACKPACK_GRID) ?: return
        // This avoids drawing over a backpack that is in the widget tree but hidden this frame.
        if (!backpack.isDrawnThisFrame()) return
        val mouseX = client.mouseX()
        val mouseY = client.mouseY()
        // At most SLOTS cells are drawn, even if the grid has more children.
        for (i in 0 until min(SLOTS, backpack.childCount())) {
            val child = backpack.child(i) ?: continue
            val x = child.screenX()
            val y = child.screenY()
            // The right and bottom edges are exclusive, so the mouse is never under two adjacent
            // slots at once.
            val under = mouseX >= x && mouseY >= y && mouseX < x + child.width() && mouseY < y + child.height()
            if (showItem && under) {
                g.itemIconAlpha(item.itemId(), item.itemQuantity(), x, y, PREVIEW_ALPHA)
                // The swap preview is drawn in the dragged item's own slot, and only when the
                // target slot holds an item and is not the dragged slot itself.
                if (child.itemId() >= 0 && child.slot() != item.slot()) {
                    g.itemIconAlpha(child.itemId(), child.itemQuantity(), item.screenX(), item.screenY(), PREVIEW_ALPHA)
                }
                previewsDrawn++
            }
            when {
                showHighlight && under -> { g.fillRect(x, y, child.width(), child.height(), highlightColor); slotsDrawn++ }
                showGrid -> { g.fillRect(x, y, child.width(), child.height(), gridColor); slotsDrawn++ }
            }
        }
    }

    /** Slot cells drawn in the last frame. */
    @JvmField var slotsDrawn = 0
    /** Item previews drawn in the last frame. */
    @JvmField var previewsDrawn = 0

    private var context: PluginContext? = null

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "inventorygrid",
        name = "Inventory Grid",
        version = "1",
        apiVersion = 40,
        description = "Shows a grid over the backpack while you drag an item, and where it would go.",
        author = "Example Author"
    )

    private val frameListener = EventListener<FrameDraw> { event ->
        if (enabled) context?.client()?.let { draw(event.graphics, it) }
    }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.config()?.let(::readSettings)
    }

    private val toggle = CommandHandler { _, _ ->
        showGrid = !showGrid
        context?.config()?.setBoolean(Config.SHOW_GRID, showGrid)
        context?.config()?.save()
        context?.client()?.consolePrint(if (showGrid) "Inventory grid on." else "Inventory grid off.")
    }

    @JvmField var enabled = false
    @JvmField var showItem = true
    @JvmField var showGrid = true
    @JvmField var showHighlight = true
    @JvmField var dragDelay = 0
    @JvmField var gridColor = GRID_DEFAULT
    @JvmField var highlightColor = HIGHLIGHT_DEFAULT

    /** The backpack: the interface, the grid inside it, the grid's packed widget id, and its slot count. */
    const val BACKPACK_INTERFACE = 149
    const val BACKPACK_GRID = 0
    /**
     * The packed id puts the interface in the high 16 bits: 149 shl 16 or 0 = 9764864.
     */
    private const val BACKPACK_ID = BACKPACK_INTERFACE shl 16 or BACKPACK_GRID
    const val SLOTS = 28

    /** Milliseconds per client cycle, and the alpha the previews are drawn at. */
    const val CYCLE_MILLIS = 20
    const val PREVIEW_ALPHA = 128

    /** Setting keys. */
    object Config {
        const val ENABLED = "enabled"
        const val SHOW_ITEM = "showItem"
        const val SHOW_GRID = "showGrid"
        const val SHOW_HIGHLIGHT = "showHighlight"
        const val DRAG_DELAY = "dragDelay"
        const val GRID = "gridColor"
        const val HIGHLIGHT = "highlightColor"
    }

    /** Faint white for the grid, and faint green for the highlighted slot. */
    private const val GRID_DEFAULT = 0x2dffffff
    private const val HIGHLIGHT_DEFAULT = 0x2d00ff00

    /** Upper bound of the drag delay setting, in milliseconds. */
    private const val MAX_DELAY = 600
}
