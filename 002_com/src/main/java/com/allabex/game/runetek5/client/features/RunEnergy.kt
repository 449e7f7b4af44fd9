package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Shows how long the run energy lasts and how long it takes to recover in a tooltip over the run orb, and can
 * replace the orb's energy number with the seconds of running left.
 *
 * The times are rounded up to whole 600ms ticks with `Math.ceil`.
 */
object RunEnergy : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "runenergy",
        "Run Energy",
        "1",
        40,
        "Shows how long your run energy lasts and how long it takes to come back, over the run orb.",
        "Quill",
    )

    // ----- Settings -----

    @JvmField
    var enabled: Boolean = true

    /** `/runenergy`: whether the seconds of running left replace the run-energy number on the orb itself. */
    @JvmField
    var replaceOrbText: Boolean = false

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        replaceOrbText = config.getBoolean("replaceOrbText", false)
    }

    // ----- Energy math -----

    /** Energy drained per tick while running, in hundredths of a percent; the weight is clamped to 0..64. */
    @JvmStatic
    fun drainPerTick(weight: Int): Int {
        var w = weight
        if (w < 0) w = 0 else if (w > MAX_WEIGHT) w = MAX_WEIGHT
        // Integer math: weight 0 drains 67 per tick and weight 64 drains 134, so a full bar of
        // 10000 lasts 150 ticks unloaded and 75 fully loaded.
        return DRAIN_BASE + DRAIN_BASE * w / MAX_WEIGHT
    }

    /** Energy restored per tick in hundredths of a percent at agility level 1..99; resting and music restore faster. */
    @JvmStatic
    fun restorePerTick(agility: Int, movement: Int): Int {
        val a = agility.coerceIn(1, MAX_LEVEL)
        return when (movement) {
            RESTING -> interpolate(a, REST_LOW, REST_HIGH)
            MUSIC -> interpolate(a, MUSIC_LOW, MUSIC_HIGH)
            else -> interpolate(a, WALK_LOW, WALK_HIGH)
        }
    }

    // Linear interpolation from `low` at level 1 to `high` at level 99.
    private fun interpolate(level: Int, low: Int, high: Int): Int =
        (low * (MAX_LEVEL - level) + high * (level - 1)) / (MAX_LEVEL - 1)

    /** Running time left at the current weight, rounded up to whole ticks; `inSeconds` gives a plain second count
     *  instead of an m:ss clock. */
    @JvmStatic
    fun runTimeRemaining(energyPercent: Int, weight: Int, inSeconds: Boolean): String {
        // Energy is in hundredths of a percent, so 50% at weight 0 is 5000 / 67 = 74.6, ceiled to
        // 75 ticks, which is 45 seconds.
        val ticks = kotlin.math.ceil(energyPercent * PERCENT.toDouble() / drainPerTick(weight))
        val seconds = ticks * TICK_MILLIS / 1000.0
        return if (inSeconds) "${seconds.toInt()}s" else clock(seconds.toInt())
    }

    /** Seconds until the energy is full again, rounded up to whole ticks; -1 while running. */
    @JvmStatic
    fun recoverTimeRemaining(energyPercent: Int, agility: Int, movement: Int, running: Boolean): Int {
        if (running) return -1
        // The game reports energy as a whole percent, so the missing amount is always a multiple
        // of 100 hundredths.
        val missing = MAX_ENERGY - energyPercent * PERCENT
        // Walking at level 1 restores 27 per tick, so recovering from 0 takes ceil(10000 / 27) =
        // 371 ticks, which is 222 seconds.
        val ticks = kotlin.math.ceil(missing.toDouble() / restorePerTick(agility, movement))
        return (ticks * TICK_MILLIS / 1000.0).toInt()
    }

    /** Formats seconds as m:ss. */
    @JvmStatic
    fun clock(seconds: Int): String {
        val minutes = seconds / 60
        val rest = seconds % 60
        return "$minutes:${if (rest < 10) "0" else ""}$rest"
    }

    // ----- Tooltip over the run orb -----

    /** The tooltip rows, separated by `</br>`. */
    @JvmStatic
    fun tooltipText(client: ClientApi): String {
        val energy = client.runEnergy()
        val weight = client.weight()
        return buildString {
            append("Weight: ").append(weight).append(" kg</br>")
            if (replaceOrbText) append("Run Energy: ").append(energy).append('%')
            else append("Run Time Remaining: ").append(runTimeRemaining(energy, weight, false))
            val player = client.localPlayer()
            // The player only counts as running with a destination tile set; standing still with
            // run toggled on still recovers energy.
            val running = player != null && player.isRunning() && client.destinationTileX() >= 0
            val until100 = recoverTimeRemaining(energy, client.skillLevel(16), client.varp(MOVEMENT_VARP), running)
            // Recovery shows only when the time is positive, which hides it both while running
            // (-1) and at full energy (0).
            if (until100 > 0) append("</br>100% Energy In: ").append(clock(until100))
        }
    }

    /** Each frame, adds the tooltip while the cursor is over the run orb. */
    private val overlay = Overlay { _, _ ->
        if (enabled) context?.client()?.let { tooltip(it) }
    }

    // ----- Replacing the orb text -----

    /** Refreshes the orb text every game tick. */
    private val tickListener = EventListener<GameTick> {
        if (enabled) context?.client()?.let { updateOrbText(it) }
    }

    /** Whether the orb text has been replaced and needs to be restored. */
    private var orbTextReplaced = false

    /** Sets the orb text to the seconds of running left while the replacement is on and the player is logged in. */
    @JvmStatic
    fun updateOrbText(client: ClientApi) {
        if (!replaceOrbText || client.gameState() != GameState.LOGGED_IN) return
        val text = client.widget(RUN_ORB, RUN_ORB_TEXT) ?: return
        val wanted = runTimeRemaining(client.runEnergy(), client.weight(), true)
        // Writing only on change avoids re-setting the widget text on every tick.
        if (text.text() != wanted) text.setText(wanted)
        // The flag is set even when the text already matched, so that reset always puts the energy
        // number back later.
        orbTextReplaced = true
    }

    /** Puts the run-energy number back on the orb if it was replaced. */
    @JvmStatic
    fun resetOrbText(client: ClientApi) {
        // Clearing the flag first stops a second call from overwriting the text the game has since
        // set.
        if (!orbTextReplaced) return
        orbTextReplaced = false
        client.widget(RUN_ORB, RUN_ORB_TEXT)?.setText(client.runEnergy().toString())
    }

    /**
     * `/runenergy`: flips whether the orb shows the run time left, saves the choice and reports the new mode in the
     * console.
     */
    private val toggle = CommandHandler { _, _ ->
        replaceOrbText = !replaceOrbText
        context?.config()?.setBoolean("replaceOrbText", replaceOrbText)
        context?.config()?.save()
        // Turning the mode off restores the number at once instead of waiting for the game to
        // rewrite it.
        context?.client()?.let { if (!replaceOrbText) resetOrbText(it) }
        context?.client()?.consolePrint(
            if (replaceOrbText) "The run orb shows the run time left." else "The run orb shows the run energy.",
        )
    }

    override fun start(context: PluginContext) {
        RunEnergy.context = context
        val s = context.settings()
        s.toggle("enabled", "Run Energy", true)
        s.toggle("replaceOrbText", "Replace orb text with run time left", false)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.addOverlay(overlay)
        context.registerCommand("runenergy", toggle)
    }

    override fun stop() {
        // Reset runs before the context is cleared, because the listeners and the overlay need the
        // context to reach the client.
        context?.client()?.let(::resetOrbText)
        context = null
    }

    /** Re-reads this plugin's settings when they change and restores the orb text once the replacement is off. */
    private val settingListener = EventListener<SettingChanged> {
        if (it.pluginId == DESCRIPTOR.id) {
            context?.config()?.let { config -> readSettings(config) }
            // Either setting turning off puts the real energy number back; reset does nothing
            // unless the text was replaced.
            context?.client()?.let { client -> if (!enabled || !replaceOrbText) resetOrbText(client) }
        }
    }

    private fun tooltip(client: ClientApi) {
        if (client.gameState() != GameState.LOGGED_IN) return
        val orb = client.widget(RUN_ORB, RUN_ORB_BUTTON) ?: return
        // A non-positive screen X means the orb is not laid out on screen yet, so the hit test
        // below would be meaningless.
        if (orb.isHidden() || orb.screenX() <= 0) return
        val x = client.mouseX() - orb.screenX()
        val y = client.mouseY() - orb.screenY()
        // The bounds are half-open, so the pixel at x == width is already outside the orb.
        if (x < 0 || y < 0 || x >= orb.width() || y >= orb.height()) return
        client.addTooltip(tooltipText(client))
    }

    private var context: PluginContext? = null

    const val RUN_ORB = 750
    const val RUN_ORB_BUTTON = 3
    const val RUN_ORB_TEXT = 5
    const val MOVEMENT_VARP = 173
    const val RESTING = 3
    const val MUSIC = 4
    const val MAX_ENERGY = 10_000
    private const val MAX_WEIGHT = 64
    private const val DRAIN_BASE = 67
    private const val MAX_LEVEL = 99
    private const val PERCENT = 100
    private const val TICK_MILLIS = 600
    private const val WALK_LOW = 27
    private const val WALK_HIGH = 157
    private const val REST_LOW = 168
    private const val REST_HIGH = 310
    private const val MUSIC_LOW = 240
    private const val MUSIC_HIGH = 400
}
