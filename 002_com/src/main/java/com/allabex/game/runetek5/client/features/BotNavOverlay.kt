package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.PluginWorldMap
import com.allabex.game.runetek5.plugin.api.ClientApi
import com.allabex.game.runetek5.plugin.api.Graphics
import com.allabex.game.runetek5.plugin.api.Viewport
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Paints the current region's graph on the game view, the minimap and the world
 * map: tiles, edges, areas, labels and the in-progress drawing previews.
 *
 * Every glyph (node pin, arrowheads, the node ring) is built from polygons and
 * lines.
 *
 * Reusable scratch arrays hold projected points between calls.
 */
object BotNavOverlay {

    /** The height of a node's pin above the ground, in world units. */
    private const val PIN_HEIGHT: Int = 200

    /** The edge nearest the cursor this frame, if within hover range. */
    @JvmField
    var hoveredEdge: BotNavEdge? = null

    /** Counts from the last frame. */
    @JvmField
    var drawnNodes: Int = 0
    @JvmField
    var drawnEdges: Int = 0
    @JvmField
    var drawnAreas: Int = 0
    @JvmField
    var drawnLabels: Int = 0
    @JvmField
    var drawnMinimap: Int = 0
    @JvmField
    var drawnWorldMap: Int = 0

    /**
     * Scratch buffers shared by every draw method, so calls must not overlap. `area` holds x, y,
     * width, height of the clip rect, and `lastLine` holds x1, y1, x2, y2.
     */
    private val point: IntArray = IntArray(2)
    private val other: IntArray = IntArray(2)
    private val area: IntArray = IntArray(4)
    private val ringX: IntArray = IntArray(RING_POINTS)
    private val ringY: IntArray = IntArray(RING_POINTS)
    private val clipped: IntArray = IntArray(4)
    private val lastLine: IntArray = IntArray(4)

    /**
     * Draws the 3D scene overlay: edges, nodes, areas, labels, the drawing preview
     * and the hovered edge's tooltip. Does nothing without a client or a graph, or
     * while the editor is inactive.
     */
    @JvmStatic
    fun drawScene(g: Graphics, view: Viewport) {
        drawnNodes = 0
        drawnEdges = 0
        drawnAreas = 0
        drawnLabels = 0
        // hoveredEdge is cleared before the early returns, so an inactive editor or a missing
        // graph never leaves a stale hover behind.
        hoveredEdge = null

        val context = BotNavEditor.context() ?: return
        val client = context.client() ?: return
        val graph = BotNavEditor.graph ?: return
        if (!BotNavEditor.active(client)) return

        val scene = Scene(client, BotNavEditor.level(client))
        if (BotNavEditor.showAreas) drawAreas(g, view, client, graph, scene)

        val mouseX = client.mouseX()
        val mouseY = client.mouseY()
        // The starting bound is one past the squared hover range, so with HOVER_PIXELS at 6 it is
        // 37. An edge whose distance is exactly 6 px (squared 36) still counts as hovered.
        var nearest = HOVER_PIXELS * HOVER_PIXELS + 1
        for (edge in graph.edges()) {
            // One endpoint in the scene is enough, so edges leaving the loaded region are still
            // drawn from their visible end.
            if (!shown(edge.state, scene)) continue
            if (drawEdge(g, view, client, scene, edge)) {
                drawnEdges++
                val d = distanceSquared(mouseX, mouseY, lastLine[0], lastLine[1], lastLine[2], lastLine[3])
                if (d < nearest) {
                    nearest = d
                    hoveredEdge = edge
                }
            }
        }
        // Nodes are drawn after edges, so pins and rings paint over the lines.
        for (tile in graph.nodes().keys) drawNode(g, view, client, scene, tile, false)
        for (tile in graph.pendingNodes) drawNode(g, view, client, scene, tile, true)

        if (BotNavEditor.showLabels && BotNavEditor.showActions) drawLabels(g, view, client, graph, scene)
        drawMode(g, view, client, scene)

        hoveredEdge?.let {
            if (g.fontReady()) {
                client.addTooltip(
                    BotNavEditor.edgeName(it) + if (it.state.isWalk()) " (walk)" else " (cost ${it.state.weight()})"
                )
            }
        }
    }

    /** Is this edge visible with its walk/action filters, within the scene? */
    private fun shown(state: BotNavEdgeState, scene: Scene): Boolean {
        val kindShown = if (state.isWalk()) BotNavEditor.showWalks else BotNavEditor.showActions
        return kindShown && (scene.has(state.from) || scene.has(state.to))
    }

    /** The loaded region's bounds and origin, read once per frame. */
    private class Scene(client: ClientApi, val level: Int) {
        val baseX: Int = client.sceneBaseX()
        val baseY: Int = client.sceneBaseY()
        val size: Int = client.sceneSize()

        /** Is this tile inside the loaded, renderable region? */
        fun has(tile: Int): Boolean {
            val x = BotNavTile.x(tile) - baseX
            val y = BotNavTile.y(tile) - baseY
            // A tile counts only on the scene's level and within the half-open range 0 until size
            // on each axis.
            return BotNavTile.level(tile) == level && x in 0 until size && y in 0 until size
        }

        /** Is this world point within the scene, its far edges included? */
        fun hasPoint(x: Int, y: Int): Boolean =
            x - baseX in 0..size && y - baseY in 0..size
    }

    /**
     * Projects a world tile (plus an optional height above ground) into viewport
     * space. Returns false when the tile is outside the scene or the client cannot
     * project it.
     */
    private fun project(client: ClientApi, view: Viewport, scene: Scene, tile: Int, height: Int, out: IntArray): Boolean {
        val x = BotNavTile.x(tile) - scene.baseX
        val y = BotNavTile.y(tile) - scene.baseY
        if (x !in 0 until scene.size || y !in 0 until scene.size) return false
        if (!client.projectTile(x, y, scene.level, height, out)) return false
        // Projected coordinates are shifted by the viewport origin, as the ring and outline points
        // are.
        out[0] += view.x
        out[1] += view.y
        return true
    }

    /** Draws one edge and records its endpoints so hover can measure against it. */
    private fun drawEdge(g: Graphics, view: Viewport, client: ClientApi, scene: Scene, edge: BotNavEdge): Boolean {
        val state = edge.state
        val selected = edge === BotNavEditor.selectedEdge
        val base = when {
            selected -> SELECTED
            state.isWalk() -> BotNavEditor.colourWalk
            else -> BotNavEditor.colourAction
        }
        val colour = fade(base)

        // Anchor on whichever endpoint is in the scene.
        val start = if (scene.has(state.from)) state.from else state.to
        var end = if (start == state.from) state.to else state.from
        // For a cross-level edge the far end sits on another level, so project
        // toward the object it uses instead and finish with a marker.
        val crossLevel = BotNavTile.level(end) != scene.level
        // If no object tile is found, end becomes the start. The edge then shows only as a diamond
        // on its in-scene endpoint.
        if (crossLevel) end = objectTile(state) ?: start

        if (!project(client, view, scene, start, 0, point)) return false
        val x1 = point[0]
        val y1 = point[1]

        var x2 = x1
        var y2 = y1
        // The far end is repacked onto the scene level. objectTile places the object on the level
        // of `from`, which is the wrong level when the anchor is `to`. If this projection fails,
        // the line collapses onto the start point and only the marker and arrows remain.
        if (end != start && project(client, view, scene, BotNavTile.pack(BotNavTile.x(end), BotNavTile.y(end), scene.level), 0, other)) {
            x2 = other[0]
            y2 = other[1]
        }

        lastLine[0] = x1; lastLine[1] = y1; lastLine[2] = x2; lastLine[3] = y2
        val width = if (selected || edge === hoveredEdge) 3 else 2
        g.thickLine(x1, y1, x2, y2, width, colour)

        // Walk edges get arrows in both directions; action edges a single arrow
        // toward the `to` node.
        if (state.isWalk()) {
            arrow(g, x1, y1, x2, y2, 0.35, colour)
            arrow(g, x2, y2, x1, y1, 0.35, colour)
        } else if (start == state.from) {
            arrow(g, x1, y1, x2, y2, 0.6, colour)
        } else {
            arrow(g, x2, y2, x1, y1, 0.6, colour)
        }

        if (crossLevel) {
            diamond(g, x2, y2, colour)
            if (g.fontReady()) {
                val there = BotNavTile.level(if (start == state.from) state.to else state.from)
                val text = buildString {
                    append(if (start == state.from) "to " else "from ")
                    append("level ").append(there)
                }
                g.textCentered(x2, y2 - 8, text, base, BLACK)
            }
        }

        // Edges with requirements are marked at their midpoint.
        val req = state.requires
        if (req != null && req.items.isNotEmpty() && g.fontReady()) {
            g.textCentered((x1 + x2) / 2, (y1 + y2) / 2 - 4, "req", REQUIRES, BLACK)
        }
        return true
    }

    private fun arrow(g: Graphics, x1: Int, y1: Int, x2: Int, y2: Int, at: Double, colour: Int) {
        // A zero-length line has no direction, so no arrow is drawn.
        if (x1 == x2 && y1 == y2) return
        val x = x1 + ((x2 - x1) * at).toInt()
        val y = y1 + ((y2 - y1) * at).toInt()
        val angle = atan2((y2 - y1).toDouble(), (x2 - x1).toDouble())
        val length = 8
        for (side in SIDES) {
            // Adding PI turns the barbs back toward the line's start. The ±0.5 rad offsets from
            // SIDES splay them to either side, each 8 px long.
            val a = angle + Math.PI + side * 0.5
            g.thickLine(x, y, x + (cos(a) * length).toInt(), y + (sin(a) * length).toInt(), 2, colour)
        }
    }

    private fun diamond(g: Graphics, x: Int, y: Int, colour: Int) {
        val r = 6
        ringX[0] = x; ringY[0] = y - r
        ringX[1] = x + r; ringY[1] = y
        ringX[2] = x; ringY[2] = y + r
        ringX[3] = x - r; ringY[3] = y
        g.fillPolygon(ringX, ringY, 4, colour)
        g.polygon(ringX, ringY, 4, fade(BLACK))
    }

    /** Folds the opacity setting into a colour's alpha byte. */
    @JvmStatic
    fun fade(argb: Int): Int {
        // Scales the alpha by the opacity percentage, rounding to nearest. Alpha 192 at opacity 50
        // gives (9600 + 50) / 100 = 96. The result is kept within 1..255.
        val alpha = ((argb ushr 24) * BotNavEditor.opacity + 50) / 100
        return (alpha.coerceIn(1, 255) shl 24) or (argb and 0xFFFFFF)
    }

    /** The object tile an edge travels through, for cross-level markers. */
    @JvmStatic
    fun objectTile(state: BotNavEdgeState): Int? {
        val table = firstObject(state) ?: return null
        val x = table.int("x") ?: return null
        val y = table.int("y") ?: return null
        return BotNavTile.pack(x.toInt(), y.toInt(), BotNavTile.level(state.from))
    }

    private fun firstObject(state: BotNavEdgeState): TomlTable? {
        // Non-table actions are skipped. The first table that has an `object` entry wins.
        for (action in state.actions?.items ?: emptyList()) {
            val table = action as? TomlTable ?: continue
            if (table.table("object") != null) return table.table("object")
        }
        return null
    }

    /**
     * The text drawn over an edge: the interaction's option and, where resolvable,
     * the object's real name and tile.
     */
    @JvmStatic
    fun label(client: ClientApi?, state: BotNavEdgeState): String? {
        val obj = firstObject(state)
        if (obj != null) {
            val rawId = obj.string("id") ?: "?"
            // Resolve a known object id to its name when a client is given;
            // otherwise keep the raw id.
            var name = rawId
            val id = BotNavEditor.objectIds[rawId]
            if (client != null && id != null) name = client.locName(id) ?: rawId
            val option = obj.string("option") ?: "?"
            val tile = objectTile(state) ?: state.from
            return "$option -> $name ${BotNavTile.format(tile)}"
        }
        val first = state.actions?.items?.firstOrNull() as? TomlTable ?: return null
        // Without an object, the label is built from the first action's first key, such as "kind:
        // option -> id". A plain tile step gets no label.
        val kind = first.entries.keys.firstOrNull() ?: return null
        if (kind == "tile") return null
        val inner = first.table(kind)
        val option = inner?.string("option")
        val id = inner?.string("id")
        return (kind + (if (option != null) ": $option" else "") + (if (id != null) " -> $id" else ""))
    }

    private fun drawLabels(g: Graphics, view: Viewport, client: ClientApi, graph: BotNavGraph, scene: Scene) {
        if (!g.fontReady()) return
        val player = client.localPlayer() ?: return
        // The player's position is scene-local, so the base is added to compare it with world
        // tiles.
        val px = scene.baseX + player.tileX()
        val py = scene.baseY + player.tileY()
        val shown = HashSet<String>()
        for (edge in graph.edges()) {
            val state = edge.state
            val near = max(abs(BotNavTile.x(state.from) - px), abs(BotNavTile.y(state.from) - py)) <= BotNavEditor.labelDistance
            // Only action edges get labels. They must also start in the scene and lie within
            // labelDistance tiles of the player, measured as the larger of the x and y gaps.
            if (state.isWalk() || !near || !scene.has(state.from)) continue
            if (drawLabel(g, view, client, scene, state, shown)) drawnLabels++
        }
    }

    private fun drawLabel(g: Graphics, view: Viewport, client: ClientApi, scene: Scene, state: BotNavEdgeState, shown: HashSet<String>): Boolean {
        val text = label(client, state) ?: return false
        // Each label text is drawn only once per frame.
        val at = objectTile(state) ?: state.from
        // The text is claimed before projecting. If this edge's label fails to project, later
        // edges with the same text are still skipped for the frame.
        if (!shown.add(text)) return false
        // Floated a little above the ground so it does not sit on the edge line.
        if (!project(client, view, scene, at, 60, point)) return false
        g.textCentered(point[0], point[1], text, BotNavEditor.colourAction, BLACK)
        return true
    }

    /**
     * Draws a node as a ring on the ground around its tile with a pin standing
     * on it; pending nodes are white.
     */
    private fun drawNode(g: Graphics, view: Viewport, client: ClientApi, scene: Scene, tile: Int, pending: Boolean) {
        if (!scene.has(tile)) return
        val local = BotNavTile.x(tile) - scene.baseX
        val y = BotNavTile.y(tile) - scene.baseY
        // Fine coordinates of the tile centre: local * 512 + 256. The ring radius of 0.36 * TILE
        // is about 184 fine units.
        val centerX = local * TILE + TILE / 2
        val centerY = y * TILE + TILE / 2
        val colour = fade(
            when {
                tile == BotNavEditor.selectedNode -> SELECTED
                pending -> WHITE
                else -> BotNavEditor.colourNode
            }
        )
        // The ring, projected point by point onto the terrain; give up if any
        // point fails to project.
        var count = 0
        for (i in 0 until RING_POINTS) {
            val a = 2.0 * Math.PI * i / RING_POINTS
            val sx = centerX + (cos(a) * TILE * 0.36).toInt()
            val sy = centerY + (sin(a) * TILE * 0.36).toInt()
            // A single failed point aborts the node before anything is drawn. When the ring is
            // drawn, count therefore always equals RING_POINTS.
            if (!client.projectPoint(sx, sy, scene.level, 0, point)) return
            ringX[count] = view.x + point[0]
            ringY[count] = view.y + point[1]
            count++
        }
        for (i in 0 until count) {
            val j = (i + 1) % count
            g.thickLine(ringX[i], ringY[i], ringX[j], ringY[j], 2, colour)
        }
        // drawnNodes counts only nodes whose pin projected, not those whose ring alone was drawn.
        if (project(client, view, scene, tile, 0, point) && project(client, view, scene, tile, PIN_HEIGHT, other)) {
            g.thickLine(point[0], point[1], other[0], other[1], 2, colour)
            // A small pin head at the top: outline, fill and highlight.
            head(g, other[0], other[1], 6, fade(BLACK))
            head(g, other[0], other[1], 5, colour)
            head(g, other[0] - 1, other[1] - 2, 2, fade(WHITE))
            drawnNodes++
        }
    }

    private val headX = IntArray(HEAD_POINTS)
    private val headY = IntArray(HEAD_POINTS)

    private fun head(g: Graphics, x: Int, y: Int, radius: Int, colour: Int) {
        for (i in 0 until HEAD_POINTS) {
            val a = 2.0 * Math.PI * i / HEAD_POINTS
            headX[i] = x + (cos(a) * radius).toInt()
            headY[i] = y + (sin(a) * radius).toInt()
        }
        g.fillPolygon(headX, headY, HEAD_POINTS, colour)
    }

    /** Areas as outlines on the ground; the selected or hovered one is highlighted and named. */
    private fun drawAreas(g: Graphics, view: Viewport, client: ClientApi, graph: BotNavGraph, scene: Scene) {
        val hoveredX = scene.baseX + client.hoveredTileX()
        val hoveredY = scene.baseY + client.hoveredTileY()
        val under = graph.areaAt(hoveredX, hoveredY, scene.level)
        for (a in graph.areas()) {
            val state = a.state
            val level = state.level()
            // A negative level marks an area shown on every level.
            if (level >= 0 && level != scene.level) continue
            val highlighted = a === BotNavEditor.selectedArea || a === under
            val colour = fade(if (highlighted) HIGHLIGHT else BotNavEditor.colourArea)
            if (outline(g, view, client, scene, state, colour, highlighted)) {
                drawnAreas++
                if (highlighted) nameTag(g, view, client, scene, state)
            }
        }
    }

    /**
     * Draws an area's boundary over the terrain. The boundary is sampled twice per
     * tile so it follows the ground; samples outside the scene are skipped. Unless
     * solid, only every other step is drawn, giving a dashed line. Returns whether
     * anything was drawn.
     */
    private fun outline(
        g: Graphics,
        view: Viewport,
        client: ClientApi,
        scene: Scene,
        state: BotNavAreaState,
        colour: Int,
        solid: Boolean,
    ): Boolean {
        var px = state.xs()
        var py = state.ys()
        if (px.size != py.size || px.size < 2) return false
        // Two points are an inclusive rectangle, drawn as its four corners.
        if (px.size == 2) {
            val x0 = minOf(px[0], px[1])
            // The +1 makes the far corner lie on the outer edge of the last tile. Points (10,20)
            // and (12,22) give corners from x 10 to 13 and y 20 to 23.
            val x1 = maxOf(px[0], px[1]) + 1
            val y0 = minOf(py[0], py[1])
            val y1 = maxOf(py[0], py[1]) + 1
            px = intArrayOf(x0, x1, x1, x0)
            py = intArrayOf(y0, y0, y1, y1)
        }
        // Skip areas whose bounds miss the scene before projecting a single point.
        if (px.max() < scene.baseX || py.max() < scene.baseY ||
            px.min() > scene.baseX + scene.size || py.min() > scene.baseY + scene.size
        ) return false
        var drew = false
        for (i in px.indices) {
            val j = (i + 1) % px.size
            // Each side is sampled twice per tile along its longer axis, with at least one step. A
            // side 3 tiles long gives 6 steps and 7 samples.
            val steps = max(1, 2 * max(abs(px[j] - px[i]), abs(py[j] - py[i])))
            var previous = false
            for (s in 0..steps) {
                val wx = px[i] + (px[j] - px[i]) * s.toDouble() / steps
                val wy = py[i] + (py[j] - py[i]) * s.toDouble() / steps
                // hasPoint lets a sample sit on the scene's far edge. That value would map to size
                // * TILE, so it is clamped to the last fine unit inside.
                val ok = scene.hasPoint(wx.toInt(), wy.toInt()) &&
                    client.projectPoint(
                        ((wx - scene.baseX) * TILE).toInt()
                            .coerceIn(0, scene.size * TILE - 1),
                        ((wy - scene.baseY) * TILE).toInt()
                            .coerceIn(0, scene.size * TILE - 1),
                        scene.level, 0, point
                    )
                // Sample s joins s-1 only when both projected. Unless solid, only odd steps are
                // drawn, so dashes and gaps alternate at half a tile each.
                if (ok && previous && (solid || s % 2 == 1)) {
                    g.thickLine(other[0], other[1], view.x + point[0], view.y + point[1], 2, colour)
                    drew = true
                }
                // `other` keeps the last good projection. `previous` resets on failure, so a gap
                // in the boundary is never bridged.
                if (ok) {
                    other[0] = view.x + point[0]
                    other[1] = view.y + point[1]
                }
                previous = ok
            }
        }
        return drew
    }

    private fun nameTag(g: Graphics, view: Viewport, client: ClientApi, scene: Scene, state: BotNavAreaState) {
        if (!g.fontReady()) return
        val px = state.xs()
        val py = state.ys()
        // The tag goes on the first vertex that projects. If none does, no tag is drawn.
        for (i in px.indices) {
            // The y array may be shorter than the x array.
            if (i >= py.size) return
            val tile = BotNavTile.pack(px[i], py[i], scene.level)
            if (project(client, view, scene, tile, 0, point)) {
                val text = state.name
                // The box is 6 px wider and 4 px taller than the text and sits above the anchor
                // point.
                val w = g.textWidth(text) + 6
                val h = g.fontHeight() + 4
                g.fillRect(point[0] - w / 2, point[1] - h, w, h, LABEL_BACKGROUND)
                g.drawRect(point[0] - w / 2, point[1] - h, w, h, HIGHLIGHT)
                g.textCentered(point[0], point[1] - 4, text, WHITE, BLACK)
                return
            }
        }
    }

    /** In-progress drawing previews: the edge being drawn, or a rectangle or polygon area, up to the hovered tile. */
    private fun drawMode(g: Graphics, view: Viewport, client: ClientApi, scene: Scene) {
        val hovered = BotNavTile.pack(
            scene.baseX + client.hoveredTileX(), scene.baseY + client.hoveredTileY(), scene.level
        )
        val preview = fade(PREVIEW)
        when (BotNavEditor.mode) {
            1, 2 -> {
                val last = BotNavEditor.modeTile
                if (project(client, view, scene, last, 0, point) && project(client, view, scene, hovered, 0, other)) {
                    g.thickLine(point[0], point[1], other[0], other[1], 2, preview)
                    arrow(g, point[0], point[1], other[0], other[1], 0.6, preview)
                }
            }
            3 -> {
                val a = BotNavEditor.modeTile
                val x0 = min(BotNavTile.x(a), BotNavTile.x(hovered))
                val x1 = max(BotNavTile.x(a), BotNavTile.x(hovered))
                val y0 = min(BotNavTile.y(a), BotNavTile.y(hovered))
                val y1 = max(BotNavTile.y(a), BotNavTile.y(hovered))
                // A throwaway nameless area, used only to reuse outline's rectangle drawing. It is
                // drawn solid.
                val shown = BotNavAreaState("", TomlTable(LinkedHashMap()))
                    .withPoints(intArrayOf(x0, x1), intArrayOf(y0, y1))
                outline(g, view, client, scene, shown, preview, true)
            }
            4 -> {
                val points = ArrayList(BotNavEditor.polygon)
                points.add(hovered)
                // The polygon preview runs from the stored points to the hovered tile and is not
                // closed. Segments with an unprojectable end are skipped.
                for (i in 0 until points.size - 1) {
                    if (!project(client, view, scene, points[i], 0, point)) continue
                    if (!project(client, view, scene, points[i + 1], 0, other)) continue
                    g.thickLine(point[0], point[1], other[0], other[1], 2, preview)
                }
            }
        }
    }

    /**
     * Draws the graph into the minimap clip rect. Same loaded-scene rule as the 3D
     * overlay: only edges with both ends in the scene are drawn.
     */
    @JvmStatic
    fun drawMinimap(g: Graphics) {
        drawnMinimap = 0
        val context = BotNavEditor.context() ?: return
        val client = context.client() ?: return
        val graph = BotNavEditor.graph ?: return
        // Every early return comes before clip, so each clip is paired with the unclip below.
        if (!BotNavEditor.active(client) || !BotNavEditor.drawOnMinimap || !client.minimapArea(area)) return

        val scene = Scene(client, BotNavEditor.level(client))
        g.clip(area[0], area[1], area[2], area[3])
        for (edge in graph.edges()) {
            val state = edge.state
            if (!scene.has(state.from) || !scene.has(state.to)) continue
            if (!minimapPoint(client, scene, state.from, point) || !minimapPoint(client, scene, state.to, other)) continue
            g.line(point[0], point[1], other[0], other[1],
                fade(if (state.isWalk()) BotNavEditor.colourWalk else BotNavEditor.colourAction))
            drawnMinimap++
        }
        for (tile in graph.nodes().keys) {
            if (!scene.has(tile) || !minimapPoint(client, scene, tile, point)) continue
            // Each node is a 3 by 3 square centred on its minimap point.
            g.fillRect(point[0] - 1, point[1] - 1, 3, 3, fade(BotNavEditor.colourNode))
        }
        g.unclip()
    }

    private fun minimapPoint(client: ClientApi, scene: Scene, tile: Int, out: IntArray): Boolean =
        client.projectMinimap(BotNavTile.x(tile) - scene.baseX, BotNavTile.y(tile) - scene.baseY, out)

    /** Draws the graph into the world-map view, for a zoomed-out overview. */
    @JvmStatic
    fun drawWorldMap(g: Graphics) {
        drawnWorldMap = 0
        val context = BotNavEditor.context() ?: return
        val client = context.client() ?: return
        val graph = BotNavEditor.graph ?: return
        if (!BotNavEditor.active(client) || !BotNavEditor.drawOnWorldMap || !client.worldMapArea(area)) return

        g.clip(area[0], area[1], area[2], area[3])
        for (edge in graph.edges()) {
            val state = edge.state
            // The world map uses world coordinates, so edges are not limited to the loaded scene.
            if (!worldMapPoint(state.from, point) || !worldMapPoint(state.to, other)) continue
            // Clip to the map view rather than reject lines with an endpoint
            // off-screen.
            if (!clipLine(point[0], point[1], other[0], other[1])) continue
            g.line(clipped[0], clipped[1], clipped[2], clipped[3],
                fade(if (state.isWalk()) BotNavEditor.colourWalk else BotNavEditor.colourAction))
            drawnWorldMap++
        }
        if (BotNavEditor.showAreas) {
            for (a in graph.areas()) {
                worldMapArea(g, a.state, fade(if (a === BotNavEditor.selectedArea) HIGHLIGHT else BotNavEditor.colourArea))
            }
        }
        g.unclip()
    }

    /** Outlines a world area through the world-map projection. */
    private fun worldMapArea(g: Graphics, state: BotNavAreaState, colour: Int) {
        val px = state.xs()
        val py = state.ys()
        if (px.size != py.size || px.size < 2) return
        // Areas marked for every level are projected on level 0.
        val level = max(0, state.level())
        // Two points are an inclusive rectangle: four corners, like `outline`.
        val cx: IntArray
        val cy: IntArray
        if (px.size == 2) {
            cx = intArrayOf(px[0], px[1] + 1, px[1] + 1, px[0])
            cy = intArrayOf(py[0], py[0], py[1] + 1, py[1] + 1)
        } else {
            cx = px
            cy = py
        }
        for (i in cx.indices) {
            val j = (i + 1) % cx.size
            if (!PluginWorldMap.project(cx[i], cy[i], level, point, false)) continue
            if (!PluginWorldMap.project(cx[j], cy[j], level, other, false)) continue
            if (!clipLine(point[0], point[1], other[0], other[1])) continue
            g.line(clipped[0], clipped[1], clipped[2], clipped[3], colour)
        }
    }

    private fun worldMapPoint(tile: Int, out: IntArray): Boolean =
        PluginWorldMap.project(BotNavTile.x(tile), BotNavTile.y(tile), BotNavTile.level(tile), out, false)

    /** Liang-Barsky clip against the map rect; false when fully outside. */
    private fun clipLine(x1: Int, y1: Int, x2: Int, y2: Int): Boolean {
        val left = area[0].toDouble()
        val top = area[1].toDouble()
        val right = (area[0] + area[2]).toDouble()
        val bottom = (area[1] + area[3]).toDouble()
        val dx = (x2 - x1).toDouble()
        val dy = (y2 - y1).toDouble()
        var t0 = 0.0
        var t1 = 1.0
        val p = doubleArrayOf(-dx, dx, -dy, dy)
        // For each side, p is the direction component and q the distance inside it. Where p is 0
        // the line runs parallel to that side, and it is rejected only if it starts outside.
        val q = doubleArrayOf(x1 - left, right - x1, y1 - top, bottom - y1)
        for (i in 0 until 4) {
            if (p[i] == 0.0) {
                if (q[i] < 0.0) return false
            } else {
                val r = q[i] / p[i]
                if (p[i] < 0.0) t0 = maxOf(t0, r) else t1 = minOf(t1, r)
            }
        }
        if (t0 > t1) return false
        // Clipped endpoints are written to `clipped` and truncated toward zero. Callers read them
        // only when this returns true.
        clipped[0] = (x1 + t0 * dx).toInt()
        clipped[1] = (y1 + t0 * dy).toInt()
        clipped[2] = (x1 + t1 * dx).toInt()
        clipped[3] = (y1 + t1 * dy).toInt()
        return true
    }

    /** Squared distance from a point to a segment, clamped to the segment. */
    @JvmStatic
    fun distanceSquared(px: Int, py: Int, x1: Int, y1: Int, x2: Int, y2: Int): Int {
        val dx = (x2 - x1).toDouble()
        val dy = (y2 - y1).toDouble()
        val length = dx * dx + dy * dy
        // t is the projection of the point onto the segment, clamped to the endpoints. A
        // zero-length segment measures to its single point. Point (5,5) against (0,0)-(10,0) gives
        // t = 0.5 and 25.
        val t = if (length == 0.0) 0.0 else (((px - x1) * dx + (py - y1) * dy) / length).coerceIn(0.0, 1.0)
        val cx = x1 + t * dx - px
        val cy = y1 + t * dy - py
        val d = cx * cx + cy * cy
        // Very distant points would overflow Int, so they saturate at Int.MAX_VALUE.
        return if (d > Int.MAX_VALUE) Int.MAX_VALUE else d.toInt()
    }

    /**
     * Fine units per tile, as passed to projectPoint.
     */
    private const val TILE: Int = 512

    private const val BLACK: Int = 0xFF000000.toInt()
    private const val WHITE: Int = 0xFFFFFFFF.toInt()
    private const val SELECTED: Int = 0xFFFFE040.toInt()
    private const val HIGHLIGHT: Int = 0xFFFF4FD8.toInt()
    private const val REQUIRES: Int = 0xFFFFE040.toInt()
    private const val LABEL_BACKGROUND: Int = 0xC0000000.toInt()
    private const val PREVIEW: Int = 0xC0FFFFFF.toInt()

    /** Hover range from the cursor to an edge, in pixels. */
    private const val HOVER_PIXELS: Int = 6

    private const val RING_POINTS: Int = 14
    private const val HEAD_POINTS: Int = 10

    /**
     * The two barb sides of an arrowhead.
     */
    private val SIDES: IntArray = intArrayOf(-1, 1)
}
