/*
 * Cache node carrying one ground item's fixed id and changeable stack amount.
 */
package com.allabex.game.runetek5.entity.grounditem

import com.allabex.game.runetek5.cache.node.Node

class GroundItemNode(@JvmField val id: Int, @JvmField var amount: Int) : Node<Any>()
