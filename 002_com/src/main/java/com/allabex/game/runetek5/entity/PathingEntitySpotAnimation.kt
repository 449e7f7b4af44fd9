/*
 * Mutable state for one spot animation on an entity, covering which animation, its placement and
 * its frame progress; spotAnimationId, adjustmentType and nextFrameId start at -1, all other
 * fields at 0.
 */
package com.allabex.game.runetek5.entity

import kotlin.jvm.JvmField

class PathingEntitySpotAnimation {
    @JvmField
    var startCycle = 0

    @JvmField
    var height = 0

    @JvmField
    var rotation = 0

    @JvmField
    var currentFrameId = 0

    @JvmField
    var spotAnimationId = -1

    @JvmField
    var adjustmentType = -1

    @JvmField
    var currentFrameDuration = 0

    @JvmField
    var currentLoopCount = 0

    @JvmField
    var nextFrameId = -1

}
