package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import com.allabex.game.runetek5.graphics.modern.renderer.SunShadowState
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import kotlin.jvm.JvmField
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.graphics.modern.grass.Foliage
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import com.allabex.game.runetek5.toolkit.opengl.TexDiag
import java.util.HashMap
import org.lwjgl.opengl.ARBBindlessTexture
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL33
import org.lwjgl.opengl.GL43
import org.lwjgl.opengl.GLCapabilities
import org.lwjgl.system.MemoryUtil
import com.allabex.game.runetek5.graphics.modern.core.ShaderResources
import com.allabex.game.runetek5.graphics.modern.grass.GrassRenderer
import com.allabex.game.runetek5.graphics.modern.material.TextureScroll
import com.allabex.game.runetek5.graphics.modern.postprocess.SceneEffectSettings
import org.lwjgl.opengl.GL42
import org.lwjgl.opengl.GL45
import kotlin.math.max
import com.allabex.game.runetek5.config.Resource
import java.lang.management.ManagementFactory
import org.lwjgl.system.libc.LibCString
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL40

class InstancedModelBatcher {

    // A placed draw: the retained geometry plus the material batch it draws in.
    private class DrawRef(val mesh: MeshEntry, val batch: MaterialBatchEntry)

    class MaterialBatchEntry(
        val materialId: Int,
        var indexOffset: Int = 0,
        var indexCount: Int = 0
    )

    // GL handles
    private var vao: VertexArray? = null
    private var vbo: VertexBuffer? = null                // Combined vertices (all meshes)
    private var ibo: IndexBuffer? = null                 // Combined indices (all meshes)
    private var instanceVbo: VertexBuffer? = null        // Per-instance data

    // Shader
    private var shader: ShaderProgram? = null
    private var uTextureLocation = -1
    private var uTextureEnabledLocation = -1
    private var uCombineModeLocation = -1
    private var uTexAlphaLocation = -1
    private var texHasAlpha: (Int) -> Boolean = { texHasAlphaLambda0(it) }
    private var uTextureTimeLocation = -1
    private var textureScrollOf: (Int) -> Int = { textureScrollOfLambda0(it) }
    private var textureTime = 0f

    // Lookups used until the renderer installs its own: no texture alpha, no scroll, no GL
    // texture and the default combine mode.
    private fun texHasAlphaLambda0(texId: Int): Boolean = false
    private fun textureScrollOfLambda0(texId: Int): Int = 0
    private fun frameTextureCacheLambda0(texId: Int): Int = 0
    private fun frameCombineModeOfLambda0(texId: Int): Int = 0
    // Uniform location for alpha threshold
    private var uAlphaThresholdLocation = -1
    // Uniform location for view-projection matrix
    private var uSunDirectionLocation = -1

    // Dynamic lights uniforms
    private var uPointLightCountLocation = -1
    private var uPointLightPosLocation = -1
    private var uPointLightColorLocation = -1
    private var uSunBrightnessLocation = -1
    private var uSunColorLocation = -1
    private var uContrastPosLocation = -1
    private var uContrastNegLocation = -1

    // View matrix uniform
    private var uViewMatrixLocation = -1

    // Fog uniforms
    private var uFogColorLocation = -1
    private var uFogColor2Location = -1
    private var uFogStartLocation = -1
    private var uFogEndLocation = -1
    private var uFogEnabledLocation = -1
    // Current camera view matrix
    private var viewMatrix: FloatArray? = null

    // Fog and sun state
    private var fogR = 0f
    private var fogStart = 0f
    private var sunDirX = 0f
    private var sunBrightness = 0.5f
    // Per-channel sun color, white by default.
    private var sunColorR = 1f
    private var contrastPos = 1f

    // CPU-side staging buffers

    private var vpMatrix: FloatArray? = null

    // Vertex staging, VERTEX_STRIDE bytes per vertex

    // Resident meshes by key.

        private set

    private val shadowBlockDraws = ArrayList<BlockDraw>(64)
    private var shadowTransSrc = arrayOfNulls<FloatArray>(64)
    private var shadowTransSrcOff = IntArray(64)
    private var shadowTransTpl = arrayOfNulls<IntArray>(64)
    private var shadowTransTplOff = IntArray(64)
    private var shadowTransTplCount = IntArray(64)
    private var shadowTransCount = 0
    private var shadowTransBase = 0
    private var deferredCompactVertices = -1
    @Volatile private var staleEvictionRequested = false
    @Volatile private var staleRequestNs = 0L

    private var cmdKeys = LongArray(4096)              // key of each draw command
    private var cmdEntry = arrayOfNulls<MeshEntry>(4096)
    private var cmdBatch = arrayOfNulls<MaterialBatchEntry>(4096) // batch each command draws in
    // Draws grouped by material id.

    private var materialOrder = IntArray(0)
    private var materialOrderDirty = true
    private val activeEntries = ArrayList<MeshEntry>(256)

    /**
     * Room for 4096 instances of INSTANCE_FLOATS floats each. INSTANCE_STRIDE is the same size in
     * bytes: 20 floats times 4 bytes is 80.
     */
    private var instancePackScratch = FloatArray(INSTANCE_FLOATS * 4096) // 20*4096 = 81920

    private var translucentEntries = arrayOfNulls<MeshEntry>(256)
    /**
     * 256 slots of INSTANCE_FLOATS floats each: 256 times 20 is 5120, matching the other
     * translucent arrays of length 256.
     */
    private var translucentSeq = IntArray(256)
    private var translucentCount = 0
    private var translucentSrc = arrayOfNulls<FloatArray>(256)
    private var translucentSrcOff = IntArray(256)
    private var translucentMatW = arrayOfNulls<IntArray>(256)
    private var translucentMatOff = IntArray(256)
    private var translucentSortScratch = LongArray(256)
    private var translucentCursor = 0
    private var translucentGroupTex = IntArray(256)
    private var translucentGroupDepth = BooleanArray(256)
    private var translucentGroupFirst = IntArray(256)
    private var translucentGroupCount = IntArray(256)

    private var indexStage = IntArray(4096)

    private var instanceCapacity = MAX_INSTANCES_PER_FRAME

    private var totalVertexCount = 0
    private var totalIndexCount = 0
    private var maxVertices = MAX_TOTAL_VERTICES
    private var maxIndices = MAX_TOTAL_INDICES
    private var storeScale = 1f

    // Number of vertices/indices currently assigned GPU buffer space
    private var uploadedIndexCount = 0
    private var residentBytesThisFrame = 0L

    // Coalesced upload staging: vertex/index ranges waiting to be uploaded.
    private var dirtyRanges = IntArray(256)
    private var dirtyRangeCount = 0
    private var sameFrameShapeConflicts = 0
    private var refits = 0
    @JvmField
    var blockCommandsDrawn = 0L

    // Off unless render.mergeuploads=true.
    private val MERGE_UPLOADS = System.getProperty("render.mergeuploads")?.equals("true", true) == true
    @JvmField
    var mergedUploadBytes = 0L
    private var dirtyIndexRangeCount = 0
    // Frame counter used for stale-entry detection.
    private var frameCounter = 0L
    private var frameBoundaryPending = false
    private var diagTailBytes = 0L
    private var diagDirtyBytes = 0L

    private var meshesEvicted = 0
    private var capacityFallbacks = 0


    val bindlessActive: Boolean get() = bindless
    private var drawMatScratch = IntArray(16384)
    private var drawMatBuffer: IntBuffer? = null

    // Material entry words.
    private var matEntryLo = IntArray(4096)
    private var matEntryHi = IntArray(4096)
    private var matEntryFlags = IntArray(4096)
    private var matEntryScroll = IntArray(4096)
    private var matEntryStamp = IntArray(4096)
    var materialWordsRevision = 0

    // Indirect draw commands, INDIRECT_INTS ints each.

    private var isInitialized = false
    private var isFrameActive = false
    private var uClipPlaneLocation = -1
    // Per-frame command counters.
    private var reflectionCommands = 0
    private var opaqueIndirectCommands = 0
    // Instanced draw counters — how much of the scene took instanced path.
    private var instancedTriangles = 0
    private var instancedModels = 0
    private var instancedMeshesReused = 0
    private var instancesThisBatch = 0
    private var timeGeomUpload = 0L
    private var timeInstanceUpload = 0L
    private var timeDraw = 0L
    // Dynamic lights state
    private var pointLightCount = 0
    /**
     * Four floats per light, so the light at index i starts at offset i times 4.
     */
    private val pointLightPos = FloatArray(MAX_POINT_LIGHTS * 4)     // 4 floats per light
    private val pointLightColor = FloatArray(MAX_POINT_LIGHTS * 3)   // r, g, b
    var sunShadow: SunShadowState? = null
    private var shadowCasterShader: ShaderProgram? = null
    // Indirect commands for the shadow caster pass.
    private var casterIndirectBuffer: IntBuffer? = null
    private var casterCommandScratch = IntArray(1024 * INDIRECT_INTS)
    // Cutout shadow casters.
    private var alphaCasterShader: ShaderProgram? = null
    private var casterMatBuffer: IntBuffer? = null
    private var casterMatScratch = IntArray(1024 * 4)
    private var frameTextureCache: (Int) -> Int = { frameTextureCacheLambda0(it) }
    private var frameCombineModeOf: (Int) -> Int = { frameCombineModeOfLambda0(it) }
    private var frameAlphaThreshold = 0f
    // Scratch for the eviction scan, reused across calls.
    private var evictKeys = LongArray(4096)
    // Scratch for store compaction.
    private var compactOrder = arrayOfNulls<MeshEntry>(4096)
    private var compactKeys = LongArray(4096)
    private val indexMoveScratch = IntArray(16384)
    private var compactRuns = IntArray(768)
    private var compactRunCount = 0
    private var compactGpuValid = 0
    /**
     * Int.MAX_VALUE serves as the no-mark value, so any real vertex offset compares below it.
     */
    private var compactVertexMark = Int.MAX_VALUE
    private var gpuMoves = IntArray(64 * 3)
    private var gpuMoveCount = 0
    private var gpuMoveTemp = 0
    private var diagGpuMovedVertices = 0L

    private var passActive = false
    private var passKind = ""
    private var passFreed = 0
    private var passSteps = 0
    private var passMovedBytes = 0L
    private var passStartNs = 0L
    private var passMaxStepNs = 0L
    private var lastBoundaryNs = 0L
    private var frameIntervalEmaNs = 0.0
    private var lastFrameQuiet = false
    private var storeGrowRequested = false
    private var storeScaleDenied = false
    private var storeScaleCheckNs = 0L

    private var activeCommandCount = 0

    private var materialRunCount = 0
    private var runMaterial = IntArray(256)
    private var runFirst = IntArray(256)
    private var runCount = IntArray(256)
    @JvmField
    var translucentGroupsDrawn = 0L
    @JvmField
    var translucentCommandsDrawn = 0L

    /**
     * Only records the request and its time. The timestamp is written before the volatile flag, so
     * a thread that sees the flag set also sees the matching staleRequestNs.
     */
    fun requestStaleEviction() {
        staleRequestNs = System.nanoTime()
        staleEvictionRequested = true
    }

    // Marks entries unused for STALE_ENTRY_FRAMES frames as victims.
    private fun markStaleVictims(): Int {
        // Entries whose lastUsedFrame is strictly below frameCounter minus STALE_ENTRY_FRAMES
        // become victims. For example, at frame 1000 the horizon is 400, so an entry last used at
        // frame 399 is marked and one used at frame 400 is kept. While frameCounter is below 600
        // the horizon is negative, so an entry is marked only if its lastUsedFrame is also
        // negative.
        val horizon = frameCounter - STALE_ENTRY_FRAMES
        var marked = 0
        // Marking only sets the victim flag. Nothing leaves the store until removeVictims runs, so
        // the two calls can be separated without losing entries.
        for (entry in meshEntries.values) {
            if (entry.lastUsedFrame < horizon) {
                entry.victim = true
                marked++
            }
        }
        return marked
    }

    // Drops victim entries from the store, then compacts the draw lists in place.
    private fun removeVictims(): Int {
        var removed = 0
        val iterator = meshEntries.values.iterator()
        while (iterator.hasNext()) {
            val e = iterator.next()
            if (e.victim) {
                e.victim = false
                // Clearing resident here is the signal the bucket and activeEntries passes below
                // use to find dropped meshes. Entries that are still resident are never touched.
                e.resident = false
                // Removal goes through the iterator because changing meshEntries directly while
                // looping over values() would throw ConcurrentModificationException.
                iterator.remove()
                removed++
            }
        }
        // If nothing was removed, every draw list is already consistent, so the bucket and
        // active-list compaction is skipped and materialOrderDirty is left alone.
        if (removed == 0) {
            return 0
        }
        meshesEvicted += removed
        val buckets = drawsByMaterial.values.iterator()
        while (buckets.hasNext()) {
            val list = buckets.next()
            var w = 0
            val size = list.size
            // This is a stable in-place compaction: surviving DrawRefs keep their relative order,
            // and w counts the survivors written so far.
            for (r in 0 until size) {
                val d = list[r]
                if (d.mesh.resident) {
                    if (w != r) {
                        list[w] = d
                    }
                    w++
                }
            }
            // The tail is trimmed from the end so each removeAt is constant time rather than
            // shifting the rest of the list.
            while (list.size > w) {
                list.removeAt(list.size - 1)
            }
            // An emptied material bucket is removed from drawsByMaterial so later material
            // ordering never sees a material with no draws.
            if (w == 0) {
                buckets.remove()
            }
        }
        // Set even when no bucket was removed, because buckets may have shrunk and any cached
        // materialOrder could now be stale.
        materialOrderDirty = true
        var w = 0
        val size = activeEntries.size
        // Same stable compaction as the buckets, applied to activeEntries and keyed on the
        // resident flag cleared above.
        for (r in 0 until size) {
            val e = activeEntries[r]
            if (e.resident) {
                if (w != r) {
                    activeEntries[w] = e
                }
                w++
            }
        }
        while (activeEntries.size > w) {
            activeEntries.removeAt(activeEntries.size - 1)
        }
        return removed
    }

    // ---- from InstancedModelBatcher.2.kt

    // Retained mesh indirection refs

    // Mesh registry

    // Store layout revision; block draws built against another revision are stale.
    var storeLayoutRevision = 0

    // Block draws and shadow-only block draws queued for this frame.

    // Translucent instances queued this frame.

    // Template references per translucent instance.

    // Material words (4 ints per material) per translucent instance.

    // Number of indices already uploaded; changes below it need a re-upload.

    // Bytes of likely off-screen meshes made resident this frame.

    // Residency stats: meshes deferred by the per-frame byte budget, and entries refit in place.
    @JvmField var residentDeferred = 0L

    @JvmField var shadowOnlyInstances = 0L // Shadow-only instances queued.

    // Bindless material table.

    // Frame state.

    // A block draw stays valid only while the store layout and every entry's layout stamp
    // are unchanged since it was built, and all its entries are still resident.
    fun blockDrawValid(b: BlockDraw): Boolean {
        // A changed store layout makes every earlier block draw stale, whatever its entries are.
        if (b.layoutRevision != storeLayoutRevision) {
            return false
        }

        val entries = b.entries
        for (i in entries.indices) {
            val e = entries[i]
            if (!e.resident || e.layoutStamp != b.entryLayout[i]) {
                return false
            }
        }

        return true
    }

    fun submitBlockDraw(b: BlockDraw): Boolean {
        // Block draws are accepted only during an active frame with the bindless table on and a
        // nonzero instance count.
        if (!isFrameActive || !bindless || b.count == 0) return false

        blockDraws.add(b)
        templatesQueued = true

        val entries = b.entries
        for (i in entries.indices) {
            // Stamping lastUsedFrame stops refitEntry from overwriting these entries during this
            // frame.
            entries[i].lastUsedFrame = frameCounter
        }
        instancedModels += b.count
        instancesThisBatch += b.count
        return true
    }

    fun submitShadowBlockDraw(b: BlockDraw): Boolean {
        if (!isFrameActive || !bindless || b.count == 0) return false

        shadowBlockDraws.add(b)
        templatesQueued = true

        val entries = b.entries
        for (i in entries.indices) {
            entries[i].lastUsedFrame = frameCounter
        }
        // Shadow-only block draws add to the shadow counter and not to the instance counters.
        shadowOnlyInstances += b.count
        return true
    }

    fun appendShadowTranslucentTemplate(
        entry: MeshEntry,
        src: FloatArray,
        srcOff: Int,
        tpl: IntArray,
        tplOff: Int,
        tplCount: Int
    ): Boolean {
        // Shadow templates with zero indices, or for entries that are not resident, are refused.
        if (!isFrameActive || !bindless || !entry.resident || tplCount == 0) return false

        // All parallel shadow arrays grow together by doubling so one index stays valid across
        // them.
        if (shadowTransCount == shadowTransEntries.size) {
            val n = shadowTransCount * 2
            shadowTransEntries = shadowTransEntries.copyOf(n)
            shadowTransSrc = shadowTransSrc.copyOf(n)
            shadowTransSrcOff = shadowTransSrcOff.copyOf(n)
            shadowTransTpl = shadowTransTpl.copyOf(n)
            shadowTransTplOff = shadowTransTplOff.copyOf(n)
            shadowTransTplCount = shadowTransTplCount.copyOf(n)
        }
        val i = shadowTransCount++
        shadowTransEntries[i] = entry
        shadowTransSrc[i] = src
        shadowTransSrcOff[i] = srcOff
        shadowTransTpl[i] = tpl
        shadowTransTplOff[i] = tplOff
        shadowTransTplCount[i] = tplCount
        templatesQueued = true
        entry.lastUsedFrame = frameCounter
        shadowOnlyInstances++
        return true
    }

    /**
     * Doubles every parallel translucent array together; the matrix array keeps 20 floats per
     * instance.
     */
    private fun ensureTranslucentCapacity() {
        if (translucentCount < translucentEntries.size) {
            return
        }
        val n = translucentEntries.size * 2
        translucentEntries = translucentEntries.copyOf(n)
        translucentMatrices = translucentMatrices.copyOf(n * 20)
        translucentDepthWrite = translucentDepthWrite.copyOf(n)
        translucentSeq = translucentSeq.copyOf(n)
        translucentKey = translucentKey.copyOf(n)
        translucentSrc = translucentSrc.copyOf(n)
        translucentSrcOff = translucentSrcOff.copyOf(n)
        translucentTpl = translucentTpl.copyOf(n)
        translucentTplOff = translucentTplOff.copyOf(n)
        translucentTplCount = translucentTplCount.copyOf(n)
        translucentMatW = translucentMatW.copyOf(n)
        translucentMatOff = translucentMatOff.copyOf(n)
    }

    // Queues a translucent instance that is drawn from a template; only resident entries are accepted.
    fun appendTranslucentTemplate(
        entry: MeshEntry,
        src: FloatArray,
        srcOff: Int,
        seq: Int,
        depthKey: Int,
        tpl: IntArray,
        tplOff: Int,
        tplCount: Int,
        matW: IntArray,
        matOff: Int
    ): Boolean {
        if (!isFrameActive || !bindless || !entry.resident) return false

        ensureTranslucentCapacity()
        val i = translucentCount++
        translucentEntries[i] = entry
        // Translucent instances queued through this path always write depth.
        translucentDepthWrite[i] = true
        translucentSeq[i] = seq
        translucentKey[i] = depthKey
        translucentSrc[i] = src
        translucentSrcOff[i] = srcOff
        translucentTpl[i] = tpl
        translucentTplOff[i] = tplOff
        translucentTplCount[i] = tplCount
        templatesQueued = true
        translucentMatW[i] = matW
        translucentMatOff[i] = matOff
        entry.lastUsedFrame = frameCounter
        instancedModels++
        instancesThisBatch++
        return true
    }

    /**
     * out must hold count * 4 ints; each material fills four consecutive words: lo, hi, flags and
     * scroll.
     */
    fun fillMaterialWords(mats: IntArray, count: Int, out: IntArray, textureCache: (Int) -> Int, combineModeOf: (Int) -> Int): Boolean {
        var complete = true
        for (k in 0 until count) {
            val slot = resolveMaterial(mats[k], textureCache, combineModeOf)
            out[k * 4] = matEntryLo[slot]
            out[k * 4 + 1] = matEntryHi[slot]
            out[k * 4 + 2] = matEntryFlags[slot]
            out[k * 4 + 3] = matEntryScroll[slot]
            // A material id of zero or more whose resolved slot has zero flags marks the set as
            // incomplete, while all four words are still written; negative ids never make it
            // incomplete.
            if (mats[k] >= 0 && matEntryFlags[slot] == 0) {
                complete = false
            }
        }
        return complete
    }

    /**
     * A match needs the same vertex count and the same material ids and index counts, in the same
     * batch order.
     */
    private fun entryMatches(entry: MeshEntry, cachedModel: ModelCache.CachedModel): Boolean {
        if (entry.vertexCount != cachedModel.vertexCount) return false

        val stored = entry.materialBatches
        val incoming = cachedModel.materialBatches
        if (stored.size != incoming.size) return false

        for (i in stored.indices) {
            if (stored[i].materialId != incoming[i].materialId) return false
            if (stored[i].indexCount != incoming[i].indexCount) return false
        }

        return true
    }

    private fun refitEntry(entry: MeshEntry, cachedModel: ModelCache.CachedModel): Boolean {
        val newVertexCount = cachedModel.vertexCount
        var newIndexCount = 0
        for (b in cachedModel.materialBatches) newIndexCount += b.indexCount

        // Doesn't fit in the entry's reserved capacity.
        if (newVertexCount > entry.vertexCapacity || newIndexCount > entry.indexCapacity) return false
        // Already used this frame, so its data can't be overwritten now.
        if (entry.lastUsedFrame == frameCounter) {
            return false
        }

        // Overwrite vertex data in-place
        copyVerticesInto(cachedModel, entry.vertexOffset, newVertexCount)

        // Mark dirty for next upload
        markVertexRangeDirty(entry.vertexOffset, newVertexCount)

        // Drop this entry's draw refs from the per-material groups
        val stale = entry
        // Each per-material list is scanned by identity for this entry, and emptied lists are
        // removed so no empty buckets stay in the map.
        val iterator = drawsByMaterial.entries.iterator()
        while (iterator.hasNext()) {
            val bucket = iterator.next()
            bucket.value.removeAll { it.mesh === stale }
            if (bucket.value.isEmpty()) {
                iterator.remove()
            }
        }

        // Drop material batches and re-append
        entry.materialBatches.clear()
        val baseVertex = entry.vertexOffset
        var writeIndex = entry.indexBase
        val firstIndex = writeIndex

        for (batch in cachedModel.materialBatches) {
            // Write the batch's indices into the entry's index range.
            val mat = MaterialBatchEntry(batch.materialId, writeIndex, batch.indexCount)
            // Indices are written starting at indexBase and packed back to back per batch, so each
            // batch's indexOffset is the running write position.
            putIndices(writeIndex, batch.indices, batch.indexCount, baseVertex)
            writeIndex += batch.indexCount
            entry.materialBatches.add(mat)

            // Add to per-material group
            val list = drawsByMaterial.getOrPut(mat.materialId) { ArrayList() }
            list.add(DrawRef(entry, mat))
        }
        // Refs were removed and re-added, so the material draw order has to be rebuilt.
        materialOrderDirty = true

        // Re-upload the rewritten index range.
        markIndexRangeDirty(firstIndex, writeIndex - firstIndex)

        entry.vertexCount = newVertexCount
        // Bumping the stamp makes every block draw built against the old layout fail
        // blockDrawValid.
        entry.layoutStamp = entry.layoutStamp + 1
        cachedModel.instanceEntry = entry
        refits++
        return true
    }

    // Adds the instance, limiting how many bytes of new, likely off-screen meshes become resident per frame.
    fun makeResident(cachedModel: ModelCache.CachedModel, modelId: Long, matrix: Matrix43): Boolean {
        if (RESIDENT_BYTES_PER_FRAME <= 0L) {
            return addInstance(cachedModel, modelId, matrix, residentOnly = true)
        }

        // Memoized id path: mesh already backed, we just need to queue the instance.
        val memo = cachedModel.instanceEntry as? MeshEntry
        // The model id is checked as well as residency, so a memoized entry that now holds another
        // model falls through to the registry lookup.
        if (memo != null && memo.resident && memo.modelId == modelId) {
            return addInstance(cachedModel, modelId, matrix, residentOnly = true)
        }
        if (meshEntries.containsKey(modelId)) {
            return addInstance(cachedModel, modelId, matrix, residentOnly = true)
        }

        val offScreen = !probablyVisible(matrix)
        // Estimated upload size is 40 bytes per vertex plus 4 bytes per index; for example, 1000
        // vertices and 3000 indices give 40000 + 12000 = 52000 bytes.
        val bytes = (cachedModel.vertexCount.toLong() * 40L)
            .plus(cachedModel.materialBatches.sumOf { it.indexCount.toLong() * 4L })
        // A mesh that would exceed the budget is deferred only when it is off-screen and some
        // bytes were already spent this frame, so the first off-screen mesh of a frame is always
        // admitted even if it alone is larger than the budget.
        if (offScreen && this.residentBytesThisFrame > 0L && this.residentBytesThisFrame + bytes > RESIDENT_BYTES_PER_FRAME) {
            this.residentDeferred++
            return false
        }
        val ok = addInstance(cachedModel, modelId, matrix, residentOnly = true)
        // Only off-screen meshes count against the budget; on-screen meshes are made resident
        // without limit.
        if (ok && offScreen) this.residentBytesThisFrame += bytes
        return ok
    }

    // Conservative visibility test for the residency budget: only rejects a model whose origin
    // is behind the camera or outside the view volume widened 1.5x. Without a view-projection
    // matrix everything counts as visible.
    private fun probablyVisible(m: Matrix43): Boolean {
        val vp = vpMatrix ?: return true
        val mx = m.xD
        val my = m.yD
        val mz = m.zD
        // Uses column-major layout: clip W is taken from the fourth row (indices 3, 7, 11, 15)
        // applied to the model origin.
        val clipW = vp[3] * mx + vp[7] * my + vp[11] * mz + vp[15]
        // W of zero or less means the origin is on or behind the camera plane.
        if (clipW <= 0f) {
            return false
        }
        val clipX = vp[0] * mx + vp[4] * my + vp[8] * mz + vp[12]
        val clipY = vp[1] * mx + vp[5] * my + vp[9] * mz + vp[13]
        // Comparing clip X and Y against 1.5 * W before the divide accepts points up to 1.5 times
        // the normalized view edges.
        val margin = clipW * 1.5f
        return clipX >= -margin && clipX <= margin && clipY >= -margin && clipY <= margin
    }

    // Records an index range for re-upload if it starts within the already uploaded indices.
    private fun markIndexRangeDirty(firstIndex: Int, count: Int) {
        // Ranges that start at or beyond uploadedIndexCount are skipped; they are uploaded with
        // the new indices anyway. A zero count is ignored.
        if (count > 0 && firstIndex < uploadedIndexCount) {
            val j = dirtyIndexRangeCount
            // Ranges are stored as flat start/count pairs; the array doubles when the next pair
            // would not fit.
            if (j * 2 + 2 > dirtyIndexRanges.size) dirtyIndexRanges = dirtyIndexRanges.copyOf(dirtyIndexRanges.size * 2)
            dirtyIndexRanges[j * 2] = firstIndex
            dirtyIndexRanges[j * 2 + 1] = count
            dirtyIndexRangeCount = j + 1
        }
    }

    // Vertices are 10 ints (40 bytes) each.
    private fun copyVerticesInto(cachedModel: ModelCache.CachedModel, firstVertex: Int, vertexCount: Int) {
        val vb = vertexBuffer!!
        val words = cachedModel.vertexWords
        if (words != null) {
            vb.clear()
            // Positions are in bytes, 40 per vertex, and clear() before and after resets position
            // and limit so the buffer is left whole for later writers.
            vb.position(firstVertex * 40)
            vb.asIntBuffer().put(words, 0, vertexCount * 10)
            vb.clear()
        } else {
            val srcData = cachedModel.vertexData
            srcData.position(0)
            // The source is limited to exactly vertexCount vertices so put() copies no trailing
            // data; clear() afterwards restores its limit.
            srcData.limit(vertexCount * 40)
            vb.position(firstVertex * 40)
            vb.put(srcData)
            srcData.clear()
        }
    }

    // ---- from InstancedModelBatcher.3.kt

    // Uniform locations, looked up in initialize()

    // CPU-side buffers for batching

    // Buffer capacities

    private var uploadedVertexCount = 0
    // (firstVertex, vertexCount) pairs of already uploaded vertices that changed

    private fun putIndices(at: Int, indices: IntArray, count: Int, baseVertex: Int) {
        if (count <= 0) return
        var stage = indexStage
        if (stage.size < count) {
            // The scratch array at least doubles, so repeated small growths do not reallocate on
            // every call.
            stage = IntArray(maxOf(count, stage.size * 2))
            indexStage = stage
        }
        // Indices are rebased onto the shared vertex buffer. For example, with baseVertex 1000,
        // the local index 3 is written as 1003.
        for (i in 0 until count) stage[i] = baseVertex + indices[i]
        indexBuffer!!.put(at, stage, 0, count)
    }

    private fun markVertexRangeDirty(firstVertex: Int, vertexCount: Int) {
        // Vertices at or past the uploaded count are sent with the next full upload anyway, so
        // only ranges that were already uploaded need a re-upload.
        if (firstVertex >= uploadedVertexCount) return
        // Each range takes two ints, so the array doubles before a pair would overflow it.
        if (dirtyRangeCount * 2 + 2 > dirtyRanges.size) dirtyRanges = dirtyRanges.copyOf(dirtyRanges.size * 2)
        dirtyRanges[dirtyRangeCount * 2] = firstVertex
        dirtyRanges[dirtyRangeCount * 2 + 1] = vertexCount
        dirtyRangeCount++
    }

    // Optional GL features, probed in initialize()

    // Bindless: the shader reads per-draw texture handles from a storage buffer instead of a bound texture
    private var drawMatCursor = 0
    // glTex → resident 64-bit bindless handle
    private val bindlessHandles = HashMap<Int, Long>()
    // Per-pass memo of material words, indexed by texId + 1
    private var matEntryPass = 0 // bumped by beginMaterialPass(); entries from older passes re-resolve
    // Bumped whenever a bindless handle is added or released
        private set
    private fun beginMaterialPass() { matEntryPass++ }

    fun isBindless(): Boolean = bindless

    private fun textureHandle64(glTex: Int): Long {
        // Each texture is made resident only once. Later calls return the cached handle without
        // touching GL.
        bindlessHandles[glTex]?.let { return it }
        val h = ARBBindlessTexture.glGetTextureHandleARB(glTex)
        // A zero handle is not cached, so the next pass asks GL again for that texture.
        if (h != 0L) {
            ARBBindlessTexture.glMakeTextureHandleResidentARB(h)
            bindlessHandles[glTex] = h
            // Any new handle changes what resolveMaterial can produce, so every block's cached
            // material words must be rebuilt.
            materialWordsRevision++
            if (TexDiag.ENABLED) TexDiag.bindlessNew()
        } else if (TexDiag.ENABLED) TexDiag.bindlessFail()
        return h
    }

    fun releaseTextureHandle(glTex: Int) {
        // Textures that never got a handle are ignored, and the revision only moves when a
        // resident handle is actually dropped.
        val h = bindlessHandles.remove(glTex) ?: return
        if (TexDiag.ENABLED) TexDiag.bindlessRelease()
        ARBBindlessTexture.glMakeTextureHandleNonResidentARB(h)
        materialWordsRevision++
    }

    private var indirectBuffer: IntBuffer? = null
    /**
     * The command layout matches the GL indirect elements command: five ints per draw.
     */
    private var indirectScratch = IntArray(0) // 5 ints/command: count, instanceCount, firstIndex, baseVertex, baseInstance
    // Appends a block's indirect commands and four material words per command; the block's cached
    // words are rebuilt when the material revision changed.
    private fun appendBlockCommands(
        b: BlockDraw,
        cursor: Int,
        textureCache: (Int) -> Int,
        combineModeOf: (Int) -> Int,
    ): Int {
        // Five ints per command. For example, 3 commands copy 15 ints.
        val n = b.cmdCount * 5
        var buf = indirectScratch
        if (cursor + n > buf.size) {
            buf = buf.copyOf(maxOf(buf.size * 2, cursor + n)); indirectScratch = buf
        }
        System.arraycopy(b.cmds, 0, buf, cursor, n)

        // 4 words per command: handle low, handle high, flags, scroll
        val mats = b.mats
        val words = b.cmdCount * 4
        // The cached words are rebuilt when a bindless handle was added or released since they
        // were built, or when the block now has more commands than the cache holds.
        if (b.matWordsRevision != materialWordsRevision || b.matWords.size < words) {
            if (b.matWords.size < words) b.matWords = IntArray(words)
            val w = b.matWords
            var complete = true
            for (k in 0 until b.cmdCount) {
                val slot = resolveMaterial(mats[k], textureCache, combineModeOf)
                w[k * 4] = matEntryLo[slot]; w[k * 4 + 1] = matEntryHi[slot]
                w[k * 4 + 2] = matEntryFlags[slot]; w[k * 4 + 3] = matEntryScroll[slot]
                // Cache the words only when every textured command got a handle; otherwise rebuild next time
                if (mats[k] >= 0 && matEntryFlags[slot] == 0) complete = false
            }
            // Storing -1 can never equal a live revision, so a block that had a textured command
            // without a handle is rebuilt on every call until all of its handles resolve.
            b.matWordsRevision = if (complete) materialWordsRevision else -1
        }
        if (drawMatCursor + words > drawMatScratch.size)
            drawMatScratch = drawMatScratch.copyOf(maxOf(drawMatScratch.size * 2, drawMatCursor + words))
        System.arraycopy(b.matWords, 0, drawMatScratch, drawMatCursor, words)
        drawMatCursor += words

        var c = cursor
        for (k in 0 until b.cmdCount) {
            // The copied commands keep block-relative baseInstance values, and only the copy in
            // the scratch array is shifted, so b.cmds itself never accumulates the offset.
            buf[c + 4] += b.base // rebase baseInstance by the block's base
            c += 5
        }
        return cursor + n
    }

    // Returns the memo slot (texId + 1) for a texture, resolving its handle, flags and scroll
    // once per material pass.
    private fun resolveMaterial(
        texId: Int,
        textureCache: (Int) -> Int,
        combineModeOf: (Int) -> Int,
    ): Int {
        // The slot is shifted by one so that texId -1 (untextured) lands in slot 0. It resolves to
        // a zero handle and zero flags.
        val slot = texId + 1
        if (slot >= matEntryLo.size) growMaterialEntries(slot + 1)
        // A slot is resolved at most once per material pass. Bumping matEntryPass invalidates
        // every slot at once without clearing the arrays.
        if (matEntryStamp[slot] != matEntryPass) {
            val glTex = if (texId >= 0) textureCache(texId) else 0
            val h = if (glTex > 0) textureHandle64(glTex) else 0L
            var f = 0
            if (h != 0L) {
                // bit 0 textured, bits 1-3 combine mode, 16 alpha, 256 foliage, 512 leaf-lit
                f = 1 or ((combineModeOf(texId) and 7) shl 1) or
                    (if (TEX_ALPHA && texHasAlpha(texId)) 16 else 0) or
                    (if (Foliage.isFoliage(texId)) 256 else 0) or
                    (if (Foliage.isLeafLit(texId)) 512 else 0)
            }
            // The 64-bit handle is split into low and high 32-bit words to match the four int
            // words per draw in the storage buffer.
            matEntryLo[slot] = h.toInt(); matEntryHi[slot] = (h ushr 32).toInt()
            matEntryFlags[slot] = f
            // Scroll is only meaningful for a textured draw, so it stays 0 whenever no handle was
            // obtained.
            matEntryScroll[slot] = if (h != 0L) textureScrollOf(texId) else 0
            matEntryStamp[slot] = matEntryPass
            if (h == 0L && texId >= 0 && TexDiag.ENABLED) TexDiag.instUntextured(texId)
        }
        return slot
    }

    private fun growMaterialEntries(minSize: Int) {
        val n = maxOf(minSize, matEntryLo.size * 2)
        matEntryLo = matEntryLo.copyOf(n); matEntryHi = matEntryHi.copyOf(n)
        matEntryFlags = matEntryFlags.copyOf(n); matEntryScroll = matEntryScroll.copyOf(n)
        matEntryStamp = matEntryStamp.copyOf(n)
    }

    private fun appendDrawMaterial(
        texId: Int,
        textureCache: (Int) -> Int,
        combineModeOf: (Int) -> Int,
    ) {
        val slot = resolveMaterial(texId, textureCache, combineModeOf)
        // Doubling adds room for four words only while the scratch array is non-empty. An empty
        // array stays at size 0.
        if (drawMatCursor + 4 > drawMatScratch.size) drawMatScratch = drawMatScratch.copyOf(drawMatScratch.size * 2)
        val b = drawMatScratch
        b[drawMatCursor] = matEntryLo[slot]
        b[drawMatCursor + 1] = matEntryHi[slot]
        b[drawMatCursor + 2] = matEntryFlags[slot]
        b[drawMatCursor + 3] = matEntryScroll[slot]
        drawMatCursor += 4
    }

    // Uploads the collected material words to the storage buffer at binding 0
    private fun uploadDrawMaterials() {
        // The buffer is grown to the scratch array's size, not the cursor, so it keeps pace with
        // scratch growth and does not realloc on every frame.
        if (drawMatBuffer!!.capacity() < drawMatCursor) {
            drawMatBuffer = MemoryUtil.memRealloc(drawMatBuffer!!, drawMatScratch.size)
        }
        val db = drawMatBuffer!!
        db.clear()
        db.put(drawMatScratch, 0, drawMatCursor)
        db.flip()
        GL33.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, drawMatVbo)
        // The whole buffer is respecified each upload as stream data, and binding 0 is where the
        // shader reads the per-draw words.
        GL33.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, db, GL15.GL_STREAM_DRAW)
        GL33.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, drawMatVbo)
    }

    // Points the per-instance attributes (slots 5..9, 80 bytes per instance) at instance [base].
    private fun repointInstanceAttributes(base: Int) {
        // Each instance is 20 floats (80 bytes). For example, base 3 gives a byte offset of 240.
        val byteOffset = base.toLong() * 20 * Float.SIZE_BYTES
        instanceVbo!!.bind()
        // The five vec4 attributes together cover the 20 floats of one instance: 5 x 4 x 4 = 80
        // bytes.
        GLWrapper.vertexAttribPointer(5, 4, GL11.GL_FLOAT, false, 20 * Float.SIZE_BYTES, byteOffset)
        GLWrapper.vertexAttribPointer(6, 4, GL11.GL_FLOAT, false, 20 * Float.SIZE_BYTES, byteOffset + 4 * Float.SIZE_BYTES)
        GLWrapper.vertexAttribPointer(7, 4, GL11.GL_FLOAT, false, 20 * Float.SIZE_BYTES, byteOffset + 8 * Float.SIZE_BYTES)
        GLWrapper.vertexAttribPointer(8, 4, GL11.GL_FLOAT, false, 20 * Float.SIZE_BYTES, byteOffset + 12 * Float.SIZE_BYTES)
        GLWrapper.vertexAttribPointer(9, 4, GL11.GL_FLOAT, false, 20 * Float.SIZE_BYTES, byteOffset + 16 * Float.SIZE_BYTES)
    }

    fun initialize() {
        if (isInitialized) return

        val caps0: GLCapabilities = GL.getCapabilities()
        // Bindless needs handles, draw parameters in the shader, and storage buffers. Lacking any
        // one of these, the regular shader is used.
        val bindlessCaps = caps0.GL_ARB_bindless_texture && caps0.GL_ARB_shader_draw_parameters &&
            (caps0.OpenGL43 || caps0.GL_ARB_shader_storage_buffer_object)
        bindless = false
        if (BINDLESS_ENABLED && bindlessCaps) {
            // If building the bindless shader throws, this falls back to the per-material shader
            // instead of failing initialization.
            try { shader = createInstancedShader(true); bindless = true }
            catch (t: Throwable) { System.err.println("[InstancedModelBatcher] bindless shader failed, using per-material binding: $t"); shader = null }
        }
        if (shader == null) shader = createInstancedShader(false)
        shader!!.bind()
        uDrawBaseLocation = shader!!.getUniformLocation("uDrawBase")
        uTextureLocation = shader!!.getUniformLocation("uTexture")
        uTextureEnabledLocation = shader!!.getUniformLocation("uTextureEnabled")
        uCombineModeLocation = shader!!.getUniformLocation("uCombineMode")
        uTexAlphaLocation = shader!!.getUniformLocation("uTexAlpha")
        uTextureSpeedLocation = shader!!.getUniformLocation("uTextureSpeed")
        uTextureTimeLocation = shader!!.getUniformLocation("uTextureTime")
        uAlphaThresholdLocation = shader!!.getUniformLocation("uAlphaThreshold")
        uViewProjectionLocation = shader!!.getUniformLocation("uViewProjection")
        uClipPlaneLocation = shader!!.getUniformLocation("uClipPlane")
        uSunDirectionLocation = shader!!.getUniformLocation("uSunDirection")
        uPointLightCountLocation = shader!!.getUniformLocation("uPointLightCount")
        uPointLightPosLocation = shader!!.getArrayUniformLocation("uPointLightPos")
        uPointLightColorLocation = shader!!.getArrayUniformLocation("uPointLightColor")
        uSunBrightnessLocation = shader!!.getUniformLocation("uSunBrightness")
        uSunColorLocation = shader!!.getUniformLocation("uSunColor")
        uContrastPosLocation = shader!!.getUniformLocation("uContrastPos")
        uContrastNegLocation = shader!!.getUniformLocation("uContrastNeg")
        uViewMatrixLocation = shader!!.getUniformLocation("uViewMatrix")

        uFogColorLocation = shader!!.getUniformLocation("uFogColor")
        uFogColor2Location = shader!!.getUniformLocation("uFogColor2")
        uFogStartLocation = shader!!.getUniformLocation("uFogStart")
        uFogEndLocation = shader!!.getUniformLocation("uFogEnd")
        uFogEnabledLocation = shader!!.getUniformLocation("uFogEnabled")
        shader!!.unbind()

        // Create VAO and VBOs
        vao = VertexArray()
        vbo = VertexBuffer(VertexBuffer.BufferUsage.STREAM)
        ibo = IndexBuffer(IndexBuffer.BufferUsage.STREAM, IndexBuffer.IndexType.UNSIGNED_INT)
        instanceVbo = VertexBuffer(VertexBuffer.BufferUsage.STREAM)
        val caps = GL.getCapabilities()
        baseInstanceSupported = caps.OpenGL42 || caps.GL_ARB_base_instance
        // Indirect commands carry a baseInstance field, so base-instance support is a
        // prerequisite.
        indirectSupported = baseInstanceSupported &&
            (caps.OpenGL43 || caps.GL_ARB_multi_draw_indirect)
        if (indirectSupported) {
            indirectVbo = GL33.glGenBuffers()
            indirectBuffer = MemoryUtil.memAllocInt(indirectScratch.size)
        }
        // Material words are indexed per indirect command, so bindless is turned off when
        // multi-draw-indirect is missing, even though its shader was already built.
        if (bindless && !indirectSupported) bindless = false
        if (bindless) { drawMatVbo = GL33.glGenBuffers(); drawMatBuffer = MemoryUtil.memAllocInt(drawMatScratch.size) }

        println("[InstancedModelBatcher] baseInstance=$baseInstanceSupported multiDrawIndirect=$indirectSupported bindless=$bindless uniforms[pos=$uPointLightPosLocation col=$uPointLightColorLocation count=$uPointLightCountLocation]")

        setupVAO()

        // Allocate buffers (40 bytes per vertex)
        vbo!!.allocate(maxVertices.toLong() * 40)
        ibo!!.allocate(maxIndices)
        vertexBuffer = MemoryUtil.memAlloc(maxVertices * 40)
        indexBuffer = MemoryUtil.memAllocInt(maxIndices)
        // 1,310,720 floats is room for 65,536 instances at 20 floats each.
        instanceBuffer = MemoryUtil.memAllocFloat(1310720)

        isInitialized = true
    }

    // ---- from InstancedModelBatcher.4.kt

	// Index buffer holding ORIGINAL vertex indices (no rebasing)

	// Per-instance data stream (five vec4s per instance), consumed via divisor = 1

	// Instanced shader (standard or bindless by device support)


	// Location of the 'uTextureSpeed' uniform.
	private var uTextureSpeedLocation: Int = -1
 
	// Per-texture packed scroll-speed lookup.

	// Animation clock (seconds)

	// Uniform locations
	private var uViewProjectionLocation: Int = -1

	// Fog state
	private var fogG: Float = 0f
	private var fogB: Float = 0f
	private var fogEnd: Float = 0f
	private var fogOn: Boolean = false
	private var sunDirY: Float = 1.0f
	private var sunDirZ: Float = 0.0f
	private var sunColorG: Float = 1.0f
	private var sunColorB: Float = 1.0f
	private var contrastNeg: Float = 1.0f

	// Per-frame view-projection (projection * view)

	private var shadowTransPacked: Int = 0

	// Translucent placements packed for the shadow-caster passes, drawn in translucentOrder
	// at instance slots starting from translucentBase.
	private var translucentDepthWrite: BooleanArray = BooleanArray(256)
	// Per-entry caster templates: runs of five ints per draw (index count at +0, first index
	// at +2, base vertex at +3), starting at translucentTplOff with translucentTplCount runs.
	// Only entries with depthWrite set are cast.
	private var translucentTpl: Array<IntArray?> = arrayOfNulls<IntArray>(256)
	private var translucentTplOff: IntArray = IntArray(256)
	private var translucentTplCount: IntArray = IntArray(256)
	private var translucentOrder: IntArray = IntArray(256)
	private var translucentPacked: Int = 0

	private var baseInstanceSupported: Boolean = false
	private var indirectSupported: Boolean = false
	private var bindless: Boolean = false
	private var uDrawBaseLocation: Int = 0
	private var drawMatVbo: Int = 0
	private var indirectVbo: Int = 0
	private var casterCommands: Int = 0

	private fun setupVAO() {
		val va: VertexArray = this.vao!!
		va.bind()

		val vbo: VertexBuffer = this.vbo!!
		vbo.bind()
		// Vertex layout uses a 40-byte stride. Position takes 3 floats at offset 0, normal 3
		// floats at 12, UV 2 floats at 24, and colour 4 normalised unsigned bytes at 32.
		GLWrapper.vertexAttribPointer(0, 3, 5126, false, 40, 0L)
		GLWrapper.enableVertexAttribArray(0)
		GLWrapper.vertexAttribPointer(1, 3, 5126, false, 40, 12L)
		GLWrapper.enableVertexAttribArray(1)
		GLWrapper.vertexAttribPointer(2, 2, 5126, false, 40, 24L)
		GLWrapper.enableVertexAttribArray(2)
		GLWrapper.vertexAttribPointer(3, 4, 5121, true, 40, 32L)
		GLWrapper.enableVertexAttribArray(3)

		// Per-instance stream at locations 5..9 (five vec4s, step 1 instance)
		val iv: VertexBuffer = this.instanceVbo!!
		iv.bind()
		for (col in 0..4) {
			val loc: Int = 5 + col
			// Each instance uses 80 bytes, as five vec4 columns 16 bytes apart at locations 5..9.
			// With divisor 1 they advance once per instance rather than per vertex.
			GLWrapper.vertexAttribPointer(loc, 4, 5126, false, 80, (col * 16).toLong())
			GLWrapper.enableVertexAttribArray(loc)
			GLWrapper.vertexAttribDivisor(loc, 1)
		}

		val ibo: IndexBuffer = this.ibo!!
		// The index buffer is bound while the VAO is bound so the VAO records it. Unbinding the
		// VAO afterwards keeps later buffer binds from altering this state.
		ibo.bind()
		va.unbind()
	}

	private fun createInstancedShader(bindless: Boolean): ShaderProgram {
		var vertexSource: String = ShaderResources.loadText("/shaders/instanced" + (if (bindless) "Bindless" else "Standard") + (if (InstancedModelBatcher.LIGHT_ONLY_DEBUG) "Debug" else "") + ".vert")
		vertexSource = vertexSource.replace("@@MAX_POINT_LIGHTS@@", InstancedModelBatcher.MAX_POINT_LIGHTS.toString())
		// Foliage-shader flag values substituted into the vertex source.
		vertexSource = vertexSource
			.replace("@@FOLIAGE_FLAG@@", "256")
			.replace("@@LEAF_LIT_FLAG@@", "512")
		val fragmentSource: String = ShaderResources.loadText("/shaders/instanced" + (if (bindless) "Bindless" else "Standard") + ".frag")
		return ShaderProgram.createFromSource(vertexSource, fragmentSource)
	}

	// Element i of the view-projection, NaN when no viewProjection has been set
	fun vpElement(i: Int): Float { return if (vpMatrix != null) vpMatrix!![i] else Float.NaN }

	fun setViewProjection(vp: FloatArray) {
		// Y-flip: negate the clip-space Y row.
		val fs: FloatArray = vp.copyOf()
		val flipped: FloatArray = fs
		// Negates column-major elements 1, 5, 9 and 13, the clip-space Y row, so every output Y
		// changes sign. The input array is copied first, so the caller's matrix is left unchanged.
		flipped[1] = -flipped[1]
		flipped[5] = -flipped[5]
		flipped[9] = -flipped[9]
		flipped[13] = -flipped[13]
		vpMatrix = flipped
	}

	fun setFog(view: FloatArray, enabled: Boolean, colorRgb: Int, start: Float, end: Float) {
		val current: FloatArray? = viewMatrix
		val fs: FloatArray?
		if (current == null) {
			fs = FloatArray(view.size)
		} else {
			val it: FloatArray = current
			// The existing array is reused only when it is a different array of the same size.
			// When it is the caller's own array or its size differs, a fresh array is allocated,
			// so viewMatrix never aliases the caller's input.
			fs = if ((it === view) || it.size != view.size) null as
				FloatArray? else current
		}
		var staging: FloatArray? = fs
		if (staging == null) {
			staging = FloatArray(view.size)
		}
		view.copyInto(staging!!)
		viewMatrix = staging
		fogOn = enabled
		// Unpacks 0xRRGGBB into 0..1 floats. For example, 0x80FF00 gives fogR = 128/255 ≈ 0.502,
		// fogG = 1.0 and fogB = 0.0. Bits above 24 are ignored.
		fogR = ((colorRgb shr 16) and 0xFF) / 255f
		fogG = ((colorRgb shr 8) and 0xFF) / 255f
		fogB = (colorRgb and 0xFF) / 255f
		fogStart = start
		fogEnd = end
	}

	// Predicate telling whether a texture has alpha
	fun setTextureAlphaPredicate(p: (Int) -> Boolean) {
		texHasAlpha = p
	}

	// Install the per-texture packed scroll-speed lookup.
	fun setTextureScrollLookup(packedSpeedOf: (Int) -> Int) {
		textureScrollOf = packedSpeedOf
	}

	// Animation clock (seconds).
	fun setTextureTime(seconds: Float) {
		textureTime = seconds
	}

	// Upload the texture's packed scroll speed as the uTextureSpeed uniform.
	private fun setTextureSpeedUniform(sh: ShaderProgram, texId: Int) {
		val packed: Int = textureScrollOf(texId)
		sh.setUniform(uTextureSpeedLocation, TextureScroll.speedU(packed), TextureScroll.speedV(packed))
	}


	// Copies up to MAX_POINT_LIGHTS lights (4 position floats and 3 colour floats each).
	fun setPointLights(count: Int, pos: FloatArray, color: FloatArray) {
		// Counts above MAX_POINT_LIGHTS are clamped. A zero or negative count stores that value
		// and copies nothing. pos needs at least n*4 floats and color at least n*3, otherwise
		// arraycopy throws.
		val n: Int = if (count > MAX_POINT_LIGHTS) MAX_POINT_LIGHTS else count
		pointLightCount = n
		if (n > 0) {
			System.arraycopy(pos, 0, pointLightPos, 0, n * 4)
			System.arraycopy(color, 0, pointLightColor, 0, n * 3)
		}
	}

	fun setLighting(sunDirX: Float, sunDirY: Float, sunDirZ: Float, brightness: Float, colorR: Float,
			colorG: Float, colorB: Float, contrastPositive: Float, contrastNegative: Float) {
		this.sunDirX = sunDirX
		this.sunDirY = sunDirY
		this.sunDirZ = sunDirZ
		sunBrightness = brightness
		sunColorR = colorR
		sunColorG = colorG
		sunColorB = colorB
		contrastPos = contrastPositive
		contrastNeg = contrastNegative
	}

	// Sun shadow state; null = no sun shadow.

	// Depth-only shader for the sun-shadow caster passes, created on first use.
	fun drawShadowCasters(lightViewProjection: FloatArray) {
		// Cull off for the caster passes.
		GLWrapper.disable(GL11.GL_CULL_FACE)
		if (bindless && casterCommands > 0) {
			drawBindlessCasters(lightViewProjection)
		} else if (opaqueIndirectCommands > 0) {
			var caster:ShaderProgram = shadowCasterShader
				?: run {
					val group:ShaderProgram = createShadowCasterShader()
					shadowCasterShader = group
					group
				}
			caster.bind()
			GL33.glUniformMatrix4fv(caster.getUniformLocation("uLightViewProjection"), false, lightViewProjection)
			vao!!.bind()
			ibo!!.bind()
			GL33.glBindBuffer(GL45.GL_DRAW_INDIRECT_BUFFER, indirectVbo)
			GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, 0L, opaqueIndirectCommands, 0)
			vao!!.unbind()
			caster.unbind()
		}
		drawTranslucentCasters(lightViewProjection)
	}

	// Draws the bindless caster commands with the main instanced shader under the light
	// view-projection, then restores the camera view-projection and the sun shadow state.
	private fun drawBindlessCasters(lightViewProjection: FloatArray) {
		val sh: ShaderProgram = this.shader ?: return
		val vp: FloatArray = this.vpMatrix ?: return
		sh.bind()
		// Suspend the sun shadow while casting; upload restores it afterwards.
		sunShadow?.suspend(sh)
		GL33.glUniformMatrix4fv(uViewProjectionLocation, false, lightViewProjection)
		vao!!.bind()
		ibo!!.bind()
		GL33.glBindBuffer(GL45.GL_DRAW_INDIRECT_BUFFER, indirectVbo)
		GL33.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0, drawMatVbo)
		// Draw base 0 makes the shader index the draw-material storage buffer from its first
		// entry.
		sh.setUniform(uDrawBaseLocation, 0)
		GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, 0L, casterCommands, 0)
		vao!!.unbind()
		GL33.glUniformMatrix4fv(uViewProjectionLocation, false, vp)
		sunShadow?.upload(sh)
		sh.unbind()
	}

	// Casts the packed translucent placements: alpha-tested when bindless leaf shadows are on,
	// otherwise as whole shapes through an indirect draw or a per-entry base-instance loop.
	private fun drawTranslucentCasters(lightViewProjection: FloatArray) {
		// With no packed translucent placements, or without base-instance support, no translucent
		// caster is drawn at all. The caster templates rely on per-draw base instances to find
		// each placement's slot.
		if (translucentPacked == 0 && shadowTransPacked == 0 || !baseInstanceSupported) return
		// When the alpha-tested path returns false (its shader failed to build), drawing falls
		// through to casting whole shapes.
		if (bindless && SceneEffectSettings.leafShadows && drawAlphaTestedCasters(lightViewProjection)) return
		val caster: ShaderProgram = shadowCasterShader
			?: run {
				val group: ShaderProgram = createShadowCasterShader()
				shadowCasterShader = group
				group
			}
		caster.bind()
		GL33.glUniformMatrix4fv(caster.getUniformLocation("uLightViewProjection"), false, lightViewProjection)
		vao!!.bind()
		ibo!!.bind()
		if (indirectSupported) {
			val commands: Int = packTranslucentCasterCommands()
			if (commands > 0) {
				uploadCasterCommands(commands)
				GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, 0L, commands, 0)
				// Re-binds the main indirect buffer, because uploadCasterCommands left the caster
				// buffer bound.
				GL33.glBindBuffer(GL45.GL_DRAW_INDIRECT_BUFFER, indirectVbo)
			}
		} else {
			for (oi in 0 until translucentPacked) {
				val i: Int = translucentOrder[oi]
				val entry: MeshEntry = translucentEntries[i] ?: continue
				if (entry.resident && translucentDepthWrite[i]) {
					// Instance slots are assigned in draw order: the oi-th placement in
					// translucentOrder reads instance slot translucentBase + oi.
					val slot: Int = translucentBase + oi
					val template: IntArray? = translucentTpl[i]
					if (template != null) {
						var c: Int = translucentTplOff[i]
						repeat(translucentTplCount[i]) {
							// Each template run is five ints, using the count at +0, the first
							// index at +2 and the base vertex at +3. The index offset is
							// multiplied by 4 because indices are 32-bit unsigned ints. c advances
							// by 5 per run.
							GL42.glDrawElementsInstancedBaseVertexBaseInstance(GL11.GL_TRIANGLES, template[c], GL11.GL_UNSIGNED_INT,
								template[c + 2].toLong() * 4, 1, template[c + 3], slot)
							c += 5
						}
					} else {
						for (batch in entry.materialBatches) {
							GL42.glDrawElementsInstancedBaseInstance(GL11.GL_TRIANGLES, batch.indexCount, GL11.GL_UNSIGNED_INT,
								batch.indexOffset.toLong() * 4, 1, slot)
						}
					}
				}
			}
		}
		vao!!.unbind()
		caster.unbind()
	}

	private var alphaCasterFailed: Boolean = false
	private var casterMatVbo: Int = 0
	private var alphaCasterCommands: Int = -1

	// Casts the alpha-tested translucent placements cutout-style. Returns false when the
	// shader could not be built, so the caller falls back to casting whole shapes.
	private fun drawAlphaTestedCasters(lightViewProjection: FloatArray): Boolean {
		// After a shader build failure this path is skipped for good, so the build is not retried
		// and the error is not logged every frame.
		if (alphaCasterFailed) return false
		var caster:ShaderProgram = alphaCasterShader ?: run {
			try {
				val group:ShaderProgram = createAlphaCasterShader()
				alphaCasterShader = group
				group
			} catch (t: Throwable) {
				System.err.println("[InstancedModelBatcher] alpha-tested shadow casters failed, casting whole shapes: $t")
				alphaCasterFailed = true
				return false
			}
		} 
		// Pack and upload the commands and their material words once (negative = not packed yet).
		if (alphaCasterCommands < 0) {
			// The result is cached: after the first pack, later frames reuse the uploaded commands
			// and material words. The pack is skipped while alphaCasterCommands stays
			// non-negative.
			alphaCasterCommands = packTranslucentCasterCommands(true)
			if (alphaCasterCommands > 0) {
				uploadCasterCommands(alphaCasterCommands)

				if (casterMatVbo == 0) casterMatVbo = GL33.glGenBuffers()
				// There are four material ints per command. For example, 10 commands need 40 ints
				// in the storage buffer.
				val words:Int = alphaCasterCommands * 4
				var mb:IntBuffer? = casterMatBuffer
				if (mb == null || mb.capacity() < words) {
					mb?.let { MemoryUtil.memFree(it) }
					// The buffer is sized from the full scratch array rather than from words, so
					// it can hold at least the words written below whenever the scratch array
					// holds that many.
					mb = MemoryUtil.memAllocInt(casterMatScratch.size)
					casterMatBuffer = mb
				}
				mb.clear()
				mb.put(casterMatScratch, 0, words)
				mb.flip()
				GL33.glBindBuffer(GL43.GL_SHADER_STORAGE_BUFFER, casterMatVbo)
				GL33.glBufferData(GL43.GL_SHADER_STORAGE_BUFFER, mb, GL15.GL_STREAM_DRAW)
			} 
		} 
		// Zero commands still returns true, so the caller does not fall back to whole-shape
		// casting.
		if (alphaCasterCommands == 0) return true
		caster.bind()
		GL33.glUniformMatrix4fv(caster.getUniformLocation("uLightViewProjection"), false, lightViewProjection)
		caster.setUniform("uWindSeconds", GrassRenderer.windSeconds())
		caster.setUniform("uWind", SceneEffectSettings.wind)
		caster.setUniform("uTextureTime", textureTime)
		caster.setUniform("uAlphaThreshold", frameAlphaThreshold)
		caster.setUniform("uLeafCut", SceneEffectSettings.leafShadowCut)

		vao!!.bind()
		ibo!!.bind()
		// Material words go to storage binding 1, and the caster commands go to their own indirect
		// buffer. The main indirect buffer is re-bound after drawing so later passes find it in
		// place.
		GL33.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1, casterMatVbo)
		GL33.glBindBuffer(GL45.GL_DRAW_INDIRECT_BUFFER, casterIndirectVbo)
		GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT, 0L, alphaCasterCommands, 0)
		GL33.glBindBuffer(GL45.GL_DRAW_INDIRECT_BUFFER, indirectVbo)
		vao!!.unbind()
		caster.unbind()
		return true
	}

	// Uploads the first commands * 5 ints of casterCommandScratch into the caster indirect buffer,
	// leaving it bound as the draw-indirect buffer.
	private fun uploadCasterCommands(commands: Int) {
		if (casterIndirectVbo == 0) casterIndirectVbo = GL33.glGenBuffers()
		val ints: Int = commands * 5
		var ib: IntBuffer? = casterIndirectBuffer
		if (ib == null || ib.capacity() < ints) {
			ib?.let { MemoryUtil.memFree(it) }
			// Same sizing rule as the material buffer: the buffer is allocated to the scratch
			// array's size and reallocated only when its capacity is below commands * 5.
			ib = MemoryUtil.memAllocInt(casterCommandScratch.size)
			casterIndirectBuffer = ib
		}
		ib.clear()
		ib.put(casterCommandScratch, 0, ints)
		ib.flip()
		GL33.glBindBuffer(GL45.GL_DRAW_INDIRECT_BUFFER, casterIndirectVbo)
		GL33.glBufferData(GL45.GL_DRAW_INDIRECT_BUFFER, ib, GL15.GL_STREAM_DRAW)
	}

	private var casterIndirectVbo: Int = 0


    // ---- from InstancedModelBatcher.5.kt
    /** GL resources */

    /** Translucent shadow casters of this frame with their command templates. */
    private var shadowTransEntries = arrayOfNulls<MeshEntry>(64)
    /**
     * Parallel arrays indexed by caster position k, valid below shadowTransCount.
     */

    private var templatesQueued = false
    /**
     * -1 means no compaction is deferred; the pair is consumed at the next frame boundary.
     */
    private var deferredCompactIndices = -1
    /**
     * Read and cleared in beginFrame. It is volatile so a request set on another thread is seen
     * there.
     */

    /** Entries that received instances this frame; reset at the start of the next frame. */

    /** Per translucent entry: optional command template and its captured material words. */

    /** Draw order over the translucent entries: position → entry index. */

    /** Indirect path (bindless) state */

    /** Indirect command counts of the current frame's passes. */

    /** Four material words per caster command. */

    /** One material run of a mesh: its material and index-buffer range. */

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

    // ---- from InstancedModelBatcher.6.kt
    /** Per-material index range within the shared buffer for a given mesh. */

    /** Global draw instruction — one per (mesh entry × material batch). */

    // Parallel arrays of this frame's translucent instances. Opaque instances
    // are packed into their MeshEntry's instance buffer; translucent ones only
    // need (entry, matrix, seq, key), so they get a flat buffer ordered by
    // [buildTranslucentOrder].
    private var translucentMatrices = FloatArray(256 * 20)
    // Per-instance depth-write flag, sequence number and depth key.

    // Optional per-instance vertex and template sources; [appendTranslucent]
    // leaves both null.

    // Draw order of this frame's translucent instances (indices into
    // [translucentEntries]), built by [buildTranslucentOrder].

    // Vertex and index store ceilings.
    private var mismatchReports = 0
    // Instances rejected because their entry's shape changed in a frame that
    // had already drawn it.

    // Reusable LRU eviction buffers; keys pack (lastUsedFrame shl indexBits) or slot.
    private var evictEntries = arrayOfNulls<InstancedModelBatcher.MeshEntry>(0)

    /**
     * Add a cached model instance to the batch. Returns true if the instance was
     * successfully added to the fast path, false if the caller should use the legacy path.
     *
     * @param cachedModel The cached model template
     * @param modelId Key of the model's mesh entry
     * @param modelMatrix Per-instance model matrix
     * @param lightIdx Four light indices, or null for none
     * @param geometryDirty Whether the model's vertices changed since they were stored
     * @param translucent Whether the instance goes to the translucent list
     * @param residentOnly Only make the mesh resident, without drawing an instance
     */
    fun addInstance(
        cachedModel: ModelCache.CachedModel, modelId: Long,
        modelMatrix: Matrix43, lightIdx: FloatArray? = null,
        geometryDirty: Boolean = false, translucent: Boolean = false, depthWrite: Boolean = true,
        seq: Int = 0, depthKey: Int = 0, residentOnly: Boolean = false,
    ): Boolean {
        // Outside a frame nothing is batched, so the caller always takes the legacy path.
        if (!isFrameActive) return false

        // Fast validation: use cached entry pointer
        var entry = cachedModel.instanceEntry as? MeshEntry

        // A cached pointer to a resident entry with the same modelId and clean
        // geometry skips the full entryMatches check.
        var shapeKnownGood = false
        // A cached pointer is dropped if its entry was evicted (no longer resident) or now belongs
        // to another key, so a stale pointer never reaches the draw lists.
        if (entry != null && (!entry.resident || entry.modelId != modelId)) {
            cachedModel.instanceEntry = null
            entry = null
        } else if (entry != null && !geometryDirty) {
            shapeKnownGood = true
        }

        // Pointer cache miss — look up by key
        if (entry == null) {
            entry = meshEntries[modelId]
            if (entry != null) cachedModel.instanceEntry = entry
        }

        // Prefer refitting the slot in place over dropping the mesh.
        if (!shapeKnownGood && entry != null && !entryMatches(entry, cachedModel) && refitEntry(entry, cachedModel)) {
            entry.lastUsedFrame = frameCounter
        } else if (!shapeKnownGood && entry != null && !entryMatches(entry, cachedModel)) {
            // The entry is already drawn this frame, so it can't be replaced now.
            if (entry.lastUsedFrame == frameCounter) {
                sameFrameShapeConflicts++
                return false
            }
            if (mismatchReports < 20) {
                mismatchReports++
                println(
                    "[InstancedModelBatcher] resident entry no longer matches key=$modelId " +
                        "(stored=${entry.vertexCount}v/${entry.materialBatches.size}batches " +
                        "incoming=${cachedModel.vertexCount}v/${cachedModel.materialBatches.size}batches) — re-appending"
                )
            }
            // Clear the cached reference so this model can host a fresh append.
            cachedModel.instanceEntry = null
            // Drop the stale slot's draw refs and active-entries membership; its
            // bytes stay in the shared store until the next compaction.
            if (meshEntries[modelId] === entry) meshEntries.remove(modelId)
            val stale = entry
            val bucketIterator = drawsByMaterial.iterator()
            while (bucketIterator.hasNext()) {
                val bucket = bucketIterator.next()
                bucket.value.removeAll { it.mesh === stale }
                if (bucket.value.isEmpty()) bucketIterator.remove()
            }
            // Buckets changed, so the per-material draw order must be rebuilt.
            materialOrderDirty = true
            activeEntries.removeAll { it === stale }
            stale.resident = false
            entry = null
        }

        // Changed geometry can't be rewritten into an entry already drawn this frame.
        if (entry != null && geometryDirty && entry.lastUsedFrame == frameCounter) {
            sameFrameShapeConflicts++
            return false
        }

        // Rewrite changed geometry into the resident entry.
        if (entry != null && geometryDirty) {
            // This writes over the entry's existing range in place. Vertex count and offset stay
            // the same, so the index data and draw refs remain valid.
            copyVerticesInto(cachedModel, entry.vertexOffset, entry.vertexCount)
            markVertexRangeDirty(entry.vertexOffset, entry.vertexCount)
        }

        // Append path
        if (entry == null) {
            val templateVerts = cachedModel.vertexCount
            var templateIndices = 0
            for (batch in cachedModel.materialBatches) templateIndices += batch.indexCount

            // Capacity check: evict and compact if we're running low, unless
            // compaction has to be deferred.
            if (totalVertexCount + templateVerts > maxVertices ||
                totalIndexCount + templateIndices > maxIndices) {
                // When compaction can't run now, the largest pending request is remembered so a
                // later compaction makes room for it. The instance falls back this time.
                if (templatesQueued || DEFER_INSERT_COMPACTION) {
                    deferredCompactVertices = max(deferredCompactVertices, templateVerts)
                    deferredCompactIndices = max(deferredCompactIndices, templateIndices)
                    capacityFallbacks++
                    return false
                }
                // Returns false when eviction could not free enough room or a pass is active. The
                // store is then left as is apart from any compaction already done.
                if (!evictAndCompact(templateVerts, templateIndices, "insert")) {
                    capacityFallbacks++
                    return false
                }
                // The request has been served, so the deferred sizes reset to -1, meaning none
                // pending.
                deferredCompactVertices = -1
                deferredCompactIndices = -1
            }

            // Allocate new entry at end of pool
            entry = MeshEntry(modelId, totalVertexCount, templateVerts)
            entry.vertexCapacity = templateVerts
            entry.indexCapacity = templateIndices
            entry.indexBase = totalIndexCount

            copyVerticesInto(cachedModel, entry.vertexOffset, templateVerts)

            // Write per-material index data (already mesh-relative)
            for (srcBatch in cachedModel.materialBatches) {
                // Each batch's offset is the index total before its own indices are added. For
                // example, batches of 300 and 120 indices appended at total 1000 get offsets 1000
                // and 1300.
                val dstBatch = MaterialBatchEntry(srcBatch.materialId, totalIndexCount, srcBatch.indexCount)
                val indices = srcBatch.indices

                // Write indices directly into the shared index buffer
                putIndices(totalIndexCount, indices, srcBatch.indexCount, entry.vertexOffset)
                entry.materialBatches.add(dstBatch)
                totalIndexCount += srcBatch.indexCount
            }

            totalVertexCount += templateVerts

            meshEntries[modelId] = entry
            cachedModel.instanceEntry = entry

            // Add global draw instructions for each material batch
            for (batch in entry.materialBatches) {
                drawsByMaterial.getOrPut(batch.materialId) { ArrayList() }
                    .add(DrawRef(entry, batch))
            }
            materialOrderDirty = true
        } else {
            instancedMeshesReused++
        }

        // Stamping the current frame protects the entry from eviction this frame and blocks
        // same-frame reshaping.
        entry.lastUsedFrame = frameCounter

        // Resident-only calls stop here, after the mesh is made resident and stamped, without
        // adding an instance.
        if (residentOnly) return true

        if (translucent) {
            appendTranslucent(entry, modelMatrix, lightIdx, depthWrite, seq, depthKey)
            instancedModels++
            instancesThisBatch++
            return true
        }

        // Pack the instance matrix into the entry's instance buffer.
        if (entry.instanceCount >= 1024) return false
        // An entry joins the active list only on its first instance, so it appears there once per
        // frame.
        if (entry.instanceCount == 0) activeEntries.add(entry)
        val base = entry.reserveInstanceSlot()
        val d = entry.instanceData
        // Rows A, B, C and D of the matrix, each padded to a vec4; D gets w = 1.
        d[base] = modelMatrix.xA; d[base + 1] = modelMatrix.yA; d[base + 2] = modelMatrix.zA; d[base + 3] = 0f
        d[base + 4] = modelMatrix.xB; d[base + 5] = modelMatrix.yB; d[base + 6] = modelMatrix.zB; d[base + 7] = 0f
        d[base + 8] = modelMatrix.xC; d[base + 9] = modelMatrix.yC; d[base + 10] = modelMatrix.zC; d[base + 11] = 0f
        d[base + 12] = modelMatrix.xD; d[base + 13] = modelMatrix.yD; d[base + 14] = modelMatrix.zD; d[base + 15] = 1f
        if (lightIdx != null) {
            d[base + 16] = lightIdx[0]; d[base + 17] = lightIdx[1]; d[base + 18] = lightIdx[2]; d[base + 19] = lightIdx[3]
        } else {
            // A light index of -1 in all four lanes means no lights.
            d[base + 16] = -1f; d[base + 17] = -1f; d[base + 18] = -1f; d[base + 19] = -1f
        }

        instancedModels++
        instancesThisBatch++
        return true
    }

    /**
     * Whether [entry] is resident and has room for [count] more packed
     * instances this frame (see [addInstancesPacked]).
     */
    fun canAddPacked(entry: MeshEntry, count: Int): Boolean =
        isFrameActive && entry.resident &&
            entry.instanceCount + count <= 1024

    /**
     * Bulk-append pre-packed instances. [floats] holds `count × 20` floats
     * starting at [offset], laid out exactly as the opaque branch of
     * [addInstance] writes them (four matrix rows plus the light-index vec4).
     * One ensure-capacity + one arraycopy replaces [count] per-instance calls.
     */
    fun addInstancesPacked(entry: MeshEntry, floats: FloatArray, offset: Int, count: Int): Boolean {
        // Zero or negative counts are a successful no-op.
        if (count <= 0) return true
        if (!canAddPacked(entry, count)) return false
        entry.lastUsedFrame = frameCounter
        if (entry.instanceCount == 0) activeEntries.add(entry)
        entry.ensureInstanceCapacity(entry.instanceCount + count)
        // The source [offset] counts floats, not instances. The destination starts at instance
        // slot instanceCount, which is float instanceCount × 20.
        System.arraycopy(floats, offset, entry.instanceData, entry.instanceCount * 20, count * 20)
        entry.instanceCount += count
        instancedModels += count
        instancesThisBatch += count
        return true
    }

    /**
     * Fills [translucentOrder]: depth key descending, then sequence, then
     * insertion index. Uses a packed long sort when all sequence numbers fit
     * beside the index bits, otherwise a comparator sort.
     */
    private fun buildTranslucentOrder() {
        val n = translucentCount
        // Both buffers grow together to twice the needed size, so their lengths stay equal.
        if (translucentOrder.size < n) {
            translucentOrder = IntArray(n * 2)
            translucentSortScratch = LongArray(n * 2)
        }
        // With sorting off, instances draw in insertion order.
        if (!TRANS_SORT) {
            for (i in 0 until n) translucentOrder[i] = i
            return
        }
        val scratch = translucentSortScratch
        // Index bits cover n with at least 12 bits, and sequence bits take the rest of 32. For
        // example, n = 5000 gives 13 index bits and 19 sequence bits, so seqMask = 524287.
        val indexBits = max(12, 32 - Integer.numberOfLeadingZeros(n))
        val seqBits = 32 - indexBits
        val indexMask = (1L shl indexBits) - 1L
        val seqMask = (1L shl seqBits) - 1L
        var maxSeq = 0
        for (i in 0 until n) {
            if (translucentSeq[i] > maxSeq) maxSeq = translucentSeq[i]
        }
        // The packed form is used only if every sequence number fits its bits. Otherwise the
        // comparator sort below gives the same order.
        if (maxSeq <= seqMask) {
            for (i in 0 until n) {
                // Subtracting from Int.MAX_VALUE reverses the order, so larger depth keys sort
                // first. Masking to 32 bits keeps every key in range: key 10 gives 2147483637, and
                // key -1 gives 2147483648.
                val keyPart = (2147483647L - translucentKey[i]) and 0xffffffffL
                val seqPart = translucentSeq[i].toLong() and seqMask
                // Flipping the sign bit makes the signed sort order the unsigned keys.
                scratch[i] = ((((keyPart shl seqBits) or seqPart) shl indexBits) or (i.toLong() and indexMask)) xor Long.MIN_VALUE
            }
            // The low index bits make every packed value unique, so equal depth and sequence keep
            // insertion order.
            scratch.sort(0, n)
            for (i in 0 until n) {
                translucentOrder[i] = (scratch[i] and indexMask).toInt()
            }
        } else {
            val idx = (0 until n).sortedWith(
                compareBy<Int>(
                    { 2147483647L - translucentKey[it] },
                    { translucentSeq[it] },
                    { it },
                )
            )
            for (i in 0 until n) translucentOrder[i] = idx[i]
        }
    }

    /** Appends a translucent instance of an already resident [entry]. */
    fun appendTranslucentEntry(
        entry: MeshEntry, modelMatrix: Matrix43,
        lightIdx: FloatArray?, depthWrite: Boolean, seq: Int, depthKey: Int,
    ): Boolean {
        if (isFrameActive && entry.resident) {
            entry.lastUsedFrame = frameCounter
            appendTranslucent(entry, modelMatrix, lightIdx, depthWrite, seq, depthKey)
            instancedModels++
            instancesThisBatch++
            return true
        }
        return false
    }

    private fun appendTranslucent(
        entry: MeshEntry, modelMatrix: Matrix43, lightIdx: FloatArray?, depthWrite: Boolean,
        seq: Int, depthKey: Int,
    ) {
        ensureTranslucentCapacity()
        val i = translucentCount++
        translucentEntries[i] = entry
        // This path has no per-instance vertex or template source.
        translucentSrc[i] = null
        translucentTpl[i] = null
        translucentDepthWrite[i] = depthWrite
        translucentSeq[i] = seq
        translucentKey[i] = depthKey
        val d = translucentMatrices
        // Translucent matrices use the same 20-float layout as opaque instances.
        val base = i * 20
        d[base] = modelMatrix.xA; d[base + 1] = modelMatrix.yA; d[base + 2] = modelMatrix.zA; d[base + 3] = 0f
        d[base + 4] = modelMatrix.xB; d[base + 5] = modelMatrix.yB; d[base + 6] = modelMatrix.zB; d[base + 7] = 0f
        d[base + 8] = modelMatrix.xC; d[base + 9] = modelMatrix.yC; d[base + 10] = modelMatrix.zC; d[base + 11] = 0f
        d[base + 12] = modelMatrix.xD; d[base + 13] = modelMatrix.yD; d[base + 14] = modelMatrix.zD; d[base + 15] = 1f
        if (lightIdx != null) {
            d[base + 16] = lightIdx[0]; d[base + 17] = lightIdx[1]; d[base + 18] = lightIdx[2]; d[base + 19] = lightIdx[3]
        } else {
            d[base + 16] = -1f; d[base + 17] = -1f; d[base + 18] = -1f; d[base + 19] = -1f
        }
    }

    /**
     * Marks least recently used entries not drawn this frame as victims until
     * the store is down to 65% of its ceilings minus the requested room, then
     * compacts. Returns whether the requested room fits afterwards.
     */
    private fun evictAndCompact(neededVertices: Int, neededIndices: Int, kind: String): Boolean {
        // When a per-frame compaction budget is set, nothing is compacted during an active pass.
        // If the store should grow first, the grow is requested rather than evicting.
        if (COMPACT_BYTES_PER_FRAME > 0L) {
            if (passActive) return false
            if (!storeScaleDenied && desiredStoreScale() > storeScale + 0.01f) {
                storeGrowRequested = true
                return false
            }
        }
        val size = meshEntries.size
        if (evictEntries.size < size) {
            // Buffers at least double, so repeated calls rarely reallocate.
            val cap = max(size, evictEntries.size * 2)
            evictEntries = arrayOfNulls(cap)
            evictKeys = LongArray(cap)
        }
        val entries = evictEntries
        val keys = evictKeys
        // A key is lastUsedFrame in the high bits and the position in [entries] in the low bits,
        // with at least 20 index bits. Sorting therefore puts the least recently used first, with
        // ties broken by map order.
        val indexBits = max(20, 32 - Integer.numberOfLeadingZeros(size))
        val indexMask = (1L shl indexBits) - 1L
        var freedVertices = 0
        var freedIndices = 0
        var premarked = 0
        var n = 0
        for (entry in meshEntries.values) {
            // Entries already marked as victims count as freed without being picked again.
            if (entry.victim) {
                freedVertices += entry.vertexCapacity
                freedIndices += entry.indexCapacity
                premarked++
                continue
            }
            // Entries used this frame are never candidates, because their instances are still
            // queued.
            if (entry.lastUsedFrame != frameCounter) {
                entries[n] = entry
                keys[n] = (entry.lastUsedFrame shl indexBits) or n.toLong()
                n++
            }
        }
        keys.sort(0, n)
        // The target leaves headroom. For example, 3,000,000 × 0.65 = 1,950,000 vertices, minus
        // the requested room, must remain after eviction.
        val targetVertices = (maxVertices * 0.65f).toInt() - neededVertices
        val targetIndices = (maxIndices * 0.65f).toInt() - neededIndices
        var picked = 0
        while (picked < n &&
            (totalVertexCount - freedVertices > targetVertices || totalIndexCount - freedIndices > targetIndices)) {
            // The low bits of the sorted key give the entry's position in [entries].
            val e = entries[(keys[picked] and indexMask).toInt()]!!
            e.victim = true
            freedVertices += e.vertexCapacity
            freedIndices += e.indexCapacity
            picked++
        }
        // The requested room must fit under the full ceilings, not the 65% target.
        val fits = totalVertexCount - freedVertices + neededVertices <= maxVertices &&
            totalIndexCount - freedIndices + neededIndices <= maxIndices
        // When even this eviction can't make room, the newly picked marks are undone so no mesh is
        // lost for nothing.
        if (!fits) {
            // Evicting would not make room, so keep the picked entries.
            for (k in 0 until picked) {
                entries[(keys[k] and indexMask).toInt()]!!.victim = false
            }
            picked = 0
        }
        // References are cleared so the reused buffer holds no evicted entries.
        entries.fill(null, 0, n)
        // Compaction runs if anything is marked, including victims marked earlier, even when this
        // request doesn't fit.
        if (picked + premarked > 0) {
            compactStore(kind, removeVictims())
        }
        // A pass active after compaction also reports failure.
        return fits && !passActive
    }

    // ---- from InstancedModelBatcher.7.kt
    private var vertexBuffer: ByteBuffer? = null  // 40-byte vertices
    private var indexBuffer: IntBuffer? = null    // global indices into the store

    // Bumped whenever compaction rewrites the store layout.

    // nanoTime() of the pending stale-sweep request.

    // Prefix of the store that is already uploaded.

    // Dirty sub-ranges as interleaved pairs, the first value of each pair being the start.
    private var dirtyIndexRanges = IntArray(256 * 2)

    // Compaction sort buffers, grown on demand to the meshEntries size.

    // Relocation runs recorded during a sweep as (src, dst, count) triples.

    // Uploaded vertex count at the start of the current sweep.

    // Upload limit set during a sweep; Int.MAX_VALUE means none.

    // Incremental compaction pass state: a pass packs the live entries in
    // vertex order, a byte budget per step (see compactStep).
    private var passWriteVertex = 0  // vertex write cursor
    private var passWriteIndex = 0   // index write cursor

    // Why this pass exists; gains a "+" when another request joins a running pass.

    // Session compaction stats.
    @JvmField var compactPasses = 0L
    @JvmField var compactSteps = 0L
    @JvmField var compactWorstStepMs = 0f

    // Whether the previous frame was quiet.


    private fun desiredStoreScale(): Float {
        if (STORE_SCALE > 0f) return STORE_SCALE
        val region = Resource.mapRegion ?: return 1f
        // Chunks are 8x8 tiles, e.g. a 104x104 scene gives 13*13 = 169 chunks, scale 169/364.5 ≈
        // 0.46, clamped up to 1.
        val chunks = (region.sceneSizeX shr 3) * (region.sceneSizeY shr 3)
        if (chunks <= 0) return 1f
        // The result always lies in [1, 3].
        return (chunks / 364.5f).coerceIn(1f, 3f)
    }

    private fun compactGeometryStore(kind: String, freed: Int) {
        val trace = STORE_DIAG
        val t0 = if (trace) System.nanoTime() else 0L
        val vertsBefore = totalVertexCount
        val indicesBefore = totalIndexCount

        val vb = vertexBuffer!!
        val ib = indexBuffer!!
        val n = meshEntries.size
        if (compactOrder.size < n) {
            val cap = maxOf(n, compactOrder.size * 2)
            compactOrder = arrayOfNulls(cap)
            compactKeys = LongArray(cap)
        }
        val order = compactOrder
        val keys = compactKeys
        var count = 0
        var sorted = true
        var prevVertexOffset = Int.MIN_VALUE
        for (entry in meshEntries.values) {
            if (entry.vertexOffset < prevVertexOffset) sorted = false
            prevVertexOffset = entry.vertexOffset
            order[count++] = entry
        }
        if (!sorted) {
            // Vertex offset in the high half, entry position in the low half.
            for (i in 0 until count) keys[i] = (order[i]!!.vertexOffset.toLong() shl 32) or i.toLong()
            keys.sort(0, count)
        }
        val vbBase = MemoryUtil.memAddress(vb, 0)
        compactRunCount = 0
        compactGpuValid = uploadedVertexCount
        compactVertexMark = Int.MAX_VALUE

        // Entries are visited in ascending vertex offset and packed downward, so a move never
        // overwrites source data that has not been read yet.
        var writeVertex = 0  // vertex cursor, never ahead of the read cursor
        var writeIndex = 0
        var firstMovedVertex = Int.MAX_VALUE
        var firstChangedIndex = Int.MAX_VALUE

        // Coalesced relocation runs: consecutive entries whose source and
        // destination line up move as one run instead of one per mesh.
        var vRunSrc = 0
        var vRunDst = 0
        var vRunLen = 0
        var iRunSrc = 0
        var iRunDst = 0
        var iRunLen = 0
        var iRunDelta = 0

        for (i in 0 until count) {
            // When sorted is false, keys[i] holds the sorted position, so the entry is looked up
            // through its low 32 bits.
            val entry = if (sorted) order[i]!! else order[(keys[i] and 0xFFFFFFFFL).toInt()]!!
            val newVertexOffset = writeVertex

            // Entries already in place are not copied.
            val vertexDelta = newVertexOffset - entry.vertexOffset
            if (vertexDelta != 0) {
                if (newVertexOffset < firstMovedVertex) firstMovedVertex = newVertexOffset
                // A run is extended only when both source and destination continue the previous
                // run, so each run is one contiguous copy.
                if (vRunLen > 0 && entry.vertexOffset == vRunSrc + vRunLen && newVertexOffset == vRunDst + vRunLen) {
                    vRunLen += entry.vertexCount
                } else {
                    // A zero-length run is passed on the first move, so moveVertexRun has to
                    // accept vRunLen of 0.
                    moveVertexRun(vbBase, vRunSrc, vRunDst, vRunLen)
                    vRunSrc = entry.vertexOffset; vRunDst = newVertexOffset; vRunLen = entry.vertexCount
                }
            }

            entry.indexBase = writeIndex
            for (mb in entry.materialBatches) {
                val newIndexOffset = writeIndex
                // Indices are global into the store, so a batch whose offset is unchanged still
                // has to be rewritten when its vertices moved by vertexDelta.
                if (mb.indexOffset != newIndexOffset || vertexDelta != 0) {
                    if (writeIndex < firstChangedIndex) firstChangedIndex = writeIndex
                    // Runs also require an identical vertexDelta, because one relocateIndices call
                    // adds a single delta to every index it moves.
                    if (iRunLen > 0 && iRunDelta == vertexDelta &&
                        mb.indexOffset == iRunSrc + iRunLen && newIndexOffset == iRunDst + iRunLen) {
                        iRunLen += mb.indexCount
                    } else {
                        relocateIndices(ib, iRunSrc, iRunDst, iRunLen, iRunDelta)
                        iRunSrc = mb.indexOffset; iRunDst = newIndexOffset
                        iRunLen = mb.indexCount; iRunDelta = vertexDelta
                    }
                }
                mb.indexOffset = writeIndex
                writeIndex += mb.indexCount
            }
            // Capacities shrink to the packed live counts.
            entry.indexCapacity = writeIndex - entry.indexBase

            entry.vertexOffset = newVertexOffset
            entry.vertexCapacity = entry.vertexCount
            writeVertex += entry.vertexCount
        }
        // Flushes the last open runs, which the loop only closes when a non-contiguous entry
        // starts a new one.
        moveVertexRun(vbBase, vRunSrc, vRunDst, vRunLen)
        relocateIndices(ib, iRunSrc, iRunDst, iRunLen, iRunDelta)
        // Clearing the slots drops the entry references held by the reused sort buffer.
        order.fill(null, 0, count)

        totalVertexCount = writeVertex
        totalIndexCount = writeIndex

        // The uploaded prefix only stays valid up to the first moved vertex.
        val unmovedValid = if (uploadedVertexCount < firstMovedVertex) uploadedVertexCount else Int.MAX_VALUE
        // compactVertexMark starts at Int.MAX_VALUE, so it has no effect unless moveVertexRun
        // lowers it during this sweep.
        uploadedVertexCount = minOf(compactVertexMark, minOf(unmovedValid, writeVertex))
        uploadedIndexCount = minOf(uploadedIndexCount, firstChangedIndex, writeIndex)
        dirtyRangeCount = remapDirtyVertexRanges(firstMovedVertex, uploadedVertexCount)
        dirtyIndexRangeCount = keepRangesBelow(dirtyIndexRanges, dirtyIndexRangeCount, uploadedIndexCount)
        // Bumped after every offset has been rewritten.
        storeLayoutRevision++
        if (trace) {
            var gpuMoved = 0L
            if (GPU_MOVES) for (i in 0 until compactRunCount) {
                gpuMoved += maxOf(0, minOf(compactRuns[i * 3 + 2], compactGpuValid - compactRuns[i * 3])).toLong()
            }
            System.err.println(
                "[StoreCompact] kind=$kind freed=$freed entries=$count verts=$vertsBefore->$writeVertex" +
                    " idx=$indicesBefore->$writeIndex reupload[v=${writeVertex - uploadedVertexCount}" +
                    " i=${writeIndex - uploadedIndexCount}] gpuMove[v=$gpuMoved]" +
                    " ms=${"%.2f".format((System.nanoTime() - t0) / 1e6)} frame=$frameCounter"
            )
        }
    }

    private fun compactStore(kind: String, freed: Int) {
        if (COMPACT_BYTES_PER_FRAME <= 0L) {
            compactGeometryStore(kind, freed)
            return
        }
        if (!passActive) {
            passActive = true
            passKind = kind
            passFreed = 0
            passSteps = 0
            passMovedBytes = 0L
            passMaxStepNs = 0L
            passStartNs = System.nanoTime()
        } else if (!passKind.endsWith("+")) {
            passKind = passKind + "+"
        }
        passFreed += freed
        // Restarting the cursors at zero makes a pass rescan from the bottom whenever a new
        // request arrives, so space freed below the old cursor is also packed.
        passWriteVertex = 0
        passWriteIndex = 0
    }

    // Due after 20 s, or after 5 s once the last frame was quiet and no pass is running.
    private fun staleSweepDue(): Boolean {
        val waited = System.nanoTime() - staleRequestNs
        // && binds tighter than ||, so the 20 s limit applies even while a pass is running or
        // frames are busy.
        return waited >= 20000000000L || waited >= 5000000000L && lastFrameQuiet && !passActive
    }

    private fun compactStep(budget: Long) {
        val t0 = System.nanoTime()
        val vb = vertexBuffer!!
        val ib = indexBuffer!!
        val n = meshEntries.size
        if (compactOrder.size < n) {
            val cap = maxOf(n, compactOrder.size * 2)
            compactOrder = arrayOfNulls(cap)
            compactKeys = LongArray(cap)
        }
        val order = compactOrder
        val keys = compactKeys
        var count = 0
        var sorted = true
        var prevVertexOffset = Int.MIN_VALUE
        for (entry in meshEntries.values) {
            if (entry.vertexOffset < prevVertexOffset) sorted = false
            prevVertexOffset = entry.vertexOffset
            order[count++] = entry
        }
        if (!sorted) {
            // Vertex offset in the high half, entry position in the low half.
            for (i in 0 until count) keys[i] = (order[i]!!.vertexOffset.toLong() shl 32) or i.toLong()
            keys.sort(0, count)
        }
        val vbBase = MemoryUtil.memAddress(vb, 0)
        compactRunCount = 0
        compactGpuValid = uploadedVertexCount
        compactVertexMark = Int.MAX_VALUE

        var writeVertex = passWriteVertex
        var writeIndex = passWriteIndex
        var firstMovedVertex = Int.MAX_VALUE
        var firstChangedIndex = Int.MAX_VALUE
        var processedSrcVertexEnd = 0
        var processedSrcIndexEnd = 0
        var moved = 0L

        var vRunSrc = 0
        var vRunDst = 0
        var vRunLen = 0
        var iRunSrc = 0
        var iRunDst = 0
        var iRunLen = 0
        var iRunDelta = 0
        var reachedTop = true

        var i = 0
        while (i < count) {
            val entry = if (sorted) order[i]!! else order[(keys[i] and 0xFFFFFFFFL).toInt()]!!
            val srcVertex = entry.vertexOffset
            // Entries below the cursor were packed by an earlier step.
            if (srcVertex < writeVertex) {
                i++
                continue
            }
            val srcVertexEnd = srcVertex + entry.vertexCapacity
            val srcIndexEnd = entry.indexBase + entry.indexCapacity
            // Stop at data that has not been uploaded yet.
            if (srcVertexEnd > uploadedVertexCount || srcIndexEnd > uploadedIndexCount) {
                reachedTop = false
                break
            }
            val vertexDelta = writeVertex - srcVertex
            val indexMoves = vertexDelta != 0 || entry.indexBase != writeIndex
            val span = entry.indexSpan()
            // A moving entry costs 40 bytes per vertex plus 4 per index, e.g. 100 vertices and 300
            // indices count as 5200 bytes; entries left in place cost nothing toward the budget.
            val bytes = if (vertexDelta == 0 && !indexMoves) 0L else entry.vertexCount.toLong() * 40 + span.toLong() * 4
            // At least one moving entry per step, then stop at the budget.
            if (bytes > 0L && moved > 0L && moved + bytes > budget) {
                reachedTop = false
                break
            }
            if (vertexDelta != 0) {
                if (writeVertex < firstMovedVertex) firstMovedVertex = writeVertex
                if (vRunLen > 0 && srcVertex == vRunSrc + vRunLen && writeVertex == vRunDst + vRunLen) {
                    vRunLen += entry.vertexCount
                } else {
                    moveVertexRun(vbBase, vRunSrc, vRunDst, vRunLen)
                    vRunSrc = srcVertex; vRunDst = writeVertex; vRunLen = entry.vertexCount
                }
            }

            entry.indexBase = writeIndex
            for (mb in entry.materialBatches) {
                val srcIndex = mb.indexOffset
                val indexCount = mb.indexCount
                if (srcIndex != writeIndex || vertexDelta != 0) {
                    if (writeIndex < firstChangedIndex) firstChangedIndex = writeIndex
                    if (iRunLen > 0 && iRunDelta == vertexDelta &&
                        srcIndex == iRunSrc + iRunLen && writeIndex == iRunDst + iRunLen) {
                        iRunLen += indexCount
                    } else {
                        relocateIndices(ib, iRunSrc, iRunDst, iRunLen, iRunDelta)
                        iRunSrc = srcIndex; iRunDst = writeIndex
                        iRunLen = indexCount; iRunDelta = vertexDelta
                    }
                }
                mb.indexOffset = writeIndex
                writeIndex += indexCount
            }
            // Bumped only for entries whose data moved, so an entry left in place keeps its stamp.
            if (bytes > 0L) entry.layoutStamp = entry.layoutStamp + 1
            entry.indexCapacity = writeIndex - entry.indexBase

            entry.vertexOffset = writeVertex
            entry.vertexCapacity = entry.vertexCount
            writeVertex += entry.vertexCount
            processedSrcVertexEnd = srcVertexEnd
            processedSrcIndexEnd = srcIndexEnd
            moved += bytes
            i++
        }
        moveVertexRun(vbBase, vRunSrc, vRunDst, vRunLen)
        relocateIndices(ib, iRunSrc, iRunDst, iRunLen, iRunDelta)
        order.fill(null, 0, count)

        passWriteVertex = writeVertex
        passWriteIndex = writeIndex
        // Without GPU copies, the destination of every recorded run has to be uploaded again from
        // the CPU store.
        if (!GPU_MOVES) {
            for (r in 0 until compactRunCount) {
                markVertexRangeDirty(compactRuns[r * 3 + 1], compactRuns[r * 3 + 2])
            }
        }
        if (firstMovedVertex != Int.MAX_VALUE) {
            // Only source vertices up to processedSrcVertexEnd were rewritten in this step; dirty
            // ranges above that still refer to unpacked data.
            dirtyRangeCount = remapDirtyVertexRanges(firstMovedVertex, uploadedVertexCount, processedSrcVertexEnd)
        }
        if (firstChangedIndex != Int.MAX_VALUE) {
            dirtyIndexRangeCount = dropRangesIn(dirtyIndexRanges, dirtyIndexRangeCount, firstChangedIndex,
                processedSrcIndexEnd)
            // Every index from the first changed one up to the cursor is marked for upload again,
            // since the moved indices form one contiguous packed region.
            markIndexRangeDirty(firstChangedIndex, writeIndex - firstChangedIndex)
        }
        val dt = System.nanoTime() - t0
        passSteps++
        passMovedBytes += moved
        if (dt > passMaxStepNs) passMaxStepNs = dt
        compactSteps += 1L
        if (dt / 1e6f > compactWorstStepMs) compactWorstStepMs = dt / 1e6f

        // Totals shrink only after the whole store is packed; until then the unpacked tail above
        // the cursor is still in use.
        if (reachedTop) {
            val vertsBefore = totalVertexCount
            val indicesBefore = totalIndexCount
            totalVertexCount = writeVertex
            totalIndexCount = writeIndex
            // Clamps the uploaded prefixes and dirty ranges to the new packed end, so nothing
            // beyond it stays marked as uploaded or dirty.
            if (uploadedVertexCount > writeVertex) uploadedVertexCount = writeVertex
            if (uploadedIndexCount > writeIndex) uploadedIndexCount = writeIndex
            dirtyRangeCount = keepRangesBelow(dirtyRanges, dirtyRangeCount, uploadedVertexCount)
            dirtyIndexRangeCount = keepRangesBelow(dirtyIndexRanges, dirtyIndexRangeCount, uploadedIndexCount)
            passActive = false
            compactPasses += 1L
            if (STORE_DIAG) {
                System.err.println(
                    "[StoreCompact] pass kind=$passKind freed=$passFreed entries=$count" +
                        " verts=$vertsBefore->$writeVertex idx=$indicesBefore->$writeIndex" +
                        " steps=$passSteps movedMB=${"%.1f".format(passMovedBytes / 1.048576e6)}" +
                        " worstStepMs=${"%.2f".format(passMaxStepNs / 1e6)}" +
                        " passMs=${"%.0f".format((System.nanoTime() - passStartNs) / 1e6)} frame=$frameCounter"
                )
            }
        }
    }

    // Drops the ranges whose start lies in [lo, hi); returns the kept count.
    private fun dropRangesIn(ranges: IntArray, rangeCount: Int, lo: Int, hi: Int): Int {
        var kept = 0
        for (r in 0 until rangeCount) {
            val first = ranges[r * 2]
            // Only the start of a range is tested, so a range that starts below lo but reaches
            // into [lo, hi) is kept whole.
            if (first < lo || first >= hi) {
                // The kept ranges are compacted in place, so kept never overtakes r and no range
                // is read after it is overwritten.
                ranges[kept * 2] = first
                ranges[kept * 2 + 1] = ranges[r * 2 + 1]
                kept++
            }
        }
        return kept
    }

    // ---- from InstancedModelBatcher.8.kt

  /**
   * Grows the store to the desired scale. The staging buffers are copied across, the VBO/IBO
   * reallocate, and the upload state restarts. Declines when the extra memory would leave less
   * than 3 GB of free physical RAM, and remembers a refusal for 30 s so the check does not run
   * every frame.
   */
  private fun maybeScaleStore() {
    if (COMPACT_BYTES_PER_FRAME <= 0L && STORE_SCALE < 0f) return
    val want = desiredStoreScale()
    // A margin of 0.01 keeps rounding noise in the desired scale from causing a regrow.
    if (want <= storeScale + 0.01f) {
      storeGrowRequested = false
      return
    }
    // Grow only while the resident set is below a quarter of both limits, or on request.
    val small = totalVertexCount < maxVertices / 4 && totalIndexCount < maxIndices / 4
    if (!small && !storeGrowRequested) return
    val now = System.nanoTime()
    // A refusal in the last 30 s answers the request without querying the OS again.
    if (storeScaleDenied && now - storeScaleCheckNs < 30_000_000_000L) {
      storeGrowRequested = false
      return
    }
    storeScaleCheckNs = now
    // Scale only the base sizes and clamp to the caps before converting back to Int. For example,
    // x2.5 gives 7,500,000 vertices and 18,750,000 indices.
    val newMaxV = (BASE_MAX_VERTICES * want).toLong().coerceAtMost(MAX_VERTICES_CAP.toLong()).toInt()
    val newMaxI = (BASE_MAX_INDICES * want).toLong().coerceAtMost(MAX_INDICES_CAP.toLong()).toInt()
    // Extra bytes for both the staging and the GPU stores. Going from x1 to x2 adds 3M × 40 + 7.5M
    // × 4 = 150 MB.
    val extra = (newMaxV - maxVertices).toLong() * BYTES_PER_VERTEX +
      (newMaxI - maxIndices).toLong() * BYTES_PER_INDEX
    // Free memory counts as unlimited when it cannot be queried.
    val free =
      runCatching {
        (
          ManagementFactory.getOperatingSystemMXBean()
            as? com.sun.management.OperatingSystemMXBean
        )?.freePhysicalMemorySize ?: Long.MAX_VALUE
      }.getOrDefault(Long.MAX_VALUE)
    // The growth has to leave at least 3 GB (3 shl 30 bytes) of physical memory free after it is
    // taken.
    if (free < extra + (3L shl 30)) {
      // The message is printed only on the first refusal, so a repeat refusal after the 30 s
      // window stays quiet.
      if (!storeScaleDenied) {
        println(
          "[InstancedModelBatcher] store stays x$storeScale: x$want needs ${extra shr
            20} MB more, ${free shr 20} MB free",
        )
      }
      storeScaleDenied = true
      storeGrowRequested = false
      return
    }
    storeScaleDenied = false
    storeGrowRequested = false
    growStore(newMaxV, newMaxI, want)
  }

  private fun growStore(
    newMaxV: Int,
    newMaxI: Int,
    scale: Float,
  ) {
    val oldVb = vertexBuffer!!
    val oldIb = indexBuffer!!
    // The new staging buffers must hold the resident prefix. Only totalVertexCount and
    // totalIndexCount entries are copied across, and the old buffers are freed only after that.
    val nvb = MemoryUtil.memAlloc(newMaxV * BYTES_PER_VERTEX)
    val nib = MemoryUtil.memAllocInt(newMaxI)
    if (totalVertexCount > 0) {
      MemoryUtil.memCopy(
        MemoryUtil.memAddress(oldVb, 0),
        MemoryUtil.memAddress(nvb, 0),
        totalVertexCount.toLong() * BYTES_PER_VERTEX,
      )
    }
    if (totalIndexCount > 0) {
      MemoryUtil.memCopy(
        MemoryUtil.memAddress(oldIb, 0),
        MemoryUtil.memAddress(nib, 0),
        totalIndexCount.toLong() * BYTES_PER_INDEX,
      )
    }
    MemoryUtil.memFree(oldVb)
    MemoryUtil.memFree(oldIb)
    vertexBuffer = nvb
    indexBuffer = nib
    // The GPU buffers are reallocated at the new size, which discards their contents. The upload
    // counters reset below, so everything is sent again.
    vbo!!.allocate(newMaxV.toLong() * BYTES_PER_VERTEX)
    ibo!!.allocate(newMaxI)
    val oldV = maxVertices
    val oldI = maxIndices
    maxVertices = newMaxV
    maxIndices = newMaxI
    storeScale = scale
    // The new GPU buffers are empty: the upload state restarts from scratch.
    uploadedVertexCount = 0
    uploadedIndexCount = 0
    dirtyRangeCount = 0
    dirtyIndexRangeCount = 0
    gpuMoveCount = 0
    val region = Resource.mapRegion
    println(
      "[InstancedModelBatcher] store x${"%.2f".format(scale)}: $oldV->$newMaxV vertices, " +
        "$oldI->$newMaxI indices (+${(
          (newMaxV - oldV).toLong() * BYTES_PER_VERTEX +
            (newMaxI - oldI).toLong() * BYTES_PER_INDEX
        ) shr
          20} MB staging and GPU), scene ${region?.sceneSizeX ?: 0}x${region?.sceneSizeY ?: 0}, resident $totalVertexCount vertices",
    )
  }

  private fun moveVertexRun(
    base: Long,
    src: Int,
    dst: Int,
    count: Int,
  ) {
    if (count <= 0 || src == dst) return
    moveVertices(base, src, dst, count)
    // The runs are stored as src, dst, count triples, and the array doubles when full. The binary
    // search in remapDirtyVertexRanges requires the runs to be added in ascending src order.
    if (compactRunCount * 3 + 3 > compactRuns.size) {
      compactRuns = compactRuns.copyOf(compactRuns.size * 2)
    }
    compactRuns[compactRunCount * 3] = src
    compactRuns[compactRunCount * 3 + 1] = dst
    compactRuns[compactRunCount * 3 + 2] = count
    compactRunCount++
    // The part of the run that is already valid on the GPU can be copied GPU-side.
    val movable = if (GPU_MOVES) minOf(count, compactGpuValid - src) else 0
    if (movable > 0) {
      if (gpuMoveCount * 3 + 3 > gpuMoves.size) {
        gpuMoves = gpuMoves.copyOf(gpuMoves.size * 2)
      }
      gpuMoves[gpuMoveCount * 3] = src
      gpuMoves[gpuMoveCount * 3 + 1] = dst
      gpuMoves[gpuMoveCount * 3 + 2] = movable
      gpuMoveCount++
    }
    // The rest has to be uploaded again: remember the first such vertex.
    if (movable < count && compactVertexMark == Int.MAX_VALUE) {
      // Only the first run that needs a re-upload sets the mark, as long as the mark starts at
      // Int.MAX_VALUE. A negative movable counts as zero, so the mark is dst.
      compactVertexMark = dst + maxOf(movable, 0)
    }
  }

  // Shifts the queued dirty ranges along with the compaction runs that moved their vertices:
  // a moved range that lies in no run is dropped, and every kept range is clipped below mark.
  private fun remapDirtyVertexRanges(
    firstMoved: Int,
    mark: Int,
    keepFrom: Int = Int.MAX_VALUE,
  ): Int {
    var kept = 0
    for (r in 0 until dirtyRangeCount) {
      var first = dirtyRanges[r * 2]
      val rangeCount = dirtyRanges[r * 2 + 1]
      // Ranges at or above keepFrom keep their current position.
      if (first >= firstMoved && first < keepFrom) {
        var lo = 0
        var hi = compactRunCount - 1
        var run = -1
        while (lo <= hi) {
          // This finds the last run whose src is at or before first. If first lies past that run's
          // end, the range lies in no moved run and is dropped.
          val mid = (lo + hi) ushr 1
          if (compactRuns[mid * 3] <= first) {
            run = mid
            lo = mid + 1
          } else {
            hi = mid - 1
          }
        }
        if (run < 0 || first >= compactRuns[run * 3] + compactRuns[run * 3 + 2]) continue
        // Shifting by dst - src maps the range's start into the run's new location. Only the start
        // is checked against the run, not the range's full length.
        first += compactRuns[run * 3 + 1] - compactRuns[run * 3]
      }
      if (first < mark) {
        dirtyRanges[kept * 2] = first
        // The clipped count is never greater than the original, and never reaches at or past the
        // mark.
        dirtyRanges[kept * 2 + 1] = minOf(rangeCount, mark - first)
        kept++
      }
    }
    return kept
  }

  // Replays the recorded moves on the GPU, copying through a temp buffer in 8 MB chunks.
  private fun replayGpuMoves() {
    val store = vbo!!.id
    if (gpuMoveTemp == 0) {
      gpuMoveTemp = GL33.glGenBuffers()
      // A staging buffer of 8 MB (8 shl 20) is allocated once and reused for every replay.
      GL33.glBindBuffer(36663, gpuMoveTemp)
      GL33.glBufferData(36663, 8L shl 20, 35042)
    }
    for (m in 0 until gpuMoveCount) {
      val srcByte = gpuMoves[m * 3].toLong() * BYTES_PER_VERTEX
      val dstByte = gpuMoves[m * 3 + 1].toLong() * BYTES_PER_VERTEX
      val bytes = gpuMoves[m * 3 + 2].toLong() * BYTES_PER_VERTEX
      diagGpuMovedVertices += gpuMoves[m * 3 + 2]
      var done = 0L
      while (done < bytes) {
        val chunk = minOf(8L shl 20, bytes - done)
        // Each chunk goes store → temp → store, so overlapping source and destination areas in the
        // same buffer are never copied directly.
        GL33.glBindBuffer(36662, store) // copy read target
        GL33.glBindBuffer(36663, gpuMoveTemp)
        GL33.glCopyBufferSubData(36662, 36663, srcByte + done, 0L, chunk)
        GL33.glBindBuffer(36662, gpuMoveTemp)
        GL33.glBindBuffer(36663, store)
        GL33.glCopyBufferSubData(36662, 36663, 0L, dstByte + done, chunk)
        done += chunk
      }
    }
    // All recorded moves are consumed here. Calling this again without new moves does nothing.
    gpuMoveCount = 0
  }

  private fun keepRangesBelow(
    ranges: IntArray,
    rangeCount: Int,
    mark: Int,
  ): Int {
    var kept = 0
    for (r in 0 until rangeCount) {
      val first = ranges[r * 2]
      // Ranges starting at or past the mark are dropped and the rest are clipped to end at the
      // mark. The kept ranges are packed to the front, in place.
      if (first < mark) {
        ranges[kept * 2] = first
        ranges[kept * 2 + 1] = minOf(ranges[r * 2 + 1], mark - first)
        kept++
      }
    }
    return kept
  }

  // memmove, since source and destination may overlap.
  private fun moveVertices(
    base: Long,
    srcVertex: Int,
    dstVertex: Int,
    vertexCount: Int,
  ) {
    if (vertexCount <= 0 || srcVertex == dstVertex) return
    // Source and destination are byte offsets from base. The caller must ensure that base covers
    // src + count and dst + count vertices.
    LibCString.nmemmove(
      base + dstVertex.toLong() * BYTES_PER_VERTEX,
      base + srcVertex.toLong() * BYTES_PER_VERTEX,
      vertexCount.toLong() * BYTES_PER_VERTEX,
    )
  }

  // Copies index words src..src+count to dst in scratch-sized chunks, shifting each by delta.
  private fun relocateIndices(
    ib: IntBuffer,
    src: Int,
    dst: Int,
    count: Int,
    delta: Int,
  ) {
    if (count <= 0 || (src == dst && delta == 0)) return
    val scratch = indexMoveScratch
    var done = 0
    while (done < count) {
      // The chunks are copied front to back through the scratch array. Overlapping moves therefore
      // stay correct only when dst <= src, or when the regions are farther apart than a chunk.
      val chunk = minOf(scratch.size, count - done)
      ib.get(src + done, scratch, 0, chunk)
      if (delta != 0) {
        // The delta rebases each index onto its mesh's new vertex position.
        for (k in 0 until chunk) scratch[k] += delta
      }
      ib.put(dst + done, scratch, 0, chunk)
      done += chunk
    }
  }

  /** Entries with instanceCount >= 2 */
  fun getInstancedEntries(): Collection<MeshEntry> = meshEntries.values.filter { it.instanceCount >= 2 }

  /** Entries with instanceCount < 2 */
  fun getNonInstancedEntries(): Collection<MeshEntry> = meshEntries.values.filter { it.instanceCount < 2 }

    // ---- from InstancedModelBatcher.9.kt

    /** Entries active this frame. */

    /** One material's slice of a mesh's indices. */

    /** Collect one command per material batch of every entry that has instances,
     * sort the command keys by material and return the command count. */
    private fun sortActiveCommands(): Int {
        var nCmd = 0
        val size = activeEntries.size
        for (ei in 0 until size) {
            val e = activeEntries[ei]
            // Entries with no instances add no commands.
            if (e.instanceCount != 0) {
                val batches = e.materialBatches
                val size1 = batches.size
                for (bi in 0 until size1) {
                    // All three command arrays grow together, so they stay the same length, e.g.
                    // 4096 to 8192.
                    if (nCmd >= cmdKeys.size) {
                        cmdKeys = cmdKeys.copyOf(cmdKeys.size * 2)
                        cmdEntry = cmdEntry.copyOf(cmdEntry.size * 2)
                        cmdBatch = cmdBatch.copyOf(cmdBatch.size * 2)
                    }
                    val b = batches[bi]
                    cmdEntry[nCmd] = e
                    cmdBatch[nCmd] = b
                    // High bits: material offset by one so -1 sorts first; low bits: command index.
                    cmdKeys[nCmd] = ((b.materialId + 1).toLong() shl 32) or nCmd.toLong()
                    nCmd++
                }
            }
        }
        // Only the first nCmd keys are sorted; slots beyond them keep values from earlier frames.
        cmdKeys.sort(0, nCmd)
        activeCommandCount = nCmd
        return nCmd
    }

    /** Build the material-run table over the sorted commands. */
    private fun buildMaterialRuns(nCmd: Int) {
        materialRunCount = 0
        var i = 0
        var j: Int
        while (i < nCmd) {
            // Reverses the +1 applied when the key was built, so a run reports the original
            // material id, including -1.
            val material = (cmdKeys[i] ushr 32).toInt() - 1
            j = i + 1
            // Keys are sorted, so equal materials are contiguous; j stops at the first command of
            // the next material.
            while (j < nCmd && ((cmdKeys[j] ushr 32).toInt() - 1) == material) j++
            if (materialRunCount == runMaterial.size) {
                runMaterial = runMaterial.copyOf(materialRunCount * 2)
                runFirst = runFirst.copyOf(materialRunCount * 2)
                runCount = runCount.copyOf(materialRunCount * 2)
            }
            runMaterial[materialRunCount] = material
            runFirst[materialRunCount] = i
            runCount[materialRunCount] = j - i
            materialRunCount++
            i = j
        }
    }

    /** Number of packed translucent commands not yet consumed. */
    fun pendingTranslucent(): Int = translucentPacked - translucentCursor

    // ---- from InstancedModelBatcher.10.kt
    /** Index range of one material within a mesh. */

    private var translucentKey = IntArray(256)             // sort key

    private var translucentBase = 0      // instance slot base for translucent entries

    // Accumulated draw time in nanoseconds.
    @JvmField
    var translucentRunsMerged = 0L  // instances folded into a preceding instance's draw (diagnostic)
    @JvmField
    var translucentTemplateItems = 0L  // entries drawn from a prebuilt command template (diagnostic)

    // Whether a texture has an alpha channel.

    fun drawTranslucent(
        textureCache: (Int) -> Int,
        combineModeOf: (Int) -> Int = { 0 },
        upToKey: Int = Int.MIN_VALUE,
        upToSeq: Int = Int.MAX_VALUE
    ) {
        // Take the sorted entries that come before (upToKey, upToSeq).
        val start = translucentCursor
        var end = start
        while (end < translucentPacked) {
            val ori = translucentOrder[end]
            val k = translucentKey[ori]
            // Stop at the first entry whose key is below upToKey, or equal to it with seq at or
            // above upToSeq. With the defaults (Int.MIN_VALUE, Int.MAX_VALUE) only a key of
            // exactly Int.MIN_VALUE with seq Int.MAX_VALUE stops the scan, so the rest of the
            // queue is drained. For example, with upToKey 10 and upToSeq 3, entries keyed 12, or
            // keyed 10 with seq 0 to 2, are drawn, and the scan stops at key 10 with seq 3.
            if (k <= upToKey && (k != upToKey || translucentSeq[ori] >= upToSeq)) break
            end++
        }
        if (end == start) return
        // The cursor moves past the taken range before the shader check, so when no shader is set
        // those entries are dropped rather than drawn later.
        translucentCursor = end

        val sh = shader ?: return

        val tdr = System.nanoTime()
        sh.bind()
        GLWrapper.enable(GL11.GL_BLEND)
        // Straight alpha blending.
        GLWrapper.blendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA)
        GLWrapper.enable(GL11.GL_DEPTH_TEST)
        GLWrapper.depthMask(true)
        if (CULL_FACE) {
            GLWrapper.enable(GL11.GL_CULL_FACE); GLWrapper.cullFace(CULL_MODE); GLWrapper.frontFace(CULL_WIND)
        } else {
            GLWrapper.disable(GL11.GL_CULL_FACE)
        }
        vao!!.bind(); ibo!!.bind()

        var lastTex = Int.MIN_VALUE
        var lastDepth = true
        if (indirectSupported) {
            // Build indirect commands grouped by texture and depth-write state;
            // each group is then drawn with one call.
            var scratch = indirectScratch
            var cursor = 0 // ints
            var built = 0
            var ngroup = 0
            var gtex = translucentGroupTex
            var gdepth = translucentGroupDepth
            var gfirst = translucentGroupFirst
            var gcount = translucentGroupCount
            var curTex = Int.MIN_VALUE
            var curDepth = true
            var curFirst = 0
            if (bindless) { drawMatCursor = 0; beginMaterialPass() }
            var p = start
            while (p < end) {
                val ori = translucentOrder[p]
                val m = translucentEntries[ori]
                if (m == null || !m.resident) { p++; continue }
                val depth = translucentDepthWrite[ori]
                // The instance slot is the sorted position plus translucentBase, not the entry
                // index ori. Per-instance data must therefore be laid out in sorted order.
                val inst = translucentBase + p
                val tpl = translucentTpl[ori]
                if (tpl != null && bindless) {
                    // A template entry starts a new group only when the depth-write state changes.
                    // Texture does not split groups because this path only runs in bindless mode,
                    // where materials come from the per-draw words.
                    if (depth != curDepth || built == 0) {
                        if (built > curFirst) {
                            if (ngroup == gtex.size) {
                                gtex = gtex.copyOf(ngroup * 2)
                                gdepth = gdepth.copyOf(ngroup * 2)
                                gfirst = gfirst.copyOf(ngroup * 2)
                                gcount = gcount.copyOf(ngroup * 2)
                            }
                            gtex[ngroup] = curTex; gdepth[ngroup] = curDepth
                            gfirst[ngroup] = curFirst; gcount[ngroup] = built - curFirst; ngroup++
                        }
                        curDepth = depth; curFirst = built
                    }
                    val n = translucentTplCount[ori]
                    // Each indirect command takes 5 ints: count, instanceCount, firstIndex,
                    // baseVertex and baseInstance. This is the layout glMultiDrawElementsIndirect
                    // reads.
                    val ints = n * 5
                    if (cursor + ints > scratch.size) {
                        scratch = scratch.copyOf(maxOf(scratch.size * 2, cursor + ints))
                        indirectScratch = scratch
                    }
                    // Copy the prebuilt commands, then set instanceCount to 1 and
                    // baseInstance to this entry's slot.
                    System.arraycopy(tpl, translucentTplOff[ori], scratch, cursor, ints)
                    var ci = cursor
                    for (k in 0 until n) {
                        // Template commands are stored with their own instanceCount and
                        // baseInstance. Both are overwritten so that every copy draws exactly this
                        // entry's slot once.
                        scratch[ci + 1] = 1; scratch[ci + 4] = inst
                        instancedTriangles += scratch[ci] / 3
                        ci += 5
                    }
                    cursor += ints
                    // Copy the matching per-draw material words (4 per command).
                    val wc = n * 4
                    if (drawMatCursor + wc > drawMatScratch.size)
                        drawMatScratch = drawMatScratch.copyOf(maxOf(drawMatScratch.size * 2, drawMatCursor + wc))
                    // A template entry must have matching material words. At translucentMatOff
                    // there must be 4 ints for each of its n commands, or this copy reads the
                    // wrong data.
                    val tw = translucentMatW[ori]!!
                    System.arraycopy(tw, translucentMatOff[ori], drawMatScratch, drawMatCursor, wc)
                    drawMatCursor += wc
                    built += n; translucentTemplateItems++; p++; continue
                }
                // Merge the run before taking materialBatches.
                var mk = 1
                // Neighbouring sorted entries that share both the mesh and the depth-write state
                // fold into one command with instanceCount mk. This works because their slots
                // translucentBase + p onward are consecutive. For example, three equal entries at
                // p = 7, 8 and 9 give one command with baseInstance base+7 and instanceCount 3.
                while (p + mk < end) {
                    val o2 = translucentOrder[p + mk]
                    if (translucentEntries[o2] != m || translucentDepthWrite[o2] != depth) break
                    mk++
                }
                p += mk; translucentRunsMerged += (mk - 1).toLong()
                val mBatches = m.materialBatches
                val nBatch = mBatches.size
                for (i in 0 until nBatch) {
                    val mb = mBatches[i]
                    // Keep material-id -> slot in bindless mode.
                    val tex = mb.materialId
                    // One material record is appended for every command, in command order. This
                    // keeps drawMatScratch aligned with the command index that uDrawBaseLocation
                    // offsets from.
                    if (bindless) appendDrawMaterial(tex, textureCache, combineModeOf)
                    // In bindless mode a texture change does not close the group, because each
                    // command carries its own material. Only a depth-write change, or the very
                    // first command, starts a new group.
                    if ((if (bindless) false else tex != curTex) || depth != curDepth || built == 0) {
                        if (built > curFirst) {
                            if (ngroup == gtex.size) {
                                gtex = gtex.copyOf(ngroup * 2); gdepth = gdepth.copyOf(ngroup * 2)
                                gfirst = gfirst.copyOf(ngroup * 2); gcount = gcount.copyOf(ngroup * 2)
                            }
                            gtex[ngroup] = curTex; gdepth[ngroup] = curDepth
                            gfirst[ngroup] = curFirst; gcount[ngroup] = built - curFirst
                            ngroup++
                        }
                        curTex = tex; curDepth = depth; curFirst = built
                    }
                    // Growth doubles the array, and always at least to the room this command
                    // needs, so an empty array grows too.
                    if (cursor + 5 > scratch.size) { scratch = scratch.copyOf(maxOf(scratch.size * 2, cursor + 5)); indirectScratch = scratch }
                    scratch[cursor]     = mb.indexCount               // count
                    scratch[cursor + 1] = mk                          // instanceCount = run
                    scratch[cursor + 2] = mb.indexOffset             // firstIndex
                    scratch[cursor + 3] = 0                           // baseVertex
                    scratch[cursor + 4] = inst                       // baseInstance
                    cursor += 5
                    built++; instancedTriangles += (mb.indexCount / 3) * mk
                }
            }
            // Close the last open group, because the loop above only closes a group when the next
            // one starts.
            if (built > curFirst) {
                if (ngroup == gtex.size) {
                    gtex = gtex.copyOf(ngroup * 2); gdepth = gdepth.copyOf(ngroup * 2)
                    gfirst = gfirst.copyOf(ngroup * 2); gcount = gcount.copyOf(ngroup * 2)
                }
                gtex[ngroup] = curTex; gdepth[ngroup] = curDepth
                gfirst[ngroup] = curFirst; gcount[ngroup] = built - curFirst; ngroup++
            }
            // Keep the grown group arrays for later calls.
            translucentGroupTex = gtex; translucentGroupDepth = gdepth
            translucentGroupFirst = gfirst; translucentGroupCount = gcount
            translucentGroupsDrawn += ngroup.toLong()
            translucentCommandsDrawn += built.toLong()

            if (built > 0) {
                // The buffer is resized to the full scratch length, which is at least
                // cursor, so the put below fits.
                if (indirectBuffer!!.capacity() < cursor)
                    indirectBuffer = MemoryUtil.memRealloc(indirectBuffer!!, scratch.size)
                indirectBuffer!!.clear()
                indirectBuffer!!.put(scratch, 0, cursor)
                indirectBuffer!!.flip()
                GL33.glBindBuffer(GL40.GL_DRAW_INDIRECT_BUFFER, indirectVbo)
                GL33.glBufferData(GL40.GL_DRAW_INDIRECT_BUFFER, indirectBuffer!!, GL33.GL_STREAM_DRAW)
                if (bindless) uploadDrawMaterials()

                for (g in 0 until ngroup) {
                    val tex = gtex[g]
                    if (bindless) {
                        // The shader reads this group's materials from its first command on.
                        sh.setUniform(uDrawBaseLocation, gfirst[g])
                    } else if (tex != lastTex) {
                        // A negative material id, or a cache result of 0 or less, means the group
                        // draws untextured.
                        val gl = if (tex >= 0) textureCache(tex) else 0
                        // Foliage flags follow the bound texture, like uTextureEnabled.
                        sh.setUniform("uFoliage", if (gl > 0 && Foliage.isFoliage(tex)) 1 else 0)
                        sh.setUniform("uLeafLit", if (gl > 0 && Foliage.isLeafLit(tex)) 1 else 0)
                        if (gl > 0) {
                            GLWrapper.activeTexture(GL13.GL_TEXTURE0); GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, gl)
                            sh.setUniform(uTextureEnabledLocation, 1)
                            sh.setUniform(uCombineModeLocation, combineModeOf(tex))
                            // Tells the shader whether to use the texture's alpha.
                            sh.setUniform(uTexAlphaLocation, if (TEX_ALPHA && texHasAlpha(tex)) 1 else 0)
                            setTextureSpeedUniform(sh, tex)
                        } else sh.setUniform(uTextureEnabledLocation, 0)
                        lastTex = tex
                    }
                    if (gdepth[g] != lastDepth) { GLWrapper.depthMask(gdepth[g]); lastDepth = gdepth[g] }
                    // A group with a single command is drawn directly from the scratch copy. Its
                    // byte offset is firstIndex * 4 because the indices are 32-bit unsigned ints.
                    if (gcount[g] == 1) {
                        val c = gfirst[g] * 5   // 5 ints per command
                        GL42.glDrawElementsInstancedBaseVertexBaseInstance(
                            GL11.GL_TRIANGLES, scratch[c], GL11.GL_UNSIGNED_INT,
                            scratch[c + 2].toLong() * 4, scratch[c + 1], scratch[c + 3], scratch[c + 4])
                    } else {
                        // The offset into the indirect buffer is in bytes: the first command index
                        // times 5 ints times 4 bytes. The stride of 0 means the commands are
                        // tightly packed.
                        GL43.glMultiDrawElementsIndirect(GL11.GL_TRIANGLES, GL11.GL_UNSIGNED_INT,
                            gfirst[g].toLong() * 5 * 4, gcount[g], 0)
                    }
                    instancedDrawCalls++
                }
            }
        } else {
            // Per-instance fallback when indirect drawing is unsupported.
            for (r in start until end) {
                val ori = translucentOrder[r]
                val m = translucentEntries[ori] ?: continue
                if (!m.resident) continue
                val mw = translucentDepthWrite[ori]
                if (mw != lastDepth) { GLWrapper.depthMask(mw); lastDepth = mw }
                val inst = translucentBase + r
                val mBatches = m.materialBatches
                val size = mBatches.size
                for (i in 0 until size) {
                    val mb = mBatches[i]
                    val tex = mb.materialId
                    if (tex != lastTex) {
                        val gl = if (tex >= 0) textureCache(tex) else 0
                        sh.setUniform("uFoliage", if (gl > 0 && Foliage.isFoliage(tex)) 1 else 0)
                        sh.setUniform("uLeafLit", if (gl > 0 && Foliage.isLeafLit(tex)) 1 else 0)
                        if (gl > 0) {
                            GLWrapper.activeTexture(GL13.GL_TEXTURE0); GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, gl)
                            sh.setUniform(uTextureEnabledLocation, 1)
                            sh.setUniform(uCombineModeLocation, combineModeOf(tex))
                            sh.setUniform(uTexAlphaLocation, if (TEX_ALPHA && texHasAlpha(tex)) 1 else 0)
                            setTextureSpeedUniform(sh, tex)
                        } else sh.setUniform(uTextureEnabledLocation, 0)
                        lastTex = tex
                    }
                    if (baseInstanceSupported) {
                        GL42.glDrawElementsInstancedBaseInstance(GL11.GL_TRIANGLES, mb.indexCount,
                            GL11.GL_UNSIGNED_INT, mb.indexOffset.toLong() * 4, 1, inst)
                    } else {
                        // Without base-instance support, the instance attributes are re-pointed at
                        // the slot so that instance 0 reads this entry's data.
                        repointInstanceAttributes(inst)
                        GLWrapper.drawElementsInstanced(GL11.GL_TRIANGLES, mb.indexCount,
                            GL11.GL_UNSIGNED_INT, mb.indexOffset.toLong() * 4, 1)
                    }
                    instancedDrawCalls++; instancedTriangles += mb.indexCount / 3
                }
            }
        }

        // Depth writes are turned back on if the last group left them off, so later passes start
        // with the mask set to true.
        if (!lastDepth) GLWrapper.depthMask(true)
        vao!!.unbind(); sh.unbind()
        timeDraw += System.nanoTime() - tdr
    }

    val isActive: Boolean get() = isFrameActive

    fun hasPendingGeometry(): Boolean = isFrameActive && instancesThisBatch > 0

    // ---- from InstancedModelBatcher.11.kt
    private var instanceBuffer: FloatBuffer? = null
    /**
     * Insertion order is kept, so iteration follows the order meshes were added.
     */
    private val meshEntries   = LinkedHashMap<Long, MeshEntry>(256)
    private val blockDraws    = ArrayList<BlockDraw>(256)
    private val drawsByMaterial = HashMap<Int, ArrayList<DrawRef>>() // materialId → draw list
    private var instancedDrawCalls = 0                                // stats


    class BlockDraw {
        var floats = FloatArray(0)
        var count = 0
        var cmds = IntArray(0)
        var cmdCount = 0
        var mats = IntArray(0)
        var matWords = IntArray(0)
        /**
         * -1 never equals a real revision, so the first check always rebuilds.
         */
        var matWordsRevision = -1
        val entries = ArrayList<MeshEntry>(16)
        var entryLayout = IntArray(0)
        var layoutRevision = -1
        var base = 0
    }


    /**
     * Only meshes with instanceCount of two or more are counted as shared. The timers are divided
     * by 1e6, so 2,500,000 reports as 2.5.
     */
    fun getStats(): InstanceStats = InstanceStats(
        instancedDrawCalls, instancedTriangles, instancedModels,
        meshEntries.size, meshEntries.values.count { it.instanceCount >= 2 },
        instancedMeshesReused, meshesEvicted, capacityFallbacks,
        totalVertexCount, refits,
        timeGeomUpload / 1e6f, timeInstanceUpload / 1e6f, timeDraw / 1e6f,
    )

    // ========== Lifecycle ==========

    fun destroy() {
        // Entries are flagged non-resident before the maps are cleared, so any MeshEntry still
        // referenced elsewhere no longer reports itself as resident.
        for (e in meshEntries.values) e.resident = false
        for (e in activeEntries) e.resident = false
        meshEntries.clear()
        activeEntries.clear()
        drawsByMaterial.clear()
        blockDraws.clear()
        shader?.destroy()
        shadowCasterShader?.destroy(); shadowCasterShader = null
        vao?.destroy()
        vbo?.destroy()
        ibo?.destroy()
        instanceVbo?.destroy()
        // Zero means no buffer exists; resetting it to zero makes a repeated destroy() skip the
        // delete.
        if (indirectVbo != 0) { GL33.glDeleteBuffers(indirectVbo); indirectVbo = 0 }
        // MemoryUtil buffers live off the Java heap and are never garbage-collected, so each one
        // is freed here and nulled so a second destroy() does not free it twice.
        indirectBuffer?.let { MemoryUtil.memFree(it) }; indirectBuffer = null
        if (casterIndirectVbo != 0) { GL33.glDeleteBuffers(casterIndirectVbo); casterIndirectVbo = 0 }
        casterIndirectBuffer?.let { MemoryUtil.memFree(it) }; casterIndirectBuffer = null
        alphaCasterShader?.destroy(); alphaCasterShader = null
        if (casterMatVbo != 0) { GL33.glDeleteBuffers(casterMatVbo); casterMatVbo = 0 }
        casterMatBuffer?.let { MemoryUtil.memFree(it) }; casterMatBuffer = null
        if (drawMatVbo != 0) { GL33.glDeleteBuffers(drawMatVbo); drawMatVbo = 0 }
        if (gpuMoveTemp != 0) { GL33.glDeleteBuffers(gpuMoveTemp); gpuMoveTemp = 0 }
        gpuMoveCount = 0
        drawMatBuffer?.let { MemoryUtil.memFree(it) }; drawMatBuffer = null
        // Each stored handle is made non-resident before the map is cleared; once cleared, the
        // handles can no longer be reached to release them.
        for (h in bindlessHandles.values) ARBBindlessTexture.glMakeTextureHandleNonResidentARB(h)
        bindlessHandles.clear()
        vertexBuffer?.let { MemoryUtil.memFree(it) }
        indexBuffer?.let { MemoryUtil.memFree(it) }
        instanceBuffer?.let { MemoryUtil.memFree(it) }
        // Nulling the wrappers keeps a second destroy() from destroying the same GL objects again.
        shader = null; vao = null; vbo = null; ibo = null; instanceVbo = null
        vertexBuffer = null; indexBuffer = null; instanceBuffer = null
        // Cleared so the batcher reads as uninitialized after teardown.
        isInitialized = false
    }

    // ---- from InstancedModelBatcher.12.kt
    class MeshEntry(
        val modelId: Long,
        var vertexOffset: Int = 0,
        var vertexCount: Int = 0,
        val materialBatches: MutableList<MaterialBatchEntry> = ArrayList(),
    ) {
        // 20 floats per instance, room for 16 instances up front.
        var instanceData = FloatArray(16 * 20)
        var instanceCount = 0
        var lastUsedFrame = 0L

        var resident = true

        /**
         * Total indices drawn for the mesh, summed over every material batch; zero when there are
         * no batches.
         */
        fun indexSpan(): Int = materialBatches.sumOf { it.indexCount }

        fun resetInstances() {
            // Keeps the buffer and its capacity, so the next frame refills the same array without
            // reallocating.
            instanceCount = 0
        }

        // The geometry fingerprint this mesh's vertices were uploaded under.
        var layoutStamp = 0

        fun ensureInstanceCapacity(instances: Int) {
            val needed = instances * 20
            if (needed > instanceData.size) {
                // Grows to at least double the current size so repeated one-by-one growth stays
                // amortized; if doubling falls short, it jumps straight to the exact need, e.g.
                // 320 floats asked for 40 instances (800) gives 800.
                instanceData = instanceData.copyOf(max(instanceData.size * 2, needed))
            }
        }

        // Reserves one instance slot (growing the transform buffer if it's full)
        // and returns the float index to write its transform at.
        fun reserveInstanceSlot(): Int {
            val index = instanceCount * 20
            if (index + 20 > instanceData.size) {
                // Doubling alone suffices here because only one 20-float slot is added past a full
                // buffer; the count is bumped only after the buffer fits it.
                instanceData = instanceData.copyOf(instanceData.size * 2)
            }
            instanceCount++
            return index
        }

        // Per-instance float index base in the shared instance buffer.
        var instanceBase = 0

        var indexCapacity = 0
        var indexBase = 0

        var vertexCapacity = 0

        internal var victim = false
    }


    data class InstanceStats(
        val drawCalls: Int,
        val triangles: Int,
        val totalInstances: Int,
        val uniqueMeshes: Int,
        val instancedMeshes: Int,
        val meshesReused: Int,
        val meshesEvicted: Int = 0,
        val capacityFallbacks: Int = 0,
        val storeVertices: Int = 0,
        val refits: Int = 0,
        // Per-pass timings (ms).
        val geomUploadMs: Float = 0f,
        val instanceUploadMs: Float = 0f,
        val drawMs: Float = 0f,
    )

    companion object {
        // Rendering switches, read once from system properties.
        val MAX_POINT_LIGHTS = System.getProperty("render.maxlights")?.toIntOrNull()?.coerceIn(1, 256) ?: 128
        /**
         * On unless the property is exactly "false", ignoring case. Any other value, or no value,
         * leaves culling on.
         */
        val CULL_FACE = System.getProperty("render.cullface")?.equals("false", true) != true
        val TEX_ALPHA = System.getProperty("render.texalpha")?.equals("false", true) != true
        val BINDLESS_ENABLED = System.getProperty("render.bindless")?.equals("false", true) != true
        val LIGHT_ONLY_DEBUG = System.getProperty("render.lightonly") != null
        const val ALPHA_CUTOFF = 0f
        const val VERTEX_STRIDE = 40
        const val INSTANCE_FLOATS = 20
        const val INSTANCE_STRIDE = 80
        private const val MAX_INSTANCES_PER_MESH = 1024
        private const val MAX_INSTANCES_PER_FRAME = 65536
        private const val MAX_UNIQUE_MESHES = 256
        private const val MAX_TOTAL_VERTICES = 3000000
        private const val MAX_TOTAL_INDICES = 7500000
        // Off unless render.storediag=true.
        private val STORE_DIAG = System.getProperty("render.storediag")?.equals("true", true) == true
        // Off unless render.storedeferinsert=true.
        private val DEFER_INSERT_COMPACTION = System.getProperty("render.storedeferinsert")?.equals("true", true) == true
        private val COMPACT_BYTES_PER_FRAME = mbProperty("render.compactmbframe", 8L)
        private val RESIDENT_BYTES_PER_FRAME = mbProperty("render.residentmbframe", 4L)
        private const val STALE_DELAY_NS = 5_000_000_000L
        private const val STALE_MAX_DELAY_NS = 20_000_000_000L
        /**
         * Resolved to -1 for automatic, or a fixed factor from 1 to 4. For example "2.5" gives
         * 2.5, "9" gives 4, and "-3" or "abc" give -1.
         */
        private val STORE_SCALE: Float = run {
            // on|auto|true|empty or unset => -1 (automatic). 0|1|off|false => 1.
            // Any other positive number is clamped to 1..4; anything else is automatic.
            val v = System.getProperty("render.storescale")?.trim()?.lowercase()
            when (v) {
                null, "", "on", "auto", "true" -> -1f
                "1", "off", "false", "0" -> 1f
                else -> (v.toFloatOrNull() ?: -1f).let { if (it <= 0f) -1f else it.coerceIn(1f, 4f) }
            }
        }
        private const val STORE_SCALE_REF_CHUNKS = 364.5f
        private const val STORE_SCALE_MAX_AUTO = 3f
        // On unless render.storegpumove=false.
        private val GPU_MOVES = System.getProperty("render.storegpumove")?.equals("false", true) != true
        private const val GPU_MOVE_CHUNK = 8388608L
        private const val EVICT_TARGET_RATIO = 0.65f
        private const val STALE_ENTRY_FRAMES = 600L
        // On unless render.transsort=false.
        val TRANS_SORT = System.getProperty("render.transsort")?.equals("false", true) != true
        const val INSTANCING_THRESHOLD = 2
        const val INDIRECT_INTS = 5
        const val FOLIAGE_FLAG = 256
        const val LEAF_LIT_FLAG = 512

        // Per-frame byte budget for making likely off-screen meshes resident; <= 0 disables the budget.

        /** Face-culling configuration. */

        // Logs compaction results to stderr.
        // Per-step compaction byte budget; 0 or less compacts the whole store at once.

    private const val BYTES_PER_VERTEX = 40

    private const val BYTES_PER_INDEX = 4 // int32

    private const val BASE_MAX_VERTICES = 3_000_000 // 3M × 40 = 120 MB

    private const val BASE_MAX_INDICES = 7_500_000 // 7.5M × 4 = 30 MB

    // Keep the store sizes in bytes within Int range.
    private const val MAX_VERTICES_CAP = 53_687_091

    private const val MAX_INDICES_CAP = 536_870_911

        /**
         * Culling and the use of texture alpha can only be switched on through JVM system
         * properties, and both are off by default.
         */

        @JvmStatic
        val CULL_WIND = when (System.getProperty("render.cullWind")?.lowercase()) {
            "ccw" -> GL33.GL_CCW
            "cw"  -> GL33.GL_CW
            else  -> GL33.GL_CCW
        }
        @JvmStatic
        val CULL_MODE = when (System.getProperty("render.cullMode")?.lowercase()) {
            "front" -> GL33.GL_FRONT
            "none"  -> -99
            else    -> GL33.GL_BACK
        }

        // Reads a size in megabytes from a system property, clamped to 0..1024, returned in bytes.
        private fun mbProperty(name: String, default: Long): Long =
            (System.getProperty(name)?.trim()?.toLongOrNull() ?: default).coerceIn(0, 1024) shl 20

    }
}
