/*
 * Checks that ModernModelBuilder turns a mesh into material batches over an interleaved vertex
 * buffer, and that ModelCache builds each model once and marks it evicted when cleared. It also
 * checks that InstancedModelBatcher refuses instances outside a frame and reports whether a set of
 * material words is complete. Both tests build from the same five-face mesh.
 */
package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.graphics.model.Mesh
import com.allabex.game.runetek5.graphics.modern.util.ModernModelBuilder
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.utils.ColorUtil
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ModelBatchTest {
    /** Five triangles on one quad of vertices: materials 5, none, 5, 3 (translucent) and a hidden one. */
    private fun mesh() = Mesh(4, 5, 0).apply {
        numVertices = 4; numFaces = 5
        intArrayOf(0, 100, 100, 0).copyInto(verticesX!!)
        intArrayOf(0, 0, 100, 100).copyInto(verticesZ!!)
        // Even faces use vertices 0, 1, 2 and odd faces 0, 2, 3, so the triangles alternate over
        // the quad's two halves.
        for (f in 0 until 5) { facesA!![f] = 0; facesB!![f] = (1 + f % 2).toShort(); facesC!![f] = (2 + f % 2).toShort(); facesColor!![f] = 127 }
        shortArrayOf(5, -1, 5, 3, 7).copyInto(facesMaterial!!)
        facesAlpha!![3] = 100
        // Face 4 is the hidden one; the build drops it, leaving four faces.
        faceRenderType!![4] = 2
    }

    @Test
    fun `a model is batched by material, opaque before translucent, and cached once`() {
        ColorUtil.initializeTables(false, true)
        val built = assertNotNull(ModernModelBuilder.build(mesh(), 64))
        assertEquals(4, built.faceCount)
        // Four kept faces with three unshared vertices each give 12 vertices.
        assertEquals(12, built.vertexCount)
        assertEquals(12 * ModelCache.BYTES_PER_VERTEX, built.vertexData.size)
        // Face 1 (no material) comes first, faces 0 and 2 share material 5, and translucent face 3
        // (material 3) comes last.
        assertEquals(listOf(-1, 5, 3), built.batches.map { it.materialId })
        // Each batch lists its faces' three vertices in the interleaved buffer, in sorted order.
        assertEquals(listOf(listOf(0, 1, 2), listOf(3, 4, 5, 6, 7, 8), listOf(9, 10, 11)), built.batches.map { it.indices.toList() })

        val cache = ModelCache()
        var builds = 0
        // The second call with the same id must return the first result without running its
        // factory, so builds stays 1.
        val first = cache.getOrCreate(built, built.id) { builds++; built.toCachedModel() }
        val again = cache.getOrCreate(built, built.id) { builds++; built.toCachedModel() }
        assertSame(first, again)
        assertEquals(1, builds)
        assertEquals(listOf(3, 6, 3), first!!.materialBatches.map { it.indexCount })
        // 12 vertices at 40 bytes each plus 12 indices at 4 bytes each gives 528 bytes.
        assertEquals(12 * 40 + 12 * 4, first.totalBytes)
        cache.clear()
        assertTrue(first.evicted)
    }

    @Test
    fun `the instanced batcher takes nothing outside a frame and flags untextured materials`() {
        ColorUtil.initializeTables(false, true)
        val cached = ModernModelBuilder.build(mesh(), 64)!!.toCachedModel()
        val batcher = InstancedModelBatcher()
        // No frame has been begun, so the batcher takes no instance.
        assertFalse(batcher.addInstance(cached, 1L, Matrix43()))
        assertFalse(batcher.blockDrawValid(InstancedModelBatcher.BlockDraw()))

        // Material words: four per material; no material is complete with zero words, a material
        // whose texture is not made yet leaves the set incomplete.
        val out = IntArray(8) { 9 }
        assertTrue(batcher.fillMaterialWords(intArrayOf(-1), 1, out, { 0 }, { 0 }))
        assertEquals(listOf(0, 0, 0, 0), out.take(4))
        assertFalse(batcher.fillMaterialWords(intArrayOf(-1, 5), 2, out, { 0 }, { 0 }))
        cached.free()
    }
}
