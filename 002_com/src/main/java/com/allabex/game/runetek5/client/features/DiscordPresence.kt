/*
 * Mirrors the game client's state into a Discord presence: listeners for setting, game-state, stat
 * and tick events turn client changes into game events and hand them to the shared DiscordState.
 * start must run first, since it stores the context that most detectors and listeners need and
 * return early without; stop clears it again. Enabling goes through connect, which opens the RPC
 * link and rebuilds the stack from scratch. Disabling goes through disconnect, which wipes the
 * stack and the XP and region baselines before closing the link. Region changes are polled on
 * client ticks rather than received as events, and timeouts are checked on a slower tick cadence.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.DiscordRpc
import com.allabex.game.runetek5.plugin.clientVersion
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.events.ClientTick
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import com.allabex.game.runetek5.plugin.api.events.StatChanged

import kotlin.jvm.JvmField

/**
 * Shows what the player is doing on Discord. It mirrors the client's state (the skill being trained, the
 * region) into a small stack of [DiscordGameEvent]s and pushes the top of that stack to Discord; see
 * [DiscordState].
 */
public object DiscordPresence : Plugin {

    // -- Settings ------------------------------------------------------------------------------------

    private var showMainMenu = true
    private var showSkillActivity = true
    private var showBossActivity = true
    private var showCityActivity = true
    private var showDungeonActivity = true
    private var showMinigameActivity = true
    private var showRegionsActivity = true
    /**
     * Set in readSettings, where a blank configured id falls back to APPLICATION_ID; only connect
     * passes it to DiscordRpc.start, so a changed id while already enabled is not used until the
     * next connect.
     */
    private var applicationId = APPLICATION_ID

    /**
     * Null before start and after stop; listeners and detectors that need it return without doing
     * anything while it is absent.
     */
    private var context: PluginContext? = null

    // -- Client state sampled into the event stack ---------------------------------------------------

    /**
     * Last-seen XP per skill, to spot training: each skill starts at the -1 "unknown" sentinel, and on the
     * first observation only a baseline is recorded, so that an initial report does not read as training.
     */
    private val skillXp = IntArray(25) { -1 }
    /**
     * Region id last acted on by areaUpdate; -1 means none yet, so the first tick poll after a
     * reset treats any logged-in region as a change.
     */
    private var lastRegion = -1
    /**
     * Counts ticks only while enabled and is not cleared by resetState, so the modulo checks in
     * tick keep their cadence across resets.
     */
    private var cycles = 0

    @JvmField
    val state = DiscordState({ lang.currentTimeMillis() }, { activity -> DiscordRpc.setActivity(activity) })

    private val rpcListener = object : com.allabex.game.runetek5.plugin.DiscordRpcListener {
        override fun event(message: String) {
            val c = context ?: return
            // The log call is queued with invokeLater rather than run inline, and a message that
            // arrives after stop is dropped because the context is gone.
            c.invokeLater { c.log(message) }
        }
    }

    private val settingListener = EventListener<SettingChanged> { e ->
        val ctx = context
        if (e.pluginId == DESCRIPTOR.id && ctx != null) {
            // Only a flip of the enabled flag opens or closes the connection; any other change to
            // this plugin's settings while enabled rebuilds the stack so new filters and timeouts
            // apply at once.
            val wasEnabled = enabled
            readSettings(ctx.config())
            if (enabled != wasEnabled) {
                if (enabled) connect() else disconnect()
            } else if (enabled) {
                refresh()
            }
        }
    }

    private val stateListener = EventListener<GameStateChanged> { e ->
        if (enabled) {
            // Every game-state change starts from an empty stack and fresh XP baselines, so events
            // from before a logout do not survive it; the area is derived only when the new state
            // is logged in.
            resetState()
            gameStateUpdate()
            if (e.state == GameState.LOGGED_IN) areaUpdate()
        }
    }

    private val statListener = EventListener<StatChanged> { e ->
        statChanged(e.skill, e.newXp)
    }

    private val tickListener = EventListener<ClientTick> {
        tick()
    }

    private val command = CommandHandler { _, args ->
        command(args)
    }

    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        // The defaults registered here match the fallbacks readSettings uses, such as a 5-minute
        // timeout within 1 to 120 and every area toggle on.
        settings.toggle("enabled", "Discord presence", false)
        settings.choice("elapsedTime", "Elapsed time", ELAPSED_OPTIONS[0], ELAPSED_OPTIONS)
        settings.number("actionTimeout", "Activity timeout (minutes)", 5, MIN_TIMEOUT_MINUTES, MAX_TIMEOUT_MINUTES, 1)
        settings.toggle("showMainMenu", "Main menu: show status when not logged in", true)
        settings.toggle("showSkillActivity", "Skilling: show the skill you train", true)
        settings.toggle("showBossActivity", "Bosses: show your location at bosses", true)
        settings.toggle("showCityActivity", "Cities: show your location in cities", true)
        settings.toggle("showDungeonActivity", "Dungeons: show your location in dungeons", true)
        settings.toggle("showMinigameActivity", "Minigames: show your location in minigames", true)
        settings.toggle("showRegionsActivity", "Regions: show your location in other regions", true)
        // The large-image tooltip carries the client version when one is known, otherwise just the name.
        state.largeImageText = clientVersion()?.let { "$CLIENT_NAME v$it" } ?: CLIENT_NAME
        // Settings are read before subscribing, so enabled and the filters hold stored values by
        // the time any listener or the final connect check runs.
        readSettings(context.config())

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.events().subscribe(Events.STAT_CHANGED, statListener)
        context.events().subscribe(Events.CLIENT_TICK, tickListener)
        context.registerCommand("discord", command)

        if (enabled) connect()
    }

    override fun stop() {
        disconnect()
        context = null
    }

    // -- Configuration -------------------------------------------------------------------------------

    private fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        state.elapsedMode = elapsedMode(config.get("elapsedTime", ELAPSED_OPTIONS[0]))
        // Minutes are clamped and turned into milliseconds: a stored 0 becomes 1 minute, 60_000
        // ms, and a stored 200 becomes 120 minutes, 7_200_000 ms.
        state.timeoutMillis = config.getInt("actionTimeout", 5).coerceIn(MIN_TIMEOUT_MINUTES, MAX_TIMEOUT_MINUTES) * 60_000L
        showMainMenu = config.getBoolean("showMainMenu", true)
        showSkillActivity = config.getBoolean("showSkillActivity", true)
        showBossActivity = config.getBoolean("showBossActivity", true)
        showCityActivity = config.getBoolean("showCityActivity", true)
        showDungeonActivity = config.getBoolean("showDungeonActivity", true)
        showMinigameActivity = config.getBoolean("showMinigameActivity", true)
        showRegionsActivity = config.getBoolean("showRegionsActivity", true)
        val id = config.get("applicationId", "").trim()
        applicationId = if (id.isEmpty()) APPLICATION_ID else id
    }

    /**
     * Map the configured elapsed-time option onto a [DiscordState] mode: 1 for per activity, 2 for hidden,
     * and 0 (total elapsed time) for anything else.
     */
    fun elapsedMode(option: String): Int = when (option) {
        ELAPSED_OPTIONS[1] -> 1
        ELAPSED_OPTIONS[2] -> 2
        else -> 0
    }

    // -- Lifecycle -----------------------------------------------------------------------------------

    private fun connect() {
        DiscordRpc.start(applicationId, rpcListener)
        // refresh follows start so the current menu or in-game event and the area are pushed right
        // after the link opens.
        refresh()
    }

    private fun disconnect() {
        // The stack and baselines are cleared first, so a later connect starts from nothing rather
        // than from events gathered before the disconnect.
        resetState()
        DiscordRpc.stop()
    }

    /** Re-derive the whole stack from the current client state. */
    private fun refresh() {
        resetState()
        gameStateUpdate()
        areaUpdate()
    }

    private fun resetState() {
        state.reset()
        skillXp.fill(-1)
        lastRegion = -1
    }

    // -- Event detection -----------------------------------------------------------------------------

    private fun gameStateUpdate() {
        val client = context?.client() ?: return
        val loggedIn = client.gameState() == GameState.LOGGED_IN
        // With the main-menu option off, a logged-out client triggers nothing and the just-reset
        // stack stays empty.
        if (showMainMenu || loggedIn) {
            state.triggerEvent(if (loggedIn) DiscordGameEvents.IN_GAME else DiscordGameEvents.IN_MENU)
        }
    }

    private fun areaUpdate() {
        val client = context?.client() ?: return
        // An area is derived only in game with a local player and a positive region id; otherwise
        // lastRegion is left unchanged, so the next tick poll tries again.
        if (client.gameState() != GameState.LOGGED_IN || client.localPlayer() == null) return
        val regionId = client.regionId()
        if (regionId <= 0) return

        lastRegion = regionId
        val event = DiscordGameEvents.fromRegion(regionId)
        // A region with no mapped area falls back to the plain in-game event, while a mapped area
        // whose category is switched off triggers nothing and leaves the stack as it was.
        if (event == null) {
            state.triggerEvent(DiscordGameEvents.IN_GAME)
        } else if (showArea(event)) {
            state.triggerEvent(event)
        }
    }

    /**
     * An event without an area type is never shown as an area.
     */
    private fun showArea(area: DiscordGameEvent): Boolean = when (area.areaType ?: return false) {
        DiscordAreaType.BOSSES -> showBossActivity
        DiscordAreaType.CITIES -> showCityActivity
        DiscordAreaType.DUNGEONS -> showDungeonActivity
        DiscordAreaType.MINIGAMES -> showMinigameActivity
        DiscordAreaType.REGIONS -> showRegionsActivity
    }

    private fun statChanged(skill: Int, xp: Int) {
        // Indices outside 0 to 24 are ignored, matching the 25 slots of skillXp.
        if (!enabled || skill < 0 || skill >= 25) return
        val previous = skillXp[skill]
        skillXp[skill] = xp
        // Training is reported only on a rise from a known baseline: with 1000 stored and 1200
        // reported, the skill's event fires; the first report after a reset only records its
        // value, and an equal or lower value just replaces it.
        if (previous >= 0 && previous < xp && showSkillActivity) {
            val event = DiscordGameEvents.fromSkill(skill) ?: return
            state.triggerEvent(event)
        }
    }

    private fun tick() {
        if (!enabled) return
        cycles++
        if (cycles % REGION_CHECK_CYCLES == 0) {
            // Every REGION_CHECK_CYCLES ticks, 50 or about one second, the region is compared with
            // lastRegion and re-derived only when it differs.
            val client = context?.client() ?: return
            if (client.gameState() == GameState.LOGGED_IN && client.regionId() != lastRegion) areaUpdate()
        }
        // Every TIMEOUT_CHECK_CYCLES ticks, 3000 or about one minute, the state is asked to drop
        // activities older than the timeout.
        if (cycles % TIMEOUT_CHECK_CYCLES == 0) {
            state.checkForTimeout()
        }
    }

    // -- Commands ------------------------------------------------------------------------------------

    private fun command(args: Array<String>) {
        val ctx = context ?: return
        val client = ctx.client()
        // "status" only reports; any other argument, or none, toggles the plugin, saves the new
        // flag and then connects or disconnects.
        if (args.isNotEmpty() && args[0].equals("status", ignoreCase = true)) {
            client.consolePrint("Discord: ${if (enabled) DiscordRpc.status() else "off"}; ${stackSummary()}")
            return
        }

        enabled = !enabled
        ctx.config().setBoolean("enabled", enabled)
        ctx.config().save()
        if (enabled) connect() else disconnect()
        client.consolePrint(if (enabled) "Discord presence on." else "Discord presence off.")
    }

    /** What is currently being shown and the stack behind it; the diagnostic `::discord status` reports. */
    private fun stackSummary(): String {
        // With nothing shown the stack is not listed; otherwise event names follow from index 0
        // upward in the order eventAt gives them.
        val a = state.lastActivity ?: return "nothing shown"
        return buildString {
            append("showing \"").append(a.details).append("\" / \"").append(a.state).append("\"")
            if (a.smallImageKey != null) append(" (").append(a.smallImageKey).append(")")
            append("; stack:")
            for (i in 0 until state.eventCount()) append(' ').append(state.eventAt(i).name)
        }
    }

    // -- Constants -----------------------------------------------------------------------------------

    /**
     * The Discord application (client id) every payload is sent under; a non-blank "applicationId" config
     * value overrides it.
     */
    const val APPLICATION_ID = "YOUR_DISCORD_APPLICATION_ID"

    /** The plugin's identity and metadata. */
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "discord",
        "Discord",
        "1",
        40,
        "Shows what you are doing on your Discord profile: the skill you are training, where you " +
            "are and for how long (::discord status checks the connection).",
        "Example Author",
    )

    /** The "elapsedTime" choice's human-readable options, in [DiscordState] mode order. */
    @JvmField
    val ELAPSED_OPTIONS = arrayOf("Total elapsed time", "Per activity", "Hide elapsed time")

    private const val CYCLES_PER_SECOND = 50

    /**
     * Both check intervals are in ticks, so they assume the client ticks 50 times per second.
     */
    private const val REGION_CHECK_CYCLES = CYCLES_PER_SECOND
    private const val TIMEOUT_CHECK_CYCLES = 60 * CYCLES_PER_SECOND
    private const val MIN_TIMEOUT_MINUTES = 1
    private const val MAX_TIMEOUT_MINUTES = 120
    private const val CLIENT_NAME = "Void"

    /** True while the Discord presence is enabled. */
    @JvmField
    var enabled: Boolean = false
}
