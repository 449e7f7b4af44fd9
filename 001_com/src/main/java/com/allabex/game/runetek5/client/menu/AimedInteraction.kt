package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.client.input.mouse.MouseActionClient
import com.allabex.game.runetek5.client.input.mouse.MouseRecord

/**
 * Aimed interactions: a queued mouse event flagged as aimed is not handled as
 * a plain click; instead the menu row chosen by [select] is dispatched at the
 * event's position.
 */
object AimedInteraction {
    private val TAGS = "<[^>]*>".toRegex()

    /** Intercepts one queued mouse event if it is an aimed interaction,
     *  dispatching the selected row. Returns true if the event is consumed. */
    fun dispatch(
        record: MouseRecord?,
        entries: NodeCollection,
        interact: (MiniMenuEntry, Int, Int) -> Unit,
    ): Boolean {
        // Only client mouse actions can carry the aimed flag; any other record, including null, is
        // left for normal click handling.
        if (record !is MouseActionClient) {
            return false
        }

        if (!record.aimedInteraction) {
            return false
        }

        // The event is consumed even when no row qualifies, so an aimed event never falls through
        // to a plain click.
        select(entries)?.let { interact(it, record.getX(), record.getY()) }
        return true
    }

    /**
     * The row to use for the current aim, walking the entries from the tail.
     * The first world entry fixes the target; the first entry on that same
     * target with a usable type whose action (tags stripped) is not "Attack"
     * is returned. Null if there is none.
     */
    fun select(entries: NodeCollection): MiniMenuEntry? {
        var axis: MiniMenuEntry? = null
        // Walks backwards from the entry before the tail sentinel; an empty collection ends the
        // loop at once and yields null.
        var node: Node<*>? = entries.tail.previous
        while (node != null && node !== entries.tail) {
            val entry = node as MiniMenuEntry
            // Types at 2000 or above are the same action offset by 2000; for example 2004 is
            // treated as 4.
            val type = entry.clickType.let { if (it >= 2000) it - 2000 else it }
            if (worldKind(type) != 0) {
                if (axis == null) {
                    // The target is fixed by the first world entry seen from the tail, even if
                    // that entry is itself an Attack row or unusable.
                    axis = entry
                }
                if (sameTarget(axis, entry) && usable(type)) {
                    // "Attack" rows are skipped.
                    val name = TAGS.replace(entry.action, "").trim()
                    if (!name.equals("Attack", ignoreCase = true)) {
                        return entry
                    }
                }
            }
            node = entry.previous
        }
        return null
    }

    /** Same world kind, same entity and same params. */
    private fun sameTarget(a: MiniMenuEntry, b: MiniMenuEntry) =
        worldKind(normalize(a.clickType)) == worldKind(normalize(b.clickType)) &&
            a.entityUid == b.entityUid && a.param0 == b.param0 && a.param1 == b.param1

    /**
     * Same 2000 offset rule as in select, so a type and its offset form compare as the same world
     * kind.
     */
    private fun normalize(type: Int) = if (type >= 2000) type - 2000 else type

    /** Click types that may be dispatched by an aimed interaction. */
    private fun usable(rightClick: Int) =
        rightClick in 3..6 || rightClick == 1001 ||
            rightClick in 9..13 ||
            rightClick in 18..22

    /** Groups click types by the kind of target they act on; 0 for none. */
    private fun worldKind(rightClick: Int): Int = when {
        // Types 1001 to 1004 share a world kind with their ranges but only 1001 is usable, so 1002
        // to 1004 can fix the target without being returned.
        rightClick in 3..6 || rightClick == 1001 || rightClick == 1002 -> 1
        rightClick in 9..13 || rightClick == 1003 -> 2
        rightClick in 18..22 || rightClick == 1004 -> 3
        // Kind 4 is never usable, so it can only fix the target and select then returns no row for
        // it.
        rightClick in 44..53 -> 4
        else -> 0
    }
}
