package com.allabex.game.runetek5.graphics.texture.water

import com.allabex.game.runetek5.cache.node.impl.KeyedSoftReferenceNode
import com.allabex.game.runetek5.cache.node.impl.SpriteRenderNode

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!sw")
public class KeyedSoftReferenceFactory : KeyedReferenceFactory() {
    /**
     * Copies the key, the referenced value and the size into a new soft node; a null node throws.
     */
    @OriginalMember(owner = "client!sw", name = "a", descriptor = "(ILclient!rd;)Lclient!rd;")
    override fun createSoftReference(
        @OriginalArg(1) keyedReferenceNode: SpriteRenderNode?,
    ): SpriteRenderNode? =
        KeyedSoftReferenceNode(keyedReferenceNode!!.cacheKey, keyedReferenceNode.get(), keyedReferenceNode.size)
}
