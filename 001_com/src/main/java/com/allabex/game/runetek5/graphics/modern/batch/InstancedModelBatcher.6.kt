package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.math.Matrix43
import kotlin.math.max

class InstancedModelBatcher {

    /** Per-material index range within the shared buffer for a given mesh. */
    class MaterialBatchEntry(val materialId: Int, var indexOffset: Int = 0, var indexCount: Int = 0)

    /** Global draw instruction — one per (mesh entry × material batch). */
    private class DrawRef(val mesh: MeshEntry, val batch: MaterialBatchEntry)

    private val meshEntries = LinkedHashMap<Long, MeshEntry>(256)
    private var templatesQueued = false
    private var deferredCompactVertices = -1
    private var deferredCompactIndices = -1
    private val drawsByMaterial = HashMap<Int, ArrayList<DrawRef>>()
    private var materialOrderDirty = true
    private val activeEntries = ArrayList<MeshEntry>(256)

    // Parallel arrays of this frame's translucent instances. Opaque instances
    // are packed into their MeshEntry's instance buffer; translucent ones only
    // need (entry, matrix, seq, key), so they get a flat buffer ordered by
    // [buildTranslucentOrder].
    private var translucentEntries = arrayOfNulls<MeshEntry>(256)
    private var translucentMatrices = FloatArray(256 * 20)
    // Per-instance depth-write flag, sequence number and depth key.
    private var translucentDepthWrite = BooleanArray(256)
    private var translucentSeq = IntArray(256)
    private var translucentKey = IntArray(256)
    private var translucentCount = 0

    // Optional per-instance vertex and template sources; [appendTranslucent]
    // leaves both null.
    private var translucentSrc = arrayOfNulls<FloatArray>(256)
    private var translucentTpl = arrayOfNulls<IntArray>(256)

    // Draw order of this frame's translucent instances (indices into
    // [translucentEntries]), built by [buildTranslucentOrder].
    private var translucentOrder = IntArray(256)
    private var translucentSortScratch = LongArray(256)
    private var totalVertexCount = 0
    private var totalIndexCount = 0

    // Vertex and index store ceilings.
    private var maxVertices = 3_000_000
    private var maxIndices = 7_500_000
    private var storeScale = 1f
    private var mismatchReports = 0
    // Instances rejected because their entry's shape changed in a frame that
    // had already drawn it.
    private var sameFrameShapeConflicts = 0
    private var frameCounter = 0L
    private var capacityFallbacks = 0
    private var isFrameActive = false
    private var instancedModels = 0
    private var instancedMeshesReused = 0
    private var instancesThisBatch = 0

    // Reusable LRU eviction buffers; keys pack (lastUsedFrame shl indexBits) or slot.
    private var evictEntries = arrayOfNulls<InstancedModelBatcher.MeshEntry>(0)
    private var evictKeys = LongArray(0)
    private var passActive = false
    private var storeGrowRequested = false
    private var storeScaleDenied = false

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
        d[base] = modelMatrix.getXA(); d[base + 1] = modelMatrix.getYA(); d[base + 2] = modelMatrix.getZA(); d[base + 3] = 0f
        d[base + 4] = modelMatrix.getXB(); d[base + 5] = modelMatrix.getYB(); d[base + 6] = modelMatrix.getZB(); d[base + 7] = 0f
        d[base + 8] = modelMatrix.getXC(); d[base + 9] = modelMatrix.getYC(); d[base + 10] = modelMatrix.getZC(); d[base + 11] = 0f
        d[base + 12] = modelMatrix.getXD(); d[base + 13] = modelMatrix.getYD(); d[base + 14] = modelMatrix.getZD(); d[base + 15] = 1f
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
        d[base] = modelMatrix.getXA(); d[base + 1] = modelMatrix.getYA(); d[base + 2] = modelMatrix.getZA(); d[base + 3] = 0f
        d[base + 4] = modelMatrix.getXB(); d[base + 5] = modelMatrix.getYB(); d[base + 6] = modelMatrix.getZB(); d[base + 7] = 0f
        d[base + 8] = modelMatrix.getXC(); d[base + 9] = modelMatrix.getYC(); d[base + 10] = modelMatrix.getZC(); d[base + 11] = 0f
        d[base + 12] = modelMatrix.getXD(); d[base + 13] = modelMatrix.getYD(); d[base + 14] = modelMatrix.getZD(); d[base + 15] = 1f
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
}
