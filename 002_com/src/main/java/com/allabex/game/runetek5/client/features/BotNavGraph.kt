/*
 * Holds loaded navigation files of edges and areas, and sends every change through undoable
 * command objects. Each command's redo and undo mutates an edge, area or pending node, then either
 * calls touched, which marks the file dirty, drops the cached node index and bumps version, or
 * bumps version directly. apply runs a command, pushes it on an undo stack capped at UNDO_LIMIT
 * and clears the redo stack, while undo and redo move commands between the two stacks. Edges and
 * areas are removed by setting a flag, so edges() and areas() hide them and undo can restore them.
 * The companion splits a bundled text dump back into per-file path and text pairs.
 */
package com.allabex.game.runetek5.client.features

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The loaded navigation graph plus everything that edits it: the undo/redo history
 * and the derived node index.
 *
 * Edits go through [apply] as [BotNavEdit] commands so they can be undone.
 * [version] ticks on every change to the graph.
 */
class BotNavGraph {
    @JvmField
    val files = ArrayList<BotNavFile>()

    /** Nodes placed without an edge yet; kept apart from the files. */
    @JvmField
    val pendingNodes = ArrayList<Int>()

    private val undoStack = ArrayList<BotNavEdit>()
    private val redoStack = ArrayList<BotNavEdit>()
    /**
     * Null means stale; touched and replace reset it, and nodes() rebuilds it on the next call.
     */
    private var nodeIndex: HashMap<Int, ArrayList<BotNavEdge>>? = null

    /** Ticks on every change to the graph. */
    @JvmField
    var version = 0

    fun file(path: String): BotNavFile? = files.find { it.path == path }

    fun edges(): Sequence<BotNavEdge> =
        files.asSequence().flatMap { it.edges.asSequence() }.filter { !it.removed }

    fun areas(): Sequence<BotNavArea> =
        files.asSequence().flatMap { it.areas.asSequence() }.filter { !it.removed }

    fun edgeFiles() = files.filter { it.isEdges }

    fun areaFiles() = files.filter { !it.isEdges }

    /** Edge endpoints, each mapped to the live edges touching it; cached until the next change. */
    fun nodes(): HashMap<Int, ArrayList<BotNavEdge>> {
        // Served from the cache until an edit or replace clears it.
        nodeIndex?.let { return it }
        val index = HashMap<Int, ArrayList<BotNavEdge>>()
        for (edge in edges()) {
            index.getOrPut(edge.state.from) { ArrayList() }.add(edge)
            // A self-loop edge is listed once under its tile, not twice.
            if (edge.state.to != edge.state.from) {
                index.getOrPut(edge.state.to) { ArrayList() }.add(edge)
            }
        }
        nodeIndex = index
        return index
    }

    /**
     * Pending nodes count as nodes even though no edge touches them yet.
     */
    fun isNode(tile: Int): Boolean = tile in nodes() || tile in pendingNodes

    fun area(name: String): BotNavArea? = areas().find { it.state.name == name }

    /** The area containing the point with the smallest bounding box, so a nested area wins over the one around it. */
    fun areaAt(x: Int, y: Int, level: Int): BotNavArea? {
        var best: BotNavArea? = null
        var bestSize = Long.MAX_VALUE
        for (area in areas()) {
            if (!area.state.contains(x, y, level)) continue
            val xs = area.state.xs()
            val ys = area.state.ys()
            // Inclusive tile counts, widened to Long before multiplying; for example xs spanning
            // 10..14 and ys spanning 20..22 give 5 * 3 = 15. The strict comparison below keeps the
            // earlier area on a tie.
            val size = (xs.max() - xs.min() + 1).toLong() * (ys.max() - ys.min() + 1)
            if (size < bestSize) {
                bestSize = size
                best = area
            }
        }
        return best
    }

    /** Files marked dirty by an edit. */
    fun changedFiles() = files.filter { it.dirty }

    /** Called by the edit commands; keeps the derived data honest after a mutation. */
    internal fun touched(file: BotNavFile) {
        file.dirty = true
        nodeIndex = null
        version++
    }

    /** Runs the edit and records it for undo, dropping the redo history. */
    fun apply(edit: BotNavEdit) {
        // The edit runs before it is recorded, so if redo throws, the stacks are left untouched.
        edit.redo()
        undoStack.add(edit)
        if (undoStack.size > UNDO_LIMIT) {
            // Drops the oldest edit, so at most UNDO_LIMIT steps can be undone.
            undoStack.removeAt(0)
        }
        // A fresh edit makes the old redo branch meaningless, so it is discarded.
        redoStack.clear()
    }

    fun canUndo() = undoStack.isNotEmpty()

    fun canRedo() = redoStack.isNotEmpty()

    fun undo(): Boolean {
        // Returns false when there is nothing to undo; redo below follows the same rule.
        val edit = undoStack.removeLastOrNull() ?: return false
        edit.undo()
        redoStack.add(edit)
        return true
    }

    fun redo(): Boolean {
        val edit = redoStack.removeLastOrNull() ?: return false
        edit.redo()
        undoStack.add(edit)
        return true
    }

    fun clearHistory() {
        undoStack.clear()
        redoStack.clear()
    }

    /** Puts the file in the slot of the one with the same path, or appends it; clears the history. */
    fun replace(file: BotNavFile) {
        val i = files.indexOfFirst { it.path == file.path }
        if (i >= 0) files[i] = file else files.add(file)
        // Existing commands capture objects of the file being replaced and would mutate a file no
        // longer in the list, so the history is dropped. This path does not mark the new file
        // dirty.
        clearHistory()
        nodeIndex = null
        version++
    }

    // --- Commands ---------------------------------------------------------------------------

    fun addEdge(file: BotNavFile, state: BotNavEdgeState): BotNavEdge {
        // One edge instance is created here, so undo followed by redo re-adds the same object the
        // caller received.
        val edge = BotNavEdge(file, state)
        apply(object : BotNavEdit {
            override fun undo() {
                file.edges.remove(edge)
                touched(file)
            }

            override fun redo() {
                file.edges.add(edge)
                touched(file)
            }
        })
        return edge
    }

    fun changeEdge(edge: BotNavEdge, after: BotNavEdgeState) = apply(edgeChange(edge, after))

    private fun edgeChange(edge: BotNavEdge, after: BotNavEdgeState): BotNavEdit {
        // The prior state and flag are captured when the command is built, not when it runs, so
        // undo restores exactly what existed before this edit.
        val before = edge.state
        val wasChanged = edge.changed
        return object : BotNavEdit {
            override fun undo() {
                edge.state = before
                edge.changed = wasChanged
                touched(edge.file)
            }

            override fun redo() {
                edge.state = after
                // Redo always marks the edge changed; undo restores whatever the flag was before.
                edge.changed = true
                touched(edge.file)
            }
        }
    }

    fun removeEdge(edge: BotNavEdge) = apply(edgeRemoval(edge))

    /**
     * Only the removed flag flips; the edge stays in its file's list, which keeps undo cheap.
     */
    private fun edgeRemoval(edge: BotNavEdge): BotNavEdit = object : BotNavEdit {
        override fun undo() {
            edge.removed = false
            touched(edge.file)
        }

        override fun redo() {
            edge.removed = true
            touched(edge.file)
        }
    }

    fun moveNode(from: Int, to: Int) {
        val edits = ArrayList<BotNavEdit>()
        // Rewrites whichever endpoints equal the old tile; moving 5 to 7 turns edge (5, 9) into
        // (7, 9) and a self-loop (5, 5) into (7, 7). All changes go into one compound, so a single
        // undo reverts the whole move.
        for (edge in nodes()[from].orEmpty()) {
            val state = edge.state
            edits.add(edgeChange(edge, state.with(if (state.from == from) to else state.from, if (state.to == from) to else state.to)))
        }
        // The slot is found once; redo and undo overwrite that slot in place. No file is touched,
        // so version is bumped directly.
        val pending = pendingNodes.indexOf(from)
        edits.add(object : BotNavEdit {
            override fun undo() {
                if (pending >= 0) {
                    pendingNodes[pending] = from
                }
                version++
            }

            override fun redo() {
                if (pending >= 0) {
                    pendingNodes[pending] = to
                }
                version++
            }
        })
        apply(compound(edits))
    }

    fun removeNode(tile: Int) {
        val edits = ArrayList<BotNavEdit>()
        for (edge in nodes()[tile].orEmpty()) {
            edits.add(edgeRemoval(edge))
        }
        // The position is captured so undo reinserts the tile where it was.
        val pending = pendingNodes.indexOf(tile)
        if (pending >= 0) {
            edits.add(object : BotNavEdit {
                override fun undo() {
                    pendingNodes.add(pending, tile)
                    version++
                }

                override fun redo() {
                    pendingNodes.removeAt(pending)
                    version++
                }
            })
        }
        apply(compound(edits))
    }

    fun addPendingNode(tile: Int) {
        // Skips tiles that are already nodes, so the pending list gains no duplicates and no tile
        // that edges already use.
        if (isNode(tile)) return
        apply(object : BotNavEdit {
            override fun undo() {
                pendingNodes.remove(tile)
                version++
            }

            override fun redo() {
                pendingNodes.add(tile)
                version++
            }
        })
    }

    fun addArea(file: BotNavFile, state: BotNavAreaState): BotNavArea {
        val area = BotNavArea(file, state)
        apply(object : BotNavEdit {
            override fun undo() {
                file.areas.remove(area)
                touched(file)
            }

            override fun redo() {
                file.areas.add(area)
                touched(file)
            }
        })
        return area
    }

    fun changeArea(area: BotNavArea, after: BotNavAreaState) {
        val before = area.state
        val wasChanged = area.changed
        apply(object : BotNavEdit {
            override fun undo() {
                area.state = before
                area.changed = wasChanged
                touched(area.file)
            }

            override fun redo() {
                area.state = after
                area.changed = true
                touched(area.file)
            }
        })
    }

    fun removeArea(area: BotNavArea) {
        apply(object : BotNavEdit {
            override fun undo() {
                area.removed = false
                touched(area.file)
            }

            override fun redo() {
                area.removed = true
                touched(area.file)
            }
        })
    }

    /**
     * Undo walks the list backwards so each edit is reverted after the ones applied on top of it.
     */
    private fun compound(edits: List<BotNavEdit>) = object : BotNavEdit {
        override fun undo() {
            for (i in edits.indices.reversed()) {
                edits[i].undo()
            }
        }

        override fun redo() {
            for (edit in edits) {
                edit.redo()
            }
        }
    }

    companion object {
        /** A cap keeps a long session from holding every edit ever made. */
        const val UNDO_LIMIT = 100

        /** Marks a file boundary in a bundled dump of several files. */
        const val BUNDLE_SEPARATOR = "### "

        /**
         * Split a bundled dump back into (path, text) pairs, one per separator line.
         * Empty files are kept.
         */
        @JvmStatic
        fun splitBundle(text: String) = buildList {
            // Scans line by line; a separator at the start of a line closes the previous section
            // and opens a new one. Text before the first separator is dropped. For example "###
            // a\nx\n### b\n" yields (a, "x\n") and (b, "").
            var path: String? = null
            var start = 0
            var line = 0
            while (line < text.length) {
                var next = text.indexOf('\n', line)
                // next becomes the index just past the newline, or the text length on the last
                // line.
                next = if (next < 0) text.length else next + 1
                if (text.startsWith(BUNDLE_SEPARATOR, line)) {
                    if (path != null) {
                        add(path to text.substring(start, line))
                    }
                    // The path is the rest of the separator line, trimmed, which also removes its
                    // newline.
                    path = text.substring(line + BUNDLE_SEPARATOR.length, next).trim()
                    start = next
                }
                line = next
            }
            if (path != null) {
                // The last section runs to the end of the text.
                add(path to text.substring(start))
            }
        }
    }
}
