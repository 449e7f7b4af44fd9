/*
 * Tracks the hunter traps the local player sets and draws a progress pie over each one on screen.
 * Loc-change events feed locChanged, which maps each new object id to a state through stateOf and
 * then adds, updates or drops entries in the shared traps list. Game ticks prune stale entries,
 * and the overlay reads the same list each frame to draw. start must run first, because the
 * listeners, the overlay and the command reach the client only through the stored context, and
 * they do nothing once stop clears it. Settings are copied into the enabled flag and the colour
 * fields at start, and again whenever this plugin's settings change.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.LocChanged
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.math.abs

import lang.currentTimeMillis

object Hunter : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "hunterplugin",
        "Hunter",
        "1",
        40,
        "Marks your hunter traps by state, with a timer on each open one.",
        "Example Dev",
    )

    @JvmField
    var enabled = true

    /**
     * Trap states; stateOf returns -1 for an id that appears in none of the lists below.
     */
    const val OPEN = 0
    const val FULL = 1
    const val EMPTY = 2
    const val TRANSITION = 3

    @JvmField
    val OPEN_IDS = intArrayOf(19175, 19187, 19206, 19223, 19678, 19650, 19662, 19670)

    @JvmField
    val TRANSITION_IDS = intArrayOf(
        19188, 19213, 19211, 19207, 19209, 19225,
        19674, 19655, 19658, 19666, 19676, 19657, 19660, 19668,
    )

    @JvmField
    val FULL_IDS = intArrayOf(
        19178, 19180, 19182, 19184, 19186, 28930, 19190,
        28557, 28558, 28567, 28906, 19215, 19216, 19217, 19218,
        19226, 19675, 19654, 19659, 19667,
    )

    @JvmField
    val EMPTY_IDS = intArrayOf(19174, 19192, 19219, 19224, 19677, 19656, 19661, 19669)

    /**
     * Length of the open-trap countdown; an open trap's pie fills over this time, and tick drops
     * any trap whose state has not changed for twice this, 120000 ms.
     */
    const val TRAP_MILLIS = 60_000L

    @JvmField var hexColorOpenTrap = YELLOW
    @JvmField var hexColorFullTrap = GREEN
    @JvmField var hexColorEmptyTrap = RED
    @JvmField var hexColorTransTrap = ORANGE

    /**
     * Traps in world tile coordinates, shared by the listeners, tick and the overlay; locChanged
     * only adds when no entry matches the tile and level, so each tile and level holds at most one
     * entry.
     */
    @JvmField val traps = ArrayList<Trap>()

    @JvmField var drawnLastFrame = 0

    /**
     * One tracked trap; placedOn is the clock time of its last state change, not only of its
     * placement.
     */
    class Trap(
        @JvmField val x: Int,
        @JvmField val y: Int,
        @JvmField val level: Int,
        @JvmField var state: Int,
        @JvmField var placedOn: Long,
    )

    /**
     * Time source for every timestamp and age check; defaults to the wall clock.
     */
    @JvmField var clock: () -> Long = { currentTimeMillis() }

    /**
     * Buffer that projectPoint fills with screen x and y; draw reuses it for every trap.
     */
    private val point = IntArray(2)

    private var context: PluginContext? = null

    override fun start(context: PluginContext) {
        // Stored first because the listeners, the overlay and the command all reach the client
        // through it.
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Hunter", true)
        s.colour("hexColorOpenTrap", "Open trap", YELLOW, true)
        s.colour("hexColorFullTrap", "Full trap", GREEN, true)
        s.colour("hexColorEmptyTrap", "Empty trap", RED, true)
        s.colour("hexColorTransTrap", "Transitioning trap", ORANGE, true)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.LOC_CHANGED, locListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.addOverlay(overlay)
        context.registerCommand("hunter", toggle)
    }

    override fun stop() {
        context = null
        traps.clear()
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        hexColorOpenTrap = config.getColour("hexColorOpenTrap", YELLOW)
        hexColorFullTrap = config.getColour("hexColorFullTrap", GREEN)
        hexColorEmptyTrap = config.getColour("hexColorEmptyTrap", RED)
        hexColorTransTrap = config.getColour("hexColorTransTrap", ORANGE)
    }

    @JvmStatic
    fun stateOf(id: Int): Int = when (id) {
        in OPEN_IDS -> OPEN
        in FULL_IDS -> FULL
        in EMPTY_IDS -> EMPTY
        in TRANSITION_IDS -> TRANSITION
        else -> -1
    }

    @JvmStatic
    fun locChanged(client: ClientApi, event: LocChanged) {
        // Scene coordinates plus the scene base give world tiles, so entries stay valid when the
        // scene base moves.
        val x = event.sceneX + client.sceneBaseX()
        val y = event.sceneY + client.sceneBaseY()
        val state = stateOf(event.newId)

        val existing = traps.firstOrNull { it.x == x && it.y == y && it.level == event.level }
        if (existing != null) {
            // A tracked tile that turns into an unlisted object is forgotten; a new state restarts
            // the timer, and the same state leaves the entry untouched.
            if (state < 0) {
                traps.remove(existing)
            } else if (state != existing.state) {
                existing.state = state
                existing.placedOn = clock()
            }
            return
        }

        // Only newly opened traps next to the local player are tracked
        if (state != OPEN) return
        val player = client.localPlayer() ?: return
        val px = player.tileX() + client.sceneBaseX()
        val py = player.tileY() + client.sceneBaseY()
        // Only tiles within one step on each axis and on the player's level count; a player at
        // 3200,3400 accepts 3201,3399 but not 3202,3400.
        if (player.level() != event.level || abs(px - x) > 1 || abs(py - y) > 1) return
        traps.add(Trap(x, y, event.level, OPEN, clock()))
    }

    @JvmStatic
    fun tick() {
        val now = clock()
        // Age counts from the last state change, so a trap stuck in one state for over 120 s is
        // dropped.
        traps.removeAll { now - it.placedOn > TRAP_MILLIS * 2 }
    }

    private val overlay = Overlay { g, view ->
        if (enabled) context?.client()?.let { draw(g, view, it) }
    }

    private fun draw(g: Graphics, view: Viewport, client: ClientApi) {
        // Reset before the early return, so the count always reflects the latest frame.
        drawnLastFrame = 0
        if (traps.isEmpty() || client.gameState() != GameState.LOGGED_IN) return
        val now = clock()
        for (trap in traps) {
            val lx = trap.x - client.sceneBaseX()
            val ly = trap.y - client.sceneBaseY()
            // Targets the tile centre at height 0; for example, local tile 10 gives 10*512+256 =
            // 5376. Traps that projectPoint rejects are skipped.
            if (!client.projectPoint(lx * TILE + TILE / 2, ly * TILE + TILE / 2, trap.level, 0, point)) {
                continue
            }
            val colour = when (trap.state) {
                FULL -> hexColorFullTrap
                EMPTY -> hexColorEmptyTrap
                TRANSITION -> hexColorTransTrap
                else -> hexColorOpenTrap
            }
            // Non-open traps show a full pie; an open trap placed 30 s ago shows 30000/60000 =
            // 0.5, capped at 1.
            val progress = if (trap.state != OPEN) 1f else minOf(1f, (now - trap.placedOn).toFloat() / TRAP_MILLIS)
            // Translucent fill in the trap's colour
            val fill = 0x5A000000 or (colour and 0xFFFFFF)
            // The fill keeps the colour's RGB under alpha 0x5A, so yellow 0xFFFFFF00 becomes
            // 0x5AFFFF00; the outline uses the opaque colour.
            ProgressPie.draw(g, view.x + point[0], view.y + point[1], progress, fill, colour)
            drawnLastFrame++
        }
    }

    /**
     * Like the overlay, this ignores events while disabled or after stop has cleared the context.
     */
    private val locListener = EventListener<LocChanged> { event ->
        if (enabled) context?.client()?.let { locChanged(it, event) }
    }

    private val tickListener = EventListener<GameTick> {
        if (enabled) tick()
    }

    /**
     * Returning to the login screen forgets all traps.
     */
    private val stateListener = EventListener<GameStateChanged> { event ->
        if (event.state == GameState.LOGIN_SCREEN) traps.clear()
    }

    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            context?.config()?.let { readSettings(it) }
            if (!enabled) traps.clear()
        }
    }

    /**
     * Console command that forgets all traps; its arguments are ignored.
     */
    private val toggle = CommandHandler { _, _ ->
        traps.clear()
        context?.client()?.consolePrint("Hunter traps forgotten.")
    }

    /**
     * Scene units per tile.
     */
    private const val TILE = 512

    private const val PIE_ALPHA = 90

    /**
     * Opaque ARGB defaults for the colour settings.
     */
    private const val YELLOW = 0xFFFFFF00.toInt()
    private const val GREEN = 0xFF00FF00.toInt()
    private const val RED = 0xFFFF0000.toInt()
    private const val ORANGE = 0xFFFFC800.toInt()
}
