/*
 * Holds Binding objects weakly in a set keyed by identity hash. Buckets sit in a power-of-two
 * table, and each bucket's chain is linked through WeakReferenceMapping.mapping. When a Binding is
 * collected, its entry is enqueued on referenceQueue, and put(), identify() and collect() first
 * call discardUnreferenced() to unlink such entries. put() adds a Binding once, identify() removes
 * it, and collect() returns the Bindings still alive.
 */
package com.allabex.game.runetek5.cache.node

import com.allabex.game.runetek5.toolkit.companion.Binding
import java.lang.ref.ReferenceQueue

public class WeakReferenceMappingCache public constructor() {
    @JvmField
    public var occupiedSize: Int = 0
    @JvmField
    public var weakReferencedMappings: Array<WeakReferenceMapping?> = arrayOfNulls<WeakReferenceMapping>(16)
    @JvmField
    public val referenceQueue: ReferenceQueue<Any> = ReferenceQueue<Any>()

    public fun discardUnreferenced() {
        while (true) {
            val currentElement = referenceQueue.poll() as WeakReferenceMapping? ?: break
            // Infix and binds looser than minus, so this is slot and (size - 1); e.g. hash 0x35
            // goes to bucket 5 of 16, or to bucket 21 of 32.
            val slot = currentElement.slot and weakReferencedMappings.size - 1
            var weakReference = weakReferencedMappings[slot]
            if (currentElement === weakReference) {
                weakReferencedMappings[slot] = currentElement.mapping
                occupiedSize--
            } else {
                while (weakReference != null && currentElement !== weakReference.mapping) {
                    weakReference = weakReference.mapping
                }

                // Null means identify() already took the entry out, so nothing is unlinked or
                // counted.
                if (weakReference != null) {
                    weakReference.mapping = currentElement.mapping
                    occupiedSize--
                }
            }
        }
    }

    public fun identify(mappingToFind: Binding?) {
        if (mappingToFind == null) throw NullPointerException()

        discardUnreferenced()
        val mappingHash = System.identityHashCode(mappingToFind)
        val mappingCacheSlot = mappingHash and weakReferencedMappings.size - 1
        // An empty bucket means the Binding is absent, so nothing changes.
        var referencedMapping = weakReferencedMappings[mappingCacheSlot] ?: return
        if (referencedMapping.get() !== mappingToFind) {
            while (true) {
                val mapping = referencedMapping.mapping
                if (mapping == null) {
                    break
                } else {
                    val mapping1 = mapping
                    if (mapping1.get() === mappingToFind) {
                        // Unlinks the match by pointing its predecessor at its successor.
                        referencedMapping.mapping = mapping1.mapping
                        occupiedSize--
                        break
                    } else {
                        referencedMapping = mapping1
                    }
                }
            }
        } else {
            weakReferencedMappings[mappingCacheSlot] = referencedMapping.mapping
            occupiedSize--
        }
    }

    public fun collect(): ArrayList<Any> {
        discardUnreferenced()
        val collected = ArrayList<Any>(occupiedSize)

        for (weakReference in weakReferencedMappings) {
            var weakReference = weakReference
            while (weakReference != null) {
                val mapping = weakReference.get()
                // A reference can be cleared before it is polled, so a null get() is skipped.
                mapping?.let { collected.add(it) }
                weakReference = weakReference.mapping
            }
        }

        return collected
    }

    public fun expand() {
        val allMappings = weakReferencedMappings
        weakReferencedMappings = arrayOfNulls<WeakReferenceMapping>(allMappings.size * 2)

        for (alteredMappings in allMappings) {
            var referenced: WeakReferenceMapping? = alteredMappings
            while (referenced != null) {
                val currentMapping = referenced.mapping
                // Rehashes each entry by its stored full hash and pushes it onto its new bucket's
                // head, which reverses the order inside a bucket.
                val slot = referenced.slot and weakReferencedMappings.size - 1
                referenced.mapping = weakReferencedMappings[slot]
                weakReferencedMappings[slot] = referenced
                referenced = currentMapping
            }
        }
    }

    public fun put(mapping: Binding?) {
        if (mapping == null) throw NullPointerException()
        discardUnreferenced()
        val mappingHashcode = System.identityHashCode(mapping)
        val slot = mappingHashcode and weakReferencedMappings.size - 1
        var weakReference = weakReferencedMappings[slot]
        if (weakReference != null) {
            while (true) {
                // The Binding is already present, so nothing is added.
                if (weakReference!!.get() === mapping) {
                    break
                }

                if (weakReference.mapping == null) {
                    weakReference.mapping = WeakReferenceMapping(mapping, referenceQueue, mappingHashcode)
                    occupiedSize++

                    if (occupiedSize >= weakReferencedMappings.size) {
                        expand()
                    }
                    break
                }

                val weakReferenceMapping = weakReference.mapping
                if (weakReferenceMapping != null) {
                    weakReference = weakReferenceMapping
                }
            }
        } else {
            weakReferencedMappings[slot] = WeakReferenceMapping(mapping, referenceQueue, mappingHashcode)
            occupiedSize++

            if (occupiedSize >= weakReferencedMappings.size) {
                expand()
            }
        }
    }
}
