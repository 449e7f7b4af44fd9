/*
 * Holds one shared integer field, hintHeadId, which starts at 0.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object Sprites {

    @OriginalMember(owner = "client!hl", name = "J", descriptor = "I")
    @JvmField
    var hintHeadId = 0
}
