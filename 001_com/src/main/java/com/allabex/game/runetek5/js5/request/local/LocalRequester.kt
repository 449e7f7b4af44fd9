/*
 * Runs a daemon worker thread that drains a shared queue of LocalRequest jobs, writing bytes into
 * or reading them from a Decompressor away from the caller. Store and queued-read jobs go through
 * addRequest, which wakes the worker; createPriorityRequest instead reads on the caller's thread.
 * Queue access and requestCount changes all happen under the queue's monitor, which also carries
 * the wait/notify signal. The worker clears each job's waiting flag once handled, even when the
 * read or write throws.
 */
package com.allabex.game.runetek5.js5.request.local

import com.allabex.game.runetek5.cache.Decompressor
import com.allabex.game.runetek5.cache.node.Queue
import com.allabex.game.runetek5.network.packet.PacketEncoder
import kotlin.jvm.JvmField

/**
 * A threaded way to request local JS5 files to be read/stored
 */
class LocalRequester : Runnable {

    val queue: Queue<LocalRequest> = Queue()
    var executingThread: Thread? = Thread(this, "js5-local")

    /**
     * Jobs enqueued but not yet taken by the worker.
     */
    @JvmField
    var requestCount: Int = 0

    @Volatile
    var shutdown: Boolean = false

    init {
        executingThread?.isDaemon = true
        executingThread?.priority = 7
        executingThread?.start()
    }

    override fun run() {
        while (!shutdown) {
            var requestNode: LocalRequest?
            synchronized(this.queue) {
                val node = queue.getFirst()
                requestNode = node as? LocalRequest
                if (requestNode == null) {
                    try {
                        (queue as java.lang.Object).wait()
                    } catch (error: InterruptedException) {
                    }
                    // Going back to the loop head re-checks shutdown after every wake-up, so the
                    // notify from shutdown() ends the loop.
                    continue
                }
                requestCount--
            }
            try {
                if (requestNode!!.type == 2) {
                    val fetcher: Decompressor? = requestNode!!.cacheFile
                    fetcher?.put(
                        requestNode!!.indexReference.toInt(), requestNode!!.payload!!,
                        requestNode!!.payload!!.size
                    )
                } else if (requestNode!!.type == 3) {
                    val fetcher: Decompressor? = requestNode!!.cacheFile
                    requestNode!!.payload = fetcher?.decompress(requestNode!!.indexReference.toInt())
                }
            } catch (e: Exception) {
                // Failures are reported and the loop keeps running.
                PacketEncoder.sendErrorToServer(null, e)
            }
            // Set outside the lock and after any failure, so pollers never hang; a failed read
            // leaves payload unset.
            requestNode!!.waiting = false
        }
    }

    fun createPriorityRequest(indexReference: Int, cacheFile: Decompressor): LocalRequest {
        val node = LocalRequest()
        node.type = 1
        synchronized(this.queue) {
            // Looks for a pending store of the same file into the same Decompressor. A read made
            // before the worker writes it then gets the queued bytes instead of what is on disk.
            var currentNode = queue.getNext() as? LocalRequest
            while (currentNode != null) {
                if (indexReference.toLong() == currentNode.indexReference && cacheFile === currentNode.cacheFile && currentNode.type == 2) {
                    node.payload = currentNode.payload
                    node.waiting = false
                    return node
                }
                currentNode = queue.getDirectNext() as? LocalRequest
            }
        }
        // Otherwise the read blocks the calling thread; only this path sets highPriority.
        node.payload = cacheFile.decompress(indexReference)
        node.waiting = false
        node.highPriority = true
        return node
    }


    fun createStoreRequest(key: Int, payload: ByteArray, cacheFile: Decompressor): LocalRequest {
        val payloadRequest = LocalRequest()
        payloadRequest.type = 2
        payloadRequest.indexReference = key.toLong()
        payloadRequest.payload = payload
        payloadRequest.cacheFile = cacheFile
        payloadRequest.highPriority = false
        addRequest(payloadRequest)
        return payloadRequest
    }

    fun createNormalRequest(fileId: Int, cacheFile: Decompressor): LocalRequest {
        val node = LocalRequest()
        node.type = 3
        node.indexReference = fileId.toLong()
        node.cacheFile = cacheFile
        node.highPriority = false
        addRequest(node)
        return node
    }

    fun addRequest(request: LocalRequest) {
        synchronized(this.queue) {
            queue.insert(request)
            requestCount++
            (queue as java.lang.Object).notifyAll()
        }
    }

    /**
     * The flag is set before the locked notify so a worker parked in wait() sees it. join() lets
     * the current job finish, and jobs still queued are left unprocessed.
     */
    fun shutdown() {
        shutdown = true
        synchronized(this.queue) {
            (queue as java.lang.Object).notifyAll()
        }
        try {
            executingThread?.join()
        } catch (ignored: InterruptedException) {
        }
        executingThread = null
    }

    companion object {
        /** The client's disk cache requester. */
        @JvmStatic
        val localRequester: LocalRequester?
            get() = com.allabex.game.runetek5.config.Resource.localRequesterJs5
    }
}
