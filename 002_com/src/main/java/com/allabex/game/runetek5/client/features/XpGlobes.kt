/*
 * Tracks recent experience gains per skill and keeps the short list of globes that XpGlobesOverlay
 * draws. StatChanged events go to statChanged, which updates a per-skill tracker state, caches one
 * XpGlobe per skill and inserts it into globes. ClientTick events drive tick, which advances the
 * tracker states and expires old globes. Settings are declared and read in start, reread on
 * SettingChanged for this plugin's id, and persisted by the toggle command and by flip. Leaving
 * the logged-in state, or calling stop, clears all runtime state through reset.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.SettingsSchema
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import com.allabex.game.runetek5.plugin.api.events.StatChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.currentTimeMillis

/**
 * Shows an orb per skill you've gained XP in recently, each filling to the next level.
 * Rendering is done by [XpGlobesOverlay].
 */
object XpGlobes : Plugin {

    /**
     * Cap on visible globes; addXpGlobe drops the oldest by time once a sixth one arrives.
     */
    const val MAXIMUM_SHOWN_GLOBES = 5
    /**
     * These packed colour ints are the fallbacks in both declareSettings and readSettings, and
     * ORANGE also colours the tooltip row labels in the overlay.
     */
    const val ORANGE = -14336
    const val BLACK = -16777216
    const val GREY_BACKGROUND = 2139127936
    const val DEFAULT_ARC_WIDTH = 2
    const val DEFAULT_ORB_SIZE = 40
    const val DEFAULT_DURATION = 10

    /**
     * One globe per skill, reused across gains: currentXp is the last xp that produced an update,
     * and time is when the skill last gained or was hovered, which tick compares against
     * xpOrbDuration.
     */
    class XpGlobe(@JvmField val skill: Int, @JvmField var currentXp: Long, @JvmField var currentLevel: Int, @JvmField var time: Long)

    private const val MAX_REAL_LEVEL = 99
    private const val MAX_DUNGEONEERING_LEVEL = 120

    @JvmField
    val DESCRIPTOR = PluginDescriptor("xpglobes", "XP Globes", "1", 40,
        "Shows a globe for each skill you gain experience in with your progress to the next level; hover it for XP left, actions left, XP per hour and time to goal.", "Example Author")

    // ---- settings ----
    @JvmField var enabled = true
    /**
     * These fields mirror config values, are overwritten by readSettings, and are read directly by
     * the overlay every frame.
     */
    @JvmField var enableTooltips = true
    @JvmField var showXpLeft = true
    @JvmField var showActionsLeft = true
    @JvmField var showXpHour = true
    @JvmField var showTimeTilGoal = true
    @JvmField var hideMaxed = false
    @JvmField var showVirtualLevel = false
    @JvmField var enableCustomArcColor = false
    @JvmField var progressArcColor = ORANGE
    @JvmField var progressOrbOutLineColor = BLACK
    @JvmField var progressOrbBackgroundColor = GREY_BACKGROUND
    /**
     * readSettings clamps these to 1..20 px, 16..120 px and 1..600 seconds respectively.
     */
    @JvmField var progressArcStrokeWidth = 2
    @JvmField var xpOrbSize = 40
    @JvmField var xpOrbDuration = 10
    /**
     * Not declared in the settings schema; it changes only through flip and is read back from the
     * same config key.
     */
    @JvmField var alignOrbsVertically = false

    // ---- runtime state ----
    private val globeCache = arrayOfNulls<XpGlobe>(25)
    /**
     * Visible globes, kept sorted by skill index and capped at MAXIMUM_SHOWN_GLOBES; globeCache
     * and states are indexed by skill 0..24, matching the range check in statChanged.
     */
    @JvmField val globes = ArrayList<XpGlobe>()
    private val states = arrayOfNulls<XpTrackerState>(25)
    /** Current time in milliseconds; replaceable. */
    @JvmField var clock: () -> Long = { currentTimeMillis() }
    /**
     * -1 means there was no previous tick, so the first tick after start or reset records the time
     * without passing a delta to the states.
     */
    private var lastTickMillis = -1L

    // Set in start, cleared in stop.
    private var context: PluginContext? = null

    private val statListener = EventListener<StatChanged> { statChanged(it.skill, it.newXp.toLong()) }
    private val tickListener = EventListener<ClientTick> { tick() }
    /**
     * Any state other than LOGGED_IN wipes globes, cached baselines and tracker states, so the
     * next login starts fresh.
     */
    private val stateListener = EventListener<GameStateChanged> { if (it.state != GameState.LOGGED_IN) reset() }
    /**
     * Rereads every setting when this plugin's settings change; it does nothing while the plugin
     * is not started.
     */
    private val settingListener = EventListener<SettingChanged> { e ->
        if (e.pluginId == DESCRIPTOR.id) context?.let { readSettings(it.config()) }
    }

    /**
     * Console command that flips enabled, persists the value and clears visible globes when
     * switching off; it does nothing before start.
     */
    private val toggle = CommandHandler { _, _ ->
        val ctx = context ?: return@CommandHandler
        enabled = !enabled
        ctx.config().setBoolean("enabled", enabled)
        ctx.config().save()
        if (!enabled) globes.clear()
        ctx.client().consolePrint(if (enabled) "XP globes on." else "XP globes off.")
    }

    /**
     * The context is stored first because settingListener, toggle and flip reach config through
     * it; settings are read before subscribing, so the first events already see configured values.
     */
    override fun start(context: PluginContext) {
        this.context = context
        declareSettings(context.settings())
        readSettings(context.config())
        context.events().subscribe(Events.STAT_CHANGED, statListener)
        context.events().subscribe(Events.CLIENT_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.addOverlay(XpGlobesOverlay)
        context.registerCommand("xpglobes", toggle)
    }

    /**
     * Clearing the context turns settingListener, toggle and flip into no-ops and makes the
     * overlay render nothing; reset then drops all tracked data.
     */
    override fun stop() {
        context = null
        reset()
    }

    @JvmStatic
    fun context(): PluginContext? = context

    // ---- settings (config keys; field type → widget) ----
    private fun declareSettings(s: SettingsSchema) {
        // Colour and number keys are their display labels, so they must match the strings in
        // readSettings exactly; each number entry carries its default followed by the same bounds
        // that readSettings clamps to.
        s.toggle("enabled", "XP globes", true)
        s.toggle("enableTooltips", "Enable tooltips", true)
        s.toggle("showXpLeft", "Show XP left", true)
        s.toggle("showActionsLeft", "Show actions left", true)
        s.toggle("showXpHour", "Show XP/hr", true)
        s.toggle("showTimeTilGoal", "Show time til goal", true)
        s.toggle("hideMaxed", "Hide maxed skills", false)
        s.toggle("showVirtualLevel", "Show virtual level", false)
        s.toggle("enableCustomArcColor", "Enable custom arc color", false)
        s.colour("Progress arc color", "Progress arc color", ORANGE, true)
        s.colour("Progress orb outline color", "Progress orb outline color", BLACK, true)
        s.colour("Progress orb background color", "Progress orb background color", GREY_BACKGROUND, true)
        s.number("Progress arc width", "Progress arc width (px)", 2, 1, 20, 1)
        s.number("Orb size", "Size of orbs (px)", 40, 16, 120, 1)
        s.number("Orb duration", "Duration of orbs (seconds)", 10, 1, 600, 1)
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        // Missing keys fall back to the schema defaults, and numbers are clamped, so a stored orb
        // size of 200 becomes 120 and 0 becomes 16.
        enabled = config.getBoolean("enabled", true)
        enableTooltips = config.getBoolean("enableTooltips", true)
        showXpLeft = config.getBoolean("showXpLeft", true)
        showActionsLeft = config.getBoolean("showActionsLeft", true)
        showXpHour = config.getBoolean("showXpHour", true)
        showTimeTilGoal = config.getBoolean("showTimeTilGoal", true)
        hideMaxed = config.getBoolean("hideMaxed", false)
        showVirtualLevel = config.getBoolean("showVirtualLevel", false)
        enableCustomArcColor = config.getBoolean("enableCustomArcColor", false)
        progressArcColor = config.getColour("Progress arc color", ORANGE)
        progressOrbOutLineColor = config.getColour("Progress orb outline color", BLACK)
        progressOrbBackgroundColor = config.getColour("Progress orb background color", GREY_BACKGROUND)
        progressArcStrokeWidth = config.getInt("Progress arc width", 2).coerceIn(1, 20)
        xpOrbSize = config.getInt("Orb size", 40).coerceIn(16, 120)
        xpOrbDuration = config.getInt("Orb duration", 10).coerceIn(1, 600)
        alignOrbsVertically = config.getBoolean("alignOrbsVertically", false)
    }

    /** Gear-menu "Flip": toggle vertical alignment and persist it. */
    @JvmStatic
    fun flip() {
        alignOrbsVertically = !alignOrbsVertically
        context?.let { it.config().setBoolean("alignOrbsVertically", alignOrbsVertically); it.config().save() }
    }

    /** Dungeoneering (skill 24) goes up to level 120. */
    @JvmStatic
    fun maxRealLevel(skill: Int): Int = if (skill == 24) MAX_DUNGEONEERING_LEVEL else MAX_REAL_LEVEL

    /**
     * The tracker state is updated on every valid call, but a globe changes only when xp rises
     * above its cached value. The first event for a skill just caches a baseline globe without
     * showing it. For example, events of 1000 and then 1050 xp: the first caches the globe, and
     * the second updates it and, if enabled, adds it to globes.
     */
    @JvmStatic
    fun statChanged(skill: Int, xp: Long) {
        if (skill !in 0 until 25) return
        val now = clock()
        ownState(skill, xp, now)

        // recreate the globe with updated time
        val previousGlobe = globeCache[skill]
        // Equal or lower xp, such as a repeated event, leaves the globe and its timer untouched.
        if (previousGlobe != null && previousGlobe.currentXp >= xp) return

        // The level is capped at the skill's real maximum. At the cap, hideMaxed drops the update
        // before any globe is cached, while showVirtualLevel restores the uncapped level.
        var currentLevel = minOf(XpTrackerState.levelForXp(xp), maxRealLevel(skill))
        if (currentLevel >= maxRealLevel(skill)) {
            if (hideMaxed) return
            if (showVirtualLevel) currentLevel = XpTrackerState.levelForXp(xp)
        }

        val globe = previousGlobe
        if (globe == null) {
            globeCache[skill] = XpGlobe(skill, xp, currentLevel, now)
        } else {
            globe.currentXp = xp
            globe.currentLevel = currentLevel
            globe.time = now
            // While disabled, the cached globe still tracks xp, so turning globes back on resumes
            // from current values.
            if (enabled) addXpGlobe(globe)
        }
    }

    private fun addXpGlobe(globe: XpGlobe) {
        // XpGlobe has no equals override, so this is an identity check; a globe that is already
        // visible keeps its slot with the fields its caller refreshed.
        if (globes.contains(globe)) return

        // ordered by skill index
        var idx = 0
        while (idx < globes.size && globes[idx].skill < globe.skill) idx++
        globes.add(idx, globe)

        // if limit exceeded remove the oldest globe
        if (globes.size > MAXIMUM_SHOWN_GLOBES) {
            // The new globe has the latest time, so the one evicted is whichever other globe
            // gained or was hovered longest ago; on a tie, the earlier one in skill order goes.
            globes.remove(globes.minByOrNull { it.time })
        }
    }

    /** Ticks the per-skill rate/goal state and drops orbs past their display duration. */
    @JvmStatic
    fun tick() {
        val nowMillis = clock()
        // Skipped on the first tick after reset, so no delta spans logged-out time.
        if (lastTickMillis >= 0L) {
            val delta = nowMillis - lastTickMillis
            for (s in states) s?.tick(delta)
        }
        lastTickMillis = nowMillis
        if (globes.isNotEmpty()) {
            // For example, a duration of 10 with now at 50000 gives a cutoff of 40000, and a globe
            // stamped 39999 is removed. It stays in globeCache, so the next gain re-adds the same
            // object.
            val cutoff = nowMillis - xpOrbDuration * 1000L
            globes.removeAll { it.time < cutoff }
        }
    }

    /** Keeps this plugin's own per-skill state current and recomputes its goals from the new xp. */
    private fun ownState(skill: Int, xp: Long, now: Long) {
        // A new state starts from the first xp seen; later calls pass the timestamp to update
        // before goals are recomputed from the same xp.
        var s = states[skill]
        if (s == null) {
            s = XpTrackerState(xp)
            s.updateGoals(xp)
            states[skill] = s
        } else {
            s.update(xp, now)
            s.updateGoals(xp)
        }
    }

    /** Core XpTracker's state when it's on and has one for the skill, else our own. */
    @JvmStatic
    fun state(skill: Int): XpTrackerState? =
        (if (XpTracker.enabled) XpTracker.states[skill] else null) ?: states[skill]

    @JvmStatic
    fun reset() {
        // After this, the next stat event for each skill again only seeds a baseline globe.
        globes.clear()
        globeCache.fill(null)
        states.fill(null)
        lastTickMillis = -1L
    }
}
