package com.allabex.game.runetek5.client.features

/** One nav-data file: its entries, and how they render back out. */
class BotNavFile(@JvmField val path: String, @JvmField val text: String) {
    @JvmField val isEdges: Boolean = path.endsWith(EDGES_SUFFIX)
    @JvmField val edges = ArrayList<BotNavEdge>()
    @JvmField val areas = ArrayList<BotNavArea>()

    /** Where brand-new edge entries are inserted. */
    private var insertAt: Int = text.length

    @JvmField var dirty: Boolean = false
    @JvmField var fromWorkingCopy: Boolean = false

    init {
        if (isEdges) {
            val parsed = BotNavToml.parseEdges(text)
            insertAt = parsed.insertAt
            for (src in parsed.edges) edges.add(BotNavEdge(this, BotNavEdgeState.of(src.table, src.comment)).also { e -> e.source = src })
        } else {
            for (src in BotNavToml.parseAreas(text)) areas.add(BotNavArea(this, BotNavAreaState(src.name, src.table)).also { a -> a.source = src })
        }
    }

    /**
     * The file, re-serialised. Parsed entries are touched only where they changed: an untouched
     * entry's text survives verbatim, and a changed one is re-emitted in our canonical form.
     * Brand-new entries are added without disturbing anything else.
     */
    fun render(): String = if (isEdges) renderEdges() else renderAreas()

    private fun renderEdges(): String {
        val out = StringBuilder()
        var cursor = 0
        var last: BotNavEdge? = null
        // The last surviving edge is the one that may stay without a trailing comma; removed
        // entries are skipped so a deleted tail entry doesn't leave the new last one comma-less.
        for (e in edges) if (!e.removed) last = e
        val anyNew = edges.any { !it.removed && it.source == null }
        for (e in edges) {
            val src = e.source ?: continue
            // Copies the gap between parsed entries, so comments and blank lines around entries
            // survive even when an entry is removed or rewritten.
            out.append(text, cursor, src.regionStart)
            cursor = src.regionEnd
            // A trailing comma goes onto any entry before the last — and, once we append a new
            // entry, onto the old last too.
            appendEdge(out, e, src, needsComma = !src.comma && (e !== last || anyNew))
        }
        // Text up to insertAt comes before the new entries, and the rest of the file after them,
        // so new edges land inside the parsed list rather than past its closing text.
        out.append(text, cursor, insertAt)
        // New entries start on a fresh line.
        if (anyNew && insertAt > 0 && text[insertAt - 1] != '\n') out.append('\n')
        for (e in edges) if (e.source == null && !e.removed) out.append(INDENT).append(e.state.line()).append('\n')
        out.append(text, insertAt, text.length)
        return out.toString()
    }

    private fun appendEdge(out: StringBuilder, e: BotNavEdge, src: BotNavToml.EdgeSource, needsComma: Boolean) {
        when {
            // Removed: never emit it back out.
            e.removed -> {}
            // A surviving untouched entry is copied verbatim.
            !e.changed && !needsComma -> out.append(text, src.regionStart, src.regionEnd)
            // Re-emitted in our canonical form.
            else -> out.append(INDENT).append(e.state.line()).append('\n')
        }
    }

    private fun renderAreas(): String {
        val out = StringBuilder()
        var cursor = 0
        for (a in areas) {
            val src = a.source ?: continue
            out.append(text, cursor, src.regionStart)
            cursor = src.regionEnd
            if (!a.removed) out.append(if (a.changed) a.state.text() else text.substring(src.regionStart, src.regionEnd))
        }
        out.append(text, cursor, text.length)
        for (a in areas) if (a.source == null && !a.removed) {
            // New areas are kept one blank line apart: a text ending in "\n" gets one more, one
            // ending in neither gets two, and an empty output gets none.
            if (out.isNotEmpty() && !out.endsWith("\n\n")) out.append(if (out.endsWith("\n")) "\n" else "\n\n")
            out.append(a.state.text())
        }
        return out.toString()
    }

    /** Just the changed/added entries, rendered. */
    fun changedText(): String = buildString {
        // A brand-new entry counts as changed here even when its changed flag is unset.
        for (e in edges) if ((e.changed || e.source == null) && !e.removed) append(INDENT).append(e.state.line()).append('\n')
        for (a in areas) if ((a.changed || a.source == null) && !a.removed) append(a.state.text()).append('\n')
    }

    companion object {
        const val EDGES_SUFFIX = ".nav-edges.toml"
        const val AREAS_SUFFIX = ".areas.toml"
        const val INDENT = "    "
    }
}
