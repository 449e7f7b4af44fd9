/*
 * Cacheable base pairing an item renderer with a size. Subclasses decide whether the native sprite
 * is held softly, which is why createNativeSprite may return null.
 */
package com.allabex.game.runetek5.cache.node.impl

import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.graphics.sprite.IItemRenderer
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import kotlin.jvm.JvmField

abstract class SpriteRenderNode(@JvmField val itemRenderer: IItemRenderer, @JvmField val size: Int) : CacheableNode() {
    abstract fun hasSoftReference(): Boolean
    abstract fun createNativeSprite(): NativeSprite?
}
