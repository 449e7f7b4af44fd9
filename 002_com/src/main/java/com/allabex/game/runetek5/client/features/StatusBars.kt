/*
 * Holds the settings and live state for two side-panel status bars, and supplies the values and
 * restore amounts that StatusBarsOverlay reads each frame. start stores the context, declares and
 * reads settings, then subscribes four listeners and a toggle command. The game-tick and setting
 * listeners decide whether bars are displayed, the menu listener records the hovered backpack
 * item, and the frame listener draws through the overlay. Every listener returns early while
 * context is null, so after stop they do nothing.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.Actor
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.SettingsSchema
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.MenuBuilt
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import kotlin.math.max

/**
 * Status Bars: shows hitpoints, prayer, run energy, special attack or summoning as resizable bars
 * beside the side panel, with optional skill icons, counters, and how much restoration a hovered
 * item would grant.
 */
object StatusBars : Plugin {

    /**
     * The id field is compared against SettingChanged.pluginId, so only this plugin's setting
     * changes trigger a reload.
     */
    @JvmField val DESCRIPTOR: PluginDescriptor = PluginDescriptor(
        "statusbars",
        "Status Bars",
        "1",
        40,
        "Shows lifepoints, prayer, run energy, special attack or summoning as bars beside the" +
            " side panel, with optional counters and icons, and how much a hovered food or potion would" +
            " restore.",
        "Example Author",
    )

    /**
     * These values index MODES, so MODES[HITPOINTS] is "Hitpoints" and a mode int doubles as its
     * display-name position.
     */
    const val DISABLED = 0
    const val HITPOINTS = 1
    const val PRAYER = 2
    const val RUN_ENERGY = 3
    const val SPECIAL_ATTACK = 4
    const val SUMMONING = 5
    @JvmField val MODES = arrayOf("Disabled", "Hitpoints", "Prayer", "Run Energy", "Special Attack", "Summoning")

    const val DEFAULT_WIDTH = 20
    const val MIN_WIDTH = 3
    const val MAX_WIDTH = 40

    /**
     * Evaluates as (149 shl 16) or 0, which is 9764864, and is compared with the top menu entry's
     * param1.
     */
    const val BACKPACK_WIDGET: Int = 149 shl 16 or 0

    /**
     * A server tick of 95 divides to game tick 3, so the tick listener runs the combat check once
     * per 30 server ticks.
     */
    private const val CYCLES_PER_TICK = 30
    const val LIFE_POINTS_VARBIT = 7198
    const val SPECIAL_VARP: Int = 300
    const val POISON_VARP = 102
    const val DISEASE_VARP = 456
    const val MOVEMENT_VARP = 173
    const val RESTING = 3

    @JvmField var enabled: Boolean = false
    @JvmField var enableCounter: Boolean = false
    @JvmField var enableSkillIcon: Boolean = true
    @JvmField var enableRestorationBars: Boolean = true
    @JvmField var leftBarMode: Int = HITPOINTS
    @JvmField var rightBarMode: Int = PRAYER
    @JvmField var hideAfterCombatDelay: Int = 0
    @JvmField var barWidth: Int = DEFAULT_WIDTH

    @JvmField var barsDisplayed: Boolean = true
    private var lastCombatTick: Int = 0
    /**
     * Starting at -1 means the first tick computed from a non-negative server tick always differs
     * and runs a check.
     */
    private var lastTick: Int = -1

    /** The backpack item under the top menu entry, or -1. */
    @JvmField var hoveredItem: Int = -1

    private var context: PluginContext? = null

    override fun start(context: PluginContext) {
        this.context = context
        declareSettings(context.settings())
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.MENU_BUILT, menuListener)
        context.events().subscribe(Events.FRAME_DRAW, frameListener)
        context.registerCommand("statusbars", toggle)
    }

    override fun stop() {
        context = null
        barsDisplayed = false
        hoveredItem = -1
    }

    /**
     * A setting change re-runs the combat check at once, so a new delay applies without waiting
     * for the next tick.
     */
    private val settingListener: EventListener<SettingChanged> = EventListener { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            context?.config()?.let(::readSettings)
            context?.client()?.let { checkStatusBars(it, it.serverTick() / CYCLES_PER_TICK) }
        }
    }

    /**
     * The check is skipped when the derived tick equals lastTick, so repeated events within one
     * tick do nothing.
     */
    private val tickListener: EventListener<GameTick> = EventListener {
        val client = context?.client() ?: return@EventListener
        val tick = client.serverTick() / CYCLES_PER_TICK
        if (tick != lastTick) {
            lastTick = tick
            checkStatusBars(client, tick)
        }
    }

    /**
     * Only entry 0 is examined. An empty menu, another widget or a negative item id all reset
     * hoveredItem to -1.
     */
    private val menuListener: EventListener<MenuBuilt> = EventListener {
        val client = context?.client() ?: return@EventListener
        val entry = if (client.menuEntryCount() > 0) client.menuEntry(0) else null
        hoveredItem = if (entry != null && entry.param1() == BACKPACK_WIDGET && entry.itemId() >= 0) {
            entry.itemId()
        } else {
            -1
        }
    }

    private val frameListener: EventListener<FrameDraw> = EventListener { event ->
        val client = context?.client() ?: return@EventListener
        // Bars draw only when enabled, displayed, and logged in.
        if (enabled && barsDisplayed && client.gameState() == GameState.LOGGED_IN) {
            StatusBarsOverlay.draw(event.graphics, client, event.width)
        }
    }

    private val toggle = CommandHandler { _, _ ->
        val ctx = context ?: return@CommandHandler
        // Flips the setting, saves it, and prints the new state, but does not re-run
        // checkStatusBars.
        enabled = !enabled
        ctx.config().setBoolean("enabled", enabled)
        ctx.config().save()
        ctx.client().consolePrint(if (enabled) "Status bars on." else "Status bars off.")
    }

    private fun declareSettings(s: SettingsSchema) {
        s.toggle("enabled", "Status bars", false)
        s.toggle("enableCounter", "Show counters", false)
        s.toggle("enableSkillIcon", "Show icons", true)
        s.toggle("enableRestorationBars", "Show restores", true)
        s.choice("leftBarMode", "Left bar", MODES[HITPOINTS], MODES)
        s.choice("rightBarMode", "Right bar", MODES[PRAYER], MODES)
        s.number("hideAfterCombatDelay", "Hide after combat delay (ticks)", 0, 0, 1000, 1)
        s.number("barWidth", "Bar width (resizable)", DEFAULT_WIDTH, MIN_WIDTH, MAX_WIDTH, 1)
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        enableCounter = config.getBoolean("enableCounter", false)
        enableSkillIcon = config.getBoolean("enableSkillIcon", true)
        enableRestorationBars = config.getBoolean("enableRestorationBars", true)
        // An unrecognised stored name falls back to the same default the schema declares.
        leftBarMode = mode(config.get("leftBarMode", MODES[HITPOINTS]), HITPOINTS)
        rightBarMode = mode(config.get("rightBarMode", MODES[PRAYER]), PRAYER)
        // A negative delay becomes 0 and a width of 50 becomes 40, keeping values inside the
        // schema's ranges.
        hideAfterCombatDelay = max(0, config.getInt("hideAfterCombatDelay", 0))
        barWidth = config.getInt("barWidth", DEFAULT_WIDTH).coerceIn(MIN_WIDTH, MAX_WIDTH)
    }

    @JvmStatic
    fun mode(name: String, fallback: Int): Int {
        // Matches case-insensitively on the name or on its underscore form, so "RUN_ENERGY" gives
        // 3. On a match, the return inside let exits mode itself.
        MODES.indexOfFirst { it.equals(name, true) || it.replace(' ', '_').equals(name, true) }
            .let { if (it >= 0) return it }
        // "WARMTH" is also accepted and mapped to SUMMONING.
        if (name.equals("WARMTH", true)) return SUMMONING
        return fallback
    }

    /** Shows the bars while in combat and hides them once the delay has passed since the last combat tick. */
    @JvmStatic
    fun checkStatusBars(client: ClientApi, tick: Int) {
        val player = client.localPlayer() ?: return
        when {
            // A delay of 0 keeps the bars always shown.
            hideAfterCombatDelay == 0 -> barsDisplayed = true
            inCombat(player.interacting()) -> {
                lastCombatTick = tick
                barsDisplayed = true
            }
            // With delay 5 and the last combat at tick 100, bars stay through tick 104 and hide at
            // 105.
            tick - lastCombatTick < hideAfterCombatDelay -> { } // still inside the grace window
            else -> barsDisplayed = false
        }
    }

    /** True for an NPC with an "Attack" option, or another attackable player. */
    @JvmStatic
    fun inCombat(target: Actor?): Boolean = when (target) {
        is Npc -> {
            val type = target.type()
            // Only action slots 0 to 4 are checked, for the exact text "Attack".
            type != null && (0 until 5).any { type.action(it) == "Attack" }
        }
        is Player -> target.isAttackable()
        else -> false
    }

    @JvmStatic
    fun current(client: ClientApi, mode: Int): Int = when (mode) {
        HITPOINTS -> lifePoints(client)
        PRAYER -> client.skillLevel(5)
        RUN_ENERGY -> client.runEnergy()
        // A varp of 1000 becomes 100, matching the maximum of 100 used for this mode.
        SPECIAL_ATTACK -> client.varp(SPECIAL_VARP) / 10
        SUMMONING -> client.skillLevel(23)
        else -> 0
    }

    @JvmStatic
    fun maximum(client: ClientApi, mode: Int): Int = when (mode) {
        // A base level of 99 gives 990, the same scale as lifePoints.
        HITPOINTS -> client.skillBaseLevel(3) * 10
        PRAYER -> client.skillBaseLevel(5)
        SUMMONING -> client.skillBaseLevel(23)
        else -> 100 // run energy and special attack are percentages
    }

    @JvmStatic
    fun lifePoints(client: ClientApi): Int {
        val lifePoints = client.varbit(LIFE_POINTS_VARBIT)
        // A varbit of 0 or below falls back to the current level times ten.
        return if (lifePoints > 0) lifePoints else client.skillLevel(3) * 10
    }

    /** How much the currently hovered item would restore on the given bar; 0 when nothing is hovered. */
    @JvmStatic
    fun restore(client: ClientApi, mode: Int): Int {
        val item = hoveredItem
        if (item < 0) return 0
        // Maps the mode to a type index from 0 to 4 for ItemHeals, and a disabled or unknown mode
        // restores nothing.
        val type = when (mode) {
            HITPOINTS -> 0
            PRAYER -> 1
            RUN_ENERGY -> 2
            SPECIAL_ATTACK -> 3
            SUMMONING -> 4
            else -> return 0
        }
        // The bar's maximum is passed along with the item and type.
        return ItemHeals.restore(item, type, maximum(client, mode))
    }
}
