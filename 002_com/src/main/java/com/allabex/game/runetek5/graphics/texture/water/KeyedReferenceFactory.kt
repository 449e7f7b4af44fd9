/*
 * Abstract factory that turns a sprite node into a soft-reference node. create finds the
 * implementation by loading KeyedSoftReferenceFactory by name and calling its no-argument
 * constructor, so a caller gets either that factory or null.
 */
package com.allabex.game.runetek5.graphics.texture.water

import com.allabex.game.runetek5.cache.node.impl.SpriteRenderNode

import kotlin.jvm.JvmStatic

import lang.forName
import lang.getDeclaredConstructor

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ef")
public abstract class KeyedReferenceFactory {
    /**
     * KeyedSoftReferenceFactory copies the node's renderer, created native sprite and size into a
     * new ReferencedSpriteRenderNode.
     */
    @OriginalMember(owner = "client!ef", name = "a", descriptor = "(ILclient!rd;)Lclient!rd;")
    public abstract fun createSoftReference(
        @OriginalArg(1) keyedReferenceNode: SpriteRenderNode?,
    ): SpriteRenderNode?

    public companion object {
        @JvmStatic
        @OriginalMember(owner = "client!hha", name = "f", descriptor = "(I)Lclient!ef;")
        public fun create(): KeyedReferenceFactory? {
            // Any Throwable, such as a missing class, a failing constructor or a failed cast, ends
            // in null, so callers must handle a null factory.
            try {
                val constructor =
                    Class.forName("com.allabex.game.runetek5.graphics.texture.water.KeyedSoftReferenceFactory").getDeclaredConstructor()
                return constructor.newInstance() as KeyedReferenceFactory
            } catch (ex: Throwable) {
                return null
            }
        }
    }
}
