package com.allabex.game.runetek5.graphics.modern.renderer

import com.allabex.game.runetek5.graphics.modern.core.IndexBuffer
import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.core.VertexArray
import com.allabex.game.runetek5.graphics.modern.core.VertexBuffer
import com.allabex.game.runetek5.graphics.modern.core.VertexFormats
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import org.joml.Matrix3f
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL11.GL_TEXTURE_2D
import org.lwjgl.opengl.GL11.GL_TRIANGLES
import org.lwjgl.opengl.GL11.GL_UNSIGNED_SHORT
import org.lwjgl.opengl.GL13.GL_TEXTURE0
import org.lwjgl.system.MemoryUtil

/**
 * Modern OpenGL renderer for 3D models.
 * Uses a VAO, dynamic vertex/index buffers and a shader program.
 */
class ModernModelRenderer {
    // OpenGL resources
    private var vao: VertexArray? = null
    /**
     * These stay null until initialize() runs. Later methods dereference them with !!, so they
     * throw if called before initialize() or after destroy().
     */
    private var vbo: VertexBuffer? = null
    private var ibo: IndexBuffer? = null
    private var shader: ShaderProgram? = null

    // Vertex data buffers (reused to avoid allocation)
    private var vertexData: ByteBuffer? = null
    private var indexData: ShortBuffer? = null

    // Matrices
    private val modelMatrix = Matrix4f()
    private val viewMatrix = Matrix4f()
    private val projectionMatrix = Matrix4f()
    private val modelViewMatrix = Matrix4f()
    private val modelViewProjectionMatrix = Matrix4f()
    private val normalMatrix = Matrix3f()

    // Lighting parameters
    private val sunDirection = Vector3f(0f, 1f, 0f)
    private val sunColor = Vector3f(1f, 1f, 1f)
    private var ambient = 0.3f
    private var contrast = 0.7f

    // Fog parameters
    private var fogEnabled = false
    private var fogStart = 100f
    private var fogEnd = 500f
    private val fogColor = floatArrayOf(0.7f, 0.8f, 0.9f, 1f)

    // Cached uniform locations
    private var uMVPLocation: Int = -1
    private var uMVLocation: Int = -1
    private var uNormalMatrixLocation: Int = -1
    private var uSunDirectionLocation: Int = -1
    private var uSunColorLocation: Int = -1
    private var uAmbientLocation: Int = -1
    private var uContrastLocation: Int = -1
    private var uFogStartLocation: Int = -1
    private var uFogEndLocation: Int = -1
    private var uFogEnabledLocation: Int = -1
    private var uFogColorLocation: Int = -1
    private var uTextureLocation: Int = -1
    private var uTextureEnabledLocation: Int = -1
    private var uAlphaThresholdLocation: Int = -1
    private var uPreLitColorsLocation: Int = -1

    // Pre-lit colors mode
    private var preLitColors: Boolean = false

    // State
    private var isInitialized = false
    /**
     * -1 never matches a real texture ID, so the first bindTexture after beginFrame always applies
     * its state.
     */
    private var currentTextureId = -1
    private var isShaderBound = false

    // Statistics
    private var drawCallsThisFrame = 0
    private var trianglesThisFrame = 0

    /**
     * Initialize the renderer.
     * Must be called after OpenGL context is created.
     */
    fun initialize() {
        // Repeated calls do nothing, so resources are created only once until destroy() runs.
        if (isInitialized) return

        // Load shader program
        shader = ShaderProgram.createFromResources(
            "/shaders/model.vert",
            "/shaders/model.frag"
        )

        // Create VAO and buffers
        vao = VertexArray()
        vbo = VertexBuffer(VertexBuffer.BufferUsage.DYNAMIC)
        ibo = IndexBuffer(IndexBuffer.BufferUsage.DYNAMIC, IndexBuffer.IndexType.UNSIGNED_SHORT)

        // Setup VAO vertex attributes using optimized format
        vao!!.bind()
        vbo!!.bind()
        VertexFormats.setupModelFormat(vao!!)
        ibo!!.bind()
        vao!!.unbind()

        // Allocate reusable buffers
        vertexData = MemoryUtil.memAlloc(DEFAULT_VERTEX_CAPACITY * BYTES_PER_VERTEX)
        indexData = MemoryUtil.memAllocShort(DEFAULT_INDEX_CAPACITY)

        // Cache uniform locations
        cacheUniformLocations()

        isInitialized = true
    }

    /**
     * Cache all uniform locations for fast access.
     */
    private fun cacheUniformLocations() {
        // With no shader, every location stays at -1.
        val s = shader ?: return
        s.bind()

        uMVPLocation = s.getUniformLocation("uModelViewProjection")
        uMVLocation = s.getUniformLocation("uModelView")
        uNormalMatrixLocation = s.getUniformLocation("uNormalMatrix")
        uSunDirectionLocation = s.getUniformLocation("uSunDirection")
        uSunColorLocation = s.getUniformLocation("uSunColor")
        uAmbientLocation = s.getUniformLocation("uAmbient")
        uContrastLocation = s.getUniformLocation("uContrast")
        uFogStartLocation = s.getUniformLocation("uFogStart")
        uFogEndLocation = s.getUniformLocation("uFogEnd")
        uFogEnabledLocation = s.getUniformLocation("uFogEnabled")
        uFogColorLocation = s.getUniformLocation("uFogColor")
        uTextureLocation = s.getUniformLocation("uTexture")
        uTextureEnabledLocation = s.getUniformLocation("uTextureEnabled")
        uAlphaThresholdLocation = s.getUniformLocation("uAlphaThreshold")
        uPreLitColorsLocation = s.getUniformLocation("uPreLitColors")

        // The shader is left unbound here. ensureReady() or beginFrame() binds it again before any
        // uniforms are set.
        s.unbind()
    }

    /**
     * Set the projection matrix.
     */
    fun setProjection(matrix: Matrix4f) {
        projectionMatrix.set(matrix)
    }

    /**
     * Set the view matrix.
     */
    fun setView(matrix: Matrix4f) {
        viewMatrix.set(matrix)
    }

    /**
     * Set the model matrix.
     */
    fun setModelMatrix(matrix: Matrix4f) {
        modelMatrix.set(matrix)
    }

    /**
     * Set lighting parameters.
     */
    fun setLighting(
        direction: Vector3f,
        color: Vector3f,
        ambientIntensity: Float,
        contrastIntensity: Float
    ) {
        sunDirection.set(direction).normalize()
        sunColor.set(color)
        ambient = ambientIntensity
        contrast = contrastIntensity
    }

    /**
     * Set fog parameters.
     */
    fun setFog(enabled: Boolean, start: Float, end: Float, r: Float, g: Float, b: Float) {
        fogEnabled = enabled
        fogStart = start
        fogEnd = end
        fogColor[0] = r
        fogColor[1] = g
        fogColor[2] = b
    }

    /**
     * Enable or disable pre-lit colors mode.
     * @param preLit True for pre-lit mode, false for shader-based lighting
     */
    fun setPreLitColors(preLit: Boolean) {
        preLitColors = preLit
    }

    /**
     * Ensure shader and uniforms are configured for drawing.
     * Can be called before beginFrame() to preload configuration.
     */
    fun ensureReady() {
        if (!isInitialized) return
        // isShaderBound is cleared only by endFrame(), so uniforms are uploaded once until the
        // next endFrame() rather than on every draw.
        if (!isShaderBound) {
            shader!!.bind()
            // Set all uniforms (lighting, fog, etc.)
            setLightingUniforms()
            setFogUniforms()
            shader!!.setUniform(uTextureLocation, 0)
            shader!!.setUniform(uTextureEnabledLocation, 0)
            shader!!.setUniform(uAlphaThresholdLocation, 0.0f)
            isShaderBound = true
        }
    }

    /**
     * Begin a new frame.
     * Call this once per frame before drawing.
     */
    fun beginFrame() {
        if (!isInitialized) {
            throw IllegalStateException("Renderer not initialized. Call initialize() first.")
        }

        drawCallsThisFrame = 0
        trianglesThisFrame = 0
        // This forces the next bindTexture to rebind and re-set uTextureEnabled, since the uniform
        // is reset to 0 just below.
        currentTextureId = -1

        shader!!.bind()
        // Set all uniforms
        setLightingUniforms()
        setFogUniforms()
        shader!!.setUniform(uTextureLocation, 0)
        shader!!.setUniform(uTextureEnabledLocation, 0)
        shader!!.setUniform(uAlphaThresholdLocation, 0.0f)
        isShaderBound = true
    }

    /**
     * End the current frame.
     * Call this once per frame after drawing.
     */
    fun endFrame() {
        shader?.unbind()
        isShaderBound = false
    }

    /**
     * Bind a texture for texturing.
     * @param textureId OpenGL texture ID; 0 or less disables texturing
     */
    fun bindTexture(textureId: Int) {
        // Calls with the same ID are skipped. Any ID of 0 or less disables texturing without
        // unbinding the texture unit.
        if (textureId != currentTextureId) {
            currentTextureId = textureId
            if (textureId > 0) {
                GLWrapper.activeTexture(GL_TEXTURE0)
                GLWrapper.bindTexture(GL_TEXTURE_2D, textureId)
                shader!!.setUniform(uTextureEnabledLocation, 1)
            } else {
                shader!!.setUniform(uTextureEnabledLocation, 0)
            }
        }
    }

    /**
     * Draw a model from raw vertex and index arrays.
     * This method takes interleaved vertex data and indices directly.
     *
     * @param vertices Interleaved vertex data buffer (position, normal, texcoords, color)
     * @param indices Index buffer
     * @param indexCount Number of indices to draw
     */
    fun drawIndexed(
        vertices: ByteBuffer,
        indices: ShortBuffer,
        indexCount: Int
    ) {
        // Returns before ensureReady(), so an empty draw leaves shader state untouched.
        if (indexCount == 0) return

        // Ensure uniforms are set before drawing
        ensureReady()

        // Compute derived matrices ONCE per draw, not per vertex!
        viewMatrix.mul(modelMatrix, modelViewMatrix)
        projectionMatrix.mul(modelViewMatrix, modelViewProjectionMatrix)
        modelViewMatrix.normal(normalMatrix)

        // Set matrix uniforms
        shader!!.setUniformMatrix4(uMVPLocation, modelViewProjectionMatrix)
        shader!!.setUniformMatrix4(uMVLocation, modelViewMatrix)
        // The normal matrix is set by name instead of through the cached uNormalMatrixLocation.
        shader!!.setUniform("uNormalMatrix", normalMatrix)

        // Set pre-lit colors mode
        shader!!.setUniform(uPreLitColorsLocation, if (preLitColors) 1 else 0)

        // Upload vertex data
        vbo!!.upload(vertices)
        // The index buffer is uploaded before the VAO is bound, so its contents are in place
        // before drawElements reads them.
        ibo!!.upload(indices)

        // Bind VAO and draw
        vao!!.bind()
        ibo!!.bind()

        GLWrapper.drawElements(
            GL_TRIANGLES,
            indexCount,
            GL_UNSIGNED_SHORT,
            0L
        )

        drawCallsThisFrame++
        trianglesThisFrame += indexCount / 3
    }

    /**
     * Draw a model from separate arrays (converts to interleaved format).
     *
     * @param positions Vertex positions (x, y, z) * vertexCount
     * @param normals Vertex normals (x, y, z) * vertexCount, or null
     * @param texCoords Texture coordinates (u, v) * vertexCount, or null
     * @param colors RGBA colors * vertexCount, or null for white
     * @param indices Index data
     * @param vertexCount Number of vertices
     * @param indexCount Number of indices to draw
     */
    fun drawWithSeparateArrays(
        positions: FloatArray,
        normals: FloatArray?,
        texCoords: FloatArray?,
        colors: ByteArray?,
        indices: ShortArray,
        vertexCount: Int,
        indexCount: Int
    ) {
        // Nothing is drawn when either count is 0, and the reusable buffers are left as they were.
        if (indexCount == 0 || vertexCount == 0) return

        // Ensure buffer capacities
        ensureVertexCapacity(vertexCount)
        ensureIndexCapacity(indexCount)

        val vb = vertexData!!
        val ib = indexData!!

        // Both buffers are reset to write from position 0. flip() later limits each to exactly the
        // bytes packed here.
        vb.clear()
        ib.clear()

        // Pack vertices into interleaved format
        for (i in 0 until vertexCount) {
            // Each vertex is 3+3+2 floats (32 bytes) plus 4 color bytes, which matches
            // BYTES_PER_VERTEX = 36.
            vb.putFloat(positions[i * 3])
            vb.putFloat(positions[i * 3 + 1])
            vb.putFloat(positions[i * 3 + 2])

            if (normals != null) {
                vb.putFloat(normals[i * 3])
                vb.putFloat(normals[i * 3 + 1])
                vb.putFloat(normals[i * 3 + 2])
            } else {
                // A missing normal defaults to straight up (0, 1, 0).
                vb.putFloat(0f)
                vb.putFloat(1f)
                vb.putFloat(0f)
            }

            if (texCoords != null) {
                vb.putFloat(texCoords[i * 2])
                vb.putFloat(texCoords[i * 2 + 1])
            } else {
                vb.putFloat(0f)
                vb.putFloat(0f)
            }

            if (colors != null) {
                vb.put(colors[i * 4])
                vb.put(colors[i * 4 + 1])
                vb.put(colors[i * 4 + 2])
                vb.put(colors[i * 4 + 3])
            } else {
                // A missing color defaults to opaque white.
                vb.put(0xFF.toByte())
                vb.put(0xFF.toByte())
                vb.put(0xFF.toByte())
                vb.put(0xFF.toByte())
            }
        }

        // Pack indices
        ib.put(indices, 0, indexCount)

        vb.flip()
        ib.flip()

        drawIndexed(vb, ib, indexCount)
    }

    /**
     * Get frame statistics.
     */
    fun getFrameStats(): FrameStats {
        return FrameStats(drawCallsThisFrame, trianglesThisFrame)
    }

    /**
     * Get the texture enabled uniform location.
     */
    fun getTextureEnabledUniformLocation(): Int = uTextureEnabledLocation

    /**
     * Get the shader program.
     */
    fun getShader(): ShaderProgram? = shader

    /**
     * Destroy all OpenGL resources.
     */
    fun destroy() {
        shader?.destroy()
        vao?.destroy()
        vbo?.destroy()
        ibo?.destroy()

        vertexData?.let { MemoryUtil.memFree(it) }
        indexData?.let { MemoryUtil.memFree(it) }

        shader = null
        vao = null
        vbo = null
        ibo = null
        vertexData = null
        indexData = null

        isInitialized = false
    }

    private fun setLightingUniforms() {
        val s = shader ?: return
        s.setUniform(uSunDirectionLocation, sunDirection.x, sunDirection.y, sunDirection.z)
        s.setUniform("uSunColor", sunColor)
        s.setUniform(uAmbientLocation, ambient)
        s.setUniform(uContrastLocation, contrast)
        s.setUniform(uPreLitColorsLocation, if (preLitColors) 1 else 0)
    }

    private fun setFogUniforms() {
        val s = shader ?: return
        s.setUniform(uFogEnabledLocation, if (fogEnabled) 1 else 0)
        s.setUniform(uFogStartLocation, fogStart)
        s.setUniform(uFogEndLocation, fogEnd)
        s.setUniform(uFogColorLocation, fogColor[0], fogColor[1], fogColor[2], fogColor[3])
    }

    private fun ensureVertexCapacity(vertexCount: Int) {
        // Plain Int multiplication, so a vertexCount above about 59 million wraps around.
        val requiredBytes = vertexCount * BYTES_PER_VERTEX
        val vb = vertexData
        if (vb == null || requiredBytes > vb.capacity()) {
            vb?.let { MemoryUtil.memFree(it) }
            // Grows with 50% headroom and never shrinks below the default capacity. For example,
            // 40000 vertices need 1,440,000 bytes, which becomes 2,160,000. The old buffer is
            // freed first, so its contents are lost, which is fine because callers repack it
            // anyway.
            val newCapacity = (requiredBytes * 1.5).toInt().coerceAtLeast(DEFAULT_VERTEX_CAPACITY * BYTES_PER_VERTEX)
            vertexData = MemoryUtil.memAlloc(newCapacity)
        }
    }

    private fun ensureIndexCapacity(indexCount: Int) {
        val ib = indexData
        if (ib == null || indexCount > ib.capacity()) {
            ib?.let { MemoryUtil.memFree(it) }
            // Uses the same 1.5x growth rule, with a floor of 65536 indices.
            val newCapacity = (indexCount * 1.5).toInt().coerceAtLeast(DEFAULT_INDEX_CAPACITY)
            indexData = MemoryUtil.memAllocShort(newCapacity)
        }
    }

    /**
     * Statistics for the current frame.
     */
    data class FrameStats(
        val drawCalls: Int,
        val triangles: Int
    )

    companion object {
        // Initial buffer capacities
        private const val DEFAULT_VERTEX_CAPACITY = 32768 // vertices
        private const val DEFAULT_INDEX_CAPACITY = 65536 // indices

        // Interleaved vertex size: position, normal, texcoords (floats) and RGBA color (bytes)
        const val BYTES_PER_VERTEX = 36
    }
}
