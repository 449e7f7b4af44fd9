package com.allabex.game.runetek5.graphics.texture.water

import com.allabex.game.runetek5.cache.node.impl.ReferencedSpriteRenderNode
import com.allabex.game.runetek5.cache.node.impl.SpriteRenderNode

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!sw")
public class KeyedSoftReferenceFactory : KeyedReferenceFactory() {
    /**
     * Copies the renderer, the referenced sprite and the size into a new soft node; a null node or
     * a node whose sprite is gone throws.
     */
    @OriginalMember(owner = "client!sw", name = "a", descriptor = "(ILclient!rd;)Lclient!rd;")
    override fun createSoftReference(
        @OriginalArg(1) keyedReferenceNode: SpriteRenderNode?,
    ): SpriteRenderNode? =
        ReferencedSpriteRenderNode(keyedReferenceNode!!.itemRenderer, keyedReferenceNode.createNativeSprite()!!, keyedReferenceNode.size)
}
