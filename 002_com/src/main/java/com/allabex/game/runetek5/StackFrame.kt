/*
 * Groups a CS2Script with an int array, a string array and an integer pc, all public and mutable.
 * None of them is set by the class itself.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Script

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!qea")
class StackFrame {
    /**
     * Stays null until it is assigned, since the frame never allocates its own arrays.
     */
    @OriginalMember(owner = "client!qea", name = "a", descriptor = "[I")
    @JvmField
    var intVars: IntArray? = null

    @OriginalMember(owner = "client!qea", name = "f", descriptor = "[Ljava/lang/String;")
    @JvmField
    var stringVars: Array<String?>? = null

    @OriginalMember(owner = "client!qea", name = "g", descriptor = "Lclient!jk;")
    @JvmField
    var script: CS2Script? = null

    /**
     * Starts at -1 until a caller sets it.
     */
    @OriginalMember(owner = "client!qea", name = "j", descriptor = "I")
    @JvmField
    var pc = -1
}
