package com.allabex.game.runetek5.plugin.api

/**
 * per-slot accessors for one chat message; [id] is the id used by add/set/removeChatLine.
 */
interface ChatLineView {
    /**
     * Use this id rather than the list index when editing, since removing a line can shift the
     * indices.
     */
    fun id(): Int

    /** vanilla chat type code; one of ChatType. */
    fun type(): Int

    fun name(): String?

    fun message(): String?

    fun clan(): String?
}
