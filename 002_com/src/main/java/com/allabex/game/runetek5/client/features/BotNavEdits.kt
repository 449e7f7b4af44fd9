/*
 * Applies the navigation editor's edits to the shared BotNavGraph held by BotNavEditor. The edits
 * cover undo and redo, nodes, edges, the action lists on edges, and areas. Each public entry point
 * fetches the graph and returns quietly when none is loaded. It then changes the graph only
 * through the graph's own methods, resets BotNavEditor's selection and reports a message to the
 * client. Two-click tools read the start tile, polygon points or point index that BotNavEditor
 * stored when the mode began, call cancelMode, and then finish with the clicked tile. Edge actions
 * are TOML arrays of one-key tables, built by template or from a clicked object option.
 */
package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.plugin.api.ClientApi

object BotNavEdits {

    /**
     * A null graph turns every caller into a no-op, so nothing is reported either.
     */
    private fun graph(): BotNavGraph? = BotNavEditor.graph

    // ---- whole-graph edits ----

    @JvmStatic
    fun undo(client: ClientApi?) {
        val graph = graph() ?: return
        BotNavEditor.report(client, if (graph.undo()) "Undone." else "Nothing to undo.")
        // This runs after graph.undo or graph.redo, so the selection is checked against the graph
        // as it now stands.
        dropRemovedSelection()
    }

    @JvmStatic
    fun redo(client: ClientApi?) {
        val graph = graph() ?: return
        BotNavEditor.report(client, if (graph.redo()) "Redone." else "Nothing to redo.")
        dropRemovedSelection()
    }

    // after an undo or redo, the selection may refer to something that no longer exists
    private fun dropRemovedSelection() {
        val graph = graph() ?: return
        val edge = BotNavEditor.selectedEdge
        // An edge counts as gone if it is flagged removed, is no longer listed in its file, or its
        // file has left the graph. Only the edge slot is cleared; the node and area selections are
        // kept.
        if (edge != null && (edge.removed
            || edge !in edge.file.edges
            || edge.file !in graph.files)
        ) {
            BotNavEditor.select(BotNavEditor.selectedNode, null, BotNavEditor.selectedArea)
        }
        // This reads selectedArea after the edge check, and select below reads selectedEdge
        // afresh, so clearing the edge above is not undone.
        val area = BotNavEditor.selectedArea
        if (area != null && (area.removed
            || area !in area.file.areas
            || area.file !in graph.files)
        ) {
            BotNavEditor.select(BotNavEditor.selectedNode, BotNavEditor.selectedEdge, null)
        }
    }

    // ---- nodes ----

    // a node stays pending until an edge joins it
    @JvmStatic
    fun addNode(client: ClientApi, tile: Int) {
        val graph = graph() ?: return
        graph.addPendingNode(tile)
        // select takes a node tile, an edge and an area, and -1 means no node.
        BotNavEditor.select(tile, null, null)
        BotNavEditor.report(client, "Node at ${BotNavTile.format(tile)}: it is saved once an edge joins it.")
    }

    @JvmStatic
    fun deleteNode(client: ClientApi, tile: Int) {
        val graph = graph() ?: return
        // The edge count is taken before removeNode, which drops the node together with its edges.
        // A tile missing from nodes() counts as 0.
        val touching = graph.nodes()[tile]?.size ?: 0
        graph.removeNode(tile)
        BotNavEditor.select(-1, null, null)
        BotNavEditor.report(
            client,
            "Deleted the node at ${BotNavTile.format(tile)} and its $touching edge(s).",
        )
    }

    @JvmStatic
    fun moveNodeTo(client: ClientApi, tile: Int) {
        val graph = graph() ?: return
        val from = BotNavEditor.modeTile
        // The mode is cancelled before the checks, so a rejected move still leaves move mode. A
        // negative tile means no start was stored, and moving onto the same tile does nothing.
        BotNavEditor.cancelMode()
        if (from < 0 || from == tile) {
            return
        }
        graph.moveNode(from, tile)
        BotNavEditor.select(tile, null, null)
        BotNavEditor.report(client, "Moved the node to ${BotNavTile.format(tile)}.")
    }

    // ---- edges ----

    // an action edge starts with a walk or stairs template and a cost of its length
    @JvmStatic
    fun finishEdge(client: ClientApi, tile: Int, action: Boolean) {
        val graph = graph() ?: return
        val from = BotNavEditor.modeTile
        BotNavEditor.cancelMode()
        if (from < 0 || from == tile) {
            BotNavEditor.report(client, "An edge needs two different tiles.")
            return
        }
        // The edge is stored in whatever file edgesFileFor picks for the start tile.
        val file = BotNavEditor.edgesFileFor(graph, from)
        // A plain walk edge gets null actions and cost 0. An action edge gets a stairs template if
        // its ends are on different levels, otherwise a walk template.
        val type = when {
            !action -> null
            BotNavTile.level(from) != BotNavTile.level(tile) -> "stairs"
            else -> "walk"
        }
        val edge = graph.addEdge(
            file,
            BotNavEdgeState(
                from,
                tile,
                if (action) BotNavEditor.manhattan(from, tile).coerceAtLeast(1) else 0,
                if (type != null) template(type, from, tile) else null,
                null,
                null,
                LinkedHashMap(),
            ),
        )
        // Both ends leave the pending set because an edge now joins them.
        graph.pendingNodes.remove(from)
        graph.pendingNodes.remove(tile)
        BotNavEditor.select(-1, edge, null)
        val recipe = if (action) {
            ": set its actions in the panel, or Shift right-click the object."
        } else {
            "."
        }
        BotNavEditor.report(client, "${if (action) "Action edge" else "Walk edge"} added to ${file.path}$recipe")
    }

    @JvmStatic
    fun reverse(client: ClientApi?, edge: BotNavEdge) {
        val graph = graph() ?: return
        // Only from and to are swapped; cost and actions are kept as they are.
        graph.changeEdge(edge, edge.state.with(from = edge.state.to, to = edge.state.from))
        BotNavEditor.report(client, "Reversed ${BotNavEditor.edgeName(edge)}.")
    }

    @JvmStatic
    fun deleteEdge(client: ClientApi?, edge: BotNavEdge) {
        val graph = graph() ?: return
        graph.removeEdge(edge)
        // The check is by identity, so the selection is cleared only if this exact edge was the
        // selected one.
        if (BotNavEditor.selectedEdge === edge) {
            BotNavEditor.select(-1, null, null)
        }
        BotNavEditor.report(client, "Deleted ${BotNavEditor.edgeName(edge)}.")
    }

    // a walk becomes a one-way hop with one step of its own; a hop becomes a walk both ways
    @JvmStatic
    fun toggleOneWay(client: ClientApi?, edge: BotNavEdge) {
        val graph = graph() ?: return
        val state = edge.state
        // A walk gets a single step onto its far tile with radius 0, and its cost is its weight,
        // at least 1. Any other edge loses its actions but keeps its cost.
        if (state.isWalk()) {
            val actions = template("walk", state.from, state.to)
            graph.changeEdge(
                edge,
                state.with(cost = state.weight().coerceAtLeast(1), actions = actions),
            )
            BotNavEditor.report(client, "One way now: ${BotNavEditor.edgeName(edge)}.")
        } else {
            graph.changeEdge(edge, state.with(actions = null))
            BotNavEditor.report(
                client,
                "A walk both ways now (its actions are gone): ${BotNavEditor.edgeName(edge)}.",
            )
        }
    }

    // appends a template's actions to the edge's, and gives the edge a cost if it has none
    @JvmStatic
    fun addTemplate(client: ClientApi?, edge: BotNavEdge, name: String) {
        val graph = graph() ?: return
        val state = edge.state
        // The existing items come first and the template's items follow; null actions count as
        // empty.
        val combined = ArrayList(state.actions?.items.orEmpty())
        combined.addAll(template(name, state.from, state.to).items)
        graph.changeEdge(
            edge,
            state.with(
                cost = if (state.cost > 0) state.cost else state.weight().coerceAtLeast(1),
                actions = TomlArray(combined),
            ),
        )
        BotNavEditor.report(client, "Added a $name to ${BotNavEditor.edgeName(edge)}.")
    }

    @JvmStatic
    fun template(name: String, from: Int, to: Int): TomlArray {
        val items = ArrayList<TomlValue>()
        when (name) {
            "object" -> {
                items.add(action("object", table(
                    "option" to TomlString(""),
                    "id" to TomlString(""),
                    "x" to TomlInt(BotNavTile.x(to)),
                    "y" to TomlInt(BotNavTile.y(to)),
                    "success" to table("tile" to tileTable(to, radius = 1)),
                )))
                items.add(walk(to, radius = 1))
            }
            "stairs" -> {
                // Equal levels give Climb-down.
                val up = BotNavTile.level(to) > BotNavTile.level(from)
                items.add(action("object", table(
                    "option" to TomlString(if (up) "Climb-up" else "Climb-down"),
                    "id" to TomlString(""),
                    "x" to TomlInt(BotNavTile.x(from)),
                    "y" to TomlInt(BotNavTile.y(from)),
                    "success" to table("tile" to table("level" to TomlInt(BotNavTile.level(to)))),
                )))
            }
            "door" -> {
                items.add(action("object", table(
                    "option" to TomlString("Open"),
                    "id" to TomlString(""),
                    "x" to TomlInt(BotNavTile.x(to)),
                    "y" to TomlInt(BotNavTile.y(to)),
                    "success" to table(
                        "object" to table(
                            "id" to TomlString(""),
                            "x" to TomlInt(BotNavTile.x(to)),
                            "y" to TomlInt(BotNavTile.y(to)),
                        ),
                    ),
                )))
                items.add(walk(to, radius = 1))
            }
            else -> items.add(walk(to, radius = 0))
        }
        return TomlArray(items)
    }

    /**
     * linkedMapOf keeps the keys in the order given, so the TOML comes out in that order.
     */
    private fun table(vararg entries: Pair<String, TomlValue>): TomlTable =
        TomlTable(linkedMapOf(*entries))

    /**
     * The table's only key names the action type, for example {object = {...}} or {tile = {...}}.
     */
    private fun action(type: String, body: TomlTable): TomlTable =
        table(type to body)

    private fun tileTable(tile: Int, radius: Int): TomlTable {
        // The radius is added to a copy of BotNavTile.table's entries; radius 0 leaves the key out
        // entirely.
        val entries = LinkedHashMap(BotNavTile.table(tile).entries)
        if (radius > 0) {
            entries["radius"] = TomlInt(radius)
        }
        return TomlTable(entries)
    }

    private fun walk(to: Int, radius: Int): TomlTable =
        action("tile", tileTable(to, radius))

    // ---- objects ----

    // makes the clicked object option the selected edge's action
    @JvmStatic
    fun useObject(client: ClientApi, locId: Int, x: Int, y: Int, op: Int) {
        val graph = graph() ?: return
        // Without a selected edge, a loc definition or an option for op, the method returns
        // without any report.
        val edge = BotNavEditor.selectedEdge ?: return
        val definition = client.locType(locId) ?: return
        val option = definition.action(op) ?: return
        // The name is looked up by locId first, then by the id that resolveLoc gives.
        val name = BotNavEditor.objectNames[locId]
            ?: BotNavEditor.objectNames[client.resolveLoc(locId)]
        val state = edge.state
        val crossesLevel = BotNavTile.level(state.from) != BotNavTile.level(state.to)
        // stairs change level, anything else traverses by walking onto the far tile
        val success = if (crossesLevel) {
            table("tile" to table("level" to TomlInt(BotNavTile.level(state.to))))
        } else {
            table("tile" to tileTable(state.to, radius = 1))
        }
        val clicked = action("object", table(
            "option" to TomlString(option),
            "id" to TomlString(name ?: locId.toString()),
            "x" to TomlInt(x),
            "y" to TomlInt(y),
            "success" to success,
        ))
        val items = ArrayList<TomlValue>()
        items.add(clicked)
        // A level-changing edge holds only the click; any other edge clicks and then steps exactly
        // onto the far tile.
        if (!crossesLevel) {
            items.add(walk(state.to, radius = 0))
        }
        // This replaces the edge's actions outright, whereas addTemplate appends to them.
        graph.changeEdge(
            edge,
            state.with(
                cost = if (state.cost > 0) state.cost else state.weight().coerceAtLeast(1),
                actions = TomlArray(items),
            ),
        )
        val label = name ?: "object $locId (not in Void's object list: name it in the panel)"
        BotNavEditor.report(client, "$option $label is now the edge's action.")
    }

    // ---- areas ----

    @JvmStatic
    fun deleteArea(client: ClientApi?, area: BotNavArea) {
        val graph = graph() ?: return
        graph.removeArea(area)
        // The selection is cleared only if the deleted area was the selected one.
        if (BotNavEditor.selectedArea === area) {
            BotNavEditor.select(-1, null, null)
        }
        BotNavEditor.report(client, "Deleted area ${area.state.name}.")
    }

    @JvmStatic
    fun finishRectangle(client: ClientApi, tile: Int) {
        val first = BotNavEditor.modeTile
        BotNavEditor.cancelMode()
        if (first < 0) {
            return
        }
        // A rectangle is stored as min and max x and y. For example, corners (10,20) and (4,25)
        // give xs [4,10] and ys [20,25], and the level comes from the first tile.
        val xs = intArrayOf(minOf(BotNavTile.x(first), BotNavTile.x(tile)), maxOf(BotNavTile.x(first), BotNavTile.x(tile)))
        val ys = intArrayOf(minOf(BotNavTile.y(first), BotNavTile.y(tile)), maxOf(BotNavTile.y(first), BotNavTile.y(tile)))
        newArea(client, first, xs, ys)
    }

    @JvmStatic
    fun finishPolygon(client: ClientApi, tile: Int) {
        // The points are copied before cancelMode, which ends polygon mode.
        val points = ArrayList(BotNavEditor.polygon)
        BotNavEditor.cancelMode()
        // accepting on the last placed point must not add it twice
        if (points.lastOrNull() != tile) {
            points.add(tile)
        }
        // For example, two placed points plus a new click make three and pass, but two points with
        // the click on the last one stay at two and are rejected.
        if (points.size < 3) {
            BotNavEditor.report(client, "A polygon needs three points or more.")
            return
        }
        newArea(
            client,
            points[0],
            IntArray(points.size) { BotNavTile.x(points[it]) },
            IntArray(points.size) { BotNavTile.y(points[it]) },
        )
    }

    private fun newArea(client: ClientApi, at: Int, xs: IntArray, ys: IntArray) {
        val graph = graph() ?: return
        // The name is the first free one in the sequence new_area, new_area_2, new_area_3. If
        // new_area and new_area_2 are taken, the loop ends at new_area_3.
        var name = "new_area"
        var n = 2
        while (graph.area(name) != null) {
            name = "new_area_${n++}"
        }
        val file = BotNavEditor.areasFileFor(graph, at)
        val area = graph.addArea(
            file,
            BotNavAreaState(
                name,
                TomlTable(linkedMapOf("level" to TomlInt(BotNavTile.level(at)))),
            ).withPoints(xs, ys),
        )
        BotNavEditor.select(-1, null, area)
        BotNavEditor.report(client, "Area $name added to ${file.path}: name it in the panel.")
    }

    // index of the area's point on a tile, or -1 if none
    @JvmStatic
    fun pointAt(area: BotNavArea, tile: Int): Int {
        val xs = area.state.xs()
        val ys = area.state.ys()
        // Rectangle corners are numbered 0=(x0,y0), 1=(x1,y0), 2=(x1,y1) and 3=(x0,y1). On a
        // one-tile-wide rectangle the lower index wins.
        if (area.state.isRectangle()) {
            for (point in 0 until 4) {
                val x = xs[if (point == 1 || point == 2) 1 else 0]
                val y = ys[if (point >= 2) 1 else 0]
                if (x == BotNavTile.x(tile) && y == BotNavTile.y(tile)) {
                    return point
                }
            }
            return -1
        }
        for (point in xs.indices) {
            // This check guards against a ys array shorter than xs.
            if (point < ys.size && xs[point] == BotNavTile.x(tile) && ys[point] == BotNavTile.y(tile)) {
                return point
            }
        }
        return -1
    }

    @JvmStatic
    fun movePointTo(client: ClientApi, tile: Int) {
        val graph = graph() ?: return
        val area = BotNavEditor.selectedArea ?: return
        // The point index is read before cancelMode ends the mode.
        val point = BotNavEditor.movingPoint
        BotNavEditor.cancelMode()
        val xs = area.state.xs().copyOf()
        val ys = area.state.ys().copyOf()
        if (area.state.isRectangle()) {
            // The same corner numbering as pointAt sets both of the corner's coordinates. The
            // result is then sorted again, so xs [4,10] with corner 0 dragged to x 12 gives
            // [12,10] and is stored as [10,12].
            xs[if (point == 1 || point == 2) 1 else 0] = BotNavTile.x(tile)
            ys[if (point >= 2) 1 else 0] = BotNavTile.y(tile)
            val x0 = minOf(xs[0], xs[1])
            val y0 = minOf(ys[0], ys[1])
            graph.changeArea(
                area,
                area.state.withPoints(
                    intArrayOf(x0, maxOf(xs[0], xs[1])),
                    intArrayOf(y0, maxOf(ys[0], ys[1])),
                ),
            )
        } else if (point in xs.indices && point in ys.indices) {
            xs[point] = BotNavTile.x(tile)
            ys[point] = BotNavTile.y(tile)
            graph.changeArea(area, area.state.withPoints(xs, ys))
        }
        BotNavEditor.report(client, "Moved a point of ${area.state.name}.")
    }

}
