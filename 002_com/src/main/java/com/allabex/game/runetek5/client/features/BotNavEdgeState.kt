package com.allabex.game.runetek5.client.features

import kotlin.math.abs

/**
 * The data of one edge, parsed once.
 *
 * Every field beyond from/to/cost/actions/requires is kept unmodelled in [extra].
 */
class BotNavEdgeState(
    @JvmField val from: Int,
    @JvmField val to: Int,
    /** Zero or less means not set. */
    @JvmField val cost: Int,
    /** `null` or empty is a plain walk. */
    @JvmField val actions: TomlArray?,
    @JvmField val requires: TomlArray?,
    /** The edge's trailing `#` comment. */
    @JvmField val comment: String?,
    /** Keys not modelled above, kept so they are written back. */
    @JvmField val extra: LinkedHashMap<String, TomlValue>,
) {
    /** No actions is a plain walk. */
    fun isWalk(): Boolean = actions.let { it == null || it.items.isEmpty() }

    /**
     * The edge's weight: the stored cost, or for a walk without a cost the Manhattan distance
     * between its ends.
     */
    fun weight(): Int =
        if (cost > 0 || !isWalk()) {
            // Non-walk edges return their cost as stored, even when zero or negative.
            cost
        } else {
            // A walk without a cost from (0,0) to (3,4) weighs 3 + 4 = 7.
            val dx = abs(BotNavTile.x(from) - BotNavTile.x(to))
            val dy = abs(BotNavTile.y(from) - BotNavTile.y(to))
            dx + dy
        }

    fun with(
        from: Int = this.from,
        to: Int = this.to,
        cost: Int = this.cost,
        actions: TomlArray? = this.actions,
        requires: TomlArray? = this.requires,
        comment: String? = this.comment,
    ): BotNavEdgeState = BotNavEdgeState(from, to, cost, actions, requires, comment, extra)

    fun table(): TomlTable {
        val entries = LinkedHashMap<String, TomlValue>()
        entries["from"] = BotNavTile.table(from)
        entries["to"] = BotNavTile.table(to)
        // Unset costs and empty arrays are left out, so writing back does not add keys the file
        // lacked.
        if (cost > 0) entries["cost"] = TomlInt(cost.toLong())
        if (!actions.let { it == null || it.items.isEmpty() }) entries["actions"] = actions!!
        if (!requires.let { it == null || it.items.isEmpty() }) entries["requires"] = requires!!
        // Extra keys follow the modelled ones; since of keeps modelled names out of extra, none is
        // overwritten.
        entries.putAll(extra)
        return TomlTable(entries)
    }

    /**
     * The edge as one inline table followed by a comma and, if there is one, its comment.
     */
    fun line(): String {
        val out = StringBuilder()
        table().format(out)
        out.append(',')
        if (!comment.isNullOrEmpty()) out.append(" # ").append(comment)
        return out.toString()
    }

    companion object {
        /**
         * Builds the state from an edge table; throws if `from` or `to` is missing.
         */
        @JvmStatic
        fun of(table: TomlTable, comment: String?): BotNavEdgeState {
            val from = BotNavTile.of(table.table("from"))
                ?: throw TomlException("an edge needs from = { x, y }")
            val to = BotNavTile.of(table.table("to"))
                ?: throw TomlException("an edge needs to = { x, y }")
            // Modelled keys stay out of the pass-through - they would be written twice.
            val extra = LinkedHashMap<String, TomlValue>()
            for ((key, value) in table.entries) {
                if (key != "from" && key != "to" && key != "cost" && key != "actions" && key != "requires") extra[key] = value
            }
            return BotNavEdgeState(
                from, to,
                (table.int("cost") ?: 0L).toInt(),
                table.array("actions"), table.array("requires"), comment,
                extra,
            )
        }
    }
}
