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

// Waits on the lock's monitor; the caller holds it (synchronized on the lock).
fun lockWait(lock: Any) {
    (lock as Object).wait()
}

// Wakes one thread waiting on the lock's monitor; the caller holds it.
fun lockNotify(lock: Any?) {
    (lock as Object).notify()
}

// Wakes every thread waiting on the lock's monitor; the caller holds it.
fun lockNotifyAll(lock: Any) {
    (lock as Object).notifyAll()
}

val executeWorkerTasksInline: Boolean get() = false
val canBlock: Boolean = true
val js5ReadsPerTick = 100
val clientArraysAvailable = true
val textAntialiased = false
val classFieldsAvailable = true
val maxTicksPerFrame = 10
val rememberTextures = false
val fastRaster = false
val emulatedLong = false

private val secureRandom = SecureRandom()

/**
 * Result ranges from 0 to 99_999_998. The bound is exclusive.
 */
fun secureSeed(): Int = secureRandom.nextInt(99_999_999)

fun createHdToolkit(multiSamples: Int, canvas: Canvas?, textureSource: MaterialProvider?): Toolkit = HdToolkit.create(multiSamples, canvas, textureSource)

val homeCacheOnly = true
val hdAvailable = true

fun turnElapsedMs(): Double = -1.0

fun spanToInt(value: Float): Int = value.toInt()

/**
 * Only the leading digits of GL_VERSION are read, so "4.6.0 ..." gives 4 and selects "#version
 * 130". A null or non-numeric string gives 0 and falls back to "#version 120".
 */
val smaaGlslVersion: String
    get() = when (OpenGL.glGetString(OpenGL.GL_VERSION)?.takeWhile(Char::isDigit)?.toIntOrNull() ?: 0) {
        in 3..Int.MAX_VALUE -> "#version 130\n"
        else -> "#version 120\n"
    }

fun memoryReport(): String {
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
