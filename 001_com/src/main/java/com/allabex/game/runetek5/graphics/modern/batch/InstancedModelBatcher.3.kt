package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import com.allabex.game.runetek5.graphics.modern.grass.Foliage
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import com.allabex.game.runetek5.toolkit.opengl.TexDiag
import java.nio.ByteBuffer
import java.nio.FloatBuffer
import java.nio.IntBuffer
import java.util.HashMap
import org.lwjgl.opengl.ARBBindlessTexture
import org.lwjgl.opengl.GL
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL33
import org.lwjgl.opengl.GL43
import org.lwjgl.opengl.GLCapabilities
import org.lwjgl.system.MemoryUtil

class InstancedModelBatcher {

    private var vao: VertexArray? = null
    private var vbo: VertexBuffer? = null
    private var ibo: IndexBuffer? = null
    private var instanceVbo: VertexBuffer? = null

    private var shader: ShaderProgram? = null

    // Uniform locations, looked up in initialize()
    private var uTextureLocation = -1
    private var uTextureEnabledLocation = -1
    private var uCombineModeLocation = -1
    private var uTexAlphaLocation = -1
    private var texHasAlpha: (Int) -> Boolean = { false }
    private var uTextureSpeedLocation = -1
    private var uTextureTimeLocation = -1
    private var textureScrollOf: (Int) -> Int = { 0 }
    private var uAlphaThresholdLocation = -1
    private var uViewProjectionLocation = -1
    private var uSunDirectionLocation = -1
    private var uPointLightCountLocation = -1
    private var uPointLightPosLocation = -1
    private var uPointLightColorLocation = -1
    private var uSunBrightnessLocation = -1
    private var uSunColorLocation = -1
    private var uContrastPosLocation = -1
    private var uContrastNegLocation = -1
    private var uViewMatrixLocation = -1

    private var uFogColorLocation = -1
    private var uFogColor2Location = -1
    private var uFogStartLocation = -1
    private var uFogEndLocation = -1
    private var uFogEnabledLocation = -1

    // CPU-side buffers for batching
    private var vertexBuffer: ByteBuffer? = null
    private var indexBuffer: IntBuffer? = null
    private var instanceBuffer: FloatBuffer? = null

    // Buffer capacities
    private var maxVertices = 3_000_000
    private var maxIndices = 7_500_000

    private var uploadedVertexCount = 0
    // (firstVertex, vertexCount) pairs of already uploaded vertices that changed
    private var dirtyRanges = IntArray(256)
    private var dirtyRangeCount = 0

    private var indexStage = IntArray(0)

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
    private var baseInstanceSupported = false
    private var indirectSupported = false

    // Bindless: the shader reads per-draw texture handles from a storage buffer instead of a bound texture
    private var bindless = false
    private var uDrawBaseLocation = 0
    private var drawMatVbo = 0
    private var drawMatScratch = IntArray(0)
    private var drawMatBuffer: IntBuffer? = null
    private var drawMatCursor = 0
    // glTex → resident 64-bit bindless handle
    private val bindlessHandles = HashMap<Int, Long>()
    // Per-pass memo of material words, indexed by texId + 1
    private var matEntryLo = IntArray(0)
    private var matEntryHi = IntArray(0)
    private var matEntryFlags = IntArray(0)
    private var matEntryScroll = IntArray(0)
    private var matEntryStamp = IntArray(0)
    private var matEntryPass = 0 // bumped by beginMaterialPass(); entries from older passes re-resolve
    // Bumped whenever a bindless handle is added or released
    var materialWordsRevision = 0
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

    private var indirectVbo = 0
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

    private var isInitialized = false
    private var uClipPlaneLocation = 0
}
