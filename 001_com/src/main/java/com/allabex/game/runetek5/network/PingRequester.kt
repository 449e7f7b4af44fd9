/*
 * Resolves host names and pings them on background threads, and also sends periodic keepalive
 * packets on the client's connections. One daemon dispatcher thread waits on requestQueue and
 * hands each PingRequest to a fixed pool of up to MAX_CONCURRENT_PINGS daemon threads. It stops
 * when it dequeues the activeRequest sentinel. Callers get a PingRequest back at once and read its
 * ping field later, after a pool thread writes the measured value, or 1000 on failure.
 */
package com.allabex.game.runetek5.network

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import belrebex.ping.Ping
import java.io.IOException
import java.net.InetAddress
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class PingRequester : Runnable {

    val activeRequest = Any()
    val requestQueue: Queue<Any> = LinkedList()
    var executingThread: Thread? = Thread(this)

    private val pingThreadPool: ExecutorService = Executors.newFixedThreadPool(MAX_CONCURRENT_PINGS) { r ->
        Thread(r).apply { isDaemon = true }
    }

    private val activeOperations = AtomicInteger(0)

    /**
     * This block runs after the pool and counter initializers above, because Kotlin initializes in
     * declaration order, so run() never sees those fields unset.
     */
    init {
        executingThread!!.isDaemon = true
        executingThread!!.start()
    }

    fun createPingRequest(ip: String?): PingRequest {
        if (executingThread == null) {
            throw IllegalStateException("PingRequester has been shut down")
        }
        if (ip == null) {
            throw IllegalArgumentException("IP address cannot be null")
        }
        val pingRequest = PingRequest(ip)
        queueRequest(pingRequest)
        return pingRequest
    }

    /**
     * notify wakes the dispatcher if it is blocked in wait inside run(). Both sides hold the
     * queue's monitor while touching the queue.
     */
    fun queueRequest(request: Any) {
        synchronized(requestQueue) {
            requestQueue.add(request)
            (requestQueue as Object).notify()
        }
    }

    /**
     * Queues the sentinel behind any pending requests, so those are dispatched first, then waits
     * for the dispatcher to exit. Shutting the pool down still lets pings that were already
     * submitted finish.
     */
    fun shutdown() {
        if (executingThread != null) {
            queueRequest(activeRequest)
            try {
                executingThread!!.join()
            } catch (e: InterruptedException) {
                // Ignore the interrupted exception
            }
            executingThread = null
            pingThreadPool.shutdown()
        }
    }

    override fun run() {
        while (true) {
            var request: Any? = null
            synchronized(requestQueue) {
                request = requestQueue.poll()
                // The loop is needed because wait can return while the queue is still empty, for
                // example after an interrupt.
                while (request == null) {
                    try {
                        (requestQueue as Object).wait()
                    } catch (e: InterruptedException) {
                        // Ignore the interrupted exception
                    }
                    request = requestQueue.poll()
                }
                // The active request object is the shutdown signal
                if (request == activeRequest) {
                    return
                }
            }

            // Only this thread increments activeOperations and pool threads only decrement it, so
            // checking and then incrementing cannot push the count past the limit.
            if (activeOperations.get() < MAX_CONCURRENT_PINGS) {
                val pingRequest = request as PingRequest
                activeOperations.incrementAndGet()
                pingThreadPool.submit {
                    try {
                        processPingRequest(pingRequest)
                    } finally {
                        activeOperations.decrementAndGet()
                    }
                }
            } else {
                // At capacity the request goes to the back of the queue and the dispatcher sleeps
                // 50 ms, so requests already queued behind it are tried first on the next pass.
                queueRequest(request!!)
                try {
                    Thread.sleep(50)
                } catch (e: InterruptedException) {
                    // Ignore the interrupted exception
                }
            }
        }
    }

    private fun processPingRequest(pingRequest: PingRequest) {
        // 1000 is the result on any failure, because the finally block copies pingResult, which
        // keeps this value if resolving the address or Ping.ping throws.
        var pingResult = 1000
        try {
            val inetAddress = InetAddress.getByName(pingRequest.ip)
            val addressBytes = inetAddress.getAddress()

            pingResult = Ping.ping(
                addressBytes[0],
                addressBytes[1],
                addressBytes[2],
                addressBytes[3],
                1000L
            )

        } catch (e: Throwable) {
            pingRequest.ping = 1000
        } finally {
            pingRequest.ping = pingResult
        }
    }

    companion object {

        @JvmField
        var CURRENT_REQUEST: PingRequest? = null

        @JvmField
        var cameraTargetAbsX: Int = 0

        private const val MAX_CONCURRENT_PINGS: Int = 10

        @JvmField
        var NEXT_PING_UPDATE_TO_SERVER: Long = 0L

        /**
         * Each call raises lastFlush on a context. Without force, a PING packet is sent only once
         * lastFlush reaches 50, that is on every 50th call after a reset. A failed flush marks the
         * context dropped instead of throwing, and nothing happens unless the game state is
         * rendering a scene.
         */
        @JvmStatic
        fun keepalive(force: Boolean) {
            SoundEffectPlayer.updatePlayers()
            if (GameState.isRenderingScene(Client.gameState)) {
                val connectionContexts = Client.connectionContexts
                val length = connectionContexts.size
                for (index in 0..<length) {
                    val connectionContext = connectionContexts[index]
                    connectionContext.lastFlush++
                    if (connectionContext.lastFlush < 50 && !force) {
                        return
                    }

                    connectionContext.lastFlush = 0
                    if (!connectionContext.dropped && connectionContext.connection != null) {
                        val clientPingPacket =
                            PacketEncoder.createPacket(ClientProt.PING, connectionContext.isaac)
                        connectionContext.queuePacket(clientPingPacket)
                        try {
                            connectionContext.flush()
                        } catch (e: IOException) {
                            connectionContext.dropped = true
                        }
                    }
                }
                SoundEffectPlayer.updatePlayers()
            }
        }
    }
}
