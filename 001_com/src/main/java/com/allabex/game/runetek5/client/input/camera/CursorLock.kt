package com.allabex.game.runetek5.client.input.camera

import org.lwjgl.system.windows.RECT
import org.lwjgl.system.windows.User32

/**
 * Confines the Windows pointer to a rectangle with ClipCursor, re-asserting it periodically, and
 * releases it when the game thread stops sending heartbeats or the process exits.
 */
object CursorLock {
    /** On by default on Windows; the `camera.clip` system property can turn it off. */
    @JvmField @Volatile var enabled = java.lang.Boolean.parseBoolean(System.getProperty("camera.clip", "true")) && LookSource.isWindows

    @Volatile @JvmStatic var clipped = false
        private set

    /** Stamped by the game thread each frame; the watchdog releases the pointer when it goes stale. */
    @Volatile private var heartbeatNanos = 0L

    /**
     * Guarded by the class monitor through engage and release; the watchdog reads only the
     * volatile flags.
     */
    private var left = 0; private var top = 0; private var right = 0; private var bottom = 0
    private var assertedAt = 0L
    private var watchdog: Thread? = null

    private val rect: RECT by lazy { RECT.calloc() }

    @JvmStatic
    fun heartbeat() { heartbeatNanos = System.nanoTime() }

    /**
     * Confine the pointer to the given rectangle. Empty rectangles are ignored, and the native call
     * is skipped when the same rectangle was asserted within [REASSERT_NANOS].
     */
    @JvmStatic @Synchronized fun engage(l: Int, t: Int, r: Int, b: Int) {
        // An empty or inverted rectangle would give ClipCursor a degenerate region, so it is
        // skipped.
        if (!enabled || r <= l || b <= t) return
        val now = System.nanoTime()
        // Re-asserting at most every 250 ms restores the clip if something else cleared it,
        // without calling the native API every frame.
        if (clipped && l == left && t == top && r == right && b == bottom
            && now - assertedAt < REASSERT_NANOS
        ) return
        ensureWatchdog()
        rect.left(l).top(t).right(r).bottom(b)
        // State is updated only when the native call succeeds, so a failed clip is retried on the
        // next engage.
        if (User32.ClipCursor(rect)) {
            if (!clipped) {
               println("[MouseLook] pointer confined to the game view")
            }
            clipped = true
            left = l; top = t; right = r; bottom = b
            assertedAt = now
        }
    }

    @JvmStatic @Synchronized fun release() {
        // Only a clip set by this object is lifted, so a clip owned by another caller is left
        // alone.
        if (!clipped) return
        // A null rectangle lifts the confinement.
        User32.nClipCursor(0L)
        clipped = false
    }

    private fun ensureWatchdog() {
        if (watchdog != null) return
        // Checks every 100 ms whether the game thread has stopped sending heartbeats.
        watchdog = Thread {
            // The message is printed once per process, although the pointer is released on every
            // stall.
            var reported = false
            while (true) {
                try { Thread.sleep(100) } catch (e: InterruptedException) { return@Thread }
                // Heartbeats are judged only while clipped; an old stamp while unclipped does
                // nothing.
                if (!clipped) continue
                if (System.nanoTime() - heartbeatNanos > WATCHDOG_NANOS) {
                    release()
                    if (!reported) {
                       println("[MouseLook] game thread busy for a second: pointer released until it draws again")
                        reported = true
                    }
                }
            }
        }.apply { isDaemon = true; name = "obnoria-cursorlock"; start() }
        // Free the pointer when the process exits.
        Runtime.getRuntime().addShutdownHook(Thread({ release() }, "obnoria-cursorlock-exit"))
    }

    /** How long the game thread may go without a heartbeat before the pointer is released. */
    private const val WATCHDOG_NANOS = 1_000_000_000L

    /** How often an unchanged rectangle is re-asserted. */
    private const val REASSERT_NANOS = 250_000_000L
}
