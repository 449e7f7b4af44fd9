/*
 * Holds one shared 16-float array, enough for a single 4x4 matrix, allocated once.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object D3DEnvironmentMappedWaterMatrix {
    @OriginalMember(owner = "client!gg", name = "i", descriptor = "[F")
    @JvmField
    val MATRIX_BUFFER: FloatArray = FloatArray(16)
}
