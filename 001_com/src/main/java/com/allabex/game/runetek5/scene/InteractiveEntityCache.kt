/*
 * Collects rendered entities that have at least one positioned bounding polygon, optionally
 * replacing earlier entries for the same entity. It hands them out ordered by floor depth, sorting
 * lazily on the first read after a change; the sorted flag tracks whether that order is still
 * current.
 */
package com.allabex.game.runetek5.scene

import com.allabex.game.runetek5.entity.RenderedEntity

import kotlin.jvm.JvmField

class InteractiveEntityCache {

    private val backing: ArrayList<RenderedEntity> = ArrayList(512)

    private var sorted: Boolean = true

    @JvmField
    var removeDuplicates: Boolean = false

    @JvmField
    var hoverOffsetX: Int = 0

    @JvmField
    var hoverOffsetY: Int = 0

    val entities: List<RenderedEntity>
        get() {
            if (!sorted) {
                backing.reverse()
                // Reversing first and then stable-sorting puts entries with equal floorDepth
                // newest-first, and an entry whose entity is null sorts last.
                backing.sortByDescending { it.entity?.floorDepth ?: Int.MIN_VALUE }
                sorted = true
            }
            return backing
        }

    fun clear() {
        val n = backing.size
        for (i in 0 until n) {
            RenderedEntityCache.clear(backing[i])
        }
        backing.clear()
        sorted = true
    }

    fun add(addedReference: RenderedEntity) {
        val addition = addedReference.entity!!
        // An entity whose bounding polygons all lack a calculated position is dropped without
        // being added, and so is one with an empty polygon list.
        var skip = true
        for (boundingBox in addition.boundingBoxPolygons!!) {
            if (boundingBox.positionCalculated) {
                skip = false
                break
            }
        }

        if (skip) {
            return
        }

        addedReference.parent = this

        if (removeDuplicates) {
            val iterator = backing.iterator()
            while (iterator.hasNext()) {
                val existing = iterator.next()
                if (addition === existing.entity) {
                    iterator.remove()
                    RenderedEntityCache.clear(existing)
                }
            }
        }

        backing.add(addedReference)
        sorted = false
    }
}
