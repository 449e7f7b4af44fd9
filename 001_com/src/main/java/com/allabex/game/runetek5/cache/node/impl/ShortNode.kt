/*
 * Node holding one immutable Short, assigned once in its initializer.
 */
package com.allabex.game.runetek5.cache.node.impl

import com.allabex.game.runetek5.cache.node.Node
import kotlin.jvm.JvmField

class ShortNode(shortValue: Short) : Node<Any?>() {
    @JvmField
    val value: Short

    init {
        value = shortValue
    }
}
