package com.allabex.game.runetek5.config.rsinterface

import com.allabex.game.runetek5.cache.node.Node

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The events a component (or one slot of it) accepts, as set by its definition or by the server,
 * and the interface a use option targets.
 *
 * [settingsHash] bits: 0 the continue option, 1..10 the ten ops, 11..16 what a use option may
 * target, 17 dragging, 18..20 the drag depth, 21 being a target of use, 22 ignoring depth when
 * dragged over.
 */
class IFEvents(@JvmField val settingsHash: Int, @JvmField val interfaceId: Int) : Node<Any>() {
    /**
     * Whether op [index] (0-based) may be clicked.
     */
    fun isOpEnabled(index: Int): Boolean = settingsHash shr index + 1 and 1 != 0

    /**
     * Op 0 is bit 1 because bit 0 holds the continue option; op 9 is bit 10.
     */
    fun clickOptionEnabled(index: Int): Boolean = isOpEnabled(index)

    fun continueOptionEnabled(): Boolean = settingsHash and 1 != 0

    val useOptionFlags: Int
        @JvmName("useOptionFlagsValue") get() = getUseOptionFlags(settingsHash)

    fun getUseOptionFlags(): Int = useOptionFlags

    fun dragEnabled(): Boolean = settingsHash shr 17 and 1 != 0

    /**
     * Three bits, so the depth is 0..7.
     */
    val dragDepth: Int
        get() = settingsHash shr 18 and 7

    val isTargetableByUse: Boolean
        get() = settingsHash shr 21 and 1 != 0

    fun ignoresDepthFlags(): Boolean = settingsHash shr 22 and 1 != 0

    companion object {
        /**
         * Six bits from bit 11, so 0..63: a hash of 0x1800 gives 3.
         */
        @JvmStatic
        fun getUseOptionFlags(settingsHash: Int): Int = settingsHash shr 11 and 63
    }
}
