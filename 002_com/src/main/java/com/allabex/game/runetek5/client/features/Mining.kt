/*
 * Tracks a mining session from the local player's animation and from game chat, and shows its
 * count and hourly rate in an overlay panel. A second overlay draws a filling pie over each
 * mined-out rock until its respawn time runs out. start registers settings, listeners, both
 * overlays and a console command against the supplied context. The tick, loc and overlay code
 * reads the client through that context and returns early once stop has cleared it. Ticks and chat
 * create or refresh the shared session, loc changes add respawn timers from the rock table parsed
 * at load, and ticks prune expired timers.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.OverlayPanel
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Size
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.LocChanged
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import lang.currentTimeMillis

/** Shows how much you have mined this session and an hour, and times mined-out rocks coming back. */
object Mining : Plugin {

    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "mining",
        name = "Mining",
        version = "1",
        apiVersion = 40,
        description = "Shows how much you have mined this session and an hour, and times mined-out rocks coming back.",
        author = "Author",
    )

    /** Player animations that count as mining. */
    @JvmField
    val MINING_ANIMATIONS = intArrayOf(
        624, 625, 626, 627, 628, 629, 12189,
        10335, 10336, 10337, 10338, 10339, 10340, 10341, 12190,
        10342, 10343, 10344, 10345, 10346, 10347, 10348, 12191,
        13074, 13075, 13076, 13077, 13078, 13079, 13080, 13081, 13082, 13083, 13084,
        13107, 13108, 13109, 13110, 13111, 13112, 13113, 13114, 13115, 13116, 13117,
    )

    /** Matches swinging at a rock, star or deposit. */
    @JvmField
    val MINING_PATTERN = Regex("You swing your pick(?:axe)? at the (?:rock|star|deposit)(?:\\.|!)")

    /** Matches the whole message of a rock being mined. */
    @JvmField
    val MINED_PATTERN = Regex("You manage to mine (?:some|an?|two|three|four) .+")

    /**
     * One stretch of mining, created lazily by tick or chat on the first sign of mining, and
     * dropped by the timeout in tick, the panel's Reset entry or stop. start is the clock time at
     * creation and is the base for the hourly rate.
     */
    class Session(@JvmField val start: Long) {
        // Clock time of the last mining animation or matching chat line; tick compares it with
        // statTimeout to end the session.
        @JvmField
        var lastMined: Long = 0

        // Count of chat lines that matched MINED_PATTERN, used when the XP tracker has no larger
        // count.
        @JvmField
        var mined: Int = 0
    }

    /**
     * A pending respawn timer: x and y are absolute tile coordinates (scene offset plus scene
     * base), sizeX and sizeY the rock footprint in tiles, start the clock time it was mined out
     * and millis the respawn duration.
     */
    class RockRespawn(
        @JvmField val x: Int,
        @JvmField val y: Int,
        @JvmField val level: Int,
        @JvmField val sizeX: Int,
        @JvmField val sizeY: Int,
        @JvmField val start: Long,
        @JvmField val millis: Long,
    )

    /** Rock loc id to [mined-out loc id, respawn ticks]. */
    private val rocks: HashMap<Int, IntArray> = HashMap()

    /**
     * Runs when the object is first loaded; ROCKS can be read here although it is declared later
     * because a const val is inlined, but rocks must stay declared above this block or it would
     * still be null.
     */
    init {
        /**
         * Rows are split on ';' and fields on ','; a field that is not an integer makes toInt
         * throw and fails loading of the whole object.
         */
        for (row in ROCKS.split(';')) {
            val f = row.split(',')
            // Field 0 is the key; a repeated rock id would keep the later row's values.
            rocks[f[0].toInt()] = intArrayOf(f[1].toInt(), f[2].toInt())
        }
    }

    /**
     * Null before start and after stop; every listener and overlay that needs the client checks it
     * first.
     */
    private var context: PluginContext? = null

    @JvmField
    var enabled = false

    /**
     * Minutes of no mining before tick drops the session; 5 gives 5 × 60,000 = 300,000 ms.
     */
    @JvmField
    var statTimeout = 5

    @JvmField
    var showMiningStats = true

    @JvmField
    var session: Session? = null

    /**
     * Live timers, appended by locChanged, read by drawTimers, and emptied by tick once expired,
     * by stateListener and by stop.
     */
    @JvmField
    val respawns: ArrayList<RockRespawn> = ArrayList()

    /** Current time in milliseconds. */
    @JvmField
    var clock: () -> Long = { currentTimeMillis() }

    /** Reused output for projected screen coordinates. */
    private val point = IntArray(2)

    /**
     * Settings are declared before readSettings so the config has their entries; the defaults
     * passed there match the fallbacks readSettings uses.
     */
    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Mining", def = false)
        s.number("statTimeout", "Reset stats", def = 5, min = 1, max = 60, step = 1)
        s.toggle("showMiningStats", "Show session stats", def = true)

        readSettings(context.config())
        // Subscriptions go through the listener fields, so the same instances serve every start.
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.LOC_CHANGED, locListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.addOverlay(panel)
        context.addOverlay(rocksOverlay)
        context.registerCommand("mining", toggle)
    }

    /**
     * Clearing context turns the tick, loc and overlay paths into no-ops; session and timers are
     * dropped so a later start begins empty.
     */
    override fun stop() {
        context = null
        session = null
        respawns.clear()
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        statTimeout = config.getInt("statTimeout", 5)
        showMiningStats = config.getBoolean("showMiningStats", true)
    }

    /**
     * False with no local player; otherwise a linear search of MINING_ANIMATIONS for the current
     * animation id.
     */
    @JvmStatic
    fun isMining(client: ClientApi): Boolean {
        val local = client.localPlayer() ?: return false
        return local.animationId() in MINING_ANIMATIONS
    }

    /** Takes the larger of the XP tracker's action count and the session's own count. */
    @JvmStatic
    fun totalMined(current: Session): Int {
        // A null tracker state counts as 0 actions, so the session's own count wins.
        val state = trackerState()
        return maxOf(state?.actions ?: 0, current.mined)
    }

    /**
     * Uses the tracker's rate only when its count is at least the session's, matching the choice
     * in totalMined.
     */
    @JvmStatic
    fun minedPerHour(current: Session): Int {
        val state = trackerState()
        if (state != null && state.actions >= current.mined) return state.actionsPerHour()
        // Elapsed time is clamped to at least a minute so early rates stay bounded: 10 mined after
        // 30 s gives 10 × 3,600,000 / 60,000 = 600, and after 30 minutes 10 × 3,600,000 /
        // 1,800,000 = 20.
        val elapsed = maxOf(MINUTE_MILLIS, clock() - current.start)
        return (current.mined * HOUR_MILLIS.toDouble() / elapsed).toInt()
    }

    // 14 is the Mining skill index.
    private fun trackerState(): XpTrackerState? = if (XpTracker.enabled) XpTracker.states[14] else null

    @JvmStatic
    fun tick(client: ClientApi) {
        val now = clock()
        // Pruning runs before the enabled and login checks, so expired timers are removed even
        // while the plugin is off or logged out; a timer with start 0 and millis 6,000 goes once
        // now passes 6,000.
        respawns.removeAll { now - it.start > it.millis }
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return

        if (isMining(client)) {
            // Starts a session at the first tick that shows a mining animation.
            val current = session ?: Session(now).also { session = it }
            current.lastMined = now
        }
        // With no session there is nothing to time out.
        val current = session ?: return
        // The session ends once the gap since the last mining sign reaches statTimeout minutes;
        // the next mining sign then opens a fresh one with a new start.
        if (current.lastMined != 0L && now - current.lastMined >= statTimeout * MINUTE_MILLIS) {
            session = null
        }
    }

    @JvmStatic
    fun chat(event: ChatMessage) {
        if (!enabled) return
        // Only message types 0 and 4 are considered.
        if (event.type != 0 && event.type != 4) return
        val text = event.message ?: return
        // Patterns are tested against the text returned by ClientFeatures.plainText, not the raw
        // message.
        val plain = ClientFeatures.plainText(text)
        val now = clock()

        // Regex.matches needs the whole string to match, so extra text before or after either
        // sentence is ignored.
        if (MINING_PATTERN.matches(plain)) {
            val current = session ?: Session(now).also { session = it }
            current.lastMined = now
        } else if (MINED_PATTERN.matches(plain)) {
            // A mined message also opens a session if none exists, so the count can start at 1
            // without a prior swing line.
            val current = session ?: Session(now).also { session = it }
            current.lastMined = now
            current.mined++
        }
    }

    @JvmStatic
    fun locChanged(client: ClientApi, event: LocChanged) {
        // Scene coordinates plus the scene base give the absolute tile stored in RockRespawn;
        // drawTimers subtracts the base again.
        val x = event.sceneX + client.sceneBaseX()
        val y = event.sceneY + client.sceneBaseY()
        // Any timer on the same tile and level is dropped first, so a rock coming back or changing
        // again clears or replaces its pie.
        respawns.removeAll { it.x == x && it.y == y && it.level == event.level }

        // Only loc ids present in the rock table can start a timer.
        val rock = rocks[event.oldId] ?: return
        // The new id must equal that rock's mined-out id from the table; other transitions add
        // nothing.
        if (event.newId != rock[0]) return
        // Footprint falls back to 1 × 1 when the loc type is unavailable.
        val loc = client.locType(event.oldId)
        respawns.add(
            RockRespawn(
                x,
                y,
                event.level,
                loc?.sizeX() ?: 1,
                loc?.sizeY() ?: 1,
                clock(),
                rock[1] * TICK_MILLIS,
            ),
        )
    }

    /**
     * Shows the session title and counts; its Reset menu entry clears the session, which hides the
     * panel until mining resumes.
     */
    @JvmField
    val panel: OverlayPanel = object : OverlayPanel("MiningOverlay") {
        init {
            addMenuEntry("Reset", "Mining overlay") { session = null }
        }

        override fun render(g: Graphics, view: Viewport): Size? {
            // Returning null draws nothing when stopped, with no session, when disabled, with
            // stats hidden or when not logged in.
            val client = context?.client() ?: return null
            val current = session ?: return null
            if (!enabled || !showMiningStats || client.gameState() != GameState.LOGGED_IN) return null

            if (isMining(client)) {
                panelComponent.addTitle("Mining", GREEN)
            } else {
                panelComponent.addTitle("NOT mining", RED)
            }

            val actions = totalMined(current)
            // Nothing below the title shows until something is mined, and the hourly rate waits
            // until more than 2.
            if (actions > 0) {
                panelComponent.addLine("Total mined:", WHITE, actions.toString(), WHITE)
                if (actions > 2) {
                    panelComponent.addLine("Mined/hr:", WHITE, minedPerHour(current).toString(), WHITE)
                }
            }
            return super.render(g, view)
        }
    }

    /**
     * Draws the respawn pies each frame while the context is set.
     */
    @JvmField
    val rocksOverlay: Overlay = Overlay { g, view ->
        val client = context?.client() ?: return@Overlay
        drawTimers(g, view, client)
    }

    private fun drawTimers(g: Graphics, view: Viewport, client: ClientApi) {
        // Skips the loop when disabled, with no timers or when not logged in.
        if (!enabled || respawns.isEmpty() || client.gameState() != GameState.LOGGED_IN) return
        val now = clock()
        for (respawn in respawns) {
            // Fraction of the respawn elapsed: mined at 0 with millis 6,000 and now 3,000 gives
            // 0.5.
            val progress = (now - respawn.start).toFloat() / respawn.millis
            val sceneX = respawn.x - client.sceneBaseX()
            val sceneY = respawn.y - client.sceneBaseY()
            // Skips timers already over 1, which can happen between tick prunes, and tiles outside
            // the current scene after subtracting the scene base.
            if (
                progress > 1f ||
                sceneX < 0 ||
                sceneY < 0 ||
                sceneX >= client.sceneSize() ||
                sceneY >= client.sceneSize()
            ) {
                continue
            }

            // Shifting by 9 multiplies by 512 and size shl 8 is half of size shl 9, so the
            // projected point is the middle of the footprint: a 1 × 1 rock at scene tile (10, 20)
            // projects from (5,376, 10,496).
            val tileX = sceneX shl 9
            val tileY = sceneY shl 9
            val width = respawn.sizeX shl 8
            val height = respawn.sizeY shl 8
            // projectPoint fills point[0] and point[1] when it returns true; the code offsets them
            // by view.x and view.y before drawing.
            if (client.projectPoint(tileX + width, tileY + height, respawn.level, 0, point)) {
                ProgressPie.draw(g, view.x + point[0], view.y + point[1], progress, YELLOW, ORANGE)
            }
        }
    }

    private val tickListener = EventListener<GameTick> { _ ->
        val client = context?.client() ?: return@EventListener
        tick(client)
    }

    private val chatListener = EventListener<ChatMessage> { event -> chat(event) }

    private val locListener = EventListener<LocChanged> { event ->
        val client = context?.client() ?: return@EventListener
        locChanged(client, event)
    }

    /**
     * Drops every timer on the login screen or while loading, so none carry into the next scene.
     */
    private val stateListener = EventListener<GameStateChanged> { event ->
        if (event.state == GameState.LOGIN_SCREEN || event.state == GameState.LOADING) respawns.clear()
    }

    /**
     * Reloads settings only for this plugin's own id, and does nothing once context is cleared.
     */
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) readSettings(context?.config() ?: return@EventListener)
    }

    /**
     * Flips enabled, writes and saves it to the config, then prints the new state to the console;
     * session and timers are kept.
     */
    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        context?.client()?.consolePrint(if (enabled) "Mining enabled." else "Mining disabled.")
    }

    /**
     * Length of one game tick in milliseconds; respawn ticks are multiplied by it, so a row with
     * 10 ticks gives 6,000 ms.
     */
    const val TICK_MILLIS = 600L
    private const val MINUTE_MILLIS = 60_000L
    private const val HOUR_MILLIS = 3_600_000L
    /**
     * Colours are ARGB with full alpha; the hex literals exceed Int range, so they are Long and
     * toInt wraps them to the signed Int value.
     */
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val GREEN = 0xFF00FF00.toInt()
    private const val RED = 0xFFFF0000.toInt()
    private const val YELLOW = 0xFFFFFF00.toInt()
    private const val ORANGE = 0xFFFFC800.toInt()

    /**
     * Rows of rock loc id, mined-out loc id and respawn ticks, parsed into rocks by the init
     * block.
     */
    const val ROCKS = "2090,450,23;2091,451,23;2092,450,41;2093,451,41;2094,450,23;2095,451,23;2096,450,127;2097,451,127;2098,450,217;2099,451,217;2100,450,217;2101,451,217;2102,450,369;2103,451,369;2104,450,655;2105,451,655;2106,450,1369;2107,451,1369;2108,450,2;2109,451,2;2111,451,215;2609,21296,217;2610,21297,217;2611,21298,217;5766,5763,2;5767,5764,2;5768,5763,217;5769,5764,217;5770,5763,127;5771,5764,127;5772,5765,127;5773,5763,41;5774,5764,41;5775,5765,41;5776,5763,23;5777,5764,23;5778,5765,23;5779,5763,23;5780,5764,23;5781,5765,23;5782,5763,655;5783,5765,655;5784,5763,369;5785,5764,369;5786,5765,369;6669,6947,201;6670,6948,201;6671,11193,201;6943,6947,41;6944,6948,41;6945,6947,217;6946,6948,217;9708,9723,23;9709,9724,23;9710,9725,23;9711,9723,2;9712,9724,2;9713,9725,2;9714,9723,217;9715,9724,217;9716,9725,217;9717,9723,41;9718,9724,41;9719,9725,41;9720,9723,217;9721,9724,217;9722,9725,217;9737,37700,23;10574,19003,217;10575,19004,217;10576,19005,217;10577,10580,2;10578,10581,2;10579,10582,2;10583,10585,118;10584,10586,118;10948,10944,127;10949,10945,2;11165,37701,23;11179,6947,215;11180,6948,215;11181,11193,215;11183,37700,217;11184,37701,217;11185,37702,217;11186,37700,217;11187,37701,217;11188,37702,217;11189,37700,2;11190,37701,2;11191,37702,2;11194,11365,215;11195,11366,215;11364,11367,215;11930,10580,127;11931,10581,127;11932,10582,127;11933,10580,23;11934,10581,23;11935,10582,23;11936,10580,23;11937,10581,23;11938,10582,23;11939,10580,655;11940,10581,655;11941,10582,655;11942,10580,369;11943,10581,369;11944,10582,369;11945,11555,369;11946,11556,369;11947,11557,369;11948,11555,217;11949,11556,217;11950,11557,217;11951,11555,217;11952,11556,217;11953,11557,217;11954,11555,41;11955,11556,41;11956,11557,41;11957,11555,23;11958,11556,23;11959,11557,23;11960,11555,23;11961,11556,23;11962,11557,23;11963,11555,127;11964,11556,127;11965,11557,127;14850,14832,127;14851,14833,127;14852,14834,127;14853,14832,369;14854,14833,369;14855,14834,369;14856,14832,41;14857,14833,41;14858,14834,41;14859,14832,1369;14860,14833,1369;14861,14834,1369;14862,14832,655;14863,14833,655;14864,14834,655;14900,14894,41;14901,14895,41;14902,14892,23;14903,14893,23;14904,14892,2;14905,14893,2;14906,14892,23;14907,14893,23;14913,14892,41;14914,14893,41;15246,15249,127;15247,15250,127;15248,15251,127;15503,11555,2;15504,11556,2;15505,11557,2;16998,17007,217;16999,17008,217;17000,17009,217;17001,17007,217;17002,17008,217;17003,17009,217;17004,17007,215;17005,17008,215;17006,17009,215;18991,19003,23;18992,19004,23;18993,19005,23;18994,19003,23;18995,19004,23;18996,19005,23;18997,19003,127;18998,19004,127;18999,19005,127;19000,19003,41;19001,19004,41;19002,19005,41;19006,18952,23;19007,18953,23;19008,18954,23;19012,18952,369;19013,18953,369;19014,18954,369;19018,18952,655;19019,18953,655;19020,18954,655;19024,18952,23;19025,18953,23;19026,18954,23;21275,21296,655;21276,21297,655;21277,21298,655;21281,21296,41;21282,21297,41;21283,21298,41;21284,21296,23;21285,21297,23;21286,21298,23;21287,21296,127;21288,21297,127;21289,21298,127;21293,21296,23;21294,21297,23;21295,21298,23;29215,29218,127;29216,29219,127;29217,29220,127;29221,29218,41;29222,29219,41;29223,29220,41;29224,29218,217;29225,29219,217;29226,29220,217;29227,29218,23;29228,29219,23;29229,29220,23;29230,29218,23;29231,29219,23;29232,29220,23;29233,29218,655;29234,29219,655;29235,29220,655;29236,29218,369;29237,29219,369;29238,29220,369;31062,31059,2;31063,31060,2;31064,31061,2;31065,31059,217;31066,31060,217;31067,31061,217;31068,31059,127;31069,31060,127;31070,31061,127;31071,31059,41;31072,31060,41;31073,31061,41;31074,31059,217;31075,31060,217;31076,31061,217;31077,37639,23;31080,37639,23;31083,31059,655;31084,31060,655;31085,31061,655;31086,31059,369;31087,31060,369;31088,31061,369;32426,33400,127;32427,33401,127;32428,33402,127;32429,33400,2;32430,33401,2;32431,33402,2;32432,33400,217;32433,33401,217;32434,33402,217;32435,33400,655;32436,33401,655;32437,33402,655;32438,33400,369;32439,33401,369;32440,33402,369;32441,33400,41;32442,33401,41;32443,33402,41;32444,33400,217;32445,33401,217;32446,33402,217;32449,32447,127;32450,32448,127;32451,32447,41;32452,32448,41;33078,33400,1369;33079,33401,1369;33220,33222,118;33221,33223,118;37208,37700,1369;37304,10580,217;37305,10581,217;37306,10582,217;37307,10580,41;37308,10581,41;37309,10582,41;37310,10580,217;37312,10582,217;37637,37648,23;37638,37648,23;37642,31059,23;37643,31060,23;37644,31061,23;37645,31059,23;37646,31060,23;37647,31061,23;37670,11552,217;37685,37702,23;37686,37700,23;37687,37701,23;37688,37702,23;37689,37700,655;37690,37701,655;37691,37702,655;37692,37700,369;37693,37701,369;37694,37702,369;37695,37701,1369;37696,37702,1369;37697,37700,127;37698,37701,127;37699,37702,127;45067,29218,217;45068,29220,217;45069,29218,1369;45070,29220,1369"
}
