/*
 * Holds one mutable global Int, starting at zero, exposed as a static field.
 */
package com.allabex.game.runetek5.statics

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object SceneProjectionCenterY {
    @OriginalMember(owner = "client!fm", name = "g", descriptor = "I")
    @JvmField
    var projectionCenterY = 0
}
