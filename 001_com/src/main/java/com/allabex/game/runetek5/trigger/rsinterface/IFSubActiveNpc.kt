/*
 * A sub-interface bound to an NPC index; executeTrigger looks the index up in Client.NPC_MAP and,
 * when an entry exists, runs the IFSUB_SETACTIVENPC trigger with that NPC and its index.
 */
package com.allabex.game.runetek5.trigger.rsinterface

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.trigger.ClientTriggerType
import kotlin.jvm.JvmField

class IFSubActiveNpc(subInterfaceId: Int, overlay: Int, @JvmField val npcIndex: Int) : SubInterface(subInterfaceId, overlay) {
    override fun executeTrigger(): Boolean {
        // The map is keyed by Long, hence the widened index; the node's value is cast to
        // PathingEntity below, which throws if it holds another type.
        val objectNode = Client.NPC_MAP.get(npcIndex.toLong()) as ObjectNode?
        if (objectNode != null) {
            CS2Executor.executeIfTrigger(ClientTriggerType.IFSUB_SETACTIVENPC, this.subInterfaceId, objectNode.value as PathingEntity, npcIndex)
            return true
        }
        return false
    }
}
