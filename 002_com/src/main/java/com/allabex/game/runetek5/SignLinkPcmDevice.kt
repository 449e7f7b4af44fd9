/*
 * Holds one shared PcmDevice slot, which stays null until it is assigned.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object SignLinkPcmDevice {

    @OriginalMember(owner = "client!qn", name = "G", descriptor = "Lclient!ee;")
    @JvmField
    var pcmDevice: PcmDevice? = null
}
