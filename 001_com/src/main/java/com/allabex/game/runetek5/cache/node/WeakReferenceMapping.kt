/*
 * Weak reference to a Binding that keeps its full hash in slot and links to the next entry of its
 * bucket through mapping.
 */
package com.allabex.game.runetek5.cache.node

import com.allabex.game.runetek5.toolkit.companion.Binding
import java.lang.ref.ReferenceQueue
import java.lang.ref.WeakReference

public class WeakReferenceMapping public constructor(mapping: Binding, queue: ReferenceQueue<in Binding>, slot: Int) : WeakReference<Binding>(mapping, queue) {
    @JvmField
    public val slot: Int = slot
    @JvmField
    public var mapping: WeakReferenceMapping? = null
}
