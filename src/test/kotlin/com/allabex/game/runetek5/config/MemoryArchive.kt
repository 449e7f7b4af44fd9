package com.allabex.game.runetek5.config

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.js5.Js5MasterIndex
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.js5.request.FileWorker
import java.util.zip.CRC32

/** Bytes as the decoders read them: ints as big-endian (width 1, 2, 3 or 4), strings 0-terminated. */
fun bytes(vararg parts: Any): ByteArray {
    val p = Packet(4096)
    for (part in parts) when (part) {
        is String -> p.writeString(part)
        is ByteArray -> p.writeBytes(part, 0, part.size)
        is Pair<*, *> -> when (part.second as Int) { // value to width
            1 -> p.writeByte(part.first as Int)
            2 -> p.writeShort(part.first as Int)
            3 -> p.writeMedium(part.first as Int)
            else -> p.writeInt(part.first as Int)
        }
        else -> p.writeByte(part as Int)
    }
    // Only the written bytes are returned, not the whole 4096.
    return p.buffer.copyOf(p.currentPosition)
}

/**
 * Compression type 0 (stored) is followed by a 4-byte length, so a 3-byte payload gives 0, 0 0 0
 * 3, then the payload.
 */
private fun container(raw: ByteArray) = bytes(0, raw.size to 4, raw)

/**
 * An archive in memory, laid out as the file server sends it (index protocol 5, stored groups,
 * several files of a group in one chunk), read through the client's own [Js5ResourceProvider].
 */
fun memoryArchive(groups: Map<Int, Map<Int, ByteArray>>): Js5ResourceProvider {
    val ids = groups.keys.sorted()
    val index = Packet(4096)
    // Protocol 5 with flags 0 (no name hashes), then the group count.
    index.writeByte(5); index.writeByte(0); index.writeShort(ids.size)
    // Group ids are written as deltas in sorted order, so groups 1 and 7 write 1 and 6.
    ids.forEachIndexed { i, g -> index.writeShort(g - (if (i == 0) 0 else ids[i - 1])) }
    // Every group CRC is 0.
    ids.forEach { index.writeInt(0) }
    // Every group version is 0.
    ids.forEach { index.writeInt(0) }
    ids.forEach { index.writeShort(groups[it]!!.size) }
    // File ids within each group are also deltas from the previous id.
    for (g in ids) groups[g]!!.keys.sorted().forEachIndexed { i, f -> index.writeShort(f - (if (i == 0) 0 else groups[g]!!.keys.sorted()[i - 1])) }
    val packedIndex = container(index.buffer.copyOf(index.currentPosition))
    // The master index is handed this CRC together with the packed index.
    val crc = CRC32().apply { update(packedIndex) }.value.toInt()
    val packedGroups = groups.mapValues { (_, files) ->
        val sorted = files.toSortedMap().values
        // A group with one file is stored as the bare file.
        if (sorted.size == 1) container(sorted.first())
        else container(bytes(*sorted.toTypedArray(), *sorted.mapIndexed { i, f -> f.size - (if (i == 0) 0 else sorted.elementAt(i - 1).size) to 4 }.toTypedArray(), 1))
    }
    return Js5ResourceProvider(object : FileWorker() {
        override fun getMasterIndex() = Js5MasterIndex(packedIndex, crc, null)
        override fun requestArchive(archiveId: Int) = packedGroups[archiveId]
        override fun prefetch(fileId: Int) {}
        // Every request reports 100, so every group is always ready.
        override fun getProgress(fileId: Int) = 100
    }, false, 0)
}

/**
 * One interface component as Component.decode reads it (format 1, no name, no events, no options):
 * [body] is the type's own block (scroll size, text fields, fill colour ...), [onLoad] the onLoad hook.
 */
fun componentBytes(type: Int, x: Int, y: Int, w: Int, h: Int, parent: Int, body: ByteArray, onLoad: ByteArray = bytes(0)): ByteArray =
    bytes(1, type, 0 to 2, x to 2, y to 2, w to 2, h to 2, 0, 0, 0, 0, parent to 2, 0, body,
        0 to 3, 0, "", 0, "", 0, 0, 0, "", 65535 to 2, 0, 0, onLoad, ByteArray(20 + 5))

/** A client script file: local and argument counts, each instruction with its operand, then the switch tables. */
fun script(ints: Int, strings: Int, intArgs: Int, stringArgs: Int, vararg code: Pair<ClientScriptOpCode, Any>, tables: ByteArray = bytes(0)) =
    bytes(ints to 2, strings to 2, 0 to 2, intArgs to 2, stringArgs to 2, 0 to 2, code.size to 4,
        *code.map { (op, v) -> bytes(op.id to 2, if (v is String) v else (v as Int) to 4) }.toTypedArray(), tables)
