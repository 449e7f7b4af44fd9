/*
 * Tracks the local player's woodcutting session and timers for felled trees, and draws both as
 * overlays for a plugin host. Listeners pass game ticks, chat lines and loc changes to tick, chat
 * and locChanged, which change the shared session and respawns list. The panel and the scene
 * overlay read that same state on every frame. The tree table is parsed once in the object's init
 * block. Listeners, overlays and the toggle command reach the client only through the context
 * stored by start, and they do nothing while it is null.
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

/**
 * Counts the logs you cut (with an hour rate), tells you when a bird's nest falls, and draws a
 * respawn timer over felled trees until they grow back.
 *
 * Session stats count your own cutting. Respawn timers start from the [LocChanged] that swaps a
 * known tree for its felled form, running for the tick count given in the tree table; trees not in
 * the table draw nothing. None of this alters the game — it only reads state and draws or
 * notifies on top of it.
 */
object Woodcutting : Plugin {

    /**
     * Its id is compared with SettingChanged.pluginId in settingListener, so settings are reloaded
     * only for changes to this plugin.
     */
    @JvmField
    val DESCRIPTOR =
        PluginDescriptor(
            "woodcutting",
            "Woodcutting",
            "1",
            40,
            "Counts the logs you cut and logs an hour, tells you when a bird's nest falls, " +
                "and times felled trees growing back.",
            "Forester",
        )

    /** Mutable session stats; created on the first chopping seen or log cut, cleared by Reset. */
    class Session(@JvmField val start: Long) {
        // Zero means no chopping has been recorded yet, and tick skips the inactivity check while
        // it is zero.
        @JvmField var lastChopping: Long = 0
        @JvmField var logsCut: Int = 0
        // Stays 0 until at least three logs have been cut, and the panel hides the rate line while
        // it is 0.
        @JvmField var logsPerHr: Int = 0
        // Set false by tick once statTimeout minutes pass without chopping, and set true again by
        // the next setLastChopping; while it is false the panel draws nothing.
        @JvmField var active: Boolean = true

        fun setLastChopping(now: Long) {
            lastChopping = now
            active = true
        }

        // Rate is logs times milliseconds per hour divided by elapsed milliseconds; for example, 6
        // logs after 120,000 ms gives 6 * 3,600,000 / 120,000 = 180 logs/hr.
        fun incrementLogsCut(now: Long) {
            logsCut++
            val elapsed = now - start
            // The elapsed > 0 guard keeps a log counted in the same millisecond as start from
            // producing a rate.
            if (logsCut >= 3 && elapsed > 0) {
                logsPerHr = (logsCut.toDouble() * 3_600_000 / elapsed).toInt()
            }
        }
    }

    /** A felled tree counting down its growth. [millis] is captured at fell time from the table. */
    class TreeRespawn(
        @JvmField val x: Int, @JvmField val y: Int, @JvmField val level: Int,
        @JvmField val sizeX: Int, @JvmField val sizeY: Int,
        @JvmField val start: Long, @JvmField val millis: Long,
    )

    /**
     * The local player's current animation id is tested for membership in this array on every tick
     * and every panel frame.
     */
    @JvmField
    val WOODCUTTING_ANIMS = intArrayOf(
        879, 877, 875, 873, 871, 869, 867,
        2846, 1905, 1907, 10251, 10249, 5383, 12282,
        2847,
        880, 878, 876, 874, 872, 870,
        12323, 12324, 12325, 12329, 12330, 12331,
        12332, 12333, 12334, 12335, 12336, 12337,
        12338, 12339, 12340, 12341, 12342, 12343,
        12344, 12345, 12346, 12347, 12348, 12349,
        13118, 13119, 13120, 13121, 13122, 13123,
        13124, 13125, 13126, 13127, 13128,
    )

    /**
     * Used with matches, so the whole plain-text line must fit the pattern, and any text before or
     * after it fails; "You get some oak logs." matches.
     */
    @JvmField
    val WOOD_CUT_PATTERN = Regex("You get (?:some|an)[\\w ]+(?:logs?|mushrooms)\\.")

    /**
     * Checked as a substring, so any message containing this text triggers the notification,
     * whatever follows it.
     */
    const val NEST_MESSAGE = "A bird's nest falls out of the tree"

    // beforeId,afterId,ticks — the sign of ticks is ignored when timing.
    const val TREES =
        "1276,1342,-100;1277,1343,-100;1278,7400,-100;1280,7400,-100;1281,1356,58;1282,1347,-100;" +
        "1283,1347,-100;1284,6212,-100;1285,1347,-100;1286,1351,-100;1289,1353,-100;1291,23054,-100;" +
        "1307,7400,147;1309,7402,217;1315,1342,-100;1316,1355,-100;1318,1355,-100;1319,1355,-100;" +
        "1330,1355,-100;1331,1355,-100;1332,1355,-100;1365,1352,-100;1383,1358,-100;1384,1359,-100;" +
        "2023,3371,132;2289,2310,176;2410,12004,-100;2411,7400,-100;2887,17493,-100;2889,4819,-100;" +
        "2890,4821,-100;3033,1342,-100;3034,7400,-100;3037,1355,58;3879,3880,-100;3881,3880,-100;" +
        "3882,3880,-100;3883,3880,-100;4060,4061,176;4674,7400,147;4818,4819,-100;4820,4821,-100;" +
        "5551,5554,58;5552,5554,58;5553,5554,58;9034,9035,217;9036,9037,217;11999,12007,58;" +
        "12000,12001,217;15062,9037,217;15948,15950,-100;15951,15953,-100;15954,15956,-100;" +
        "16265,9035,-100;16604,16605,94;21273,21274,184;24168,24169,-100;28951,28954,201;" +
        "28952,28955,201;28953,28956,201;29088,3371,132;29089,3371,132;37477,1342,-100;" +
        "37478,1342,-100;37479,1356,58;37480,1350,58;37481,1347,-100;37482,1351,-100;37483,1358,-100;" +
        "37652,7400,-100;37821,37822,293;37823,37824,248;42893,42860,-100;46274,9035,217;46275,9037,217;" +
        "46277,7400,147;46318,46319,150;46320,46321,150;46322,46323,150;46324,46325,150;47594,47595,-100;" +
        "47596,47597,-100;47598,47599,-100;47600,47601,-100"

    /**
     * Converts table tick counts to milliseconds; for example, 58 ticks gives 34,800 ms.
     */
    const val TICK_MILLIS = 600L // 1 tick = 600 ms

    // ---- state ----------------------------------------------------------------------------

    @JvmField var enabled: Boolean = false

    /** Inactivity timeout (minutes) after which session stats are hidden. */
    @JvmField var statTimeout: Int = 5

    /**
     * These three flags are read at the point of use, so a reloaded setting takes effect on the
     * next event or frame.
     */
    @JvmField var showNestNotification: Boolean = true
    @JvmField var showWoodcuttingStats: Boolean = true
    @JvmField var showRespawnTimers: Boolean = true

    /**
     * Null until chopping or a cut log is seen; tick and chat both create it lazily, and the
     * panel's Reset entry and stop set it back to null.
     */
    @JvmField var session: Session? = null
    /**
     * At most one timer per tile, because locChanged removes any entry on the same tile and level
     * before it adds one.
     */
    @JvmField val respawns: ArrayList<TreeRespawn> = ArrayList()

    // ---- wiring ---------------------------------------------------------------------------

    private val trees = HashMap<Int, IntArray>() // key: tree loc id; value: { felled loc id, ticks }

    /** Time source in milliseconds; replaceable. */
    @JvmField var clock: () -> Long = { currentTimeMillis() }

    /**
     * Null before start and after stop; every listener, overlay and the toggle command go through
     * it.
     */
    private var context: PluginContext? = null

    /**
     * Settings are registered and their stored values read before any listener subscribes, so the
     * first event already sees the configured flags.
     */
    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Woodcutting", false)
        s.number("statTimeout", "Reset stats", 5, 1, 60, 1)
        s.toggle("showNestNotification", "Bird nest notification", true)
        s.toggle("showWoodcuttingStats", "Show session stats", true)
        s.toggle("showRespawnTimers", "Show respawn timers", true)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.LOC_CHANGED, locListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.addOverlay(panel)
        context.addOverlay(sceneOverlay)
        context.registerCommand("woodcutting", toggle)
    }

    /**
     * With context cleared, any listener, overlay or command that is still invoked returns without
     * acting.
     */
    override fun stop() {
        context = null
        session = null
        respawns.clear()
    }

    // ---- logic ----------------------------------------------------------------------------

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        // These defaults match the ones given at registration in start and apply when the config
        // has no stored value.
        enabled = config.getBoolean("enabled", false)
        statTimeout = config.getInt("statTimeout", 5)
        showNestNotification = config.getBoolean("showNestNotification", true)
        showWoodcuttingStats = config.getBoolean("showWoodcuttingStats", true)
        showRespawnTimers = config.getBoolean("showRespawnTimers", true)
    }

    @JvmStatic
    fun isWoodcutting(client: ClientApi): Boolean {
        // No local player counts as not woodcutting.
        val local = client.localPlayer() ?: return false
        return local.animationId() in WOODCUTTING_ANIMS
    }

    /** Per-tick housekeeping: drop expired respawns, (re)start session stats on chopping. */
    @JvmStatic
    fun tick(client: ClientApi) {
        val now = clock()
        // Pruning runs before the enabled and login checks, so expired timers are dropped even
        // while the plugin is off.
        respawns.removeAll { now - it.start > it.millis }
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return

        // The session is created the first time the chopping animation is seen, and lastChopping
        // is refreshed on every tick it is seen.
        if (isWoodcutting(client)) {
            (session ?: Session(now).also { session = it }).setLastChopping(now)
        }
        val current = session ?: return
        // With statTimeout 5 the limit is 300,000 ms, so the panel hides after five minutes with
        // neither a chopping tick nor a cut log.
        if (current.lastChopping != 0L && now - current.lastChopping >= statTimeout * 60_000L) {
            current.active = false
        }
    }

    /** Count a wood-cut line and catch the bird-nest notification. */
    @JvmStatic
    fun chat(client: ClientApi, event: ChatMessage) {
        if (!enabled) return
        // Only chat types 0 and 4 are considered.
        if (event.type != 0 && event.type != 4) return
        val message = event.message ?: return
        // Both tests run on the text returned by ClientFeatures.plainText, not on the raw message.
        val plain = ClientFeatures.plainText(message)
        if (WOOD_CUT_PATTERN.matches(plain)) {
            val now = clock()
            (session ?: Session(now).also { session = it }).let {
                it.setLastChopping(now)
                it.incrementLogsCut(now)
            }
        }
        // This test is independent of the log match, so one message can both count a log and
        // notify.
        if (NEST_MESSAGE in plain && showNestNotification) {
            client.notify("A bird nest has spawned!")
        }
    }

    /**
     * Any loc change on a tile drops that tile's timer; a known tree turning into its felled form
     * starts a new respawn timer keyed by the tree's world tile.
     */
    @JvmStatic
    fun locChanged(client: ClientApi, event: LocChanged) {
        // Scene coordinates plus the scene base give world tiles, so stored timers do not depend
        // on the current scene base; drawTimers converts them back.
        val x = event.sceneX + client.sceneBaseX()
        val y = event.sceneY + client.sceneBaseY()
        // Runs for every loc change, including non-trees, so a felled tree growing back clears its
        // timer even if time remains.
        respawns.removeAll { it.x == x && it.y == y && it.level == event.level }
        val tree = trees[event.oldId] ?: return
        // Only the exact felled id from the table starts a timer; a known tree that changes into
        // anything else just has its tile cleared.
        if (event.newId != tree[0]) return
        // If no loc type is returned, the footprint defaults to 1 by 1.
        val type = client.locType(event.oldId)
        // The sign is dropped, so -100 becomes 100 ticks, which is 60,000 ms.
        val ticks = kotlin.math.abs(tree[1])
        respawns.add(
            TreeRespawn(
                x, y, event.level,
                type?.sizeX() ?: 1, type?.sizeY() ?: 1,
                clock(), ticks * TICK_MILLIS,
            )
        )
    }

    // ---- overlays -------------------------------------------------------------------------

    @JvmField
    val panel: OverlayPanel = object : OverlayPanel("WoodcuttingOverlay") {
        init {
            // The next chopping or cut log then makes a new session with a fresh start time, which
            // restarts the rate.
            addMenuEntry("Reset", "Woodcutting overlay") { session = null }
        }

        // Returning null draws nothing; otherwise lines are added to panelComponent and
        // super.render draws them.
        override fun render(g: Graphics, view: Viewport): Size? {
            val client = context?.client() ?: return null
            val current = session ?: return null
            if (!enabled || !current.active || !showWoodcuttingStats
                    || client.gameState() != GameState.LOGGED_IN) return null
            if (isWoodcutting(client)) {
                panelComponent.addTitle("Woodcutting", GREEN)
            } else {
                panelComponent.addTitle("NOT woodcutting", RED)
            }
            // The count appears only after the first log, and the rate only after the third.
            if (current.logsCut > 0) {
                panelComponent.addLine("Logs cut:", WHITE, "${current.logsCut}", WHITE)
                if (current.logsPerHr > 0) {
                    panelComponent.addLine("Logs/hr:", WHITE, "${current.logsPerHr}", WHITE)
                }
            }
            return super.render(g, view)
        }
    }

    @JvmField
    val sceneOverlay: Overlay = Overlay { g, view ->
        context?.client()?.let { drawTimers(g, view, it) }
    }

    /**
     * Output buffer for projectPoint, holding screen x at index 0 and y at index 1, reused for
     * every timer.
     */
    private val point = IntArray(2)

    private fun drawTimers(g: Graphics, view: Viewport, client: ClientApi) {
        if (!showRespawnTimers || respawns.isEmpty()) return
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return
        val now = clock()
        for (respawn in respawns) {
            // Runs from 0 at fell time to 1 at expiry; for example, 30,000 ms into a 60,000 ms
            // timer gives 0.5.
            val progress = (now - respawn.start).toFloat() / respawn.millis
            val localX = respawn.x - client.sceneBaseX()
            val localY = respawn.y - client.sceneBaseY()
            // Skips timers past expiry that tick has not pruned yet.
            if (progress > 1f) continue
            // Timers off the loaded scene are skipped but kept, so they draw again if the scene
            // moves back over them.
            if (localX < 0 || localY < 0 || localX >= client.sceneSize() || localY >= client.sceneSize())
                continue
            // A tile is 512 units, and size * 256 centres the point on the footprint; a 2 by 2
            // tree at local tile (10, 20) projects from (5632, 10752).
            if (!client.projectPoint(localX * 512 + respawn.sizeX * 256,
                    localY * 512 + respawn.sizeY * 256, respawn.level, 0, point)) continue
            // The projected point is relative to the viewport, so the viewport origin is added.
            ProgressPie.draw(g, view.x + point[0], view.y + point[1], progress, YELLOW, ORANGE)
        }
    }

    // ---- listeners ------------------------------------------------------------------------

    private val tickListener = EventListener<GameTick> { _ ->
        context?.client()?.let { tick(it) }
    }

    private val chatListener = EventListener<ChatMessage> { event ->
        context?.client()?.let { chat(it, event) }
    }

    private val locListener = EventListener<LocChanged> { event ->
        context?.client()?.let { locChanged(it, event) }
    }

    /**
     * Timers are dropped on the login screen and while loading, but session stats are kept.
     */
    private val stateListener = EventListener<GameStateChanged> { event ->
        if (event.state == GameState.LOGIN_SCREEN || event.state == GameState.LOADING) {
            respawns.clear()
        }
    }

    /**
     * A matching change re-reads all five settings, not just the one that changed.
     */
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) context?.config()?.let(::readSettings)
    }

    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        // enabled is flipped even without a context; the config write, save and console message
        // are then skipped.
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        context?.client()?.consolePrint(if (enabled) "Woodcutting enabled." else "Woodcutting disabled.")
    }

    // ---- constants ------------------------------------------------------------------------

    private const val HOUR_MILLIS = 3_600_000L
    private const val MINUTE_MILLIS = 60_000L

    /**
     * Colours are opaque ARGB, written as Long literals and narrowed to Int.
     */
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val GREEN = 0xFF00FF00.toInt()
    private const val RED = 0xFFFF0000.toInt()
    private const val YELLOW = 0xFFFFFF00.toInt()

    private const val ORANGE = 0xFFFFC800.toInt()

    /**
     * Runs after the property initialisers above it, so trees already exists. Each row is split
     * into tree id, felled id and ticks, a repeated tree id keeps its last row, and a malformed
     * row throws during initialisation.
     */
    init {
        // Fill the tree table from TREES.
        for (row in TREES.split(';')) {
            val f = row.split(',')
            trees[f[0].toInt()] = intArrayOf(f[1].toInt(), f[2].toInt())
        }
    }
}
