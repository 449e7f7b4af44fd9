/*
 * Opens a TCP connection on a background daemon thread as soon as it is constructed, so the
 * constructor returns before the connect finishes. Its streams connect lazily: the first read or
 * write blocks in awaitSocket until the worker reports success, failure or close. Timeout and
 * no-delay settings made early are stored and applied to the real socket once it exists. close can
 * run at any point and cancels a connect still in progress.
 */
package com.allabex.game.runetek5.network

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

class PendingConnectSocket(private val targetHost: String, private val targetPort: Int) : Socket() {
    /**
     * Connect timeout in ms, clamped to 100..120000; for example "50" becomes 100, and a missing
     * or non-numeric value gives 8000.
     */
    private val connectTimeoutMs = System.getProperty("net.connecttimeoutms")?.toIntOrNull()?.coerceIn(100, 120_000) ?: 8_000

    /**
     * Limit on how long stream users wait for the worker; by default it is longer than the 8000 ms
     * connect timeout.
     */
    private val waitTimeoutMs = System.getProperty("net.connectwaitms")?.toIntOrNull()?.coerceIn(100, 180_000) ?: 15_000

    private enum class State { CONNECTING, CONNECTED, FAILED, CLOSED }

    /**
     * The worker moves it from CONNECTING to CONNECTED or FAILED, and close moves it from any
     * state to CLOSED, so compareAndSet decides which of the two wins.
     */
    private val state = AtomicReference(State.CONNECTING)
    /**
     * Released exactly once by the worker's finally block, and also by close, so waiters wake up
     * on cancellation.
     */
    private val ready = CountDownLatch(1)

    @Volatile
    private var failure: IOException? = null

    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var soTimeoutMs = 0

    /**
     * Null means the caller never asked, so the real socket keeps its own default.
     */
    @Volatile
    private var tcpNoDelayRequested: Boolean? = null

    private val input = LazyInputStream()
    private val output = LazyOutputStream()

    init {
        Thread({ connectWorker() }, "net-connect").apply {
            isDaemon = true
            priority = Thread.NORM_PRIORITY + 1
            start()
        }
    }

    /**
     * Runs on the worker thread; if close already happened, it only releases waiters and never
     * dials out.
     */
    private fun connectWorker() {
        if (state.get() == State.CLOSED) {
            ready.countDown()
            return
        }
        val startNs = System.nanoTime()
        var opened: Socket? = null
        try {
            val address = InetSocketAddress(targetHost, targetPort)
            if (address.isUnresolved) throw IOException("Unknown host $targetHost")

            val created = Socket()
            opened = created
            created.connect(address, connectTimeoutMs)
            // Published before the state change, so setter calls made from here on also reach the
            // real socket; applyOptions covers the calls made before.
            socket = created
            applyOptions(created)

            // The state change fails only if close ran during the connect, so the new socket is
            // dropped and closed.
            if (!state.compareAndSet(State.CONNECTING, State.CONNECTED)) {
                socket = null
                closeQuietly(created)
            }
        } catch (t: Throwable) {
            // Any other Throwable is wrapped, so awaitSocket always has an IOException to pass on.
            failure = if (t is IOException) t else IOException(t.message ?: t.javaClass.simpleName, t)
            state.compareAndSet(State.CONNECTING, State.FAILED)
            closeQuietly(opened)
        } finally {
            // Counting down in finally means waiters are never left hanging until waitTimeoutMs.
            ready.countDown()
            val elapsedMs = (System.nanoTime() - startNs) / 1_000_000L
            // A diagnostic line is printed for connects of 250 ms or more, or for every connect
            // when net.connectdiag is set.
            if (elapsedMs >= 250 || System.getProperty("net.connectdiag") != null) {
                val what =
                    when (state.get()) {
                        State.CONNECTED -> "connected"
                        State.CLOSED -> "cancelled"
                        else -> failure?.message ?: "not connected"
                    }
                System.err.println("[NetConnect] $targetHost:$targetPort $what in $elapsedMs ms")
            }
        }
    }

    private fun awaitSocket(): Socket {
        if (!ready.await(waitTimeoutMs.toLong(), TimeUnit.MILLISECONDS)) {
            throw IOException("Timed out connecting to $targetHost:$targetPort")
        }
        // After the latch is released, the state decides the result, and each outcome other than
        // success becomes an IOException.
        return when (state.get()) {
            State.CONNECTED -> socket ?: throw IOException("Connection to $targetHost:$targetPort was closed")

            State.FAILED -> {
                val cause = failure ?: throw IOException("Failed to connect to $targetHost:$targetPort")
                throw IOException(cause.message ?: "Failed to connect to $targetHost:$targetPort", cause)
            }

            else -> throw IOException("Connection to $targetHost:$targetPort was closed")
        }
    }

    override fun getInputStream(): InputStream = input

    override fun getOutputStream(): OutputStream = output

    /**
     * The value is stored for applyOptions and also applied right away if the real socket already
     * exists.
     */
    override fun setSoTimeout(timeout: Int) {
        soTimeoutMs = timeout
        socket?.let { s ->
            try { s.soTimeout = timeout } catch (_: Exception) {}
        }
    }

    override fun setTcpNoDelay(on: Boolean) {
        tcpNoDelayRequested = on
        socket?.let { s ->
            try { s.tcpNoDelay = on } catch (_: Exception) {}
        }
    }

    override fun close() {
        // getAndSet makes repeated close calls a no-op.
        if (state.getAndSet(State.CLOSED) == State.CLOSED) return
        val real = socket
        socket = null
        closeQuietly(real)
        try { super.close() } catch (_: IOException) {}
        // Waiters then see CLOSED and throw the "was closed" error.
        ready.countDown()
    }

    internal fun isConnecting(): Boolean = state.get() == State.CONNECTING

    private fun applyOptions(target: Socket) {
        soTimeoutMs.takeIf { it > 0 }?.let { timeout ->
            try { target.soTimeout = timeout } catch (_: Exception) {}
        }
        tcpNoDelayRequested?.let { noDelay ->
            try { target.tcpNoDelay = noDelay } catch (_: Exception) {}
        }
    }

    private fun closeQuietly(target: Socket?) {
        try { target?.close() } catch (_: IOException) {}
    }

    private inner class LazyInputStream : InputStream() {
        private var delegate: InputStream? = null

        /**
         * The lock is held while waiting, so threads that arrive at the same time queue behind the
         * first one, and after a success the real stream is cached.
         */
        private fun stream(): InputStream =
            synchronized(this@LazyInputStream) {
                delegate ?: awaitSocket().getInputStream().also { delegate = it }
            }

        override fun read(): Int = stream().read()

        override fun read(
            b: ByteArray,
            off: Int,
            len: Int,
        ): Int = stream().read(b, off, len)

        override fun available(): Int = stream().available()

        override fun close() {
            synchronized(this) {
                val current = delegate
                delegate = null
                try { current?.close() } catch (_: IOException) {}
            }
        }
    }

    private inner class LazyOutputStream : OutputStream() {
        private var delegate: OutputStream? = null

        private fun stream(): OutputStream =
            synchronized(this@LazyOutputStream) {
                delegate ?: awaitSocket().getOutputStream().also { delegate = it }
            }

        override fun write(b: Int) = stream().write(b)

        override fun write(
            b: ByteArray,
            off: Int,
            len: Int,
        ) = stream().write(b, off, len)

        override fun flush() {
            // A flush before the first write does nothing and does not start the wait for the
            // connection.
            synchronized(this) { delegate }?.flush()
        }

        override fun close() {
            synchronized(this) {
                val current = delegate
                delegate = null
                try { current?.close() } catch (_: IOException) {}
            }
        }
    }
}
