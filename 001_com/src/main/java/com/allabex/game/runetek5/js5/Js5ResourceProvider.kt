package com.allabex.game.runetek5.js5

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.js5.request.FileWorker

/**
 * One js5 archive as the client reads it: its groups come from the [fileWorker] (disk cache or
 * file server), are decompressed and split into their files on first use.
 *
 * A group of several files ends with a chunk count byte; before it, for every chunk, one int per
 * file gives the change in that file's chunk length; the chunks themselves come first, file by
 * file within each chunk.
 *
 * [directMemoryMode] drops a group's packed data once it is unpacked. [loadType] 0 keeps the
 * unpacked files, 1 drops each file once it has been read, 2 drops all files of the group then.
 */
class Js5ResourceProvider(
    private val fileWorker: FileWorker,
    private val directMemoryMode: Boolean,
    @JvmField var loadType: Int,
) {

    /**
     * Null until the file worker delivers the index; loadIndex asks again on every call until
     * then.
     */
    private var index: Js5MasterIndex? = null

    /** The archive's index, null while it is not loaded. */
    val masterIndex: Js5MasterIndex?
        get() = index

    private var packed: Array<ByteArray?>? = null

    private var unpacked: Array<Array<ByteArray?>?>? = null

    private var discardUnpackedAfterUse: Boolean = false

    /** The CRC of the archive's index, 0 until the index is loaded. */
    val crc: Int
        get() = if (loadIndex()) index!!.crc else 0

    val indexCrc: Int
        get() = crc

    /** Highest group id plus one. */
    val archiveCount: Int
        /**
         * This gives -1, not 0, while the index is not loaded.
         */
        @JvmName("archiveCountValue") get() = if (loadIndex()) index!!.groupCapacity else -1

    val completePercentage: Int
        @JvmName("completePercentageValue") get() = getCompletePercentage()

    val loadingPercentage: Int
        get() = getCompletePercentage()

    private fun loadIndex(): Boolean {
        if (index == null) {
            val loaded = fileWorker.getMasterIndex() ?: return false
            // The arrays come first: another thread (the sound players) takes a set index as ready.
            packed = arrayOfNulls(loaded.groupCapacity)
            unpacked = arrayOfNulls(loaded.groupCapacity)
            index = loaded
        }
        return true
    }

    private fun validGroup(group: Int): Boolean {
        if (!loadIndex()) {
            return false
        }
        val index = index!!
        // A group with no files, including an unlisted id inside the id range, counts as absent.
        return group >= 0 && group < index.groupCapacity && index.groupFileCounts[group] != 0
    }

    private fun validFile(group: Int, file: Int): Boolean {
        if (!validGroup(group)) {
            return false
        }
        // The check is against the file capacity, not the listed ids; a file id in a gap passes,
        // and getFile then returns null because its slot stays empty.
        return file >= 0 && file < index!!.groupFileCapacities[group]
    }

    fun getCapacity(): Int = archiveCount

    fun getArchiveCount(): Int = archiveCount

    /** Highest file id plus one in [group]. */
    fun getGroupCapacity(group: Int): Int = if (validGroup(group)) index!!.groupFileCapacities[group] else 0

    fun getArchiveFileCount(group: Int): Int = getGroupCapacity(group)

    /** The ids of the files [group] holds. */
    fun getValidFileIds(group: Int): IntArray? {
        if (!validGroup(group)) {
            return null
        }
        return index!!.fileIds[group]
    }

    fun getGroupId(name: String): Int {
        if (!loadIndex()) {
            return -1
        }
        val names = index!!.groupNames ?: return -1
        return names.getGroupId(Js5MasterIndex.nameHash(name))
    }

    fun getArchiveId(name: String): Int = getGroupId(name)

    fun validFile(name: String): Boolean = getGroupId(name) >= 0

    private fun fileId(group: Int, name: String): Int {
        val names = index!!.fileNames?.get(group) ?: return -1
        return names.getGroupId(Js5MasterIndex.nameHash(name))
    }

    /** The data of [file] in [group], or null while the group is not here yet. */
    fun getFile(group: Int, file: Int): ByteArray? = getFile(group, file, null)

    fun getFile(group: Int, file: Int, xteaKeys: IntArray?): ByteArray? {
        if (!validFile(group, file)) {
            return null
        }
        // The group is unpacked only when this file is missing; unpack reuses the group's array,
        // so files already held stay.
        if (unpacked!![group]?.get(file) == null && !unpack(group, xteaKeys)) {
            return null
        }
        val files = unpacked!![group]!!
        val data = files[file] ?: return null
        // Once the last file is taken, the group slot is cleared too, so the next read unpacks
        // again, from the packed copy or a new fetch.
        if (loadType == 1) {
            files[file] = null
            if (files.all { it == null }) {
                unpacked!![group] = null
            }
        } else if (loadType == 2 || discardUnpackedAfterUse) {
            unpacked!![group] = null
        }
        return data
    }

    /** A file by its single id: the only group's file, or the only file of group [id]. */
    fun getFile(id: Int): ByteArray? {
        if (!loadIndex()) {
            return null
        }
        // With one group the id is a file id in group 0; otherwise it is a group id and file 0 is
        // read.
        return if (index!!.groupCount == 1) getFile(0, id) else getFile(id, 0)
    }

    fun getNamedFile(groupName: String, fileName: String): ByteArray? {
        val group = getGroupId(groupName)
        if (group < 0) {
            return null
        }
        val file = fileId(group, fileName)
        return if (file < 0) null else getFile(group, file)
    }

    /** [getNamedFile], under the form some callers use. */
    fun getFile(groupName: String, fileName: String): ByteArray? = getNamedFile(groupName, fileName)

    /** True when the group holding [file] of [group] is here (fetching it when it is not). */
    fun isFileReady(group: Int, file: Int): Boolean {
        if (!validFile(group, file)) {
            return false
        }
        if (unpacked!![group]?.get(file) != null) {
            return true
        }
        // Packed data counts as ready even though it has not yet been decrypted or unpacked.
        if (packed!![group] != null) {
            return true
        }
        fetch(group)
        return packed!![group] != null
    }

    fun isFileReady(id: Int): Boolean {
        if (!loadIndex()) {
            return false
        }
        return if (index!!.groupCount == 1) isFileReady(0, id) else isFileReady(id, 0)
    }

    fun isCached(group: Int, file: Int): Boolean = isFileReady(group, file)

    fun isCached(name: String): Boolean {
        val group = getGroupId(name)
        return group >= 0 && isGroupReady(group)
    }

    fun isFileCached(id: Int): Boolean = isFileReady(id)

    fun isNamedCached(name: String): Boolean = isCached(name)

    fun isGroupReady(group: Int): Boolean {
        if (!validGroup(group)) {
            return false
        }
        if (packed!![group] != null || unpacked!![group] != null) {
            return true
        }
        fetch(group)
        return packed!![group] != null
    }

    /** Fetches [group] ahead of use; true once it is here. */
    fun loadArchive(group: Int): Boolean = isGroupReady(group)

    fun prefetch(name: String) {
        val group = getGroupId(name)
        if (group >= 0) {
            fileWorker.prefetch(group)
        }
    }

    fun getArchiveLoadingPercent(name: String): Int {
        val group = getGroupId(name)
        if (group < 0) {
            return 0
        }
        // A group id of 0 or more means the index is loaded, so packed and unpacked exist here.
        if (packed!![group] != null || unpacked!![group] != null) {
            return 100
        }
        return fileWorker.getProgress(group)
    }

    /** How much of the archive is here, 0 to 100. */
    fun getCompletePercentage(): Int {
        if (!loadIndex()) {
            return 0
        }
        val index = index!!
        // An archive with no groups counts as complete.
        if (index.groupCount == 0) {
            return 100
        }
        var total = 0
        for (group in index.groupIds) {
            total += if (packed!![group] != null || unpacked!![group] != null) 100 else fileWorker.getProgress(group)
        }
        // This averages over the listed groups and rounds down: three groups at 100, 100 and 50
        // give 83.
        return total / index.groupCount
    }

    fun fullyLoaded(): Boolean {
        if (!loadIndex()) {
            return false
        }
        var loaded = true
        for (group in index!!.groupIds) {
            // Every missing group is fetched in one pass; a miss does not stop the loop.
            if (packed!![group] == null && unpacked!![group] == null) {
                fetch(group)
                if (packed!![group] == null) {
                    loaded = false
                }
            }
        }
        return loaded
    }

    /** Startup waits for every group of the archive, as the loading stages read them at once. */
    fun fullyLoadedForStartup(): Boolean = fullyLoaded()

    fun getStartupLoadingPercentage(): Int = getCompletePercentage()

    /** Drops the unpacked files of [group]. */
    fun clearArchiveFiles(group: Int) {
        if (validGroup(group)) {
            unpacked!![group] = null
        }
    }

    fun discardUnpacked() {
        if (unpacked != null) {
            unpacked!!.fill(null)
        }
    }

    /** From now on a group's files are dropped after a read when [discard] is true. */
    fun discardUnpacked(discard: Boolean) {
        discardUnpackedAfterUse = discard
        discardUnpacked()
    }

    /** Drops the name tables unless [keep]; names are then no longer looked up. */
    fun discardNames(keep: Boolean) {
        if (!keep && index != null) {
            index!!.groupNames = null
            index!!.fileNames = null
        }
    }

    private fun fetch(group: Int) {
        if (packed!![group] != null) {
            return
        }
        packed!![group] = fileWorker.requestArchive(group)
    }

    private fun unpack(group: Int, xteaKeys: IntArray?): Boolean {
        fetch(group)
        val data = packed!![group] ?: return false
        val index = index!!
        var container = data
        // An all-zero key means the group is not encrypted. Only with a real key is the data
        // copied, so the packed copy stays encrypted for later reads.
        if (xteaKeys != null && (xteaKeys[0] != 0 || xteaKeys[1] != 0 || xteaKeys[2] != 0 || xteaKeys[3] != 0)) {
            container = data.copyOf()
            val buffer = Packet(container)
            // Decryption stops two bytes short of the end, where the version trailer sits.
            buffer.decryptXtea(xteaKeys, container.size - 2)
        }
        val decompressed = Js5Compression.decompress(container)
        // With direct memory mode the packed data is gone after this, so a later unpack has to
        // fetch the group again.
        if (directMemoryMode) {
            packed!![group] = null
        }
        val fileIds = index.fileIds[group]!!
        val files = unpacked!![group] ?: arrayOfNulls<ByteArray>(index.groupFileCapacities[group])
        val count = fileIds.size
        // A group of one file has no chunk table; the whole decompressed data is that file.
        if (count == 1) {
            files[fileIds[0]] = decompressed
        } else {
            // The last byte is the chunk count, and the table of chunks * files ints lies just
            // before it. With 2 files and 1 chunk, the table is 8 bytes ending one byte from the
            // end.
            var position = decompressed.size
            val chunks = decompressed[--position].toInt() and 0xFF
            position -= chunks * count * 4
            val table = Packet(decompressed)
            table.currentPosition = position
            val sizes = IntArray(count)
            // The first pass only totals each file's length over all chunks, so the arrays can be
            // sized. Within a chunk each int adds to the previous file's length: lengths 10 and 14
            // are stored as 10 and 4.
            for (chunk in 0 until chunks) {
                var size = 0
                for (i in 0 until count) {
                    size += table.readInt()
                    sizes[i] += size
                }
            }
            val contents = Array(count) { ByteArray(sizes[it]) }
            val written = IntArray(count)
            // The second pass rereads the table from its start; the chunk data begins at offset 0
            // and runs file after file within each chunk.
            table.currentPosition = position
            var offset = 0
            for (chunk in 0 until chunks) {
                var size = 0
                for (i in 0 until count) {
                    size += table.readInt()
                    System.arraycopy(decompressed, offset, contents[i], written[i], size)
                    written[i] += size
                    offset += size
                }
            }
            for (i in 0 until count) {
                files[fileIds[i]] = contents[i]
            }
        }
        unpacked!![group] = files
        return true
    }
}
