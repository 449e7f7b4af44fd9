package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.math.Matrix43
import java.nio.ByteBuffer
import kotlin.jvm.JvmField

class InstancedModelBatcher {

    companion object {
        // Per-frame byte budget for making likely off-screen meshes resident; <= 0 disables the budget.
        private val RESIDENT_BYTES_PER_FRAME: Long
    }

    class MaterialBatchEntry(
        val materialId: Int,
        var indexOffset: Int = 0,
        var indexCount: Int = 0
    )

    // Retained mesh indirection refs
    private class DrawRef(val mesh: MeshEntry, val batch: MaterialBatchEntry)

    private var vpMatrix: FloatArray? = null
    private var vertexBuffer: ByteBuffer? = null

    // Mesh registry
    private val meshEntries = LinkedHashMap<Long, MeshEntry>(256)

    // Store layout revision; block draws built against another revision are stale.
    private var storeLayoutRevision = 0

    // Block draws and shadow-only block draws queued for this frame.
    private val blockDraws = ArrayList<BlockDraw>(256)
    private val shadowBlockDraws = ArrayList<BlockDraw>(64)
    private var shadowTransEntries = arrayOfNulls<MeshEntry>(64)
    private var shadowTransSrc = arrayOfNulls<FloatArray>(64)
    private var shadowTransSrcOff = IntArray(64)
    private var shadowTransTpl = arrayOfNulls<IntArray>(64)
    private var shadowTransTplOff = IntArray(64)
    private var shadowTransTplCount = IntArray(64)

    private var shadowTransCount = 0
    private var templatesQueued = false

    private val drawsByMaterial = HashMap<Int, ArrayList<DrawRef>>()
    private var materialOrderDirty = true

    // Translucent instances queued this frame.
    private var translucentEntries: Array<MeshEntry?> = arrayOfNulls(256)
    private var translucentMatrices = FloatArray(20 * 256)
    private var translucentDepthWrite = BooleanArray(256)
    private var translucentSeq = IntArray(256)
    private var translucentKey = IntArray(256)
    private var translucentCount = 0

    // Template references per translucent instance.
    private var translucentSrc = arrayOfNulls<FloatArray>(256)
    private var translucentSrcOff = IntArray(256)
    private var translucentTpl = arrayOfNulls<IntArray>(256)
    private var translucentTplOff = IntArray(256)
    private var translucentTplCount = IntArray(256)

    // Material words (4 ints per material) per translucent instance.
    private var translucentMatW = arrayOfNulls<IntArray>(256)
    private var translucentMatOff = IntArray(256)

    // Number of indices already uploaded; changes below it need a re-upload.
    private var uploadedIndexCount = 0

    // Bytes of likely off-screen meshes made resident this frame.
    private var residentBytesThisFrame = 0L

    // Residency stats: meshes deferred by the per-frame byte budget, and entries refit in place.
    @JvmField var residentDeferred = 0L

    private var refits = 0

    @JvmField var shadowOnlyInstances = 0L // Shadow-only instances queued.

    private lateinit var dirtyIndexRanges: IntArray // flattened [start,count]
    private var dirtyIndexRangeCount = 0
    private var frameCounter = 0L

    // Bindless material table.
    private var bindless = false
    private lateinit var matEntryLo: IntArray
    private lateinit var matEntryHi: IntArray
    private lateinit var matEntryFlags: IntArray
    private lateinit var matEntryScroll: IntArray

    // Frame state.
    private var isFrameActive = false
    private var instancedModels = 0
    private var instancesThisBatch = 0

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
            return addInstance(cachedModel, modelId, matrix, resident = true)
        }

        // Memoized id path: mesh already backed, we just need to queue the instance.
        val memo = cachedModel.instanceEntry as? MeshEntry
        // The model id is checked as well as residency, so a memoized entry that now holds another
        // model falls through to the registry lookup.
        if (memo != null && memo.resident && memo.modelId == modelId) {
            return addInstance(cachedModel, modelId, matrix, resident = true)
        }
        if (meshEntries.containsKey(modelId)) {
            return addInstance(cachedModel, modelId, matrix, resident = true)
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
        val ok = addInstance(cachedModel, modelId, matrix, resident = true)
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
        val mx = m.xd
        val my = m.yd
        val mz = m.zd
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
}
