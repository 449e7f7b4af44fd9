package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import org.lwjgl.opengl.ARBBindlessTexture
import org.lwjgl.opengl.GL33
import org.lwjgl.system.MemoryUtil

class InstancedModelBatcher {

    private var vao: VertexArray? = null
    private var vbo: VertexBuffer? = null
    private var ibo: IndexBuffer? = null
    private var instanceVbo: VertexBuffer? = null
    private var shader: ShaderProgram? = null
    private var vertexBuffer: ByteBuffer? = null
    private var indexBuffer: IntBuffer? = null
    private var instanceBuffer: FloatBuffer? = null
    /**
     * Insertion order is kept, so iteration follows the order meshes were added.
     */
    private val meshEntries   = LinkedHashMap<Long, MeshEntry>(256)
    private val blockDraws    = ArrayList<BlockDraw>(256)
    private val drawsByMaterial = HashMap<Int, ArrayList<DrawRef>>() // materialId → draw list
    private val activeEntries = ArrayList<MeshEntry>(256)
    private var translucentSeq = IntArray(256)
    private var translucentKey = IntArray(256)
    private var totalVertexCount = 0
    private var refits = 0
    private var meshesEvicted = 0
    private var capacityFallbacks = 0
    private var drawMatVbo = 0
    private var drawMatBuffer: IntBuffer? = null
    private val bindlessHandles = HashMap<Int, Long>()
    private var indirectVbo = 0
    private var indirectBuffer: IntBuffer? = null
    private var isInitialized = false
    private var instancedDrawCalls = 0                                // stats
    private var instancedTriangles = 0
    private var instancedModels = 0
    private var instancedMeshesReused = 0
    private var timeGeomUpload = 0L
    private var timeInstanceUpload = 0L
    private var timeDraw = 0L
    private var shadowCasterShader: ShaderProgram? = null
    private var casterIndirectVbo = 0
    private var casterIndirectBuffer: IntBuffer? = null
    private var alphaCasterShader: ShaderProgram? = null
    private var casterMatVbo = 0
    private var casterMatBuffer: IntBuffer? = null
    private var gpuMoveCount = 0
    private var gpuMoveTemp = 0

    private class DrawRef(val mesh: MeshEntry, val batch: MaterialBatchEntry)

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

    companion object {
        @JvmStatic
        val MAX_POINT_LIGHTS = 32

        @JvmStatic
        val CULL_FACE = java.lang.Boolean.getBoolean("render.cull")
        @JvmStatic
        val CULL_WIND = when (System.getProperty("render.cullWind")?.lowercase()) {
            "ccw" -> GL33.GL_CCW
            "cw"  -> GL33.GL_CW
            else  -> -1
        }
        @JvmStatic
        val CULL_MODE = when (System.getProperty("render.cullMode")?.lowercase()) {
            "front" -> GL33.GL_FRONT
            "none"  -> -99
            else    -> GL33.GL_BACK
        }

        @JvmStatic
        val TEX_ALPHA = java.lang.Boolean.getBoolean("render.texalpha")

        @JvmStatic
        val BINDLESS_ENABLED = java.lang.Boolean.getBoolean("render.bindless")

        @JvmStatic
        val LIGHT_ONLY_DEBUG = java.lang.Boolean.getBoolean("render.light.only")

        @JvmStatic
        val TRANS_SORT = java.lang.Boolean.getBoolean("render.trans.sort")

        // Reads a size in megabytes from a system property, clamped to 0..1024, returned in bytes.
        private fun mbProperty(name: String, default: Long): Long =
            (System.getProperty(name)?.trim()?.toLongOrNull() ?: default).coerceIn(0, 1024) shl 20

    }

    class MaterialBatchEntry(val materialId: Int, var indexOffset: Int = 0, var indexCount: Int = 0)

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
}
