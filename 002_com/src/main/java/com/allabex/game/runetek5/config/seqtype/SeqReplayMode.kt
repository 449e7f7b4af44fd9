/*
 * Groups two integer mode codes as compile-time constants; one is unassigned.
 */
package com.allabex.game.runetek5.config.seqtype

object SeqReplayMode {
    const val STOP: Int = 0
    const val RESTART_LOOP: Int = 2
}
