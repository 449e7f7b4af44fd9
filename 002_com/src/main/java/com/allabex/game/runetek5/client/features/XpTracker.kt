/*
 * Tracks experience per skill and for the overall total, keeping one XpTrackerState per skill
 * index in states and showing formatted values to the panel screen, the overlay and the skill-tab
 * menu. Client events drive it: after a login, ticks wait a fixed number of cycles before
 * initializing. After that, about once per second they advance each tracker's timers, apply
 * auto-pause and rate reset, and save periodically. Stat changes update the changed skill and then
 * recompute the overall total. Settings come from the plugin config on start and on each setting
 * change. Progress is saved as hand-built JSON under a key per lowercase player name and restored
 * when that name changes.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Skill
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.MenuEntryAdded
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import com.allabex.game.runetek5.plugin.api.events.StatChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.currentTimeMillis

/**
 * XP Tracker plugin.
 */
object XpTracker : Plugin {

    /**
     * The id here filters setting events in settingListener and keys the panel registered with
     * PluginManagerScreen.
     */
    @JvmField
    val DESCRIPTOR: PluginDescriptor = PluginDescriptor(
        "xptracker",
        "XP Tracker",
        "1",
        40,
        "Tracks experience gained, XP per hour, actions and time to level for " +
            "each skill you train, in its own window (::xp) and as boxes on the " +
            "game view.",
        "Corvin",
    )

    /** Labels offered for the info panels and on-screen display. */
    @JvmField
    val LABELS: Array<String> = arrayOf(
        "TTL", "XP Gained", "XP/hr", "XP Left", "Actions", "Actions/hr", "Actions Done",
    )
    /**
     * These indices must match positions in LABELS, because settings store the label text and
     * choice maps it back to a position that labelValue dispatches on.
     */
    const val LABEL_TTL: Int = 0
    const val LABEL_XP_GAINED: Int = 1
    const val LABEL_XP_HOUR: Int = 2
    const val LABEL_XP_LEFT: Int = 3
    const val LABEL_ACTIONS_LEFT: Int = 4
    const val LABEL_ACTIONS_HOUR: Int = 5
    /**
     * labelValue has no explicit branch for this index; it reaches the else branch, which formats
     * state.actions.
     */
    const val LABEL_ACTIONS_DONE: Int = 6

    @JvmField
    val BAR_LABELS: Array<String> = arrayOf("Percentage", "Time to level", "Hours to level")
    /**
     * These are indices into BAR_LABELS for barValue; any index other than the two time labels
     * renders as a percentage.
     */
    const val BAR_PERCENTAGE: Int = 0
    const val BAR_TIME_TO_LEVEL: Int = 1
    const val BAR_HOURS_TO_LEVEL: Int = 2

    /**
     * When hideMaxed is on, a stat event at this level or higher drops the skill's tracker.
     */
    private const val MAX_REAL_LEVEL: Int = 99
    /**
     * skillOfComponent compares this against the high 16 bits of a widget id.
     */
    const val STATS_TAB: Int = 320
    /** Skill-tab component ids, indexed by skill. */
    @JvmField
    val STATS_COMPONENTS: IntArray = intArrayOf(
        200, 28, 11, 193, 52, 76, 93, 68, 165, 101, 44, 172, 84, 179, 186,
        36, 19, 60, 118, 126, 110, 142, 134, 150, 158,
    )
    /** State index of the overall XP total. */
    const val OVERALL: Int = 25

    /** Ticks to wait after login before tracking resumes. */
    private const val INITIALIZE_CYCLES: Int = 60
    /**
     * This is the minimum wall-clock gap between tickSkills passes, while SAVE_EVERY is the gap
     * between periodic saves.
     */
    private const val SECOND: Long = 1000L
    private const val SAVE_EVERY: Long = 60_000L

    // settings
    @JvmField var enabled: Boolean = true
    @JvmField var saveState: Boolean = true
    @JvmField var hideMaxed: Boolean = false
    /**
     * Read from the config key "logoutPausing", not "pauseOnLogout".
     */
    @JvmField var pauseOnLogout: Boolean = true
    @JvmField var intermediateLevelMarkers: Boolean = false
    /** Minutes before auto-pause. */
    @JvmField var pauseSkillAfter: Int = 0
    /** Minutes of no XP gain before clearing xp/hr (0 = never). */
    @JvmField var resetSkillRateAfter: Int = 0
    /**
     * When false, menuEntryAdded adds no canvas entries to the skill tab.
     */
    @JvmField var skillTabOverlayMenuOptions: Boolean = true
    /**
     * Holds an index into LABELS, resolved from the stored label text by choice.
     */
    @JvmField var onScreenDisplayMode: Int = LABEL_XP_GAINED
    @JvmField var onScreenDisplayModeBottom: Int = LABEL_XP_HOUR
    /** Labels of the four XP info panel slots: top-left, top-right, bottom-left, bottom-right. */
    @JvmField val panelLabels: IntArray = intArrayOf(LABEL_XP_GAINED, LABEL_XP_LEFT, LABEL_XP_HOUR, LABEL_ACTIONS_LEFT)
    @JvmField var progressBarLabel: Int = BAR_PERCENTAGE
    @JvmField var progressBarTooltipLabel: Int = BAR_TIME_TO_LEVEL
    /**
     * When true, updateSkill moves each skill that gains XP to the front of order instead of
     * appending it once.
     */
    @JvmField var prioritizeRecentXpSkills: Boolean = false

    /** Per-skill state; index [OVERALL] holds the overall total. */
    @JvmField
    val states: Array<XpTrackerState?> = arrayOfNulls(OVERALL + 1)
    /** Tracked skills in panel order. */
    @JvmField val order: ArrayList<Int> = ArrayList()
    /** Skills shown as on-game-view boxes. */
    @JvmField val canvas: ArrayList<Int> = ArrayList()

    /**
     * This is null before start and after stop; every listener, the command, saving and resetSkill
     * return early while it is null.
     */
    private var context: PluginContext? = null
    /**
     * Holds the client cycle of the last login; -1 means none was seen, and cycle then never
     * initializes.
     */
    private var loginCycle: Int = -1
    /**
     * Stays false during the post-login wait; statChanged and cycle do no tracking until
     * initialize sets it.
     */
    private var initialized: Boolean = false
    /**
     * Holds the lowercase name of the player whose data is in states; it prefixes the save key,
     * and a change triggers clear and restore.
     */
    private var profile: String? = null
    /**
     * Holds the wall-clock milliseconds of the last tickSkills pass; the gap since then becomes
     * the delta passed to each tracker.
     */
    private var lastSecond: Long = 0L
    private var lastSave: Long = 0L
    /**
     * This is the action id returned by registerMenuAction; menu entries carry it so clicks reach
     * the handler that calls toggleCanvas.
     */
    private var canvasAction: Int = -1

    /**
     * Reacts only to this plugin's settings and rereads the whole config, so any single change
     * refreshes every field and the canvas list.
     */
    private val settingListener = EventListener<SettingChanged> { e ->
        if (e.pluginId == DESCRIPTOR.id) {
            context?.config()?.let { readSettings(it) }
            XpTrackerScreen.refresh()
        }
    }
    private val statListener = EventListener<StatChanged> { e ->
        val c = context ?: return@EventListener
        statChanged(c.client(), e)
    }
    /**
     * The overlay sync runs on every tick, before the enabled and login checks in cycle.
     */
    private val tickListener = EventListener<ClientTick> { e ->
        context?.let { XpTrackerOverlay.sync(it) }
        val c = context ?: return@EventListener
        cycle(c.client(), e.cycle)
    }
    private val stateListener = EventListener<GameStateChanged> { e ->
        val c = context ?: return@EventListener
        stateChanged(c.client(), e.state)
    }
    private val menuListener = EventListener<MenuEntryAdded> { e ->
        val c = context ?: return@EventListener
        menuEntryAdded(c.client(), e)
    }

    /**
     * "xp toggle" flips enabled and persists it. Any other argument, or none, toggles the screen
     * and prints the message it returns, if any.
     */
    private val command = CommandHandler { _, args ->
        val c = context ?: return@CommandHandler
        if (args.isNotEmpty() && args[0].equals("toggle", ignoreCase = true)) {
            enabled = !enabled
            c.config().setBoolean("enabled", enabled)
            c.config().save()
            c.client().consolePrint(if (enabled) "XP tracker on." else "XP tracker off.")
        } else {
            XpTrackerScreen.toggle()?.let { c.client().consolePrint(it) }
        }
    }

    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        // The keys and defaults registered here must match those read in readSettings; otherwise
        // the UI and the stored values disagree.
        settings.toggle("enabled", "XP tracker", true)
        settings.toggle("saveState", "Save between sessions", true)
        settings.toggle("hideMaxed", "Hide maxed skills", false)
        settings.toggle("logoutPausing", "Pause on logout", true)
        settings.toggle("intermediateLevelMarkers", "Show intermediate level markers", false)
        settings.number("pauseSkillAfter", "Auto pause after (minutes)", 0, 0, 1440, 1)
        settings.number("resetSkillRateAfter", "Auto reset after (minutes)", 0, 0, 1440, 1)
        settings.toggle("skillTabOverlayMenuOptions", "Add skill tab canvas menu option", true)
        settings.choice("onScreenDisplayMode", "On-screen tracker display mode (top)", LABELS[LABEL_XP_GAINED], LABELS)
        settings.choice("onScreenDisplayModeBottom", "On-screen tracker display mode (bottom)", LABELS[LABEL_XP_HOUR], LABELS)
        settings.choice("xpPanelLabel1", "Top-left XP info label", LABELS[LABEL_XP_GAINED], LABELS)
        settings.choice("xpPanelLabel2", "Top-right XP info label", LABELS[LABEL_XP_LEFT], LABELS)
        settings.choice("xpPanelLabel3", "Bottom-left XP info label", LABELS[LABEL_XP_HOUR], LABELS)
        settings.choice("xpPanelLabel4", "Bottom-right XP info label", LABELS[LABEL_ACTIONS_LEFT], LABELS)
        settings.choice("progressBarLabel", "Progress bar label", BAR_LABELS[BAR_PERCENTAGE], BAR_LABELS)
        settings.choice("progressBarTooltipLabel", "Tooltip label", BAR_LABELS[BAR_TIME_TO_LEVEL], BAR_LABELS)
        settings.toggle("prioritizeRecentXpSkills", "Move recently trained skills to top", false)
        // Settings are read before subscribing so that the first events already see the configured
        // values.
        readSettings(context.config())

        // The handler maps the clicked widget back to a skill index; widgets outside the stats tab
        // give -1 and are ignored.
        canvasAction = context.registerMenuAction { _, _, widgetId, _ ->
            val skill = skillOfComponent(widgetId)
            if (skill >= 0) {
                toggleCanvas(skill)
            }
        }

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.STAT_CHANGED, statListener)
        context.events().subscribe(Events.CLIENT_TICK, tickListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.events().subscribe(Events.MENU_ENTRY_ADDED, menuListener)
        XpTrackerOverlay.sync(context)
        context.registerCommand("xp", command)
        PluginManagerScreen.registerPanel(DESCRIPTOR.id) { XpTrackerScreen.open() }
        // If the plugin starts while already logged in, no login event arrives. Replaying one sets
        // loginCycle so initialization can happen.
        if (context.client().gameState() == GameState.LOGGED_IN) {
            stateChanged(context.client(), GameState.LOGGED_IN)
        }
    }

    override fun stop() {
        // save runs before context and profile are cleared because it needs both. Clearing profile
        // afterwards makes the next start's initialize restore from config.
        PluginManagerScreen.unregisterPanel(DESCRIPTOR.id)
        XpTrackerScreen.close()
        save()
        context = null
        XpTrackerOverlay.forget()
        clear()
        profile = null
    }

    /**
     * Maps stored label text back to its index. A missing key yields the fallback's text, and
     * unknown text also yields the fallback; for example "XP/hr" gives 2 and "Foo" gives the
     * fallback.
     */
    private fun choice(config: PluginConfig, key: String, options: Array<String>, fallback: Int): Int {
        val i = options.indexOf(config.get(key, options[fallback]))
        return if (i < 0) fallback else i
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        saveState = config.getBoolean("saveState", true)
        hideMaxed = config.getBoolean("hideMaxed", false)
        pauseOnLogout = config.getBoolean("logoutPausing", true)
        intermediateLevelMarkers = config.getBoolean("intermediateLevelMarkers", false)
        pauseSkillAfter = config.getInt("pauseSkillAfter", 0)
        resetSkillRateAfter = config.getInt("resetSkillRateAfter", 0)
        skillTabOverlayMenuOptions = config.getBoolean("skillTabOverlayMenuOptions", true)
        onScreenDisplayMode = choice(config, "onScreenDisplayMode", LABELS, LABEL_XP_GAINED)
        onScreenDisplayModeBottom = choice(config, "onScreenDisplayModeBottom", LABELS, LABEL_XP_HOUR)
        panelLabels[0] = choice(config, "xpPanelLabel1", LABELS, LABEL_XP_GAINED)
        panelLabels[1] = choice(config, "xpPanelLabel2", LABELS, LABEL_XP_LEFT)
        panelLabels[2] = choice(config, "xpPanelLabel3", LABELS, LABEL_XP_HOUR)
        panelLabels[3] = choice(config, "xpPanelLabel4", LABELS, LABEL_ACTIONS_LEFT)
        progressBarLabel = choice(config, "progressBarLabel", BAR_LABELS, BAR_PERCENTAGE)
        progressBarTooltipLabel = choice(config, "progressBarTooltipLabel", BAR_LABELS, BAR_TIME_TO_LEVEL)
        prioritizeRecentXpSkills = config.getBoolean("prioritizeRecentXpSkills", false)
        // The canvas list is rebuilt from a comma list, dropping blank, non-numeric, out-of-range
        // and duplicate parts. For example, "3, 3,x,30" gives [3].
        canvas.clear()
        for (part in config.get("canvas", "").split(',')) {
            val skill = part.trim().toIntOrNull() ?: continue
            if (skill in 0 until 25 && !canvas.contains(skill)) {
                canvas.add(skill)
            }
        }
    }

    /**
     * Only skills that are both in order and still have a tracker are returned, so stale canvas
     * entries are not drawn.
     */
    @JvmStatic
    fun canvasShown(): List<Int> = canvas.filter { order.contains(it) && states[it] != null }

    private fun clear() {
        for (i in states.indices) {
            states[i] = null
        }
        order.clear()
        initialized = false
        // Resetting loginCycle means nothing initializes again until the next login is recorded.
        loginCycle = -1
    }

    // accessors for the panel screen

    @JvmStatic
    fun context(): PluginContext? = context
    private fun now(): Long = currentTimeMillis()
    /**
     * The overall value is always the live sum of the 25 skill values, not a running total of
     * gains.
     */
    private fun totalXp(client: ClientApi): Long {
        var total = 0L
        for (s in 0 until 25) {
            total += client.skillXp(s)
        }
        return total
    }

    // events

    @JvmStatic
    fun statChanged(client: ClientApi, event: StatChanged) {
        // Ignoring events before initialize keeps the burst of stat updates at login from counting
        // as gains.
        if (!enabled || event.skill < 0 || event.skill >= 25 || !initialized) {
            return
        }
        // A maxed skill is removed everywhere and the overall total is not updated for this event.
        // Initialize later recreates its tracker, but not its place in order.
        if (hideMaxed && event.level >= MAX_REAL_LEVEL) {
            states[event.skill] = null
            order.remove(event.skill)
            canvas.remove(event.skill)
            XpTrackerScreen.refresh()
            return
        }
        // The skill is updated first, and then the overall total is recomputed from all skills.
        updateSkill(event.skill, event.newXp.toLong())
        updateSkill(OVERALL, totalXp(client))
        XpTrackerScreen.refresh()
    }

    @JvmStatic
    fun updateSkill(skill: Int, currentXp: Long) {
        val state = states[skill]
        // A lower XP than stored is treated as a reset: the tracker is replaced with zero gain,
        // and the skill is not added to order until a later gain.
        if (state == null || state.currentXp() > currentXp) {
            // reset or new
            states[skill] = XpTrackerState(currentXp).also { it.updateGoals(currentXp) }
            return
        }
        // When update reports no change, goals and order are left alone.
        if (!state.update(currentXp, now())) {
            return
        }
        state.updateGoals(currentXp)
        // The overall total is never placed in order, which lists only real skills.
        if (skill != OVERALL) {
            // For example, with order [3, 5], a gain in skill 5 gives [5, 3].
            if (prioritizeRecentXpSkills) {
                order.remove(skill)
                order.add(0, skill)
            } else if (!order.contains(skill)) {
                order.add(skill)
            }
        }
    }

    private fun stateChanged(client: ClientApi, state: GameState) {
        if (state == GameState.LOGGED_IN) {
            // cycle waits INITIALIZE_CYCLES client cycles from this value before calling
            // initialize.
            loginCycle = client.clientCycle()
            initialized = false
            for (tracker in states) {
                tracker?.pausedLogout = false
            }
        } else {
            // Saving and logout-pausing only happen when tracking had initialized, so a logout
            // during the post-login wait writes nothing.
            if (initialized) {
                save()
                if (pauseOnLogout) {
                    for (tracker in states) {
                        tracker?.pausedLogout = true
                    }
                }
            }
            // Any state other than logged in stops tracking until the next login's wait finishes.
            initialized = false
        }
    }

    private fun cycle(client: ClientApi, cycle: Int) {
        if (!enabled || client.gameState() != GameState.LOGGED_IN) {
            return
        }
        if (!initialized) {
            // For example, with loginCycle 1000, initialize runs on the first tick at cycle 1060
            // or later.
            if (loginCycle >= 0 && cycle - loginCycle >= INITIALIZE_CYCLES) {
                initialize(client)
            }
            return
        }
        val now = now()
        // Zero means there is no baseline yet, so this tick only records one.
        if (lastSecond == 0L) {
            lastSecond = now
            return
        }
        if (now - lastSecond < SECOND) {
            return
        }
        // The real elapsed time (for example, 1016 ms) is passed on rather than a fixed second, so
        // the trackers' timers do not drift.
        val delta = now - lastSecond
        lastSecond = now
        tickSkills(client, delta, now)
        if (now - lastSave >= SAVE_EVERY) {
            lastSave = now
            save()
        }
        XpTrackerScreen.refresh()
    }

    @JvmStatic
    fun tickSkills(client: ClientApi, delta: Long, now: Long) {
        // The range is inclusive, covering the 25 skills plus the overall total at index 25.
        for (skill in 0..OVERALL) {
            val tracker = states[skill] ?: continue
            val xp = if (skill == OVERALL) totalXp(client) else client.skillXp(skill).toLong()
            // Auto-pause is checked against the live XP before deciding whether the tracker's
            // clock advances.
            tracker.tickPause(xp, pauseSkillAfter, now)
            if (!tracker.isPaused()) {
                tracker.tick(delta)
            }
            // A lastChangeMillis of 0 is skipped. For example, with resetSkillRateAfter 5, the
            // rate resets once 300000 ms pass without change.
            if (resetSkillRateAfter > 0 && tracker.lastChangeMillis != 0L &&
                now - tracker.lastChangeMillis >= resetSkillRateAfter * 60_000L
            ) {
                tracker.resetPerHour(now)
            }
        }
    }

    private fun initialize(client: ClientApi) {
        // initialized is set first so that the tick that called this starts tracking.
        initialized = true
        lastSecond = now()
        lastSave = lastSecond
        val name = client.localPlayer()?.name()?.lowercase()
        if (name != profile) {
            // clear sets initialized back to false, so it is set again right after.
            clear()
            initialized = true
            profile = name
            if (saveState) {
                restore()
            }
        }
        // Any tracker whose stored XP differs from the live value is replaced with a fresh one, so
        // restored progress survives only when XP is unchanged.
        for (skill in 0 until 25) {
            val xp = client.skillXp(skill).toLong()
            val existing = states[skill]
            if (existing == null || existing.currentXp() != xp) {
                states[skill] = XpTrackerState(xp).also { it.updateGoals(xp) }
            }
        }
        val total = totalXp(client)
        val overall = states[OVERALL]
        if (overall == null || overall.currentXp() != total) {
            states[OVERALL] = XpTrackerState(total).also { it.updateGoals(total) }
        }
        XpTrackerScreen.refresh()
    }

    // panel actions

    @JvmStatic
    fun resetSkill(skill: Int) {
        // Each reset tracker starts from live XP with zero gain. The skill leaves order and
        // canvas, and the canvas list is persisted.
        val client = context?.client() ?: return
        val xp = if (skill == OVERALL) totalXp(client) else client.skillXp(skill).toLong()
        states[skill] = XpTrackerState(xp).also { it.updateGoals(xp) }
        order.remove(skill)
        canvas.remove(skill)
        saveCanvas()
    }

    @JvmStatic
    fun resetOthers(skill: Int) {
        // Iterates over a copy because resetSkill removes entries from order.
        for (tracked in ArrayList(order)) {
            if (tracked != skill) {
                resetSkill(tracked)
            }
        }
    }

    @JvmStatic
    fun resetAll() {
        for (tracked in ArrayList(order)) {
            resetSkill(tracked)
        }
        // The overall total is reset last; its order and canvas removals have no effect.
        resetSkill(OVERALL)
    }

    @JvmStatic
    fun resetPerHour(skill: Int) {
        states[skill]?.resetPerHour(now())
    }

    @JvmStatic
    fun resetAllPerHour() {
        for (skill in 0..OVERALL) {
            states[skill]?.resetPerHour(now())
        }
    }

    @JvmStatic
    fun pause(skill: Int, pause: Boolean) {
        val tracker = states[skill] ?: return
        if (pause) {
            tracker.pausedManual = true
        } else {
            // Unpausing passes the current time to the tracker, unlike pausing, which only sets
            // the manual flag.
            tracker.unpause(now())
        }
    }

    @JvmStatic
    fun pauseAll(pause: Boolean) {
        // The range includes the overall total, so it is paused or unpaused as well.
        for (skill in 0..OVERALL) {
            pause(skill, pause)
        }
    }

    @JvmStatic
    fun toggleCanvas(skill: Int) {
        // remove returns false when the skill is absent, and then it is added, so each call flips
        // membership.
        if (!canvas.remove(skill)) {
            canvas.add(skill)
        }
        saveCanvas()
        XpTrackerScreen.refresh()
    }

    private fun saveCanvas() {
        val config = context?.config() ?: return
        // The list is written as a comma list in its current order, which readSettings parses
        // back.
        config.set("canvas", canvas.joinToString(","))
        config.save()
    }

    // skill tab overlay

    @JvmStatic
    fun skillOfComponent(widgetId: Int): Int {
        // A widget id holds the interface in the high 16 bits and the component in the low 16. For
        // example, (320 shl 16) or 28 gives skill 1, and an unknown component gives -1.
        if (widgetId ushr 16 != STATS_TAB) {
            return -1
        }
        return STATS_COMPONENTS.indexOf(widgetId and 0xFFFF)
    }

    private fun menuEntryAdded(client: ClientApi, event: MenuEntryAdded) {
        if (!enabled || !skillTabOverlayMenuOptions || event.target != MenuTarget.WIDGET) {
            return
        }
        val skill = skillOfComponent(event.widgetId)
        // Skills without a tracker get no entry.
        if (skill < 0 || states[skill] == null) {
            return
        }
        val verb = if (canvas.contains(skill)) "Remove from canvas" else "Add to canvas"
        // The entry carries canvasAction, so clicking it runs the handler registered in start on
        // this widget.
        client.addMenuEntry("$verb <col=ff9040>${Skill.name(skill)}", canvasAction)
    }

    // label values

    @JvmStatic
    fun labelValue(label: Int, state: XpTrackerState): String = when (label) {
        LABEL_TTL -> state.timeTillLevel(0)
        LABEL_XP_GAINED -> format(state.totalXpGained())
        LABEL_XP_HOUR -> format(state.xpPerHour())
        LABEL_XP_LEFT -> format(state.xpRemaining())
        LABEL_ACTIONS_LEFT -> format(state.actionsRemaining())
        LABEL_ACTIONS_HOUR -> format(state.actionsPerHour())
        else -> format(state.actions)
    }

    /**
     * Int.MAX_VALUE from a tracker is shown as "N/A".
     */
    private fun format(value: Int): String =
        if (value == Int.MAX_VALUE) "N/A" else GroundItemRules.quantityToRSDecimalStack(value, true)

    @JvmStatic
    fun barValue(label: Int, state: XpTrackerState): String = when (label) {
        BAR_TIME_TO_LEVEL -> state.timeTillLevel(2)
        BAR_HOURS_TO_LEVEL -> state.timeTillLevel(1)
        else -> twoDecimals(state.progress()) + "%"
    }

    /** Formats with two decimals, rounding half to even. */
    @JvmStatic
    fun twoDecimals(value: Double): String {
        // For example, 3.14159 scales to 314 and prints "3.14", while 0.05 scales to 5 and is
        // padded to "0.05".
        val scaled = Math.rint(value * 100.0).toLong()
        return "${scaled / 100}." + (scaled % 100).toString().padStart(2, '0')
    }

    // persistence: JSON under "<profile>.xpsave"

    private fun save() {
        // Nothing is written when saving is off, no profile is known, or there is no context.
        if (!saveState) {
            return
        }
        val name = profile ?: return
        val config = context?.config() ?: return
        val sb = StringBuilder("{\"skills\":{")
        var first = true
        for (skill in 0 until 25) {
            val state = states[skill] ?: continue
            // Skills with no gain are left out; after restore they get fresh trackers in
            // initialize.
            if (state.totalXpGained() <= 0) {
                continue
            }
            if (!first) sb.append(',')
            first = false
            // Keys are uppercase skill names, the same form that restore searches for.
            sb.append('"').append(Skill.name(skill).uppercase()).append("\":")
            single(sb, state)
        }
        sb.append("}")
        // The overall total is written whenever a tracker exists, even with zero gain.
        states[OVERALL]?.let {
            sb.append(",\"overall\":")
            single(sb, it)
        }
        sb.append('}')
        config.set("$name.xpsave", sb.toString())
        config.save()
    }

    private fun single(sb: StringBuilder, state: XpTrackerState) {
        // The four values are written in a fixed order; restore reads them back by name into the
        // same array positions.
        val values = state.save()
        sb.append("{\"startXp\":").append(values[0])
            .append(",\"xpGainedBeforeReset\":").append(values[1])
            .append(",\"xpGainedSinceReset\":").append(values[2])
            .append(",\"time\":").append(values[3])
            .append('}')
    }

    private fun restore() {
        val name = profile ?: return
        val config = context?.config() ?: return
        val json = config.get("$name.xpsave", "")
        if (json.isEmpty()) {
            return
        }
        for (skill in 0..OVERALL) {
            val key = if (skill == OVERALL) "\"overall\":" else "\"${Skill.name(skill).uppercase()}\":"
            // Finds the first occurrence of the key. The body runs to the next '}', which works
            // because each skill object has no nested braces.
            val start = json.indexOf(key)
            if (start < 0) {
                continue
            }
            val end = json.indexOf('}', start)
            val body = json.substring(start + key.length, end + 1)
            val values = LongArray(4)
            values[0] = field(body, "startXp")
            values[1] = field(body, "xpGainedBeforeReset")
            values[2] = field(body, "xpGainedSinceReset")
            values[3] = field(body, "time")
            // The tracker is built from the start XP, then given the saved values, and its goals
            // are recomputed from its resulting current XP.
            states[skill] = XpTrackerState(values[0]).also {
                it.restore(values)
                it.updateGoals(it.currentXp())
            }
            // Only skills with a gain enter order, appended in skill-index order.
            if (skill != OVERALL && states[skill]!!.totalXpGained() > 0) {
                order.add(skill)
            }
        }
    }

    /**
     * Reads the digits and minus signs after the key. A missing key or unparsable text gives 0.
     */
    private fun field(body: String, name: String): Long {
        val key = "\"$name\":"
        val at = body.indexOf(key)
        if (at < 0) {
            return 0L
        }
        var end = at + key.length
        while (end < body.length && (body[end].isDigit() || body[end] == '-')) {
            end++
        }
        return body.substring(at + key.length, end).toLongOrNull() ?: 0L
    }
}
