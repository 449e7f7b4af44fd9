/*
 * Gathers one frame of geometry into a single streamed vertex buffer and draws it with one shader,
 * using one draw call per group of opaque material and one per translucent segment. A caller runs
 * initialize once. Each frame it then calls beginFrame and beginModel for each model, which stores
 * the model's matrix and light indices for the uniform buffer. It appends vertices with
 * addCachedModel or addFaceOptimized, and calls endFrame to upload and draw the opaque materials.
 * Finally it calls drawTranslucent one or more times to draw the queued translucent segments in
 * sorted depth order. drawReflection and drawShadowCasters redraw the opaque index ranges that the
 * last endFrame recorded, using another view-projection. Lighting, fog, point lights and texture
 * callbacks are stored by setters and uploaded as uniforms during endFrame.
 */
package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.ShaderResources
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import com.allabex.game.runetek5.graphics.modern.material.TextureScroll
import com.allabex.game.runetek5.graphics.modern.postprocess.ActorFill
import com.allabex.game.runetek5.graphics.modern.postprocess.FilmLighting
import com.allabex.game.runetek5.graphics.modern.renderer.SunShadowState
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import com.allabex.game.runetek5.math.Matrix43
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL11.GL_BACK
import org.lwjgl.opengl.GL11.GL_BLEND
import org.lwjgl.opengl.GL11.GL_CCW
import org.lwjgl.opengl.GL11.GL_CULL_FACE
import org.lwjgl.opengl.GL11.GL_CW
import org.lwjgl.opengl.GL11.GL_DEPTH_TEST
import org.lwjgl.opengl.GL11.GL_FLOAT
import org.lwjgl.opengl.GL11.GL_LEQUAL
import org.lwjgl.opengl.GL11.GL_ONE_MINUS_SRC_ALPHA
import org.lwjgl.opengl.GL11.GL_SRC_ALPHA
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE
import org.lwjgl.opengl.GL11.GL_UNSIGNED_INT
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30
import org.lwjgl.opengl.GL31
import org.lwjgl.opengl.GL31.GL_INVALID_INDEX
import org.lwjgl.opengl.GL31.GL_UNIFORM_BUFFER
import org.lwjgl.opengl.GL33
import org.lwjgl.system.MemoryUtil
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.IntBuffer

/**
 * Owns the GL objects and the native staging memory, so destroy must be called to release both.
 * The instance holds mutable per-frame state and is meant for the thread that owns the GL context.
 */
class OptimizedFrameBatcher {
    /**
     * These are created by initialize and are null until then. matrixUbo holds a GL buffer name
     * and is 0 when no buffer exists.
     */
    private var vao: VertexArray? = null
    private var vbo: VertexBuffer? = null
    private var ibo: IndexBuffer? = null
    private var shader: ShaderProgram? = null
    private var matrixUbo: Int = 0

    /**
     * Each uniform location is -1 until initialize queries it. A location that the shader does not
     * expose also stays -1.
     */
    private var uTextureLocation: Int = -1
    private var uTextureEnabledLocation: Int = -1

    private var uCombineModeLocation: Int = -1

    private var uTexAlphaLocation: Int = -1
    /**
     * Decides per texture id whether uTexAlpha is set, together with TEX_ALPHA. The default treats
     * every texture as having alpha.
     */
    private var texHasAlpha: (Int) -> Boolean = { true }

    private var uTextureSpeedLocation: Int = -1
    private var uTextureTimeLocation: Int = -1
    /**
     * Returns a packed scroll speed per texture id, which TextureScroll.speedU and speedV decode.
     * The default gives 0 for every id.
     */
    private var textureScrollOf: (Int) -> Int = { 0 }
    /**
     * The value in seconds that is sent once per endFrame as uTextureTime.
     */
    private var textureTime: Float = 0f

    private var uAlphaThresholdLocation: Int = -1

    private var uViewProjectionLocation: Int = -1

    private var uSunDirectionLocation: Int = -1
    private var uSunBrightnessLocation: Int = -1
    private var uSunColorLocation: Int = -1
    private var uPointLightCountLocation: Int = -1
    private var uPointLightPosLocation: Int = -1
    private var uPointLightColorLocation: Int = -1
    private var uContrastPosLocation: Int = -1
    private var uContrastNegLocation: Int = -1
    private var uViewMatrixLocation: Int = -1
    private var uFogColorLocation: Int = -1
    private var uFogStartLocation: Int = -1
    private var uFogEndLocation: Int = -1
    private var uFogEnabledLocation: Int = -1

    /**
     * This fog state is written by setFog and uploaded in endFrame. viewMatrix stays null until
     * setFog runs, and until then no view matrix uniform is sent.
     */
    private var viewMatrix: FloatArray? = null
    private var fogR: Float = 0f
    private var fogG: Float = 0f
    private var fogB: Float = 0f
    private var fogStart: Float = 0f
    private var fogEnd: Float = 0f
    private var fogOn: Boolean = false

    /**
     * The sun defaults to pointing along +Y with half brightness, white colour and neutral
     * contrast of 1. These values hold until setLighting replaces them.
     */
    private var sunDirX: Float = 0f
    private var sunDirY: Float = 1f
    private var sunDirZ: Float = 0f
    private var sunBrightness: Float = 0.5f
    private var sunColorR: Float = 1f
    private var sunColorG: Float = 1f
    private var sunColorB: Float = 1f
    private var contrastPos: Float = 1f
    private var contrastNeg: Float = 1f

    /**
     * Native staging memory for vertices, sized for 500000 vertices of 40 bytes, which is
     * 20,000,000 bytes. It is reused across frames and is never grown.
     */
    private var vertexBuffer: ByteBuffer? = null

    /**
     * The raw base address of vertexBuffer, which addCachedModel uses to patch vertices in place.
     * It is only meaningful while vertexBuffer has not been freed.
     */
    private var vertexBufferAddress: Long = 0L

    /**
     * Native staging memory for 32-bit indices. endFrame fills it with the opaque indices and then
     * the translucent indices, and reallocates it when a frame needs more room.
     */
    private var indexBuffer: IntBuffer? = null

    /**
     * Holds 512 × 20 floats, which is 40960 bytes and matches the uniform buffer size. Floats 0 to
     * 8191 are 4x4 model matrices at 16 floats each, followed by 4 light-index floats per model.
     */
    private var matrixBuffer: FloatBuffer? = null

    /**
     * These are indexed by material slot. The start position is counted in indices, not bytes.
     * endFrame writes them, and the reflection and shadow passes read them later.
     */
    private var materialStartIndices: IntArray = IntArray(MAX_MATERIALS)
    private var materialIndexCounts: IntArray = IntArray(MAX_MATERIALS)
    private var materialTextureIds: IntArray = IntArray(MAX_MATERIALS)
    /**
     * The number of slots handed out this frame, at most MAX_MATERIALS. Slots are numbered in
     * order of first use.
     */
    private var activeMaterialCount: Int = 0

    // Maps texture id + 1 to its material slot, -1 when the texture has no slot this frame.
    private var materialIndexMap: IntArray = IntArray(65536) { -1 }
    /**
     * Per-slot index lists, each starting at 16384 ints and doubling when full. The arrays survive
     * across frames, and only their counts are reset.
     */
    private var tempIndicesPerMaterial: Array<IntArray> = Array(MAX_MATERIALS) { IntArray(16384) }
    private var tempIndexCountPerMaterial: IntArray = IntArray(MAX_MATERIALS)
    /**
     * Scratch arrays reused by endFrame to sort the material slots without allocating.
     */
    private val materialSortOrder = IntArray(MAX_MATERIALS)
    private val materialSortScratch = LongArray(MAX_MATERIALS)

    /**
     * Indices of translucent geometry, already offset to absolute vertex numbers, stored in
     * submission order.
     */
    private var orderedIndices = IntArray(65536)
    private var orderedIndexCount = 0
    /**
     * Parallel arrays for the translucent segments, one entry per material batch, covering
     * material id, start in orderedIndices, count, depth-write flag, sequence and depth key. All
     * of them grow together.
     */
    private var orderedSegMaterial = IntArray(1024)
    private var orderedSegStart = IntArray(1024)
    private var orderedSegCount = IntArray(1024)
    private var orderedSegDepthWrite = BooleanArray(1024)
    private var orderedSegSeq = IntArray(1024)
    private var orderedSegKey = IntArray(1024)
    private var orderedSegments = 0
    /**
     * The draw order of segments produced by endFrame's sort. orderedSortScratch holds the packed
     * sort keys.
     */
    private var orderedOrder = IntArray(1024)
    private var orderedSortScratch = LongArray(1024)
    /**
     * How many sorted segments drawTranslucent has already drawn. The entries from orderedCursor
     * up to orderedPacked are still pending.
     */
    private var orderedCursor = 0
    /**
     * The position in the uploaded index buffer where the translucent block begins. Segment starts
     * are relative to it.
     */
    private var orderedBase = 0
    /**
     * The number of segments that endFrame sorted and uploaded, which bounds what drawTranslucent
     * can draw.
     */
    private var orderedPacked = 0

    /**
     * Vertices appended this frame, which is also the base vertex number for the next model's
     * indices.
     */
    private var totalVertexCount: Int = 0
    private var totalIndexCount: Int = 0
    /**
     * The next free model slot, which also counts the slots used so far, up to MAX_MODELS.
     */
    private var currentModelIndex: Int = 0

    private var isInitialized = false
    private var isFrameActive = false

    /**
     * The clip-plane uniform, which only drawReflection sets and resets.
     */
    private var uClipPlaneLocation: Int = -1
    /**
     * A copy of endFrame's sorted slot order plus its texture callbacks. beginFrame clears
     * reflectionTextureCache, so drawReflection and drawShadowCasters do nothing until the next
     * endFrame.
     */
    private var reflectionMaterials: IntArray = IntArray(0)
    private var reflectionTextureCache: ((Int) -> Int)? = null
    private var reflectionCombineModeOf: ((Int) -> Int)? = null
    /**
     * The Y-flipped view-projection from setViewProjection. endFrame draws nothing while it is
     * null.
     */
    private var vpMatrix: FloatArray? = null

    /**
     * Counters for the current frame, reset by beginFrame and added into the cumulative totals at
     * the end of endFrame.
     */
    private var drawCallsThisBatch: Int = 0
    private var trianglesThisBatch: Int = 0
    private var stateChangesThisBatch: Int = 0
    private var modelsThisBatch: Int = 0
    private var cachedModelsThisBatch: Int = 0

    /**
     * Totals since the last resetCumulativeStats. drawTranslucent adds to these directly.
     */
    private var drawCallsCumulative: Int = 0
    private var trianglesCumulative: Int = 0
    private var stateChangesCumulative: Int = 0
    private var modelsCumulative: Int = 0
    private var cachedModelsCumulative: Int = 0

    /**
     * Durations in nanoseconds for the current frame, reset by beginFrame and converted to
     * milliseconds by getStats.
     */
    private var timeAddModels: Long = 0
    private var timeEndFrame: Long = 0
    private var timeUpload: Long = 0
    private var timeRender: Long = 0
    private var frameStartTime: Long = 0

    private var timeBulkCopy: Long = 0
    private var timePatchModelIdx: Long = 0
    private var timeIndexCopy: Long = 0

    private val tempWorldPos = FloatArray(9)

    /**
     * An optional sun-shadow state. When present, its uniforms are uploaded with each endFrame and
     * shadow pass.
     */
    private var sunShadow: SunShadowState? = null

    /**
     * Point lights use 4 floats of position data and 3 floats of colour per light, and only the
     * first pointLightCount entries are uploaded.
     */
    private var pointLightCount: Int = 0
    private val pointLightPos = FloatArray(MAX_POINT_LIGHTS * 4)
    private val pointLightColor = FloatArray(MAX_POINT_LIGHTS * 3)

    /**
     * Diagnostics are on only when the render.transdiag system property is set, and then print on
     * one call in 200. There are separate tick counters for endFrame and drawTranslucent.
     */
    private val ORDERED_DIAG = System.getProperty("render.transdiag") != null
    private var orderedDiagTick = 0
    private var ofbDiagTick = 0

    companion object {
        /**
         * This is read from render.maxlights, falls back to 128 when the property is missing or
         * not an integer, and is clamped to the range 1 to 256. For example, 1000 becomes 256. The
         * value is also substituted into the vertex shader source.
         */
        @JvmStatic
        val MAX_POINT_LIGHTS: Int = (System.getProperty("render.maxlights")?.toIntOrNull() ?: 128).coerceIn(1, 256)

        /**
         * Culling is on unless render.cullface equals "false", ignoring case.
         */
        @JvmStatic
        val CULL_FACE: Boolean = !(System.getProperty("render.cullface")?.equals("false", ignoreCase = true) ?: false)

        @JvmStatic
        val CULL_MODE: Int = GL_BACK

        /**
         * The front face is clockwise only when render.cullwind is exactly "cw", compared
         * case-sensitively, and counter-clockwise otherwise.
         */
        @JvmStatic
        val CULL_WIND: Int =
            if (System.getProperty("render.cullwind") == "cw") GL_CW else GL_CCW

        /**
         * Per-texture alpha is allowed unless render.texalpha equals "false", ignoring case.
         */
        @JvmStatic
        val TEX_ALPHA: Boolean = !(System.getProperty("render.texalpha")?.equals("false", ignoreCase = true) ?: false)

        /**
         * endFrame uses this as uAlphaThreshold when alphaDiscard is true, and uses -1 otherwise.
         */
        const val ALPHA_CUTOFF: Float = 0f

        /**
         * MAX_MODELS must agree with the matrixBuffer layout, the 40960-byte uniform buffer and
         * the value substituted into the shader. BYTES_PER_VERTEX must match the attribute offsets
         * set in setupOptimizedVertexFormat.
         */
        private const val MAX_MODELS = 512
        private const val INITIAL_VERTEX_CAPACITY = 500000
        private const val INITIAL_INDEX_CAPACITY = 1000000
        private const val MAX_MATERIALS = 256

        const val BYTES_PER_VERTEX = 40
    }

    /**
     * A snapshot of statistics. Draw calls, triangles, state changes and model counts are
     * cumulative, while materials, byte sizes and timings describe the latest frame.
     */
    data class FrameStats(
        val drawCalls: Int,
        val triangles: Int,
        val stateChanges: Int,
        val models: Int,
        val cachedModels: Int,
        val uniqueMaterials: Int,
        val vertexBytes: Int,
        val indexBytes: Int,
        val timeAddModelsMs: Float = 0f,
        val timeUploadMs: Float = 0f,
        val timeRenderMs: Float = 0f,
        val timeTotalMs: Float = 0f,
        val timeBulkCopyMs: Float = 0f,
        val timePatchModelIdxMs: Float = 0f,
        val timeIndexCopyMs: Float = 0f,
    ) {
        /**
         * Converts bytes to binary megabytes, so 2,097,152 bytes reports as 2.0.
         */
        val vertexMB: Float get() = vertexBytes / (1024f * 1024f)
        val indexMB: Float get() = indexBytes / (1024f * 1024f)
        val totalMB: Float get() = vertexMB + indexMB
        /**
         * The fraction of beginModel calls that were matched by addCachedModel calls, or 0 when no
         * models were counted. For example, 6 cached out of 8 gives 0.75.
         */
        val cacheHitRate: Float get() = if (models > 0) cachedModels.toFloat() / models else 0f
    }

    /**
     * Runs only once until destroy, because later calls return at the first check. It builds the
     * shader and caches its uniform locations, then creates the VAO, VBO and IBO, the uniform
     * buffer and the native staging buffers.
     */
    fun initialize() {
        if (isInitialized) return

        shader = createOptimizedShader()

        shader!!.bind()

        // Locations are looked up once here so that the per-frame code only issues uniform writes.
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
        uSunBrightnessLocation = shader!!.getUniformLocation("uSunBrightness")
        uSunColorLocation = shader!!.getUniformLocation("uSunColor")
        uPointLightCountLocation = shader!!.getUniformLocation("uPointLightCount")
        // The point-light uniforms are arrays, so they use the array lookup.
        uPointLightPosLocation = shader!!.getArrayUniformLocation("uPointLightPos")
        uPointLightColorLocation = shader!!.getArrayUniformLocation("uPointLightColor")
        uContrastPosLocation = shader!!.getUniformLocation("uContrastPos")
        uContrastNegLocation = shader!!.getUniformLocation("uContrastNeg")
        uViewMatrixLocation = shader!!.getUniformLocation("uViewMatrix")
        uFogColorLocation = shader!!.getUniformLocation("uFogColor")
        uFogStartLocation = shader!!.getUniformLocation("uFogStart")
        uFogEndLocation = shader!!.getUniformLocation("uFogEnd")
        uFogEnabledLocation = shader!!.getUniformLocation("uFogEnabled")

        shader!!.unbind()

        // Both buffers use STREAM usage because their whole contents are replaced every endFrame.
        vao = VertexArray()
        vbo = VertexBuffer(VertexBuffer.BufferUsage.STREAM)
        ibo = IndexBuffer(IndexBuffer.BufferUsage.STREAM, IndexBuffer.IndexType.UNSIGNED_INT)

        // The VBO must be bound while the attribute pointers are set, so that they refer to it.
        // Binding the IBO while the VAO is bound records it in the VAO, so later vao.bind calls
        // restore it.
        vao!!.bind()
        vbo!!.bind()
        setupOptimizedVertexFormat(vao!!)
        ibo!!.bind()
        vao!!.unbind()

        // Allocates the storage for the ModelMatrices block, which endFrame attaches to binding
        // point 0.
        matrixUbo = GL33.glGenBuffers()
        GL33.glBindBuffer(GL_UNIFORM_BUFFER, matrixUbo)
        // 40960 bytes equals MAX_MODELS × 20 floats × 4 bytes, which is all of matrixBuffer.
        GL33.glBufferData(GL_UNIFORM_BUFFER, 40960L, GL33.GL_STREAM_DRAW)
        GL33.glBindBuffer(GL_UNIFORM_BUFFER, 0)

        // The address is taken once, right after allocation, for addCachedModel's in-place writes.
        vertexBuffer = MemoryUtil.memAlloc(INITIAL_VERTEX_CAPACITY * BYTES_PER_VERTEX)
        vertexBufferAddress = MemoryUtil.memAddress(vertexBuffer!!)

        indexBuffer = MemoryUtil.memAllocInt(INITIAL_INDEX_CAPACITY)

        // Holds 20 floats per model: 16 for the matrix and 4 for the light indices.
        matrixBuffer = MemoryUtil.memAllocFloat(MAX_MODELS * 20)

        isInitialized = true
    }

    /**
     * Loads both shader sources, filling the vertex shader's placeholders so its array sizes match
     * MAX_POINT_LIGHTS and MAX_MODELS.
     */
    private fun createOptimizedShader(): ShaderProgram {
        val vertexSource = ShaderResources.loadText("/shaders/optimized.vert")
            .replace("@@MAX_POINT_LIGHTS@@", MAX_POINT_LIGHTS.toString())
            .replace("@@MAX_MODELS@@", MAX_MODELS.toString())

        return ShaderProgram.createFromSource(
            vertexSource,
            ShaderResources.loadText("/shaders/optimized.frag"),
        )
    }

    /**
     * Describes the 40-byte vertex on whatever VAO and VBO are currently bound. The attribute
     * numbers 0 to 4 must match the shader's inputs.
     */
    private fun setupOptimizedVertexFormat(vao: VertexArray) {
        val stride = 40

        // Attribute 0 is the position at bytes 0 to 11, and attribute 1 is the normal at bytes 12
        // to 23.
        GLWrapper.vertexAttribPointer(0, 3, GL_FLOAT, false, stride, 0)
        GLWrapper.enableVertexAttribArray(0)

        GLWrapper.vertexAttribPointer(1, 3, GL_FLOAT, false, stride, 12)
        GLWrapper.enableVertexAttribArray(1)

        // Attribute 2 is the texture coordinate at bytes 24 to 31.
        GLWrapper.vertexAttribPointer(2, 2, GL_FLOAT, false, stride, 24)
        GLWrapper.enableVertexAttribArray(2)

        // The four colour bytes at offset 32 are normalized, so a byte of 255 reaches the shader
        // as 1.0.
        GLWrapper.vertexAttribPointer(3, 4, GL_UNSIGNED_BYTE, true, stride, 32)
        GLWrapper.enableVertexAttribArray(3)

        // Attribute 4 is a single float holding the model slot, which addCachedModel rewrites per
        // model.
        GLWrapper.vertexAttribPointer(4, 1, GL_FLOAT, false, stride, 36)
        GLWrapper.enableVertexAttribArray(4)
    }

    /**
     * Clears only the cumulative totals. The per-frame counters are reset by beginFrame.
     */
    fun resetCumulativeStats() {
        drawCallsCumulative = 0
        trianglesCumulative = 0
        stateChangesCumulative = 0
        modelsCumulative = 0
        cachedModelsCumulative = 0
    }

    fun getSunShadow(): SunShadowState? = sunShadow

    fun setSunShadow(sunShadow: SunShadowState?) {
        this.sunShadow = sunShadow
    }

    /**
     * Redraws the opaque ranges from the last endFrame with the light's view-projection, reusing
     * the vertex and index data already on the GPU. It does nothing unless endFrame has run since
     * beginFrame and a view-projection is set.
     */
    fun drawShadowCasters(lightViewProjection: FloatArray) {
        val sh = shader ?: return
        val textureCache = reflectionTextureCache ?: return
        val combineModeOf = reflectionCombineModeOf ?: return
        val vp = vpMatrix ?: return
        sh.bind()

        // sunShadow receives the bound shader before the pass, and its uniforms are uploaded again
        // afterwards.
        sunShadow?.suspend(sh)

        // Culling is turned off and not turned back on here. endFrame, drawReflection and
        // drawTranslucent each set culling again themselves.
        GLWrapper.disable(GL_CULL_FACE)

        GL33.glUniformMatrix4fv(uViewProjectionLocation, false, lightViewProjection)
        // Binding point 0 is the one endFrame attached to the ModelMatrices block, so the same
        // per-model matrices apply.
        GL33.glBindBufferBase(GL_UNIFORM_BUFFER, 0, matrixUbo)

        vao!!.bind()
        ibo!!.bind()
        // Starting at -1 forces the first material with any handle of 0 or more to set the texture
        // uniforms.
        var lastTextureHandle = -1
        // This follows endFrame's sorted order, so slots that share a texture are next to each
        // other and skip redundant binds.
        for (materialIdx in reflectionMaterials) {
            val indexCount = materialIndexCounts[materialIdx]
            if (indexCount == 0) continue

            val textureId = materialTextureIds[materialIdx]
            // A negative texture id means untextured. A cache result of 0 or less also turns
            // texturing off for that slot.
            val textureHandle = if (textureId >= 0) textureCache(textureId) else 0

            if (textureHandle != lastTextureHandle) {
                if (textureHandle > 0) {
                    GLWrapper.activeTexture(GL13.GL_TEXTURE0)
                    GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, textureHandle)
                    sh.setUniform(uTextureEnabledLocation, 1)
                    sh.setUniform(uCombineModeLocation, combineModeOf(textureId))
                    sh.setUniform(uTexAlphaLocation, if (TEX_ALPHA && texHasAlpha(textureId)) 1 else 0)
                    setTextureSpeedUniform(sh, textureId)
                } else {
                    sh.setUniform(uTextureEnabledLocation, 0)
                }
                lastTextureHandle = textureHandle
            }

            // The offset is in bytes at 4 per unsigned int, so a start of 1200 indices becomes
            // offset 4800.
            GLWrapper.drawElements(
                GL_TRIANGLES,
                indexCount,
                GL_UNSIGNED_INT,
                materialStartIndices[materialIdx] * 4L,
            )
        }
        vao!!.unbind()
        // Restores the camera view-projection so later draws with this program see the main view
        // again.
        setViewProjectionUniform(sh, vp)
        sunShadow?.upload(sh)
        sh.unbind()
    }

    /**
     * Draws the opaque ranges from the last endFrame through a mirrored view-projection, clipped
     * by clipPlane, which must hold at least 4 floats. It has the same preconditions as
     * drawShadowCasters.
     */
    fun drawReflection(mirroredViewProjection: FloatArray, clipPlane: FloatArray) {
        val sh = shader ?: return
        val textureCache = reflectionTextureCache ?: return
        val combineModeOf = reflectionCombineModeOf ?: return
        val vp = vpMatrix ?: return
        sh.bind()

        // The LEQUAL depth test matches the state used in endFrame.
        GLWrapper.enable(GL_DEPTH_TEST)
        GLWrapper.depthFunc(GL11.GL_LEQUAL)

        // The mirrored projection flips winding, so the front face is swapped.
        if (CULL_FACE) {
            GLWrapper.enable(GL_CULL_FACE)
            GLWrapper.cullFace(CULL_MODE)
            // With CULL_WIND set to counter-clockwise, the reflection treats clockwise faces as
            // front faces, and the other way round.
            GLWrapper.frontFace(if (CULL_WIND == GL_CW) GL_CCW else GL_CW)
        }

        GL33.glUniformMatrix4fv(uViewProjectionLocation, false, mirroredViewProjection)
        GL33.glUniform4f(uClipPlaneLocation, clipPlane[0], clipPlane[1], clipPlane[2], clipPlane[3])
        // Binds the per-model matrices for this pass in the same way endFrame does.
        GL33.glBindBufferBase(GL_UNIFORM_BUFFER, 0, matrixUbo)

        vao!!.bind()
        ibo!!.bind()

        var lastTextureHandle = -1
        for (materialIdx in reflectionMaterials) {
            val indexCount = materialIndexCounts[materialIdx]
            if (indexCount == 0) continue

            val textureId = materialTextureIds[materialIdx]
            val textureHandle = if (textureId >= 0) textureCache(textureId) else 0

            if (textureHandle != lastTextureHandle) {
                if (textureHandle > 0) {
                    GLWrapper.activeTexture(GL13.GL_TEXTURE0)
                    GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, textureHandle)
                    sh.setUniform(uTextureEnabledLocation, 1)
                    sh.setUniform(uCombineModeLocation, combineModeOf(textureId))
                    sh.setUniform(uTexAlphaLocation, if (TEX_ALPHA && texHasAlpha(textureId)) 1 else 0)
                    setTextureSpeedUniform(sh, textureId)
                } else {
                    sh.setUniform(uTextureEnabledLocation, 0)
                }
                lastTextureHandle = textureHandle
            }

            GLWrapper.drawElements(
                GL_TRIANGLES,
                indexCount,
                GL_UNSIGNED_INT,
                materialStartIndices[materialIdx] * 4L,
            )
        }

        vao!!.unbind()

        // After the pass, the camera view-projection is restored, the clip plane is set to zeros
        // and the configured front face is put back.
        setViewProjectionUniform(sh, vp)
        GL33.glUniform4f(uClipPlaneLocation, 0f, 0f, 0f, 0f)
        GLWrapper.frontFace(CULL_WIND)
        sh.unbind()
    }

    /**
     * Starts a frame. It fails if initialize has not run or if the previous frame was never ended,
     * and it rewinds every staging buffer and count.
     */
    fun beginFrame() {
        check(isInitialized) { "OptimizedFrameBatcher not initialized" }
        check(!isFrameActive) { "Frame already active" }

        frameStartTime = System.nanoTime()

        // Clearing this keeps drawReflection and drawShadowCasters from drawing ranges left over
        // from the last frame until endFrame runs again.
        reflectionTextureCache = null

        // clear only resets position and limit. The memory is overwritten as the new frame is
        // written.
        vertexBuffer!!.clear()
        indexBuffer!!.clear()
        matrixBuffer!!.clear()

        // Only the map entries used last frame are reset, which avoids rewriting all 65536 of
        // them. Texture id -1 sits in entry 0, and ids outside the map were never stored.
        for (i in 0 until activeMaterialCount) {
            val mapSlot = materialTextureIds[i] + 1
            if (mapSlot >= 0 && mapSlot < materialIndexMap.size) materialIndexMap[mapSlot] = -1
            tempIndexCountPerMaterial[i] = 0
        }
        activeMaterialCount = 0
        // With orderedPacked and orderedCursor at 0, pendingTranslucent reports nothing until the
        // next endFrame.
        orderedIndexCount = 0
        orderedSegments = 0
        orderedPacked = 0
        orderedCursor = 0
        totalVertexCount = 0
        totalIndexCount = 0
        currentModelIndex = 0

        drawCallsThisBatch = 0
        trianglesThisBatch = 0
        stateChangesThisBatch = 0
        modelsThisBatch = 0
        cachedModelsThisBatch = 0

        timeAddModels = 0
        timeEndFrame = 0
        timeUpload = 0
        timeRender = 0
        timeBulkCopy = 0
        timePatchModelIdx = 0
        timeIndexCopy = 0

        isFrameActive = true
    }

    /**
     * Stores a copy, so the caller may reuse its array. Elements 1, 5, 9 and 13 form the second
     * row of the column-major matrix, so negating them flips clip-space Y. For example, vp[5] = 2
     * is stored as -2.
     */
    fun setViewProjection(vp: FloatArray) {
        val flipped = vp.copyOf()
        flipped[1] = -flipped[1]
        flipped[5] = -flipped[5]
        flipped[9] = -flipped[9]
        flipped[13] = -flipped[13]
        vpMatrix = flipped
    }

    /**
     * Copies the view matrix and unpacks the fog colour for upload at the next endFrame. The copy
     * is reallocated when none exists yet, when the sizes differ, or when the caller passes the
     * stored array itself.
     */
    fun setFog(view: FloatArray, enabled: Boolean, colorRgb: Int, start: Float, end: Float) {
        val v = viewMatrix
        if (v == null || v === view || v.size != view.size) viewMatrix = FloatArray(view.size)
        view.copyInto(viewMatrix!!, 0, 0, view.size)
        fogOn = enabled
        // For example, colorRgb 0x336699 gives R 51/255 = 0.2, G 102/255 = 0.4 and B 153/255 =
        // 0.6. Bits above 23 are ignored.
        fogR = ((colorRgb shr 16) and 0xFF) / 255f
        fogG = ((colorRgb shr 8) and 0xFF) / 255f
        fogB = (colorRgb and 0xFF) / 255f
        fogStart = start
        fogEnd = end
    }

    /**
     * The predicate is evaluated each time a texture is bound in any of the draw passes.
     */
    fun setTextureAlphaPredicate(p: (Int) -> Boolean) {
        texHasAlpha = p
    }

    /**
     * The lookup is called per texture bind and gives the packed value that setTextureSpeedUniform
     * decodes.
     */
    fun setTextureScrollLookup(packedSpeedOf: (Int) -> Int) {
        textureScrollOf = packedSpeedOf
    }

    /**
     * Takes effect at the next endFrame.
     */
    fun setTextureTime(seconds: Float) {
        textureTime = seconds
    }

    /**
     * Decodes one packed scroll value into the two components of uTextureSpeed.
     */
    private fun setTextureSpeedUniform(sh: ShaderProgram, textureId: Int) {
        val packed = textureScrollOf(textureId)
        sh.setUniform(uTextureSpeedLocation, TextureScroll.speedU(packed), TextureScroll.speedV(packed))
    }

    /**
     * Stores up to MAX_POINT_LIGHTS lights for the next endFrame. pos needs n × 4 floats and color
     * needs n × 3 floats.
     */
    fun setPointLights(count: Int, pos: FloatArray, color: FloatArray) {
        // For example, count 300 with a maximum of 128 copies 512 position floats and 384 colour
        // floats.
        val n = if (count > MAX_POINT_LIGHTS) MAX_POINT_LIGHTS else count
        pointLightCount = n
        if (n > 0) {
            System.arraycopy(pos, 0, pointLightPos, 0, n * 4)
            System.arraycopy(color, 0, pointLightColor, 0, n * 3)
        }
    }

    /**
     * Only stores the values. endFrame uploads them.
     */
    fun setLighting(
        sunDirX: Float, sunDirY: Float, sunDirZ: Float,
        brightness: Float,
        colorR: Float, colorG: Float, colorB: Float,
        contrastPositive: Float,
        contrastNegative: Float,
    ) {
        this.sunDirX = sunDirX
        this.sunDirY = sunDirY
        this.sunDirZ = sunDirZ
        this.sunBrightness = brightness
        this.sunColorR = colorR
        this.sunColorG = colorG
        this.sunColorB = colorB
        this.contrastPos = contrastPositive
        this.contrastNeg = contrastNegative
    }

    /**
     * Claims the next model slot and writes its matrix and light indices into matrixBuffer. It
     * returns -1 once all 512 slots are used, and the add methods reject -1. For model 3, the
     * matrix goes to floats 48 to 63 and the light indices to floats 8204 to 8207.
     */
    fun beginModel(modelMatrix: Matrix43, lightIdx: FloatArray? = null): Int {
        if (currentModelIndex >= MAX_MODELS) {
            return -1
        }

        val modelIdx = currentModelIndex
        val lb = matrixBuffer!!
        // Per-model light indices follow the 512 model matrices (512 * 16 floats).
        val lbBase = 8192 + modelIdx * 4
        // Without light indices, all four entries are -1.
        if (lightIdx != null) {
            lb.put(lbBase, lightIdx[0])
            lb.put(lbBase + 1, lightIdx[1])
            lb.put(lbBase + 2, lightIdx[2])
            lb.put(lbBase + 3, lightIdx[3])
        } else {
            lb.put(lbBase, -1f)
            lb.put(lbBase + 1, -1f)
            lb.put(lbBase + 2, -1f)
            lb.put(lbBase + 3, -1f)
        }

        // Each group of four floats is one column of a column-major 4x4 matrix. The 3x4 Matrix43
        // is padded with zeros and a final 1.
        matrixBuffer!!.put(modelIdx * 16 + 0, modelMatrix.xA)
        matrixBuffer!!.put(modelIdx * 16 + 1, modelMatrix.yA)
        matrixBuffer!!.put(modelIdx * 16 + 2, modelMatrix.zA)
        matrixBuffer!!.put(modelIdx * 16 + 3, 0f)

        matrixBuffer!!.put(modelIdx * 16 + 4, modelMatrix.xB)
        matrixBuffer!!.put(modelIdx * 16 + 5, modelMatrix.yB)
        matrixBuffer!!.put(modelIdx * 16 + 6, modelMatrix.zB)
        matrixBuffer!!.put(modelIdx * 16 + 7, 0f)

        matrixBuffer!!.put(modelIdx * 16 + 8, modelMatrix.xC)
        matrixBuffer!!.put(modelIdx * 16 + 9, modelMatrix.yC)
        matrixBuffer!!.put(modelIdx * 16 + 10, modelMatrix.zC)
        matrixBuffer!!.put(modelIdx * 16 + 11, 0f)

        // The D components go into the last column with w = 1, which is the translation column.
        matrixBuffer!!.put(modelIdx * 16 + 12, modelMatrix.xD)
        matrixBuffer!!.put(modelIdx * 16 + 13, modelMatrix.yD)
        matrixBuffer!!.put(modelIdx * 16 + 14, modelMatrix.zD)
        matrixBuffer!!.put(modelIdx * 16 + 15, 1f)

        currentModelIndex++
        modelsThisBatch++

        return modelIdx
    }

    /**
     * Appends a prebuilt model under the given model slot and returns its face count. It returns 0
     * without changing anything when no frame is active, the slot is out of range, the vertex
     * buffer lacks room, or the model's new opaque materials would not fit. Translucent models
     * become sorted segments, and opaque models join the per-material index lists.
     */
    fun addCachedModel(cachedModel: ModelCache.CachedModel, modelIndex: Int, translucent: Boolean = false, depthWrite: Boolean = true, seq: Int = 0, depthKey: Int = 0): Int {
        if (!isFrameActive) {
            return 0
        }

        if (modelIndex < 0 || modelIndex >= MAX_MODELS) {
            return 0
        }

        val vertexBuf = vertexBuffer!!
        val faceCount = cachedModel.faceCount
        val vertexCount = cachedModel.vertexCount

        // For example, 1000 vertices need 40,000 bytes of remaining space.
        val requiredBytes = vertexCount * BYTES_PER_VERTEX
        if (vertexBuf.remaining() < requiredBytes) {
            return 0
        }

        // Reject the model up front if its new materials would not fit in the remaining slots.
        if (!translucent) {
            var newMats = 0
            val mb = cachedModel.materialBatches
            val mbn = mb.size
            for (i in 0 until mbn) {
                // The distinct material ids that have no slot yet are counted, and ids beyond the
                // map always count as new. For batches with ids 5, 5 and 9, where 9 already has a
                // slot, newMats is 1.
                val slot = mb[i].materialId + 1
                if (slot >= materialIndexMap.size || materialIndexMap[slot] < 0) {
                    var dup = false
                    for (j in 0 until i) if (mb[j].materialId == mb[i].materialId) {
                        dup = true
                        break
                    }
                    if (!dup) newMats++
                }
            }
            // Rejecting the whole model here keeps it from being only partly added.
            if (activeMaterialCount + newMats > MAX_MATERIALS) return 0
        }

        // The model's indices are relative to its own first vertex, so each one is offset by this
        // frame position.
        val baseVertex = totalVertexCount

        val t0 = System.nanoTime()
        val bufferPos = vertexBuf.position()
        val words = cachedModel.vertexWords
        // The model supplies either 10 ints per vertex, which is 40 bytes, or a ByteBuffer, and
        // the two paths copy the same bytes.
        if (words != null) {
            // The order is copied explicitly because a ByteBuffer duplicate does not inherit it.
            // The duplicate lets the int view start at bufferPos without moving vertexBuf.
            val dup = vertexBuf.duplicate().order(vertexBuf.order())
            dup.position(bufferPos)
            dup.asIntBuffer().put(words, 0, vertexCount * 10)
            // The int view does not move vertexBuf, so its position is advanced by hand past the
            // model.
            vertexBuf.position(bufferPos + vertexCount * BYTES_PER_VERTEX)
        } else {
            val srcVertexData = cachedModel.vertexData
            srcVertexData.position(0)
            // The limit restricts the copy to this model's vertices, and clear afterwards resets
            // the source's position and limit.
            srcVertexData.limit(vertexCount * BYTES_PER_VERTEX)
            vertexBuf.put(srcVertexData)
            srcVertexData.clear()
        }
        timeBulkCopy += System.nanoTime() - t0

        // Overwrite the model-index attribute (byte offset 36) of every copied vertex.
        val t1 = System.nanoTime()
        // The attribute is read as a float, so the slot is written as float bits. For example,
        // slot 3 is written as the bits of 3.0f.
        val modelIdxBits = modelIndex.toFloat().toRawBits()
        // Starts at byte 36 of the model's first vertex and steps 40 bytes per vertex, writing
        // through the raw address.
        var addr = vertexBufferAddress + bufferPos + 36

        for (v in 0 until vertexCount) {
            MemoryUtil.memPutInt(addr, modelIdxBits)
            addr += BYTES_PER_VERTEX
        }
        timePatchModelIdx += System.nanoTime() - t1

        val t2 = System.nanoTime()
        // Each non-empty batch becomes one segment carrying its material, depth-write flag,
        // sequence and depth key, for endFrame to sort.
        if (translucent) {
            for (batch in cachedModel.materialBatches) {
                val cnt = batch.indexCount
                if (cnt == 0) continue
                // The array grows to the larger of double its size or what is needed. For example,
                // 65536 entries with 65000 used and 1000 more needed grows to 131072.
                if (orderedIndexCount + cnt > orderedIndices.size) {
                    orderedIndices = orderedIndices.copyOf(maxOf(orderedIndices.size * 2, orderedIndexCount + cnt))
                }
                // The segment arrays always grow together, so one index names the same segment in
                // each of them.
                if (orderedSegments == orderedSegMaterial.size) {
                    val g = orderedSegments * 2
                    orderedSegMaterial = orderedSegMaterial.copyOf(g)
                    orderedSegStart = orderedSegStart.copyOf(g)
                    orderedSegCount = orderedSegCount.copyOf(g)
                    orderedSegDepthWrite = orderedSegDepthWrite.copyOf(g)
                    orderedSegSeq = orderedSegSeq.copyOf(g)
                    orderedSegKey = orderedSegKey.copyOf(g)
                }
                val src = batch.indices
                val dst = orderedIndices
                val off = orderedIndexCount
                for (i in 0 until cnt) dst[off + i] = baseVertex + src[i]
                orderedSegMaterial[orderedSegments] = batch.materialId
                orderedSegStart[orderedSegments] = off
                orderedSegCount[orderedSegments] = cnt
                orderedSegDepthWrite[orderedSegments] = depthWrite
                orderedSegSeq[orderedSegments] = seq
                orderedSegKey[orderedSegments] = depthKey
                orderedSegments++
                orderedIndexCount += cnt
            }
            timeIndexCopy += System.nanoTime() - t2
            totalVertexCount += vertexCount
            totalIndexCount += vertexCount
            cachedModelsThisBatch++
            return faceCount
        }
        // Each batch is appended to the index list of the slot for its material id, and a slot is
        // created on first use.
        for (batch in cachedModel.materialBatches) {
            val textureId = batch.materialId
            val mapSlot = textureId + 1
            var matIdx = if (mapSlot < materialIndexMap.size) materialIndexMap[mapSlot] else -1

            // If every slot is taken the batch is skipped, although the earlier check normally
            // rejects the model first.
            if (matIdx < 0) {
                if (activeMaterialCount >= MAX_MATERIALS) {
                    continue
                }
                matIdx = activeMaterialCount++
                if (mapSlot < materialIndexMap.size) materialIndexMap[mapSlot] = matIdx
                materialTextureIds[matIdx] = textureId
                tempIndexCountPerMaterial[matIdx] = 0
            }

            var tempIdx = tempIndicesPerMaterial[matIdx]
            val currentCount = tempIndexCountPerMaterial[matIdx]

            val srcIndices = batch.indices
            val indexCount = batch.indexCount

            // The list grows to the larger of double its size or what is needed.
            if (currentCount + indexCount > tempIdx.size) {
                val newSize = maxOf(tempIdx.size * 2, currentCount + indexCount)
                tempIdx = tempIdx.copyOf(newSize)
                tempIndicesPerMaterial[matIdx] = tempIdx
            }

            // Base vertex 0 means the indices are already absolute, so a plain copy is enough.
            if (baseVertex == 0) {
                System.arraycopy(srcIndices, 0, tempIdx, currentCount, indexCount)
            } else {
                // The count is rounded down to a multiple of 4 for the unrolled loop, so 10
                // indices give 8 here and the remaining 2 are handled in the tail loop.
                val n4 = indexCount and 3.inv()
                var k = 0
                while (k < n4) {
                    tempIdx[currentCount + k] = baseVertex + srcIndices[k]
                    tempIdx[currentCount + k + 1] = baseVertex + srcIndices[k + 1]
                    tempIdx[currentCount + k + 2] = baseVertex + srcIndices[k + 2]
                    tempIdx[currentCount + k + 3] = baseVertex + srcIndices[k + 3]
                    k += 4
                }
                while (k < indexCount) {
                    tempIdx[currentCount + k] = baseVertex + srcIndices[k]; k++
                }
            }
            tempIndexCountPerMaterial[matIdx] = currentCount + indexCount
        }
        timeIndexCopy += System.nanoTime() - t2

        totalVertexCount += vertexCount
        totalIndexCount += vertexCount
        cachedModelsThisBatch++

        return faceCount
    }

    /**
     * Appends one triangle of 3 vertices with 3 sequential indices to the opaque list of its
     * material. It returns silently when no frame is active, the model slot is out of range, fewer
     * than 120 bytes remain, or no material slot is free.
     */
    fun addFaceOptimized(
        textureId: Int,
        modelIndex: Int,
        x0: Float, y0: Float, z0: Float,
        nx0: Float, ny0: Float, nz0: Float,
        u0: Float, v0: Float,
        r0: Byte, g0: Byte, b0: Byte, a0: Byte,
        x1: Float, y1: Float, z1: Float,
        nx1: Float, ny1: Float, nz1: Float,
        u1: Float, v1: Float,
        r1: Byte, g1: Byte, b1: Byte, a1: Byte,
        x2: Float, y2: Float, z2: Float,
        nx2: Float, ny2: Float, nz2: Float,
        u2: Float, v2: Float,
        r2: Byte, g2: Byte, b2: Byte, a2: Byte,
    ) {
        if (!isFrameActive) return
        if (modelIndex < 0 || modelIndex >= MAX_MODELS) return

        val buf = vertexBuffer!!
        if (buf.remaining() < BYTES_PER_VERTEX * 3) return

        val modelIdxF = modelIndex.toFloat()
        // Every negative id becomes -1, so all untextured faces share map entry 0.
        val matId = if (textureId < 0) -1 else textureId
        val mapSlot = matId + 1
        var matIdx = if (mapSlot < materialIndexMap.size) materialIndexMap[mapSlot] else -1

        if (matIdx < 0) {
            if (activeMaterialCount >= MAX_MATERIALS) return
            matIdx = activeMaterialCount++
            if (mapSlot < materialIndexMap.size) materialIndexMap[mapSlot] = matIdx
            materialTextureIds[matIdx] = matId
            tempIndexCountPerMaterial[matIdx] = 0
        }

        // This is the frame position of the triangle's first vertex, before the three vertices are
        // written.
        val baseVertex = totalVertexCount

        // The write order must follow the layout set in setupOptimizedVertexFormat: position at 0,
        // normal at 12, UV at 24, RGBA at 32 and model slot at 36.
        buf.putFloat(x0).putFloat(y0).putFloat(z0)
        buf.putFloat(nx0).putFloat(ny0).putFloat(nz0)
        buf.putFloat(u0).putFloat(v0)
        buf.put(r0).put(g0).put(b0).put(a0)
        buf.putFloat(modelIdxF)

        buf.putFloat(x1).putFloat(y1).putFloat(z1)
        buf.putFloat(nx1).putFloat(ny1).putFloat(nz1)
        buf.putFloat(u1).putFloat(v1)
        buf.put(r1).put(g1).put(b1).put(a1)
        buf.putFloat(modelIdxF)

        buf.putFloat(x2).putFloat(y2).putFloat(z2)
        buf.putFloat(nx2).putFloat(ny2).putFloat(nz2)
        buf.putFloat(u2).putFloat(v2)
        buf.put(r2).put(g2).put(b2).put(a2)
        buf.putFloat(modelIdxF)

        // The list grows in the same way as in addCachedModel.
        var tempIdx = tempIndicesPerMaterial[matIdx]
        var currentCount = tempIndexCountPerMaterial[matIdx]
        if (currentCount + 3 > tempIdx.size) {
            tempIdx = tempIdx.copyOf(maxOf(tempIdx.size * 2, currentCount + 3))
            tempIndicesPerMaterial[matIdx] = tempIdx
        }
        tempIdx[currentCount++] = baseVertex
        tempIdx[currentCount++] = baseVertex + 1
        tempIdx[currentCount++] = baseVertex + 2
        tempIndexCountPerMaterial[matIdx] = currentCount

        totalVertexCount += 3
        totalIndexCount += 3
    }

    /**
     * Ends the frame. It sizes and fills the index buffer with opaque slots in sorted order
     * followed by the translucent indices, sorts the translucent segments, uploads vertices,
     * indices and matrices, sets the uniforms, and draws each opaque slot. A frame with no indices
     * or no view-projection ends without drawing. Translucent segments are drawn later by
     * drawTranslucent.
     */
    fun endFrame(
        textureCache: (Int) -> Int,
        combineModeOf: (Int) -> Int = { 0 },
        needsBlendOf: (Int) -> Boolean = { false },
        alphaDiscard: Boolean = true,
    ) {
        check(isFrameActive) { "No active frame" }

        // Measures the time from beginFrame to here, which covers all the add calls.
        timeAddModels = System.nanoTime() - frameStartTime

        if (totalIndexCount == 0) {
            isFrameActive = false
            timeEndFrame = System.nanoTime() - frameStartTime
            return
        }

        if (vpMatrix == null) {
            isFrameActive = false
            timeEndFrame = System.nanoTime() - frameStartTime
            return
        }
        val sh = shader ?: return
        val vp = vpMatrix ?: return
        val uploadStart = System.nanoTime()

        // The flip sets the limit to the bytes written, so the upload sends only this frame's
        // vertices.
        vertexBuffer!!.flip()

        // This sums opaque and translucent indices. When the total exceeds capacity, the buffer is
        // reallocated to at least the total and at least double the old size.
        var totalIndices = orderedIndexCount
        for (i in 0 until activeMaterialCount) {
            totalIndices += tempIndexCountPerMaterial[i]
        }
        if (totalIndices > indexBuffer!!.capacity()) {
            MemoryUtil.memFree(indexBuffer!!)
            indexBuffer = MemoryUtil.memAllocInt(maxOf(totalIndices, indexBuffer!!.capacity() * 2))
        }
        indexBuffer!!.clear()

        // Untextured materials first, then ascending texture id; the slot sits in the low word.
        val sortOrder = materialSortOrder
        // For example, slot 0 with texture 7 gets high word 8 and slot 2 untextured gets high word
        // 0, so slot 2 sorts first. The xor with Long.MIN_VALUE makes the signed sort order the
        // keys as unsigned 64-bit values.
        val scratch = materialSortScratch
        for (i in 0 until activeMaterialCount) {
            val tid = materialTextureIds[i]
            val hi = if (tid < 0) 0L else (tid + 1L)
            scratch[i] = ((hi shl 32) or (i.toLong() and 0xFFFFFFFFL)) xor Long.MIN_VALUE
        }
        scratch.sort(0, activeMaterialCount)
        for (i in 0 until activeMaterialCount) {
            // The low 32 bits of each sorted key give back the slot number.
            sortOrder[i] = (scratch[i] and 0xFFFFFFFFL).toInt()
        }

        for (i in 0 until activeMaterialCount) {
            val matIdx = sortOrder[i]
            val indexCount = tempIndexCountPerMaterial[matIdx]
            if (indexCount == 0) continue
            // The start is the index position, not a byte offset. Empty slots are skipped and keep
            // their old values.
            materialStartIndices[matIdx] = indexBuffer!!.position()
            materialIndexCounts[matIdx] = indexCount
            val src = tempIndicesPerMaterial[matIdx]
            indexBuffer!!.put(src, 0, indexCount)
        }

        val ib = indexBuffer!!
        // For example, with 9000 opaque indices, a segment starting at 30 is drawn from byte
        // offset (9000 + 30) × 4 = 36120.
        orderedBase = ib.position()
        if (orderedIndexCount > 0) ib.put(orderedIndices, 0, orderedIndexCount)
        orderedPacked = orderedSegments
        orderedCursor = 0
        // Translucent segments are ordered by descending depth key, then sequence, then submission order.
        // The packed single-long sort is used when the sequence values fit beside the segment index.
        if (orderedSegments > 0) {
            val n = orderedSegments
            if (orderedOrder.size < n) {
                orderedOrder = IntArray(n * 2)
                orderedSortScratch = LongArray(n * 2)
            }
            val s = orderedSortScratch
            // idxBits is the bit length of n but at least 12, and the sequence gets the rest of a
            // 32-bit field. For n = 1000 this gives 12 index bits and 20 sequence bits, so any
            // sequence up to 1,048,575 fits.
            val idxBits = maxOf(12, 32 - Integer.numberOfLeadingZeros(n))
            val seqBits = 32 - idxBits
            val idxMask = (1L shl idxBits) - 1
            val seqMask = (1L shl seqBits) - 1
            var maxSeq = 0
            for (i in 0 until n) if (orderedSegSeq[i] > maxSeq) maxSeq = orderedSegSeq[i]
            if (maxSeq <= seqMask) {
                for (i in 0 until n) {
                    // Subtracting from Int.MAX_VALUE maps every key to 0 through 4294967295 in
                    // reverse order, so an ascending sort puts larger keys first. For example, key
                    // 500 gives 2147483147 and key 100 gives 2147483547.
                    val kHi = (2147483647L - orderedSegKey[i]) and 0xFFFFFFFFL
                    val seqNorm = orderedSegSeq[i].toLong() and seqMask
                    // Packs 32 key bits, then seqBits of sequence, then idxBits of index into 64
                    // bits. The xor makes the signed sort compare them as unsigned.
                    s[i] = ((kHi shl seqBits or seqNorm) shl idxBits or (i.toLong() and idxMask)) xor Long.MIN_VALUE
                }
                s.sort(0, n)
                for (i in 0 until n) orderedOrder[i] = (s[i] and idxMask).toInt()
            } else {
                // The fallback handles larger sequence values with a comparator that gives the
                // same ordering.
                val perm = (0 until n).sortedWith(compareBy({ 2147483647L - orderedSegKey[it] }, { orderedSegSeq[it] }, { it }))
                for (i in 0 until n) orderedOrder[i] = perm[i]
            }
        }
        // The flip sets the limit to the indices written, so the upload covers exactly the opaque
        // and translucent parts.
        ib.flip()

        vbo!!.upload(vertexBuffer!!)
        ibo!!.upload(ib)
        timeUpload = System.nanoTime() - uploadStart

        // The range covers all 8192 matrix floats plus the light floats of the used models. For
        // example, 10 models send 8232 floats.
        matrixBuffer!!.position(0)
        matrixBuffer!!.limit(8192 + currentModelIndex * 4)
        GL33.glBindBuffer(GL_UNIFORM_BUFFER, matrixUbo)
        // The full 40960-byte storage is re-specified before the partial upload.
        GL33.glBufferData(GL_UNIFORM_BUFFER, 40960L, GL33.GL_STREAM_DRAW)
        GL33.glBufferSubData(GL_UNIFORM_BUFFER, 0L, matrixBuffer!!)
        GL33.glBindBuffer(GL_UNIFORM_BUFFER, 0)

        val renderStart = System.nanoTime()

        sh.bind()

        GLWrapper.enable(GL_DEPTH_TEST)
        GLWrapper.depthFunc(GL_LEQUAL)

        if (CULL_FACE) {
            GLWrapper.enable(GL_CULL_FACE)
            GLWrapper.cullFace(CULL_MODE)
            GLWrapper.frontFace(CULL_WIND)
        } else {
            GLWrapper.disable(GL_CULL_FACE)
        }

        // The sampler reads unit 0, which is the only unit the draw passes bind.
        sh.setUniform(uTextureLocation, 0)

        sh.setUniform(uTextureTimeLocation, textureTime)

        // A float parsed from render.alphaprobe overrides the threshold on every frame.
        sh.setUniform(
            uAlphaThresholdLocation,
            System.getProperty("render.alphaprobe")?.toFloatOrNull() ?: if (alphaDiscard) ALPHA_CUTOFF else -1f,
        )

        setViewProjectionUniform(sh, vp)

        sh.setUniform(uSunDirectionLocation, sunDirX, sunDirY, sunDirZ)
        sh.setUniform(uSunBrightnessLocation, sunBrightness)
        sh.setUniform(uSunColorLocation, sunColorR, sunColorG, sunColorB)
        // Point-light uniforms are sent only when the shader exposes them. The arrays are skipped
        // when there are no lights.
        if (uPointLightCountLocation >= 0) GLWrapper.uniform1i(uPointLightCountLocation, pointLightCount)
        if (pointLightCount > 0) {
            if (uPointLightPosLocation >= 0) GLWrapper.uniform4fv(uPointLightPosLocation, pointLightPos, pointLightCount)
            if (uPointLightColorLocation >= 0) GLWrapper.uniform3fv(uPointLightColorLocation, pointLightColor, pointLightCount)
        }
        // These add their own uniforms to the same bound program.
        FilmLighting.upload(sh)
        ActorFill.upload(sh)
        sh.setUniform(uContrastPosLocation, contrastPos)
        sh.setUniform(uContrastNegLocation, contrastNeg)
        // The view matrix is sent only after setFog has supplied one.
        viewMatrix?.let { GL33.glUniformMatrix4fv(uViewMatrixLocation, false, it) }
        sh.setUniform(uFogEnabledLocation, if (fogOn) 1 else 0)
        sh.setUniform(uFogStartLocation, fogStart)
        sh.setUniform(uFogEndLocation, fogEnd)
        sh.setUniform(uFogColorLocation, fogR, fogG, fogB)
        sunShadow?.upload(sh)

        // The ModelMatrices block is attached to binding point 0, and then the matrix buffer is
        // bound there.
        val uboIndex = GL33.glGetUniformBlockIndex(sh.id, "ModelMatrices")
        if (uboIndex != GL_INVALID_INDEX) {
            GL33.glUniformBlockBinding(sh.id, uboIndex, 0)
        }
        GL33.glBindBufferBase(GL_UNIFORM_BUFFER, 0, matrixUbo)

        vao!!.bind()

        ibo!!.bind()

        var lastTextureId = -1

        // Runs only with render.transdiag and on ticks 100, 300, 500 and so on. It reads back GL
        // bindings and the first bytes of the GPU buffers and prints them to stderr alongside the
        // CPU copies.
        if (ORDERED_DIAG && ofbDiagTick++ % 200 == 100) {
            val cur = IntArray(1).also { GL33.glGetIntegerv(GL20.GL_CURRENT_PROGRAM, it) }[0]
            val curVao = IntArray(1).also { GL33.glGetIntegerv(GL30.GL_VERTEX_ARRAY_BINDING, it) }[0]
            val curIbo = IntArray(1).also { GL33.glGetIntegerv(GL15.GL_ELEMENT_ARRAY_BUFFER_BINDING, it) }[0]
            val curUbo = IntArray(1).also { GL33.glGetIntegerv(GL31.GL_UNIFORM_BUFFER_BINDING, it) }[0]
            val ubo0 = IntArray(1).also { GL33.glGetIntegeri_v(GL31.GL_UNIFORM_BUFFER_BINDING, 0, it) }[0]
            val a4En = IntArray(1).also { GL33.glGetVertexAttribiv(4, GL20.GL_VERTEX_ATTRIB_ARRAY_ENABLED, it) }[0]
            val a4Buf = IntArray(1).also { GL33.glGetVertexAttribiv(4, GL15.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING, it) }[0]
            val a0Buf = IntArray(1).also { GL33.glGetVertexAttribiv(0, GL15.GL_VERTEX_ATTRIB_ARRAY_BUFFER_BINDING, it) }[0]
            val mbRb = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder())
            GL33.glBindBuffer(GL31.GL_UNIFORM_BUFFER, matrixUbo)
            GL33.glGetBufferSubData(GL31.GL_UNIFORM_BUFFER, 0L, mbRb)
            GL33.glBindBuffer(GL31.GL_UNIFORM_BUFFER, 0)
            val m = FloatArray(16) { mbRb.getFloat(it * 4) }
            val mb = matrixBuffer!!
            val blockIdx = GL33.glGetUniformBlockIndex(sh.id, "ModelMatrices")
            val binding = IntArray(1).also { GL33.glGetActiveUniformBlockiv(sh.id, blockIdx, GL31.GL_UNIFORM_BLOCK_BINDING, it) }[0]
            val blockSize = IntArray(1).also { GL33.glGetActiveUniformBlockiv(sh.id, blockIdx, GL31.GL_UNIFORM_BLOCK_DATA_SIZE, it) }[0]
            val gpuIdx = ByteBuffer.allocateDirect(12).order(ByteOrder.nativeOrder())
            GL33.glGetBufferSubData(GL15.GL_ELEMENT_ARRAY_BUFFER, 0L, gpuIdx)
            val gpuVert = ByteBuffer.allocateDirect(40).order(ByteOrder.nativeOrder())
            GL33.glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo!!.id)
            GL33.glGetBufferSubData(GL15.GL_ARRAY_BUFFER, 0L, gpuVert)
            val ib = indexBuffer!!
            val cpuIdx = ib.get(0).toString() + "," + ib.get(1) + "," + ib.get(2)
            val vb = vertexBuffer!!
            val gpuIbBytes = IntArray(1).also { GL33.glGetBufferParameteriv(GL15.GL_ELEMENT_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE, it) }[0]
            val gpuVbBytes = IntArray(1).also { GL33.glGetBufferParameteriv(GL15.GL_ARRAY_BUFFER, GL15.GL_BUFFER_SIZE, it) }[0]
            System.err.println(
                "[OfbDiag2] gpuIdx=" + gpuIdx.getInt(0) + "," + gpuIdx.getInt(4) + "," + gpuIdx.getInt(8) +
                    " cpuIdx=" + cpuIdx + " ibLimit=" + ib.limit() + " ibPos=" + ib.position() +
                    " gpuIbBytes=" + gpuIbBytes + " gpuVbBytes=" + gpuVbBytes +
                    " gpuV0=(" + gpuVert.getFloat(0) + "," + gpuVert.getFloat(4) + "," + gpuVert.getFloat(8) + ")" +
                    " cpuV0=(" + vb.getFloat(0) + "," + vb.getFloat(4) + "," + vb.getFloat(8) + ")" + " vbLimit=" + vb.limit() +
                    " firstDraw[start=" + materialStartIndices[sortOrder[0]] + " count=" + materialIndexCounts[sortOrder[0]] + "]" +
                    " err=" + GL33.glGetError(),
            )
            System.err.println(
                "[OfbDiag] prog=" + sh.id + " current=" + cur + " vao=" + vao!!.id + " curVao=" + curVao +
                    " ibo=" + curIbo + " ubo=" + matrixUbo + " curUbo=" + curUbo + " ubo0=" + ubo0 +
                    " block=" + blockIdx + " binding=" + binding + " blockSize=" + blockSize +
                    " attr4[en=" + a4En + " buf=" + a4Buf + "] attr0buf=" + a0Buf + " vboId=" + vbo!!.id +
                    " m0(gpu)=" + (0..3).map { m[it] } + "|" + (12..15).map { m[it] } +
                    " m0(cpu)=" + (0..3).map { mb[it] } + "|" + (12..15).map { mb[it] } +
                    " models=" + currentModelIndex +
                    " verts=" + totalVertexCount + " idx=" + totalIndexCount + " err=" + GL33.glGetError(),
            )
        }

        // The reflection and shadow passes keep a copy of this order and the callbacks until the
        // next beginFrame.
        reflectionMaterials = sortOrder.copyOf(activeMaterialCount)
        reflectionTextureCache = textureCache
        reflectionCombineModeOf = combineModeOf

        for (i in 0 until activeMaterialCount) {
            val matIdx = sortOrder[i]
            val indexCount = materialIndexCounts[matIdx]
            if (indexCount == 0) continue

            val textureId = materialTextureIds[matIdx]
            val textureHandle = if (textureId >= 0) textureCache(textureId) else 0

            // The comparison uses texture handles, so consecutive slots that resolve to the same
            // handle share one bind. Each switch counts as a state change.
            if (textureHandle != lastTextureId) {
                if (textureHandle > 0) {
                    GLWrapper.activeTexture(GL13.GL_TEXTURE0)
                    GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, textureHandle)
                    sh.setUniform(uTextureEnabledLocation, 1)
                    sh.setUniform(uCombineModeLocation, if (textureId >= 0) combineModeOf(textureId) else 0)
                    sh.setUniform(uTexAlphaLocation, if (TEX_ALPHA && texHasAlpha(textureId)) 1 else 0)
                    setTextureSpeedUniform(sh, textureId)
                } else {
                    sh.setUniform(uTextureEnabledLocation, 0)
                }
                lastTextureId = textureHandle
                stateChangesThisBatch++
            }

            // The offset in bytes is the slot's start index × 4.
            GLWrapper.drawElements(
                GL_TRIANGLES,
                indexCount,
                GL_UNSIGNED_INT,
                materialStartIndices[matIdx] * 4L,
            )

            drawCallsThisBatch++
            trianglesThisBatch += indexCount / 3
        }

        vao!!.unbind()

        sh.unbind()

        timeRender = System.nanoTime() - renderStart
        timeEndFrame = System.nanoTime() - frameStartTime

        // This frame's counters are added to the totals once, here.
        drawCallsCumulative += drawCallsThisBatch
        trianglesCumulative += trianglesThisBatch
        stateChangesCumulative += stateChangesThisBatch
        modelsCumulative += modelsThisBatch
        cachedModelsCumulative += cachedModelsThisBatch

        // The frame ends, but the uploaded buffers and sorted translucent order remain in use for
        // drawTranslucent.
        isFrameActive = false
    }

    /**
     * The number of segments sorted by the last endFrame that drawTranslucent has not yet drawn.
     */
    fun pendingTranslucent(): Int = orderedPacked - orderedCursor

    // Draws queued translucent segments that come before (upToKey, upToSeq) and advances the cursor past them.
    fun drawTranslucent(
        textureCache: (Int) -> Int,
        combineModeOf: (Int) -> Int = { 0 },
        upToKey: Int = Int.MIN_VALUE,
        upToSeq: Int = Int.MAX_VALUE,
    ) {
        // Because the order is by descending key and then ascending sequence, the drawable
        // segments form a prefix. For example, with pending keys 900, 500 (seq 2), 500 (seq 4) and
        // 200, calling with upToKey 500 and upToSeq 4 draws the first two.
        val start = orderedCursor
        var end = start
        while (end < orderedPacked) {
            val i = orderedOrder[end]
            val k = orderedSegKey[i]
            if (k > upToKey || (k == upToKey && orderedSegSeq[i] < upToSeq)) end++
            else break
        }
        // Nothing qualifies, so no GL state is touched.
        if (end == start) return
        // The cursor moves before drawing, so the same segments are never drawn twice.
        orderedCursor = end
        val sh = shader ?: return
        val rt = System.nanoTime()
        sh.bind()
        // Colours are blended as source × alpha + destination × (1 − alpha).
        GLWrapper.enable(GL_BLEND)
        GLWrapper.blendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        GLWrapper.enable(GL_DEPTH_TEST)
        // The depth mask starts on and is switched per segment only when the flag changes.
        GLWrapper.depthMask(true)
        if (CULL_FACE) {
            GLWrapper.enable(GL_CULL_FACE)
            GLWrapper.cullFace(CULL_MODE)
            GLWrapper.frontFace(CULL_WIND)
        } else {
            GLWrapper.disable(GL_CULL_FACE)
        }
        // The same model matrices uploaded by endFrame are reused.
        GL33.glBindBufferBase(GL_UNIFORM_BUFFER, 0, matrixUbo)
        vao!!.bind()
        ibo!!.bind()
        // Unlike endFrame, the cache is keyed by material id. Starting at Int.MIN_VALUE forces the
        // first segment to set the texture uniforms.
        var lastTex = Int.MIN_VALUE
        var depthOn = true
        for (oi in start until end) {
            val s = orderedOrder[oi]
            val dw = orderedSegDepthWrite[s]
            if (dw != depthOn) {
                GLWrapper.depthMask(dw)
                depthOn = dw
            }
            val tex = orderedSegMaterial[s]
            if (tex != lastTex) {
                // Untextured ids and handles of 0 or less turn texturing off.
                val tH = if (tex >= 0) textureCache(tex) else 0
                if (tH > 0) {
                    GLWrapper.activeTexture(GL13.GL_TEXTURE0)
                    GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, tH)
                    sh.setUniform(uTextureEnabledLocation, 1)
                    sh.setUniform(uCombineModeLocation, combineModeOf(tex))
                    sh.setUniform(uTexAlphaLocation, if (TEX_ALPHA && texHasAlpha(tex)) 1 else 0)
                    setTextureSpeedUniform(sh, tex)
                } else {
                    sh.setUniform(uTextureEnabledLocation, 0)
                }
                lastTex = tex
                // Counts go straight into the cumulative totals because endFrame has already added
                // its per-frame counts.
                stateChangesCumulative++
            }
            val cnt = orderedSegCount[s]
            // Segment starts are relative to orderedBase, so the byte offset is (orderedBase +
            // start) × 4.
            GLWrapper.drawElements(GL_TRIANGLES, cnt, GL_UNSIGNED_INT, (orderedBase + orderedSegStart[s]) * 4L)
            drawCallsCumulative++
            trianglesCumulative += cnt / 3
        }
        // The depth mask is set back on if the last segment turned it off.
        if (!depthOn) GLWrapper.depthMask(true)
        // Prints the first drawn segment and its first vertex on one call in 200 when diagnostics
        // are on.
        if (ORDERED_DIAG && orderedDiagTick++ % 200 == 100) {
            val seg0 = orderedOrder[start]
            val err = GL33.glGetError()
            val vb = vertexBuffer!!
            val v = orderedIndices[orderedSegStart[seg0]]
            val off = v * BYTES_PER_VERTEX
            // The vertex is decoded only when its 40 bytes lie within the buffer's capacity.
            val vDesc = if (off + BYTES_PER_VERTEX <= vb.capacity())
                "v0[pos=(" + vb.getFloat(off) + "," + vb.getFloat(off + 4) + "," + vb.getFloat(off + 8) + ")" +
                    " rgba=(" + (vb[off + 32].toInt() and 255) + "," + (vb[off + 33].toInt() and 255) + "," + (vb[off + 34].toInt() and 255) + "," + (vb[off + 35].toInt() and 255) + ")" +
                    " modelIdx=" + vb.getFloat(off + 36) + "] vbLimit=" + vb.limit() + " vbPos=" + vb.position()
            else "v0=out-of-range"
            System.err.println(
                "[OrderedDiag] segments=" + (end - start) + " orderedBase=" + orderedBase +
                    " totalIdx=" + totalIndexCount + " totalVerts=" + totalVertexCount +
                    " seg0[mat=" + orderedSegMaterial[seg0] + " start=" + orderedSegStart[seg0] + " count=" + orderedSegCount[seg0] + " key=" + orderedSegKey[seg0] + " idx0=" + orderedIndices[orderedSegStart[seg0]] + "]" +
                    " models=" + currentModelIndex + " glErr=" + err + " " + vDesc,
            )
        }
        vao!!.unbind()
        sh.unbind()
        // Adding to timeRender lets the frame's render time include translucent passes drawn after
        // endFrame.
        timeRender += System.nanoTime() - rt
    }

    /**
     * Uploads the first 16 floats of vp to uViewProjection on whichever program is bound, so
     * callers bind first.
     */
    private fun setViewProjectionUniform(shader: ShaderProgram, vp: FloatArray) {
        val v = FloatArray(16)
        for (i in 0 until 16) v[i] = vp[i]
        GL33.glUniformMatrix4fv(uViewProjectionLocation, false, v)
    }

    /**
     * True between beginFrame and endFrame.
     */
    fun isActive(): Boolean = isFrameActive

    /**
     * True only during an active frame that has at least one vertex.
     */
    fun hasPendingGeometry(): Boolean = isFrameActive && totalVertexCount > 0

    /**
     * vertexBytes is 40 per vertex, so 1000 vertices report 40000. indexBytes uses 4 bytes per
     * counted index.
     */
    fun getStats(): FrameStats = FrameStats(
        drawCalls = drawCallsCumulative,
        triangles = trianglesCumulative,
        stateChanges = stateChangesCumulative,
        models = modelsCumulative,
        cachedModels = cachedModelsCumulative,
        uniqueMaterials = activeMaterialCount,
        vertexBytes = totalVertexCount * BYTES_PER_VERTEX,
        indexBytes = totalIndexCount * Int.SIZE_BYTES,
        timeAddModelsMs = timeAddModels / 1_000_000f,
        timeUploadMs = timeUpload / 1_000_000f,
        timeRenderMs = timeRender / 1_000_000f,
        timeTotalMs = timeEndFrame / 1_000_000f,
        timeBulkCopyMs = timeBulkCopy / 1_000_000f,
        timePatchModelIdxMs = timePatchModelIdx / 1_000_000f,
        timeIndexCopyMs = timeIndexCopy / 1_000_000f,
    )

    /**
     * Releases the GL objects and native memory and clears isInitialized, so initialize can build
     * everything again.
     */
    fun destroy() {
        shader?.destroy()
        vao?.destroy()
        vbo?.destroy()
        ibo?.destroy()

        // The name 0 means no buffer, so the delete only runs for a buffer that was created.
        if (matrixUbo != 0) {
            GL33.glDeleteBuffers(matrixUbo)
            matrixUbo = 0
        }
        vertexBuffer?.let { MemoryUtil.memFree(it) }
        indexBuffer?.let { MemoryUtil.memFree(it) }
        matrixBuffer?.let { MemoryUtil.memFree(it) }

        shader = null
        vao = null
        vbo = null
        ibo = null
        vertexBuffer = null
        indexBuffer = null
        matrixBuffer = null
        isInitialized = false
    }
}
