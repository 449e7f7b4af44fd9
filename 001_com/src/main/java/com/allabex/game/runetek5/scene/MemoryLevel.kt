package com.allabex.game.runetek5.scene

/**
 * How badly memory is needed back.
 */
enum class MemoryLevel {
    /** No real pressure. */
    NORMAL,

    /** Memory should be given back. */
    ELEVATED,

    /** Release as much as possible. */
    CRITICAL,
}
