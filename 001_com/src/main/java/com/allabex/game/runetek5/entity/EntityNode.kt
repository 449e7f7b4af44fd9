/*
 * Node for a circular doubly linked list; a non-null previous marks it as linked.
 */
package com.allabex.game.runetek5.entity

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

open class EntityNode {

    @JvmField var next: EntityNode? = null
    @JvmField var previous: EntityNode? = null

    companion object {
        @JvmStatic
        fun replace(dst: EntityNode, src: EntityNode) {
            if (dst.previous != null)
                dst.unlinkNode()

            dst.previous = src
            dst.next = src.next
            dst.previous!!.next = dst
            dst.next!!.previous = dst
        }
    }

    open fun unlinkNode() {
        if (this.previous != null) {
            previous!!.next = next
            next!!.previous = previous
            next = null
            previous = null
        }
    }
}
