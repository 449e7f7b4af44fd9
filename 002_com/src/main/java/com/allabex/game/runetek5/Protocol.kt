/*
 * Holds two shared values: a fixed array of nine ints and a mutable boolean flag that starts
 * false.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object Protocol {
    @JvmField
    @OriginalMember(owner = "client!jc", name = "t", descriptor = "[I")
    val removedIds: IntArray = intArrayOf(19, 55, 38, 155, 255, 110, 137, 205, 76)

    @JvmField
    @OriginalMember(owner = "client!mba", name = "H", descriptor = "Z")
    var originPending: Boolean = false
}
