/*
 * Marks fishing-spot NPCs on the game view and minimap, and counts fish caught during a session.
 * On start it declares settings and copies them into mutable fields. It then subscribes listeners
 * for setting changes, ticks, chat and minimap drawing, adds two overlays and registers a command.
 * Chat lines matching the catch pattern create or extend a Session. Each tick records the spot the
 * player interacts with and drops the session once no fish has been caught for statTimeout
 * minutes. Drawing walks the client's NPC list each frame, looks each type id up in the table
 * parsed from SPOTS, and marks matches using shared scratch buffers.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Npc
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
import com.allabex.game.runetek5.plugin.api.events.GameTick
import com.allabex.game.runetek5.plugin.api.events.MinimapDraw
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import lang.currentTimeMillis

/**
 * Marks fishing spots with their catch and counts caught fish per session and per hour.
 */
object Fishing : Plugin {
    /**
     * Its id is what settingListener compares against, so only setting changes addressed to this
     * plugin trigger readSettings.
     */
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        "fishing", "Fishing", "1", 40,
        "Marks fishing spots with their catch and counts the fish you catch " +
            "this session and an hour.",
        "Harbor",
    )

    /**
     * One instance per table entry; onlyCurrent compares spots by name, so different type ids with
     * identical name strings count as the same spot.
     */
    class Spot(
        @JvmField val iconItemId: Int,
        @JvmField val name: String,
    )

    /**
     * start is the time of the first catch and is fixed; caught counts matching chat lines, and
     * lastFishCaught drives the timeout in tick.
     */
    class Session(
        @JvmField val start: Long,
    ) {
        @JvmField var lastFishCaught = 0L
        @JvmField var caught = 0
    }

    /**
     * Entries are separated by ';' and each is 'typeId,iconItemId,name'. Only the first two commas
     * split fields, so names keep their commas: '309,335,Trout, Salmon, Rainbow fish, Pike' yields
     * type 309, icon 335 and name 'Trout, Salmon, Rainbow fish, Pike'. There is no trailing ';',
     * so split produces no empty entry that toInt in init would reject.
     */
    const val SPOTS =
        "309,335,Trout, Salmon, Rainbow fish, Pike;" +
            "310,335,Trout, Salmon, Rainbow fish, Pike;" +
            "311,335,Trout, Salmon, Rainbow fish, Pike;" +
            "312,377,Lobster, Tuna, Swordfish;" +
            "313,383,Shark, Mackerel, Cod, Bass;" +
            "314,335,Trout, Salmon, Rainbow fish, Pike;" +
            "315,335,Trout, Salmon, Rainbow fish, Pike;" +
            "316,317,Shrimps, Anchovies, Sardine, Herring;" +
            "317,335,Trout, Salmon, Rainbow fish, Pike;" +
            "318,335,Trout, Salmon, Rainbow fish, Pike;" +
            "319,317,Shrimps, Anchovies, Sardine, Herring;" +
            "320,317,Shrimps, Anchovies, Sardine, Herring;" +
            "321,377,Lobster, Tuna, Swordfish;" +
            "322,383,Shark, Mackerel, Cod, Bass;" +
            "323,317,Shrimps, Anchovies, Sardine, Herring;" +
            "324,377,Lobster, Tuna, Swordfish;" +
            "325,317,Shrimps, Anchovies, Sardine, Herring;" +
            "326,317,Shrimps, Anchovies, Sardine, Herring;" +
            "327,317,Shrimps, Anchovies, Sardine, Herring;" +
            "328,335,Trout, Salmon, Rainbow fish, Pike;" +
            "329,335,Trout, Salmon, Rainbow fish, Pike;" +
            "330,317,Shrimps, Anchovies, Sardine, Herring;" +
            "800,2148,Lava eel;" +
            "927,335,Trout, Salmon, Rainbow fish, Pike;" +
            "952,317,Shrimps;" +
            "1174,317,Shrimps, Karambwanji;" +
            "1176,3142,Karambwan;" +
            "1177,3142,Karambwan;" +
            "1189,335,Trout, Salmon, Rainbow fish, Pike;" +
            "1190,335,Trout, Salmon, Rainbow fish, Pike;" +
            "1236,3379,Slimy eel;" +
            "1237,3379,Slimy eel;" +
            "1238,3379,Slimy eel;" +
            "1331,317,Shrimps, Anchovies, Sardine, Herring;" +
            "1332,377,Lobster, Tuna, Swordfish;" +
            "1333,383,Shark, Mackerel, Cod, Bass;" +
            "1405,383,Shark, Mackerel, Cod, Bass;" +
            "1406,383,Shark, Mackerel, Cod, Bass;" +
            "2067,5004,Frog spawn, Slimy eel, Cave eel;" +
            "2068,5004,Frog spawn, Slimy eel, Cave eel;" +
            "2724,317,Shrimps, Anchovies, Sardine, Herring;" +
            "2859,6715,Sluglings, Karamthulhu;" +
            "3574,383,Shark, Mackerel, Cod, Bass;" +
            "3575,383,Shark, Mackerel, Cod, Bass;" +
            "3804,377,Lobster, Tuna, Swordfish;" +
            "3848,359,Tuna, Swordfish, Monkfish;" +
            "4908,317,Shrimps, Anchovies, Sardine, Herring;" +
            "5470,377,Lobster, Tuna, Swordfish;" +
            "5471,383,Shark, Mackerel, Cod, Bass;" +
            "5748,5004,Frog spawn, Slimy eel, Cave eel;" +
            "5749,5004,Frog spawn, Slimy eel, Cave eel;" +
            "6267,13435,Crayfish;" +
            "7044,383,Shark, Mackerel, Cod, Bass;" +
            "7045,317,Shrimps, Anchovies, Sardine, Herring;" +
            "7046,377,Lobster, Tuna, Swordfish;" +
            "7636,3379,Slimy eel, Cave eel;" +
            "7862,377,Lobster;" +
            "7863,377,Lobster;" +
            "8841,15264,Cavefish;" +
            "8842,15270,Rocktail"

    /**
     * Filled once by init and only read afterwards; a repeated type id would keep its last entry.
     */
    private val spots = HashMap<Int, Spot>()

    /**
     * isFishing requires the player's current animation to be one of these ids, checked by a
     * linear scan.
     */
    @JvmField val FISHING_ANIMATIONS = intArrayOf(
        618, 619, 620, 621, 622, 623, 1193, 5108, 10009,
        6705, 6706, 6707, 6708, 6709, 6710, 6711,
    )

    /**
     * Matched anywhere in the plain text, and each matching message adds exactly one to caught
     * whatever the wording says about quantity.
     */
    @JvmField val FISHING_CATCH = Regex("You catch (?:a|an|some) ")

    /**
     * Compared as a substring of the target NPC's name, so longer names containing it also
     * qualify.
     */
    const val FISHING_SPOT = "Fishing spot"

    // Settings read from the PluginConfig.
    @JvmField
    var enabled = true
    @JvmField
    var onlyCurrent = false
    @JvmField
    var showTiles = true
    @JvmField
    var showIcons = true
    @JvmField
    var showNames = false
    /**
     * ARGB; darker keeps its alpha byte and dims only the colour channels.
     */
    @JvmField
    var overlayColor = 0xFF00FFFF.toInt()
    /**
     * Minutes; tick multiplies by 60_000 to compare against millisecond timestamps.
     */
    @JvmField
    var statTimeout = 5
    @JvmField
    var showFishingStats = true

    /**
     * Null until the first catch message, and again after Reset, timeout or stop; the stats panel
     * draws nothing while it is null.
     */
    @JvmField
    var session: Session? = null
    /**
     * Kept when the player stops interacting, so onlyCurrent keeps filtering to the last fished
     * spot until the session is cleared or the plugin stops.
     */
    @JvmField
    var currentSpot: Spot? = null

    /** Number of spots drawn in the last frame. */
    @JvmField
    var drawnLastFrame = 0

    /** Wall clock used for session timing. */
    @JvmField
    var clock: () -> Long = { currentTimeMillis() }

    /**
     * Set in start and cleared in stop; every listener, overlay and the command reach the client
     * and config only through it.
     */
    private var context: PluginContext? = null

    // Scratch buffers reused every frame.
    private val xs = IntArray(4)
    private val ys = IntArray(4)
    /**
     * Written by each projectActor or projectActorMinimap call, so its two values must be read
     * before the next projection.
     */
    private val point = IntArray(2)
    /**
     * Receives the minimap rectangle as four ints that are passed straight to clip.
     */
    private val area = IntArray(4)

    // De-dupe same-tile spots this frame so overlapping tiles don't double draw.
    private val drawn = HashSet<Long>()

    /**
     * Kotlin runs this after the spots initializer above it, so the map exists before entries are
     * inserted.
     */
    init {
        for (entry in SPOTS.split(';')) {
            val first = entry.indexOf(',')
            // Searching from first + 1 finds the second comma; everything after it becomes the
            // name.
            val second = entry.indexOf(',', first + 1)
            val typeId = entry.substring(0, first).toInt()
            val iconItemId = entry.substring(first + 1, second).toInt()
            val name = entry.substring(second + 1)
            spots[typeId] = Spot(iconItemId, name)
        }
    }

    @JvmField
    val panel: OverlayPanel = object : OverlayPanel("FishingOverlay") {
        init {
            // Drops only the session, so counting restarts at the next catch while currentSpot and
            // its filtering stay.
            addMenuEntry("Reset", "Fishing overlay") {
                Fishing.session = null
            }
        }

        // Returning null hides the panel; otherwise it fills panelComponent for this frame and
        // returns whatever super.render reports.
        override fun render(g: Graphics, area: Viewport): Size? {
            if (!enabled) return null
            val client = context?.client()
            val current = session
            if (client == null || current == null ||
                !showFishingStats || client.gameState() !== GameState.LOGGED_IN
            ) {
                return null
            }
            val panelComponent = panelComponent

            // Re-evaluated every frame, so the title follows the player's current animation and
            // target.
            if (isFishing(client)) {
                panelComponent.addTitle("Fishing", 0xFF00FF00.toInt())
            } else {
                panelComponent.addTitle("NOT fishing", 0xFFFF0000.toInt())
            }

            val totalCaught = totalCaught(current)
            if (totalCaught > 0) {
                panelComponent.addLine("Caught fish:", -1, totalCaught.toString(), -1)

                // Rate appears only from the third catch; with 2 catches just the count is shown.
                if (totalCaught > 2) {
                    panelComponent.addLine(
                        "Fish/hr:",
                        -1,
                        caughtPerHour(current).toString(),
                        -1,
                    )
                }
            }

            return super.render(g, area)
        }
    }

    @JvmField
    val spotOverlay: Overlay = Overlay { g, viewport ->
        if (enabled) {
            val client = context?.client()
            if (client != null) drawSpots(g, viewport, client)
        }
    }

    private val minimapListener: EventListener<MinimapDraw> = EventListener { event ->
        if (enabled) {
            val client = context?.client()
            if (client != null) drawMinimap(event.graphics, client)
        }
    }

    private val tickListener: EventListener<GameTick> = EventListener { _ ->
        if (enabled) {
            val client = context?.client()
            if (client != null) tick(client)
        }
    }

    private val chatListener: EventListener<ChatMessage> = EventListener { event ->
        if (enabled) chat(event)
    }

    /**
     * Re-reads every field rather than just the changed key.
     */
    private val settingListener: EventListener<SettingChanged> = EventListener { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            context?.config()?.let { readSettings(it) }
        }
    }

    /**
     * Flips the field, writes it under the same key readSettings uses, saves, and echoes the new
     * state to the console.
     */
    private val toggle: CommandHandler = CommandHandler { _, _ ->
        showFishingStats = !showFishingStats
        context?.let { ctx ->
            ctx.config()?.setBoolean("showFishingStats", showFishingStats)
            ctx.config()?.save()
            ctx.client()?.consolePrint(
                if (showFishingStats) "Fishing stats on." else "Fishing stats off.",
            )
        }
    }

    /**
     * Settings are copied into fields before any listener is subscribed, so the first event
     * already sees configured values.
     */
    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        settings.toggle("enabled", "Fishing", true)
        settings.toggle("onlyCurrent", "Display only currently fished fish", false)
        settings.toggle("showTiles", "Display spot tiles", true)
        settings.toggle("showIcons", "Display spot icons", true)
        settings.toggle("showNames", "Display spot names", false)
        settings.colour("overlayColor", "Overlay color", 0xFF00FFFF.toInt(), false)
        settings.number("statTimeout", "Reset stats (minutes)", 5, 1, 60, 1)
        settings.toggle("showFishingStats", "Show fishing session stats", true)
        readSettings(context.config())

        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.GAME_TICK, tickListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.MINIMAP_DRAW, minimapListener)
        context.addOverlay(panel)
        context.addOverlay(spotOverlay)
        context.registerCommand("fishing", toggle)
    }

    /**
     * Clearing context makes every listener, overlay and the command skip their work, because each
     * fetches the client or config through it.
     */
    override fun stop() {
        context = null
        session = null
        currentSpot = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        onlyCurrent = config.getBoolean("onlyCurrent", false)
        showTiles = config.getBoolean("showTiles", true)
        showIcons = config.getBoolean("showIcons", true)
        showNames = config.getBoolean("showNames", false)
        overlayColor = config.getColour("overlayColor", 0xFF00FFFF.toInt())
        statTimeout = config.getInt("statTimeout", 5)
        showFishingStats = config.getBoolean("showFishingStats", true)
    }

    @JvmStatic
    fun spot(typeId: Int): Spot? = spots[typeId]

    @JvmStatic
    fun isFishing(client: ClientApi): Boolean {
        val player = client.localPlayer() ?: return false
        val target = player.interacting()
        if (target is Npc &&
            (target.name() ?: "").contains(FISHING_SPOT) &&
            player.animationId() in FISHING_ANIMATIONS
        ) {
            return true
        }
        return false
    }

    @JvmStatic
    fun totalCaught(current: Session): Int {
        // Skill index 10 is Fishing.
        val state = if (XpTracker.enabled) XpTracker.states[10] else null
        return maxOf(state?.actions ?: 0, current.caught)
    }

    @JvmStatic
    fun caughtPerHour(current: Session): Int {
        val state = if (XpTracker.enabled) XpTracker.states[10] else null
        if (state != null && state.actions >= current.caught) {
            return state.actionsPerHour()
        }
        val elapsed = maxOf(60_000L, clock() - current.start)
        return (current.caught.toDouble() * 3_600_000 / elapsed).toInt()
    }

    @JvmStatic
    fun tick(client: ClientApi) {
        val interacting = client.localPlayer()?.interacting()
        if (interacting is Npc) {
            // Unknown NPC types leave currentSpot unchanged.
            spot(interacting.typeId())?.let { currentSpot = it }
        }

        val current = session ?: return
        // With statTimeout 5 the session is dropped once 300,000 ms pass since the last catch.
        if (current.lastFishCaught != 0L &&
            clock() - current.lastFishCaught >= statTimeout * 60_000L
        ) {
            session = null
            currentSpot = null
        }
    }

    @JvmStatic
    fun chat(event: ChatMessage) {
        // Only message types 0 and 4 can count as catches.
        if (event.type != 0 && event.type != 4) return
        val message = event.message ?: return
        val text = ClientFeatures.plainText(message)
        if (FISHING_CATCH.containsMatchIn(text)) {
            val now = clock()
            // The first catch creates the session, whose start is this message's time.
            val current = session ?: Session(now).also { session = it }
            current.lastFishCaught = now
            current.caught++
        }
    }

    /**
     * With onlyCurrent on but no currentSpot yet, every known spot is shown.
     */
    private fun shown(npc: Npc): Spot? {
        val spot = spot(npc.typeId()) ?: return null
        val current = currentSpot
        if (onlyCurrent && current != null && current.name != spot.name) return null
        return spot
    }

    private fun drawSpots(g: Graphics, viewport: Viewport, client: ClientApi) {
        // Reset before the early return, so the counter reads zero on frames that draw nothing.
        drawnLastFrame = 0
        if (client.gameState() !== GameState.LOGGED_IN ||
            (!showTiles && !showIcons && !showNames)
        ) {
            return
        }

        drawn.clear()
        val colour = darker(overlayColor)
        val npcCount = client.npcCount()

        for (i in 0 until npcCount) {
            val npc = client.npc(i)
            val spot = if (npc == null) null else shown(npc)

            // The key packs tileX above bit 32, tileY into bits 16 to 31 and the icon id into the
            // low 16 bits. Two NPCs with the same icon on one tile therefore draw once: tile
            // (3200, 3400) with icon 317 gives (3200 shl 32) or (3400 shl 16) or 317.
            if (npc != null && spot != null &&
                drawn.add(
                    (npc.tileX().toLong() shl 32) or
                        (npc.tileY().toLong() shl 16) or
                        (spot.iconItemId.toLong() and 0xFFFF),
                )
            ) {
                drawSpot(g, viewport, client, npc, spot, colour)
                drawnLastFrame++
            }
        }
    }

    private fun drawSpot(
        g: Graphics,
        viewport: Viewport,
        client: ClientApi,
        npc: Npc,
        spot: Spot,
        colour: Int,
    ) {
        if (showTiles) {
            // The fill takes the colour's RGB with alpha 0x32, so it is translucent while the
            // outline uses the full colour.
            TileOutline.draw(
                g, viewport, client,
                npc.tileX(), npc.tileY(), npc.level(), 1,
                colour, 0x32000000 or (colour and 0x00FFFFFF),
                2, xs, ys,
            )
        }

        // projectActor returns false when the point cannot be projected. Its offsets are relative
        // to the viewport, so viewport.x and viewport.y are added, and the icon's corner is
        // shifted 18 left and 16 up.
        if (showIcons && client.projectActor(npc, npc.overheadHeight(), point)) {
            g.itemIcon(
                spot.iconItemId, 1,
                viewport.x + point[0] - 18, viewport.y + point[1] - 16,
            )
        }

        // Projected 40 units above the icon's height so the name sits over it.
        if (showNames && g.fontReady() &&
            client.projectActor(npc, npc.overheadHeight() + 40, point)
        ) {
            g.textCentered(viewport.x + point[0], viewport.y + point[1], spot.name, colour, 0xFF000000.toInt())
        }
    }

    private fun drawMinimap(g: Graphics, client: ClientApi) {
        if (client.gameState() !== GameState.LOGGED_IN ||
            (!showTiles && !showIcons && !showNames) ||
            !client.minimapArea(area)
        ) {
            return
        }

        val colour = darker(overlayColor)
        // Every return path before this line skips clipping, so only this path needs the unclip at
        // the end.
        g.clip(area[0], area[1], area[2], area[3])
        val npcCount = client.npcCount()

        for (i in 0 until npcCount) {
            val npc = client.npc(i) ?: continue
            if (shown(npc) != null &&
                client.projectActorMinimap(npc, point)
            ) {
                // Minimap coordinates are used as returned, with no viewport offset.
                g.fillCircle(point[0], point[1], 2, colour)
            }
        }

        g.unclip()
    }

    @JvmStatic
    fun darker(argb: Int): Int {
        val r = ((argb ushr 16) and 0xFF) * 7 / 10
        val gr = ((argb ushr 8) and 0xFF) * 7 / 10
        val b = (argb and 0xFF) * 7 / 10
        return (argb and 0xFFFFFF.inv()) or (r shl 16) or (gr shl 8) or b
    }
}
