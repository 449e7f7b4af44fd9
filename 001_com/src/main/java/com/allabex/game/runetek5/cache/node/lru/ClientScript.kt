package com.allabex.game.runetek5.cache.node.lru

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.statics.CS2State

/**
 * A compiled client script: one opcode per instruction with its operand (int, string or long),
 * the switch tables, and the argument and local counts of each stack type. Decoded from group id,
 * file 0 of the script archive and kept in CS2State.CACHE_33.
 *
 * The file holds the name, the instructions, then a 16-byte trailer (instruction count and the
 * six counts), the switch tables, and the 2-byte length of the switch tables at the very end.
 */
class ClientScript : CacheableNode() {
    @JvmField
    var name: String? = null

    @JvmField
    var operations: IntArray? = null

    @JvmField
    var intOpValues: IntArray? = null

    @JvmField
    var stringOpValues: Array<String?>? = null

    @JvmField
    var longOpValues: LongArray? = null

    /** One table per switch: case value to jump offset, held as IntNodes keyed by the case. */
    @JvmField
    var switchMaps: Array<IterableNodeMap<IntNode>?>? = null

    @JvmField
    var intLocalsCount: Int = 0

    @JvmField
    var stringLocalsCount: Int = 0

    @JvmField
    var longLocalsCount: Int = 0

    @JvmField
    var intArgsCount: Int = 0

    @JvmField
    var stringArgsCount: Int = 0

    @JvmField
    var longArgsCount: Int = 0

    companion object {
        private const val PUSH_CONSTANT_STRING = 3
        private const val PUSH_LONG_CONSTANT = 54

        @JvmStatic
        fun decode(data: ByteArray): ClientScript {
            val buffer = Packet(data)
            val script = ClientScript()
            // The last 2 bytes hold the length of the switch tables.
            buffer.currentPosition = data.size - 2
            val switchLength = buffer.readUShort()
            // The trailer is the instruction count (4 bytes) plus six 2-byte counts. With 100
            // bytes and 10 bytes of switch tables, instructions end at 72.
            val end = data.size - 2 - switchLength - 16
            buffer.currentPosition = end
            val instructionCount = buffer.readInt()
            script.intLocalsCount = buffer.readUShort()
            script.stringLocalsCount = buffer.readUShort()
            script.longLocalsCount = buffer.readUShort()
            script.intArgsCount = buffer.readUShort()
            script.stringArgsCount = buffer.readUShort()
            script.longArgsCount = buffer.readUShort()
            val switchCount = buffer.readUByte()
            if (switchCount > 0) {
                val tables = arrayOfNulls<IterableNodeMap<IntNode>>(switchCount)
                for (i in 0 until switchCount) {
                    val caseCount = buffer.readUShort()
                    var buckets = 1
                    // The smallest power of two not below the case count, as the map's masking
                    // needs: 5 cases give 8 buckets, 0 cases give 1.
                    while (buckets < caseCount) buckets += buckets
                    val table = IterableNodeMap<IntNode>(buckets)
                    for (j in 0 until caseCount) {
                        val case = buffer.readInt()
                        val offset = buffer.readInt()
                        table.put(IntNode(offset), case.toLong())
                    }
                    tables[i] = table
                }
                script.switchMaps = tables
            }
            // The name is at the start of the file, ahead of the instructions.
            buffer.currentPosition = 0
            script.name = buffer.readNullString()
            val operations = IntArray(instructionCount)
            val intOperands = IntArray(instructionCount)
            val stringOperands = arrayOfNulls<String>(instructionCount)
            val longOperands = LongArray(instructionCount)
            var index = 0
            // Instructions run up to the trailer. More of them than instructionCount overruns the
            // arrays and throws.
            while (buffer.currentPosition < end) {
                val op = buffer.readUShort()
                when {
                    op == PUSH_CONSTANT_STRING -> stringOperands[index] = buffer.readString()
                    op == PUSH_LONG_CONSTANT -> longOperands[index] = buffer.readLong()
                    // Ops 21, 38, 39 and every op from 150 up take a one-byte operand; all other
                    // ops take four bytes.
                    op >= 150 || op == 21 || op == 38 || op == 39 -> intOperands[index] = buffer.readUByte()
                    else -> intOperands[index] = buffer.readInt()
                }
                // Each operand sits at the same index as its op, in the array for its type.
                operations[index++] = op
            }
            script.operations = operations
            script.intOpValues = intOperands
            script.stringOpValues = stringOperands
            script.longOpValues = longOperands
            return script
        }

        /** The script of that id, decoded on first use; null when the archive lacks it. */
        @JvmStatic
        fun getClientScript(id: Int): ClientScript? {
            val cached = CS2State.CACHE_33[id.toLong()] as ClientScript?
            if (cached != null) return cached
            // A missing script is not cached, so each later call looks it up again.
            val data = Resource.CS2!!.getFile(id, 0) ?: return null
            val script = decode(data)
            CS2State.CACHE_33.put(script, id.toLong())
            return script
        }

        @JvmStatic
        fun getCs2Script(id: Int): ClientScript? = getClientScript(id)

        @JvmStatic
        fun clearCache() {
            CS2State.CACHE_33.reset()
        }
    }
}
