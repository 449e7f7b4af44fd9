/*
 * Groups a folder's sound buffers with their names; size counts the buffers only.
 */
package com.allabex.game.runetek5.sound.footsteps

import kotlin.jvm.JvmField

/** A folder's named sound buffers. */
class Bank(
    @JvmField val folder: String,
    @JvmField val names: List<String>,
    @JvmField val buffers: List<Any>,
) {
    val size: Int get() = buffers.size
}
