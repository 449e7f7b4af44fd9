/*
 * Holds four global network byte counters, each starting at zero, two running totals and two
 * per-second rates.
 */
package com.allabex.game.runetek5.statics

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object OutboundByteCounter {
    @OriginalMember(owner = "client!lb", name = "b", descriptor = "I")
    @JvmField
    var bytesWritten = 0

    @OriginalMember(owner = "client!bw", name = "w", descriptor = "I")
    @JvmField
    var outboundBytesPerSecond = 0

    @OriginalMember(owner = "client!ui", name = "i", descriptor = "I")
    @JvmField
    var inboundBytesPerSecond = 0

    @OriginalMember(owner = "client!am", name = "c", descriptor = "I")
    @JvmField
    var bytesRead = 0
}
