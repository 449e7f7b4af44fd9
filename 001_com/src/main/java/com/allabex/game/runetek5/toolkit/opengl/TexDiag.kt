package com.allabex.game.runetek5.toolkit.opengl

import com.allabex.game.runetek5.cache.node.lru.AbstractLRUNode
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL30

/**
 * Temporary texture-lifecycle diagnostics. Enabled with -Dtex.diag.
 *
 * Writes one compact line at the end of a frame when something is worth
 * seeing. It reports: cache lookups, untextured-poly ids, where textures get
 * created (fast/disk/generate/hdr), cache null results, LRU size/eviction, soft
 * releases, bindless handle churn, texture deletions and ground draw stats.
 */
object TexDiag {
    @JvmField
    val ENABLED = System.getProperty("tex.diag") != null

    private val WINDOW = Integer.getInteger("tex.diag.window", 360)

    @JvmField
    var frame = 0L

    private var swapIndex = 0
    private var swapFrame = -1L
    private var lastFrameNs = 0L

    // Per-frame counters
    private var lookups = 0
    private var untexOther = 0
    private var untexGround = 0
    private var untexInst = 0
    private val untexMats = LinkedHashSet<Int>()
    private var createdFast = 0
    private var createdDisk = 0
    private var createdGen = 0
    private var createdHdr = 0
    private var createNs = 0L
    private var packNull = 0
    private var nullNoData = 0
    private val nullMats = LinkedHashSet<Int>()
    private var lruEvict = 0
    private var lruSoftCleared = 0
    private val lostMats = LinkedHashSet<Int>()
    private var deleted = 0
    private var bindNew = 0
    private var bindFail = 0
    private var bindRelease = 0
    private var resets = 0
    private var groundDraws = 0
    private var groundIbo = 0
    private var groundChunk = 0
    private var groundNoSnap = 0
    private var groundIndices = 0L
    /**
     * Slot i here must line up with SCENE_NAMES[i] and with the argument order of sceneCounters.
     */
    private val scenePrev = LongArray(8) // slots as in SCENE_NAMES: walkDrawn, walkAlpha, retSub, retCap, blockDraws, meshBuilt, fallback, streamBuilds
    private val sceneDelta = LongArray(8)

    @JvmStatic fun lookup() { lookups++ }
    /**
     * Id sets are capped at 24 entries to keep the line short. Counts keep rising past the cap.
     */
    @JvmStatic fun untextured(materialId: Int) { untexOther++; if (untexMats.size < 24) untexMats.add(materialId) }
    @JvmStatic fun groundUntextured(materialId: Int) { untexGround++; if (untexMats.size < 24) untexMats.add(materialId) }
    @JvmStatic fun instUntextured(materialId: Int) { untexInst++; if (untexMats.size < 24) untexMats.add(materialId) }
    @JvmStatic fun created(kind: Int, ns: Long) {
        when (kind) { 0 -> createdFast++; 1 -> createdDisk++; 2 -> createdGen++; else -> createdHdr++ }
        createNs += ns
    }
    /**
     * Pack misses are stored as -id-1 in lostMats so they stay apart from soft-cleared ids.
     * Example: id 0 shows as -1 and id 5 as -6.
     */
    @JvmStatic fun packMissing(materialId: Int) { packNull++; if (lostMats.size < 24) lostMats.add(-materialId - 1) }
    @JvmStatic fun noData(materialId: Int) { nullNoData++; if (nullMats.size < 24) nullMats.add(materialId) }
    @JvmStatic fun evicted() { lruEvict++ }
    @JvmStatic fun softCleared(materialId: Int) { lruSoftCleared++; if (lostMats.size < 24) lostMats.add(materialId) }
    @JvmStatic fun textureDeleted() { deleted++ }
    @JvmStatic fun bindlessNew() { bindNew++ }
    @JvmStatic fun bindlessFail() { bindFail++ }
    @JvmStatic fun bindlessRelease() { bindRelease++ }
    /** A wholesale cache clear. Logs instantly (not deferred to the frame end),
     *  with a short stack of what called it. */
    @JvmStatic fun cacheReset(what: String) {
        resets++
        val stack = Thread.currentThread().stackTrace.drop(2).take(6)
            .joinToString(" < ") { "${it.className.substringAfterLast('.')}.${it.methodName}:${it.lineNumber}" }
        System.err.println("[TexDiag] RESET $what frame=$frame at $stack")
    }
    @JvmStatic fun groundDraw(indexCount: Int) { groundDraws++; groundIndices += indexCount }
    @JvmStatic fun groundIboRebuilt() { groundIbo++ }
    @JvmStatic fun groundChunksRebuilt() { groundChunk++ }
    @JvmStatic fun groundNoSnapshot() { groundNoSnap++ }
    @JvmStatic fun sceneCounters(vararg values: Long) {
        // Extra values beyond 8 are ignored, and missing ones keep their previous delta.
        val n = minOf(values.size, 8)
        for (i in 0 until n) {
            val v = values[i]
            // The values are cumulative; the previous reading lets endFrame
            // show per-frame deltas. A drop below it counts as a restart.
            sceneDelta[i] = if (v >= scenePrev[i]) v - scenePrev[i] else v
            scenePrev[i] = v
        }
    }

    private val SCENE_NAMES = arrayOf(
        "walkDrawn", "walkAlpha", "retSub", "retCap", "blockDraws", "meshBuilt", "fallback",
        "streamBuilds",
    )

    @JvmStatic fun onRegionSwap(baseX: Int, baseY: Int, dx: Int, dy: Int, carried: Boolean) {
        swapIndex++
        swapFrame = frame
        System.err.println("[TexDiag] SWAP s=$swapIndex frame=$frame base=$baseX,$baseY dx=$dx dy=$dy carried=$carried")
    }

    /**
     * Emit the line for the frame that just drew if it's interesting: inside the
     * post-swap window, any lifecycle event, or a change in the untextured set.
     * [held] = this frame is not presented, so the previous frame stays up; a
     * HOLD line is logged instead of capturing.
     */
    @JvmStatic fun endFrame(textureCache: OpenGLTextureCache?, width: Int, height: Int, held: Boolean = false) {
        val now = System.nanoTime()
        val ms = if (lastFrameNs == 0L) 0.0 else (now - lastFrameNs) / 1e6
        lastFrameNs = now
        val sinceSwap = if (swapFrame >= 0) frame - swapFrame else Long.MAX_VALUE
        // sinceSwap is Long.MAX_VALUE before the first swap, so the window never matches until a
        // swap has happened.
        val inWindow = sinceSwap in 0..WINDOW.toLong()
        // bindNew and the creation counts are left out, so routine loading alone does not print a
        // line.
        val events = nullNoData + lruEvict + lruSoftCleared + deleted + bindFail + bindRelease + resets + groundNoSnap + packNull
        // A change in the untextured id set surfaces even outside the window.
        // The total is folded in too (capped at 1) so a resurgence from zero
        // reads once. A constant miss stays quiet.
        val untexKey = untexMats.hashCode() * 31 + (untexOther + untexGround + untexInst).coerceAtMost(1)
        val untexChanged = untexKey != lastUntexKey
        lastUntexKey = untexKey

        if (inWindow || events > 0 || untexChanged) {
            var texCount = -1
            var softCount = -1
            // The fields stay -1 when no cache is passed.
            textureCache?.textureCache?.let { lru ->
                texCount = lru.capacity - lru.capacityLeft
                softCount = 0
                var n = lru.queue.next as? AbstractLRUNode
                // The walk is over the LRU queue in its order, counting reusable (soft) nodes. It
                // stops at the first entry that is not an AbstractLRUNode.
                while (n != null) { if (n.isReusable()) softCount++; n = lru.queue.directNext as? AbstractLRUNode }
            }
            System.err.printf(
                "[TexDiag] f=$frame ms=%.1f swap=%s look=$lookups untex[all=$untexOther ground=$untexGround inst=$untexInst]%s new[fast=$createdFast disk=$createdDisk gen=$createdGen hdr=$createdHdr ms=%.1f packNull=$packNull] null=$nullNoData%s lru[size=$texCount soft=$softCount evict=$lruEvict cleared=$lruSoftCleared]%s del=$deleted bindless[new=$bindNew fail=$bindFail rel=$bindRelease] resets=$resets ground[draws=$groundDraws idx=$groundIndices ibo=$groundIbo chunks=$groundChunk noSnap=$groundNoSnap] scene[%s]%n",
                ms,
                if (inWindow) "s$swapIndex+$sinceSwap" else "-",
                if (untexMats.isEmpty()) "" else untexMats.joinToString(",", "{", "}"),
                createNs / 1e6,
                if (nullMats.isEmpty()) "" else nullMats.joinToString(",", "{", "}"),
                if (lostMats.isEmpty()) "" else lostMats.joinToString(",", "{", "}"),
                SCENE_NAMES.indices.joinToString(" ") { "${SCENE_NAMES[it]}=${sceneDelta[it]}" },
            )
        }
        if (held) System.err.println("[TexDiag] HOLD f=$frame not presented, the previous frame stays on screen")
        else if (CAPTURE_DIR != null) capture(width, height, sinceSwap)
        // frame advances before the counters reset, so the logged f= is the frame just drawn.
        frame++
        lookups = 0; untexOther = 0; untexGround = 0; untexInst = 0; untexMats.clear()
        createdFast = 0; createdDisk = 0; createdGen = 0; createdHdr = 0; createNs = 0; packNull = 0
        nullNoData = 0; nullMats.clear(); lruEvict = 0; lruSoftCleared = 0; lostMats.clear(); deleted = 0
        bindNew = 0; bindFail = 0; bindRelease = 0; resets = 0
        groundDraws = 0; groundIbo = 0; groundChunk = 0; groundNoSnap = 0; groundIndices = 0
    }
    /**
     * lastUntexKey starts at 0, so the first nonempty untextured set always prints.
     */
    private var lastUntexKey = 0

    // ---- sequence capture -----------------------------------------------
    // Enabled with -Dtex.capture=<dir>. Blits the presented frame to a small
    // FBO, reads it back through a ring of PBOs so the read never waits on the
    // GPU, and keeps the last CAPTURE_PRE frames in RAM. When a swap's frames
    // arrive the PRE frames go to disk, followed by every frame up to
    // CAPTURE_POST after the swap. Files are written by a daemon thread from a
    // bounded queue; frames that don't fit are dropped and counted.

    private val CAPTURE_DIR: File? = if (ENABLED) {
        // CAPTURE_DIR is only read when diagnostics are enabled. A blank property counts as unset.
        System.getProperty("tex.capture")?.takeIf { it.isNotBlank() }?.let { File(it) }
    } else null
    private val CAPTURE_PRE = Integer.getInteger("tex.capture.pre", 48)
    private val CAPTURE_POST = Integer.getInteger("tex.capture.post", 300)
    private val CAPTURE_W = Integer.getInteger("tex.capture.width", 800)
    /**
     * RING is the number of frames a readback stays in flight before it is mapped.
     */
    private const val RING = 4

    private var fbo = 0
    private var rbo = 0
    private var capW = 0
    private var capH = 0
    private val pbo = IntArray(RING)
    private val pboFrame = LongArray(RING) { -1L }
    private val pboTag = arrayOfNulls<String>(RING)
    private var pboCursor = 0

    private val preRing = ArrayDeque<Pair<String, ByteArray>>()
    private var preSwapSeen = -1
    /**
     * The bound caps RAM held for pending writes at 160 frames.
     */
    private val writeQueue = ArrayBlockingQueue<Pair<String, ByteArray>>(160)
    private var writer: Thread? = null
    private var dropped = 0

    private fun capture(width: Int, height: Int, sinceSwap: Long) {
        if (width <= 0 || height <= 0) return
        try {
            val w = minOf(CAPTURE_W, width)
            // Height keeps the aspect ratio at the capped width, computed in Long so the product
            // can't overflow. Example: 1920x1080 with CAPTURE_W 800 gives 800x450.
            val h = (height.toLong() * w / width).toInt()
            if (fbo == 0 || w != capW || h != capH) setup(w, h)

            // read back the oldest in-flight PBO, then queue this frame behind it
            val slot = pboCursor
            // Each slot is reused every RING frames, so by now this slot's readback was queued
            // four captures ago and mapping it should not stall. -1 means the slot holds no
            // pending readback.
            if (pboFrame[slot] >= 0) {
                val prevPack = GL11.glGetInteger(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER_BINDING)
                org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, pbo[slot])
                val mapped = org.lwjgl.opengl.GL15.glMapBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, org.lwjgl.opengl.GL15.GL_READ_ONLY)
                if (mapped != null) {
                    // The size comes from capW/capH rather than the current frame, because setup
                    // sized the PBO this way and resets every pboFrame when the size changes.
                    val bytes = ByteArray(capW * capH * 3)
                    // The copy is clamped to what the mapping exposes, so a short mapping leaves
                    // the tail zeroed instead of throwing.
                    mapped.get(bytes, 0, minOf(bytes.size, mapped.remaining()))
                    org.lwjgl.opengl.GL15.glUnmapBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER)
                    deliver(pboTag[slot]!!, pboFrame[slot], bytes)
                }
                org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, prevPack)
                // The slot is freed even when mapping returned null, so that frame is lost but the
                // ring keeps going.
                pboFrame[slot] = -1
            }

            // copy the composited frame to the capture fbo and start its readback
            val prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING)
            val prevDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
            val prevPack = GL11.glGetInteger(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER_BINDING)
            val scissor = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST)
            // Scissor would clip the blit, so it is turned off for the copy and restored
            // afterwards.
            if (scissor) GL11.glDisable(GL11.GL_SCISSOR_TEST)

            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0)
            // The blit reads the default framebuffer's back buffer, which holds the frame about to
            // be presented.
            GL11.glReadBuffer(GL11.GL_BACK)
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo)
            GL30.glBlitFramebuffer(0, 0, width, height, 0, 0, capW, capH, GL11.GL_COLOR_BUFFER_BIT, GL11.GL_LINEAR)
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo)
            org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, pbo[slot])
            // Rows of 3-byte RGB pixels are not 4-byte aligned for most widths. An alignment of 1
            // keeps the rows packed and matches the w*h*3 buffer size.
            org.lwjgl.opengl.GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1)
            // With a pack buffer bound, the last argument is an offset into the PBO, so this only
            // starts an asynchronous transfer.
            GL11.glReadPixels(0, 0, capW, capH, GL11.GL_RGB, GL11.GL_UNSIGNED_BYTE, 0L)

            org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, prevPack)
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead)
            GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw)
            if (scissor) GL11.glEnable(GL11.GL_SCISSOR_TEST)

            pboFrame[slot] = frame
            // The tag is fixed when the frame is captured, not when it is read back four frames
            // later. Frames up to CAPTURE_POST after a swap get "s<n>_p", and the rest get "pre".
            pboTag[slot] = if (sinceSwap in 0..CAPTURE_POST.toLong()) "s${swapIndex}_p" else "pre"
            // The cursor advances only after a successful queue. An exception leaves the slot's
            // pboFrame at -1 and the ring continues.
            pboCursor = (slot + 1) % RING
        } catch (t: Throwable) {
            System.err.println("[TexDiag] capture failed: $t")
        }
    }

    /** Pre-swap frames wait in RAM for their swap (only the last CAPTURE_PRE
     *  are kept); post-swap frames are written straight through. */
    private fun deliver(tag: String, frameNo: Long, bytes: ByteArray) {
        if (tag == "pre") {
            preRing.addLast(String.format("f%06d", frameNo) to bytes)
            while (preRing.size > CAPTURE_PRE) preRing.removeFirst()
            return
        }
        // Extracts n from "s<n>_p".
        val swap = tag.substring(1, tag.indexOf('_')).toInt()
        // The first post frame of each new swap flushes the held pre frames under that swap's
        // prefix. Later frames of the same swap only append.
        if (swap != preSwapSeen) {
            preSwapSeen = swap
            for ((name, data) in preRing) enqueue(String.format("s%02d_%s", swap, name), data)
            preRing.clear()
        }
        enqueue(String.format("s%02d_f%06d", swap, frameNo), bytes)
    }

    private fun enqueue(name: String, bytes: ByteArray) {
        // offer never blocks the render thread. When the 160-slot queue is full the frame is
        // dropped, and a message is printed on the 1st, 21st, 41st drop and so on.
        if (!writeQueue.offer(name to bytes)) {
            dropped++
            if (dropped % 20 == 1) System.err.println("[TexDiag] capture writer behind, dropped=$dropped")
        }
    }

    private fun setup(w: Int, h: Int) {
        if (fbo != 0) {
            org.lwjgl.opengl.GL30.glDeleteFramebuffers(fbo)
            org.lwjgl.opengl.GL30.glDeleteRenderbuffers(rbo)
            // Old PBOs go with the old FBO because their size depends on w*h. Any in-flight
            // readbacks are discarded, since the loop below resets pboFrame.
            pbo.forEach { if (it != 0) org.lwjgl.opengl.GL15.glDeleteBuffers(it) }
        }
        capW = w; capH = h
        val prevRead = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING)
        val prevDraw = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING)
        val prevRbo = GL11.glGetInteger(org.lwjgl.opengl.GL30.GL_RENDERBUFFER_BINDING)
        val prevPack = GL11.glGetInteger(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER_BINDING)

        rbo = org.lwjgl.opengl.GL30.glGenRenderbuffers()
        org.lwjgl.opengl.GL30.glBindRenderbuffer(org.lwjgl.opengl.GL30.GL_RENDERBUFFER, rbo)
        org.lwjgl.opengl.GL30.glRenderbufferStorage(org.lwjgl.opengl.GL30.GL_RENDERBUFFER, org.lwjgl.opengl.GL11.GL_RGBA8, w, h)
        fbo = GL30.glGenFramebuffers()
        GL30.glBindFramebuffer(GL30.GL_FRAMEBUFFER, fbo)
        GL30.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, org.lwjgl.opengl.GL30.GL_RENDERBUFFER, rbo)

        for (i in 0 until RING) {
            pbo[i] = org.lwjgl.opengl.GL15.glGenBuffers()
            org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, pbo[i])
            // GL_STREAM_READ hints that the buffer is written by the GPU and read once by the CPU.
            org.lwjgl.opengl.GL15.glBufferData(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, (w * h * 3).toLong(), org.lwjgl.opengl.GL15.GL_STREAM_READ)
            pboFrame[i] = -1
        }
        org.lwjgl.opengl.GL15.glBindBuffer(org.lwjgl.opengl.GL21.GL_PIXEL_PACK_BUFFER, prevPack)
        org.lwjgl.opengl.GL30.glBindRenderbuffer(org.lwjgl.opengl.GL30.GL_RENDERBUFFER, prevRbo)
        GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, prevRead)
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prevDraw)

        // The writer thread and the directory are created once. CAPTURE_DIR is non-null here
        // because capture only runs when it is set.
        if (writer == null) {
            CAPTURE_DIR!!.mkdirs()
            writer = Thread({ writeLoop() }, "texdiag-capture").apply {
                // As a daemon the thread does not keep the JVM alive, and queued frames may be
                // lost on exit.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
                start()
            }
            System.err.println("[TexDiag] capture ${w}x$h -> $CAPTURE_DIR (pre=$CAPTURE_PRE post=$CAPTURE_POST)")
        }
    }

    private fun writeLoop() {
        // header with the frame size and layout of the raw dumps
        runCatching { File(CAPTURE_DIR, "capture.txt").writeText("$capW $capH rgb bottom-up\n") }
        while (true) {
            // The timeout only makes the loop wake periodically. The loop itself never ends.
            val (name, bytes) = writeQueue.poll(1, TimeUnit.SECONDS) ?: continue
            try {
                File(CAPTURE_DIR, "$name.rgb").outputStream().use { it.write(bytes) }
            } catch (t: Throwable) {
                System.err.println("[TexDiag] capture write failed: $t")
            }
        }
    }
}
