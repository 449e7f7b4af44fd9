package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.InterfaceVisitor
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.SettingsSchema
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.ItemContainerChanged
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import com.allabex.game.runetek5.plugin.api.events.VarpChanged

import java.util.HashMap

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.max

/**
 * Organises the open bank by drawing a box over each slot whose item matches one or
 * more active categories ([BankCategories]). A slot can match several categories — its
 * box is then split into one segment per colour. Detection is done on the item's name
 * by [BankOrganizerMatcher].
 *
 * While the cleanup ([BankCleanupRules]) is active, an item listed there is also marked
 * with the keep colour when any of its quests is not completed yet, or with the discard
 * colour when all of them are.
 *
 * Settings are re-read whenever this plugin's settings change. Every category can be
 * toggled on or off and excluded for specific items; the cleanup can be recoloured and
 * enabled on its own.
 */
object BankOrganizer : Plugin {
    private var context: PluginContext? = null

    override fun start(context: PluginContext) {
        this.context = context
        declareSettings(context.settings())
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.ITEM_CONTAINER_CHANGED, containerListener)
        context.events().subscribe(Events.FRAME_DRAW, frameListener)
        context.events().subscribe(Events.VARP_CHANGED, varpListener)
        context.registerCommand("bankorganizer", toggle)
        // An initial build, so a bank that is already open is coloured without waiting for a
        // change event.
        mark(context.client())
    }

    override fun stop() {
        context = null
        // Dropping context makes every listener and the toggle command return early.
        marks.clear()
    }

    private fun declareSettings(s: SettingsSchema) {
        s.toggle("enabled", "Bank Organizer", false)
        s.toggle("showBoxes", "Show boxes", true)

        // One block per category.
        for (id in 1 until 11) {
            val name = BankCategories.NAMES[id]
            s.toggle("cat${id}Active", "$name categorisation", BankCategories.DEFAULT_ACTIVE[id])
            s.colour("colorCat$id", "$name colour", BankCategories.DEFAULT_COLOURS[id], false)
            s.text("excludeCat$id", "$name excluded items", "", MAX_LIST)
        }

        // Cleanup group, below the per-category blocks.
        s.toggle("specialItemsActive", "Bank cleanup", false)
        s.colour("specialItemsKeepColor", "Keep colour (still needed by a quest)", KEEP, false)
        s.colour("specialItemsDiscardColor", "Discard colour (no quest needs it)", DISCARD, false)
    }

    /** Reads every setting from [config] into the plugin's state and its [matcher]. */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        showBoxes = config.getBoolean("showBoxes", true)

        // Category ids run from 1 to 10. Index 0 of each per-category array is never used.
        for (id in 1 until 11) {
            matcher.active[id] = config.getBoolean("cat${id}Active", BankCategories.DEFAULT_ACTIVE[id])
            matcher.colours[id] = config.getColour("colorCat$id", BankCategories.DEFAULT_COLOURS[id])
            // A missing field yields "", which clears that category's exclusions.
            matcher.exclude(id, config.get("excludeCat$id", ""))
        }

        cleanupActive = config.getBoolean("specialItemsActive", false)
        keepColour = config.getColour("specialItemsKeepColor", KEEP)
        discardColour = config.getColour("specialItemsDiscardColor", DISCARD)
    }

    /** Rebuilds the per-item colour cache from the current contents of [client]'s bank. */
    @JvmStatic
    fun mark(client: ClientApi) {
        // The cache is cleared first, so items that left the bank or changed category lose their
        // colours. If the bank isn't loaded, the cache stays empty.
        marks.clear()
        val bank = client.itemContainer(BANK_CONTAINER) ?: return // bank not yet loaded
        for (slot in 0 until bank.size()) {
            markItem(client, bank.itemId(slot))
        }
    }

    /** Computes and caches one item's colours, if it has any and isn't already cached. */
    private fun markItem(client: ClientApi, id: Int) {
        // Item ids of 0 or below are skipped. A bank holds many slots of one id, so each id is
        // computed only once per rebuild.
        if (id <= 0 || id in marks) return
        val name = client.itemName(id) ?: return

        var colours = matcher.colours(name)
        // The cleanup colour is appended after the category colours, so it becomes the rightmost
        // segment.
        if (cleanupActive) cleanupColour(client, id)?.let { colours += it }
        if (colours.isNotEmpty()) marks[id] = colours
    }

    /**
     * The cleanup colour for a quest item, or null when the item isn't listed by
     * [BankCleanupRules.quests]. Otherwise the keep colour when **any** of its quests is
     * not in state 2 (completed), the discard colour when all of them are.
     */
    @JvmStatic
    fun cleanupColour(client: ClientApi, id: Int): Int? {
        val quests = BankCleanupRules.quests(id) ?: return null
        // Any quest not in state 2 means the item is still needed, so keep wins over discard.
        return if (quests.any { client.questState(it) != 2 }) keepColour else discardColour
    }

    private fun draw(g: Graphics) {
        // This is reset before any early return, so drawnBoxes reads 0 on frames where nothing is
        // painted.
        drawnBoxes = 0
        val client = context?.client() ?: return
        if (!enabled || !showBoxes) return   // painting toggle, runtime-read every frame

        // Only paint while the bank interface is open and its item grid is shown.
        bankOpen = false
        client.openInterfaces(openVisitor)
        val grid = client.widget(BANK_INTERFACE, BANK_ITEMS) ?: return
        if (!bankOpen || grid.isHidden()) return

        // A varp changed since the last frame: re-colour the bank so quest items pick up
        // their new keep/discard colour without reopening it.
        if (questsChanged) {
            // Cleared before mark so a varp change during the rebuild still schedules another one.
            questsChanged = false
            mark(client)
        }

        // Clip to the grid's bounds.
        g.clip(grid.screenX(), grid.screenY(), grid.width(), grid.height())
        for (i in 0 until grid.childCount()) drawSlot(g, grid.child(i) ?: continue)
        g.unclip()
    }

    private fun drawSlot(g: Graphics, slot: Widget) {
        val colours = marks[slot.itemId()] ?: return
        if (slot.isHidden()) return
        // The box is inset by one pixel on each side so it sits inside the slot. max(0, ...) stops
        // a slot narrower than 2px from giving a negative size.
        drawBox(g, slot.screenX() + 1, slot.screenY() + 1, max(0, slot.width() - 2), max(0, slot.height() - 2), colours)
        drawnBoxes++
    }

    private fun drawBox(g: Graphics, x: Int, y: Int, w: Int, h: Int, colours: IntArray) {
        for (i in colours.indices) {
            // Partition the width into contiguous segments that sum exactly to it, so the
            // filled bars tile the box instead of leaving gaps when colours.size doesn't
            // divide w (see segmentStart/segmentWidth).
            val segX = x + segmentStart(w, colours.size, i)
            val segW = segmentWidth(w, colours.size, i)
            val colour = colours[i]
            // The border forces full alpha so it stays visible whatever alpha the configured
            // colour carries.
            g.drawRect(segX, y, segW, h, colour or 0xFF000000.toInt())
            // The fill keeps only the colour's RGB and applies FILL_ALPHA, so the item underneath
            // stays readable.
            g.fillRect(segX, y, segW, h, (colour and 0xFFFFFF) or (FILL_ALPHA shl 24))
        }
    }

    /** react to a colour edit or tick immediately; rebuild settings from the saved values. */
    private val settingListener = EventListener<SettingChanged> { event ->
        val context = context
        // Only this plugin's own settings trigger a reread. Colours are recomputed right away
        // because marks caches them.
        if (event.pluginId == DESCRIPTOR.id && context != null) {
            readSettings(context.config())
            mark(context.client())
        }
    }

    /** re-colour when the bank's item container changes. */
    private val containerListener = EventListener<ItemContainerChanged> { event ->
        val client = context?.client() ?: return@EventListener
        // Other containers, such as the inventory, don't affect the bank colours.
        if (event.containerId == BANK_CONTAINER) mark(client)
    }

    /** paint the boxes over the open bank each frame. */
    private val frameListener = EventListener<FrameDraw> { event -> draw(event.graphics) }

    /** a varp change can change quest states: re-mark on the next frame while the cleanup is on. */
    private val varpListener = EventListener<VarpChanged> {
        // The rebuild is deferred to the next painted frame, so a burst of varp changes causes a
        // single rebuild.
        if (cleanupActive) questsChanged = true
    }

    /** `::bankorganizer` — flips painting on/off and persists it. */
    private val toggle = CommandHandler { _, _ ->
        val context = context ?: return@CommandHandler
        enabled = !enabled
        // The flipped value is written back and saved, so it survives a restart and matches the
        // "enabled" setting.
        context.config().setBoolean("enabled", enabled)
        context.config().save()
        context.client().consolePrint(if (enabled) "Bank Organizer on." else "Bank Organizer off.")
    }

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "bankorganizer",
        "Bank Organizer",
        "1",
        40,
        "Colours bank items by category (melee, magic, ranged, skilling, potions, food, " +
            "tools, farming, slayer loot, outfits) and marks quest items to keep or discard.",
        "Tinker",
    )

    // Bank widgets: the bank window, and the item-slot grid inside it.
    const val BANK_INTERFACE = 762
    const val BANK_ITEMS = 93        // the bank's item-slot grid
    const val BANK_CONTAINER = 95    // the bank's item container

    private const val FILL_ALPHA = 50    // 0..255 — the translucent fill behind the border
    /**
     * This is the text-length limit given to each exclusion field.
     */
    private const val MAX_LIST = 2000    // the keyword text fields show this many chars

    /** Default keep/discard colours: opaque white and opaque black. */
    const val KEEP = -1
    /**
     * This is 0xFF000000 as a signed Int: opaque black.
     */
    const val DISCARD = -0x01000000

    /**
     * This is the command toggle and setting; showBoxes also has to be true for boxes to be
     * painted.
     */
    @JvmField var enabled = false          // painting toggle
    @JvmField var showBoxes = true
    @JvmField val matcher = BankOrganizerMatcher()
    @JvmField var cleanupActive = false    // the keep/discard cleanup is on at all
    @JvmField var keepColour = KEEP        // a tracked quest isn't completed yet
    @JvmField var discardColour = DISCARD  // every tracked quest is completed
    private var questsChanged = false      // a varp changed since the last redraw

    /** itemId → the box colours to draw on the bank slots that hold it. */
    @JvmField val marks = HashMap<Int, IntArray>()
    /**
     * Reset at the start of every draw call.
     */
    @JvmField var drawnBoxes = 0     // boxes drawn on the last frame

    private var bankOpen = false

    private val openVisitor = InterfaceVisitor { interfaceId, _, _ ->
        if (interfaceId == BANK_INTERFACE) bankOpen = true
    }

    /**
     * The [i]-th segment's offset and width along a box of width [w] divided into [n] equal
     * segments. Widths differ as `w` splits unevenly (e.g. a 64px slot into 3 colours);
     * the last segment takes whatever remains, so the segments have no overlaps and no gaps.
     */
    @JvmStatic
    fun segmentStart(w: Int, n: Int, i: Int): Int = (w / n) * i

    @JvmStatic
    fun segmentWidth(w: Int, n: Int, i: Int): Int = if (i == n - 1) w - (w / n) * i else w / n
}
