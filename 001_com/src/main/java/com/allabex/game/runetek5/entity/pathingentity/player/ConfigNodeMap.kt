/*
 * Keeps integer variable values in a node map created on first put; unstored ids read a default
 * chosen by type, and bit-field reads slice bits out of their variable.
 */
package com.allabex.game.runetek5.entity.pathingentity.player

import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.config.TypeLists
import kotlin.jvm.JvmField

class ConfigNodeMap {
    @JvmField var varpValues: IterableNodeMap<IntNode>? = null
    @JvmField val capacity = 16

    fun clear() {
        varpValues?.clear()
    }

    fun put(key: Int, value: Int) {
        val map = varpValues ?: IterableNodeMap<IntNode>(capacity).also { varpValues = it }
        val intNode = map[key] as? IntNode
        if (intNode != null) {
            intNode.value = value
        } else {
            map.put(IntNode(value), key)
        }
    }

    fun getVarp(varId: Int): Int {
        val intNode = varpValues?.get(varId) as? IntNode
        if (intNode != null) {
            return intNode.value
        }

        val varType = TypeLists.VAR!!.list(varId)
        // Unstored: 0 for integer-typed variables, -1 otherwise.
        return if (varType.typeChar == 'i') 0 else -1
    }

    fun getVarbit(varbitId: Int): Int {
        val varbitType = TypeLists.VARPBIT!!.list(varbitId)
        val configIndex = varbitType.configIndex
        // endBit 31 needs -1 because 1 shl 32 wraps to 1; endBit 5 with startBit 3 gives mask 63,
        // keeping bits 3 to 5.
        val mask = if (varbitType.endBit == 31) -1 else (1 shl (varbitType.endBit + 1)) - 1
        return (getVarp(configIndex) and mask) ushr varbitType.startBit
    }
}
