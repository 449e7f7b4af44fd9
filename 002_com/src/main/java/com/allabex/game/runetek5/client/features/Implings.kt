/*
 * Highlights chosen impling NPCs in the game view, labels them on the minimap, and sends a message
 * when a kind set to Notify spawns. It also outlines known spawn tiles while the player is inside
 * fixed world-tile bounds. start declares the settings, loads them and registers the listeners,
 * overlay and command, and each handler delegates only while a context (and, for most, enabled) is
 * present. Per-kind state lives in the arrays modes and colours, indexed like KINDS, and kindsById
 * maps NPC type ids to that index. The init block builds that map and parses SPAWNS into spawns
 * and spawnNames, which share indexes.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Npc
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.MinimapDraw
import com.allabex.game.runetek5.plugin.api.events.SettingChanged

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.abs

object Implings : Plugin {
    @JvmField
    val DESCRIPTOR: PluginDescriptor = PluginDescriptor(
        "implings",
        "Implings",
        "1",
        40,
        "Highlights or announces the implings you choose, and shows Puro-Puro's impling spawn tiles.",
        "Pixel"
    )

    /**
     * Master switch read from the "enabled" setting; the overlay and the minimap and spawn
     * listeners do nothing while it is false, though the command and setting listener still run.
     */
    @JvmField
    var enabled: Boolean = false

    /**
     * One impling kind: key prefixes its setting names ("show" + key and key + "Color"), ids are
     * the NPC type ids that resolve to it, and defaultMode indexes MODES.
     */
    class Kind(
        @JvmField val key: String,
        @JvmField val name: String,
        @JvmField val ids: IntArray,
        @JvmField val colour: Int,
        @JvmField val defaultMode: Int,
    )

    /**
     * A mode's position here is the int stored in modes; settings store the label instead, so
     * readSettings turns it back into an index with indexOf.
     */
    @JvmField
    val MODES: Array<String> = arrayOf("None", "Highlight", "Notify")
    const val NONE = 0
    const val HIGHLIGHT = 1
    const val NOTIFY = 2

    /**
     * Array position is the kind index used by modes, colours and kindsById; Dragon and Kingly
     * default to HIGHLIGHT and every other kind to NONE.
     */
    @JvmField
    val KINDS: Array<Kind> = arrayOf(
        Kind("baby", "Baby", intArrayOf(1028, 6055), -5140557, NONE),
        Kind("young", "Young", intArrayOf(1029, 6056), -5266296, NONE),
        Kind("gourmet", "Gourmet", intArrayOf(1030, 6057), -5667998, NONE),
        Kind("earth", "Earth", intArrayOf(1031, 6058), -12691904, NONE),
        Kind("essence", "Essence", intArrayOf(1032, 6059), -14657190, NONE),
        Kind("eclectic", "Eclectic", intArrayOf(1033, 6060), -7234747, NONE),
        Kind("nature", "Nature", intArrayOf(1034, 6061), -10712481, NONE),
        Kind("magpie", "Magpie", intArrayOf(1035, 6062), -7434733, NONE),
        Kind("ninja", "Ninja", intArrayOf(6053, 6063), -12106165, NONE),
        Kind("dragon", "Dragon", intArrayOf(6054, 6064), -2992821, HIGHLIGHT),
        Kind("pirate", "Pirate", intArrayOf(7845, 7846), -7644629, NONE),
        Kind("spirit", "Spirit", intArrayOf(7866, 7904), -8408376, NONE),
        Kind("zombie", "Zombie", intArrayOf(7902, 7905), -9733574, NONE),
        Kind("kingly", "Kingly", intArrayOf(7903, 7906), -3629014, HIGHLIGHT),
    )

    /**
     * Starts from each kind's default and is overwritten by readSettings.
     */
    @JvmField
    val modes: IntArray = IntArray(KINDS.size) { i -> KINDS[i].defaultMode }

    @JvmField
    val colours: IntArray = IntArray(KINDS.size) { i -> KINDS[i].colour }

    @JvmField
    var showspawn: Boolean = false

    @JvmField
    var spawnColor: Int = WHITE

    @JvmField
    var showname: Boolean = false

    /**
     * Number of impling hulls drawn in the latest overlay pass; draw resets it to zero first, even
     * when logged out.
     */
    @JvmField
    var drawnLastFrame: Int = 0

    /**
     * Number of spawn outlines drawn in the latest overlay pass, reset alongside drawnLastFrame.
     */
    @JvmField
    var spawnsDrawn: Int = 0

    /**
     * Text of the most recent spawn message, kept after it is sent.
     */
    @JvmField
    var lastNotification: String? = null

    /**
     * Type id to KINDS index, filled in init; if two kinds listed the same id, the later kind
     * would win.
     */
    private val kindsById: HashMap<Int, Int> = HashMap()

    // Puro-Puro spawn tiles as "x,y,kind" entries separated by semicolons.
    const val SPAWNS: String =
        "2563,4291,baby;2563,4308,baby;2563,4348,baby;2568,4323,baby;2571,4337,baby;2581,4300,baby;" +
            "2584,4344,baby;2596,4296,baby;2598,4351,baby;2609,4339,baby;2610,4304,baby;2616,4326,baby;" +
            "2620,4291,baby;2620,4348,baby;2622,4311,baby;" +
            "2564,4321,young;2569,4308,young;2574,4331,young;2576,4341,young;2587,4300,young;" +
            "2590,4348,young;2592,4291,young;2597,4336,young;2603,4298,young;2612,4309,young;" +
            "2612,4327,young;2621,4318,young;" +
            "2568,4296,gourmet;2568,4327,gourmet;2574,4311,gourmet;2579,4288,gourmet;" +
            "2580,4343,gourmet;2587,4307,gourmet;2596,4329,gourmet;2597,4293,gourmet;2602,4346,gourmet;" +
            "2609,4317,gourmet;2615,4298,gourmet;2615,4342,gourmet;2618,4321,gourmet;" +
            "2568,4317,earth;2570,4330,earth;2570,4347,earth;2574,4305,earth;2587,4342,earth;" +
            "2590,4298,earth;2598,4340,earth;2609,4294,earth;2611,4334,earth;2612,4310,earth;" +
            "2574,4317,essence;2576,4337,essence;2585,4298,essence;2601,4343,essence;2612,4318,essence;" +
            "2613,4291,essence;" +
            "2561,4345,eclectic;2567,4319,eclectic;2591,4295,eclectic;2591,4340,eclectic;2615,4326,eclectic"
    /**
     * One {x, y} world tile per SPAWNS entry; spawnNames holds the capitalised kind at the same
     * index.
     */
    private val spawns: ArrayList<IntArray> = ArrayList()
    private val spawnNames: ArrayList<String> = ArrayList()
    /**
     * Reusable hull buffers filled by actorHull and shifted to screen space in place by highlight.
     */
    private val xs: IntArray = IntArray(16)
    private val ys: IntArray = IntArray(16)
    private val tileXs: IntArray = IntArray(4)
    private val tileYs: IntArray = IntArray(4)
    /**
     * Projection output as {x, y}, added to the viewport origin in the overlay and used directly
     * on the minimap.
     */
    private val point: IntArray = IntArray(2)
    /**
     * Minimap rectangle written by minimapArea and passed to clip in the same order.
     */
    private val area: IntArray = IntArray(4)
    private var context: PluginContext? = null
    /**
     * The context is read on every frame, so once stop clears it the overlay draws nothing.
     */
    private val overlay: Overlay = Overlay { g, view ->
        if (enabled) {
            val client = context?.client()
            if (client != null) {
                draw(g, view, client)
            }
        }
    }
    private val minimapListener: EventListener<MinimapDraw> = EventListener { e ->
        if (enabled) {
            val client = context?.client()
            if (client != null) {
                drawMinimap(e.graphics, client)
            }
        }
    }
    private val spawnListener: EventListener<Npc> = EventListener { npc ->
        if (enabled) {
            val client = context?.client()
            if (client != null) {
                spawned(client, npc)
            }
        }
    }
    /**
     * Matches only this plugin's id and ignores enabled, so switching the plugin on is picked up
     * here.
     */
    private val settingListener: EventListener<SettingChanged> = EventListener { e ->
        if (e.pluginId == DESCRIPTOR.id) {
            val cfg = context?.config()
            if (cfg != null) {
                readSettings(cfg)
            }
        }
    }
    /**
     * Flips showspawn even while the plugin is disabled, saves it and prints the new state; with
     * no context only the field changes.
     */
    private val toggle: CommandHandler = CommandHandler { _, _ ->
        showspawn = !showspawn
        val c = context
        c?.config()?.setBoolean("showspawn", showspawn)
        c?.config()?.save()
        c?.client()?.consolePrint(
            if (showspawn) "Impling spawns shown in Puro-Puro." else "Impling spawns hidden."
        )
    }
    /**
     * Multiplier from a tile index to the coordinate projectPoint takes; adding TILE / 2 aims at
     * the tile's centre.
     */
    private const val TILE = 512
    private const val NAME_RAISE = 40
    /**
     * Spawn tiles farther than this on either axis are skipped; with the player at x 2590, only
     * tiles from 2558 to 2622 remain.
     */
    private const val SPAWN_RANGE = 32
    /**
     * Inclusive world-tile bounds used by inPuroPuro, giving a 64 by 64 tile square (2623 - 2560 +
     * 1 = 64).
     */
    private const val PURO_MIN_X = 2560
    private const val PURO_MAX_X = 2623
    private const val PURO_MIN_Y = 4288
    private const val PURO_MAX_Y = 4351
    private const val WHITE = -1
    private const val SHADOW = -16777216

    /**
     * Settings are declared before readSettings runs; each kind's choice uses its default mode
     * label, and the listeners are subscribed only after the first load.
     */
    override fun start(context: PluginContext) {
        this.context = context
        val s = context.settings()
        s.toggle("enabled", "Implings", false)
        val count = KINDS.size
        for (i in 0..<count) {
            val k = KINDS[i]
            s.choice("show" + k.key, k.name + " implings", MODES[k.defaultMode], MODES)
            s.colour(k.key + "Color", k.name + " impling color", k.colour, false)
        }
        s.toggle("showspawn", "Show spawn locations", false)
        s.colour("spawnColor", "Impling spawn color", WHITE, false)
        s.toggle("showname", "Show name on minimap", false)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.NPC_SPAWNED, spawnListener)
        context.events().subscribe(Events.MINIMAP_DRAW, minimapListener)
        context.addOverlay(overlay)
        context.registerCommand("implings", toggle)
    }

    /**
     * Only drops the context; afterwards the listeners, overlay and command find no client or
     * config and skip that work.
     */
    override fun stop() {
        context = null
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", false)
        val count = KINDS.size
        for (i in 0..<count) {
            val k = KINDS[i]
            // An unrecognised stored label makes indexOf return -1, so the kind falls back to its
            // default; dragon would then become HIGHLIGHT.
            val mode = MODES.indexOf(config.get("show" + k.key, MODES[k.defaultMode]))
            modes[i] = if (mode >= 0) mode else k.defaultMode
            colours[i] = config.getColour(k.key + "Color", k.colour)
        }
        showspawn = config.getBoolean("showspawn", false)
        spawnColor = config.getColour("spawnColor", WHITE)
        showname = config.getBoolean("showname", false)
    }

    @JvmStatic
    fun kindOf(typeId: Int): Int {
        val v = kindsById[typeId]
        return v ?: -1
    }

    @JvmStatic
    fun spawned(client: ClientApi, npc: Npc) {
        val kind = kindOf(npc.typeId())
        if (kind >= 0 && modes[kind] == NOTIFY) {
            val msg = KINDS[kind].name + " impling is in the area"
            lastNotification = msg
            client.notify(msg)
        }
    }

    private fun draw(g: Graphics, view: Viewport, client: ClientApi) {
        drawnLastFrame = 0
        spawnsDrawn = 0
        if (client.gameState() != GameState.LOGGED_IN) {
            return
        }
        var i = 0
        val count = client.npcCount()
        while (i < count) {
            val npc = client.npc(i)
            // Null NPC slots get kind -1 and are skipped by the test below.
            val kind = if (npc != null) kindOf(npc.typeId()) else -1
            // The counter rises only when highlight actually drew a hull.
            if (npc != null && kind >= 0 && modes[kind] != NONE &&
                highlight(g, view, client, npc, colours[kind], KINDS[kind].name + " impling")
            ) {
                drawnLastFrame++
            }
            i++
        }
        if (showspawn && inPuroPuro(client)) {
            drawSpawns(g, view, client)
        }
    }

    /**
     * Returns false without drawing when the hull has fewer than three points, since no polygon
     * can be formed. The name sits NAME_RAISE above the overhead height and is drawn only if the
     * font is ready and projection succeeds.
     */
    private fun highlight(
        g: Graphics, view: Viewport, client: ClientApi, npc: Npc,
        colour: Int, name: String,
    ): Boolean {
        val count = client.actorHull(npc, xs, ys)
        if (count < 3) {
            return false
        }
        // Hull points are viewport-relative; shift them to screen space.
        var v = 0
        while (v < count) {
            xs[v] += view.x
            ys[v] += view.y
            v++
        }
        g.polygon(xs, ys, count, colour)
        if (g.fontReady() && client.projectActor(npc, npc.overheadHeight() + NAME_RAISE, point)) {
            g.textCentered(view.x + point[0], view.y + point[1], name, colour, SHADOW)
        }
        return true
    }

    @JvmStatic
    fun inPuroPuro(client: ClientApi): Boolean {
        val p = client.localPlayer() ?: return false
        val x = p.tileX() + client.sceneBaseX()
        val y = p.tileY() + client.sceneBaseY()
        return x >= PURO_MIN_X && x <= PURO_MAX_X && y >= PURO_MIN_Y && y <= PURO_MAX_Y
    }

    private fun drawSpawns(g: Graphics, view: Viewport, client: ClientApi) {
        val me = client.localPlayer() ?: return
        val px = me.tileX() + client.sceneBaseX()
        val py = me.tileY() + client.sceneBaseY()
        val count = spawns.size
        var i = 0
        while (i < count) {
            val s = spawns.get(i)
            // i is advanced before every continue so spawnNames stays aligned with spawns.
            if (abs(s[0] - px) > SPAWN_RANGE || abs(s[1] - py) > SPAWN_RANGE) {
                i++
                continue
            }
            // Converts the world tile back to scene-relative coordinates for drawing.
            val x = s[0] - client.sceneBaseX()
            val y = s[1] - client.sceneBaseY()
            // If the outline is not drawn, the spawn is neither counted nor labelled.
            if (!TileOutline.draw(g, view, client, x, y, me.level(), 1, spawnColor, 0, 1, tileXs, tileYs)) {
                i++
                continue
            }
            spawnsDrawn++
            if (g.fontReady() && client.projectPoint(
                    x * TILE + TILE / 2,
                    y * TILE + TILE / 2, me.level(), 0, point
                )
            ) {
                g.textCentered(view.x + point[0], view.y + point[1],
                    spawnNames.get(i), spawnColor, SHADOW)
            }
            i++
        }
    }

    /**
     * Runs only when showname is set, the font is ready, the client is logged in and a minimap
     * area is available. Every impling kind not set to NONE is labelled 2 pixels above its
     * projected point, and clip and unclip bracket the loop.
     */
    private fun drawMinimap(g: Graphics, client: ClientApi) {
        if (!showname || !g.fontReady()) {
            return
        }
        if (client.gameState() != GameState.LOGGED_IN || !client.minimapArea(area)) {
            return
        }
        g.clip(area[0], area[1], area[2], area[3])
        var i = 0
        val count = client.npcCount()
        while (i < count) {
            val npc = client.npc(i)
            val kind = if (npc != null) kindOf(npc.typeId()) else -1
            if (npc != null && kind >= 0 && modes[kind] != NONE && client.projectActorMinimap(npc, point)) {
                g.textCentered(point[0], point[1] - 2, KINDS[kind].name, colours[kind], SHADOW)
            }
            i++
        }
        g.unclip()
    }

    /**
     * Runs once when the object is initialised; a SPAWNS row without three comma-separated fields,
     * or with a non-numeric coordinate, throws here.
     */
    init {
        val kindCount = KINDS.size
        for (k in 0..<kindCount) {
            for (typeId in KINDS[k].ids) {
                kindsById.put(typeId, k)
            }
        }
        for (row in SPAWNS.split(';')) {
            val f = row.split(',')
            spawns.add(intArrayOf(f[0].toInt(), f[1].toInt()))
            val n = f.get(2)
            // Capitalises the first letter, so "gourmet" becomes "Gourmet"; an empty field is kept
            // as it is.
            spawnNames.add(if (n.isNotEmpty()) n.substring(0, 1).uppercase() + n.substring(1) else n)
        }
    }
}
