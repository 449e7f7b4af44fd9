/*
 * Collects vertices and triangles into a fixed pool of DrawBatch objects, one per texture and
 * material pair, and draws them sorted by texture. A frame runs begin, then any mix of setTexture,
 * setMaterial, setModelTransform and add calls, then end. flush can also run in between, either
 * directly or when the pool runs out. Lighting and fog values are only stored by their setters and
 * reach the shader in begin. Counters for draws, triangles and texture switches reset in each
 * begin.
 */
package com.allabex.game.runetek5.graphics.modern.batch

import com.allabex.game.runetek5.graphics.modern.core.ShaderProgram
import com.allabex.game.runetek5.graphics.modern.util.GLWrapper
import org.joml.Matrix3f
import org.joml.Matrix4f
import org.joml.Vector3f
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13

class BatchRenderer(
    private val shader: ShaderProgram,
    maxBatches: Int = 64
) {
    /**
     * Preallocated pool. nextBatchIndex is the next free slot, and activeBatches maps a packed
     * texture/material key to a slot in use.
     */
    private val batches = Array(maxBatches) { DrawBatch() }
    private val activeBatches = mutableMapOf<Long, DrawBatch>()
    private var nextBatchIndex = 0

    private var currentTextureId = -1
    private var currentMaterialId = 0
    /**
     * Cached result of the last lookup. It is cleared whenever texture or material changes, or on
     * flush, so the next add looks the batch up again.
     */
    private var currentBatch: DrawBatch? = null

    private val projectionMatrix = Matrix4f()
    private val viewMatrix = Matrix4f()
    private val modelViewMatrix = Matrix4f()
    private val modelViewProjectionMatrix = Matrix4f()
    private val normalMatrix = Matrix3f()

    private val sunDirection = Vector3f(0f, 1f, 0f)
    private val sunColor = Vector3f(1f, 1f, 1f)
    private var ambientIntensity = 0.3f
    private var contrastIntensity = 0.7f

    private var fogEnabled = false
    private var fogStart = 100f
    private var fogEnd = 500f
    private val fogColor = floatArrayOf(0.7f, 0.8f, 0.9f, 1f)

    private var mvpLocation = -1
    private var mvLocation = -1
    private var normalMatrixLocation = -1
    private var sunDirLocation = -1
    private var sunColorLocation = -1
    private var ambientLocation = -1
    private var contrastLocation = -1
    private var fogStartLocation = -1
    private var fogEndLocation = -1
    private var fogEnabledLocation = -1
    private var fogColorLocation = -1
    private var textureLocation = -1
    private var textureEnabledLocation = -1
    private var alphaThresholdLocation = -1

    private var drawCallCount = 0
    private var triangleCount = 0
    private var stateChangeCount = 0

    /**
     * Locations are read once, so the shader's uniform names must not change after construction.
     */
    init {
        cacheUniformLocations()
    }

    private fun cacheUniformLocations() {
        // The shader is bound while the locations are read and unbound afterwards, so no binding
        // is left behind by construction.
        shader.bind()

        mvpLocation = shader.getUniformLocation("uModelViewProjection")
        mvLocation = shader.getUniformLocation("uModelView")
        normalMatrixLocation = shader.getUniformLocation("uNormalMatrix")
        sunDirLocation = shader.getUniformLocation("uSunDirection")
        sunColorLocation = shader.getUniformLocation("uSunColor")
        ambientLocation = shader.getUniformLocation("uAmbient")
        contrastLocation = shader.getUniformLocation("uContrast")
        fogStartLocation = shader.getUniformLocation("uFogStart")
        fogEndLocation = shader.getUniformLocation("uFogEnd")
        fogEnabledLocation = shader.getUniformLocation("uFogEnabled")
        fogColorLocation = shader.getUniformLocation("uFogColor")
        textureLocation = shader.getUniformLocation("uTexture")
        textureEnabledLocation = shader.getUniformLocation("uTextureEnabled")
        alphaThresholdLocation = shader.getUniformLocation("uAlphaThreshold")

        shader.unbind()
    }

    fun begin(projection: Matrix4f, view: Matrix4f) {
        projectionMatrix.set(projection)
        viewMatrix.set(view)
        currentTextureId = -1
        currentMaterialId = 0
        currentBatch = null

        nextBatchIndex = 0
        activeBatches.clear()
        batches.forEach { it.clear() }

        drawCallCount = 0
        triangleCount = 0
        stateChangeCount = 0

        shader.bind()
        // Uploads whatever setLighting and setFog last stored. Calling those setters after begin
        // has no effect until the next begin.
        setLightingUniforms()
        setFogUniforms()
        // The sampler reads texture unit 0, which flush activates before binding.
        shader.setUniform(textureLocation, 0)
        shader.setUniform(alphaThresholdLocation, 0f)
    }

    fun setTexture(textureId: Int) {
        if (textureId != currentTextureId) {
            currentTextureId = textureId
            currentBatch = null
        }
    }

    fun setMaterial(materialId: Int) {
        if (materialId != currentMaterialId) {
            currentMaterialId = materialId
            currentBatch = null
        }
    }

    fun setLighting(
        direction: Vector3f,
        color: Vector3f = Vector3f(1f, 1f, 1f),
        ambient: Float = 0.3f,
        contrast: Float = 0.7f
    ) {
        // Normalised in place, so the length of the given direction does not matter.
        sunDirection.set(direction).normalize()
        sunColor.set(color)
        ambientIntensity = ambient
        contrastIntensity = contrast
    }

    fun setFog(enabled: Boolean, start: Float = 100f, end: Float = 500f, r: Float = 0.7f, g: Float = 0.8f, b: Float = 0.9f) {
        fogEnabled = enabled
        fogStart = start
        fogEnd = end
        fogColor[0] = r
        fogColor[1] = g
        fogColor[2] = b
    }

    private fun getOrCreateBatch(): DrawBatch {
        currentBatch?.let { return it }

        // Texture id in the high 32 bits, material id in the low 32 bits
        val key = (currentTextureId.toLong() shl 32) or currentMaterialId.toLong()

        val batch = activeBatches.getOrPut(key) {
            // When all slots are taken, the queued batches are drawn and the pool is reset, so the
            // new batch takes slot 0.
            if (nextBatchIndex >= batches.size) {
                flush()
            }
            // Configured only when first created for a key; later lookups with the same key reuse
            // it with its accumulated geometry.
            val newBatch = batches[nextBatchIndex++]
            newBatch.configure(currentTextureId, currentMaterialId)
            newBatch
        }

        currentBatch = batch
        return batch
    }

    fun addVertex(x: Float, y: Float, z: Float, nx: Float, ny: Float, nz: Float, u: Float, v: Float, r: Int, g: Int, b: Int, a: Int): Int {
        return getOrCreateBatch().addVertex(x, y, z, nx, ny, nz, u, v, r, g, b, a)
    }

    /**
     * Goes to the batch selected by the current texture and material, as addVertex does.
     */
    fun addTriangle(a: Int, b: Int, c: Int) {
        getOrCreateBatch().addTriangle(a, b, c)
    }

    fun addQuad(bl: Int, br: Int, tr: Int, tl: Int) {
        getOrCreateBatch().addQuad(bl, br, tr, tl)
    }

    fun flush() {
        // Sorting by texture puts batches that share a texture next to each other, so each texture
        // is bound once per flush. The material id does not affect the order.
        val sortedBatches = activeBatches.values
            .filter { !it.isEmpty() }
            .sortedBy { it.textureId }

        var lastTextureId: Int? = null

        for (batch in sortedBatches) {
            if (batch.textureId != lastTextureId) {
                lastTextureId = batch.textureId

                // Ids of 0 or below draw untextured; only positive ids are bound to unit 0.
                if (batch.textureId > 0) {
                    GLWrapper.activeTexture(GL13.GL_TEXTURE0)
                    GLWrapper.bindTexture(GL11.GL_TEXTURE_2D, batch.textureId)
                    shader.setUniform(textureEnabledLocation, 1)
                } else {
                    shader.setUniform(textureEnabledLocation, 0)
                }

                // Counts texture switches, not draws. Three batches using textures 4, 4, 7 give 2
                // state changes and 3 draw calls.
                stateChangeCount++
            }

            batch.upload()
            batch.render()

            drawCallCount++
            triangleCount += batch.indexCount / 3
        }

        activeBatches.clear()
        nextBatchIndex = 0
        currentBatch = null
        // currentTextureId and currentMaterialId survive a flush, so the next add rebuilds a batch
        // with the same state.
        batches.forEach { it.clear() }
    }

    /**
     * The uniforms are set at once on the bound shader, but geometry is drawn only at flush. Every
     * batch drawn in a flush therefore uses the transform that is current at that moment. It must
     * be called after begin, which binds the shader.
     */
    fun setModelTransform(modelMatrix: Matrix4f) {
        viewMatrix.mul(modelMatrix, modelViewMatrix)
        projectionMatrix.mul(modelViewMatrix, modelViewProjectionMatrix)
        // JOML's normal() gives the inverse transpose of the upper 3x3, so normals stay
        // perpendicular under non-uniform scale.
        modelViewMatrix.normal(normalMatrix)

        shader.setUniformMatrix4(mvpLocation, modelViewProjectionMatrix)
        shader.setUniformMatrix4(mvLocation, modelViewMatrix)
        shader.setUniform("uNormalMatrix", normalMatrix)
    }

    fun end() {
        flush()
        shader.unbind()
    }

    /**
     * Totals count from the last begin and include any flushes in between.
     */
    fun getStats(): RenderStats {
        return RenderStats(drawCallCount, triangleCount, stateChangeCount)
    }

    data class RenderStats(val drawCalls: Int, val triangles: Int, val stateChanges: Int)

    private fun setLightingUniforms() {
        shader.setUniform(sunDirLocation, sunDirection.x, sunDirection.y, sunDirection.z)
        shader.setUniform("uSunColor", sunColor)
        shader.setUniform(ambientLocation, ambientIntensity)
        shader.setUniform(contrastLocation, contrastIntensity)
    }

    private fun setFogUniforms() {
        shader.setUniform(fogEnabledLocation, if (fogEnabled) 1 else 0)
        shader.setUniform(fogStartLocation, fogStart)
        shader.setUniform(fogEndLocation, fogEnd)
        // The fourth fog component is never changed by setFog, so it stays at 1.
        shader.setUniform(fogColorLocation, fogColor[0], fogColor[1], fogColor[2], fogColor[3])
    }

    /**
     * Calls destroy on each pooled batch, whether or not it was used.
     */
    fun destroy() {
        batches.forEach { it.destroy() }
    }
}
