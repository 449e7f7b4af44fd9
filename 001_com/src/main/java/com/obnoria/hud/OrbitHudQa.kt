package com.obnoria.hud

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

/**
 * Frame recorder for HUD QA: with `-Dns99.orbit.qaDir` and `-Dns99.orbit.qa.frames=<ms>`, the
 * presented frame is copied every that many milliseconds and written as numbered PNGs to the
 * `frames` folder of the QA directory.
 */
object OrbitHudQa {
    private const val MAX_FRAMES = 600
    private const val BACKLOG = 4

    private val directory: String? = System.getProperty("ns99.orbit.qaDir")
    /**
     * The property is in milliseconds; 250 gives 250,000,000 ns. Missing or non-numeric gives 0,
     * which turns recording off.
     */
    private val intervalNanos = (System.getProperty("ns99.orbit.qa.frames")?.toLongOrNull() ?: 0L) * 1_000_000L

    private var last = 0L
    private var index = 0
    private val pending = AtomicInteger()

    /**
     * Created only when the first frame is written; daemon, so it never keeps the JVM alive.
     */
    private val writer by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "orbit-hud-qa").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
        }
    }

    /** Called once per frame after the HUD is drawn. */
    fun tick(toolkit: AbstractToolkit) {
        val dir = directory ?: return
        // Stops after 600 files, orbit-0000 to orbit-0599.
        if (intervalNanos <= 0 || index >= MAX_FRAMES) return
        val now = System.nanoTime()
        // Frames are skipped while 4 writes are queued, so a slow disk cannot pile up pixel
        // arrays.
        if (now - last < intervalNanos || pending.get() >= BACKLOG) return
        // Set before the canvas checks, so a frame that is dropped still waits a full interval.
        last = now
        val canvas = GameShell.gameCanvas ?: return
        val w = canvas.width
        val h = canvas.height
        if (w <= 0 || h <= 0) return
        // A failed read drops this frame only.
        val pixels = runCatching { toolkit.copyPixelRectangle(0, 0, w, h) }.getOrNull() ?: return
        if (pixels.size != w * h) return
        // The index only advances for a frame that was read, so numbering skips only on failed
        // writes.
        val file = File(File(dir, "frames"), "orbit-%04d.png".format(index++))
        // Counted before queueing; finally decrements it even when the write fails.
        pending.incrementAndGet()
        writer.execute {
            try {
                file.parentFile.mkdirs()
                val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, w, h, pixels, 0, w)
                ImageIO.write(image, "png", file)
            } catch (e: Exception) {
                println("[NS99-ORBIT-QA] frame ${file.name} failed: ${e.javaClass.simpleName}")
            } finally {
                pending.decrementAndGet()
            }
        }
    }
}
