package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.ShaderResources
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import org.lwjgl.opengl.GL33
import org.lwjgl.opengl.GL43

/**
 * Batcher for instanced model rendering.
 */
class InstancedModelBatcher {

    /** GL resources */
    private var vao: VertexArray? = null
    private var ibo: IndexBuffer? = null
    private var shader: ShaderProgram? = null
    private var uViewProjectionLocation = -1
    private var vpMatrix: FloatArray? = null

    private val blockDraws = ArrayList<BlockDraw>(256)
    private val shadowBlockDraws = ArrayList<BlockDraw>(64)

    /** Translucent shadow casters of this frame with their command templates. */
    private var shadowTransEntries = arrayOfNulls<MeshEntry>(64)
    /**
     * Parallel arrays indexed by caster position k, valid below shadowTransCount.
     */
    private var shadowTransSrc = arrayOfNulls<FloatArray>(64)
    private var shadowTransTpl = arrayOfNulls<IntArray>(64)
    private var shadowTransTplOff = IntArray(64)
    private var shadowTransTplCount = IntArray(64)
    private var shadowTransCount = 0

    private var shadowTransPacked = 0
    private var shadowTransBase = 0
    private var templatesQueued = false
    /**
     * -1 means no compaction is deferred; the pair is consumed at the next frame boundary.
     */
    private var deferredCompactVertices = -1
    private var deferredCompactIndices = -1
    /**
     * Read and cleared in beginFrame. It is volatile so a request set on another thread is seen
     * there.
     */
    @Volatile private var staleEvictionRequested = false

    /** Entries that received instances this frame; reset at the start of the next frame. */
    private val activeEntries = ArrayList<MeshEntry>(256)

    private var translucentEntries = arrayOfNulls<MeshEntry>(256)
    private var translucentDepthWrite = BooleanArray(256)
    private var translucentCount = 0

    /** Per translucent entry: optional command template and its captured material words. */
    private var translucentTpl = arrayOfNulls<IntArray>(256)
    private var translucentTplOff = IntArray(256)
    private var translucentTplCount = IntArray(256)
    private var translucentMatW = arrayOfNulls<IntArray>(256)
    private var translucentMatOff = IntArray(256)

    /** Draw order over the translucent entries: position → entry index. */
    private var translucentOrder = IntArray(256)
    private var translucentCursor = 0

    private var translucentBase = 0
    private var translucentPacked = 0

    private var residentBytesThisFrame = 0L
    private var refits = 0
    private var frameCounter = 0L
    private var frameBoundaryPending = false
    private var meshesEvicted = 0
    private var capacityFallbacks = 0


    /** Indirect path (bindless) state */
    private var bindless = false
    private var uDrawBaseLocation = 0
    private var drawMatVbo = 0
    private lateinit var matEntryLo: IntArray
    private lateinit var matEntryHi: IntArray
    private lateinit var matEntryFlags: IntArray
    private lateinit var matEntryScroll: IntArray
    private var indirectVbo = 0

    private var isInitialized = false

    private var isFrameActive = false

    private var uClipPlaneLocation = 0

    /** Indirect command counts of the current frame's passes. */
    private var reflectionCommands = 0
    private var casterCommands = 0
    private var opaqueIndirectCommands = 0
    private var instancedDrawCalls = 0
    private var instancedTriangles = 0
    private var instancedModels = 0
    private var instancedMeshesReused = 0
    private var instancesThisBatch = 0
    private var timeGeomUpload = 0L
    private var timeInstanceUpload = 0L
    private var timeDraw = 0L
    private lateinit var casterCommandScratch: IntArray

    /** Four material words per caster command. */
    private lateinit var casterMatScratch: IntArray

    private var alphaCasterCommands = 0
    private lateinit var frameTextureCache: (Int) -> Int
    private lateinit var frameCombineModeOf: (Int) -> Int
    private var passActive = false
    private var lastBoundaryNs = 0L
    private var frameIntervalEmaNs = 0.0
    private var lastFrameQuiet = false


    /** One material run of a mesh: its material and index-buffer range. */
    class MaterialBatchEntry(
        val materialId: Int,
        var indexOffset: Int = 0,
        var indexCount: Int = 0
    )

    /** Writes [runs] material records at command [at], copied from [src] or zeroed when it is null. */
    private fun putCasterMaterials(at: Int, runs: Int, src: IntArray?, srcOff: Int) {
        val words = runs * 4
        /**
         * Grows geometrically but never below the need. For example, size 64, at 10 and runs 8
         * need 72 words, so the new size is max(128, 72) = 128.
         */
        if ((at + runs) * 4 > casterMatScratch.size) {
            // The old contents are kept by copyOf, so records written for earlier commands survive
            // growth.
            casterMatScratch = casterMatScratch.copyOf(Math.max(casterMatScratch.size * 2, (at + runs) * 4))
        }
        if (src != null) {
            System.arraycopy(src, srcOff, casterMatScratch, at * 4, words)
        } else {
            casterMatScratch.fill(0, at * 4, at * 4 + words)
        }
    }

    /** Writes the resolved material records of each of [entry]'s material batches, starting at command [at]. */
    private fun putCasterMaterials(at: Int, entry: MeshEntry) {
        val batches = entry.materialBatches
        if ((at + batches.size) * 4 > casterMatScratch.size) {
            casterMatScratch = casterMatScratch.copyOf(Math.max(casterMatScratch.size * 2, (at + batches.size) * 4))
        }
        val w = casterMatScratch
        for (b in batches.indices) {
            // Each batch resolves to a slot whose four words are copied from the matEntry tables,
            // with one record per material batch.
            val slot = resolveMaterial(batches[b].materialId, frameTextureCache, frameCombineModeOf)
            val o = (at + b) * 4
            w[o] = matEntryLo[slot]
            w[o + 1] = matEntryHi[slot]
            w[o + 2] = matEntryFlags[slot]
            w[o + 3] = matEntryScroll[slot]
        }
    }

    /**
     * Packs indirect commands (5 words each) for the depth-writing translucent entries and the translucent shadow
     * casters into [casterCommandScratch]. Returns the number of commands.
     */
    private fun packTranslucentCasterCommands(withMaterials: Boolean = false): Int {
        var cmds = casterCommandScratch
        var cursor = 0
        val translucentPacked = this.translucentPacked
        for (oi in 0 until translucentPacked) {
            val i = translucentOrder[oi]
            // Translucent entries are skipped unless they are resident and write depth; only those
            // take part as casters.
            val entry = translucentEntries[i] ?: continue
            if (!entry.resident || !translucentDepthWrite[i]) {
                continue
            }
            // The base instance is the entry's position in the draw order, not its entry index, so
            // its slot lines up with the translucent per-draw data packed in order from
            // translucentBase.
            val slot = translucentBase + oi
            val template = translucentTpl[i]
            // Without a template, each material batch becomes one command.
            val runs = if (template != null) translucentTplCount[i] else entry.materialBatches.size
            // Same growth rule for the command array. The new array is stored back into
            // casterCommandScratch so later calls keep it.
            if (cursor + runs * 5 > cmds.size) {
                cmds = cmds.copyOf(Math.max(cmds.size * 2, cursor + runs * 5))
                casterCommandScratch = cmds
            }
            if (withMaterials) {
                if (template != null) {
                    // cursor counts words, so cursor / 5 is the index of the command about to be
                    // written, and material records stay one-to-one with commands.
                    putCasterMaterials(cursor / 5, runs, translucentMatW[i], translucentMatOff[i])
                } else {
                    putCasterMaterials(cursor / 5, entry)
                }
            }
            if (template != null) {
                var c = translucentTplOff[i]
                repeat(runs) {
                    cmds[cursor] = template[c]
                    // Commands use the indirect layout of count, instanceCount, firstIndex,
                    // baseVertex, baseInstance. The template's instance-count word is never
                    // copied; each command draws exactly one instance.
                    cmds[cursor + 1] = 1
                    cmds[cursor + 2] = template[c + 2]
                    cmds[cursor + 3] = template[c + 3]
                    cmds[cursor + 4] = slot
                    cursor += 5
                    c += 5
                }
            } else {
                for (batch in entry.materialBatches) {
                    cmds[cursor] = batch.indexCount
                    cmds[cursor + 1] = 1
                    cmds[cursor + 2] = batch.indexOffset
                    cmds[cursor + 3] = 0
                    cmds[cursor + 4] = slot
                    cursor += 5
                }
            }
        }
        val shadowTransPacked = this.shadowTransPacked
        for (k in 0 until shadowTransPacked) {
            // Every slot below shadowTransPacked is expected to hold an entry and a template.
            val entry = shadowTransEntries[k]!!
            if (!entry.resident) {
                continue
            }
            val template = shadowTransTpl[k]!!
            val runs = shadowTransTplCount[k]
            if (cursor + runs * 5 > cmds.size) {
                cmds = cmds.copyOf(Math.max(cmds.size * 2, cursor + runs * 5))
                casterCommandScratch = cmds
            }
            if (withMaterials) {
                // Resolved materials are used only when the mesh's batch count matches the
                // template's run count. Otherwise records and commands could not be paired, so the
                // records are zeroed instead.
                if (entry.materialBatches.size == runs) {
                    putCasterMaterials(cursor / 5, entry)
                } else {
                    putCasterMaterials(cursor / 5, runs, null, 0)
                }
            }
            var c = shadowTransTplOff[k]
            val slot = shadowTransBase + k
            repeat(runs) {
                cmds[cursor] = template[c]
                cmds[cursor + 1] = 1
                cmds[cursor + 2] = template[c + 2]
                cmds[cursor + 3] = template[c + 3]
                cmds[cursor + 4] = slot
                cursor += 5
                c += 5
            }
        }
        return cursor / 5
    }

    private fun createShadowCasterShader() =
        ShaderProgram.createFromResources("/shaders/instancedShadow.vert", "/shaders/instancedShadow.frag")

    private fun createAlphaCasterShader() =
        ShaderProgram.createFromSource(
            ShaderResources.loadText("/shaders/instancedShadowAlpha.vert").replace("@@FOLIAGE_FLAG@@", "256"),
            ShaderResources.loadText("/shaders/instancedShadowAlpha.frag").replace("@@FOLIAGE_FLAG@@", "256")
        )

    /** Draws the frame's reflection commands with the mirrored view-projection, clipped by [clipPlane]. */
    fun drawReflection(mirroredViewProjection: FloatArray, clipPlane: FloatArray) {
        if (!bindless || reflectionCommands == 0) {
            return
        }
        val sh = shader ?: return
        val vp = vpMatrix ?: return
        sh.bind()
        GLWrapper.enable(GL33.GL_DEPTH_TEST)
        GLWrapper.depthFunc(GL33.GL_LEQUAL)
        if (CULL_FACE) {
            GLWrapper.enable(GL33.GL_CULL_FACE)
            GLWrapper.cullFace(CULL_MODE)
            // The mirrored projection reverses winding.
            GLWrapper.frontFace(if (CULL_WIND == GL33.GL_CW) GL33.GL_CCW else GL33.GL_CW)
        }
        GL33.glUniformMatrix4fv(uViewProjectionLocation, false, mirroredViewProjection)
        GL33.glUniform4f(uClipPlaneLocation, clipPlane[0], clipPlane[1], clipPlane[2], clipPlane[3])
        vao!!.bind()
        ibo!!.bind()
        GL33.glBindBuffer(GL43.GL_DRAW_INDIRECT_BUFFER, indirectVbo)
        GL33.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, drawMatVbo)
        // Reflection commands start at the beginning of the indirect buffer, so the draw base is
        // 0.
        sh.setUniform(uDrawBaseLocation, 0)
        GL43.glMultiDrawElementsIndirect(GL33.GL_TRIANGLES, GL33.GL_UNSIGNED_INT, 0L, reflectionCommands, 0)
        vao!!.unbind()
        // Restores the normal view-projection, a zero clip plane and the configured winding, so
        // later passes on this shader are not mirrored or clipped.
        GL33.glUniformMatrix4fv(uViewProjectionLocation, false, vp)
        GL33.glUniform4f(uClipPlaneLocation, 0.0f, 0.0f, 0.0f, 0.0f)
        GLWrapper.frontFace(CULL_WIND)
        sh.unbind()
    }

    /** Clears the previous frame's state and runs pending eviction and compaction at a frame boundary. */
    fun beginFrame() {
        // beginFrame must follow initialization, and it must not run twice without the frame
        // ending in between.
        check(isInitialized) { "InstancedModelBatcher not initialized" }
        check(!isFrameActive) { "Frame already active" }
        for (i in activeEntries.indices) {
            activeEntries[i].resetInstances()
        }
        activeEntries.clear()
        reflectionCommands = 0
        casterCommands = 0
        opaqueIndirectCommands = 0
        blockDraws.clear()
        shadowBlockDraws.clear()
        // Nulls only the used prefix, so the previous frame's entries and arrays are no longer
        // referenced.
        shadowTransEntries.fill(null, 0, shadowTransCount)
        shadowTransSrc.fill(null, 0, shadowTransCount)
        shadowTransTpl.fill(null, 0, shadowTransCount)
        shadowTransCount = 0
        shadowTransPacked = 0
        instancesThisBatch = 0
        for (i in 0 until translucentCount) {
            translucentEntries[i] = null
        }
        translucentCount = 0
        translucentPacked = 0
        translucentCursor = 0
        alphaCasterCommands = -1
        templatesQueued = false
        var staleMarked = 0
        // Stale victims are marked at once when no per-frame compaction budget is set. Otherwise
        // this waits for a frame boundary with a due sweep. The request stays pending until then.
        if (staleEvictionRequested && (COMPACT_BYTES_PER_FRAME <= 0L || frameBoundaryPending && staleSweepDue())) {
            staleEvictionRequested = false
            staleMarked = markStaleVictims()
        }
        if (frameBoundaryPending) {
            maybeScaleStore()
        }
        // Deferred compaction runs only at a frame boundary; -1 means nothing is deferred. Stale
        // victims marked above are included in the same pass, or compacted on their own if nothing
        // was deferred.
        if (deferredCompactVertices >= 0 && frameBoundaryPending) {
            evictAndCompact(
                deferredCompactVertices, deferredCompactIndices,
                if (staleMarked > 0) "deferred+stale" else "deferred"
            )
            deferredCompactVertices = -1
            deferredCompactIndices = -1
        } else if (staleMarked > 0) {
            compactStore("stale", removeVictims())
        }
        if (passActive && frameBoundaryPending) {
            compactStep(COMPACT_BYTES_PER_FRAME)
        }
        // The boundary is consumed here, so boundary-only work runs at most once per
        // resetFrameStats call.
        frameBoundaryPending = false
        isFrameActive = true
    }

    /** Resets the per-frame counters and marks a frame boundary. Call once per frame. */
    fun resetFrameStats() {
        instancedDrawCalls = 0
        instancedTriangles = 0
        instancedModels = 0
        instancedMeshesReused = 0
        meshesEvicted = 0
        capacityFallbacks = 0
        refits = 0
        timeGeomUpload = 0L
        timeInstanceUpload = 0L
        timeDraw = 0L
        frameCounter++
        frameBoundaryPending = true
        residentBytesThisFrame = 0L
        val now = System.nanoTime()
        // The first call has no previous boundary, so no interval is measured and lastFrameQuiet
        // keeps its earlier value.
        if (lastBoundaryNs != 0L) {
            val interval = now - lastBoundaryNs
            // Moving average of the frame interval; a frame is quiet when close to it and under ~34 ms.
            frameIntervalEmaNs = if (frameIntervalEmaNs == 0.0) interval.toDouble()
                else frameIntervalEmaNs * 0.95 + interval * 0.05
            // For example, an average of 16 ms makes frames up to 18.4 ms quiet. An average of 40
            // ms gives none, because of the 34 ms cap.
            lastFrameQuiet = interval <= frameIntervalEmaNs * 1.15 && interval < 34000000L
        }
        lastBoundaryNs = now
    }

    companion object {
        /** Face-culling configuration. */
        private val CULL_FACE = System.getProperty("model.cullFace", "false").toBoolean()
        private val CULL_MODE = GL33.GL_BACK
        private val CULL_WIND = GL33.GL_CCW
        private val COMPACT_BYTES_PER_FRAME = 0L
    }
}
