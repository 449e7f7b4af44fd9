package com.allabex.game.runetek5.config.rsinterface.cs2

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * A global buffer containing the results of a client-script search query.
 */
object CS2QueryResults {
    /**
     * The ids matching the last query, or null if the last query failed (matched too many objs).
     */
    @JvmField
    var ids: ShortArray? = null

    /**
     * The number of [ids] matching the last query.
     */
    @JvmField
    var count = 0

    /**
     * Cursor used to track iteration over successive results via [next] and [hasNext].
     */
    @JvmField
    var cursor = 0

    /**
     * Clears the results buffer.
     */
    @JvmStatic
    fun clear() {
        // count -1 is the same marker used when a query overflows its cap.
        ids = null
        count = -1
        cursor = 0
    }

    /**
     * Publishes [results] into the results buffer, resetting [cursor] to 0.
     */
    @JvmStatic
    fun publish(results: ShortArray?, matchCount: Int) {
        ids = results
        count = matchCount
        cursor = 0
    }

    /**
     * Returns `true` if there is at least one more unread result in the buffer.
     */
    @JvmStatic
    fun hasNext(): Boolean {
        // A cleared or overflowed buffer has null ids and count -1, so this is false in both
        // cases.
        return ids != null && cursor < count
    }

    /**
     * Returns the next unread result id, advancing the cursor.
     */
    @JvmStatic
    fun next(): Int {
        // Does no bounds check of its own; call only after hasNext returns true.
        return ids!![cursor++].toInt() and 0xFFFF
    }
}
