package com.allabex.game.runetek5.toolkit.opengl

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialTypeList
import com.allabex.game.runetek5.config.material.TextureDiskCache
import com.allabex.game.runetek5.config.material.TexturePack
import com.allabex.game.runetek5.graphics.modern.grass.FallingLeaves
import com.allabex.game.runetek5.graphics.modern.grass.Foliage

import java.util.ArrayDeque

/**
 * Fills the texture disk cache ahead of demand on a low-priority daemon
 * thread that backs off whenever a material was demanded recently
 * (see [lastDemandNs]).
 */
object TexturePregenerator {
    /**
     * Two seconds: pregeneration pauses until this long has passed since the last demand.
     */
    private const val ACTIVE_WINDOW_NS = 2_000_000_000L

    private val enabled: Boolean = System.getProperty("render.texpregen") != "false"

    @Volatile
    @JvmField
    var lastDemandNs: Long = 0

    @Volatile
    private var started = false

    // Last size passed to startOnce; used by the region prewarm.
    @Volatile
    private var textureSize = 128

    // Bloom state sampled in startOnce; HDR materials are skipped by the region
    // prewarm while it is set.
    @Volatile
    @JvmField
    var bloomHint = false

    // Prewarm mode from "render.texprewarm": "login", "both", or off ("0", "off",
    // "false", "no"). Anything else, or no value, selects REGION.
    private enum class PrewarmMode { REGION, LOGIN, BOTH, OFF }
    private val prewarmMode: PrewarmMode = when (System.getProperty("render.texprewarm")?.trim()?.lowercase()) {
        "login" -> PrewarmMode.LOGIN
        "0", "off", "false", "no" -> PrewarmMode.OFF
        "both" -> PrewarmMode.BOTH
        else -> PrewarmMode.REGION
    }

    /** True when the region prewarm is on (REGION or BOTH). */
    @JvmField
    val regionPrewarm: Boolean = prewarmMode == PrewarmMode.REGION || prewarmMode == PrewarmMode.BOTH
    private val loginPrewarm: Boolean = prewarmMode == PrewarmMode.LOGIN || prewarmMode == PrewarmMode.BOTH

    private val prewarmDiag = System.getProperty("render.streamdiag") != null
            || System.getProperty("render.texcachediag") == "true"
    private val prewarmLock = Any()
    private val prewarmQueue = ArrayDeque<Int>()
    private var prewarmQueued = BooleanArray(0)
    private var prewarmMaterials: MaterialTypeList? = null
    private var prewarmThread: Thread? = null
    @Volatile private var prewarmChecked = 0L
    @Volatile private var prewarmGenerated = 0L
    @Volatile private var prewarmPacked = 0L
    @Volatile private var prewarmNotReady = 0L
    @Volatile private var prewarmNs = 0L

    @JvmStatic
    fun startOnce(materials: MaterialTypeList, textureSize: Int, bloom: () -> Boolean) {
        // Stored before the started check so that every call, including later ones, updates the
        // size used by the region prewarm.
        TexturePregenerator.textureSize = textureSize
        // The pregeneration thread is started at most once; later calls only refresh textureSize.
        if (started || !enabled) return
        started = true
        // Sampled once here for the region prewarm's HDR skip.
        bloomHint = bloom()
        val renderPlaneGen = Thread(
            { run(materials, textureSize, bloom) },
            "texture-pregen"
        )
        renderPlaneGen.isDaemon = true
        renderPlaneGen.priority = Thread.NORM_PRIORITY - 1
        renderPlaneGen.start()

        // Login-time texture-pack warm: reads the pack files so later
        // preparation finds them hot.
        if (loginPrewarm) {
            Thread(
                {
                    val startNs = System.nanoTime()
                    val stats = TexturePack.warmFileCache()
                    if (prewarmDiag) {
                        System.err.println(
                            String.format(
                                "[TexPrewarm] login read %d pack files (%.1f MB) in %.1f s",
                                stats.first, stats.second / 1.048576e6,
                                (System.nanoTime() - startNs) / 1e9
                            )
                        )
                    }
                },
                "texpack-warm"
            ).apply { isDaemon = true; priority = Thread.MIN_PRIORITY }.start()
        }

    }

    private fun run(materials: MaterialTypeList, size: Int, bloom: () -> Boolean) {
        try {
            // Wait for the disk cache to become readable; give up after 120 checks.
            var ticks = 0
            while (!TextureDiskCache.readable) {
                // 120 checks of 500 ms each, so the thread gives up after about 60 seconds if the
                // cache never becomes readable.
                if (++ticks > 120) return
                Thread.sleep(500)
            }
            val start = System.nanoTime()
            var done = 0
            var failed = 0
            var pending = ArrayList<Int>()
            val size0 = materials.getSize()
            for (id in 0 until size0) {
                when (pregenerate(materials, id, size, bloom)) {
                    1 -> done++
                    2 -> pending.add(id) // not downloaded yet
                    3 -> failed++
                }
                // Stops the whole run, without printing the summary, as soon as the cache stops
                // being readable.
                if (!TextureDiskCache.readable) return
            }
            val missingFirst = pending.size
            // Retry the not-yet-downloaded materials, up to 30 passes.
            var passes = 0
            // At most 30 passes 2 seconds apart, so not-yet-downloaded materials are retried for
            // about one minute; passes ends at 31 when the limit is hit.
            while (pending.isNotEmpty() && passes++ < 30) {
                Thread.sleep(2000)
                val stillMissing = ArrayList<Int>()
                for (id in pending) {
                    when (pregenerate(materials, id, size, bloom)) {
                        1 -> done++
                        2 -> stillMissing.add(id)
                        3 -> failed++
                    }
                    if (!TextureDiskCache.readable) return
                }
                pending = stillMissing
            }
            System.err.println(
                String.format(
                    "[TexturePregen] stored %d textures in %.1f s (%d not downloaded at first, %d still missing after %d retries, %d failed)",
                    done, (System.nanoTime() - start) / 1e9,
                    missingFirst, pending.size, passes, failed
                )
            )
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
    }

    /** @return 1 = generated and stored, 0 = already cached or skipped, 2 = not downloaded yet, 3 = failed */
    private fun pregenerate(
        materials: MaterialTypeList, id: Int, size: Int, bloom: () -> Boolean
    ): Int {
        val mat = materials.materials.getOrNull(id) ?: return 0
        // HDR materials are skipped while bloom is on; small materials use 64px.
        if (mat.hdr && bloom()) return 0
        // Small materials are stored at 64 px whatever size is requested.
        val target = if (mat.isSmall) 64 else size
        // Non-alpha materials use the opaque variant.
        val opaque = mat.effectCombiner != 2 && MaterialTypeList.isOpaqueEffect(mat.effectId)
        if (TextureDiskCache.contains(id, target, opaque)) return 0
        // Back off while materials have been demanded recently.
        while (System.nanoTime() - lastDemandNs < ACTIVE_WINDOW_NS) {
            Thread.sleep(250)
        }
        return try {
            // Skip materials whose bytes aren't downloaded yet.
            if (!materials.isCached(id)) return 2
            val pixels = if (opaque) materials.getPixels(id, 0.7f, target, target, true)
            else materials.getPixelsArgb(id, target, target)
            TextureDiskCache.store(id, target, opaque, pixels)
            // Let the render thread through between items.
            Thread.sleep(1)
            1
        } catch (e: InterruptedException) {
            // Rethrown so that the interruption reaches run, which restores the interrupt flag and
            // ends the thread.
            throw e
        } catch (_: Exception) {
            3
        }
    }

    /**
     * Queues the given material ids for background texture generation and
     * texture pack preparation. Ids already queued are skipped.
     */
    @JvmStatic
    fun prewarmMaterials(materials: MaterialTypeList, ids: IntArray, count: Int) {
        if (!regionPrewarm || !enabled || count <= 0) return
        synchronized(prewarmLock) {
            prewarmMaterials = materials
            val size = materials.getSize()
            // Grows the flag array to the current material count; existing flags are kept by
            // copyOf.
            if (prewarmQueued.size < size) prewarmQueued = prewarmQueued.copyOf(size)
            for (i in 0 until count) {
                val id = ids[i]
                // Negative or out-of-range ids and ids that are already queued are ignored.
                if (id < 0 || id >= size || prewarmQueued[id]) continue
                prewarmQueued[id] = true
                prewarmQueue.addLast(id)
            }
            // The worker is created lazily on the first useful call and is never replaced.
            if (prewarmThread == null) {
                val th = Thread({ prewarmLoop() }, "material-prewarm")
                th.isDaemon = true
                th.priority = Thread.NORM_PRIORITY - 1
                th.start()
                prewarmThread = th
            }
            // Wakes the worker if it is blocked in wait().
            (prewarmLock as java.lang.Object).notifyAll()
        }
    }

    private fun prewarmLoop() {
        var batchStartNs = 0L
        var batchItems = 0
        while (true) {
            val id: Int
            val materials: MaterialTypeList?
            synchronized(prewarmLock) {
                while (prewarmQueue.isEmpty()) {
                    // Prints the diagnostic line only once per batch, when the queue has just
                    // drained after at least one item.
                    if (batchItems > 0 && prewarmDiag) {
                        System.err.println(String.format(
                            "[TexPrewarm] batch=%d ms=%.1f checked=%d generated=%d packed=%d notReady=%d totalMs=%.1f",
                            batchItems, (System.nanoTime() - batchStartNs) / 1e6,
                            prewarmChecked, prewarmGenerated, prewarmPacked,
                            prewarmNotReady, prewarmNs / 1e6))
                    }
                    batchItems = 0
                    try {
                        (prewarmLock as java.lang.Object).wait()
                    } catch (_: InterruptedException) {
                        return // daemon: shutdown
                    }
                }
                id = prewarmQueue.pollFirst()
                // Clearing the flag on removal lets the same id be queued again by a later
                // prewarmMaterials call, even while this item is still being worked on.
                prewarmQueued[id] = false
                materials = prewarmMaterials
            }
            // The materials list is read under the lock together with the id, so each item uses
            // the list from the latest call.
            if (materials == null) continue
            // The batch timer starts with the first item taken after the queue was empty.
            if (batchItems++ == 0) batchStartNs = System.nanoTime()
            val t = System.nanoTime()
            try {
                prewarmOne(materials, id)
            } catch (_: InterruptedException) {
                return // daemon: shutdown
            } catch (_: Throwable) {
                // best-effort: a missed item just falls to the demand path
            }
            // Updated only by this thread, so the volatile += is not contended.
            prewarmNs += System.nanoTime() - t
        }
    }

    private fun prewarmOne(materials: MaterialTypeList, id: Int) {
        val mat = materials.materials.getOrNull(id) ?: return
        // Foliage materials also get their leaf colour prewarmed once their bytes are in.
        if (Foliage.isFoliage(id) && materials.isCached(id)) {
            // Done before the HDR check, so foliage leaf colours are prewarmed even for materials
            // that are skipped for bloom.
            FallingLeaves.prewarmLeafColour(materials as MaterialProvider, id)
        }
        if (mat.hdr && bloomHint) return
        prewarmChecked++
        val target = if (mat.isSmall) 64 else textureSize
        val opaque = mat.effectCombiner != 2 && MaterialTypeList.isOpaqueEffect(mat.effectId)
        // Only materials present in the texture pack and not yet prepared at this size, opacity
        // and repeat need pack preparation.
        val needsPack = TexturePack.has(id) &&
            !TexturePack.isPrepared(id, target, opaque, mat.repeatS, mat.repeatT)
        val diskHit = TextureDiskCache.contains(id, target, opaque)
        // Nothing to do when the disk cache already holds the texture and no pack preparation is
        // pending.
        if (diskHit && !needsPack) return
        // Reuses the disk-cached pixels for pack preparation; if peek returns null, the pixels are
        // regenerated.
        var pixels = if (diskHit) TextureDiskCache.peek(id, target, opaque) else null
        if (pixels == null) {
            // Counted as not ready and dropped; the id is only handled again if a later call
            // queues it again.
            if (!materials.isCached(id)) { prewarmNotReady++; return }
            pixels = if (opaque) materials.getPixels(id, 0.7f, target, target, true)
                     else materials.getPixelsArgb(id, target, target)
            TextureDiskCache.store(id, target, opaque, pixels)
            prewarmGenerated++
        }
        if (needsPack) {
            if (TexturePack.prepare(id, pixels, target, opaque, mat.repeatS, mat.repeatT)) {
                prewarmPacked++
            }
        }
    }
}
