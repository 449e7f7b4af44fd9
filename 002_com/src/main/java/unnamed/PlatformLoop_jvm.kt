package unnamed

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.hd.HdToolkit

import prinevio.OpenGL

import java.awt.Canvas
import java.io.File
import java.lang.management.BufferPoolMXBean
import java.lang.management.ManagementFactory
import java.security.SecureRandom

// Runs the prelude once, then repeats the step until it returns false.
fun runLoop(prelude: () -> Boolean, step: () -> Boolean, onError: (Throwable) -> Unit, onFinally: () -> Unit) {
    try {
        if (prelude()) {
            while (step()) Unit
        }
    } catch (t: Throwable) {
        onError(t)
    } finally {
        onFinally()
    }
}

actual val executeWorkerTasksInline: Boolean get() = false
actual val canBlock: Boolean = true
actual val js5ReadsPerTick = 100
actual val clientArraysAvailable = true
actual val textAntialiased = false
actual val classFieldsAvailable = true
actual val maxTicksPerFrame = 10
actual val rememberTextures = false
actual val fastRaster = false
actual val emulatedLong = false

private val secureRandom = SecureRandom()

/**
 * Result ranges from 0 to 99_999_998. The bound is exclusive.
 */
actual fun secureSeed(): Int = secureRandom.nextInt(99_999_999)

actual fun createHdToolkit(multiSamples: Int, canvas: Canvas?, textureSource: MaterialProvider?): Toolkit = HdToolkit.create(multiSamples, canvas, textureSource)

actual val homeCacheOnly = true
actual val hdAvailable = true

actual fun turnElapsedMs(): Double = -1.0

actual fun spanToInt(value: Float): Int = value.toInt()

/**
 * Only the leading digits of GL_VERSION are read, so "4.6.0 ..." gives 4 and selects "#version
 * 130". A null or non-numeric string gives 0 and falls back to "#version 120".
 */
actual val smaaGlslVersion: String
    get() = when (OpenGL.glGetString(OpenGL.GL_VERSION)?.takeWhile(Char::isDigit)?.toIntOrNull() ?: 0) {
        in 3..Int.MAX_VALUE -> "#version 130\n"
        else -> "#version 120\n"
    }

actual fun memoryReport(): String {
    // Collecting first keeps garbage still awaiting collection out of the heap figure.
    System.gc()
    val rt = Runtime.getRuntime()
    // Shifting right by 20 converts bytes to whole MB, rounding down.
    val heap = (rt.totalMemory() - rt.freeMemory()) shr 20
    // Reports -1 when the JVM exposes no "direct" buffer pool.
    val direct = ManagementFactory.getPlatformMXBeans(BufferPoolMXBean::class.java).firstOrNull { it.name == "direct" }?.memoryUsed?.shr(20) ?: -1L
    // VmRSS is reported in kB
    val rss = try { File("/proc/self/status").readLines().firstOrNull { it.startsWith("VmRSS:") }?.substringAfter(':')?.trim()?.substringBefore(' ')?.toLong()?.shr(10) ?: -1L } catch (e: Exception) { -1L }
    val gpu = HdToolkit.freeVideoMemoryMb()
    // The GPU figure is appended only when it is non-negative.
    return "heap=${heap}MB direct=${direct}MB rss=${rss}MB" + if (gpu >= 0) " gpuFree=${gpu}MB" else ""
}
