package com.allabex.game.runetek5.config.sequence

import com.allabex.game.runetek5.config.Identifiable

import kotlin.jvm.JvmField

/**
 * How fast an entity moves along its path in one step. [id] is the value sent for it: 0 half
 * walk, 1 walk, 2 run; -1, stationary, means no speed was given. The entries are in the order the
 * per-type animation ids are sent.
 */
enum class MovementType(@JvmField val id: Byte) : Identifiable {
    /**
     * -1 fits the Byte id, and value widens it, so STATIONARY reports -1.
     */
    STATIONARY(-1),
    HALF_WALK(0),
    WALKING(1),
    RUNNING(2);

    override val value: Int
        get() = id.toInt()
}
