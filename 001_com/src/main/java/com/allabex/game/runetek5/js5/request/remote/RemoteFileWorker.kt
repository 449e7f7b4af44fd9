package com.allabex.game.runetek5.js5.request.remote

import com.allabex.game.runetek5.cache.Decompressor
import com.allabex.game.runetek5.js5.Js5MasterIndex
import com.allabex.game.runetek5.js5.Js5WorkerThread
import com.allabex.game.runetek5.js5.request.FileWorker
import com.allabex.game.runetek5.js5.request.Js5WorkerRequestMessage
import com.allabex.game.runetek5.js5.request.local.LocalRequester
import java.util.zip.CRC32

/**
 * Supplies the groups of one js5 archive, from the disk cache when it holds a valid copy and else
 * from the file server. Everything fetched from the server is written back to the disk cache.
 *
 * A group as stored ends with its two-byte version, so a stale copy on disk is recognised; the
 * server sends the group without it and the version is added from the index.
 */
class RemoteFileWorker(
    private val indexId: Int,
    private val referenceFileSystem: Decompressor?,
    private val dataFileSystem: Decompressor?,
    private val remoteRequester: Js5WorkerThread?,
    private val local: LocalRequester?,
    private val checksum: Int,
    private val digest: ByteArray?,
    private val revision: Int,
    private val loadData: Boolean,
) : FileWorker() {

    private var index: Js5MasterIndex? = null

    private var indexRequest: Js5WorkerRequestMessage? = null

    /** The index request went to the server (true) or to the disk cache (false). */
    private var indexRequestRemote = false

    /** Requests in flight, by group. */
    private val requests = HashMap<Int, Js5WorkerRequestMessage>()

    /** The group requests that went to the server. */
    private val remoteGroups = HashSet<Int>()

    /** Groups asked for ahead of use. */
    private val prefetchQueue = ArrayDeque<Int>()

    /** Groups known to be valid on disk. */
    private val validOnDisk = HashSet<Int>()

    /** How far the index download has come, 0 to 100. */
    val indexPercentageComplete: Int
        get() {
            if (index != null) {
                return 100
            }
            val request = indexRequest ?: return 0
            return request.completion
        }

    val referenceTableCompletion: Int
        get() = indexPercentageComplete

    override fun getMasterIndex(): Js5MasterIndex? {
        index?.let { return it }
        // The disk copy is tried first when both a disk cache and a local requester exist;
        // otherwise the server is asked.
        if (indexRequest == null) {
            if (referenceFileSystem != null && local != null) {
                indexRequest = local.createNormalRequest(indexId, referenceFileSystem)
                indexRequestRemote = false
            } else {
                // No request is made while the urgent queue is full; the next call tries again.
                if (remoteRequester == null || remoteRequester.isUrgentRequestQueueFull()) {
                    return null
                }
                // Index requests go to archive 255, with this archive's id as the file.
                indexRequest = remoteRequester.request(flag = 0, highPriority = true, archive = 255, file = indexId)
                indexRequestRemote = true
            }
        }
        val request = indexRequest!!
        if (request.waiting) {
            return null
        }
        val data = request.getPayload()
        try {
            if (data == null) {
                throw RuntimeException()
            }
            val loaded = Js5MasterIndex(data, checksum, digest)
            // The CRC and digest are checked in the constructor; the index version must also match
            // the revision.
            if (loaded.version != revision) {
                throw RuntimeException()
            }
            index = loaded
            // Only an index from the server is stored, since a disk copy is already there.
            if (indexRequestRemote && referenceFileSystem != null && local != null) {
                local.createStoreRequest(indexId, data, referenceFileSystem)
            }
        } catch (e: RuntimeException) {
            indexRequest = null
            if (indexRequestRemote) {
                // The server sent a bad index: try again on the next call.
                return null
            }
            // A bad copy on disk: fetch the index from the server instead.
            if (remoteRequester != null && !remoteRequester.isUrgentRequestQueueFull()) {
                indexRequest = remoteRequester.request(flag = 0, highPriority = true, archive = 255, file = indexId)
                indexRequestRemote = true
            }
            return null
        }
        // The request is dropped once the index is set; from then on the index is returned
        // directly.
        indexRequest = null
        return index
    }

    /** The group's data, version trailer included, or null while it is still on its way. */
    override fun requestArchive(archiveId: Int): ByteArray? {
        val request = request(archiveId, true) ?: return null
        if (request.waiting) {
            return null
        }
        return complete(archiveId, request)
    }

    override fun prefetch(fileId: Int) {
        // A group already in flight or already queued is not queued twice.
        if (requests.containsKey(fileId) || prefetchQueue.contains(fileId)) {
            return
        }
        prefetchQueue.addLast(fileId)
    }

    override fun getProgress(fileId: Int): Int {
        // With no request in flight, a group once found valid reports 100 and any other reports 0.
        val request = requests[fileId] ?: return if (validOnDisk.contains(fileId)) 100 else 0
        return request.completion
    }

    /** Starts the queued prefetches while the server queue has room. */
    fun processPrefetchQueue() {
        if (index == null) {
            return
        }
        while (prefetchQueue.isNotEmpty()) {
            // The loop stops when the server has no room and leaves the rest queued; with no
            // server, every queued group is started.
            if (remoteRequester != null && remoteRequester.regularRequestUnavailable()) {
                return
            }
            val group = prefetchQueue.removeFirst()
            request(group, false)
        }
    }

    /** Finishes the requests that have arrived: checks them and keeps the good ones on disk. */
    fun loop() {
        if (index == null) {
            getMasterIndex()
            return
        }
        if (!loadData) {
            return
        }
        // Only background requests finish here, and their data is stored and not returned. Urgent
        // ones are left for requestArchive, which hands their data to its caller. The list is
        // copied first because complete removes entries from the map.
        val done = requests.entries.filter { !it.value.waiting && !it.value.highPriority }
        for ((group, request) in done) {
            complete(group, request)
        }
    }

    /** Drops the requests in flight, so they are asked for again (after the connection changed). */
    fun reset() {
        requests.clear()
        remoteGroups.clear()
        if (indexRequestRemote) {
            indexRequest = null
        }
    }

    private fun request(group: Int, urgent: Boolean): Js5WorkerRequestMessage? {
        val index = getMasterIndex() ?: return null
        if (group < 0 || group >= index.groupCapacity) {
            return null
        }
        // A request already in flight is returned whatever its priority.
        requests[group]?.let { return it }
        val request: Js5WorkerRequestMessage
        // A group that has gone to the server is not read from disk until the server's answer is
        // handled.
        if (dataFileSystem != null && local != null && !remoteGroups.contains(group)) {
            request = if (urgent) local.createPriorityRequest(group, dataFileSystem) else local.createNormalRequest(group, dataFileSystem)
        } else {
            request = requestRemote(group, urgent) ?: return null
        }
        requests[group] = request
        return request
    }

    private fun requestRemote(group: Int, urgent: Boolean): Js5WorkerRequestMessage? {
        val requester = remoteRequester ?: return null
        if (if (urgent) requester.isUrgentRequestQueueFull() else requester.regularRequestUnavailable()) {
            return null
        }
        remoteGroups.add(group)
        return requester.request(flag = 2, highPriority = urgent, archive = indexId, file = group)
    }

    /**
     * Checks an arrived group against the index; a bad or stale copy on disk is asked of the server
     * instead, and a bad copy from the server is asked for again.
     */
    private fun complete(group: Int, request: Js5WorkerRequestMessage): ByteArray? {
        val index = this.index!!
        val remote = remoteGroups.contains(group)
        // The request is removed before any checks, so a failure leaves nothing in flight and the
        // next call starts a new request.
        requests.remove(group)
        val data = request.getPayload()
        // Fewer than 2 bytes cannot hold the version trailer.
        if (data == null || data.size < 2) {
            if (!remote) {
                requestRemoteAgain(group)
            } else {
                remoteGroups.remove(group)
            }
            return null
        }
        // The version is cut to 16 bits: an index version of 0x12345 is kept as 0x2345.
        val version = index.groupVersions[group] and 0xFFFF
        if (remote) {
            // The last two bytes of the server's payload are overwritten with the index version,
            // so what is stored on disk carries it.
            data[data.size - 2] = (version ushr 8).toByte()
            data[data.size - 1] = version.toByte()
        }
        val crc = CRC32()
        // The CRC leaves out the two-byte trailer.
        crc.update(data, 0, data.size - 2)
        val storedVersion = ((data[data.size - 2].toInt() and 0xFF) shl 8) or (data[data.size - 1].toInt() and 0xFF)
        if (crc.value.toInt() != index.groupCrcs[group] || storedVersion != version) {
            if (remote) {
                // A bad copy from the server is dropped and asked for again on the next call.
                remoteGroups.remove(group)
                return null
            }
            requestRemoteAgain(group)
            return null
        }
        if (remote) {
            remoteGroups.remove(group)
            if (dataFileSystem != null && local != null) {
                local.createStoreRequest(group, data, dataFileSystem)
            }
        }
        // Groups read back from disk are marked here as well as those from the server.
        validOnDisk.add(group)
        return data
    }

    private fun requestRemoteAgain(group: Int) {
        val request = requestRemote(group, true) ?: return
        requests[group] = request
    }
}
