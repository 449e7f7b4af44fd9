/*
 * Exposes one constant, 145, as a static field to Java and Kotlin callers.
 */
package com.allabex.game.runetek5.statics

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object ValidCharacterCount {
    @OriginalMember(owner = "client!cs", name = "b", descriptor = "I")
    @JvmField
    val VALID_CHARACTER_COUNT = 145
}
