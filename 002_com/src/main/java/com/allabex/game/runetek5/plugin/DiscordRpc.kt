package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.client.features.DiscordActivity
import com.allabex.game.runetek5.client.features.DiscordJson
import java.io.Closeable
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.SocketChannel
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmField

/**
 * Talks to the Discord desktop client over its local RPC socket: a Unix-domain socket found in
 * `XDG_RUNTIME_DIR` (or the snap and flatpak folders under it, or a temp folder), or a named pipe on
 * Windows.
 *
 *  - one frame is a little-endian int opcode, a little-endian int length, then that many bytes of
 *    UTF-8 JSON;
 *  - first we send a HANDSHAKE (opcode 0) carrying the application id, and wait for Discord to answer
 *    it with a `READY` dispatch;
 *  - after that, presence is a `SET_ACTIVITY` command (opcode 1);
 *  - the reply to a command comes back as opcode 1 carrying the `nonce` we sent, which is how we know
 *    it took;
 *  - PING (3) is answered with PONG (4), and CLOSE (2) means the connection is over.
 *
 * The activity is sent again on every (re)connect, since it does not outlive the connection.
 *
 * All of this runs on a thread of its own, off the game's threads.
 */
object DiscordRpc {
    // opcode of each frame
    private const val OP_HANDSHAKE = 0
    private const val OP_FRAME = 1
    private const val OP_CLOSE = 2
    private const val OP_PING = 3
    private const val OP_PONG = 4

    // the frame header is the two ints above, each little-endian; every frame we accept is bounded
    private const val HEADER_SIZE = 8
    private const val MAX_FRAME_SIZE = 64 * 1024

    // how long to wait between attempts to find and reach Discord
    private const val MIN_BACKOFF_MILLIS = 500L
    private const val MAX_BACKOFF_MILLIS = 60_000L

    // how long to wait for Discord to answer the handshake before trying again
    private const val HANDSHAKE_TIMEOUT_MILLIS = 5_000L

    // how long to wait between reads when there is nothing to read
    private const val POLL_MILLIS = 50L

    // stopping has to come quickly, and a sleep is too long, so it sleeps in slices this long
    private const val SLEEP_STEP_MILLIS = 100L

    // discord-ipc-0 .. discord-ipc-9 are tried
    private const val SOCKET_COUNT = 10

    // how long starting again waits for an old thread that has been asked to stop
    private const val STOP_JOIN_MILLIS = 2_000L

    /**
     * Marker for "nothing to send", distinct from null, which is a real request to clear the
     * activity.
     */
    private val nothing = Any()

    /**
     * Holds only the newest activity not yet sent; a later setActivity replaces an unsent one, so
     * only the last of several quick calls goes out.
     */
    private val pending = AtomicReference<Any?>(nothing)

    /**
     * The activity that should be showing, kept after sending so a new connection can send it
     * again.
     */
    @Volatile
    private var current: DiscordActivity? = null

    @Volatile
    private var worker: Thread? = null

    /**
     * Cleared by stop(); every loop on the Discord thread checks it, so stopping takes effect
     * within one poll or sleep slice.
     */
    @Volatile
    private var running = false

    /**
     * Set only when a READY dispatch arrives, and cleared whenever a session ends.
     */
    @Volatile
    private var connected = false

    // what the connection to Discord is doing right now, for somewhere else to read from
    // [DiscordRpc.status]; a string only ever overwritten whole, so writing and reading it from
    // different threads never reads a half of one
    @Volatile
    private var statusLine = "not started"

    // what was last said about the connection, so that trying and failing in the same way a second
    // time does not say the same thing again
    @Volatile
    private var lastMessage: String? = null

    // the application id the running thread was started with
    private var applicationId = ""

    private var listener: DiscordRpcListener? = null

    @Volatile
    private var lastAccepted: String? = null

    /**
     * Touched only on the Discord thread; each command gets the next value, so replies can be told
     * apart.
     */
    private var nonce = 0L

    // ----------------------------------------------------------------
    // the methods called from game code
    // ----------------------------------------------------------------
    /**
     * Start looking for Discord on a thread of its own, unless that thread is running already.
     */
    fun start(applicationId: String, listener: DiscordRpcListener) {
        synchronized(this) {
            val old = worker
            // An old thread still alive but no longer running is winding down after stop(); it
            // gets a bounded wait so that two threads do not share the same fields.
            if (old != null && old.isAlive) {
                if (running) {
                    return
                }
                // If the join times out, the new thread starts anyway.
                old.join(STOP_JOIN_MILLIS)
            }
            this.applicationId = applicationId
            this.listener = listener
            running = true
            connected = false
            lastMessage = null
            statusLine = "connecting"
            val thread = Thread({ run() }, "discord-rpc")
            // Daemon, so a connection that never finishes cannot keep the JVM from exiting.
            thread.isDaemon = true
            worker = thread
            thread.start()
        }
    }

    /**
     * Show [activity] on Discord, or clear it with null.
     */
    fun setActivity(activity: DiscordActivity?) {
        current = activity
        // Stored even while disconnected; the next session picks it up from current.
        pending.set(activity)
    }

    /**
     * Ask the connection thread to stop.
     */
    fun stop() {
        synchronized(this) {
            running = false
            // The thread is not interrupted; it sees running turn false and exits on its own. It
            // stays in worker so that a later start() can wait for it to finish.
            statusLine = "stopped"
        }
    }

    /**
     * Whether Discord has answered the handshake.
     */
    fun isConnected(): Boolean = connected

    /**
     * A line about what the connection to Discord is doing: `connecting`, `connected as ...`,
     * `Discord not found`, or the reason it was refused, followed by the last accepted presence.
     */
    fun status(): String {
        val last = lastAccepted
        return if (last != null) "$statusLine; last accepted: $last" else statusLine
    }

    // ----------------------------------------------------------------
    // the methods called only from the Discord thread
    // ----------------------------------------------------------------
    private fun say(message: String) {
        // Repeated failures, such as Discord missing on every retry, are reported once until the
        // message changes.
        if (message == lastMessage) {
            return
        }
        lastMessage = message
        listener?.event(message)
    }

    /**
     * Open and drop connections to Discord for as long as [running], backing off between failures.
     */
    private fun run() {
        var wait = MIN_BACKOFF_MILLIS
        try {
            while (running) {
                val connection = open()
                if (connection == null) {
                    statusLine = "Discord not found; trying again"
                    say("Discord is not running (no RPC socket found); will keep trying")
                    sleepWhileRunning(wait)
                    // Doubles up to the cap: 500, 1000, 2000 ... 32000, then 60000 ms.
                    wait = minOf(wait * 2, MAX_BACKOFF_MILLIS)
                    continue
                }
                // A session that never got past the handshake keeps the grown wait, so a refusing
                // Discord is retried ever more slowly.
                if (session(connection)) {
                    // it connected before it lost us, so trying again soon is fine
                    wait = MIN_BACKOFF_MILLIS
                }
                if (running) {
                    sleepWhileRunning(wait)
                    wait = minOf(wait * 2, MAX_BACKOFF_MILLIS)
                }
            }
        } catch (throwable: Throwable) {
            statusLine = "failed: $throwable"
            say("Discord connection thread failed: " + throwable.stackTraceToString())
        } finally {
            // Runs even after an unexpected throwable, so isConnected() never stays true once the
            // thread is gone.
            connected = false
        }
    }

    /**
     * One connection to Discord, for as long as it accepts it: handshake, then presence updates.
     *
     * @return true if Discord answered the handshake.
     */
    private fun session(connection: Connection): Boolean {
        var handshook = false
        try {
            // use closes the socket or pipe on every exit path, including the early return after a
            // failed handshake.
            connection.use {
                statusLine = "handshake with ${connection.name}"
                handshook = handshake(connection)
                if (!handshook) {
                    return false
                }

                // a new connection starts without an activity, so send the current one again
                pending.set(current)

                while (running) {
                    // getAndSet takes the pending value and leaves the marker, so each request is
                    // sent only once.
                    val activity = pending.getAndSet(nothing)
                    if (activity !== nothing) {
                        connection.write(frame(OP_FRAME, DiscordJson.setActivity(ProcessHandle.current().pid(), (++nonce).toString(), activity as DiscordActivity?)))
                    }

                    // Sleeps only when no frame came in, so a burst of frames is drained with no
                    // delay.
                    if (!connection.readFrames(handshaking = false)) {
                        Thread.sleep(POLL_MILLIS)
                    }
                }

                // on the way out, clear the activity ourselves
                if (current != null) {
                    // Sent while still inside use, before the connection closes.
                    connection.write(frame(OP_FRAME, DiscordJson.setActivity(ProcessHandle.current().pid(), (++nonce).toString(), null)))
                }
            }
            return true
        } catch (cause: IOException) {
            // it closed, or broke; either way, ask again later
            statusLine = "disconnected: ${cause.message}"
            say("Discord connection lost: ${cause.message}")
            // Reports whether the handshake had succeeded, so run() can reset the backoff even
            // when the session later dropped.
            return handshook
        } finally {
            connected = false
        }
    }

    /**
     * Send the handshake and wait for Discord to answer it.
     */
    private fun handshake(connection: Connection): Boolean {
        connection.write(frame(OP_HANDSHAKE, DiscordJson.handshake(applicationId)))
        val deadline = System.currentTimeMillis() + HANDSHAKE_TIMEOUT_MILLIS
        while (running && !connected) {
            // Gives up only when a read brings in no frame after the deadline; frames that keep
            // arriving extend the wait.
            if (!connection.readFrames(handshaking = true) && System.currentTimeMillis() > deadline) {
                statusLine = "no answer to the handshake from ${connection.name}"
                say("Discord did not answer the handshake")
                return false
            }
            if (!connected) {
                Thread.sleep(POLL_MILLIS)
            }
        }
        return connected
    }

    /**
     * Act on one frame that Discord has sent and we can read.
     */
    private fun received(connection: Connection, opcode: Int, payload: String) {
        when (opcode) {
            OP_FRAME -> event(connection, payload)
            // echo the keep-alive
            OP_PING -> connection.write(frame(OP_PONG, payload))
            // Thrown through readFrames into session, which treats it like any lost connection.
            OP_CLOSE -> throw IOException("closed by Discord: $payload")
            else -> throw IOException("unexpected opcode $opcode")
        }
    }

    /**
     * Act on one dispatch from Discord.
     */
    private fun event(connection: Connection, payload: String) {
        val message = DiscordJson.parse(payload)
        val name = DiscordJson.string(message, "evt")
        val data = DiscordJson.obj(message, "data")
        when {
            name == "READY" -> {
                val who = DiscordJson.string(DiscordJson.obj(data, "user"), "username") ?: "?"
                connected = true
                statusLine = "connected as $who via ${connection.name}"
                say("connected to Discord as $who")
            }

            name == "ERROR" -> {
                // A missing message or code shows as "?" and 0.
                val reason = (DiscordJson.string(data, "message") ?: "?") + " (code ${DiscordJson.long_(data, "code") ?: 0L})"
                statusLine = "refused: $reason"
                say("Discord refused: $reason")
                // an ERROR before READY is a handshake it refused rather than a command it failed,
                // so [session] should stop now
                if (!connected) {
                    // Unwinds through session's catch, ending this attempt so run() backs off.
                    throw IOException("refused: $reason")
                }
            }

            // the reply to one of our own SET_ACTIVITY commands
            DiscordJson.string(message, "cmd") == "SET_ACTIVITY" && DiscordJson.string(message, "nonce") != null -> {
                val details = DiscordJson.string(data, "details")
                val state = DiscordJson.string(data, "state")
                // A reply with no data object means the activity was cleared.
                val what = if (data == null) "cleared" else "${details ?: ""} / ${state ?: ""}"
                lastAccepted = what
                say("presence accepted: $what")
            }
        }
    }

    /**
     * Encode one frame: little-endian opcode, little-endian length, then that much UTF-8.
     */
    private fun frame(opcode: Int, payload: String): ByteArray {
        val body = payload.encodeToByteArray()
        // 8-byte header plus body; a 20-byte payload gives a 28-byte frame.
        val buffer = ByteBuffer.allocate(HEADER_SIZE + body.size).order(ByteOrder.LITTLE_ENDIAN)
        buffer.putInt(opcode)
        buffer.putInt(body.size)
        buffer.put(body)
        return buffer.array()
    }

    /**
     * Sleep for [millis], but in slices, so that asking for a stop is heard well inside this rather
     * than after it is over.
     */
    private fun sleepWhileRunning(millis: Long) {
        var remaining = millis
        while (running && remaining > 0) {
            val nap = minOf(remaining, SLEEP_STEP_MILLIS)
            Thread.sleep(nap)
            remaining -= nap
        }
    }

    // ----------------------------------------------------------------
    // finding and reaching Discord
    // ----------------------------------------------------------------
    /**
     * The first Discord RPC socket we can reach, or null if there is not one.
     */
    private fun open(): Connection? {
        val windows = System.getProperty("os.name", "").lowercase().contains("windows")
        for (i in 0 until SOCKET_COUNT) {
            val name = "discord-ipc-$i"
            if (windows) {
                // a missing pipe is not an error
                openPipe("""\\.\pipe\$name""")?.let { return it }
            } else {
                for (folder in socketFolders()) {
                    val path = Paths.get(folder, name)
                    // Skips folders without the socket, so that a connection error is never
                    // reported for a file that was never there.
                    if (!Files.exists(path)) {
                        continue
                    }
                    openSocket(path)?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * The folders Discord's sockets may be in, in the order they are tried.
     *
     * Normally `$XDG_RUNTIME_DIR`. Snap and flatpak move it, so those places are asked too. Temp
     * folders are a last guess.
     */
    private fun socketFolders(): List<String> {
        val folders = ArrayList<String>()
        val runtime = System.getenv("XDG_RUNTIME_DIR") ?: runUserFolder()
        if (runtime != null) {
            folders.add(runtime)
            folders.add("$runtime/snap.discord")
            folders.add("$runtime/app/com.discordapp.Discord")
            folders.add("$runtime/app/com.discordapp.DiscordCanary")
        }
        for (variable in arrayOf("TMPDIR", "TMP", "TEMP")) {
            // The same folder named by several variables is tried only once.
            System.getenv(variable)?.let { if (it !in folders) {
                folders.add(it)
            } }
        }
        folders.add("/tmp")
        return folders
    }

    /**
     * `/run/user/<uid>`, where `$XDG_RUNTIME_DIR` usually points when nothing has set it. The uid is
     * read from the owner of our home folder.
     */
    private fun runUserFolder(): String? {
        if ("unix" !in FileSystems.getDefault().supportedFileAttributeViews()) {
            return null
        }
        return try {
            val home = Paths.get(System.getProperty("user.home"))
            val uid = Files.getAttribute(home, "unix:uid")
            // Any attribute value other than an Int is treated as unknown.
            if (uid is Int) "/run/user/$uid" else null
        } catch (_: IOException) {
            null
        }
    }

    private fun openSocket(path: Path): Connection? = try {
        val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
        channel.connect(UnixDomainSocketAddress.of(path))
        // Non-blocking after connect, so reads return 0 instead of waiting and the loop can keep
        // checking running.
        channel.configureBlocking(false)
        SocketConnection(path.toString(), channel)
    } catch (_: IOException) {
        null
    }

    private fun openPipe(path: String): Connection? = try {
        PipeConnection(path, RandomAccessFile(path, "rw"))
    } catch (_: FileNotFoundException) {
        null
    }

    // ----------------------------------------------------------------
    // the two ways a connection reads and writes
    // ----------------------------------------------------------------

    /**
     * One connection to Discord: writing a frame, and seeing which frames it has sent back.
     */
    private abstract class Connection(@JvmField val name: String) : Closeable {
        /**
         * Bytes already read and not yet given to a frame. One read can carry more than one frame,
         * and half a frame, so this is where the two meet.
         */
        private val input = ByteArray(MAX_FRAME_SIZE + HEADER_SIZE)

        private var filled = 0

        abstract fun write(bytes: ByteArray)

        /**
         * Read whatever is ready into [buffer], without waiting for more.
         *
         * @return what it read, which may be nothing, or -1 for "closed".
         */
        protected abstract fun read(buffer: ByteArray, offset: Int, length: Int): Int

        /**
         * Hand over every frame fully contained in what has been read, keeping the part cut off at the
         * end for later.
         *
         * @return whether any frame was handed over; if not, there is nothing to do until more has been
         *         read.
         */
        fun readFrames(handshaking: Boolean): Boolean {
            val count = read(input, filled, input.size - filled)
            if (count < 0) {
                // -1 means the other side closed; this turns it into the IOException that ends the
                // session.
                throw IOException(if (handshaking) "closed during the handshake" else "closed")
            }
            if (count == 0) {
                return false
            }
            filled += count

            var any = false
            while (filled >= HEADER_SIZE) {
                val opcode = littleEndian(input, 0)
                val length = littleEndian(input, 4)

                // a length the buffer could not hold means the stream cannot be trusted any more
                if (length < 0 || length > MAX_FRAME_SIZE) {
                    throw IOException("bad frame length $length")
                }
                if (filled < HEADER_SIZE + length) {
                    // cut off; keep all of it
                    break
                }
                val payload = input.decodeToString(HEADER_SIZE, HEADER_SIZE + length)
                val remaining = filled - HEADER_SIZE - length
                // Moves the leftover bytes to the front; for example, with 30 bytes filled and a
                // 20-byte frame, 2 bytes remain at 0..1.
                input.copyInto(input, 0, HEADER_SIZE + length, filled)
                filled = remaining
                any = true
                // Called after the buffer is shifted, so an exception thrown here leaves no
                // half-consumed state.
                received(this, opcode, payload)
            }
            return any
        }

        private fun littleEndian(bytes: ByteArray, at: Int): Int = (bytes[at].toInt() and 0xFF) or
            ((bytes[at + 1].toInt() and 0xFF) shl 8) or
            ((bytes[at + 2].toInt() and 0xFF) shl 16) or
            ((bytes[at + 3].toInt() and 0xFF) shl 24)
    }

    /**
     * A Discord RPC Unix domain socket, read without blocking.
     */
    private class SocketConnection(name: String, private val channel: SocketChannel) : Connection(name) {
        override fun write(bytes: ByteArray) {
            val buffer = ByteBuffer.wrap(bytes)
            while (buffer.hasRemaining()) {
                // non-blocking, so it may not have managed all of it yet
                if (channel.write(buffer) == 0) {
                    // Brief pause so a full socket buffer is not polled in a tight spin.
                    Thread.sleep(1)
                }
            }
        }

        // the socket is non-blocking, so there is never anything to wait for here
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int = channel.read(ByteBuffer.wrap(buffer, offset, length))

        override fun close() {
            channel.close()
        }
    }

    /**
     * A Discord RPC named pipe on Windows.
     *
     * Reading the pipe blocks, so it is read on a thread of its own, and [read] only hands over what
     * that thread has brought in.
     */
    private class PipeConnection(name: String, private val file: RandomAccessFile) : Connection(name) {
        /**
         * What the other thread has read, not yet handed over. A zero-length entry means it closed.
         */
        private val chunks = LinkedBlockingQueue<ByteArray>()

        private var chunk: ByteArray? = null
        private var chunkAt = 0

        @Volatile
        private var closed = false

        // tells how many bytes the pipe holds, so the reader never waits in a read
        private val waiting = FileInputStream(file.fd)

        init {
            Thread({ pump() }, "discord-rpc-reader").apply {
                isDaemon = true
                start()
            }
        }

        private fun pump() {
            val buffer = ByteArray(64 * 1024)
            try {
                while (!closed) {
                    // A read waiting on this synchronous pipe would hold back every write on it,
                    // the handshake first, so only what is there is read.
                    val ready = waiting.available()
                    if (ready == 0) {
                        Thread.sleep(POLL_MILLIS)
                        continue
                    }
                    val count = file.read(buffer, 0, minOf(ready, buffer.size))
                    if (count < 0) {
                        break
                    }
                    if (count > 0) {
                        // Copied, because the same buffer is refilled on the next read.
                        chunks.add(buffer.copyOf(count))
                    }
                }
            } catch (_: IOException) {
                // the pipe closed out from under us, which is the same thing as it ending
            }
            // Always queued, on a normal end as well as on an error, so read() reports the close.
            chunks.add(ByteArray(0))
        }

        override fun write(bytes: ByteArray) = file.write(bytes)

        override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
            var current = chunk
            if (current == null) {
                // With nothing queued yet, 0 means "no data yet", not closed.
                current = chunks.poll() ?: return 0
                if (current.isEmpty()) {
                    // put it back: every later read has to see that the pipe is closed too
                    chunks.add(current)
                    return -1
                }
                chunk = current
                chunkAt = 0
            }
            // A chunk larger than the space left is handed over in parts across calls.
            val count = minOf(length, current.size - chunkAt)
            current.copyInto(buffer, offset, chunkAt, chunkAt + count)
            chunkAt += count
            if (chunkAt >= current.size) {
                chunk = null
            }
            return count
        }

        override fun close() {
            closed = true
            // Closing the file also unblocks a reader thread that is waiting in read, ending pump.
            file.close()
        }
    }
}
