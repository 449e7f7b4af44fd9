/*
 * Sprite render node that keeps its native sprite only through a soft reference, so the garbage
 * collector may reclaim it when memory runs low.
 */
package com.allabex.game.runetek5.cache.node.impl

import com.allabex.game.runetek5.graphics.sprite.IItemRenderer
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import java.lang.ref.SoftReference
import kotlin.jvm.JvmField

class ReferencedSpriteRenderNode(itemRenderer: IItemRenderer, nativeSprite: NativeSprite, size: Int) : SpriteRenderNode(itemRenderer, size) {
    @JvmField
    val nativeSpriteRef = SoftReference(nativeSprite)
    override fun hasSoftReference(): Boolean {
        return true
    }

    override fun createNativeSprite(): NativeSprite? {
        // Returns null once the collector has cleared the reference.
        return nativeSpriteRef.get()
    }
}
