package com.allabex.game.runetek5.statics

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object OutPlayerIndexCount {
    /**
     * Starts at zero; nothing in this object bounds or resets it.
     */
    @OriginalMember(owner = "client!cha", name = "d", descriptor = "I")
    @JvmField
    var NUM_OUT_PLAYER_INDICES = 0
}
