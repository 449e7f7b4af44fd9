/*
 * Holds a drag delay on the slots of several item grid widgets while a key-and-focus rule allows
 * it, and puts the earlier delay back otherwise. On each game tick while logged in, tick feeds
 * shift, control and focus into wanted. It then either rewrites every slot with dragDelay or, if a
 * delay was applied, restores the saved value kept per grid in original. Settings and the antidrag
 * console command change the fields the next tick reads, and stop restores directly.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Widget
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Anti Drag. Sets a drag delay on the item grids, so items only move once
 * they have been held for a while.
 */
object AntiDrag : Plugin {

    @JvmField val DESCRIPTOR = PluginDescriptor(
        id = "antidrag",
        name = "Anti Drag",
        version = "1",
        apiVersion = 40,
        description = "Makes items in the backpack and the bank harder to drag by accident: they only move once held for a while.",
        author = "Wren",
    )

    /** Item grid components as (interface, component). */
    @JvmField val GRIDS: Array<IntArray> = arrayOf(
        intArrayOf(149, 0),
        intArrayOf(762, 93),
        intArrayOf(763, 0),
        intArrayOf(11, 17),
    )

    const val DEFAULT_DELAY = 30

    @JvmField var enabled: Boolean = false
    @JvmField var dragDelay: Int = DEFAULT_DELAY
    @JvmField var onShiftOnly: Boolean = true
    @JvmField var disableOnCtrl: Boolean = false

    /** Saved dragDeadTime per grid, or -1 when not saved yet. */
    private val original = IntArray(GRIDS.size) { -1 }
    /**
     * apply sets this even when no grid widget was found, and only restore clears it; tick checks
     * it so it does not restore on every unwanted tick.
     */
    @JvmField var applied: Boolean = false

    /** Test hook: fixed shift state replacing game input; also counts as focused. */
    @JvmField var testShift: Boolean? = null

    /** Pure decision rule. */
    @JvmStatic
    fun wanted(shift: Boolean, control: Boolean, focused: Boolean): Boolean {
        if (!enabled || !focused) return false
        // With onShiftOnly, only a held shift applies the delay; otherwise it applies unless
        // disableOnCtrl is set and control is held. For example, onShiftOnly false, disableOnCtrl
        // true and control down gives false.
        return if (onShiftOnly) shift else !(disableOnCtrl && control)
    }

    private var context: PluginContext? = null

    private val tickListener = EventListener<GameTick> { _ ->
        context?.client()?.let { tick(it) }
    }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.config()?.let { readSettings(it) }
    }

    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        // The toggle is stored at once, but the grids change on the next tick, not here.
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        context?.client()?.consolePrint(if (enabled) "Anti drag enabled." else "Anti drag disabled.")
    }

    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Anti drag", false)
        s.number("dragDelay", "Drag delay", DEFAULT_DELAY, 0, 600, 1)
        s.toggle("onShiftOnly", "On shift only", true)
        s.toggle("disableOnCtrl", "Disable on control pressed", false)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.registerCommand("antidrag", toggle)
    }

    override fun stop() {
        // Restore runs before the context is dropped because it needs the client to reach the
        // widgets.
        context?.client()?.let { restore(it) }
        context = null
    }

    /** Reads the settings into the fields. */
    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        dragDelay = config.getInt("dragDelay", DEFAULT_DELAY)
        onShiftOnly = config.getBoolean("onShiftOnly", true)
        disableOnCtrl = config.getBoolean("disableOnCtrl", false)
    }

    /** Applies or restores on the grids, per the wanted rule and the focused state. */
    @JvmStatic
    fun tick(client: ClientApi) {
        // When not logged in, nothing is applied or restored, so the slots keep whatever delay
        // they had.
        if (client.gameState() != GameState.LOGGED_IN) return
        // Key codes: 81 is shift, 82 is control.
        val shift = testShift ?: client.isKeyHeld(81)
        // A test shift value also skips the focus check, while control is still read from the
        // client.
        val focused = testShift != null || client.isFocused()
        val want = wanted(shift, client.isKeyHeld(82), focused)
        // apply repeats on every tick while wanted, so slots that appear later also get the delay.
        if (want) apply(client) else if (applied) restore(client)
    }

    private fun apply(client: ClientApi) {
        for (i in GRIDS.indices) {
            val grid = client.widget(GRIDS[i][0], GRIDS[i][1]) ?: continue
            setSlots(grid, i, dragDelay)
        }
        applied = true
    }

    /** Restores the original drag delays. */
    @JvmStatic
    fun restore(client: ClientApi) {
        for (i in GRIDS.indices) {
            val grid = client.widget(GRIDS[i][0], GRIDS[i][1]) ?: continue
            // Grids whose original was never captured are skipped and keep their current delay.
            if (original[i] >= 0) setSlots(grid, i, original[i])
        }
        applied = false
    }

    private fun setSlots(grid: Widget, index: Int, cycles: Int) {
        for (i in 0 until grid.childCount()) {
            val slot = grid.child(i) ?: continue
            // Only the first slot whose delay differs from the target is recorded, once per grid
            // and never reset, so a grid whose slots all already match saves nothing.
            if (original[index] < 0 && slot.dragDeadTime() != cycles) {
                original[index] = slot.dragDeadTime()
            }
            slot.setDragDeadTime(cycles)
        }
    }
}
