/*
 * A sub-interface bound to a player slot; executeTrigger reads PlayerUpdate.players at that index
 * and runs IFSUB_SETACTIVEPLAYER only for an occupied slot, returning whether it ran.
 */
package com.allabex.game.runetek5.trigger.rsinterface

import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.trigger.ClientTriggerType
import kotlin.jvm.JvmField

class IFSubActivePlayer(subInterfaceId: Int, overlay: Int, @JvmField val playerIndex: Int) : SubInterface(subInterfaceId, overlay) {

    override fun executeTrigger(): Boolean {
        val player = PlayerUpdate.players[playerIndex]
        if (player != null) {
            CS2Executor.executeIfTrigger(ClientTriggerType.IFSUB_SETACTIVEPLAYER, this.subInterfaceId, player, playerIndex)
            return true
        }
        // An empty slot leaves the trigger unrun, so the caller sees false.
        return false
    }
}
