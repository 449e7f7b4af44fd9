/*
 * A sub-interface whose trigger fires only while its ground item can be fetched: executeTrigger
 * asks the held GroundItemFetcher for the item and, if there is one, runs the
 * IF_SETACTIVEGROUNDITEM trigger on this sub-interface.
 */
package com.allabex.game.runetek5.trigger.rsinterface

import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.entity.grounditem.GroundItem
import com.allabex.game.runetek5.scene.GroundItemFetcher
import com.allabex.game.runetek5.trigger.ClientTriggerType
import kotlin.jvm.JvmField

class IFSubActiveGroundItem(interfaceId: Int, overlay: Int, @JvmField val grounditemFetcher: GroundItemFetcher) : SubInterface(interfaceId, overlay) {

    override fun executeTrigger(): Boolean {
        val groundItem: GroundItem? = grounditemFetcher.getGroundItem()
        if (groundItem != null) {
            CS2Executor.executeIfOnGitem(ClientTriggerType.IF_SETACTIVEGROUNDITEM, this.subInterfaceId, groundItem)
            return true
        }
        // When no item is found, nothing runs and false tells the caller the trigger did not fire.
        return false
    }
}
