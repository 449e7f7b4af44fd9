/*
 * Tracks one placed multicannon's ammo on the client. Chat messages set its position and add
 * loaded balls, and each matching cannonball projectile leaving its 3x3 footprint subtracts one.
 * Removal messages or a return to the login screen clear it. All state sits in this singleton's
 * fields, so the handlers, the info box and the per-frame overlay read the same cannonX, cannonY,
 * cannonLevel and cballsLeft. start must run first, because every listener and the overlay reach
 * the client through the stored context and do nothing while it is null.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.CommandHandler
import com.allabex.game.runetek5.plugin.api.Counter
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.ItemContainer
import com.allabex.game.runetek5.plugin.api.Overlay
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Plugin
import com.allabex.game.runetek5.plugin.api.PluginConfig
import com.allabex.game.runetek5.plugin.api.PluginContext
import com.allabex.game.runetek5.plugin.api.PluginDescriptor
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.events.ChatMessage
import com.allabex.game.runetek5.plugin.api.events.EventListener
import com.allabex.game.runetek5.plugin.api.events.Events
import com.allabex.game.runetek5.plugin.api.events.GameStateChanged
import com.allabex.game.runetek5.plugin.api.events.ItemContainerChanged
import com.allabex.game.runetek5.plugin.api.events.ProjectileSpawned
import com.allabex.game.runetek5.plugin.api.events.SettingChanged
import kotlin.math.abs

/**
 * Dwarf multicannon helper: tracks the cannonballs in a placed cannon from
 * game messages and cannonball projectiles, coloured by how loaded it is.
 * Optionally warns when the cannon runs low/empty, marks the double-hit
 * spots around a placed cannon and shows common cannon spots when you carry
 * all four parts.
 */
object Cannon : Plugin {

    /**
     * Its id is also compared against SettingChanged.pluginId, so settings events from other
     * plugins are ignored.
     */
    @JvmField
    val DESCRIPTOR = PluginDescriptor(
        id = "cannon",
        name = "Cannon",
        version = "1",
        apiVersion = 40,
        description = "Counts the cannonballs in your dwarf multicannon, warns when it runs low or " +
            "empty, and marks double-hit tiles and common cannon spots.",
        author = "Quill",
    )


    /** Locs that make up an assembled multicannon (the 3x3 object). */
    @JvmField
    val CANNON_LOCS = intArrayOf(6, 7, 8, 9)

    /** Cannon base, stand, barrels and furnace item ids. */
    @JvmField
    val PARTS = intArrayOf(6, 8, 10, 12)

    /** Cannonball item id. */
    const val CANNONBALL = 2

    /** Cannonball projectile id. */
    const val CANNONBALL_PROJECTILE = 53

    /** Maximum cannonballs the cannon holds. */
    const val MAX_AMMO = 30

    /** Backpack inventory container (checked for the four parts). */
    const val BACKPACK = 93

    /**
     * Chebyshev radius in tiles; the count, the double-hit tiles and the spots are skipped beyond
     * it.
     */
    private const val MAX_OVERLAY_TILES = 32

    /**
     * Item icon size in pixels, halved to centre the cannonball icon on a spot: 18 left and 16 up
     * from the projected point.
     */
    private const val ICON_WIDTH = 36
    private const val ICON_HEIGHT = 32
    /**
     * ORed into the outline colour so that a user-picked colour without alpha still draws fully
     * opaque.
     */
    private const val OPAQUE = 0xFF000000.toInt()
    private const val BLACK = 0xFF000000.toInt()
    private const val RED = 0xFFFF0000.toInt()
    private const val GREEN = 0xFF00FF00.toInt()
    private const val ORANGE = 0xFFFFC800.toInt()

    /**
     * Captures the loaded count; "balls?" matches both singular and plural wording, and
     * matchEntire rejects any extra text around it.
     */
    private val LOADED = Regex("You load the cannon with (\\d+) cannon balls?\\.")
    const val OUT_OF_AMMO = "Your cannon is out of ammo!"

    /** Setup messages that (re)start a cannon, and removal messages that end it. */
    const val FURNACE_ADDED = "You add the furnace."
    const val BASE_PLACED = "You place the cannon base on the ground."
    @JvmField
    val GONE = arrayOf(
        "You pick up the cannon. It's really heavy.",
        "Your cannon has decayed and the parts have been returned to you.",
        "Your cannon was sent to your bank.",
    )

    /**
     * These mirror the plugin settings; readSettings overwrites all of them from config, and the
     * cannon command flips enabled.
     */
    @JvmField
    var enabled = true
    @JvmField
    var showEmptyCannonNotification = true
    @JvmField
    var lowWarningThreshold = 0
    @JvmField
    var showInfobox = false
    @JvmField
    var showDoubleHitSpot = false
    @JvmField
    var highlightDoubleHitColour = RED
    @JvmField
    var showCannonSpots = true

    // -- tracked state --------------------------------------------------

    /** Placed-cannon south-west tile in world coords. */
    @JvmField
    var cannonPlaced = false
    @JvmField
    var cannonX = -1
    @JvmField
    var cannonY = -1
    @JvmField
    var cannonLevel = 0

    /** World the tracked cannon belongs to. */
    @JvmField
    var cannonWorld = -1

    /** Cannonballs left (client-side tracked, 0..30). */
    @JvmField
    var cballsLeft = 0

    /** One-shot low-ammo warning latch, re-armed when the ballcount goes back up. */
    private var lowWarned = false

    /** Backpack currently carries all four cannon parts. */
    @JvmField
    var hasAllParts = false

    /**
     * Non-null only while it is registered as an info box, so removeCounter removes exactly the
     * instance that was added.
     */
    private var counter: CannonCounter? = null

    /** Cannonball count text drawn last frame. */
    @JvmField
    var drawnCount: String? = null

    /** Common cannon spot tiles drawn last frame. */
    @JvmField
    var drawnSpots = 0

    /**
     * Set by start and cleared by stop; listeners, the overlay and info box calls go through it
     * and silently do nothing while it is null.
     */
    private var context: PluginContext? = null

    /**
     * Scratch buffers reused by every TileOutline.draw and projectTile call, so drawing allocates
     * nothing per frame; point receives the projected screen x and y.
     */
    private val xs = IntArray(4)
    private val ys = IntArray(4)
    private val point = IntArray(2)

    @JvmField
    val overlay = Overlay { g, view -> context?.client()?.let { draw(g, view, it) } }

    private val chatListener = EventListener<ChatMessage> { event -> context?.client()?.let { chat(it, event) } }
    private val projectileListener =
        EventListener<ProjectileSpawned> { event -> context?.client()?.let { projectile(it, event) } }
    /**
     * Recomputed on every backpack change, so drawSpots can decide each frame without scanning the
     * container.
     */
    private val containerListener = EventListener<ItemContainerChanged> { event ->
        if (event.containerId == BACKPACK) context?.client()?.let { hasAllParts = carriesAllParts(it.itemContainer(BACKPACK)) }
    }
    /**
     * Returning to the login screen drops the cannon and its info box, so a later login starts
     * with no tracked cannon.
     */
    private val stateListener = EventListener<GameStateChanged> { event ->
        if (event.state == GameState.LOGIN_SCREEN) forget()
    }
    private val settingListener = EventListener<SettingChanged> { event ->
        if (event.pluginId == DESCRIPTOR.id) {
            context?.config()?.let { readSettings(it) }
            updateCounter()
        }
    }
    /**
     * Persists the flipped flag at once and re-evaluates the info box, so the command and the
     * settings panel agree.
     */
    private val toggle = CommandHandler { _, _ ->
        enabled = !enabled
        context?.config()?.setBoolean("enabled", enabled)
        context?.config()?.save()
        updateCounter()
        context?.client()?.consolePrint(if (enabled) "Cannon enabled." else "Cannon disabled.")
    }

    /**
     * Setting keys registered here must match those read in readSettings; the colour key is
     * spelled highlightDoubleHitColor in both places.
     */
    override fun start(context: PluginContext) {
        this.context = context
        val settings = context.settings()
        settings.toggle("enabled", "Cannon", true)
        settings.toggle("showEmptyCannonNotification", "Enable cannon notifications", true)
        settings.number("lowWarningThreshold", "Low warning threshold", 0, 0, MAX_AMMO, 1)
        settings.toggle("showInfobox", "Show cannonball infobox", false)
        settings.toggle("showDoubleHitSpot", "Show double hit spots", false)
        settings.colour("highlightDoubleHitColor", "Double hit spots", RED, true)
        settings.toggle("showCannonSpots", "Show common cannon spots", true)
        readSettings(context.config())
        context.events().subscribe(Events.SETTING_CHANGED, settingListener)
        context.events().subscribe(Events.CHAT_MESSAGE, chatListener)
        context.events().subscribe(Events.PROJECTILE_SPAWNED, projectileListener)
        context.events().subscribe(Events.ITEM_CONTAINER_CHANGED, containerListener)
        context.events().subscribe(Events.GAME_STATE_CHANGED, stateListener)
        context.addOverlay(overlay)
        context.registerCommand("cannon", toggle)
        // Backpack events only arrive on a change, so parts already carried when the plugin starts
        // are checked once here.
        hasAllParts = carriesAllParts(context.client().itemContainer(BACKPACK))
    }

    override fun stop() {
        // Runs before context is cleared because removing the info box needs the context; forget
        // then calls removeCounter again as a no-op.
        removeCounter()
        context = null
        forget()
    }

    @JvmStatic
    fun readSettings(config: PluginConfig) {
        enabled = config.getBoolean("enabled", true)
        showEmptyCannonNotification = config.getBoolean("showEmptyCannonNotification", true)
        lowWarningThreshold = config.getInt("lowWarningThreshold", 0)
        showInfobox = config.getBoolean("showInfobox", false)
        showDoubleHitSpot = config.getBoolean("showDoubleHitSpot", false)
        highlightDoubleHitColour = config.getColour("highlightDoubleHitColor", RED)
        showCannonSpots = config.getBoolean("showCannonSpots", true)
    }

    /** Drops the tracked cannon (picked up, decayed, sent to the bank, logout). */
    @JvmStatic
    fun forget() {
        cannonPlaced = false
        cannonX = -1
        cannonY = -1
        cballsLeft = 0
        lowWarned = false
        removeCounter()
    }

    /** Tracks cannon setup, loading, out-of-ammo and removal messages. */
    @JvmStatic
    fun chat(client: ClientApi, event: ChatMessage) {
        // Only message types 0 and 4 are examined; every other type returns at once.
        if (event.type != 0 && event.type != 4) return
        // The checks below compare the text returned by ClientFeatures.plainText, not the raw
        // message; a null message is ignored.
        val message = event.message?.let { ClientFeatures.plainText(it) } ?: return
        // Both setup messages re-scan nearby locs; if no cannon loc is found, nothing changes.
        if (message == BASE_PLACED || message == FURNACE_ADDED) {
            if (findCannon(client)) {
                // Only the furnace completes the cannon; the base message just relocates it.
                cannonPlaced = (message == FURNACE_ADDED) || cannonPlaced
                cannonWorld = client.worldId()
                updateCounter()
            }
            return
        }
        val load = LOADED.matchEntire(message)
        if (load != null) {
            // Adds to the current count and caps it at MAX_AMMO: 25 left plus a load of 10 gives
            // 30, not 35.
            setBalls(client, (cballsLeft + load.groupValues[1].toInt()).coerceAtMost(MAX_AMMO))
            return
        }
        if (message == OUT_OF_AMMO) {
            setBalls(client, 0)
            if (enabled && showEmptyCannonNotification) client.notify(OUT_OF_AMMO)
            return
        }
        if (message in GONE) forget()
    }

    /** Counts down one ball per cannonball projectile leaving the tracked cannon's 3x3. */
    @JvmStatic
    fun projectile(client: ClientApi, event: ProjectileSpawned) {
        // Only cannonball projectiles with sourceIndex 0 count, and only while a cannon is placed.
        if (!cannonPlaced || event.id != CANNONBALL_PROJECTILE || event.sourceIndex != 0) return
        // shr 9 divides the start position by 512 to get a scene tile, so startX 1536 is scene
        // tile 3; adding the scene base makes it a world tile comparable with cannonX.
        val tileX = (event.startX shr 9) + client.sceneBaseX()
        val tileY = (event.startY shr 9) + client.sceneBaseY()
        // The footprint is the south-west tile plus two in each direction, so cannonX 3200 accepts
        // 3200..3202; the count never goes below zero.
        if (event.level == cannonLevel && tileX in cannonX..cannonX + 2 && tileY in cannonY..cannonY + 2) {
            setBalls(client, (cballsLeft - 1).coerceAtLeast(0))
        }
    }

    /**
     * Applies a new ball count and fires the one-shot low-ammo warning.
     */
    private fun setBalls(client: ClientApi, balls: Int) {
        // Any increase, such as reloading after the warning fired, re-arms it.
        if (balls > cballsLeft) lowWarned = false
        cballsLeft = balls
        // Warns once when the count falls to the threshold or below but stays above zero. With
        // threshold 5, going from 6 to 5 notifies, while 4 and 3 stay quiet. A drop to zero never
        // warns here, so the default threshold 0 never fires.
        if (enabled && !lowWarned && lowWarningThreshold >= balls && balls > 0) {
            client.notify("Your cannon has $balls cannon balls remaining!")
            lowWarned = true
        }
    }

    /** Finds the cannon's south-west tile among the cannon locs within 4 tiles of the player. */
    @JvmStatic
    fun findCannon(client: ClientApi): Boolean {
        // Player tile and locsAt coordinates are scene-relative here; the result is turned into
        // world coordinates before it is stored.
        val me = client.localPlayer() ?: return false
        val level = me.level()
        var bestX = Int.MAX_VALUE
        var bestY = Int.MAX_VALUE
        // Scans the 9x9 square centred on the player, 4 tiles each way.
        for (dx in -4..4) {
            for (dy in -4..4) {
                val x = me.tileX() + dx
                val y = me.tileY() + dy
                var has = false
                client.locsAt(x, y, level) { id, _, _, _ -> if (id in CANNON_LOCS) has = true }
                if (has) {
                    // Minimum x and minimum y are kept separately, giving the footprint's
                    // south-west corner even when they come from different tiles.
                    if (x < bestX) bestX = x
                    if (y < bestY) bestY = y
                }
            }
        }
        // Int.MAX_VALUE still in bestX means no cannon loc was seen, so the stored position stays
        // as it was.
        if (bestX == Int.MAX_VALUE) return false
        cannonX = bestX + client.sceneBaseX()
        cannonY = bestY + client.sceneBaseY()
        cannonLevel = level
        return true
    }

    /** True when [backpack] holds at least one of each cannon part. */
    @JvmStatic
    fun carriesAllParts(backpack: ItemContainer?): Boolean {
        // Each part must appear in at least one slot; counts are not checked, and a missing
        // container counts as not carrying the parts.
        if (backpack == null) return false
        return PARTS.all { part ->
            (0 until backpack.size()).any { backpack.itemId(it) == part }
        }
    }

    /** Ammo tint: red low, orange mid, green well loaded. */
    @JvmStatic
    fun stateColour(balls: Int): Int = when {
        // With MAX_AMMO 30 the thresholds are 15 and 5: 16 to 30 is green, 6 to 15 is orange and 0
        // to 5 is red.
        balls > (MAX_AMMO / 2) -> GREEN
        balls > (MAX_AMMO / 6) -> ORANGE
        else -> RED
    }

    // -- infobox --------------------------------------------------------

    /** "Cannonballs" info box showing the tracked ammo count. */
    class CannonCounter : Counter("Cannonballs", 0) {
        init {
            itemId = CANNONBALL
            tooltip = "Cannonballs"
        }

        /**
         * Reads the shared count each time the box renders, so setBalls never needs to push
         * updates to it.
         */
        override fun text(): String? = cballsLeft.toString()

        override fun textColour(): Int = stateColour(cballsLeft)
    }

    /**
     * Keeps at most one info box, which exists only while enabled, showInfobox and cannonPlaced
     * all hold.
     */
    private fun updateCounter() {
        if (enabled && showInfobox && cannonPlaced) {
            if (counter == null) counter = CannonCounter().also { context?.addInfoBox(it) }
        } else {
            removeCounter()
        }
    }

    private fun removeCounter() {
        counter?.let { context?.removeInfoBox(it) }
        counter = null
    }

    // -- overlay --------------------------------------------------------

    @JvmStatic
    fun draw(g: Graphics, view: Viewport, client: ClientApi) {
        // Cleared first so that they describe only what this frame drew, including frames that
        // return early.
        drawnCount = null
        drawnSpots = 0
        val me = client.localPlayer() ?: return
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return
        // The cannon is drawn only on the world it was set up in and on the player's current
        // level.
        if (cannonPlaced && cannonWorld == client.worldId() && cannonLevel == me.level()) {
            drawCannon(g, view, client, me)
        }
        // Spots show only while no cannon is placed and all four parts are in the backpack.
        if (showCannonSpots && hasAllParts && !cannonPlaced) {
            drawSpots(g, view, client, me)
        }
    }

    /** Cannonball count over the cannon's middle tile, plus the double-hit spots around it. */
    private fun drawCannon(g: Graphics, view: Viewport, client: ClientApi, me: Player) {
        // The stored position is the south-west world tile; adding one gives the middle tile, and
        // subtracting the scene base gives scene coordinates.
        val sx = cannonX + 1 - client.sceneBaseX()
        val sy = cannonY + 1 - client.sceneBaseY()
        if (inScene(client, sx, sy) && near(me, sx, sy)) {
            val text = cballsLeft.toString()
            // Text is drawn 150 height units above the tile; drawnCount is set only when the text
            // was actually drawn.
            if (g.fontReady() && client.projectTile(sx, sy, cannonLevel, 150, point)) {
                g.textCentered(view.x + point[0], view.y + point[1], text, stateColour(cballsLeft), BLACK)
                drawnCount = text
            }
            if (showDoubleHitSpot) {
                drawDoubleHitSpots(g, view, client, sx, sy)
            }
        }
    }

    private fun drawDoubleHitSpots(g: Graphics, view: Viewport, client: ClientApi, sx: Int, sy: Int) {
        val colour = highlightDoubleHitColour
        // Offsets run to 3 in each direction, and isDoubleHitSpot picks 16 of these 49.
        for (ox in -3..3) {
            for (oy in -3..3) {
                if (!isDoubleHitSpot(ox, oy)) continue
                // Offsets are subtracted, but the spot set is symmetric, so the sign does not
                // change which tiles are drawn.
                TileOutline.draw(g, view, client, sx - ox, sy - oy, cannonLevel, 1,
                    OPAQUE or colour, fill(colour), 2, xs, ys)
            }
        }
    }

    /**
     * Offsets from the cannon's middle tile that lie on its middle row or
     * column's neighbours (x or y is -1 or 1) but outside the 3x3 under the
     * cannon itself.
     */
    @JvmStatic
    fun isDoubleHitSpot(x: Int, y: Int): Boolean {
        // A spot needs one offset of ±1 and the other of ±2 or ±3 within the drawn range. (1, 2)
        // qualifies, (1, 1) lies on the cannon, and (0, 2) has no ±1 offset.
        val outside = y == 1 || x == 1 || y == -1 || x == -1
        val onCannon = y in -1..1 && x in -1..1
        return outside && !onCannon
    }

    /** Common cannon spots near the player, shown while carrying all four parts. */
    private fun drawSpots(g: Graphics, view: Viewport, client: ClientApi, me: Player) {
        val points = CannonSpots.POINTS
        for (spot in points) {
            val sx = spot[0] - client.sceneBaseX()
            val sy = spot[1] - client.sceneBaseY()
            // Spot coordinates are world tiles; only those on the player's level, inside the
            // loaded scene and within MAX_OVERLAY_TILES are drawn.
            if (spot[2] != me.level() || !inScene(client, sx, sy) || !near(me, sx, sy)) continue
            TileOutline.draw(g, view, client, sx, sy, spot[2], 1, RED, fill(RED), 2, xs, ys)
            if (client.projectTile(sx, sy, spot[2], 0, point)) {
                // The icon is centred on the tile's projected point at height 0; the outline is
                // drawn and counted even when projection fails.
                g.itemIcon(CANNONBALL, 1, view.x + point[0] - ICON_WIDTH / 2, view.y + point[1] - ICON_HEIGHT / 2)
            }
            drawnSpots++
        }
    }

    /**
     * Scene coordinates are valid from 0 to sceneSize minus 1.
     */
    private fun inScene(client: ClientApi, sx: Int, sy: Int): Boolean {
        val size = client.sceneSize()
        return sx in 0 until size && sy in 0 until size
    }

    /**
     * Uses the larger of the x and y distances, so diagonal tiles count the same as straight ones.
     */
    private fun near(me: Player, sx: Int, sy: Int): Boolean =
        maxOf(abs(me.tileX() - sx), abs(me.tileY() - sy)) <= MAX_OVERLAY_TILES

    /**
     * Keeps the RGB and sets the alpha to 0x32 for a faint translucent fill, so RED becomes
     * 0x32FF0000.
     */
    private fun fill(rgb: Int): Int = (rgb and 0x00FFFFFF) or 0x32000000
}
