/*
 * Holds one shared mutable integer, sunPositionZ, which starts at -50.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object SunPositionZ {

    @OriginalMember(owner = "client!qv", name = "c", descriptor = "I")
    @JvmField
    var sunPositionZ = -50
}
