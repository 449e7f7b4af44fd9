package com.allabex.game.runetek5.sound.pridalix

/**
 * How a [MonoSterioAudioCache] lets go of blocks: TIMED drops those unused for [lifetimeMillis].
 */
enum class MonoSterioCacheType(@JvmField val lifetimeMillis: Long) {
    /**
     * Blocks stored more than 5000 ms ago are dropped at the next put.
     */
    TIMED(5000L),
}
