package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.FrameDraw
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Regeneration meter: a ring along the hitpoints orb showing the countdown to the
 * next point regenerated, and a fill on the spec bar showing progress to the next
 * point of spec energy.
 */
internal object RegenMeter : Plugin {
    @JvmField
    val DESCRIPTOR =
        PluginDescriptor("regenmeter", "Regeneration Meter", "1", 40, description = "Shows the time to your next life points heal round the orb, and to the next special attack energy on the combat tab.", author = "Quillon")

    @JvmField
    var enabled = true

    private const val CYCLES_PER_TICK = 30
    private const val TICK_MILLIS = 600
    const val HP_REGEN_TICKS = 10
    const val SPEC_REGEN_TICKS = 50
    const val SPECIAL_VARP = 300
    const val MAX_SPECIAL = 1000
    private const val LP_PER_LEVEL = 10
    private const val RING_STEPS = 120
    private const val HITPOINTS_COLOUR = -2291196
    private const val SPECIAL_COLOUR = -13970181

    const val HEALTH_ORB = 748
    const val HEALTH_ORB_CIRCLE = 3
    const val COMBAT_TAB = 884
    const val SPECIAL_BAR = 4

    @JvmField
    var showHitpoints = true
    @JvmField
    var showSpecial = true
    @JvmField
    var showWhenNoChange = false
    @JvmField
    var notifyBeforeHpRegenDuration = 0

    /** Ticks since the last observed change in life points / special energy, each in a cycle of 0 up to but not including its regeneration time. */
    @JvmField
    var ticksSinceHpRegen = 0
    @JvmField
    var ticksSinceSpecRegen = 0

    /** Fraction of progress to the regen, 0.0 to 1.0. */
    @JvmField
    var hitpointsPercentage = 0.0
    @JvmField
    var specialPercentage = 0.0

    @JvmField
    var lastLifePoints = -1
    @JvmField
    var lastSpecial = -1

    @JvmField
    var lastNotification: String? = null
    @JvmField
    var drawnLastFrame = 0

    private var lastTick = -1

    private var context: PluginContext? = null

    private val onTick = EventListener<GameTick> { e ->
        if (!enabled) {
            lastLifePoints = -1
            lastSpecial = -1
            return@EventListener
        }
        // The server tick advances in client cycles; count each game tick once.
        val currentTick = e.serverTick / CYCLES_PER_TICK
        // Several tick events can fall in one game tick; only the first advances the counters.
        if (currentTick != lastTick) {
            lastTick = currentTick
            context?.client()?.let(::tick)
        }
    }

    /** Both bars live in the interface space, which is the frame the screen position is in. */
    private val onFrame = EventListener<FrameDraw> { e -> if (enabled) context?.client()?.let { draw(e.graphics, it) } }

    private val onSetting = EventListener<SettingChanged> { if (it.pluginId == DESCRIPTOR.id) context?.config()?.let(::readSettings) }

    private val toggle =
        CommandHandler { _, _ ->
            val on = !showHitpoints && !showSpecial
            showHitpoints = on
            showSpecial = on
            context?.config()?.setBoolean("showHitpoints", on)
            context?.config()?.setBoolean("showSpecial", on)
            context?.config()?.save()
            context?.client()?.consolePrint(if (on) "Regeneration meter on." else "Regeneration meter off.")
        }

    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Regeneration Meter", true)
        s.toggle("showHitpoints", "Show hitpoints regen", true)
        s.toggle("showSpecial", "Show spec. attack regen", true)
        s.toggle("showWhenNoChange", "Show at full hitpoints", false)
        s.number("notifyBeforeHpRegenDuration", "Hitpoint notification (seconds)", 0, 0, 6, 1)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, onSetting)
        context.events().subscribe(Events.GAME_TICK, onTick)
        context.events().subscribe(Events.FRAME_DRAW, onFrame)
        context.registerCommand("regenmeter", toggle)
    }

    override fun stop() {
        context = null
        // Values observed in the stopped session must not be compared with the next one's.
        lastLifePoints = -1
        lastSpecial = -1
        lastTick = -1
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        showHitpoints = config.getBoolean("showHitpoints", true)
        showSpecial = config.getBoolean("showSpecial", true)
        showWhenNoChange = config.getBoolean("showWhenNoChange", false)
        notifyBeforeHpRegenDuration = config.getInt("notifyBeforeHpRegenDuration", 0)
    }

    /** Advances both regeneration counters by one game tick. */
    @JvmStatic
    fun tick(client: ClientApi) {
        // Spec energy regenerates every fifty ticks while below full; a rise restarts the count.
        val special = client.varp(SPECIAL_VARP)
        // The count runs only while spec is below full and has not risen; a first reading, full
        // spec or a rise resets it to zero.
        if (lastSpecial >= 0 && special < MAX_SPECIAL && lastSpecial >= special) {
            ticksSinceSpecRegen = (ticksSinceSpecRegen + 1) % SPEC_REGEN_TICKS
        } else {
            ticksSinceSpecRegen = 0
        }
        lastSpecial = special
        specialPercentage = ticksSinceSpecRegen / SPEC_REGEN_TICKS.toDouble()

        val lifePoints = StatusBars.lifePoints(client)
        // Skill 3 is Hitpoints.
        val maxLifePoints = client.skillBaseLevel(3) * LP_PER_LEVEL
        // Leaving full restarts the count, as regen starts from that point.
        val fellFromFull = lastLifePoints >= maxLifePoints && lifePoints < maxLifePoints
        // A rise in life points since the last tick; a first reading of -1 is handled by the check
        // below instead.
        val healed = lastLifePoints in 0..<lifePoints
        // A heal, or falling from full, restarts the count.
        if (lastLifePoints < 0 || fellFromFull || healed) {
            ticksSinceHpRegen = 0
        } else {
            ticksSinceHpRegen = (ticksSinceHpRegen + 1) % HP_REGEN_TICKS
        }
        lastLifePoints = lifePoints
        hitpointsPercentage = ticksSinceHpRegen / HP_REGEN_TICKS.toDouble()
        // At exactly full, the ring is hidden unless the setting asks to show it.
        if (lifePoints == maxLifePoints && !showWhenNoChange) {
            hitpointsPercentage = 0.0
        } else if (lifePoints > maxLifePoints) {
            // Degen away from the cap: the orb empties rather than fills.
            hitpointsPercentage = 1 - hitpointsPercentage
        }
        // Only between 1 and below max, so neither death nor full health sends a notice.
        if (notifyBeforeHpRegenDuration > 0 && lifePoints in 1..<maxLifePoints && shouldNotify()) {
            lastNotification = "Your next hitpoint will regenerate soon!"
            client.notify(lastNotification!!)
        }
    }

    /** True on the one tick that is the configured duration before the next hitpoint. */
    @JvmStatic
    fun shouldNotify(): Boolean {
        val ticksBefore = HP_REGEN_TICKS - ticksSinceHpRegen
        // Seconds rounded up to whole ticks: 1 second is 1,000 / 600 = 1.67, so 2 ticks before the
        // heal.
        val notifyTick = Math.ceil(notifyBeforeHpRegenDuration * 1000.0 / TICK_MILLIS).toInt()
        // Equal on a single tick per cycle, so each regen cycle notifies at most once.
        return ticksBefore == notifyTick
    }

    private fun draw(
        g: Graphics,
        client: ClientApi,
    ) {
        drawnLastFrame = 0
        if (client.gameState() != GameState.LOGGED_IN) return
        // A zero fraction draws nothing, which also covers the hidden full health case.
        if (showHitpoints && hitpointsPercentage > 0) {
            val orb = client.widget(HEALTH_ORB, HEALTH_ORB_CIRCLE)
            if (orb != null && !orb.isHidden() && orb.width() > 0) {
                // The ring sits just inside the orb's edge.
                ring(
                    g,
                    orb.screenX() + orb.width() / 2,
                    orb.screenY() + orb.height() / 2,
                    orb.width() / 2 - 1,
                    hitpointsPercentage,
                    HITPOINTS_COLOUR,
                )
                drawnLastFrame++
            }
        }
        if (showSpecial && specialPercentage > 0) {
            val bar = client.widget(COMBAT_TAB, SPECIAL_BAR)
            // A two pixel strip along the bottom of the bar.
            if (bar != null && !bar.isHidden() && bar.width() > 0) {
                // Truncated, so a 100 pixel bar at 0.499 fills 49 pixels.
                val width = (bar.width() * specialPercentage).toInt()
                g.fillRect(bar.screenX(), bar.screenY() + bar.height() - 2, width, 2, SPECIAL_COLOUR)
                drawnLastFrame++
            }
        }
    }

    /** Draws a clockwise ring of two pixel dots from twelve o'clock, covering percent of the circle. */
    @JvmStatic
    fun ring(
        g: Graphics,
        cx: Int,
        cy: Int,
        radius: Int,
        percent: Double,
        argb: Int,
    ) {
        // One dot per step, about 120 over a full circle; at least one so a small fraction still
        // shows.
        val steps = max(1, (RING_STEPS * percent).toInt())
        for (i in 0..steps) {
            val angle = 2.0 * PI * percent * i / steps
            // Angle 0 is twelve o'clock; sin/cos sweep clockwise from there.
            val x = cx + (sin(angle) * radius).roundToInt()
            val y = cy - (cos(angle) * radius).roundToInt()
            // Each dot is two pixels square, offset so it centres on the point.
            g.fillRect(x - 1, y - 1, 2, 2, argb)
        }
    }
}
