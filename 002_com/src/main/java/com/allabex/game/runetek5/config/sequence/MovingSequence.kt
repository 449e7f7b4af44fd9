package com.allabex.game.runetek5.config.sequence

import kotlin.jvm.JvmField

/**
 * Frame ids start at 0, with -1 as the initial sequence id and next frame id.
 */
class MovingSequence {
    @JvmField
    var hasType: Boolean = false
    @JvmField
    var sequenceId: Int = -1
    @JvmField
    var currentFrameDuration: Int = 0
    @JvmField
    var currentFrameId: Int = 0
    @JvmField
    var nextFrameId: Int = -1
}
