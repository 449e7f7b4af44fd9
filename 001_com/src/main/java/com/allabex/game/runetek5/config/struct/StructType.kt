/*
 * Decodes a struct definition into a map from integer keys to int or string values and answers
 * typed lookups with a fallback. decode(Packet) loops over opcodes until 0, and only opcode 249
 * carries data: a byte count followed by entries, each a flag byte, a three-byte key and an int or
 * a string. getInteger and getString return the fallback when no map was decoded or the key is
 * absent.
 */
package com.allabex.game.runetek5.config.struct

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.utils.MathUtils

import kotlin.jvm.JvmField

class StructType : CacheableNode() {
    @JvmField
    var nodeMap: IterableNodeMap<Node<*>>? = null

    fun decode(buffer: Packet, opcode: Int) {
        if (opcode == 249) {
            val length: Int = buffer.readUByte()
            if (nodeMap == null) {
                // The map is created once, sized by MathUtils.nextPowerOfTwo of the first block's
                // entry count; any later 249 block adds to the same map.
                val capacity: Int = MathUtils.nextPowerOfTwo(length)
                nodeMap = IterableNodeMap(capacity)
            }
            for (mapIndex in 0 until length) {
                // A flag of exactly 1 reads a string; any other value reads an int.
                val isString = buffer.readUByte() == 1
                val key: Int = buffer.readUMedium()

                val value: Node<*> = if (isString) {
                    ObjectNode(buffer.readString())
                } else {
                    IntNode(buffer.readInt())
                }
                nodeMap!!.put(value, key)
            }
        }
    }

    fun decode(buffer: Packet) {
        while (true) {
            val opcode: Int = buffer.readUByte()
            if (opcode == 0) break
            this.decode(buffer, opcode)
        }
    }

    fun getInteger(id: Int, fallback: Int): Int {
        if (nodeMap == null) {
            return fallback
        } else {
            // A key that holds a string entry makes this cast throw ClassCastException, so only
            // int entries and absent keys reach the fallback logic.
            val intNode: IntNode? = nodeMap!!.get(id) as IntNode?

            return if (intNode == null) {
                fallback
            } else {
                intNode.value
            }
        }
    }

    fun getString(id: Int, fallback: String): String {
        if (nodeMap == null) {
            return fallback
        } else {
            // As in getInteger, a key that holds an int entry makes this cast throw instead of
            // returning the fallback.
            val objectNode: ObjectNode? = nodeMap!!.get(id) as ObjectNode?
            val s: String? = objectNode?.value as String?

            return s ?: fallback
        }
    }
}
