/*
 * Node wrapping a single mutable Long, stored in bitpacked exactly as given.
 */
package com.allabex.game.runetek5.cache.node.impl

import com.allabex.game.runetek5.cache.node.Node
import kotlin.jvm.JvmField

class LongNode(value: Long) : Node<Any?>() {
    @JvmField
    var bitpacked = value
}
