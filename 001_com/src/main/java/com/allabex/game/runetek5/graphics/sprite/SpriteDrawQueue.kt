/*
 * Keeps a size-budgeted cache of native sprites keyed by item renderer, with a queue that sets the
 * eviction order. Each entry is a render node held both in spriteRenderNodes, a hash map keyed by
 * the renderer's uid, and in spriteDrawQueue. insert spends one unit of currentCapacity and evicts
 * the node returned by first() until the budget is no longer negative, and every drop adds the
 * dropped node's size back. getNativeSprite queues a node again on each hit and resets its age.
 * processCycle ages direct nodes and swaps idle ones for referenced nodes, dropping referenced
 * nodes whose sprite can no longer be created.
 */
package com.allabex.game.runetek5.graphics.sprite

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Queue
import com.allabex.game.runetek5.cache.node.impl.DirectSpriteRenderNode
import com.allabex.game.runetek5.cache.node.impl.ReferencedSpriteRenderNode
import com.allabex.game.runetek5.cache.node.impl.SpriteRenderNode
import com.allabex.game.runetek5.cache.node.lru.CacheableNode

import kotlin.jvm.JvmField

class SpriteDrawQueue {

    @JvmField
    val spriteDrawQueue = Queue<SpriteRenderNode>()

    @JvmField
    val spriteRenderNodes: IterableNodeMap<SpriteRenderNode>

    @JvmField
    val maxCapacity: Int

    /**
     * Remaining budget: it starts at maxCapacity, goes down by one per insert and goes up by a
     * node's size whenever a node is dropped.
     */
    @JvmField
    var currentCapacity: Int

    init {
        maxCapacity = 250
        currentCapacity = maxCapacity
        // Largest power of two whose double is still below the capacity
        var capacity = 1
        while (capacity + capacity < maxCapacity) {
            capacity += capacity
        }
        // With maxCapacity 250 the loop runs 1, 2, 4 … 128 and stops there because 256 is not
        // below 250, so the map gets 128 buckets.
        spriteRenderNodes = IterableNodeMap(capacity)
    }

    fun getMaxCapacity(): Int {
        return maxCapacity
    }

    /**
     * The uid bucket can hold nodes for other renderers, so each one is checked with matches, and
     * only the first match is dropped.
     */
    fun discard(itemRenderer: IItemRenderer) {
        var renderer = spriteRenderNodes.get(itemRenderer.uid)
        while (renderer != null) {
            if (renderer.itemRenderer.matches(itemRenderer)) {
                discardNode(renderer)
                break
            }
            renderer = spriteRenderNodes.nextInBucket()
        }
    }

    /**
     * Null is ignored, and the freed size goes back to the budget.
     */
    fun discardNode(renderNode: SpriteRenderNode?) {
        if (renderNode != null) {
            renderNode.unlink()
            renderNode.unlinkSub()
            currentCapacity += renderNode.size
        }
    }

    fun insert(nativeSprite: NativeSprite, renderer: IItemRenderer) {
        if (maxCapacity < 1) {
            throw IllegalStateException()
        } else {
            // Dropping an existing entry for the same renderer first returns its size, so
            // inserting it again does not charge the budget twice.
            discard(renderer)
            currentCapacity--
            while (currentCapacity < 0) {
                val renderNode = spriteDrawQueue.first() as SpriteRenderNode
                discardNode(renderNode)
            }
            val directRenderNode = DirectSpriteRenderNode(renderer, nativeSprite, 1)
            spriteRenderNodes.put(directRenderNode, renderer.uid)
            spriteDrawQueue.insert(directRenderNode)
            // indexReference counts idle cycles, and processCycle compares it against 5.
            directRenderNode.indexReference = 0L
        }
    }

    fun reset() {
        spriteDrawQueue.reset()
        spriteRenderNodes.clear()
        currentCapacity = maxCapacity
    }

    /**
     * Walks the queue once. A node whose hasSoftReference is true and whose sprite can no longer
     * be created is dropped and its size returned. Other such nodes are left as they are.
     */
    fun processCycle() {
        var spriteRenderNode = spriteDrawQueue.next as SpriteRenderNode?
        while (spriteRenderNode != null) {
            val nativeSprite = spriteRenderNode.createNativeSprite()
            if (spriteRenderNode.hasSoftReference()) {
                if (nativeSprite == null) {
                    spriteRenderNode.unlink()
                    spriteRenderNode.unlinkSub()
                    currentCapacity += spriteRenderNode.size
                }
            } else {
                // Direct nodes left unused for more than five cycles are swapped for referenced nodes
                val node: SpriteRenderNode = spriteRenderNode
                node.indexReference += 1L
                // Example: a direct node with no hit in getNativeSprite reaches 6 on its sixth
                // cycle and is replaced, as long as its sprite still exists. The new node keeps
                // the same size and map key, so the budget does not change.
                if (node.indexReference > 5L && nativeSprite != null) {
                    val referencedRenderNode = ReferencedSpriteRenderNode(spriteRenderNode.itemRenderer, nativeSprite, spriteRenderNode.size)
                    spriteRenderNodes.put(referencedRenderNode, spriteRenderNode.pointer)
                    CacheableNode.rebuild(referencedRenderNode, spriteRenderNode)
                    spriteRenderNode.unlink()
                    spriteRenderNode.unlinkSub()
                }
            }
            spriteRenderNode = spriteDrawQueue.directNext as SpriteRenderNode?
        }
    }

    fun getCurrentCapacity(): Int {
        return currentCapacity
    }

    /**
     * Drops every queued node whose hasSoftReference is true and refunds its size, while direct
     * nodes stay.
     */
    fun remove() {
        var renderNode = spriteDrawQueue.next as SpriteRenderNode?
        while (renderNode != null) {
            if (renderNode.hasSoftReference()) {
                renderNode.unlink()
                renderNode.unlinkSub()
                currentCapacity += renderNode.size
            }
            renderNode = spriteDrawQueue.directNext as SpriteRenderNode?
        }
    }

    /**
     * On a hit with a live sprite, a referenced node is promoted to a new direct node of the same
     * size under the same key. Either way the node is queued again with age 0. A matching node
     * whose sprite is gone is dropped and the scan goes on, so null means there is no live match.
     */
    fun getNativeSprite(renderer: IItemRenderer): NativeSprite? {
        var nativeSpriteNode = spriteRenderNodes.get(renderer.uid)
        while (nativeSpriteNode != null) {
            if (nativeSpriteNode.itemRenderer.matches(renderer)) {
                val nativeSprite = nativeSpriteNode.createNativeSprite()
                if (nativeSprite != null) {
                    if (nativeSpriteNode.hasSoftReference()) {
                        val directRenderNode = DirectSpriteRenderNode(renderer, nativeSprite, nativeSpriteNode.size)
                        spriteRenderNodes.put(directRenderNode, nativeSpriteNode.pointer)
                        spriteDrawQueue.insert(directRenderNode)
                        directRenderNode.indexReference = 0L
                        nativeSpriteNode.unlink()
                        nativeSpriteNode.unlinkSub()
                    } else {
                        spriteDrawQueue.insert(nativeSpriteNode)
                        nativeSpriteNode.indexReference = 0L
                    }
                    return nativeSprite
                }
                nativeSpriteNode.unlink()
                nativeSpriteNode.unlinkSub()
                currentCapacity += nativeSpriteNode.size
            }
            nativeSpriteNode = spriteRenderNodes.nextInBucket()
        }
        return null
    }

}
