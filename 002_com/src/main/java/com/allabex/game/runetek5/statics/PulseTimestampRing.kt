/*
 * Shares 32 timestamps and an index into them; nothing here keeps the index within 0 to 31.
 */
package com.allabex.game.runetek5.statics

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object PulseTimestampRing {
    @OriginalMember(owner = "client!dr", name = "h", descriptor = "[J")
    @JvmField
    val PULSE_TIMES = LongArray(32)

    @OriginalMember(owner = "client!tda", name = "e", descriptor = "I")
    @JvmField
    var pulseTimesIndex = 0
}
