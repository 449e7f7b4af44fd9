/*
 * Wraps one NPC entity so it can be held wherever a Node is expected; the reference is fixed at
 * construction and may be null.
 */
package com.allabex.game.runetek5.entity

import com.allabex.game.runetek5.cache.node.Node
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!lo")
class NPCEntityNode @OriginalMember(owner = "client!lo", name = "<init>", descriptor = "(Lclient!ff;)V") constructor(@OriginalArg(0) npcEntity: NPCEntity?) : Node<Any>() {
    @OriginalMember(owner = "client!lo", name = "q", descriptor = "Lclient!ff;")
    @JvmField
    val npc: NPCEntity? = npcEntity
}
