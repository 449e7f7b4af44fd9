/*
 * Holds a single global boolean switch, clipComponents, which starts false.
 */
package com.allabex.game.runetek5

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

object ClipComponentsDebug {
    @OriginalMember(owner = "client!fea", name = "Z", descriptor = "Z")
    @JvmField
    var clipComponents: Boolean = false
}
