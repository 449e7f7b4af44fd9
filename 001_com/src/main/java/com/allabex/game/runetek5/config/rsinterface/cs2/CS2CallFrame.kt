package com.allabex.game.runetek5.config.rsinterface.cs2

import kotlin.jvm.JvmField

/**
 * Holds the caller's state while a called script runs, so the caller can resume with its own
 * locals and position once the callee returns.
 */
class CS2CallFrame {
    /**
     * Saved local strings from the caller script.
     */
    @JvmField
    var savedStringLocals: Array<Any?>? = null

    /**
     * Saved local integers from the caller script.
     */
    @JvmField
    var savedIntLocals: IntArray? = null

    /**
     * Saved local longs from the caller script.
     */
    @JvmField
    var savedLongLocals: LongArray? = null

    /**
     * Reference to the caller script.
     */
    @JvmField
    var savedScript: CS2Script? = null

    /**
     * Program counter in the caller script to resume at.
     */
    @JvmField
    var savedInstrPtr = -1
}
