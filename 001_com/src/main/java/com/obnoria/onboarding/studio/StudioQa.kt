/*
 * Runs a timed script against the Character Studio and saves screenshots of it. tick() measures
 * seconds from the first tick that finds the studio ready and runs at most one due step per call.
 * Each step either sends a StudioAction through the channel or sets pending. The next frame() call
 * captures the pending shot and, when enabled, throttled JPEG frames. capture() reads pixels on
 * the calling thread, then hands overlay compositing and file writing to one daemon thread, and
 * backlog counts the jobs that are still queued.
 */
package com.obnoria.onboarding.studio

import com.obnoria.onboarding.OnboardingClient
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.swing.SwingUtilities

/**
 * Scripted tour used by visual QA. Activated with `-Dns99.onboarding.qa.studio=auto`; shots are
 * written to the onboarding QA directory.
 *
 * Walks the Character Studio: an opening shot, the requested styles, an outfit, a hair kit, a torso
 * colour, one turn of the model, then confirms.
 *
 *  - `-Dns99.onboarding.qa.studio.styles=Pastel,Burnt` selects each named style and captures it.
 *    Unset just presses the second style.
 *  - `-Dns99.onboarding.qa.studio.frames` also records the whole tour continuously.
 *  - `-Dns99.onboarding.qa.studio.female` walks it as female.
 */
class StudioQa private constructor(private val directory: File, private val frames: Boolean) {
    /**
     * Zero means the studio has not been seen ready yet; tick() sets it once and reset() clears
     * it, so cue times restart from the next ready tick.
     */
    private var readyAt = 0L
    /**
     * The nanoTime of the last step that ran, used to keep steps at least STEP_GAP apart.
     */
    private var lastStep = 0L
    /**
     * Index of the next step in steps.
     */
    private var next = 0

    private var lastFrame = 0L
    private var frameIndex = 0

    /**
     * Only one shot name is held, so a second step that sets it before frame() runs replaces the
     * first.
     */
    private var pending: String? = null
    private var recordUntil = 0L

    /**
     * Counts capture jobs queued or running on writer; frame() skips recording while more than 3
     * are outstanding.
     */
    private val backlog = AtomicInteger()
    /**
     * A single thread writes files in submission order, and as a daemon it does not keep the JVM
     * alive.
     */
    private val writer: ExecutorService =
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "studio-qa").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }
        }

    private val female = java.lang.Boolean.getBoolean("ns99.onboarding.qa.studio.female")

    private val styleTour: List<String> =
        (System.getProperty("ns99.onboarding.qa.studio.styles") ?: "")
            .split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private class Step(val at: Double, val run: (StudioChannel, StudioSnapshot) -> Unit)

    /**
     * The cues must stay in ascending order, because tick() only checks steps[next] and a
     * later-cued entry would hold back every step after it.
     */
    private val steps: List<Step> = buildList {
        add(Step(2.5) { _, _ -> pending = "studio-open" })

        // Switch to the female body first when requested.
        if (female) add(Step(2.8) { channel, _ -> channel.send(StudioAction.Press(63)) })

        /**
         * Shifts every later cue by one second when the female press is added.
         */
        val base = if (female) 1.0 else 0.0

        // Select and capture each requested style; without a tour, just press the second style.
        var styleCooking = 0.0
        if (styleTour.isEmpty()) {
            add(Step(3.0 + base) { channel, snapshot ->
                snapshot.styles.getOrNull(1)?.let { channel.send(StudioAction.Press(it.component)) }
            })
        } else {
            styleTour.forEachIndexed { index, theme ->
                val cue = 3.0 + base + index * STYLE_GAP
                // Styles are matched by name ignoring case; with no match nothing is pressed, but
                // the capture still happens.
                add(Step(cue) { channel, snapshot ->
                    snapshot.styles.firstOrNull { it.name.equals(theme, ignoreCase = true) }
                        ?.let { channel.send(StudioAction.Press(it.component)) }
                })
                add(Step(cue + STYLE_SETTLE) { _, _ ->
                    pending = "studio-style-${theme.lowercase()}"
                })
            }
            // This pushes the later cues past the last style capture. For two styles it is
            // 1*3.2+2.6-1.1 = 4.7, so the outfit press lands at 9.3+base, just after the last
            // style shot at 3.0+3.2+2.6 = 8.8+base.
            styleCooking = (styleTour.size - 1) * STYLE_GAP + STYLE_SETTLE - 1.1
        }

        add(Step(4.6 + base + styleCooking) { channel, snapshot ->
            snapshot.outfits.getOrNull(1)?.let { channel.send(StudioAction.Press(it.component)) }
        })

        val kitCue = 6.0 + base + styleCooking
        add(Step(kitCue) { c, _ -> c.send(StudioAction.Category(StudioCategory.HAIR)) })
        /**
         * Picks the sixth kit, or the last one if there are fewer; an empty list gives index -1,
         * getOrNull returns null and nothing is sent.
         */
        add(Step(kitCue + 1.0) { channel, snapshot ->
            snapshot.kits.getOrNull(minOf(5, snapshot.kits.size - 1))
                ?.let { channel.send(StudioAction.Press(128, it.slot)) }
        })
        add(Step(kitCue + 2.6) { _, _ -> pending = "studio-hair" })

        val coloursCue = kitCue + 3.2
        add(Step(coloursCue) { c, _ -> c.send(StudioAction.Category(StudioCategory.TORSO)) })
        /**
         * Picks the eighth colour, or the last one, in the same way as the kit step.
         */
        add(Step(coloursCue + 1.0) { channel, snapshot ->
            snapshot.colours.getOrNull(minOf(7, snapshot.colours.size - 1))
                ?.let { channel.send(StudioAction.Press(132, it.slot)) }
        })
        add(Step(coloursCue + 1.8) { c, _ -> c.drag(QA_TURN_PX) })
        add(Step(coloursCue + 3.4) { _, _ -> pending = "studio-colour" })

        add(Step(coloursCue + 4.4) { _, _ -> pending = "studio-confirm" })
        /**
         * The confirm shot is set 0.1 s earlier, but STEP_GAP delays Confirm by at least 350 ms,
         * so a frame() in between captures the screen before confirming.
         */
        add(Step(coloursCue + 4.5) { channel, _ -> channel.send(StudioAction.Confirm) })
    }

    /** Restarts the step clock. */
    fun reset() { readyAt = 0L; next = 0; pending = null }

    fun tick(channel: StudioChannel) {
        val nanos = System.nanoTime()
        val snapshot = channel.snapshot

        if (readyAt == 0L) {
            // Waits until the snapshot, kits, sky art and overlay are all available.
            if (!snapshot.ready || snapshot.kits.isEmpty() || StudioArt.sky == null || channel.overlay == null) return
            readyAt = nanos
            // Recording lasts 16 s plus one STYLE_GAP per style; two styles give 22.4 s.
            recordUntil = nanos + 16_000_000_000L + (styleTour.size * STYLE_GAP * 1_000_000_000L).toLong()
            OnboardingClient.log("studio qa ready")
        }

        val elapsed = (nanos - readyAt) / 1_000_000_000.0
        // When ticks arrive late, overdue steps run one per tick, each at least 350 ms after the
        // previous one, rather than all at once.
        if (next < steps.size && elapsed >= steps[next].at && nanos - lastStep > STEP_GAP) {
            steps[next].run(channel, snapshot)
            OnboardingClient.log("studio qa step $next at ${"%.1f".format(elapsed)}s")
            lastStep = nanos
            next++
        }
    }

    fun frame(channel: StudioChannel) {
        pending?.let { name ->
            pending = null
            capture(channel, name, File(directory, "$name.png"), "png")
        }

        if (!frames || readyAt == 0L) return
        val nanos = System.nanoTime()
        if (nanos > recordUntil) return
        // 66 ms between frames gives about 15 frames per second.
        if (nanos - lastFrame < 66_000_000L) return
        if (backlog.get() > 3) return

        lastFrame = nanos
        // The index is used up even if capture() returns early, so the numbering of frame files
        // can have gaps.
        val index = frameIndex++
        capture(channel, null, File(directory, "frames/studio-%04d.jpg".format(index)), "jpg", cached = true)
    }

    private fun capture(channel: StudioChannel, name: String?, file: File, format: String, cached: Boolean = false) {
        val toolkit = Renderers.activeToolkit ?: return
        val canvas = GameShell.gameCanvas ?: return
        val width = canvas.width
        val height = canvas.height
        if (width <= 0 || height <= 0) return

        (toolkit as? ModernGLToolkit)?.spriteRenderer?.flush("studio capture")

        // Any failure while reading pixels is swallowed, and that shot is skipped.
        val pixels = runCatching { toolkit.copyPixelRectangle(0, 0, width, height) }.getOrNull() ?: return
        // setRGB below needs a full width*height array.
        if (pixels.size != width * height) return

        val overlay = channel.overlay
        backlog.incrementAndGet()
        writer.execute {
            try {
                val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
                image.setRGB(0, 0, width, height, pixels, 0, width)

                // The overlay is composited only when onCanvas is false. Recorded frames reuse
                // recentOverlay; named shots paint a fresh layer through invokeAndWait, which
                // blocks the writer thread until Swing has painted it.
                if (overlay != null && !overlay.onCanvas) {
                    val layer = if (cached) {
                        overlay.recentOverlay
                    } else {
                        BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).also { buffer ->
                            SwingUtilities.invokeAndWait { overlay.paintOverlay(buffer) }
                        }
                    }
                    if (layer != null) {
                        val graphics = image.createGraphics()
                        graphics.drawImage(layer, 0, 0, width, height, null)
                        graphics.dispose()
                    }
                }

                // This also creates the frames subdirectory.
                file.parentFile?.mkdirs()
                ImageIO.write(image, format, file)
                name?.let { println("[StudioQA] $it ${width}x$height") }
            } catch (failure: Exception) {
                System.err.println("[StudioQA] ${file.name} failed: $failure")
            } finally {
                backlog.decrementAndGet()
            }
        }
    }

    companion object {
        /**
         * Seconds between style presses, and seconds from a style press to its capture.
         */
        private const val STYLE_GAP = 3.2
        private const val STYLE_SETTLE = 2.6

        /** Whether the tour also records continuous frames. */
        val recordsFrames: Boolean get() = java.lang.Boolean.getBoolean("ns99.onboarding.qa.studio.frames")

        /**
         * Returns null unless the property is exactly "auto" and a QA directory is configured.
         */
        fun create(): StudioQa? {
            if (System.getProperty("ns99.onboarding.qa.studio") != "auto") return null
            val qaDirectory = OnboardingClient.qaDirectory ?: return null
            return StudioQa(File(qaDirectory), recordsFrames)
        }

        /**
         * The minimum time between steps: 350 ms, in nanoseconds.
         */
        private const val STEP_GAP = 350_000_000L

        /**
         * The drag distance, in pixels, for one turn of the model.
         */
        private const val QA_TURN_PX = 110
    }
}
