package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import java.lang.management.ManagementFactory
import java.nio.ByteBuffer
import java.nio.IntBuffer
import org.lwjgl.opengl.GL33
import org.lwjgl.system.MemoryUtil
import org.lwjgl.system.libc.LibCString

class InstancedModelBatcher {
  private var vbo: VertexBuffer? = null
  private var ibo: IndexBuffer? = null
  private var vertexBuffer: ByteBuffer? = null
  private var indexBuffer: IntBuffer? = null
  private val meshEntries = LinkedHashMap<Long, MeshEntry>(256)
  private var totalVertexCount = 0
  private var totalIndexCount = 0
  private var maxVertices = BASE_MAX_VERTICES
  private var maxIndices = BASE_MAX_INDICES
  private var storeScale = 1.0f
  private var uploadedVertexCount = 0
  private var uploadedIndexCount = 0
  private var dirtyRanges = IntArray(256)
  private var dirtyRangeCount = 0
  private var dirtyIndexRangeCount = 0
  private val indexMoveScratch: IntArray
  private var compactRuns: IntArray
  private var compactRunCount = 0
  private var compactGpuValid = 0
  private var compactVertexMark = 0
  private var gpuMoves: IntArray
  private var gpuMoveCount = 0
  private var gpuMoveTemp = 0
  private var diagGpuMovedVertices = 0L
  private var storeGrowRequested = false
  private var storeScaleDenied = false
  private var storeScaleCheckNs = 0L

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

  companion object {
    private const val BYTES_PER_VERTEX = 40

    private const val BYTES_PER_INDEX = 4 // int32

    private const val BASE_MAX_VERTICES = 3_000_000 // 3M × 40 = 120 MB

    private const val BASE_MAX_INDICES = 7_500_000 // 7.5M × 4 = 30 MB

    // Keep the store sizes in bytes within Int range.
    private const val MAX_VERTICES_CAP = 53_687_091

    private const val MAX_INDICES_CAP = 536_870_911

    private val COMPACT_BYTES_PER_FRAME: Long
    private val STORE_SCALE: Float
    private val GPU_MOVES: Boolean
  }
}
