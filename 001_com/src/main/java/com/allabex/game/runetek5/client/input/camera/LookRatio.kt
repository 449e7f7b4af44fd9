/*
 * Keeps a process-wide ratio of pointer pixels per raw input count, held to 0.25–4.0, and tracks
 * where it came from: a stored manual or measured value, or an estimate made from the pointer
 * multiplier divided by the canvas scale. load() runs once, seeds from the Windows pointer
 * settings, then restores a saved manual value, or a saved measured one only while acceleration is
 * on. While the source is the estimate, sample() gathers windows of movement and, after twelve,
 * stores their median as the measured ratio. setManual() and saveIfDue() write a stored value
 * through LookPrefs, or clear the saved keys for automatic sources.
 */
package com.allabex.game.runetek5.client.input.camera

import java.util.Locale
import kotlin.math.hypot

object LookRatio {
    const val MANUAL = "manual"
    const val MEASURED = "measured"
    const val POINTER_SPEED = "pointer speed"
    const val ESTIMATE = "estimate"

    private const val MIN = 0.25
    private const val MAX = 4.0

    @Volatile
    @JvmStatic
    var source: String = ESTIMATE
        private set

    private var seedMultiplier = 1.0
    private var acceleration = true
    private var stored = 1.0

    @JvmStatic
    val ratio
        get() = ratioFor(CanvasScreen.scale)

    @JvmStatic
    fun ratioFor(scale: Double) = when (source) {
        MANUAL, MEASURED -> stored
        else -> (seedMultiplier / if (scale > 0) scale else 1.0).coerceIn(MIN, MAX)
    }

    @JvmStatic
    val wantsSamples
        get() = source == ESTIMATE

    private val WINDOW_COUNTS = 400.0
    private const val WINDOWS_NEEDED = 12
    private val windows = DoubleArray(WINDOWS_NEEDED)
    private var windowCount = 0
    private var sumPointer = 0.0
    private var sumCounts = 0.0

    private const val SAVE_EVERY_MS = 30_000L
    private var dirty = false
    private var savedAt = 0L

    private const val KEY_RATIO = "rawRatio"
    private const val KEY_SOURCE = "rawRatioSource"

    private var loaded = false

    @JvmStatic
    @Synchronized
    fun load() {
        // Later calls do nothing, so seeding and restoring happen once per process.
        if (loaded) return
        loaded = true

        val pointer = WindowsPointerSettings.get()
        if (pointer != null) println("[LookInput] Windows pointer: $pointer")
        seed(pointer?.multiplier ?: 1.0, pointer?.acceleration ?: true)

        val props = LookPrefs.read()

        // A missing, unparsable or out-of-range saved ratio keeps the source that seed chose.
        val loadedRatio = props.getProperty(KEY_RATIO)?.toDoubleOrNull()?.takeIf { it in MIN..MAX } ?: return
        when (props.getProperty(KEY_SOURCE)) {
            MANUAL -> {
                stored = loadedRatio
                source = MANUAL
            }
            // Without acceleration a saved measurement is ignored and the source stays
            // POINTER_SPEED.
            MEASURED -> if (acceleration) {
                stored = loadedRatio
                source = MEASURED
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun seed(multiplier: Double, accelerated: Boolean) {
        seedMultiplier = if (multiplier > 0) multiplier else 1.0
        acceleration = accelerated
        // Manual and measured sources survive reseeding; only an automatic source follows the
        // acceleration flag, and sampling restarts either way.
        if (source == MANUAL || source == MEASURED) Unit else source = if (accelerated) ESTIMATE else POINTER_SPEED
        windowCount = 0
        resetWindow()
    }

    @JvmStatic
    @Synchronized
    fun sample(px: Int, py: Int, cx: Long, cy: Long, pointerAtEdge: Boolean) {
        if (source != ESTIMATE) return
        val counts = hypot(cx.toDouble(), cy.toDouble())
        val pointer = hypot(px.toDouble(), py.toDouble())

        // Under two counts no ratio is taken; more than 3 px of pointer travel with almost no
        // counts discards the window.
        if (counts < 2.0) {
            if (pointer > 3.0) resetWindow()
            return
        }
        val r = pointer / counts
        // A pointer stopped at the screen edge, or a ratio outside 0.1–10, discards the whole
        // window.
        if (pointerAtEdge || r < 0.1 || r > 10.0) {
            resetWindow()
            return
        }

        sumPointer += pointer
        sumCounts += counts
        // A window closes at 400 or more counts; its ratio is total pixels over total counts, so
        // 600 px over 400 counts gives 1.5.
        if (sumCounts < WINDOW_COUNTS) return

        windows[windowCount++] = sumPointer / sumCounts
        resetWindow()
        if (windowCount < WINDOWS_NEEDED) return

        // With twelve windows the sorted element at index 6 is taken, then clamped.
        val median = windows.copyOf(windowCount).sorted()[windowCount / 2].coerceIn(MIN, MAX)
        println("[LookInput] raw sensitivity measured: %.3f pointer px per count (kept until 'lookratio auto')".format(median))
        stored = median
        source = MEASURED
        dirty = true
        windowCount = 0
        saveIfDue(force = true)
    }

    @JvmStatic
    @Synchronized
    fun setManual(value: Double?) {
        // Null returns to the automatic source and restarts sampling; a number is clamped and
        // pinned as manual.
        if (value == null) {
            source = if (acceleration) ESTIMATE else POINTER_SPEED
            windowCount = 0
            resetWindow()
        } else {
            stored = value.coerceIn(MIN, MAX)
            source = MANUAL
        }
        dirty = true
        saveIfDue(force = true)
    }

    @JvmStatic
    @Synchronized
    fun saveIfDue(force: Boolean) {
        val now = System.currentTimeMillis()
        // Unforced calls write at most once per 30 seconds, and only after a change.
        if (!dirty || (!force && now - savedAt < SAVE_EVERY_MS)) return
        dirty = false
        savedAt = now
        if (source == MANUAL || source == MEASURED) {
            LookPrefs.write(
                mapOf(
                    KEY_RATIO to "%.4f".format(Locale.ROOT, stored),
                    KEY_SOURCE to source
                )
            )
        } else {
            // Automatic sources write null for both keys.
            LookPrefs.write(mapOf(KEY_RATIO to null, KEY_SOURCE to null))
        }
    }

    private fun resetWindow() {
        sumPointer = 0.0
        sumCounts = 0.0
    }
}
