/*
 * Downloads the master index (archive 255, file 255) through the worker thread and checks it
 * against an RSA-decrypted signature holding a Whirlpool digest. It then hands out one
 * RemoteFileWorker per archive, each built from that archive's 72-byte entry. The constructor
 * queues the index request only if the urgent queue has room. initialize must be polled until it
 * returns true, because getRemoteFileWorker throws until the index is verified. pulse drives every
 * worker created so far. The single masterIndexBuffer is repositioned before each read, so those
 * reads depend on the position they set.
 */
package com.allabex.game.runetek5.js5.request

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.Decompressor
import com.allabex.game.runetek5.js5.Js5WorkerThread
import com.allabex.game.runetek5.js5.Whirlpool
import com.allabex.game.runetek5.js5.request.local.LocalRequester
import com.allabex.game.runetek5.js5.request.remote.Js5NetQueueRequest
import com.allabex.game.runetek5.js5.request.remote.RemoteFileWorker

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

import unnamed.BigInt

/**
 * Manages the JS5 master index and the [RemoteFileWorker] for each archive.
 */
@OriginalClass("client!eb")
public class RequestManager @OriginalMember(owner = "client!eb", name = "<init>", descriptor = "(Lclient!tha;Lclient!aca;Ljava/math/BigInteger;Ljava/math/BigInteger;)V") public constructor(
    @OriginalArg(0) private val remoteRequester: Js5WorkerThread?,
    @OriginalArg(1) private val localRequester: LocalRequester?,
    @OriginalArg(2) updateServerExponent: BigInt?,
    @OriginalArg(3) updateServerModulus: BigInt?,
) {

    /** A manager checking the master index with the client's own js5 key. */
    public constructor(remoteRequester: Js5WorkerThread?, localRequester: LocalRequester?) :
        this(remoteRequester, localRequester, js5RsaExponent, js5Modulus)

    /**
     * The download request for the master index.
     */
    @OriginalMember(owner = "client!eb", name = "i", descriptor = "Lclient!mba;")
    private var masterIndexRequest: Js5NetQueueRequest? = null

    /**
     * The buffer containing the master index data.
     */
    @OriginalMember(owner = "client!eb", name = "d", descriptor = "Lclient!cea;")
    private var masterIndexBuffer: Packet? = null

    /**
     * The [RemoteFileWorker] instances for each archive in the JS5 index.
     */
    @OriginalMember(owner = "client!eb", name = "e", descriptor = "[Lclient!bja;")
    private var remoteFileWorkers: Array<RemoteFileWorker?>? = null

    /**
     * The modulus value for the update server RSA cipher.
     */
    @OriginalMember(owner = "client!eb", name = "g", descriptor = "Ljava/math/BigInteger;")
    private val updateServerModulus: BigInt?

    /**
     * The exponent value for the update server RSA cipher.
     */
    @OriginalMember(owner = "client!eb", name = "b", descriptor = "Ljava/math/BigInteger;")
    private val updateServerExponent: BigInt?

    init {
        this.updateServerModulus = updateServerModulus
        this.updateServerExponent = updateServerExponent

        // The index is queued now only if the urgent queue has room; otherwise initialize queues
        // it later. A null remoteRequester fails here through the !! operator.
        if (!remoteRequester!!.isUrgentRequestQueueFull()) {
            this.masterIndexRequest = remoteRequester.request(
                flag = 0,
                highPriority = true,
                archive = 255,
                file = 255
            )
        }
    }

    /**
     * Pulse each [RemoteFileWorker] to update their requests.
     */
    @OriginalMember(owner = "client!eb", name = "a", descriptor = "(I)V")
    public fun pulse() {
        // Nothing is driven until initialize has verified the index and allocated the array.
        if (remoteFileWorkers == null) {
            return
        }

        // Two separate passes: every worker's prefetch queue is processed before any worker's loop
        // runs.
        for (i in remoteFileWorkers!!.indices) {
            if (remoteFileWorkers!![i] != null) {
                remoteFileWorkers!![i]!!.processPrefetchQueue()
            }
        }

        for (i in remoteFileWorkers!!.indices) {
            if (remoteFileWorkers!![i] != null) {
                remoteFileWorkers!![i]!!.loop()
            }
        }
    }

    /**
     * Gets a [RemoteFileWorker] for an archive with the given file systems.
     */
    @OriginalMember(owner = "client!eb", name = "a", descriptor = "(Lclient!nw;ILclient!nw;I)Lclient!bja;")
    public fun getWorker(
        @OriginalArg(0) referenceFileSystem: Decompressor?,
        @OriginalArg(1) indexId: Int,
        @OriginalArg(2) dataFileSystem: Decompressor?,
    ): RemoteFileWorker? {
        return getRemoteFileWorker(
            indexId = indexId,
            referenceFileSystem = referenceFileSystem,
            dataFileSystem = dataFileSystem
        )
    }

    /** [getWorker] with the archive first, then the data and the index file systems. */
    public fun getWorker(indexId: Int, dataFileSystem: Decompressor?, referenceFileSystem: Decompressor?): RemoteFileWorker? {
        return getRemoteFileWorker(
            indexId = indexId,
            referenceFileSystem = referenceFileSystem,
            dataFileSystem = dataFileSystem
        )
    }

    /**
     * Ensures that the RequestManager is initialized, or will be able to initialize.
     */
    @OriginalMember(owner = "client!eb", name = "c", descriptor = "(I)Z")
    public fun initialize(): Boolean {
        // The verified buffer is kept, so later calls return true at once.
        if (masterIndexBuffer != null) {
            return true
        }

        // Covers the case where the constructor could not queue the request because the urgent
        // queue was full.
        if (this.masterIndexRequest == null) {
            if (remoteRequester!!.isUrgentRequestQueueFull()) {
                return false
            }

            this.masterIndexRequest = remoteRequester.request(
                flag = 0,
                highPriority = true,
                archive = 255,
                file = 255
            )
        }

        // The index is still downloading, so the caller must call again later.
        if (masterIndexRequest!!.waiting) {
            return false
        }

        val packet = Packet(masterIndexRequest!!.getData()!!)
        // The archive count byte sits at offset 5, and the entries follow from offset 6. This
        // matches the indexId * 72 + 6 offsets used below.
        packet.currentPosition = 5

        val fileCount = packet.readUByte()
        // Skips all entries. For example, 30 archives take 2160 bytes, which leaves the position
        // at 2166, where the signature block starts.
        packet.currentPosition += fileCount * 72

        // Everything from the end of the entries to the end of the buffer is taken as the
        // signature block.
        val encrypted = ByteArray(packet.buffer!!.size - packet.currentPosition)
        packet.readBytes(encrypted, 0, encrypted.size)

        var checksum = encrypted
        // When both key parts are set, the block is RSA-decrypted as block^exponent mod modulus;
        // otherwise the raw bytes are compared as they are.
        if (updateServerExponent != null && updateServerModulus != null) {
            checksum = BigInt(encrypted).modPow(updateServerExponent, updateServerModulus).toByteArray()
        }

        // Exactly 65 bytes are required. Index 0 is skipped, and indices 1 to 64 must equal the
        // computed digest.
        if (checksum.size != 65) {
            throw RuntimeException()
        }

        // Hashes from offset 5 over the count byte and all entries. The length works out to 1 +
        // fileCount * 72; for example, 2166 - 5 = 2161 bytes for 30 archives.
        val hash = Whirlpool.digest(5, packet.buffer, packet.currentPosition - encrypted.size - 5)
        // A single mismatched byte throws before masterIndexBuffer is set, so an index that fails
        // the check is never stored.
        for (i in 0 until 64) {
            if (checksum[i + 1] != hash[i]) {
                throw RuntimeException()
            }
        }

        // Only a verified index is stored. The worker array gets one empty slot per archive, and
        // getRemoteFileWorker fills those slots on demand.
        masterIndexBuffer = packet
        remoteFileWorkers = arrayOfNulls(fileCount)
        return true
    }

    /**
     * Checks if a specific archive ID (the [indexId]) is in the master index.
     */
    public fun hasArchive(indexId: Int): Boolean {
        // Before initialize succeeds, every archive is reported as missing rather than raising an
        // error.
        val masterIndex = masterIndexBuffer ?: return false
        if (indexId < 0 || indexId >= remoteFileWorkers!!.size) {
            return false
        }

        // Each entry starts with a checksum int followed by a revision int; for example, archive 2
        // is read from offset 2 * 72 + 6 = 150.
        masterIndex.currentPosition = indexId * 72 + 6
        val checksum = masterIndex.readInt()
        val revision = masterIndex.readInt()
        // An entry whose checksum and revision are both zero counts as absent.
        return checksum != 0 || revision != 0
    }

    /**
     * Gets or creates a new [RemoteFileWorker] for the archive [indexId] with the appropriate file systems, as well as
     * caches the response in the [remoteFileWorkers] array.
     */
    @OriginalMember(owner = "client!eb", name = "a", descriptor = "(BZILclient!nw;Lclient!nw;)Lclient!bja;")
    private fun getRemoteFileWorker(
        @OriginalArg(2) indexId: Int,
        @OriginalArg(3) referenceFileSystem: Decompressor?,
        @OriginalArg(4) dataFileSystem: Decompressor?,
    ): RemoteFileWorker {
        // Unlike hasArchive, asking before initialize or with an out-of-range id throws instead of
        // returning a result.
        if (masterIndexBuffer == null) {
            throw RuntimeException()
        }

        if (indexId < 0 || indexId >= remoteFileWorkers!!.size) {
            throw RuntimeException()
        }

        // A worker is created once per archive and then reused, so file systems passed on later
        // calls for the same archive are ignored.
        if (remoteFileWorkers!![indexId] == null) {
            masterIndexBuffer!!.currentPosition = indexId * 72 + 6
            val checksum = masterIndexBuffer!!.readInt()
            val revision = masterIndexBuffer!!.readInt()

            val digest = ByteArray(64)
            // The 64-byte digest follows the two ints and fills out the 72-byte entry (4 + 4 +
            // 64).
            masterIndexBuffer!!.readBytes(digest, 0, 64)

            remoteFileWorkers!![indexId] = RemoteFileWorker(
                indexId = indexId,
                referenceFileSystem = referenceFileSystem,
                dataFileSystem = dataFileSystem,
                remoteRequester = remoteRequester,
                local = localRequester,
                checksum = checksum,
                digest = digest,
                revision = revision,
                loadData = true
            )
        }

        return remoteFileWorkers!![indexId]!!
    }

    /**
     * Holds the shared instance and the default RSA key used by the two-argument constructor. The
     * key parts are mutable, and the constructor reads them when it runs, so a change affects only
     * managers built afterwards.
     */
    public companion object {
        /**
         * The request manager.
         */
        @OriginalMember(owner = "client!pq", name = "r", descriptor = "Lclient!eb;")
        @JvmField
        public var requestManager: RequestManager? = null

        /**
         * The hardcoded js5 modulus value.
         */
        @OriginalMember(owner = "client!et", name = "H", descriptor = "Ljava/math/BigInteger;")
        @JvmField
        public var js5Modulus: BigInt? = BigInt("d6808be939bbfd2ec4e96b1581ce3e1144b526e7643a72e3c64fbb902724fbfcf14ab601da6d6f8dbb57d1c369d080d9fc392abeb7886e0076d07f2aea5810e540d2817fd1967e35b39cc95cf7c9170b5fb55f5bf95524b60e938f0d64614bc365b87d66963a8cc8664e32875366099ef297180d01c7c3842162865e11d92299", 16)

        /**
         * The hardcoded js5 RSA exponent value.
         */
        @OriginalMember(owner = "client!jca", name = "c", descriptor = "Ljava/math/BigInteger;")
        @JvmField
        public var js5RsaExponent: BigInt? = BigInt("10001", 16)
    }
}
