package com.obnoria.graphics.autodetect

import com.allabex.game.runetek5.client.GameShell
import java.awt.GraphicsEnvironment
import java.lang.management.ManagementFactory
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11

/**
 * Best-effort machine fingerprint for the planner. Built from three sources:
 *
 *  - the live OpenGL context, captured from the GL thread once the context exists (GPU
 *    identity and driver VRAM)
 *  - [WindowsAdapters], the Windows video-controller list (dedicated VRAM and the adapter name)
 *  - the physical RAM, read via the HotSpot-specific [com.sun.management.OperatingSystemMXBean]
 *
 * Each lookup is best-effort; a failed one leaves its field unknown rather than aborting.
 *
 * For testing only, any field can be replaced through a system property of the form
 * `-Dns99.autodetect.<field>=<value>` (`gpu`, `vram`, `ram`, `heap`, `threads`, `refresh`), or a
 * whole named machine through `-Dns99.autodetect.fake=<key>` (a key of [HardwareProfile.FAKES]).
 */
object HardwareProbe {

    // GL_NVX_gpu_memory_info / GL_ATI_meminfo tokens.
    private const val GL_GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX = 0x9047
    /**
     * These are raw GL enum values; the constants are not defined in GL11 itself, so they are
     * declared here.
     */
    private const val GL_TEXTURE_FREE_MEMORY_ATI = 0x87FC

    // How long after the GL capture the probe counts as ready without the registry query having
    // come back. The query is best-effort and the GPU name comes from glGetString, so failing
    // open (a sane profile, just without the iGPU label) beats waiting on it.
    private const val REGISTRY_WAIT_NANOS = 5_000_000_000L

    // Live GL capture, published by the GL thread; null until the context exists.
    @Volatile private var vendor: String? = null
    @Volatile private var renderer: String? = null
    @Volatile private var version: String? = null
    /** Dedicated VRAM the driver self-reports via GL_NVX_gpu_memory_info, in KB; 0 if absent. */
    @Volatile private var glVramKb: Int = 0
    /** Currently-free texture memory via GL_ATI_meminfo, in KB; 0 if absent. */
    @Volatile private var atiFreeKb: Int = 0
    /** Monotonic time the GL fingerprint was captured; gates how long readiness waits for the registry. */
    @Volatile private var glCapturedAt: Long = 0L

    // Windows adapter list, queried off the calling thread: null until the background query lands.
    @Volatile private var adapters: List<WindowsAdapters.Adapter>? = null
    @Volatile private var registryStarted: Boolean = false

    /**
     * Test hook: `-Dns99.autodetect.fake=<profile-key>` replaces the measured hardware with a
     * preset from [HardwareProfile.FAKES]. Unset - the normal case - probes the real hardware.
     */
    val fakeName: String? = System.getProperty("ns99.autodetect.fake")
        ?.trim()?.lowercase()?.ifEmpty { null }

    // Cache of the profile once it becomes ready: computed once and reused.
    @Volatile private var cached: HardwareProfile? = null

    /**
     * Capture the GL fingerprint. Called on the GL thread once the context is current; any
     * failure is caught and logged, and the registry query is started either way.
     */
    @JvmStatic
    fun captureGl() {
        try {
            vendor = GL11.glGetString(GL11.GL_VENDOR)
            renderer = GL11.glGetString(GL11.GL_RENDERER)
            version = GL11.glGetString(GL11.GL_VERSION)
            val caps = GL.getCapabilities()
            if (caps.GL_NVX_gpu_memory_info) {
                glVramKb = GL11.glGetInteger(GL_GPU_MEMORY_INFO_DEDICATED_VIDMEM_NVX)
            } else if (caps.GL_ATI_meminfo) {
                val free = IntArray(4)
                GL11.glGetIntegerv(GL_TEXTURE_FREE_MEMORY_ATI, free)
                atiFreeKb = free[0]
            }
            // Leave no latent error state: drain (bounded) so a read that raised is
            // not left for a later error check to misattribute to its own call.
            var drained = 0
            // The counter is checked before glGetError, so at most 16 errors are drained; a
            // context that keeps reporting errors cannot loop forever here.
            while (drained++ < 16 && GL11.glGetError() != GL11.GL_NO_ERROR) { /* drain */ }
            // Set only after the reads succeed, so a throwing capture leaves it at 0 and ready()
            // stays false unless faking.
            glCapturedAt = System.nanoTime()
            println("[Autodetect] GPU: ${GpuCatalog.displayName(renderer)} (${vendor ?: ""}, GL ${version ?: ""}), " +
                "driver VRAM ${when {
                    glVramKb > 0 -> "${glVramKb / 1024} MB"
                    atiFreeKb > 0 -> "${atiFreeKb / 1024} MB free"
                    else -> "not reported"
                }}")
        } catch (t: Throwable) {
            System.err.println("[Autodetect] GL capture failed: $t")
        }
        // The Windows adapter query can block on the OS - run it off the calling thread, as a
        // daemon so a hung query can never hold the JVM open.
        startRegistry()
    }

    /** Kick off the (idempotent) background Windows adapter query. Called from [captureGl]. */
    @JvmStatic
    fun startRegistry() {
        // The check and the set are not atomic; two racing callers could each start a query
        // thread, and the later result simply overwrites the earlier one.
        if (registryStarted) return
        registryStarted = true
        Thread({
            // A failed query still publishes an empty list rather than leaving null, so ready()
            // turns true at once instead of waiting out the timeout.
            adapters = try { WindowsAdapters.query() } catch (_: Throwable) { emptyList() }
        }, "ns99-autodetect-adapters").apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
    }

    /** True once this machine has a usable fingerprint - always true when faking, otherwise after
     *  the GL capture and (bounded) Windows adapter query return. */
    @JvmStatic
    fun ready(): Boolean {
        if (fakeName != null) return true
        if (glCapturedAt == 0L) return false
        // Readiness either waits for the adapter list or gives up 5 s after the GL capture; the
        // subtraction of two nanoTime values stays correct even if the counter wraps.
        return adapters != null ||
            (System.nanoTime() - glCapturedAt) > REGISTRY_WAIT_NANOS
    }

    /**
     * The current fingerprint, or null only when the machine can't be fingerprinted at all (no
     * GL capture yet). This never blocks: the Windows adapter query runs on a daemon thread (see
     * [startRegistry]) and is read here only once it has landed, leaving the profile without the
     * iGPU/dGPU label in the meantime.
     */
    @JvmStatic
    fun profile(): HardwareProfile? {
        cached?.let { return it }
        val p = build() ?: return null
        // Cache only once the async registry inputs have landed; until then return the
        // GL-only result but recompute next time so the adapter label gets picked up.
        if (ready()) cached = p
        return p
    }

    /** Test hook: drop the cached profile so the next [profile] call re-derives it (and re-applies
     *  any freshly-written override properties). */
    @JvmStatic
    fun refresh() { cached = null }

    private fun build(): HardwareProfile? {
        // A null from measured() means no GL capture and no fake, so overrides alone cannot
        // produce a profile.
        val base = measured()?.let { overridden(it) } ?: return null
        // The launch FPS is applied after the overrides, so the fps property wins over any fake or
        // override.
        return base.copy(launchFps = launchFps())
    }

    /**
     * The FPS from the `fps` system property, or null when it is unset, not a number or negative.
     */
    private fun launchFps(): Int? =
        System.getProperty("fps")?.trim()?.toIntOrNull()?.takeIf { it >= 0 }

    /**
     * Apply the `-Dns99.autodetect.*` property overrides over [measured] fields (test hook for
     * simulating another machine). An overridden profile is marked [HardwareProfile.overridden].
     */
    private fun overridden(base: HardwareProfile): HardwareProfile {
        fun str(key: String): String? = System.getProperty("ns99.autodetect.$key")?.trim()?.ifEmpty { null }
        fun num(key: String): Long? = str(key)?.toLongOrNull()

        val gpu = str("gpu")
        val vram = num("vram")
        val ram = num("ram")
        val heap = num("heap")
        val threads = num("threads")
        val refresh = num("refresh")
        // With no override set, the base profile is returned unchanged and is not marked as
        // overridden.
        if (gpu == null && vram == null && ram == null && heap == null && threads == null && refresh == null) return base

        val result = base.copy(
            vendor = gpu?.let { GpuVendor.of(null, it) } ?: base.vendor,
            renderer = gpu ?: base.renderer,
            vramMb = vram?.toInt() ?: base.vramMb,
            ramMb = ram ?: base.ramMb,
            threads = threads?.toInt() ?: base.threads,
            refreshHz = refresh?.toInt() ?: base.refreshHz,
            heapMb = heap ?: base.heapMb,
            // a named GPU says nothing about which controller idles, so the override decides
            // its own topology
            idleDiscrete = if (gpu != null) null else base.idleDiscrete,
            fake = true,
        )
        println("[Autodetect] probe overridden for a test: ${result.summaryLine()} " +
            "(heap ${result.heapMb} MB, ${result.threads} threads)")
        return result
    }

    private fun measured(): HardwareProfile? {
        fakeName?.let { name ->
            return HardwareProfile.FAKES[name] ?: run {
                System.err.println("[Autodetect] unknown fake profile '$name' " +
                    "(${HardwareProfile.FAKES.keys.joinToString()}), using 'unknown'")
                // This still returns from measured(), so faking never reads the GL fields.
                HardwareProfile.FAKES.getValue("unknown")
            }
        }
        val gl = renderer ?: return null
        val gpuVendor = GpuVendor.of(vendor, gl)
        val reported = adapters ?: emptyList()
        // With no adapter list yet, matching runs against an empty list, so the profile is built
        // from GL data alone.
        val (driving, iGpu) = WindowsAdapters.match(gl, reported)
        // VRAM headroom is what the planner sizes against, so report the larger of the driver's
        // NVX memory counter and the registry figure of the adapter doing the drawing.
        val vram = maxOf(driving?.vramMb ?: 0, glVramKb / 1024)
        val (w, h, hz) = screen()
        return HardwareProfile(
            vendor = gpuVendor,
            renderer = gl,
            glVersion = version ?: "",
            vramMb = vram,
            ramMb = totalRamMb(),
            threads = Runtime.getRuntime().availableProcessors(),
            refreshHz = hz,
            screenWidth = w,
            screenHeight = h,
            heapMb = Runtime.getRuntime().maxMemory() / (1024L * 1024L),
            idleDiscrete = iGpu?.name,
        )
    }

    /**
     * Physical RAM via the HotSpot-specific platform bean - com.sun.management types don't exist
     * on every JVM, so 0 (unknown) is returned rather than failing.
     */
    private fun totalRamMb(): Long = try {
        val bean = ManagementFactory.getOperatingSystemMXBean()
        // On a JVM without the HotSpot bean, the type check fails and 0 is returned; the catch
        // also covers the class not being present at all.
        if (bean is com.sun.management.OperatingSystemMXBean) {
            // Bytes converted to MB; e.g. 17179869184 bytes gives 16384.
            bean.totalMemorySize / (1024L * 1024L)
        } else 0L
    } catch (_: Throwable) {
        0L
    }

    /** Mode the engine renders on (width, height, refresh Hz); any may be 0 if unknown. */
    private fun screen(): IntArray = try {
        // The display holding the game canvas is preferred, so a multi-monitor setup reports the
        // mode the game actually renders on.
        val device = GameShell.gameCanvas?.graphicsConfiguration?.device
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        val mode = device.displayMode
        // An unknown refresh rate is reported by AWT as a negative constant, which is clamped to
        // 0.
        intArrayOf(mode.width, mode.height, mode.refreshRate.coerceAtLeast(0))
    } catch (_: Throwable) {
        // In a headless environment or on any other failure, all three values are 0 (unknown).
        intArrayOf(0, 0, 0)
    }
}
