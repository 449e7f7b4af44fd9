package com.allabex.game.runetek5.graphics.modern.batch

import kotlin.math.max

class InstancedModelBatcher {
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

    class MaterialBatchEntry(
        val materialId: Int,
        var indexOffset: Int = 0,
        var indexCount: Int = 0,
    )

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

    private var meshesEvicted = 0
    private var capacityFallbacks = 0
    private var refits = 0

}
