// A stand-in for the game's server (js5 file server and login server) so that the client can be
// run on this machine. It is not a rebuild of the game's server: it speaks only the handshakes and
// first packets that the client's own code writes and reads.
package stubs.server

import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.util.zip.CRC32
import java.util.zip.GZIPInputStream

/**
 * The archives the file server hands out. A group is served as its js5 container: compression
 * type (1 byte), length (4 bytes), for compressed types the unpacked length (4 bytes), then the
 * data; without the 2-byte version the client's disk cache adds after it.
 */
abstract class Js5Archives {
    /** The container of a group, or of archive [index]'s reference table when [index] is 255. */
    abstract fun container(index: Int, group: Int): ByteArray?

    /** How many archives the master index lists. */
    abstract val archiveCount: Int

    /**
     * The master index (archive 255, group 255) as RequestManager.initialize reads it: an
     * uncompressed container holding the archive count, then per archive the CRC and version of
     * its reference table and the table's Whirlpool digest (72 bytes), then an RSA block that the
     * client's `modPow(65537, js5 modulus)` turns into a byte 10 followed by the Whirlpool digest
     * of the count and entries.
     */
    fun masterIndex(key: RsaKey): ByteArray {
        val entries = Out().p1(archiveCount)
        for (i in 0 until archiveCount) {
            val table = container(255, i)
            if (table == null || table.isEmpty()) {
                entries.p4(0).p4(0).bytes(ByteArray(64))
                continue
            }
            val crc = CRC32().apply { update(table, 0, table.size) }.value.toInt()
            entries.p4(crc).p4(tableVersion(i, table)).bytes(Whirlpool.digest(table))
        }
        val payload = entries.toByteArray()
        val signed = key.sign(Out().p1(10).bytes(Whirlpool.digest(payload)).toByteArray())
        return Out().p1(0).p4(payload.size + signed.size).bytes(payload).bytes(signed).toByteArray()
    }

    /** The version a reference table carries (protocol 6 and up), which must match the master index. */
    private fun tableVersion(index: Int, table: ByteArray): Int {
        val data = try {
            unpack(table)
        } catch (e: Exception) {
            null
        }
        if (data == null || data.isEmpty()) {
            System.err.println("[js5] archive $index: the reference table can't be unpacked; its version is given as 0")
            return 0
        }
        val protocol = data[0].toInt() and 0xff
        return if (protocol >= 6) In(data, 1).g4() else 0
    }

    companion object {
        /** The unpacked data of a container: type 0 stored, 1 bzip2, 2 gzip; null for another type. */
        fun unpack(container: ByteArray): ByteArray? {
            val input = In(container)
            val type = input.g1()
            val length = input.g4()
            if (type == 0) return input.bytes(length)
            if (type != 1 && type != 2) return null
            val unpackedLength = input.g4()
            val out = ByteArray(unpackedLength)
            if (type == 1) {
                Bzip2.decompress(container, 9, out)
                return out
            }
            GZIPInputStream(ByteArrayInputStream(container, 9, length)).use { gz ->
                var read = 0
                while (read < unpackedLength) {
                    val n = gz.read(out, read, unpackedLength - read)
                    if (n < 0) break
                    read += n
                }
            }
            return out
        }

        /** An uncompressed container of [data]. */
        fun pack(data: ByteArray): ByteArray = Out().p1(0).p4(data.size).bytes(data).toByteArray()

        /** The length of the container at the start of [stored], the rest being the version trailer. */
        fun containerLength(stored: ByteArray): Int {
            if (stored.size < 5) return stored.size
            val input = In(stored)
            val type = input.g1()
            val length = input.g4()
            return minOf(stored.size, length + if (type == 0) 5 else 9)
        }
    }
}

/**
 * The archives of a cache folder in the layout of the client's disk cache: main_file_cache.dat2,
 * a chain of 520-byte sectors, and main_file_cache.idx0..idx255, 6 bytes per file (3-byte length,
 * 3-byte first sector); files over 65535 have 10-byte sector headers.
 */
class DiskArchives(dir: File) : Js5Archives() {
    private val data = RandomAccessFile(File(dir, "main_file_cache.dat2"), "r")
    private val indexes = HashMap<Int, RandomAccessFile>()

    init {
        for (i in 0..255) {
            val file = File(dir, "main_file_cache.idx$i")
            if (file.isFile) indexes[i] = RandomAccessFile(file, "r")
        }
        if (!indexes.containsKey(255)) throw IllegalArgumentException("$dir has no main_file_cache.idx255")
    }

    override val archiveCount: Int = (indexes[255]!!.length() / 6).toInt()

    override fun container(index: Int, group: Int): ByteArray? {
        val stored = read(index, group) ?: return null
        return if (index == 255) stored else stored.copyOf(containerLength(stored))
    }

    @Synchronized
    private fun read(index: Int, file: Int): ByteArray? {
        val idx = indexes[index] ?: return null
        if (idx.length() < file * 6L + 6) return null
        val entry = ByteArray(6)
        idx.seek(file * 6L)
        idx.readFully(entry)
        val size = ((entry[0].toInt() and 0xff) shl 16) or ((entry[1].toInt() and 0xff) shl 8) or (entry[2].toInt() and 0xff)
        var sector = ((entry[3].toInt() and 0xff) shl 16) or ((entry[4].toInt() and 0xff) shl 8) or (entry[5].toInt() and 0xff)
        if (size <= 0 || sector <= 0) return null
        val out = ByteArray(size)
        val extended = file > 0xffff
        val headerSize = if (extended) 10 else 8
        val sectorBytes = ByteArray(SECTOR)
        var read = 0
        var chunk = 0
        while (read < size) {
            if (sector <= 0 || sector.toLong() * SECTOR >= data.length()) return null
            val payload = minOf(size - read, SECTOR - headerSize)
            data.seek(sector.toLong() * SECTOR)
            data.readFully(sectorBytes, 0, headerSize + payload)
            val h = In(sectorBytes)
            val storedFile = if (extended) h.g4() else h.g2()
            val storedChunk = h.g2()
            val next = (h.g2() shl 8) or h.g1()
            val storedIndex = h.g1()
            if (storedFile != file || storedChunk != chunk || storedIndex != index) return null
            System.arraycopy(sectorBytes, headerSize, out, read, payload)
            read += payload
            sector = next
            chunk++
        }
        return out
    }

    private companion object {
        const val SECTOR = 520
    }
}

/**
 * A cache of the stand-in's own making, for running the client without the game's files: a
 * reference table for each of the archives the loading stages create (0 to 36), and the few groups
 * that the stages wait for or look up by name, each empty or blank (a blank sprite for art).
 */
class MadeArchives(spawnX: Int, spawnY: Int) : Js5Archives() {
    private class Group(val id: Int, val name: String?, val data: ByteArray)

    private val groups = HashMap<Int, MutableList<Group>>()
    private val containers = HashMap<Long, ByteArray>()

    override val archiveCount: Int = 37

    init {
        val empty = byteArrayOf(0)
        // DEFAULTS (28): the files DefaultsFile names (1 to 8), each read as a list of opcodes
        // that the 0 ends at once.
        for (id in 1..8) add(28, id, null, empty)
        // HUFFMAN (10): the "huffman" group, one code length per byte value; all 8 bits long.
        add(10, 0, "huffman", ByteArray(256) { 8 })
        // GAME_TIPS (33): one group.
        add(33, 0, null, empty)
        // The fonts FontManager looks up by name: metrics (13) and art (32, 34; and SPRITES, 8).
        val fonts = listOf("p11_full", "p12_full", "b12_full")
        val fontArt = blankSprite(256)
        for ((i, font) in fonts.withIndex()) {
            add(13, i, font, BLANK_FONT_METRICS)
            add(32, i, font, fontArt)
            add(34, i, font, fontArt)
        }
        // SPRITES (8): the static media StaticMedia looks up by name, and the fonts; blank, each with
        // the frames the client indexes (the click cross 8: four yellow, four red; the map dots 6).
        val sprites = fonts + listOf(
            "headicons_pk", "headicons_prayer", "hint_headicons", "hint_mapmarkers", "mapflag", "cross",
            "mapdots", "name_icons", "floorshadows", "compass", "otherlevel", "hint_mapedge",
        )
        for ((i, sprite) in sprites.withIndex()) add(8, i, sprite, if (sprite in fonts) fontArt else blankSprite(when (sprite) { "cross" -> 8; "mapdots" -> 6; else -> 1 }))
        // INTERFACE (3): the login and lobby interfaces looked up by name, each one component that a
        // zero-filled file decodes to (Component.decode: version 0, an empty container, every count 0).
        add(3, 0, "loginscreen", ByteArray(128))
        add(3, 1, "lobbyscreen", ByteArray(128))
        // OBJ (19): one item with no properties (its opcode list ends at once), so the item count
        // (ItemTypeList.totalItemCount) counts one group.
        add(19, 0, null, empty)
        // MATERIAL (26): the material table (MaterialTypeList.load), a count of 0.
        add(26, 0, null, ByteArray(2))
        // WORLD_MAP (23): the "details" group the world map's areas are listed in; its one file
        // an area with empty names, coordinates 0, not shown and no placements (WorldMapElement.list).
        add(23, 0, "details", ByteArray(14))
        // MAPS (5): flat empty terrain (every tile's opcode list ends at once) and no locations for
        // the regions around the spawn point.
        var mapGroup = 0
        for (rx in (spawnX shr 6) - 1..(spawnX shr 6) + 1) {
            for (ry in (spawnY shr 6) - 1..(spawnY shr 6) + 1) {
                add(5, mapGroup++, "m${rx}_$ry", ByteArray(4 * 64 * 64))
                add(5, mapGroup++, "l${rx}_$ry", empty)
            }
        }
        for (index in 0 until archiveCount) {
            val list = groups[index] ?: mutableListOf()
            for (group in list) containers[key(index, group.id)] = pack(group.data)
            containers[key(255, index)] = pack(referenceTable(list))
        }
    }

    private fun add(index: Int, id: Int, name: String?, data: ByteArray) {
        groups.getOrPut(index) { mutableListOf() }.add(Group(id, name, data))
    }

    private fun key(index: Int, group: Int): Long = (index.toLong() shl 32) or (group.toLong() and 0xffffffffL)

    override fun container(index: Int, group: Int): ByteArray? = containers[key(index, group)]

    /**
     * A reference table as Js5MasterIndex reads it, protocol 6: the version, flags (1 when names
     * are given), group count and id deltas, name hashes, CRCs, versions, file counts, file id
     * deltas, file name hashes. Each group holds one file, 0, named "" (hash 0).
     */
    private fun referenceTable(list: List<Group>): ByteArray {
        val sorted = list.sortedBy { it.id }
        val named = sorted.any { it.name != null }
        val out = Out().p1(6).p4(VERSION).p1(if (named) 1 else 0).p2(sorted.size)
        var last = 0
        for (g in sorted) { out.p2(g.id - last); last = g.id }
        if (named) for (g in sorted) out.p4(nameHash(g.name ?: ""))
        for (g in sorted) out.p4(CRC32().apply { update(pack(g.data)) }.value.toInt())
        for (g in sorted) out.p4(VERSION)
        for (g in sorted) out.p2(1)
        for (g in sorted) out.p2(0)
        if (named) for (g in sorted) out.p4(0)
        return out.toByteArray()
    }

    companion object {
        const val VERSION = 1

        /** The name hash the reference tables store (Js5MasterIndex.nameHash). */
        fun nameHash(name: String): Int {
            var hash = 0
            for (c in name.lowercase()) hash = (hash shl 5) - hash + c.code
            return hash
        }

        /**
         * A blank sprite in the client's indexed sprite format (SpriteDataProvider.load): [frames]
         * frames of 1x1, palette index 0 (transparent). The pixel data from the start: per frame a
         * flags byte and its palette indexes; at the end the largest width and height (2 bytes
         * each), the palette size less one (1 byte), the x and y offsets, widths and heights
         * (2 bytes each per frame), and the frame count (2 bytes).
         */
        fun blankSprite(frames: Int): ByteArray {
            val out = Out()
            repeat(frames) { out.p1(0).p1(0) }
            out.p2(1).p2(1).p1(0)
            repeat(frames) { out.p2(0) }
            repeat(frames) { out.p2(0) }
            repeat(frames) { out.p2(1) }
            repeat(frames) { out.p2(1) }
            return out.p2(frames).toByteArray()
        }

        /**
         * Blank font metrics in the layout FontMetrics reads: version 0, no kerning, an advance of
         * 1 for each of the 256 glyphs, the line height, then the space above and below the
         * baseline.
         */
        val BLANK_FONT_METRICS: ByteArray = Out().p1(0).p1(0).bytes(ByteArray(256) { 1 }).p1(12).p1(10).p1(2).toByteArray()
    }
}
