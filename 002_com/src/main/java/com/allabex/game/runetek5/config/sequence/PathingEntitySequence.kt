package com.allabex.game.runetek5.config.sequence

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!qca")
class PathingEntitySequence {
    @JvmField
    @OriginalMember(owner = "client!qca", name = "a", descriptor = "I")
    var currentLoopCount = 0

    @JvmField
    @OriginalMember(owner = "client!qca", name = "d", descriptor = "I")
    var speed = 0

    @JvmField
    @OriginalMember(owner = "client!qca", name = "g", descriptor = "I")
    var currentFrameId = 0

    @JvmField
    @OriginalMember(owner = "client!qca", name = "j", descriptor = "I")
    var sequenceId = 0

    @JvmField
    @OriginalMember(owner = "client!qca", name = "k", descriptor = "I")
    var nextFrameId = 0

    @JvmField
    @OriginalMember(owner = "client!qca", name = "l", descriptor = "I")
    var currentFrameDuration = 0
}
