package com.allabex.game.runetek5.config.rsinterface.cs2

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.trigger.ClientTriggerType

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * One client script decoded from the script archive: its instructions, their inline operands, the
 * switch tables and the sizes of its locals and arguments.
 *
 * A script file holds, in order: six unsigned shorts (int, string and long local counts, then int,
 * string and long argument counts), an int instruction count, then for each instruction its unsigned
 * short opcode followed by its operand (a string for PUSH_CONSTANT_STRING, a long for
 * PUSH_LONG_CONSTANT, an int for every other instruction), and last an unsigned byte switch-table
 * count, each table an unsigned short case count followed by (int key, int jump) pairs.
 */
class CS2Script {
    @JvmField
    var operations: IntArray? = null

    @JvmField
    var intOpValues: IntArray? = null

    @JvmField
    var stringOpValues: Array<String?>? = null

    @JvmField
    var longOpValues: LongArray? = null

    @JvmField
    var switchMaps: Array<HashMap<Int, IntNode>?>? = null

    @JvmField
    var intLocalsCount = 0

    @JvmField
    var stringLocalsCount = 0

    @JvmField
    var longLocalsCount = 0

    @JvmField
    var intArgsCount = 0

    @JvmField
    var stringArgsCount = 0

    @JvmField
    var longArgsCount = 0

    fun decode(packet: Packet) {
        intLocalsCount = packet.readUShort()
        stringLocalsCount = packet.readUShort()
        longLocalsCount = packet.readUShort()
        intArgsCount = packet.readUShort()
        stringArgsCount = packet.readUShort()
        longArgsCount = packet.readUShort()
        val count = packet.readInt()
        val ops = IntArray(count)
        val ints = IntArray(count)
        val strings = arrayOfNulls<String>(count)
        val longs = LongArray(count)
        for (i in 0 until count) {
            val opcode = packet.readUShort()
            ops[i] = opcode
            when (opcode) {
                ClientScriptOpCode.PUSH_CONSTANT_STRING.id -> strings[i] = packet.readString()
                ClientScriptOpCode.PUSH_LONG_CONSTANT.id -> longs[i] = packet.readLong()
                else -> ints[i] = packet.readInt()
            }
        }
        operations = ops
        intOpValues = ints
        stringOpValues = strings
        longOpValues = longs
        val tableCount = packet.readUByte()
        val tables = arrayOfNulls<HashMap<Int, IntNode>>(tableCount)
        for (t in 0 until tableCount) {
            val cases = packet.readUShort()
            val table = HashMap<Int, IntNode>(cases * 2 + 1)
            for (c in 0 until cases) {
                val key = packet.readInt()
                table[key] = IntNode(packet.readInt())
            }
            tables[t] = table
        }
        switchMaps = tables
    }

    companion object {
        /**
         * Loads script [scriptId] (group [scriptId], file 0 of the script archive), caching decoded
         * scripts in [CS2Executor.CS2_CACHE]. Returns null when the archive holds no such script.
         */
        @JvmStatic
        fun getCs2Script(scriptId: Int): CS2Script? {
            val cache = CS2Executor.CS2_CACHE
            synchronized(cache) {
                val cached = cache.get(scriptId.toLong()) as CS2Script?
                if (cached != null) {
                    return cached
                }
            }
            val archive = Resource.CS2 ?: return null
            val data: ByteArray = synchronized(archive) { archive.getFile(scriptId, 0) } ?: return null
            val script = CS2Script()
            script.decode(Packet(data))
            synchronized(cache) {
                cache.put(script, scriptId.toLong())
            }
            return script
        }

        /**
         * Finds the script run by [trigger] for [key]: the script archive group named
         * "<trigger id>_<key>", else the group named "<trigger id>_-1" that serves every key.
         */
        @JvmStatic
        fun getTriggeredScript(trigger: ClientTriggerType, key: Int): CS2Script? {
            val archive = Resource.CS2 ?: return null
            var groupId = archive.getGroupId("${trigger.id}_$key")
            if (groupId == -1) {
                groupId = archive.getGroupId("${trigger.id}_-1")
            }
            if (groupId == -1) {
                return null
            }
            return getCs2Script(groupId)
        }
    }
}
