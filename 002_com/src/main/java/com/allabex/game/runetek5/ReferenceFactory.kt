/*
 * Defines an abstract factory that maps one AbstractLRUNode to another through
 * createSoftReference. It also has a static helper that builds a concrete subclass by reflection
 * from a fixed class name.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.cache.node.lru.AbstractLRUNode

import kotlin.jvm.JvmStatic

import lang.forName
import lang.getDeclaredConstructor

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ca")
public abstract class ReferenceFactory {
    @OriginalMember(owner = "client!ca", name = "a", descriptor = "(ILclient!qia;)Lclient!qia;")
    public abstract fun createSoftReference(@OriginalArg(1) node: AbstractLRUNode?): AbstractLRUNode?

    public companion object {
        // Loaded reflectively; null when the factory cannot be created.
        @JvmStatic
        @OriginalMember(owner = "client!vha", name = "a", descriptor = "(B)Lclient!ca;")
        public fun createSoftReferenceFactory(): ReferenceFactory? {
            return try {
                // The named class needs a no-argument constructor. If the created object is not a
                // ReferenceFactory, the cast throws, and the catch below also turns that into
                // null.
                forName("com.allabex.game.runetek5.core.datastruct.ref.SoftReferenceFactory").getDeclaredConstructor().newInstance() as ReferenceFactory
            } catch (ex: Throwable) {
                // Catching Throwable also swallows Errors such as a failed class load, so every
                // failure looks the same to the caller.
                null
            }
        }
    }
}
