/*
 * Draws the shortest-path visuals: the path, transport tiles and collision edges in the 3D scene,
 * texts over the player and the bank tile, a debug panel, the path on the minimap and world map,
 * and outlines around spells and items in interfaces. drawScene, drawMinimapPath and
 * drawInterfaces are the entry points, and each first zeroes its own slot of drawnCounts. All of
 * them read their settings and the shown or active finder from ShortestPath. Projection goes
 * through shared scratch arrays and the single sceneNow, so draws run one at a time and finish
 * each tile before starting the next. Transport tiles and the bank pickup text are cached between
 * frames.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.client.features.ShortestPath.bank
import com.allabex.game.runetek5.client.features.ShortestPath.colour
import com.allabex.game.runetek5.client.features.ShortestPath.colourBankPickup
import com.allabex.game.runetek5.client.features.ShortestPath.colourCalculating
import com.allabex.game.runetek5.client.features.ShortestPath.colourCollisionMap
import com.allabex.game.runetek5.client.features.ShortestPath.colourTeleportPulse
import com.allabex.game.runetek5.client.features.ShortestPath.colourText
import com.allabex.game.runetek5.client.features.ShortestPath.colourTransports
import com.allabex.game.runetek5.client.features.ShortestPath.drawCollisionMap
import com.allabex.game.runetek5.client.features.ShortestPath.drawMap
import com.allabex.game.runetek5.client.features.ShortestPath.drawTiles
import com.allabex.game.runetek5.client.features.ShortestPath.drawTransports
import com.allabex.game.runetek5.client.features.ShortestPath.drawnCounts
import com.allabex.game.runetek5.client.features.ShortestPath.enabled
import com.allabex.game.runetek5.client.features.ShortestPath.grid
import com.allabex.game.runetek5.client.features.ShortestPath.highlightBankPickupItems
import com.allabex.game.runetek5.client.features.ShortestPath.highlightInventoryItems
import com.allabex.game.runetek5.client.features.ShortestPath.highlightSpellbookSpells
import com.allabex.game.runetek5.client.features.ShortestPath.pathStyle
import com.allabex.game.runetek5.client.features.ShortestPath.pickups
import com.allabex.game.runetek5.client.features.ShortestPath.searchCycles
import com.allabex.game.runetek5.client.features.ShortestPath.showBankPickupInfo
import com.allabex.game.runetek5.client.features.ShortestPath.showTeleportPulse
import com.allabex.game.runetek5.client.features.ShortestPath.showTileCounter
import com.allabex.game.runetek5.client.features.ShortestPath.showTransportInfo
import com.allabex.game.runetek5.client.features.ShortestPath.showUnreachableText
import com.allabex.game.runetek5.client.features.ShortestPath.shown
import com.allabex.game.runetek5.client.features.ShortestPath.start
import com.allabex.game.runetek5.client.features.ShortestPath.targets
import com.allabex.game.runetek5.client.features.ShortestPath.tileCounterStep
import com.allabex.game.runetek5.client.features.ShortestPath.transports
import com.allabex.game.runetek5.client.features.ShortestPath.unreachableText
import com.allabex.game.runetek5.plugin.PluginWorldMap
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.GameState
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Player
import com.allabex.game.runetek5.plugin.api.Viewport
import com.allabex.game.runetek5.plugin.api.Widget

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

import lang.currentTimeMillis

/**
 * The overlay drawn over the game, on the world map, the minimap and the interfaces.
 */
object ShortestPathOverlay {
    private const val BLACK = -16777216
    private const val INVENTORY_INTERFACE = 149
    private const val BANK_INTERFACE = 762
    private const val BANK_ITEMS = 93
    /**
     * Half the side of the square checked for collision; 12 covers a 25 by 25 tile area centred on
     * the player.
     */
    private const val COLLISION_RADIUS = 12

    /**
     * Scene layers drawn in order, with later ones on top: collision edges, transport tiles, path,
     * texts, then the debug panel.
     */
    fun drawScene(g: Graphics, view: Viewport, client: ClientApi) {
        // Zeroed before any early return, so the tile count reads 0 on frames that draw nothing.
        drawnCounts[0] = 0
        if (!enabled || client.gameState() != GameState.LOGGED_IN) return
        val player = client.localPlayer() ?: return
        // The base and size are re-read every frame because the loaded scene moves with the
        // player; the minimap draw overwrites this same object.
        val scene = sceneNow.set(client, player.level())
        if (drawCollisionMap) drawCollision(g, view, client, scene, player)
        if (drawTransports) drawAllTransports(g, view, client, scene)
        val finder = shown
        if (finder != null) {
            drawPath(g, view, client, scene, finder)
            drawPlayerTexts(g, view, client, scene, player, finder)
        }
        if (ShortestPath.drawDebugPanel) drawDebugPanel(g, view)
    }

    /** The scratch buffers the per-tile draws project into, only one tile is drawn at a time. */
    private val xs = IntArray(4)
    private val ys = IntArray(4)
    private val point = IntArray(2)
    private val other = IntArray(2)
    private val previous = IntArray(2)
    private val area = IntArray(4)
    private val edge = IntArray(2)

    /**
     * The one Scene instance, shared by the scene and minimap draws.
     */
    private val sceneNow = Scene()

    /** The level, base tile and size of the scene, read once per draw. */
    private class Scene {
        @JvmField var level = 0
        @JvmField var baseX = 0
        @JvmField var baseY = 0
        @JvmField var size = 0

        // Must run before contains, x or y in a draw, since those use the stored base and size.
        fun set(client: ClientApi, level: Int): Scene {
            this.level = level
            baseX = client.sceneBaseX()
            baseY = client.sceneBaseY()
            size = client.sceneSize()
            return this
        }

        /** Is a packed path tile inside the loaded scene on the scene's level? */
        fun contains(node: Int): Boolean {
            // Converts world coordinates to scene-relative ones. For example, with baseX 3200 a
            // node at x 3210 gives 10, which is inside when size exceeds 10.
            val x = ShortestPathFinder.x(node) - baseX
            val y = ShortestPathFinder.y(node) - baseY
            return ShortestPathFinder.level(node) == level && x >= 0 && y >= 0 && x < size && y < size
        }

        // Does no bounds check; callers test contains first or accept coordinates outside the
        // scene.
        fun x(node: Int): Int = ShortestPathFinder.x(node) - baseX

        fun y(node: Int): Int = ShortestPathFinder.y(node) - baseY
    }

    // -- The path itself, drawn into the scene. --

    private fun drawPath(g: Graphics, view: Viewport, client: ClientApi, scene: Scene, finder: ShortestPathFinder) {
        val path = finder.path
        val colour = halfAlpha(colour())
        val style = pathStyle
        // These three styles also join neighbouring path tiles with segments.
        val lines = style == "Lines" || style == "Arrow line" || style == "Tracer"
        // Teleport pulse - drawn at the first teleport of the path.
        var pulsed = false
        for (i in path.indices) {
            val node = path[i]
            // The transport entry at i + 1 is read as the step from tile i to tile i + 1, so a
            // non-null value means that step is not a walk.
            val leaving = if (i + 1 < path.size) finder.pathTransports[i + 1] else null
            if (!pulsed && leaving != null && showTeleportPulse && isTeleport(leaving)) {
                // Set even when the tile is outside the scene, so only the path's first teleport
                // can pulse, not the first visible one.
                pulsed = true
                if (scene.contains(node)) pulse(g, view, client, scene.x(node), scene.y(node), scene.level)
            }
            if (!scene.contains(node)) continue
            val sx = scene.x(node)
            val sy = scene.y(node)

            if (drawTiles) {
                // "Turn markers" fills only the tiles isTurn accepts, which are the ends,
                // transport arrivals and direction changes.
                val filled = style == "Tiles" || (style == "Turn markers" && isTurn(path, finder, i))
                // tilePolygon gives coordinates relative to the viewport, so the viewport origin
                // is added before filling.
                if (filled && client.tilePolygon(sx, sy, scene.level, 1, xs, ys)) {
                    for (c in 0 until 4) {
                        xs[c] += view.x
                        ys[c] += view.y
                    }
                    g.fillPolygon(xs, ys, 4, colour)
                } else if (style == "Sprite markers" && client.projectTile(sx, sy, scene.level, 0, point)) {
                    g.fillCircle(view.x + point[0], view.y + point[1], 3, colour)
                }
                // A segment is drawn only when the next tile is also in the scene and the step is
                // walked, so no line crosses a teleport.
                if (lines && i + 1 < path.size && leaving == null && scene.contains(path[i + 1])) {
                    // The arrowhead appears on every fifth segment (i = 4, 9, 14, …) and on the
                    // final one, where i + 2 equals the path size.
                    segment(g, view, client, scene, path[i], path[i + 1], colour, style == "Arrow line" && (i % 5 == 4 || i + 2 == path.size))
                }
                // Counts each in-scene tile handled while tiles are on, whether or not a polygon
                // or marker actually projected.
                drawnCounts[0]++
            }
            // Transport text is shown only for the active finder's path, and only while that path
            // is reachable.
            if (leaving != null && showTransportInfo && finder === ShortestPath.finder && !ShortestPath.unreachable(finder) && g.fontReady() && client.projectTile(sx, sy, scene.level, 0, point)) {
                // The hint takes priority and the label is used when the hint is empty.
                val sequence = leaving.hint.ifEmpty { leaving.label }
                label(g, view.x + point[0], view.y + point[1], sequence, 0)
            }
            // The counter runs for every in-scene tile even when drawTiles is off.
            counter(g, view, client, scene, i, path.size)
        }
        if (style == "Tracer" && path.isNotEmpty()) {
            // The tracer dot moves one tile every 4 client cycles and wraps around. For example,
            // cycle 42 on a 5-tile path gives 10 % 5 = 0, which is the first tile.
            val node = path[client.clientCycle() / 4 % path.size]
            if (scene.contains(node) && client.projectTile(scene.x(node), scene.y(node), scene.level, 0, point)) {
                g.fillCircle(view.x + point[0], view.y + point[1], 4, ShortestPath.colour())
            }
        }
    }

    /** Draws a centered text with a shadow, each label on its own line when stacked. */
    private fun label(g: Graphics, x: Int, y: Int, text: String, offset: Int): Int {
        // The text is raised one font height above the point, plus offset. The return value is the
        // line height plus 2, which lets callers stack labels.
        g.textCentered(x, y - g.fontHeight() - offset, text, colourText, BLACK)
        return g.fontHeight() + 2
    }

    /** The path colour but half as opaque. */
    private fun halfAlpha(argb: Int): Int {
        // ushr keeps the alpha unsigned, so a full alpha of 255 becomes 127 and the RGB bits are
        // kept.
        val alpha = (argb ushr 24) / 2
        return (alpha shl 24) or (argb and 0xffffff)
    }

    /**
     * A transport counts as a teleport when it is usable anywhere or its type is a TELEPORT* or
     * PORTAL type.
     */
    private fun isTeleport(transport: ShortestPathTransport): Boolean =
        transport.anywhere || transport.type.startsWith("TELEPORT") || transport.type == "PORTAL"

    // -- Teleport pulse. --

    private val ringX = IntArray(4)
    private val ringY = IntArray(4)
    /**
     * The duration in milliseconds for one ring to grow from the tile outline to full size.
     */
    private const val PULSE_PERIOD = 1400L

    private fun pulse(g: Graphics, view: Viewport, client: ClientApi, sx: Int, sy: Int, level: Int) {
        // Stops when the tile does not project; otherwise xs and ys hold the four corners that are
        // scaled below.
        if (!client.tilePolygon(sx, sy, level, 1, xs, ys)) return
        val cx = xs.average()
        val cy = ys.average()
        val now = currentTimeMillis()
        for (ring in 0 until 2) {
            // The two rings run half a period apart. At now % 1400 = 350, ring 0 has phase 0.25
            // and ring 1 has (350 + 700) / 1400 = 0.75.
            val phase = ((now + ring * PULSE_PERIOD / 2) % PULSE_PERIOD).toDouble() / PULSE_PERIOD
            // Over one period each ring grows from 1 to 3.6 times the tile's size and fades from
            // alpha 170 to 0.
            val scale = 1.0 + phase * 2.6
            val alpha = (170 * (1.0 - phase)).toInt()
            if (alpha <= 0) continue
            for (v in 0 until 4) {
                // Each corner is pushed away from the average of the four corners, which keeps the
                // ring centred on the tile.
                ringX[v] = view.x + (cx + (xs[v] - cx) * scale).toInt()
                ringY[v] = view.y + (cy + (ys[v] - cy) * scale).toInt()
            }
            // The computed alpha replaces the alpha of the configured pulse colour.
            val argb = (alpha shl 24) or (colourTeleportPulse and 0xffffff)
            for (v in 0 until 4) {
                val w = (v + 1) % 4
                g.thickLine(ringX[v], ringY[v], ringX[w], ringY[w], 2, argb)
            }
        }
    }

    // -- Path styles. --

    private fun isTurn(path: IntArray, finder: ShortestPathFinder, i: Int): Boolean {
        // The ends and tiles reached by a transport always count, and this test also makes sure
        // both i - 1 and i + 1 exist below.
        if (i == 0 || i == path.size - 1 || finder.pathTransports[i] != null) return true
        val dx1 = ShortestPathFinder.x(path[i]) - ShortestPathFinder.x(path[i - 1])
        val dy1 = ShortestPathFinder.y(path[i]) - ShortestPathFinder.y(path[i - 1])
        val dx2 = ShortestPathFinder.x(path[i + 1]) - ShortestPathFinder.x(path[i])
        val dy2 = ShortestPathFinder.y(path[i + 1]) - ShortestPathFinder.y(path[i])
        // A turn is any change in step vector. For example, (1, 0) followed by (1, 1) is a turn,
        // while two steps of (1, 0) are not.
        return dx1 != dx2 || dy1 != dy2
    }

    private fun segment(g: Graphics, view: Viewport, client: ClientApi, scene: Scene, a: Int, b: Int, colour: Int, arrow: Boolean) {
        // Both ends must project to the screen, or nothing is drawn.
        if (!client.projectTile(scene.x(a), scene.y(a), scene.level, 0, point) ||
            !client.projectTile(scene.x(b), scene.y(b), scene.level, 0, other)
        ) {
            return
        }
        val x1 = view.x + point[0]
        val y1 = view.y + point[1]
        val x2 = view.x + other[0]
        val y2 = view.y + other[1]
        g.thickLine(x1, y1, x2, y2, 4, colour)
        if (arrow) {
            // The angle runs from a to b. Each arrowhead stroke points back from b at 0.5 radians
            // either side of the reversed direction and is 10 pixels long.
            val angle = kotlin.math.atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())
            for (side in SIDES) {
                val a2 = angle + Math.PI + side * 0.5
                g.thickLine(x2, y2, x2 + (cos(a2) * 10).toInt(), y2 + (sin(a2) * 10).toInt(), 4, colour)
            }
        }
    }

    private val SIDES = intArrayOf(-1, 1)

    /** The tile counter on every n-th path tile. */
    private fun counter(g: Graphics, view: Viewport, client: ClientApi, scene: Scene, i: Int, size: Int) {
        // Only indices divisible by tileCounterStep get a number; for example, a step of 5 labels
        // tiles 0, 5, 10 and so on.
        if (showTileCounter == "Disabled" || i % tileCounterStep != 0 || !g.fontReady()) return
        // The node is read from the shown path, which is the path drawPath is iterating.
        val path = shown?.path ?: return
        val node = path[i]
        if (!client.projectTile(scene.x(node), scene.y(node), scene.level, 0, point)) return
        // "Travelled" shows the index, and other modes show the tiles remaining. On a 10-tile
        // path, tile 3 shows 3 or 6.
        val n = if (showTileCounter == "Travelled") i else size - 1 - i
        g.textCentered(view.x + point[0], view.y + point[1] + g.fontHeight() / 2, n.toString(), colourText, BLACK)
    }

    // -- Path progress. --

    /** The index of the path tile closest to the player. */
    @JvmStatic
    fun progress(client: ClientApi, finder: ShortestPathFinder): Int {
        val player = client.localPlayer() ?: return 0
        // The player's scene tile plus the scene base gives world coordinates, which are packed
        // the same way as path nodes.
        val here = ShortestPathFinder.pack(
            client.sceneBaseX() + player.serverTileX(), client.sceneBaseY() + player.serverTileY(), player.level(),
        )
        var best = 0
        var bestDistance = Int.MAX_VALUE
        // A linear scan in which ties keep the earlier index. The result is 0 when there is no
        // player or the path is empty.
        for (i in finder.path.indices) {
            val d = ShortestPathFinder.distance(here, finder.path[i])
            if (d < bestDistance) {
                bestDistance = d
                best = i
            }
        }
        return best
    }

    /** The first transport on the path after the player's progress. */
    @JvmStatic
    fun nextTransport(client: ClientApi, finder: ShortestPathFinder): ShortestPathTransport? {
        // The scan starts after the closest tile, so a transport the player has already reached is
        // not returned again. The result is null when none remain.
        for (i in progress(client, finder) + 1 until finder.pathTransports.size) {
            val transport = finder.pathTransports[i] ?: continue
            return transport
        }
        return null
    }

    // -- Player texts. --

    private fun drawPlayerTexts(g: Graphics, view: Viewport, client: ClientApi, scene: Scene, player: Player, finder: ShortestPathFinder) {
        if (!g.fontReady()) return

        // The unreachable text over the player.
        if (showUnreachableText && ShortestPath.unreachable(finder) && client.projectTile(player.serverTileX(), player.serverTileY(), scene.level, 0, point)) {
            label(g, view.x + point[0], view.y + point[1], unreachableText, 0)
        }

        // What to pick up at the bank, drawn above the bank tile.
        val pickups = pickups
        if (!showBankPickupInfo || pickups.isEmpty()) return
        // The cache is keyed by list identity, so a new pickups list drops the old text even when
        // its contents are equal.
        if (pickupFor !== pickups) {
            pickupFor = pickups
            pickupText = null
        }
        // Only the first BANK marker on the path is used.
        val bank = finder.pathTransports.indexOfFirst { it === ShortestPathFinder.BANK }
        if (bank < 0 || !scene.contains(finder.path[bank]) ||
            !client.projectTile(scene.x(finder.path[bank]), scene.y(finder.path[bank]), scene.level, 0, point)
        ) {
            return
        }
        // Item names are looked up once per pickups list, and items whose definition returns null
        // are left out.
        val text = pickupText ?: run {
            val s = "Pick up: " + pickups.mapNotNull { client.item(it)?.name() }.joinToString(", ")
            pickupText = s
            s
        }
        // The offset lifts this label by one text line above the bank tile's point.
        label(g, view.x + point[0], view.y + point[1], text, g.fontHeight() + 2)
    }

    private var pickupText: String? = null
    private var pickupFor: List<Int>? = null

    /**
     * The items to take out of the bank for the transports after it on the path,
     * for each item group the inventory does not already cover.
     */
    @JvmStatic
    fun pickups(client: ClientApi, finder: ShortestPathFinder): List<Int> {
        val bank = finder.pathTransports.indexOfFirst { it === ShortestPathFinder.BANK }
        if (bank < 0) return emptyList()
        // Item id to carried count, read fresh on each call.
        val carried = ShortestPathPlayer.read(client).items
        val wanted = LinkedHashSet<Int>()
        for (i in bank + 1 until finder.pathTransports.size) {
            val transport = finder.pathTransports[i] ?: continue
            // A missing requirement becomes "", which yields one empty group with no ids and so
            // adds nothing.
            val s = transport.requirements["items"] ?: ""
            for (group in s.split(',')) {
                // Groups are split on ',' and alternatives on '|', and anything from 'x' on is
                // ignored. For example, "1|2x3,4" gives the groups [1, 2] and [4]; non-numeric
                // pieces are dropped.
                val ids = group.substringBefore('x').split('|').mapNotNull { it.toIntOrNull() }
                // A group is skipped when any of its alternatives is already carried.
                if (ids.any { (carried[it] ?: 0) > 0 }) continue
                // The first alternative with a positive bank count is wanted. The LinkedHashSet
                // drops repeats and keeps first-seen order, and a group with nothing in the bank
                // adds nothing.
                ids.firstOrNull { (ShortestPath.bank[it] ?: 0) > 0 }?.let(wanted::add)
            }
        }
        return wanted.toList()
    }

    // -- Scene highlights. --

    private var sceneTransports = IntArray(0)
    private var sceneTransportsKey = -1L
    private var sceneTransportsTable: List<ShortestPathTransport>? = null

    /** Every transport origin tile in the scene. */
    private fun drawAllTransports(g: Graphics, view: Viewport, client: ClientApi, scene: Scene) {
        // The key combines the scene base and level, and together with a check on the transports
        // list's identity it decides when the tile list is rebuilt.
        val key = (scene.baseX.toLong() shl 32) or (scene.baseY.toLong() shl 4) or scene.level.toLong()
        if (key != sceneTransportsKey || sceneTransportsTable !== transports) {
            sceneTransportsKey = key
            sceneTransportsTable = transports
            sceneTransports = transports
                .filter { !it.anywhere && it.type != "DEST" && it.type != "STAFF" && it.type != "AREA" }
                .map { ShortestPathFinder.pack(it.srcX, it.srcY, it.srcLevel) }
                .filter(scene::contains)
                .distinct()
                .toIntArray()
        }
        for (node in sceneTransports) {
            if (client.tilePolygon(scene.x(node), scene.y(node), scene.level, 1, xs, ys)) {
                for (c in 0 until 4) {
                    xs[c] += view.x
                    ys[c] += view.y
                }
                g.fillPolygon(xs, ys, 4, colourTransports)
            }
        }
    }

    /** The tile edges around the player where movement north or east is blocked. */
    private fun drawCollision(g: Graphics, view: Viewport, client: ClientApi, scene: Scene, player: Player) {
        val grid = grid ?: return
        val colour = colourCollisionMap
        // The range runs from -12 to 12 inclusive on both axes.
        for (dx in -COLLISION_RADIUS until COLLISION_RADIUS + 1) {
            for (dy in -COLLISION_RADIUS until COLLISION_RADIUS + 1) {
                val sx = player.serverTileX() + dx
                val sy = player.serverTileY() + dy
                val wx = scene.baseX + sx
                val wy = scene.baseY + sy
                // The bounds check uses scene-relative coordinates, while the grid below is
                // queried in world coordinates.
                if (sx < 0 || sy < 0 || sx >= scene.size || sy >= scene.size || !client.tilePolygon(sx, sy, scene.level, 1, xs, ys)) continue
                if (!grid.canNorth(wx, wy, scene.level)) {
                    // When canNorth fails, the polygon edge from corner 1 to corner 2 is drawn;
                    // when canEast fails, the edge from corner 2 to corner 3 is drawn.
                    g.line(view.x + xs[1], view.y + ys[1], view.x + xs[2], view.y + ys[2], colour)
                }
                if (!grid.canEast(wx, wy, scene.level)) {
                    g.line(view.x + xs[2], view.y + ys[2], view.x + xs[3], view.y + ys[3], colour)
                }
            }
        }
    }

    // -- The debug panel. --

    private fun drawDebugPanel(g: Graphics, view: Viewport) {
        if (!g.fontReady()) return
        // Search statistics come from the active finder, while the path length comes from the
        // shown one, and the two may differ.
        val finder = ShortestPath.finder
        val length = shown?.path?.size ?: 0
        val lines = listOf(
            "Shortest Path",
            "Targets: ${targets.size}" + if (start != -1) ", own start" else "",
            "Visited: ${finder?.visitedCount ?: 0}",
            "Path: $length tiles",
            "Done: ${finder?.done ?: false}, reached: ${finder?.reached ?: false}",
            "Cycles: $searchCycles (${searchCycles * 20} ms)",
            "Transports: ${transports.size}, bank items: ${bank.size}",
        )
        val height = g.fontHeight()
        // The panel is 190 pixels wide, one font height per line plus 6 pixels tall, and has a
        // translucent black background.
        g.fillRect(view.x + 4, view.y + 4, 190, lines.size * height + 6, 0x90000000.toInt())
        for ((i, text) in lines.withIndex()) {
            // Each line's baseline sits (i + 1) font heights below the panel top.
            g.text(view.x + 8, view.y + 4 + (i + 1) * height, text, colourText, BLACK)
        }
    }

    // -- The minimap. --

    fun drawMinimapPath(g: Graphics, client: ClientApi) {
        // Zeroed before the early returns, so a frame with nothing drawn reports 0.
        drawnCounts[1] = 0
        val finder = shown ?: return
        if (!ShortestPath.drawMinimap || client.gameState() != GameState.LOGGED_IN) return
        drawMinimap(g, client, finder)
    }

    /** The path and the targets on the minimap. */
    private fun drawMinimap(g: Graphics, client: ClientApi, finder: ShortestPathFinder) {
        val player = client.localPlayer() ?: return
        if (!client.minimapArea(area)) return
        val scene = sceneNow.set(client, player.level())
        // The early returns come before the clip is set, so every clip is matched by the unclip at
        // the end.
        g.clip(area[0], area[1], area[2], area[3])
        // The minimap uses the full path colour, not the half-alpha scene colour.
        val colour = colour()
        for (node in finder.path) {
            if (scene.contains(node) && minimapSquare(g, client, scene, node, colour)) {
                drawnCounts[1]++
            }
        }
        // The targets other than the path's end, in the calculating colour.
        val end = finder.path.lastOrNull() ?: -1
        for (target in targets) {
            if (target != end && scene.contains(target)) {
                minimapSquare(g, client, scene, target, colourCalculating)
            }
        }
        g.unclip()
    }

    /** The tile and its neighbours projected separately so the square follows the minimap rotation. */
    private fun minimapSquare(g: Graphics, client: ClientApi, scene: Scene, node: Int, colour: Int): Boolean {
        val sx = scene.x(node)
        val sy = scene.y(node)
        // The tile and all four neighbours must project. The west and south results go to edge
        // only as a check, so tiles at the minimap's rim are skipped.
        if (!client.projectMinimap(sx, sy, point) ||
            !client.projectMinimap(sx + 1, sy, other) ||
            !client.projectMinimap(sx, sy + 1, previous) ||
            !client.projectMinimap(sx - 1, sy, edge) ||
            !client.projectMinimap(sx, sy - 1, edge)
        ) {
            return false
        }
        // e is the screen vector of one tile east and n is one tile north. For example, point (50,
        // 50), east (54, 50) and north (50, 46) give a square with corners (48, 52), (52, 52),
        // (52, 48) and (48, 48).
        val ex = other[0] - point[0]
        val ey = other[1] - point[1]
        val nx = previous[0] - point[0]
        val ny = previous[1] - point[1]
        xs[0] = point[0] - (ex + nx) / 2
        ys[0] = point[1] - (ey + ny) / 2
        xs[1] = xs[0] + ex
        ys[1] = ys[0] + ey
        xs[2] = xs[1] + nx
        ys[2] = ys[1] + ny
        xs[3] = xs[0] + nx
        ys[3] = ys[0] + ny
        g.fillPolygon(xs, ys, 4, colour)
        return true
    }

    // -- The world map. --

    fun drawInterfaces(g: Graphics, client: ClientApi) {
        drawnCounts[2] = 0
        if (client.gameState() != GameState.LOGGED_IN) return
        val finder = shown ?: return
        if (drawMap) drawWorldMap(g, client, finder)
        drawHighlights(g, client, finder)
    }

    /** One square per path tile on the open world map. */
    private fun drawWorldMap(g: Graphics, client: ClientApi, finder: ShortestPathFinder) {
        if (!client.worldMapArea(area)) return
        g.clip(area[0], area[1], area[2], area[3])
        val path = finder.path
        val colour = colour()
        // Reset on every world map draw, so the value reflects only the last frame.
        drawnJumps = 0
        for (i in path.indices) {
            val node = path[i]
            // Jumps between tiles that are not neighbours are drawn as a dashed line.
            if (i > 0 && ShortestPathFinder.distance(path[i - 1], node) > 1 &&
                mapPointAnywhere(path[i - 1], previous) && mapPointAnywhere(node, point) &&
                dashed(g, previous[0], previous[1], point[0], point[1], colour, area)
            ) {
                drawnCounts[2]++
                drawnJumps++
            }
            // Squares are projected through the client world map, unlike the jump endpoints.
            if (mapSquare(g, client, node, colour)) drawnCounts[2]++
        }
        // The targets other than the path's end, in the calculating colour.
        val end = path.lastOrNull() ?: -1
        for (target in targets) {
            if (target != end) {
                mapSquare(g, client, target, colourCalculating)
            }
        }
        g.unclip()
    }

    /** A path node projected through the plugin world map. */
    private fun mapPointAnywhere(node: Int, out: IntArray): Boolean =
        PluginWorldMap.project(ShortestPathFinder.x(node), ShortestPathFinder.y(node), ShortestPathFinder.level(node), out, false)

    private fun mapPoint(client: ClientApi, node: Int, out: IntArray): Boolean =
        client.projectWorldMap(ShortestPathFinder.x(node), ShortestPathFinder.y(node), ShortestPathFinder.level(node), out)

    /** How many jumps the last world map draw drew as dashed lines. */
    @JvmField
    var drawnJumps = 0

    /** The square of one tile on the world map. */
    private fun mapSquare(g: Graphics, client: ClientApi, node: Int, colour: Int): Boolean {
        if (!mapPoint(client, node, point)) return false
        // The neighbour tile gives the on screen size of one world tile at the current zoom.
        val corner = ShortestPathFinder.pack(ShortestPathFinder.x(node) + 1, ShortestPathFinder.y(node) - 1, ShortestPathFinder.level(node))
        val size = if (mapPoint(client, corner, other)) max(1, other[0] - point[0]) else 2
        // The square is centred on the projected point.
        g.fillRect(point[0] - size / 2, point[1] - size / 2, size, size, colour)
        return true
    }

    private val clipped = DoubleArray(2)

    /** A line drawn as dashes - the jump between two path squares is not a real walk. */
    private fun dashed(g: Graphics, x1: Int, y1: Int, x2: Int, y2: Int, colour: Int, box: IntArray): Boolean {
        val dx = (x2 - x1).toDouble()
        val dy = (y2 - y1).toDouble()
        val length = kotlin.math.sqrt(dx * dx + dy * dy)
        // Lines under one pixel long are skipped.
        if (length < 1) return false
        // Clipped against the world map area - a jump beyond the current view still
        // runs in from its edge.
        if (!clipSegment(x1.toDouble(), y1.toDouble(), dx, dy, box, clipped)) return false
        // The clip parameters, which lie in 0..1, are scaled to pixel distances along the full
        // line.
        val from = clipped[0] * length
        val to = clipped[1] * length
        // Dashes are 9 pixels on and 9 off, on an 18-pixel pattern anchored at the line's start so
        // clipping does not shift them. For example, from = 40 starts t at 36, so the first dash
        // covers 40 to 45.
        var t = kotlin.math.floor(from / 18) * 18
        while (t < to) {
            val a = max(t, from)
            val b = kotlin.math.min(t + 9, to)
            if (b > a) {
                g.line(
                    x1 + (dx * a / length).toInt(), y1 + (dy * a / length).toInt(),
                    x1 + (dx * b / length).toInt(), y1 + (dy * b / length).toInt(),
                    colour,
                )
            }
            t += 18
        }
        return true
    }

    /** Clips a segment to the rectangle, out holds the two parameters of the kept range, false when it misses. */
    @JvmStatic
    fun clipSegment(x: Double, y: Double, dx: Double, dy: Double, box: IntArray, out: DoubleArray): Boolean {
        // This is the Liang–Barsky clip. box is x, y, width and height, and the right and bottom
        // edges are inclusive.
        var from = 0.0
        var to = 1.0
        val left = box[0].toDouble()
        val top = box[1].toDouble()
        val right = (box[0] + box[2] - 1).toDouble()
        val bottom = (box[1] + box[3] - 1).toDouble()
        val ps = doubleArrayOf(-dx, dx, -dy, dy)
        val qs = doubleArrayOf(x - left, right - x, y - top, bottom - y)
        for (i in 0 until 4) {
            if (ps[i] == 0.0) {
                // A segment parallel to an edge is rejected only when it lies outside that edge.
                if (qs[i] < 0) return false
            } else {
                val r = qs[i] / ps[i]
                // Edges the segment enters through raise the start, and edges it leaves through
                // lower the end.
                if (ps[i] < 0) from = max(from, r) else to = kotlin.math.min(to, r)
            }
        }
        // An empty range means the segment misses the box entirely.
        if (from > to) return false
        out[0] = from
        out[1] = to
        return true
    }

    // -- The interface highlights. --

    private fun drawHighlights(g: Graphics, client: ClientApi, finder: ShortestPathFinder) {
        val next = nextTransport(client, finder)

        // The next spell to click in the spellbook.
        if (next != null && highlightSpellbookSpells && next.widget >= 0) {
            // The widget value holds the interface in its high 16 bits and the child in its low
            // 16. For example, 0x00DA0005 gives interface 218, child 5.
            val widget = client.widget(next.widget ushr 16, next.widget and 0xffff)
            if (widget != null) box(g, widget, colourTransports)
        }
        // The teleport item to click in the inventory.
        if (next != null && next.type == "TELEPORT_ITEM" && highlightInventoryItems) {
            highlightItems(g, client.widget(INVENTORY_INTERFACE, 0), ShortestPathRules.itemIds(next), colourTransports)
        }
        // The bank items still to pick up on the way.
        if (!highlightBankPickupItems) return
        if (finder.pathTransports.any { it === ShortestPathFinder.BANK }) {
            highlightItems(g, client.widget(BANK_INTERFACE, BANK_ITEMS), pickups, colourBankPickup)
        }
    }

    private fun highlightItems(g: Graphics, container: Widget?, ids: List<Int>, colour: Int) {
        // Nothing is drawn unless the container was rendered this frame.
        if (container == null || ids.isEmpty() || !container.isDrawnThisFrame()) return
        for (i in 0 until container.childCount()) {
            val child = container.child(i) ?: continue
            if (child.itemId() !in ids || child.isHidden()) continue
            box(g, child, colour)
        }
    }

    /** A two pixel outline around the widget. */
    private fun box(g: Graphics, widget: Widget, colour: Int) {
        // Hidden widgets, widgets not rendered this frame and widgets of zero width get no
        // outline.
        if (widget.isHidden() || !widget.isDrawnThisFrame() || abs(widget.width()) == 0) return
        g.drawRect(widget.screenX(), widget.screenY(), widget.width(), widget.height(), colour)
        // A second rectangle inset by one pixel makes the outline two pixels thick.
        g.drawRect(
            widget.screenX() + 1, widget.screenY() + 1,
            widget.width() - 2, widget.height() - 2,
            colour,
        )
    }
}
