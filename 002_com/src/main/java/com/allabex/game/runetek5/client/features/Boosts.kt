/*
 * Tracks boosted and drained skill levels, counts down to the next stat change, and drives
 * infoboxes that display both. Stat-change events record per-skill levels and stamp the server
 * tick of each one-point drop or rise, and they set a dirty flag. Each game tick recomputes which
 * shown skills differ from base and expires or restarts the two countdown timers. The infoboxes
 * read this shared state on every render through the stored plugin context. start must run first,
 * because the listeners, command and infoboxes all do nothing while that context is null.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.InfoBox
import com.allabex.game.runetek5.plugin.api.InfoBoxPriority
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Skill
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import com.allabex.game.runetek5.plugin.api.events.StatChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Shows boosted and drained skill levels and the time until the next
 * stat change, as infoboxes or a panel, and can notify when a boost
 * runs low.
 */
object Boosts : Plugin {

    /**
     * Its id is also the filter that settingListener applies to incoming setting events.
     */
    @JvmField val DESCRIPTOR = PluginDescriptor(
        id = "boosts",
        name = "Boosts Information",
        version = "1",
        apiVersion = 40,
        description = "Shows your boosted and drained combat and skill levels and the " +
            "time to the next change, as a panel or infoboxes, and can warn when a " +
            "boost runs low.",
        author = "Example Dev",
    )

    // ---- The settings domain ----

    @JvmField val DISPLAY_BOOSTS = arrayOf("None", "Combat", "Non Combat", "Both")
    /**
     * Settings store the chosen label as text, and readSettings turns it back into its index here,
     * so the order of these labels must match the CHANGE_ constants below.
     */
    @JvmField val CHANGE_MODES = arrayOf("Always", "Boosted", "Never")

    /**
     * These values are indexes into DISPLAY_BOOSTS and are compared against displayBoosts in
     * updateShownSkills.
     */
    const val BOOSTS_NONE = 0
    const val BOOSTS_COMBAT = 1
    const val BOOSTS_NON_COMBAT = 2
    const val BOOSTS_BOTH = 3

    /**
     * These values are indexes into CHANGE_MODES and are compared against displayNextBuffChange
     * and displayNextDebuffChange.
     */
    const val CHANGE_ALWAYS = 0
    const val CHANGE_BOOSTED = 1
    const val CHANGE_NEVER = 2

    /** The combat skills that can be shown. */
    @JvmField val COMBAT = intArrayOf(0, 2, 1, 4, 6)

    /** The non-combat skills that can be shown. */
    @JvmField val SKILLING = intArrayOf(
        14, 16, 13, 15, 10, 17,
        7, 12, 11, 9, 8, 20,
        18, 19, 22, 21, 24,
    )

    // ---- Timing ----

    /** Ticks between stat changes. */
    const val RESTORE_TICKS = 100

    /** Ticks between stat changes while berserker is active. */
    const val BERSERKER_TICKS = 115

    /**
     * changeTime uses these two together, so one tick counts as 30 × 20 = 600 ms.
     */
    private const val CYCLES_PER_TICK = 30
    private const val CYCLE_MILLIS = 20

    // The server state these are read from.
    const val PRAYER_BOOK_VARP = 1584 // 1 = curses, 0 = prayer
    const val CURSES_VARP = 1582
    const val BERSERKER_BIT = 5
    const val PRAYERS_VARP = 1395
    const val RAPID_RESTORE_BIT = 6

    const val DRAINED = -1166541
    const val YELLOW = -256
    const val GREEN = -16711936
    const val WHITE = -1
    const val RED_BRIGHTER = -65536

    // ---- The configuration ----

    @JvmField var enabled: Boolean = true
    /**
     * An index into DISPLAY_BOOSTS, which readSettings falls back to BOOSTS_COMBAT when the stored
     * label is unknown.
     */
    @JvmField var displayBoosts: Int = BOOSTS_COMBAT
    @JvmField var relativeBoost: Boolean = false
    @JvmField var displayIndicators: Boolean = true
    @JvmField var displayPanel: Boolean = false
    @JvmField var compactDisplay: Boolean = false
    /**
     * The buff mode governs the lastChangeDown timer and the debuff mode governs lastChangeUp, as
     * changeDownTicks, changeUpTicks and configChanged read them.
     */
    @JvmField var displayNextBuffChange: Int = CHANGE_BOOSTED
    @JvmField var displayNextDebuffChange: Int = CHANGE_NEVER

    /** Boosts above this are shown green, boosts at or below it yellow. */
    @JvmField var boostThreshold: Int = 0

    /**
     * When this is on, statChanged notifies each time a boost falls from above boostThreshold to
     * at or below it.
     */
    @JvmField var notifyOnBoost: Boolean = false

    // ---- State ----

    /** Skills chosen for display. */
    @JvmField val shown = BooleanArray(25)

    /** Boosted or drained, per skill. */
    @JvmField val toDisplay = BooleanArray(25)

    /**
     * This holds the last level seen per skill, and -1 means no level has been seen yet, so the
     * first event for a skill only sets a baseline and stamps no timer.
     */
    private val lastLevels = IntArray(25) { -1 }

    /** Server tick of the last stat decrease, or -1. */
    @JvmField var lastChangeDown = -1

    /** Server tick of the last stat increase, or -1. */
    @JvmField var lastChangeUp = -1

    /**
     * updateBoostedStats sets this when any shown skill is below base, and in CHANGE_BOOSTED mode
     * changeUpTicks returns -1 unless it is set.
     */
    @JvmField var changedDown = false
    /**
     * This is latched by changeDownTicks so that, once the berserker length is chosen, the
     * countdown keeps it even after more than RESTORE_TICKS ticks.
     */
    private var berserkerBeenActive = false

    @JvmField var changedUp = false
    /**
     * Stat and setting changes set this, and the next tick clears it and recomputes the boosted
     * stats, which batches many changes into one pass.
     */
    private var dirty = false

    /** Text of the last low-boost notification. */
    @JvmField var lastNotification: String? = null

    /** While true, notifications are recorded but not posted. */
    @JvmField var quiet: Boolean = false

    // ---- Registered components ----

    private val indicators = arrayOfNulls<BoostIndicator>(25)
    /**
     * The debuff box is built with up = true and so reads changeUpTicks, while the buff box reads
     * changeDownTicks.
     */
    private var debuffIndicator: StatChangeIndicator? = null
    private var buffIndicator: StatChangeIndicator? = null

    /**
     * This is null before start and after stop, and every listener, the command and each infobox
     * check it, so they all become no-ops without it.
     */
    private var context: PluginContext? = null

    private val statListener = EventListener<StatChanged> { e ->
        context?.client()?.let { statChanged(it, e) }
    }

    private val tickListener = EventListener<GameTick> {
        context?.client()?.let { tick(it) }
    }

    /**
     * This leaves the changed flags and lastLevels alone; only the two timer stamps are cleared.
     */
    private val stateListener = EventListener<GameStateChanged> { e ->
        // Reset the timers when leaving the game.
        if (e.state != GameState.LOGGED_IN) {
            lastChangeDown = -1
            lastChangeUp = -1
        }
    }

    /**
     * The settings are re-read from config before configChanged runs, because configChanged
     * depends on the fresh mode and display values.
     */
    private val settingListener = EventListener<SettingChanged> { e ->
        if (e.pluginId != DESCRIPTOR.id) return@EventListener
        context?.config()?.let { readSettings(it) }
        configChanged()
    }

    /**
     * The toggle persists the new value as "enabled", so a later readSettings keeps it instead of
     * restoring the default.
     */
    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        context?.client()?.consolePrint(
            if (enabled) "Boosts information enabled." else "Boosts information disabled.",
        )
    }

    // ---- Plugin lifecycle ----

    override fun start(context: PluginContext) {
        this.context = context

        // Declare the settings UI.
        val s = context.settings()
        // These defaults match the fallbacks in readSettings, so an empty config and an untouched
        // UI agree.
        s.toggle("enabled", "Boosts information", true)
        s.choice("displayBoosts", "Display boosts", DISPLAY_BOOSTS[BOOSTS_COMBAT], DISPLAY_BOOSTS)
        s.toggle("relativeBoost", "Show relative boosts", false)
        s.toggle("displayIndicators", "Display infoboxes", true)
        s.toggle("displayPanel", "Display panel", false)
        s.toggle("compactDisplay", "Compact display", false)
        s.choice("displayNextBuffChange", "Next buff change", CHANGE_MODES[CHANGE_BOOSTED], CHANGE_MODES)
        s.choice("displayNextDebuffChange", "Next debuff change", CHANGE_MODES[CHANGE_NEVER], CHANGE_MODES)
        s.number("boostThreshold", "Boost threshold", 0, 0, 99, 1)
        s.toggle("notifyOnBoost", "Notify on boost threshold", false)

        // Initial settings.
        readSettings(context.config())
        // This must follow readSettings, since it reads displayBoosts, and the cleared lastLevels
        // ensure no stale level from an earlier session stamps a timer.
        updateShownSkills()
        lastLevels.fill(-1)

        // Register the event listeners and the panel/infoboxes.
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.STAT_CHANGED, statListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.addOverlay(BoostsOverlay.panel)
        context.addOverlay(BoostsOverlay.compact)
        // The infoboxes are created lazily and kept in fields, so after stop and a new start the
        // same objects are added again rather than rebuilt.
        val debuff = debuffIndicator ?: StatChangeIndicator(up = true).also { debuffIndicator = it }
        val buff = buffIndicator ?: StatChangeIndicator(up = false).also { buffIndicator = it }
        context.addInfoBox(debuff)
        context.addInfoBox(buff)
        // One box is added per index 0..24 even for untracked skills, but those never render
        // because toDisplay stays false for skills not in shown.
        for (skill in 0 until 25) {
            val indicator = indicators[skill]
                ?: BoostIndicator(skill).also { indicators[skill] = it }
            context.addInfoBox(indicator)
        }

        context.registerCommand("boosts", toggle)
    }

    /**
     * Clearing the context first makes any listener still firing a no-op, and then reset drops all
     * tracked state.
     */
    override fun stop() {
        context = null
        reset()
    }

    /**
     * After this, the next stat event per skill only sets a baseline, and nothing displays until a
     * later tick recomputes toDisplay.
     */
    @JvmStatic
    fun reset() {
        lastChangeDown = -1
        lastChangeUp = -1
        changedUp = false
        changedDown = false
        toDisplay.fill(false)
        lastLevels.fill(-1)
        dirty = false
        berserkerBeenActive = false
    }

    /** The registering context, so overlays can draw. */
    @JvmStatic fun context(): PluginContext? = context

    // ---- Reading settings ----

    private fun choice(config: PluginConfig, key: String, options: Array<String>, default: Int): Int {
        // indexOf returns -1 for a label not among the options, for example a renamed choice, and
        // that case yields the given default index.
        val index = options.indexOf(config.get(key, options[default]))
        return if (index < 0) default else index
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        displayBoosts = choice(config, "displayBoosts", DISPLAY_BOOSTS, BOOSTS_COMBAT)
        relativeBoost = config.getBoolean("relativeBoost", false)
        displayIndicators = config.getBoolean("displayIndicators", true)
        displayPanel = config.getBoolean("displayPanel", false)
        compactDisplay = config.getBoolean("compactDisplay", false)
        displayNextBuffChange = choice(config, "displayNextBuffChange", CHANGE_MODES, CHANGE_BOOSTED)
        displayNextDebuffChange = choice(config, "displayNextDebuffChange", CHANGE_MODES, CHANGE_NEVER)
        boostThreshold = config.getInt("boostThreshold", 0)
        notifyOnBoost = config.getBoolean("notifyOnBoost", false)
    }

    // ---- Settings handlers ----

    /** Applies changed settings. */
    @JvmStatic
    fun configChanged() {
        // Timers whose mode is now Never are cleared at once rather than left to expire, and dirty
        // forces a recompute on the next tick.
        updateShownSkills()
        // Timers set to never shown are cleared.
        if (displayNextBuffChange == CHANGE_NEVER) lastChangeDown = -1
        if (displayNextDebuffChange == CHANGE_NEVER) lastChangeUp = -1
        dirty = true
    }

    @JvmStatic
    fun updateShownSkills() {
        // Everything is cleared first, so BOOSTS_NONE leaves no skill shown, and BOTH sets the
        // union of the two lists.
        java.util.Arrays.fill(shown, false)
        if (displayBoosts == BOOSTS_COMBAT || displayBoosts == BOOSTS_BOTH) {
            for (skill in COMBAT) shown[skill] = true
        }
        if (displayBoosts == BOOSTS_NON_COMBAT || displayBoosts == BOOSTS_BOTH) {
            for (skill in SKILLING) shown[skill] = true
        }
    }

    /**
     * This is a linear scan of both arrays, so a skill outside COMBAT and SKILLING is ignored even
     * when it is in range.
     */
    private fun tracked(skill: Int) = skill in COMBAT || skill in SKILLING

    // ---- Event handlers ----

    @JvmStatic
    fun statChanged(client: ClientApi, event: StatChanged) {
        val skill = event.skill
        // The range check keeps the lastLevels index in bounds before tracked is consulted.
        if (!enabled || skill !in 0..24 || !tracked(skill)) return
        val level = event.level
        val last = lastLevels[skill]
        // Only exact steps stamp a timer; for example last 50 → 49 stamps lastChangeDown, and 50 →
        // 52 stamps lastChangeUp only while rapidRestore holds, while a jump such as 50 → 55
        // stamps nothing.
        if (last != -1) {
            if (level == last - 1) lastChangeDown = client.serverTick()
            // With rapid restore a stat may rise by two at once.
            if (level == last + 1 || (level == last + 2 && rapidRestore(client))) {
                lastChangeUp = client.serverTick()
            }
        }
        lastLevels[skill] = level
        dirty = true
        if (notifyOnBoost && last != -1) {
            val base = client.skillBaseLevel(skill)
            val lastBoost = last - base
            val boost = level - base
            // This fires only on a downward crossing, for example with base 50 and threshold 3,
            // going from 54 (boost 4) to 53 (boost 3) notifies, but 53 → 52 does not, since the
            // last boost was already at or below the threshold.
            if (boost <= boostThreshold && boostThreshold < lastBoost) {
                val text = "${Skill.name(skill)} level is getting low!"
                lastNotification = text
                // The text is recorded even when quiet, so lastNotification reflects the latest
                // crossing either way.
                if (!quiet) client.notify(text)
            }
        }
    }

    @JvmStatic
    fun tick(client: ClientApi) {
        // Boosted stats are recomputed at most once per tick.
        if (dirty) {
            dirty = false
            updateBoostedStats(client)
        }
        // When a countdown reaches zero or less, Always mode restarts it from the current tick,
        // and the other modes clear it until the next one-point stat step stamps it again.
        if (changeDownTicks(client) <= 0 && lastChangeDown != -1) {
            if (displayNextBuffChange == CHANGE_ALWAYS) {
                lastChangeDown = client.serverTick()
            } else {
                lastChangeDown = -1
            }
        }
        if (changeUpTicks(client) <= 0 && lastChangeUp != -1) {
            if (displayNextDebuffChange == CHANGE_ALWAYS) {
                lastChangeUp = client.serverTick()
            } else {
                lastChangeUp = -1
            }
        }
    }

    // ---- Display logic ----

    @JvmStatic
    fun updateBoostedStats(client: ClientApi) {
        // Both flags are rebuilt from scratch over the shown skills only, so hiding a skill also
        // stops it from gating the timers.
        changedUp = false
        changedDown = false
        for (skill in 0 until 25) {
            toDisplay[skill] = false
            if (!shown[skill]) continue
            val boosted = client.skillLevel(skill)
            val base = client.skillBaseLevel(skill)
            if (boosted > base) changedUp = true else if (boosted < base) changedDown = true
            if (boosted != base) toDisplay[skill] = true
        }
    }

    /**
     * This is true only when the prayer-book value is 1 and the berserker bit of the curses value
     * is set.
     */
    @JvmStatic
    fun berserker(client: ClientApi) =
        client.varp(PRAYER_BOOK_VARP) == 1 && (client.varp(CURSES_VARP) ushr BERSERKER_BIT) and 1 == 1

    /**
     * This requires the prayer-book value to be 0 and the rapid-restore bit of the prayers value
     * to be set.
     */
    private fun rapidRestore(client: ClientApi) =
        client.varp(PRAYER_BOOK_VARP) == 0 && (client.varp(PRAYERS_VARP) ushr RAPID_RESTORE_BIT) and 1 == 1

    /** Whole ticks elapsed since [at]. */
    private fun ticksSince(client: ClientApi, at: Int): Int =
        (client.serverTick() - at) / CYCLES_PER_TICK

    /** Ticks until the next buff change, or -1. */
    @JvmStatic
    fun changeDownTicks(client: ClientApi): Int {
        // In Boosted mode the buff countdown shows only while some shown skill is above base, as
        // last recorded by updateBoostedStats.
        if (lastChangeDown == -1 || displayNextBuffChange == CHANGE_NEVER ||
            (displayNextBuffChange == CHANGE_BOOSTED && !changedUp)
        ) return -1
        val since = ticksSince(client, lastChangeDown)
        // For example, with since = 105 and no berserker, since > RESTORE_TICKS picks 115 − 105 =
        // 10; with berserker and since = 40, it picks 115 − 40 = 75 and latches
        // berserkerBeenActive; with since = 60 and no berserker, it gives 100 − 60 = 40 and clears
        // the latch.
        return if (berserker(client) && (since < RESTORE_TICKS || berserkerBeenActive) ||
            since > RESTORE_TICKS
        ) {
            berserkerBeenActive = true
            BERSERKER_TICKS - since
        } else {
            berserkerBeenActive = false
            RESTORE_TICKS - since
        }
    }

    /** Ticks until the next debuff change, or -1. */
    @JvmStatic
    fun changeUpTicks(client: ClientApi): Int {
        if (lastChangeUp == -1 || displayNextDebuffChange == CHANGE_NEVER ||
            (displayNextDebuffChange == CHANGE_BOOSTED && !changedDown)
        ) return -1
        val since = ticksSince(client, lastChangeUp)
        // Unlike the buff timer, this re-checks berserker on every call with no latch.
        return if (berserker(client)) BERSERKER_TICKS - since else RESTORE_TICKS - since
    }

    /** Seconds until a change [ticks] away, counted from [lastChange], or -1. */
    @JvmStatic
    fun changeTime(client: ClientApi, ticks: Int, lastChange: Int): Int {
        // For example, with ticks 5 and 12 cycles into the current tick, it gives (5·30·20 −
        // 12·20) / 1000 = 2760 / 1000 = 2 seconds, since integer division truncates.
        if (ticks == -1) return -1
        val intoTick = (client.serverTick() - lastChange) % CYCLES_PER_TICK
        return (ticks * CYCLES_PER_TICK * CYCLE_MILLIS - intoTick * CYCLE_MILLIS) / 1000
    }

    @JvmStatic
    fun changeDownSeconds(client: ClientApi) =
        changeTime(client, changeDownTicks(client), lastChangeDown)

    @JvmStatic
    fun changeUpSeconds(client: ClientApi) =
        changeTime(client, changeUpTicks(client), lastChangeUp)

    /** A boosted/drained colour, honouring the boost threshold. */
    @JvmStatic
    fun colour(boost: Int) = when {
        // This mirrors the rule in BoostIndicator.textColour, where a boost equal to the threshold
        // is still yellow.
        boost < 0 -> DRAINED
        boost <= boostThreshold -> YELLOW
        else -> GREEN
    }

    /**
     * A 3 gives "+3", -2 gives "-2", and 0 gives "0" with no sign.
     */
    @JvmStatic fun relative(boost: Int) = if (boost > 0) "+$boost" else boost.toString()

    /**
     * The countdown text turns to the brighter colour when fewer than 10 ticks remain, and a -1
     * also falls below 10.
     */
    @JvmStatic fun timeColour(ticks: Int) = if (ticks < 10) RED_BRIGHTER else WHITE

    @JvmStatic
    fun active(client: ClientApi) = enabled && client.gameState() == GameState.LOGGED_IN

    // ---- Components ----

    /** One skill's current level or boost, an infobox. */
    class BoostIndicator(@JvmField val skill: Int) : InfoBox("Boost ${Skill.name(skill)}") {
        /**
         * The sprite is looked up by skill index, so SkillSprites.ICONS must have an entry for
         * each index 0..24 used in start.
         */
        init {
            spriteId = SkillSprites.ICONS[skill]
            tooltip = "${Skill.name(skill)} boost"
            priority = InfoBoxPriority.HIGH
        }

        /**
         * This shows the absolute level, or the signed difference from base when relativeBoost is
         * on, and gives null without a context.
         */
        override fun text(): String? = context?.client()?.let { client ->
            if (!relativeBoost) client.skillLevel(skill).toString()
            else relative(client.skillLevel(skill) - client.skillBaseLevel(skill))
        }

        override fun textColour(): Int = context?.client()?.let { client ->
            val boosted = client.skillLevel(skill)
            val base = client.skillBaseLevel(skill)
            when {
                boosted < base -> DRAINED
                boosted - base <= boostThreshold -> YELLOW
                else -> GREEN
            }
        } ?: WHITE

        /**
         * Visibility needs login, the enabled flag, this skill's toDisplay flag from the last
         * tick, and the infobox setting, so a change appears only after the next tick's recompute.
         */
        override fun render(): Boolean = context?.client()?.let { client ->
            active(client) && toDisplay[skill] && displayIndicators
        } ?: false
    }

    /** A buff/debuff countdown, an infobox. */
    class StatChangeIndicator(@JvmField val up: Boolean) :
        InfoBox("BoostsPlugin_StatChangeIndicator") {
        init {
            image = if (up) BoostImages.debuffed() else BoostImages.buffed()
            tooltip = if (up) "Next debuff change" else "Next buff change"
            priority = InfoBoxPriority.MED
        }

        /**
         * up selects the lastChangeUp countdown and otherwise the lastChangeDown one, matching how
         * start builds the two boxes.
         */
        private fun ticks(client: ClientApi) =
            if (up) changeUpTicks(client) else changeDownTicks(client)

        /**
         * Single digits are zero-padded, so 7 gives "07", while -1 is not padded, though render
         * hides the box in that case.
         */
        override fun text(): String? = context?.client()?.let { client ->
            val seconds = if (up) changeUpSeconds(client) else changeDownSeconds(client)
            (if (seconds in 0..9) "0" else "") + seconds
        }

        override fun textColour(): Int = context?.client()?.let { client ->
            timeColour(ticks(client))
        } ?: WHITE

        /**
         * The box is hidden whenever its countdown is -1, which covers an unset timer, Never mode,
         * and Boosted mode with no matching boost or drain.
         */
        override fun render(): Boolean = context?.client()?.let { client ->
            active(client) && ticks(client) != -1 && displayIndicators
        } ?: false
    }
}
