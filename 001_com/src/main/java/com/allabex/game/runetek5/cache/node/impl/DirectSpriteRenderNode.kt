/*
 * Sprite render node that holds its native sprite by a strong reference, so createNativeSprite
 * hands back the same instance on every call.
 */
package com.allabex.game.runetek5.cache.node.impl

import com.allabex.game.runetek5.graphics.sprite.IItemRenderer
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import kotlin.jvm.JvmField

class DirectSpriteRenderNode(itemRenderer: IItemRenderer, @JvmField val nativeSprite: NativeSprite, size: Int) : SpriteRenderNode(itemRenderer, size) {
    /**
     * False, because the sprite is held directly and cannot be reclaimed.
     */
    override fun hasSoftReference(): Boolean {
        return false
    }

    override fun createNativeSprite(): NativeSprite {
        return nativeSprite
    }
}
