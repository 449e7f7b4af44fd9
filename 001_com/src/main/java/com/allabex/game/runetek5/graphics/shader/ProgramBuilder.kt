/*
 * Keeps program attributes in two views: a dense array indexed by program index and a hash map
 * keyed by the handler's name hash. addAttribute rejects a name already bound to another index,
 * clears the slot's old occupant, grows both structures by doubling when needed, then stores the
 * attribute in both. Name lookups walk a hash bucket because different names may share a key.
 */
package com.allabex.game.runetek5.graphics.shader

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.toolkit.opengl.effect.ProgramAttribute
import kotlin.jvm.JvmField

class ProgramBuilder(programIndex: Int, @JvmField val programAttributeHandler: IProgramAttributeHandler) {
    @JvmField
    var handleMap: IterableNodeMap<ProgramAttribute>
    @JvmField
    var programAttributes: Array<ProgramAttribute?>

    fun loadAttribute(attributeName: String): ProgramAttribute? {
        val handle = programAttributeHandler.getHandle(attributeName)
        var attribute = handleMap.get(handle)
        // Different names can share a handle, so each entry in the bucket has its name compared.
        while (attribute != null) {
            if (attribute.attributeName == attributeName) {
                return attribute
            }
            attribute = handleMap.nextInBucket()
        }
        return null
    }

    fun resetAttribute(index: Int) {
        val attribute = getAttribute(index)
        if (attribute != null) {
            attribute.unlink()
            programAttributes[attribute.programIndex] = null
        }
    }

    init {
        // Rounds capacity up to a power of two at least programIndex; for example, 5 goes 1, 2, 4,
        // 8.
        var capacity = 1
        while (capacity < programIndex) {
            capacity += capacity
        }

        handleMap = IterableNodeMap(capacity)
        programAttributes = arrayOfNulls<ProgramAttribute>(capacity)
    }

    fun addAttribute(programIndex: Int, attributeName: String, programAttribute: ProgramAttribute) {
        val existingAttribute = this.loadAttribute(attributeName)
        // A name may be re-added at its own index but never moved to another one.
        if (existingAttribute != null && existingAttribute.programIndex != programIndex) {
            throw IllegalArgumentException(attributeName)
        }
        this.resetAttribute(programIndex)
        if (programIndex >= this.programAttributes.size) {
            var capacity = this.programAttributes.size
            // Doubles until the index fits; for example, size 8 with index 20 grows to 16, then
            // 32.
            while (programIndex >= capacity) {
                capacity += capacity
            }
            // Rebuilds the map at the new capacity, re-inserting each existing attribute under its
            // pointer value.
            this.handleMap = IterableNodeMap(capacity)

            for (i in programAttributes.indices) {
                val handleAttribute = this.programAttributes[i]
                if (handleAttribute != null) {
                    this.handleMap.put(handleAttribute, handleAttribute.pointer)
                }
            }
            val attributes = arrayOfNulls<ProgramAttribute>(capacity)
            System.arraycopy(this.programAttributes, 0, attributes, 0, this.programAttributes.size)
            this.programAttributes = attributes
        }
        programAttribute.programIndex = programIndex
        programAttribute.attributeName = attributeName
        this.handleMap.put(programAttribute, programAttributeHandler.getHandle(attributeName))
        this.programAttributes[programIndex] = programAttribute
    }

    fun getAttribute(index: Int): ProgramAttribute? {
        // An index past the end of the array returns null instead of throwing.
        return if (index >= programAttributes.size) null else this.programAttributes[index]

    }

}
