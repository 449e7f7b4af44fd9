package com.allabex.game.runetek5.js5

import com.allabex.game.runetek5.buffer.Packet
import java.util.zip.CRC32

/**
 * The index of one js5 archive: which groups it holds, their checksums and versions, and the
 * files of each group, with optional name hashes.
 *
 * Layout, after decompression: protocol byte (5, 6 or 7); from 6 on the index version (int); a
 * flags byte (1 names, 2 whirlpool digests); the group count; the group ids as deltas; the group
 * name hashes; the group CRCs; the group digests (64 bytes each); the group versions; the file
 * counts; the file ids of each group as deltas; the file name hashes. Counts and deltas are shorts
 * up to protocol 6 and big smarts from 7.
 */
class Js5MasterIndex(packed: ByteArray, expectedCrc: Int, expectedDigest: ByteArray?) {

    /** The CRC of the packed index. */
    @JvmField
    val crc: Int

    @JvmField
    var version: Int = 0

    @JvmField
    val groupCount: Int

    @JvmField
    val groupIds: IntArray

    /** Highest group id plus one. */
    @JvmField
    val groupCapacity: Int

    @JvmField
    var groupNameHashes: IntArray? = null

    @JvmField
    var groupNames: NamedFileReference? = null

    @JvmField
    val groupCrcs: IntArray

    /** [groupCrcs] under the name the region key store reads. */
    val crcs: IntArray
        get() = groupCrcs

    @JvmField
    var groupDigests: Array<ByteArray?>? = null

    @JvmField
    val groupVersions: IntArray

    /** Files in each group. */
    @JvmField
    val groupFileCounts: IntArray

    /** Highest file id plus one, per group. */
    @JvmField
    val groupFileCapacities: IntArray

    @JvmField
    val fileIds: Array<IntArray?>

    @JvmField
    var fileNameHashes: Array<IntArray?>? = null

    @JvmField
    var fileNames: Array<NamedFileReference?>? = null

    /**
     * The CRC, and the digest when one is given, are checked over the packed bytes before
     * decompression; any mismatch throws and nothing is decoded.
     */
    init {
        val checksum = CRC32()
        checksum.update(packed, 0, packed.size)
        // CRC32 gives an unsigned value in a long; toInt keeps its low 32 bits, which is the form
        // the expected CRC arrives in.
        crc = checksum.value.toInt()
        if (crc != expectedCrc) {
            throw RuntimeException("index crc")
        }
        if (expectedDigest != null) {
            if (expectedDigest.size != 64) {
                throw RuntimeException("index digest")
            }
            val digest = Whirlpool.calculateDigest(packed, 0, packed.size)
            for (i in 0 until 64) {
                if (digest[i] != expectedDigest[i]) {
                    throw RuntimeException("index digest")
                }
            }
        }

        val buffer = Packet(Js5Compression.decompress(packed))
        val protocol = buffer.readUByte()
        if (protocol < 5 || protocol > 7) {
            throw RuntimeException("index protocol $protocol")
        }
        if (protocol >= 6) {
            version = buffer.readInt()
        }
        val flags = buffer.readUByte()
        val named = flags and 1 != 0
        val hasDigests = flags and 2 != 0
        val big = protocol >= 7

        groupCount = if (big) buffer.readBigSmart() else buffer.readUShort()
        groupIds = IntArray(groupCount)
        // Ids are deltas from the previous id, starting at 0: deltas 0, 3, 2 give ids 0, 3, 5 and
        // a capacity of 6. With no groups max stays -1 and the capacity is 0.
        var last = 0
        var max = -1
        for (i in 0 until groupCount) {
            last += if (big) buffer.readBigSmart() else buffer.readUShort()
            groupIds[i] = last
            if (last > max) {
                max = last
            }
        }
        groupCapacity = max + 1

        // These arrays are indexed by group id, not by list position; ids the index does not list
        // keep 0 or null, and a file count of 0 is what marks them absent.
        groupCrcs = IntArray(groupCapacity)
        groupVersions = IntArray(groupCapacity)
        groupFileCounts = IntArray(groupCapacity)
        groupFileCapacities = IntArray(groupCapacity)
        fileIds = arrayOfNulls(groupCapacity)

        if (named) {
            // Ids the index does not list keep -1 as their name hash.
            val hashes = IntArray(groupCapacity) { -1 }
            val packedHashes = IntArray(groupCount)
            for (i in 0 until groupCount) {
                packedHashes[i] = buffer.readInt()
                hashes[groupIds[i]] = packedHashes[i]
            }
            groupNameHashes = hashes
            groupNames = NamedFileReference(hashes)
        }
        // Every later section is read in listing order and stored at the group's id.
        for (i in 0 until groupCount) {
            groupCrcs[groupIds[i]] = buffer.readInt()
        }
        if (hasDigests) {
            val digests = arrayOfNulls<ByteArray>(groupCapacity)
            for (i in 0 until groupCount) {
                val digest = ByteArray(64)
                buffer.readBytes(digest, 0, 64)
                digests[groupIds[i]] = digest
            }
            groupDigests = digests
        }
        for (i in 0 until groupCount) {
            groupVersions[groupIds[i]] = buffer.readInt()
        }
        for (i in 0 until groupCount) {
            groupFileCounts[groupIds[i]] = if (big) buffer.readBigSmart() else buffer.readUShort()
        }
        for (i in 0 until groupCount) {
            val group = groupIds[i]
            val count = groupFileCounts[group]
            // A group's file ids use the same delta scheme; a group with no files gets an empty id
            // array and a capacity of 0.
            val ids = IntArray(count)
            var file = 0
            var maxFile = -1
            for (j in 0 until count) {
                file += if (big) buffer.readBigSmart() else buffer.readUShort()
                ids[j] = file
                if (file > maxFile) {
                    maxFile = file
                }
            }
            fileIds[group] = ids
            groupFileCapacities[group] = maxFile + 1
        }
        if (named) {
            val hashes = arrayOfNulls<IntArray>(groupCapacity)
            val names = arrayOfNulls<NamedFileReference>(groupCapacity)
            for (i in 0 until groupCount) {
                val group = groupIds[i]
                // The hash array is indexed by file id, with -1 in the gaps; the hashes come in
                // the order the file ids were listed.
                val groupHashes = IntArray(groupFileCapacities[group]) { -1 }
                for (file in fileIds[group]!!) {
                    groupHashes[file] = buffer.readInt()
                }
                hashes[group] = groupHashes
                names[group] = NamedFileReference(groupHashes)
            }
            fileNameHashes = hashes
            fileNames = names
        }
    }

    companion object {
        /** The hash of a group or file name, as the index stores it. */
        @JvmStatic
        fun nameHash(name: String): Int {
            var hash = 0
            for (c in name.lowercase()) {
                // This is hash * 31 + char, wrapping on overflow; lowercasing first makes names
                // case-blind. "ab" gives 97 * 31 + 98 = 3105.
                hash = (hash shl 5) - hash + c.code
            }
            return hash
        }
    }
}
