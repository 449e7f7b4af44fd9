/*
 * Runs the skinning, tween and model-building code on a low-priority daemon thread over generated
 * data, so those paths are exercised before real use. start() launches runWarmup once; it runs the
 * kernel loop and the tween loop, then polls up to three minutes for a renderer passed in through
 * offerToolkit. Only if one arrives does it run the dispatch phase (ModelGL instances backed by
 * Synthetic arrays) and the construction phase (generated Mesh grids, then pose copies). Every
 * result is folded into the volatile sink. The finally block sets finished and clears toolkit,
 * after which offerToolkit ignores further offers.
 */
package com.allabex.game.runetek5.graphics.model

import com.allabex.game.runetek5.config.material.MaterialTypeList
import com.allabex.game.runetek5.config.sequence.frameset.AnimBase
import com.allabex.game.runetek5.config.sequence.frameset.AnimFrame
import com.allabex.game.runetek5.graphics.model.billboard.BillboardSurfaceGL
import com.allabex.game.runetek5.graphics.modern.util.ModernModelBuilder
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Background JIT warm-up for skinned animation ([ModelGL.animateTransform] / [ModelGL.animatePartialtransform],
 * [ModelGL.interpolateFrames]), run over synthetic data at startup.
 *
 * It warms these layers:
 *  - the leaf kernels in [SkinKernels],
 *  - the tween-curve helpers in [Model],
 *  - the real dispatch methods driven over synthetic models, once a renderer has been offered, and
 *  - synthetic model construction, pose copies and shading on that renderer.
 *
 * Idempotent; any failure (including OOM) is logged and ends the warm-up.
 */
object SkinWarmup {
    /**
     * Warm-up is on by default: an unset property gives null, which equals rejects, so only the
     * value "off" in any letter case turns it off.
     */
    @JvmField
    val ENABLED: Boolean = !"off".equals(System.getProperty("perf.jitwarm"), ignoreCase = true)

    /**
     * Any value of the property, even an empty one, turns on the per-phase timing line and the
     * pose-copy failure count.
     */
    private val DIAG = System.getProperty("perf.jitwarmdiag") != null

    /**
     * Guards start so that only one caller, even among concurrent ones, creates the thread.
     */
    private val started = AtomicBoolean(false)

    /**
     * Written by offerToolkit on any thread and read by awaitToolkit on the warm thread; volatile
     * makes the write visible to the polling loop.
     */
    @Volatile private var toolkit: OpenGlToolkit? = null

    /**
     * Stays null until start assigns it, so isWarmThread is false everywhere before then.
     */
    @Volatile private var warmThread: Thread? = null

    /** Set once the warm-up thread has finished. */
    @JvmField @Volatile var finished: Boolean = false

    /** Opaque sink for every computed value so the warm-up cannot be dead-code-eliminated. */
    @JvmField @Volatile var sink: Long = 0L

    /**
     * Identity comparison against the one thread start created; callers can use it to tell warm-up
     * calls apart from real ones.
     */
    @JvmStatic
    fun isWarmThread(): Boolean = Thread.currentThread() === warmThread

    /** Spawn the warm-up thread. Later calls do nothing. */
    @JvmStatic
    fun start() {
        // Returns before touching started, so a disabled warm-up never counts as started.
        if (!ENABLED || !SkinKernels.SPLIT) return
        // The compare-and-set lets exactly one call get past this line; every later call returns
        // here.
        if (!started.compareAndSet(false, true)) return
        val t = Thread({ runWarmup() }, "skin-jitwarm")
        // A daemon thread does not keep the JVM alive if the warm-up is still running at shutdown.
        t.isDaemon = true
        // Below normal priority.
        t.priority = Thread.NORM_PRIORITY - 1
        // Assigned before t.start(), and start() happens-before the new thread runs, so
        // isWarmThread is already true inside runWarmup.
        warmThread = t
        t.start()
    }

    /** Offer the renderer so the warm-up can build synthetic models. Safe to call from any thread; the
     *  warm-up picks it up when it reaches the models phase. Ignored once a renderer has been set or
     *  the warm-up has finished. */
    @JvmStatic
    fun offerToolkit(renderer: OpenGlToolkit) {
        // The finished check stops a late offer from holding a renderer again after the finally
        // block in runWarmup has cleared it.
        if (toolkit == null && !finished) toolkit = renderer
    }

    // ----- the warm-up thread ---------------------------------------------------------------------

    // Upper bound on the wait for a renderer.
    private val TOOL_WAIT_MS = 180_000L

    /**
     * phase is updated before each step so the catch block can name the step that failed; nothing
     * after a failure runs.
     */
    private fun runWarmup() {
        val t0 = System.nanoTime()
        var phase = "kernels"
        try {
            // Warm the skin leaf kernels. The dispatch models need the renderer, so they run later
            // once it arrives.
            warmKernels(KERNEL_ROUNDS)
            val t1 = System.nanoTime()
            // Tween-curve helpers.
            phase = "tweens"
            warmTweens(TWEEN_ROUNDS)
            val t2 = System.nanoTime()
            phase = "toolkit"
            // Returns null on timeout or interruption, and then dispatch and construction are both
            // skipped.
            val tool = awaitToolkit(TOOL_WAIT_MS)
            val t3 = System.nanoTime()
            // Dispatch and construction warming share the renderer and run back-to-back.
            if (tool != null) {
                phase = "dispatch"
                warmDispatch(tool, DISPATCH_ROUNDS)
                phase = "construction"
                warmConstruction(tool, CONSTRUCTION_CASES)
            }
            val t4 = System.nanoTime()
            // Each figure is the nanosecond gap between two timestamps divided by one million,
            // truncated to whole milliseconds.
            if (DIAG) {
                System.err.println(
                    "[SkinWarmup] kernels=${(t1 - t0) / 1000000}ms " +
                        "tweens=${(t2 - t1) / 1000000}ms " +
                        "toolkitWait=${(t3 - t2) / 1000000}ms " +
                        "models=${(t4 - t3) / 1000000}ms toolkit=${tool != null}")
            }
            System.err.println("[SkinWarmup] done in ${(System.nanoTime() - t0) / 1_000_000} ms " +
                "(models=${tool != null})")
        } catch (t: Throwable) {
            // Catching Throwable covers Errors such as OutOfMemoryError as well as exceptions;
            // finished is still set by the finally block.
            System.err.println("[SkinWarmup] stopped in $phase: $t")
        } finally {
            finished = true
            // The renderer is no longer needed; drop the reference.
            this.toolkit = null
        }
    }

    /**
     * Polls every 250 ms until the deadline passes; the last read catches an offer that landed
     * during the final sleep.
     */
    private fun awaitToolkit(maxMs: Long): OpenGlToolkit? {
        val deadline = System.currentTimeMillis() + maxMs
        while (System.currentTimeMillis() < deadline) {
            val t = toolkit
            if (t != null) return t
            try {
                Thread.sleep(250)
            } catch (e: InterruptedException) {
                // An interrupt ends the wait at once with no renderer.
                return null
            }
        }
        return toolkit
    }

    /** A 14-bit angle derived from i, or zero when bit `axis` of i is clear. */
    private fun angle(i: Int, axis: Int): Int =
        if (((i shr axis) and 1) == 0) 0 else (i * (37 + axis * 11) + axis * 1000) and 0x3FFF

    // ----- kernel layer: the actual math loops in [SkinKernels] -----------------------------------

    private fun warmKernels(rounds: Int) {
        // Three sizes (48, 320 and 1100 vertices) so the kernels run over short, medium and long
        // loops.
        val models = arrayOf(Synthetic(48, 6, 1), Synthetic(320, 24, 2), Synthetic(1100, 60, 3))
        val out = IntArray(3)
        var acc = 0L
        for (i in 0 until rounds) {
            val m = models[i % models.size]
            // Periodically restore clean vertices so accumulation stays bounded.
            if ((i and 0x1F) == 0) m.reset()
            // Cycles all eight label sets; set 7 starts with a label past the last group.
            val labels = m.labelSets[i and 7]
            // One of bits 0 to 3 from the low two bits of i, plus bit 4 when bit 2 of i is set;
            // for example i = 6 gives 4 | 16 = 20.
            val submesh = (1 shl (i and 3)) or (if ((i and 4) != 0) 1 shl 4 else 0)
            val x = angle(i, 0)
            val y = angle(i, 1)
            val z = angle(i, 2)
            // originSums fills out, which then also feeds the pivot below; its return value and
            // out[0] both go into acc.
            acc += SkinKernels.originSums(m.vx, m.vy, m.vz, m.groups, labels, out).toLong() + out[0]
            acc += SkinKernels.originSumsSub(m.vx, m.vy, m.vz, m.groups, labels, m.submeshes, submesh, out).toLong() + out[1]
            // The pivot is each of the three sums in out divided by 50.
            val px = out[0] / 50
            val py = out[1] / 50
            val pz = out[2] / 50
            SkinKernels.translate(m.vx, m.vy, m.vz, m.groups, labels, 16, -32, 48)
            SkinKernels.translateSub(m.vx, m.vy, m.vz, m.groups, labels, m.submeshes, submesh, -16, 32, -48)
            // Alternate between both rotation orders.
            if ((i and 8) == 0) SkinKernels.rotateZXY(m.vx, m.vy, m.vz, m.groups, labels, x, y, z, px, py, pz)
            else SkinKernels.rotateXZY(m.vx, m.vy, m.vz, m.groups, labels, x, y, z, px, py, pz)
            SkinKernels.rotateZXYSub(m.vx, m.vy, m.vz, m.groups, labels, m.submeshes, submesh, z, x, y, px, py, pz)
            SkinKernels.rotateNormals(m.groups, labels, m.triangles, m.vertexNormalIndices, m.nx, m.ny, m.nz, x, y, z)
            SkinKernels.rotateNormalsSub(m.groups, labels, m.submeshes, submesh, m.triangles, m.vertexNormalIndices, m.nx, m.ny, m.nz, y, z, x)
            // Mostly full scale, but not always.
            val scale = if ((i and 0x10) == 0) 0x80 else 0x60 + (i and 0x3F)
            // The three factors are scale, 0x80 and 0x100 - scale; with scale 113 that is 113, 128
            // and 143.
            SkinKernels.scale(m.vx, m.vy, m.vz, m.groups, labels, scale, 0x80, 0x100 - scale, px, py, pz)
            SkinKernels.scaleSub(m.vx, m.vy, m.vz, m.groups, labels, m.submeshes, submesh, 0x100 - scale, scale, 0x80, px, py, pz)
        }
        // Checksums over the final working arrays are added so the kernel writes have an observed
        // result.
        for (m in models) acc += m.checksum()
        sink += acc
    }

    /** Warm the tween helpers in [Model] without depending on any model asset. */
    private fun warmTweens(rounds: Int) {
        var acc = 0L
        for (i in 0 until rounds) {
            // TWEEN_TYPES is cycled by index, so every listed type is used each ten rounds.
            val type = TWEEN_TYPES[i % TWEEN_TYPES.size]
            // Both endpoints are masked to 14 bits, 0 to 16383.
            val c = (i * 7919) and 0x3FFF
            val n = (i * 104729 + 977) and 0x3FFF
            // delay runs from 1 to 16 and count from 0 to delay; for i = 5, delay = 6 and count =
            // 5 % 7 = 5.
            val delay = 1 + (i and 0xF)
            val count = i % (delay + 1)
            acc += Model.tweenX(type, c, n, count, delay) +
                Model.tweenY(type, c - 0x2000, n, count, delay) +
                Model.tweenZ(type, n, c, count, delay)
        }
        sink += acc
    }

    /**
     * Type 2 appears three times, so it runs in three rounds out of every ten.
     */
    private val TWEEN_TYPES = intArrayOf(0, 1, 2, 3, 5, 7, 9, 10, 2, 2)

    // ----- dispatch layer: the real skin/tween methods driven over synthetic models --------------

    /** Drive the real dispatch methods over synthetic skinned models on the given [OpenGlToolkit]. */
    private fun warmDispatch(tool: OpenGlToolkit, rounds: Int) {
        // Seeds 4 and 5 give data different from the kernel phase's models.
        val synthetics = arrayOf(Synthetic(64, 8, 4), Synthetic(400, 30, 5))
        // skinnedModel hands the Synthetic's vertex and normal arrays to the ModelGL by reference,
        // so s.reset() below also restores the model's vertices and normals.
        val dmodels = Array(synthetics.size) { skinnedModel(tool, synthetics[it]) }
        val base = syntheticBase()
        val frames = arrayOf(syntheticFrame(base, 0), syntheticFrame(base, 1), syntheticFrame(base, 2))
        for (i in 0 until rounds) {
            val m = i % dmodels.size
            val s = synthetics[m]
            val dm = dmodels[m]
            // Face alpha on the model is a copy of baseAlpha, which reset does not reach, so it is
            // cleared separately every 32 rounds.
            if ((i and 0x1F) == 0) {
                s.reset()
                // Clear the model's face alpha as well.
                java.util.Arrays.fill(dm.facesAlpha!!, 0.toByte())
            }
            val labels = s.labelSets[i and 7]
            val x = angle(i, 0)
            val y = angle(i, 1)
            val z = angle(i, 2)
            // Move, rotate and scale through both entry points.
            dm.animatePartialtransform(1, labels, 3, -2, 1, 0, (i and 2) != 0)
            dm.animatePartialtransform(2, labels, x, y, z, i and 1, (i and 2) != 0)
            dm.animatePartialtransform(3, labels, 128, 120 + (i and 0xF), 128, 0, (i and 2) != 0)
            dm.animateTransform(1, labels, -3, 2, -1, (i and 2) != 0, 1 shl (i and 3), Model.NO_INTS)
            dm.animateTransform(2, labels, z, x, y, (i and 2) != 0, 1 shl (i and 3), Model.NO_INTS)
            dm.animateTransform(3, labels, 128, 136 - (i and 0xF), 128, (i and 2) != 0, 1 shl (i and 3), Model.NO_INTS)
            // The remaining transformation types, less often.
            if ((i and 3) == 0) {
                dm.animatePartialtransform(5, labels, (i and 7) - 4, 0, 0, 0, false)
                dm.animatePartialtransform(7, labels, i and 0x3F, (i and 7) - 4, (i and 0xF) - 8, 0, false)
                dm.animateTransform(5, labels, (i and 7) - 4, 0, 0, false, 1 shl (i and 3), Model.NO_INTS)
                dm.animateTransform(7, labels, i and 0x3F, (i and 7) - 4, (i and 0xF) - 8, false, 1 shl (i and 3), Model.NO_INTS)
                dm.animatePartialtransform(8, labels, 1, -1, 0, 0, false)
                dm.animatePartialtransform(9, labels, 0x40, 0, 0, 0, false)
                dm.animatePartialtransform(10, labels, 0x80, 0x80, 0, 0, false)
            }
            val a = frames[i % frames.size]
            // Bit 2 of i set gives no second frame, so interpolateFrames runs with and without a
            // target frame.
            val b = if ((i and 4) == 0) frames[(i + 1) % frames.size] else null
            // interval runs from 2 to 9, and i % interval stays below it.
            val interval = 2 + (i and 7)
            // The mask is 0xFFFF when bit 3 of i is clear, otherwise a single bit from bit 0 to
            // bit 3.
            dm.interpolateFrames(base, a, b, i % interval, interval, i and 3, null, false, (i and 2) != 0, if ((i and 8) == 0) 0xFFFF else 1 shl (i and 3), null)
        }
        var acc = 0L
        for (s in synthetics) acc += s.checksum()
        sink += acc
    }

    /**
     * Vertex, normal, group and submesh arrays are shared with the Synthetic by reference, so
     * writes made through the model show in its checksum.
     */
    private fun skinnedModel(tool: OpenGlToolkit, s: Synthetic): ModelGL {
        val m = ModelGL(tool)
        m.numVertices = s.vertexCount
        // maxDepth is set to the vertex count.
        m.maxDepth = s.vertexCount
        m.verticesX = s.vx
        m.verticesY = s.vy
        m.verticesZ = s.vz
        m.vertexGroups = s.groups
        m.verticesSubmeshes = s.submeshes
        m.triangles = s.triangles
        m.vertexNormalIndices = s.vertexNormalIndices
        m.numNormals = s.normalCount
        m.normalsX = s.nx
        m.normalsY = s.ny
        m.normalsZ = s.nz
        m.numFaces = s.faceCount
        m.faceGroups = s.faceGroups
        m.facesSubmeshes = s.faceSubmeshes
        // Copies, so the model's writes never reach the Synthetic's base arrays.
        m.facesAlpha = s.baseAlpha.copyOf()
        m.facesColor = s.baseColour.copyOf()
        // Some billboard state as well.
        m.billboardCount = 4
        m.billboardSurfaces = Array(4) { BillboardSurfaceGL(0x7F808080) }
        // Four billboard groups, the last one empty.
        m.billboardGroups = arrayOf(intArrayOf(0, 1), intArrayOf(2), intArrayOf(3), intArrayOf())
        return m
    }

    /** A small AnimBase with move, rotate and scale transformations. */
    private fun syntheticBase(): AnimBase {
        // Bytes written in order: the count, one type byte per transformation, one flag byte each
        // (1 for the first, 0 for the others), a two-byte big-endian mask each, a label count
        // each, then the labels.
        val count = 8
        val out = ByteArrayOutputStream()
        out.write(count)
        val types = intArrayOf(1, 2, 3, 2, 1, 2, 3, 2)
        for (t in types) out.write(t)
        for (i in 0 until count) out.write(if (i == 0) 1 else 0)
        for (i in 0 until count) {
            // The mask cycles through bits 0 to 3; i = 5 gives 2, written as 0x00 then 0x02.
            val mask = 1 shl (i and 3)
            out.write(mask shr 8)
            out.write(mask and 0xFF)
        }
        // Even transformations get one label, odd ones two, and the loop below writes exactly that
        // many.
        for (i in 0 until count) out.write(1 + (i and 1))
        for (i in 0 until count) {
            // For i = 3 the labels are 9 % 8 = 1 and 16 % 8 = 0.
            out.write((i * 3) % 8)
            if ((i and 1) == 1) out.write((i * 5 + 1) % 8)
        }
        return AnimBase(-1, out.toByteArray())
    }

    private fun syntheticFrame(base: AnimBase, variant: Int): AnimFrame {
        // Built from an empty byte array; every field the dispatch phase uses is then assigned
        // directly below.
        val f = AnimFrame(EMPTY_FRAME, base)
        // Of the eight transformations, variant 0 drops 0, 3 and 6 (five left), variant 1 drops 2
        // and 5 (six left) and variant 2 drops 1, 4 and 7 (five left).
        val indices = (0 until base.numTransformation).filter { (it + variant) % 3 != 0 }
        f.numTransformations = indices.size
        f.baseIndices = ShortArray(indices.size) { indices[it].toShort() }
        f.transformationX = ShortArray(indices.size) { frameValue(base.transformationType[indices[it]], variant * 31 + it) }
        f.transformationY = ShortArray(indices.size) { frameValue(base.transformationType[indices[it]], variant * 17 + it * 3) }
        f.transformationZ = ShortArray(indices.size) { frameValue(base.transformationType[indices[it]], variant * 7 + it * 5) }
        // Every label entry is -1.
        f.labels = ShortArray(indices.size) { -1 }
        // Tweening properties cycle from 0 to 3, offset by the variant.
        f.tweeningProperties = ByteArray(indices.size) { ((variant + it) % 4).toByte() }
        return f
    }

    /** A frame value for the transformation type: an angle for rotations, a factor near 128 for
     *  scales, and a small offset otherwise. */
    private fun frameValue(type: Int, k: Int): Short = when (type) {
        // A 14-bit angle, 0 to 16383.
        2 -> ((k * 1237) and 0x3FFF).toShort()
        // 112 to 143, around the neutral scale of 128.
        3 -> (112 + (k and 31)).toShort()
        else -> (k * 13 % 41 - 20).toShort()
    }

    /**
     * Shared by every synthetic frame; no bytes are read from it.
     */
    private val EMPTY_FRAME = ByteArray(0)

    // ----- construction layer ---------------------------------------------------------------------

    /** Build synthetic meshes through [ModernModelBuilder] and [ModelGL], then warm pose copies on the
     *  animatable results. Materials are used when the renderer has any; none is also valid. */
    private fun warmConstruction(tool: OpenGlToolkit, cases: Int) {
        // At most six material ids, possibly none.
        val materials = findMaterials(tool)
        val provider = tool.materialProvider
        var acc = 0L
        val bases = ArrayList<ModelGL>()

        for (i in 0 until cases) {
            val mesh = syntheticMesh(i, materials)
            // A failing build is counted as zero faces and the loop goes on.
            val prep = try { ModernModelBuilder.build(mesh, 64, provider, (i and 4) != 0, 0x352) } catch (e: Exception) { null }
            acc += prep?.faceCount?.toLong() ?: 0L

            // The five flag sets are cycled; four of them have 0x800 set, and 0 does not.
            val flags = CONSTRUCTION_FLAGS[i % CONSTRUCTION_FLAGS.size]
            val model = ModelGL(tool, mesh, flags, 64, 0x352, if ((i and 4) != 0) 64 else 0)
            acc += model.numNormals + model.renderedFaceCount
            // Only models built with 0x800 that ended up with vertex groups are kept as pose-copy
            // sources.
            if ((flags and 0x800) != 0 && model.vertexGroups != null) bases.add(model)
        }
        sink += acc
        // Pose copies are skipped if no source qualified.
        if (bases.isNotEmpty()) warmPoseCopies(bases, COPY_ROUNDS)
    }

    private fun warmPoseCopies(bases: List<ModelGL>, rounds: Int) {
        // Three copy pairs are reused in turn, so each copies over results from earlier rounds.
        val pairs = arrayOf(PoseCopyPair(), PoseCopyPair(), PoseCopyPair())
        var acc = 0L
        var failures = 0
        for (i in 0 until rounds) {
            val base = bases[i % bases.size]
            val mask = COPY_FLAGS[i % COPY_FLAGS.size]
            // An exception in one round is counted and the next round goes on.
            try {
                val copy = pairs[i % pairs.size].copy(base, mask)
                copy.detachSharedNormals(base)
                // Animation runs only when scaleUpForAnimation returns true, and each such run is
                // closed by endAnimation.
                if (copy.scaleUpForAnimation()) {
                    val groupCount = copy.vertexGroups!!.size
                    // With a single group, 1 % groupCount is 0, so every label stays in range.
                    val labels = intArrayOf(0, 1 % groupCount, (i + 2) % groupCount)
                    copy.animatePartialtransform(1, labels, 2, -3, 1, 0, false)
                    copy.animatePartialtransform(2, labels, (i * 97) and 0x3FFF, 0, (i * 31) and 0x3FFF, i and 1, (i and 2) != 0)
                    copy.animatePartialtransform(3, labels, 0x82, 0x7E, 0x80, 0, false)
                    copy.endAnimation()
                }
                copy.applyShading(0x800)
                acc += copy.numVertices + copy.minY
            } catch (e: Exception) {
                failures++
            }
        }
        // The failure count is folded into sink as well.
        sink += acc + failures
        if (DIAG && failures > 0) System.err.println("[SkinWarmup] pose copies: $failures of $rounds failed")
    }

    /**
     * No provider gives an empty array; otherwise the first usable ids are collected, up to six,
     * skipping any whose skipTriangles is set.
     */
    private fun findMaterials(tool: OpenGlToolkit): IntArray {
        val provider = tool.materialProvider ?: return IntArray(0)
        val result = ArrayList<Int>()
        // A MaterialTypeList is scanned through its table (up to 600 ids), where null entries are
        // skipped.
        val table = (provider as? MaterialTypeList)?.materials
        if (table != null) {
            var id = 0
            while (id < minOf(table.size, 600) && result.size < 6) {
                table[id]?.let { if (!it.skipTriangles) result.add(id) }
                id++
            }
        } else {
            var id = 0
            // Other providers are asked per id for at most the first 64, and an id whose lookup
            // throws is skipped.
            while (id < minOf(provider.getSize(), 64) && result.size < 6) {
                try {
                    if (!provider.getMaterial(id).skipTriangles) result.add(id)
                } catch (_: Exception) { }
                id++
            }
        }
        return result.toIntArray()
    }

    internal fun syntheticMesh(i: Int, materials: IntArray): Mesh {
        // width runs from 4 to 8 and depth from 3 to 6.
        val width = 4 + (i % 5)
        val depth = 3 + (i % 4)
        // A (width + 1) by (depth + 1) grid plus one apex vertex; two triangles per cell plus one
        // fan triangle per cell along the first row. For i = 0: 5 × 4 = 20 grid vertices, 21 in
        // all, and 4 × 3 × 2 + 4 = 28 triangles.
        val baseVertices = (width + 1) * (depth + 1)
        val vertices = baseVertices + 1
        val triangles = width * depth * 2 + width
        // Textured only when some material was found and i is not a multiple of 3.
        val textured = materials.isNotEmpty() && i % 3 != 0
        val textureCount = if (textured) 4 else 0
        val mesh = Mesh(vertices, triangles, textureCount)
        mesh.numVertices = vertices
        mesh.maxDepth = vertices
        mesh.numFaces = triangles
        mesh.numTextures = textureCount

        // Per-mesh generator seeded from i, so the same i always builds the same mesh.
        var rng = i * 7349 + 11
        fun next(bound: Int): Int {
            // Int overflow wraps; the unsigned shift and the 23-bit mask keep the value
            // non-negative before the modulo.
            rng = rng * 1103515245 + 12345
            return ((rng ushr 8) and 0x7FFFFF) % bound
        }

        for (z in 0..depth) {
            for (x in 0..width) {
                val v = z * (width + 1) + x
                // Centred on the origin: width 4 gives x from -128 to 128 in steps of 64.
                mesh.verticesX!![v] = x * 64 - width * 32
                // Heights are at or below zero, with alternate grid points 32 further down.
                mesh.verticesY!![v] = -next(200) - (if (((x + z) and 1) == 0) 32 else 0)
                mesh.verticesZ!![v] = z * 64 - depth * 32
                // Odd cases include ungrouped (-1) vertices.
                mesh.vertexGroups!![v] = if ((i and 1) == 0) next(6) else next(7) - 1
            }
        }
        val apex = baseVertices
        mesh.verticesX!![apex] = 0
        mesh.verticesY!![apex] = -400
        mesh.verticesZ!![apex] = 0
        mesh.vertexGroups!![apex] = 2

        var f = 0
        fun set(a: Int, b: Int, c: Int) {
            mesh.facesA!![f] = a.toShort(); mesh.facesB!![f] = b.toShort(); mesh.facesC!![f] = c.toShort(); f++
        }
        for (z in 0 until depth) for (x in 0 until width) {
            // a and b start a row, c and d are the two points below them; the two triangles split
            // the cell.
            val a = z * (width + 1) + x; val b = a + 1; val c = a + width + 1; val d = c + 1
            set(a, b, c)
            set(b, d, c)
        }
        // Fans the first grid row up to the apex.
        for (x in 0 until width) set(x, x + 1, apex)

        // Bit 1 of i adds per-vertex and per-face submesh masks cycling through bits 0 to 3.
        if ((i and 2) != 0) {
            mesh.verticesSubmeshes = ShortArray(vertices) { (1 shl (it and 3)).toShort() }
            mesh.facesSubmeshes = ShortArray(triangles) { (1 shl (it and 3)).toShort() }
        }
        for (k in 0 until triangles) {
            mesh.faceRenderType!![k] = if ((k + i) % 5 == 0) 1 else 0
            mesh.facesLayer!![k] = (k % 3).toByte()
            mesh.facesAlpha!![k] = if ((k + i) % 4 == 0) next(200).toByte() else 0
            mesh.facesColor!![k] = next(0x10000).toShort()
            mesh.faceGroups!![k] = if ((i and 1) == 0) next(5) else next(6) - 1
            mesh.facesTexture!![k] = -1
            mesh.facesMaterial!![k] = -1
        }
        // Some cases build with the render types, alpha or layer arrays absent.
        if (i % 4 == 3) mesh.faceRenderType = null
        if (i % 6 == 5) {
            mesh.facesAlpha = null
            mesh.facesLayer = null
        }
        if (textured) {
            for (t in 0 until textureCount) {
                mesh.texturesMapping!![t] = t.toByte()
                mesh.textureFaceX!![t] = 0
                // The three texture-space points are vertex 0, the end of the first row and the
                // start of the last row.
                mesh.textureFaceY!![t] = width.toShort()
                mesh.textureFaceZ!![t] = (depth * (width + 1)).toShort()
                // Texture 1 gets a scale of 512 or -512 depending on whether i is even; the others
                // get 128 to 383.
                mesh.texturesScaleX!![t] = if (t == 1) (if ((i and 1) == 0) 512 else -512) else 128 + next(256)
                mesh.texturesScaleY!![t] = 128 + next(256)
                mesh.texturesScaleZ!![t] = 128 + next(256)
                mesh.texturesRotation!![t] = next(256).toByte()
                mesh.texturesDirection!![t] = next(4).toByte()
                mesh.texturesSpeed!![t] = next(64)
                mesh.texturesUtrans!![t] = next(64)
                mesh.texturesVtrans!![t] = next(64)
            }
            // Faces where (k + i) % 3 is 1 keep material -1; every fifth face keeps texture -1
            // even with a material.
            for (k in 0 until triangles) if ((k + i) % 3 != 1) {
                mesh.facesMaterial!![k] = materials[(k + i) % materials.size].toShort()
                mesh.facesTexture!![k] = (if (k % 5 == 4) -1 else (k + i) % textureCount).toByte()
            }
        } else {
            // Untextured meshes have no per-face texture array, and odd ones lose the material
            // array as well.
            mesh.facesTexture = null
            if ((i and 1) == 1) mesh.facesMaterial = null
        }
        // Odd untextured cases go without vertex groups.
        if ((i and 1) == 1 && !textured) mesh.vertexGroups = null
        // The caller must pass a non-null materials array; it may be empty.
        return mesh
    }

    /**
     * Cycled by case index in warmConstruction.
     */
    private val CONSTRUCTION_FLAGS = intArrayOf(
        0x800,
        0xA20,
        0x9A0,
        0x907,
        0)

    /**
     * Eight copy masks cycled by round in warmPoseCopies.
     */
    private val COPY_FLAGS = intArrayOf(
        0x820,
        0xA20,
        0x807,
        0x9A0,
        0x802,
        0x84820,
        0x40C20,
        0x20BA7)
    /**
     * Round and case counts for each phase.
     */
    private const val KERNEL_ROUNDS = 20_000
    private const val TWEEN_ROUNDS = 60_000
    private const val DISPATCH_ROUNDS = 6_000
    private const val CONSTRUCTION_CASES = 60
    private const val COPY_ROUNDS = 6_000

    /** A synthetic model plus clean/mutable arrays shaped like ModelGL's skinning inputs. */
    class Synthetic(val vertexCount: Int, val groupCount: Int, seed: Int) {
        /**
         * Clean generated positions; reset copies them back into the working arrays.
         */
        val baseX = IntArray(vertexCount)
        val baseY = IntArray(vertexCount)
        val baseZ = IntArray(vertexCount)
        /**
         * Working positions that the kernels and the dispatch models write into.
         */
        val vx = IntArray(vertexCount)
        val vy = IntArray(vertexCount)
        val vz = IntArray(vertexCount)
        /**
         * One array of vertex indices per group.
         */
        val groups: Array<IntArray?>
        val submeshes = ShortArray(vertexCount)
        /**
         * Per-vertex start offsets into vertexNormalIndices, with a closing total at index
         * vertexCount.
         */
        val triangles = IntArray(vertexCount + 1)
        val vertexNormalIndices: ShortArray
        val normalCount: Int
        val baseNX: ShortArray
        val baseNY: ShortArray
        val baseNZ: ShortArray
        val nx: ShortArray
        val ny: ShortArray
        val nz: ShortArray

        /**
         * Two faces per vertex.
         */
        val faceCount = vertexCount * 2
        val faceGroups: Array<IntArray>
        val faceSubmeshes = ShortArray(faceCount)
        val baseAlpha = ByteArray(faceCount)
        val baseColour = ShortArray(faceCount)

        /**
         * Eight label lists of one to six groups each, the last one starting out of range.
         */
        val labelSets: Array<IntArray>

        init {
            // The seed is mixed so seeds 1 to 5 start the generator at different states.
            var rng = seed * -1640531527 + 12345
            fun next(bound: Int): Int {
                rng = rng * 1103515245 + 12345
                return ((rng ushr 8) and 0x7FFFFF) % bound
            }
            for (j in 0 until vertexCount) {
                // X and Z lie in -2000 to 2000 and Y in -3000 to 1000, each then multiplied by 16
                // by the shift.
                baseX[j] = (next(4001) - 2000) shl 4
                baseY[j] = (next(4001) - 3000) shl 4
                baseZ[j] = (next(4001) - 2000) shl 4
                // Each vertex belongs to exactly one of four submesh bits.
                submeshes[j] = (1 shl next(4)).toShort()
            }
            // Most vertices belong to a group; a few belong to none.
            groups = Array<IntArray?>(groupCount) { g ->
                IntArray(0)
            }.also { dummy ->
                val lists = Array(groupCount) { ArrayList<Int>() }
                for (j in 0 until vertexCount) {
                    val g = next(groupCount)
                    // A vertex drawn for group 6, 13, 20 and so on is left out of every group;
                    // with six groups (seed 1) no draw can be 6, so every vertex is grouped.
                    if (g % 7 != 6) lists[g].add(j)
                }
                for (k in 0 until groupCount) dummy[k] = lists[k].toIntArray()
            }
            // Each vertex owns a range of slots starting at triangles[vertex]; the slots hold
            // 1-based normal indices, and unused slots stay 0.
            var slot = 0
            var normals = 0
            val slotsPer = IntArray(vertexCount)
            val usedPer = IntArray(vertexCount)
            for (j in 0 until vertexCount) {
                // Each vertex gets one to three slots; about one draw in five leaves the last slot
                // unused.
                slotsPer[j] = 1 + next(3)
                // Some vertices leave their last slot empty.
                usedPer[j] = if (next(5) == 0) slotsPer[j] - 1 else slotsPer[j]
                // Running offsets; slot counts of 2, 1 and 3 give starts 0, 2 and 3 and a total of
                // 6.
                triangles[j] = slot
                slot += slotsPer[j]
                normals += usedPer[j]
            }
            // The closing entry marks where the last vertex's slots end.
            triangles[vertexCount] = slot
            vertexNormalIndices = ShortArray(slot)
            normalCount = normals
            var n = 0
            for (j in 0 until vertexCount) {
                for (k in 0 until usedPer[j]) {
                    // 1-based indices.
                    vertexNormalIndices[triangles[j] + k] = (n + 1).toShort()
                // n advances only for used slots, so the indices run 1 to normalCount with no
                // gaps.
                n++
                }
            }
            // Normal components lie in -256 to 256.
            baseNX = ShortArray(normalCount) { (next(513) - 256).toShort() }
            baseNY = ShortArray(normalCount) { (next(513) - 256).toShort() }
            baseNZ = ShortArray(normalCount) { (next(513) - 256).toShort() }
            nx = baseNX.copyOf(); ny = baseNY.copyOf(); nz = baseNZ.copyOf()

            val flists = Array(groupCount) { ArrayList<Int>() }
            // Each face goes to exactly one group, one submesh bit, and gets a random alpha and
            // colour.
            for (j in 0 until faceCount) {
                val g = next(groupCount)
                flists[g].add(j)
                faceSubmeshes[j] = (1 shl next(4)).toShort()
                baseAlpha[j] = next(256).toByte()
                baseColour[j] = next(0x10000).toShort()
            }
            faceGroups = Array(groupCount) { flists[it].toIntArray() }

            // Eight label sets, cycled by the warm-up.
            labelSets = Array(8) { k ->
                val len = 1 + next(6)
                IntArray(len) { idx ->
                    // The last set starts with an out-of-range label.
                    if (k == 7 && idx == 0) groupCount + 3 else next(groupCount)
                }
            }
            // Fills the working arrays so the instance is ready for use as soon as it is built.
            reset()
        }

        /** Restore clean vertices/normals so accumulation stays bounded across the warm-up. */
        fun reset() {
            // Copies base over working for positions and normals only; submeshes, groups and faces
            // are never changed by the warm-up code.
            System.arraycopy(baseX, 0, vx, 0, vertexCount)
            System.arraycopy(baseY, 0, vy, 0, vertexCount)
            System.arraycopy(baseZ, 0, vz, 0, vertexCount)
            System.arraycopy(baseNX, 0, nx, 0, normalCount)
            System.arraycopy(baseNY, 0, ny, 0, normalCount)
            System.arraycopy(baseNZ, 0, nz, 0, normalCount)
        }

        /**
         * A polynomial hash over working positions and normals; Long overflow wraps, and the value
         * is only fed to sink.
         */
        fun checksum(): Long {
            var h = 0L
            for (j in 0 until vertexCount) h = h * 31 + vx[j] + vy[j] * 7L + vz[j] * 13L
            for (j in 0 until normalCount) h = h * 31 + nx[j] + ny[j] * 7L + nz[j] * 13L
            return h
        }
    }
}
