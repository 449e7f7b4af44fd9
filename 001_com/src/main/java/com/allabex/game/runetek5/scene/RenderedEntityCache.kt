/*
 * Reuses RenderedEntity objects: generate pops a pooled instance or builds one, clear drops its
 * entity and returns it to the pool, and reset swaps in an empty pool.
 */
package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.entity.RenderedEntity
import java.util.Stack
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Pool of reusable [RenderedEntity] instances.
 */
object RenderedEntityCache {

    @JvmField
    var stack: Stack<RenderedEntity> = Stack()

    @JvmStatic
    fun generate(interactive: Boolean): RenderedEntity {
        synchronized(stack) {
            val result =
                if (stack.isEmpty()) {
                    RenderedEntity()
                } else {
                    stack.pop()
                }
            // Set on every handout, since clear leaves a pooled instance's previous flag in place.
            result.interactive = interactive
            return result
        }
    }

    @JvmStatic
    fun clear(interaction: RenderedEntity) {
        interaction.entity = null
        synchronized(stack) {
            // The pool stops growing at 200; instances released beyond that are not kept.
            if (stack.size < 200) {
                stack.push(interaction)
            }
        }
    }

    @JvmStatic
    fun reset() {
        synchronized(stack) {
            stack = Stack()
        }
    }
}
