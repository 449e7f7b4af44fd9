/*
 * Records a username and an action type as an EntityNode, together with the creation time in whole
 * seconds, which is Utils.time() divided by 1000 and truncated to Int.
 */
package com.allabex.game.runetek5.client.login

import com.allabex.game.runetek5.entity.EntityNode
import com.allabex.game.runetek5.utils.Utils

import kotlin.jvm.JvmField

class LoginStateUpdate(
    username: String,
    actionType: Int
) : EntityNode() {
    @JvmField val time: Int

    @JvmField val actionType: Int

    @JvmField val username: String

    init {
        this.time = (Utils.time() / 1000L).toInt()
        this.username = username
        this.actionType = actionType
    }
}
