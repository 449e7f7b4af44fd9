package com.allabex.game.runetek5.sound.combat

import kotlin.jvm.JvmField

/**
 * The takes loaded for one [set]. [names] and [buffers] line up by position; a position is
 * not the take number on disk, so anything that logs or marks a take asks [names].
 */
class PowerTakes(
    @JvmField val set: String,
    @JvmField val names: List<String>,
    /** Sink buffers, one per entry in [names]. */
    @JvmField val buffers: List<Any>,
) {
    /**
     * The count of buffers, which is also the count of names.
     */
    val size get() = buffers.size
}
