package com.allabex.game.runetek5.entity.grounditem

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.client.Client

import kotlin.jvm.JvmField

/**
 * One wrapper exists per tile and is keyed in Client.GROUND_ITEMS by the uid plane<<28 | y<<14 |
 * x.
 */
class GroundItemWrapper : Node<Any>() {
    /**
     * The collection of [GroundItemNode]s published on this [GroundItemWrapper]
     *
     * This is indexed by nothing, list that is iterator'd
     */
	@JvmField()
    val groundItems: NodeCollection = NodeCollection()

    companion object {
        /** The piles, under the name plugins and the bot read them by (ObjStack.GROUND_ITEMS). */
        @JvmField val GROUND_ITEMS: IterableNodeMap<Node<*>> = Client.GROUND_ITEMS
    }
}
