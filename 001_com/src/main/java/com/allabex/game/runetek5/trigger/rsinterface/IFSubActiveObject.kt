/*
 * A sub-interface bound to a scene object position; executeTrigger runs IF_SETACTIVEOBJECT only
 * when IFSubObjectPosition finds an object at that spot whose id still matches, and returns
 * whether it ran.
 */
package com.allabex.game.runetek5.trigger.rsinterface

import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.trigger.ClientTriggerType
import kotlin.jvm.JvmField

class IFSubActiveObject(subInterfaceId: Int, overlay: Int, @JvmField val objectPosition: IFSubObjectPosition) : SubInterface(subInterfaceId, overlay) {

    override fun executeTrigger(): Boolean {
        // Null covers both an empty spot and a different object now standing there.
        val gameObject: GameObject? = objectPosition.getGameobjectVerifyId()
        if (gameObject != null) {
            CS2Executor.ifObjectTrigger(ClientTriggerType.IF_SETACTIVEOBJECT, this.subInterfaceId, gameObject)
            return true
        }
        return false
    }
}
