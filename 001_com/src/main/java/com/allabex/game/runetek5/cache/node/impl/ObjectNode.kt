/*
 * Node wrapping one immutable, nullable reference of any type.
 */
package com.allabex.game.runetek5.cache.node.impl

import com.allabex.game.runetek5.cache.node.Node
import kotlin.jvm.JvmField

class ObjectNode(@JvmField val value: Any?) : Node<Any?>()
