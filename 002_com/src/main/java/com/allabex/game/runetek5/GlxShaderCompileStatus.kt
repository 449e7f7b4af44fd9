/*
 * Holds one shared two-slot int array whose reference is fixed but whose contents any caller may
 * write.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

public object GlxShaderCompileStatus {
    @JvmField
    @OriginalMember(owner = "client!gd", name = "J", descriptor = "[I")
    public val SHADER_PARAMS: IntArray = IntArray(2)
}
