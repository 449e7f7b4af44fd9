/*
 * Each time the panel overlay renders, the code totals the backpack's value and keeps a running
 * top three by stack value in three parallel arrays. It then draws a translucent panel whose
 * height follows the number of rows. The setting listener and the invvalue command both write
 * `enabled`, which `draw` checks every frame. `stop` only clears the context, so `draw` returns
 * null from then on and the panel is not drawn.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.PanelOverlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * How much your backpack is worth, and the three most valuable stacks in it, in a panel at the
 * top of the game view:
 *
 * ```
 * Backpack: 8,250,000,000 coins
 * <icon> Dwarf cannon base: 7,500,000,000
 * ```
 *
 * A stack's value is the item's value times the amount the backpack reports. Worn equipment
 * is not counted.
 *
 * The invvalue command toggles it.
 */
object InventoryValue : Plugin {
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "invvalue",
        name = "Inventory value",
        version = "1",
        apiVersion = 40,
        description = "Shows what your backpack is worth and its three most valuable items at the top of the game view.",
        author = "Pixel",
    )

    private var context: PluginContext? = null
    private const val BACKPACK = 93

    /** The most valuable items listed. */
    private const val SHOWN = 3

    /** The title's colour, yellow. */
    private const val TITLE_COLOUR = -256
    /**
     * As ARGB, -1 is opaque white, -16777216 is opaque black and `PANEL` is black at half alpha.
     */
    private const val TEXT_COLOUR = -1
    private const val SHADOW = -16777216
    private const val PANEL = 0x80000000.toInt()
    private const val WIDTH = 220

    @JvmField var enabled = false

    /** The top three: item id, stack amount, and line value. */
    private val topIds = IntArray(SHOWN)
    /**
     * These arrays are never cleared between frames, and only the first `shown` entries are read,
     * so leftovers from an earlier frame are ignored.
     */
    private val topAmounts = IntArray(SHOWN)
    private val topValues = LongArray(SHOWN)

    /** The last total drawn. -1 until the first count. */
    @JvmField var lastTotal = -1L

    private val overlay = object : PanelOverlay("InventoryValueOverlay") {
        override fun render(g: Graphics, view: Viewport): Size? = draw(g)
    }

    /**
     * `draw` returns this one instance every frame, set to the panel's size.
     */
    private val size = Size()

    override fun start(context: PluginContext) {
        this.context = context
        enabled = context.config().getBoolean("enabled", false)
        context.settings().toggle("enabled", "Inventory value", def = false)
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.addOverlay(overlay)
        context.registerCommand("invvalue", toggle)
    }

    override fun stop() {
        context = null
    }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id)
            // If the context is gone, the current value stays.
            enabled = context?.config()?.getBoolean("enabled", enabled) ?: enabled
    }

    private val toggle = CommandHandler { _, _ ->
        val ctx = context ?: return@CommandHandler
        enabled = !enabled
        ctx.config().setBoolean("enabled", enabled)
        ctx.config().save()
        ctx.client().consolePrint(if (enabled) "Inventory value on." else "Inventory value off.")
    }

    private fun draw(g: Graphics): Size? {
        val client = context?.client() ?: return null
        if (!enabled || !g.fontReady() || client.gameState() != GameState.LOGGED_IN) return null
        val items = client.itemContainer(BACKPACK) ?: return null
        var total = 0L
        var shown = 0
        for (slot in 0 until items.size()) {
            val id = items.itemId(slot)
            // Empty slots (negative id) and ids with no item definition are skipped.
            val def = (if (id < 0) null else client.item(id)) ?: continue
            val amount = items.amount(slot)
            // The multiplication is done in Long so large stacks cannot overflow Int: a value of
            // 2,000,000 times 5,000 is 10,000,000,000.
            val line = def.value().toLong() * amount
            total += line
            // Insert into the top-SHOWN, descending, ties in slot order.
            var at = shown
            // The scan steps back only past strictly smaller values, so an equal value stays
            // behind the earlier slot. With [9, 5, 5] full, a line of 5 gives at = 3 and is
            // dropped, while 7 gives at = 1.
            while (at > 0 && topValues[at - 1] < line) at--
            if (at < SHOWN) {
                // When the list is full, shifting starts at the last index, so the smallest entry
                // falls off. For 7 into [9, 5, 5], it gives [9, 7, 5].
                for (j in (if (shown < SHOWN) shown else SHOWN - 1) downTo at + 1) {
                    topIds[j] = topIds[j - 1]
                    topAmounts[j] = topAmounts[j - 1]
                    topValues[j] = topValues[j - 1]
                }
                topIds[at] = id
                topAmounts[at] = amount
                topValues[at] = line
                if (shown < SHOWN) shown++
            }
        }
        lastTotal = total

        val pad = 4
        val panelWidth = WIDTH
        val rows = 1 + shown
        // The title counts as a row, so three items give 6 + 4 × 34 = 142 pixels.
        val panelHeight = 6 + rows * 34
        g.fillRect(0, 0, panelWidth, panelHeight, PANEL)
        g.font(2)
        // The title's baseline sits one font height down so the text stays inside the panel.
        var y = g.fontHeight()
        g.text(pad, y, "Backpack: ${withCommas(total)} coins", TITLE_COLOUR, SHADOW)
        g.font(0)
        y += 8
        for (i in 0 until shown) {
            g.itemIcon(topIds[i], topAmounts[i], pad, y)
            val name = client.item(topIds[i])?.name() ?: "?"
            // The name goes 40 pixels right of the icon and 20 pixels below its top.
            g.text(pad + 40, y + 20, "$name: ${withCommas(topValues[i])}", TEXT_COLOUR, SHADOW)
            y += 34
        }
        return size.set(panelWidth, panelHeight)
    }

    @JvmStatic
    fun withCommas(n: Int): String = withCommas(n.toLong())

    /** `8250000000` to `"8,250,000,000"`. */
    @JvmStatic
    fun withCommas(n: Long): String {
        val digits = n.toString()
        val out = StringBuilder(digits.length + 6)
        // `next` is the index that takes the next comma. For "8250000000" (10 digits), commas go
        // before indices 1, 4 and 7. A length divisible by 3 gives 0, which the first iteration
        // moves to 3 without a comma.
        var next = digits.length % 3
        for (i in digits.indices) {
            if (i > 0 && i == next) { out.append(','); next += 3 }
            else if (i == 0 && next == 0) next = 3
            out.append(digits[i])
        }
        return out.toString()
    }
}
