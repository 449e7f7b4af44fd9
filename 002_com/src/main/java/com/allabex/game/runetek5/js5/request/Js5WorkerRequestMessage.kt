/*
 * Base class for JS5 requests, stored as cache nodes, holding the priority, completion and waiting
 * flags that every request kind shares. Subclasses report progress as a percentage and give back
 * the fetched bytes through the two abstract methods.
 */
package com.allabex.game.runetek5.js5.request

import com.allabex.game.runetek5.cache.node.lru.CacheableNode

import kotlin.jvm.JvmField
import kotlin.jvm.Volatile

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ffa")
public abstract class Js5WorkerRequestMessage : CacheableNode() {

    @OriginalMember(owner = "client!ffa", name = "y", descriptor = "Z")
    @JvmField
    public var highPriority: Boolean = false

    @OriginalMember(owner = "client!ffa", name = "E", descriptor = "Z")
    @JvmField
    public var isCompleted: Boolean = false

    /**
     * Volatile so that a change made on one thread is seen by threads polling it. It starts true,
     * so every new request counts as pending until its result arrives.
     */
    @OriginalMember(owner = "client!ffa", name = "z", descriptor = "Z")
    @JvmField
    @Volatile
    public var waiting: Boolean = true

    @OriginalMember(owner = "client!ffa", name = "e", descriptor = "(I)I")
    public abstract fun completePercentage(): Int

    @OriginalMember(owner = "client!ffa", name = "f", descriptor = "(I)[B")
    public abstract fun getData(): ByteArray?
}
