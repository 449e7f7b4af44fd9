package com.allabex.game.runetek5.config.rsinterface

import com.allabex.game.runetek5.cache.node.Node

/**
 * Links a child interface to its parent through the node list.
 */
open class SubInterface(
    @JvmField val subInterfaceId: Int,
    @JvmField val overlay: Int
) : Node<Any>() {

    /**
     * Subclasses override to veto the trigger; by default it always proceeds.
     */
    open fun executeTrigger() = true
}
