package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.config.Resource
import org.lwjgl.system.MemoryUtil
import java.nio.ByteBuffer
import java.nio.IntBuffer

class InstancedModelBatcher {

    private var vertexBuffer: ByteBuffer? = null  // 40-byte vertices
    private var indexBuffer: IntBuffer? = null    // global indices into the store

    private val meshEntries = LinkedHashMap<Long, MeshEntry>(256)

    // Bumped whenever compaction rewrites the store layout.
    private var storeLayoutRevision = 0

    // nanoTime() of the pending stale-sweep request.
    @Volatile
    private var staleRequestNs = 0L
    private var totalVertexCount = 0
    private var totalIndexCount = 0

    // Prefix of the store that is already uploaded.
    private var uploadedVertexCount = 0
    private var uploadedIndexCount = 0

    // Dirty sub-ranges as interleaved pairs, the first value of each pair being the start.
    private var dirtyRanges = IntArray(256)
    private var dirtyRangeCount = 0
    private var dirtyIndexRanges = IntArray(256 * 2)
    private var dirtyIndexRangeCount = 0

    private var frameCounter = 0L

    // Compaction sort buffers, grown on demand to the meshEntries size.
    private var compactOrder = arrayOfNulls<MeshEntry>(0)
    private var compactKeys = LongArray(0)

    // Relocation runs recorded during a sweep as (src, dst, count) triples.
    private var compactRuns = IntArray(0)
    private var compactRunCount = 0

    // Uploaded vertex count at the start of the current sweep.
    private var compactGpuValid = 0

    // Upload limit set during a sweep; Int.MAX_VALUE means none.
    private var compactVertexMark = 0

    // Incremental compaction pass state: a pass packs the live entries in
    // vertex order, a byte budget per step (see compactStep).
    private var passActive = false
    private var passWriteVertex = 0  // vertex write cursor
    private var passWriteIndex = 0   // index write cursor

    // Why this pass exists; gains a "+" when another request joins a running pass.
    private var passKind = ""
    private var passFreed = 0
    private var passSteps = 0
    private var passMovedBytes = 0L
    private var passStartNs = 0L
    private var passMaxStepNs = 0L

    // Session compaction stats.
    @JvmField var compactPasses = 0L
    @JvmField var compactSteps = 0L
    @JvmField var compactWorstStepMs = 0f

    // Whether the previous frame was quiet.
    private var lastFrameQuiet = false

    class MaterialBatchEntry(
        val materialId: Int,
        var indexOffset: Int = 0,
        var indexCount: Int = 0
    )

    companion object {
        // Logs compaction results to stderr.
        private val STORE_DIAG = false
        // Store scale; 0 or less derives it from the scene size.
        private val STORE_SCALE = 0.0f
        // Moved vertex runs are copied on the GPU instead of being marked dirty.
        private val GPU_MOVES = false
        // Per-step compaction byte budget; 0 or less compacts the whole store at once.
        private val COMPACT_BYTES_PER_FRAME = 16L shl 20
    }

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
        var vRunSrc = 0; var vRunDst = 0; var vRunLen = 0
        var iRunSrc = 0; var iRunDst = 0; var iRunLen = 0; var iRunDelta = 0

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

        var vRunSrc = 0; var vRunDst = 0; var vRunLen = 0
        var iRunSrc = 0; var iRunDst = 0; var iRunLen = 0; var iRunDelta = 0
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
}
