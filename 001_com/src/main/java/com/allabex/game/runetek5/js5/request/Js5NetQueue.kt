package com.allabex.game.runetek5.js5.request

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.Queue
import com.allabex.game.runetek5.js5.request.remote.Js5NetQueueRequest
import com.allabex.game.runetek5.network.Connection

/**
 * Requests move between a pending and a waiting queue per priority; limits always count both.
 */
abstract class Js5NetQueue {
    @Volatile
    @JvmField
    var failedRequests = 0
    @JvmField
    @Volatile
    var connectionStatus = 0
    @JvmField
    protected var cycleTime: Long = 0
    @JvmField
    protected var lastConnectionInteraction = 0
    @JvmField
    protected var lastRemoteRequest: Js5NetQueueRequest? = null
    @JvmField
    protected val priorityRequests = Queue<Js5NetQueueRequest>()
    @JvmField
    protected val waitingPriorityRequests = Queue<Js5NetQueueRequest>()
    @JvmField
    protected val regularRequests = Queue<Js5NetQueueRequest>()
    @JvmField
    protected val waitingRegularRequests = Queue<Js5NetQueueRequest>()
    @JvmField
    protected val outgoing = Packet(6)
    @JvmField
    protected var encryption: Byte = 0
    @JvmField
    protected val incoming = Packet(10)

    //TODO NAMING & DOCS, ALSO WHY IS THIS index FIRST & FILE SECOND?!
    @Synchronized
    fun request(index: Int, fileId: Int, padding: Byte, hasPriority: Boolean): Js5NetQueueRequest {
        // Packs the index into the high 32 bits and the file id into the low 32, e.g. index 2,
        // file 5 gives 0x200000005. A negative fileId sign-extends and borrows from the index
        // half.
        val indexReference = (index.toLong() shl 32) + fileId.toLong()
        val request = Js5NetQueueRequest()
        request.indexReference = indexReference
        request.padding = padding
        request.highPriority = hasPriority
        if (hasPriority) {
            // At most 50 priority requests may be pending or waiting at once; one more throws
            // instead of queueing.
            if (priorityRequestCount() >= 50) {
                throw RuntimeException()
            }

            priorityRequests.insert(request)
        } else {
            // Regular requests are capped at 20, counting both pending and waiting queues;
            // exceeding it throws.
            if (regularRequestCount() >= 20) {
                throw RuntimeException()
            }

            regularRequests.insert(request)
        }

        return request
    }

    /**
     * Callers should check this before request with hasPriority false, since the same limit of 20
     * throws there. The check and the insert are separate locks, so another thread can still fill
     * the queue between them.
     */
    fun regularRequestUnavailable(): Boolean {
        return regularRequestCount() >= 20
    }

    @Synchronized
    protected fun regularRequestCount(): Int {
        return regularRequests.size() + waitingRegularRequests.size()
    }

    @Synchronized
    fun priorityRequestCount(): Int {
        return priorityRequests.size() + waitingPriorityRequests.size()
    }

    /**
     * Mirrors the limit of 50 checked in request for priority requests.
     */
    fun priorityRequestUnavailable(): Boolean {
        return priorityRequestCount() >= 50
    }

    /** Urgent requests pending or waiting. */
    val urgentRequestCount: Int
        get() = priorityRequestCount()

    /** [sendLoginState], under the name some callers use. */
    fun writeLoggedIn(loggedIn: Boolean) {
        sendLoginState(loggedIn)
    }

    /** [priorityRequestUnavailable], under the name some callers use. */
    fun isUrgentRequestQueueFull(): Boolean = priorityRequestUnavailable()

    /**
     * Queues a request for [file] of [archive]; [flag] is the number of bytes kept free after the
     * data (the version trailer).
     */
    fun request(flag: Int, highPriority: Boolean, archive: Int, file: Int): Js5NetQueueRequest {
        return request(archive, file, flag.toByte(), highPriority)
    }

    /**
     * Sends requests in queue to backend
     */
    abstract fun pulse(): Boolean

    /**
     * Builds a Js5NetQueue, and actually connects to the client's host
     */
    abstract fun init(connection: Connection, loggedIn: Boolean)

    /**
     * Sends the game's login state
     */
    abstract fun sendLoginState(loginState: Boolean)

    /**
     * Closes connection to host
     */
    abstract fun closeStream()

    /**
     * Requests for the connections to terminate
     */
    abstract fun requestTermination()

    /**
     * Drops the connection to the host
     */
    abstract fun dropConnection()

    /**
     * Disconnects from current host
     */
    abstract fun disconnect()

    /**
     * Rejects bytes from client, and advances js5 to state before sending bytes
     */
    abstract fun rejectPayload()

}
