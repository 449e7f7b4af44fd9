package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.entity.NPCEntity

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Turns hovered components and NPCs into mini-menu entries. The entries are built by the
 * functions of the same names beside [MiniMenu] (their click types are the ones
 * [MenuInteraction] handles); this object hands its callers on to them.
 */
object MiniMenuBuilder {
    @OriginalMember(owner = "client!cu", name = "x", descriptor = "Z")
    const val PREFIX_MINIMENU_OPS: Boolean = false

    /** The use-on target flags of the selected component (the file-level [USE_OPTIONS_FLAGS]). */
    @OriginalMember(owner = "client!oh", name = "c", descriptor = "I")
    var USE_OPTIONS_FLAGS: Int
        @JvmStatic get() = com.allabex.game.runetek5.client.menu.USE_OPTIONS_FLAGS
        @JvmStatic set(value) {
            com.allabex.game.runetek5.client.menu.USE_OPTIONS_FLAGS = value
        }

    @OriginalMember(owner = "client!ti", name = "a", descriptor = "(IILclient!at;B)V")
    @JvmStatic
    fun interfaceComponentHovered(
        @OriginalArg(0) relativeY: Int,
        @OriginalArg(1) relativeX: Int,
        @OriginalArg(2) component: Component?
    ) {
        com.allabex.game.runetek5.client.menu.interfaceComponentHovered(component!!)
    }

    @OriginalMember(owner = "client!fs", name = "a", descriptor = "([Ljava/lang/String;I)[Ljava/lang/String;")
    @JvmStatic
    fun prefixOpIndices(@OriginalArg(0) strings: Array<String?>?): Array<String> {
        // Always returns exactly five strings and reads strings[0] to [4]. A non-null input
        // shorter than five throws, and extra elements are ignored. For example, ["Take", null,
        // "Drop", null, null] gives ["0: Take", "1: ", "2: Drop", "3: ", "4: "].
        val extendedOps = Array(5) { _ -> "" }
        for (i in extendedOps.indices) {
            extendedOps[i] = i.toString() + ": "

            if (strings != null && strings[i] != null) {
                extendedOps[i] += strings[i]
            }
        }

        return extendedOps
    }

    @OriginalMember(owner = "client!em", name = "a", descriptor = "(ZZLclient!ff;)V")
    @JvmStatic
    fun npcHovered(
        @OriginalArg(0) differentLevel: Boolean,
        @OriginalArg(2) npcEntity: NPCEntity?
    ) {
        com.allabex.game.runetek5.client.menu.npcHovered(npcEntity!!, differentLevel)
    }
}
