package com.obnoria.onboarding.tutorial

import com.obnoria.onboarding.OnboardingClient
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.rendering.Renderers

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Film recorder — copies the client's presented frames out of the active toolkit and writes
 * them, scaled to [WIDTH] pixels wide, as numbered JPEGs in the `film` folder of the QA
 * directory.
 *
 * `ns99.onboarding.qa.tutorial.frames` is the interval between frames in milliseconds; unset or
 * 0 leaves the recorder off.
 */
object TutorialFilm {
    private const val WIDTH = 960
    private const val BACKLOG = 6
    private const val WRITERS = 2

    /** A hard ceiling on the number of frames written. */
    private const val MAX_FRAMES = 1800

    private val intervalNanos =
        (System.getProperty("ns99.onboarding.qa.tutorial.frames")?.toLongOrNull() ?: 0L) * 1_000_000L

    /** Recording runs only with a frame interval and a QA directory to write to. */
    val enabled = intervalNanos > 0 && OnboardingClient.qaDirectory != null

    private var last = 0L
    private var index = 0

    private val writer: ThreadPoolExecutor by lazy {
        // Frames are encoded and written off the render thread, on low-priority daemon threads.
        ThreadPoolExecutor(
            WRITERS, WRITERS, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue()
        ) { runnable ->
            Thread(runnable, "tutorial-film").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
        }
    }

    /**
     * Call once per presented frame. A frame is copied at most once per interval, and skipped while
     * the writers are backed up.
     */
    fun frame() {
        if (!enabled || index >= MAX_FRAMES) return
        val now = System.nanoTime()
        // A full queue skips the frame without moving last, so the next frame tries again at once.
        if (now - last < intervalNanos || writer.queue.size >= BACKLOG) return
        last = now
        val toolkit = Renderers.activeToolkit ?: return
        val canvas = GameShell.gameCanvas ?: return
        val w = canvas.width
        val h = canvas.height
        if (w <= 0 || h <= 0) return
        // Any failure reading pixels drops this frame rather than breaking presentation.
        runCatching {
            // Flush the pending sprites first, so the copy includes them.
            (toolkit as? com.allabex.game.runetek5.toolkit.ModernGLToolkit)
                ?.spriteRenderer?.flush("tutorial film")
            toolkit.copyPixelRectangle(0, 0, w, h)
        }.getOrNull()?.let { px ->
            if (px.size != w * h) return
            // Numbered, so the frames can be assembled in order.
            val n = index++
            val name = "tutorial-film-%05d.jpg".format(n)
            val folder = java.nio.file.Path.of(OnboardingClient.qaDirectory!!, "film")
            writer.execute {
                // A failed write loses that one frame; its number stays unused.
                runCatching {
                    java.nio.file.Files.createDirectories(folder)
                    val full = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
                    full.setRGB(0, 0, w, h, px, 0, w)
                    // Scaled height rounded down to even: a 1366x768 canvas gives 768*960/1366 =
                    // 539, written as 538. A canvas wider than about 1920 per row height can round
                    // this to zero.
                    val sh = (h * WIDTH / w) and 1.inv()
                    val out = java.awt.image.BufferedImage(WIDTH, sh, java.awt.image.BufferedImage.TYPE_INT_RGB)
                    // JPEG has no alpha channel, so the frame is scaled into an RGB image.
                    val g = out.createGraphics()
                    g.setRenderingHint(
                        java.awt.RenderingHints.KEY_INTERPOLATION,
                        java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR
                    )
                    g.drawImage(full, 0, 0, WIDTH, sh, null)
                    g.dispose()
                    javax.imageio.ImageIO.write(out, "jpg", folder.resolve(name).toFile())
                }
            }
        }
    }
}
