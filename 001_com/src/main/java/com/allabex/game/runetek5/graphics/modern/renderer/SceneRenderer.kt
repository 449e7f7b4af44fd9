/*
 * Drives one frame of scene drawing by owning a model sub-renderer, a ground sub-renderer, a
 * render state, a texture manager and a material adapter. initialize must run first, and most
 * methods quietly return until it has. In each frame, beginFrame stores the matrices, resets the
 * stats and the GL state, and pushes the cached lighting, fog and shadow settings to both
 * sub-renderers. The draw methods then resolve a material, bind a texture, forward the geometry
 * and add to the counters, and endFrame gathers the sub-renderers' own stats. The lighting, fog
 * and shadow setters cache their values so each later beginFrame sends them again.
 */
package com.allabex.game.runetek5.graphics.modern.renderer

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.graphics.modern.material.MaterialAdapter
import com.allabex.game.runetek5.graphics.modern.material.MaterialUniforms
import com.allabex.game.runetek5.graphics.modern.state.CullFace
import com.allabex.game.runetek5.graphics.modern.state.RenderState
import com.allabex.game.runetek5.graphics.modern.texture.TextureManager
import java.nio.ByteBuffer
import java.nio.ShortBuffer
import org.joml.Matrix4f
import org.joml.Vector3f

/**
 * Scene Renderer - Main rendering pipeline for 3D scene content.
 * 
 * Renders:
 * - Models (buildings, trees, rocks, etc.)
 * - Ground tiles (terrain)
 * 
 * Handles:
 * - Shadow mapping for ground tiles
 * - Fog settings
 * - Sun lighting
 */
class SceneRenderer(
    private val materialProvider: MaterialProvider? = null
) {
    // Sub-renderers
    private lateinit var modelRenderer: ModernModelRenderer
    private lateinit var groundRenderer: ModernGroundRenderer
    
    // Systems
    private lateinit var renderState: RenderState
    /**
     * Shared with materialAdapter, which gets this same instance in initialize, so textures the
     * adapter registers can be found by name in the draw methods.
     */
    private lateinit var textureManager: TextureManager
    /**
     * Turns a material id into MaterialUniforms; it is built from the optional provider,
     * textureManager and renderState.
     */
    private lateinit var materialAdapter: MaterialAdapter
    
    // Scene matrices
    private val projection = Matrix4f()
    private val view = Matrix4f()
    private val viewProjection = Matrix4f()
    /**
     * Kept so beginFrame can send the shadow projection to the ground renderer again in every
     * frame while shadowMapEnabled is set.
     */
    private val shadowMatrix = Matrix4f()
    
    // Lighting
    private val sunDirection = Vector3f(0.5f, 1.0f, 0.3f).normalize()
    /**
     * Together with the ambient and contrast fields below, this is the lighting cache that
     * beginFrame and setLighting send to both sub-renderers.
     */
    private val sunColor = Vector3f(1.0f, 1.0f, 1.0f)
    private var ambientStrength = 0.3f
    /**
     * Matches the default of setLighting's contrast parameter, so lighting set without a contrast
     * argument looks the same as the starting state.
     */
    private var lightingContrast = 0.7f
    
    // Fog
    private var fogEnabled = false
    /**
     * Fog is off until setFog enables it, so the start, end and colour defaults only take effect
     * after a call that turns fog on.
     */
    private var fogStart = 0.0f
    private var fogEnd = 1000.0f
    private val fogColor = Vector3f(0.7f, 0.8f, 0.9f)
    
    // State
    private var isInitialized = false
    /**
     * Set by the begin and end pass methods, and put back to NONE by beginFrame and endFrame.
     */
    private var currentPass: RenderPass = RenderPass.NONE
    
    // Statistics
    private var frameStats = FrameStats()
    
    // Draw command queues, cleared each frame
    private val opaqueQueue = mutableListOf<DrawCommand>()
    /**
     * Both queues are emptied in beginFrame.
     */
    private val transparentQueue = mutableListOf<DrawCommand>()
    
    // Current shadow map data
    private var shadowMapTexture = 0
    /**
     * Checked by beginFrame to decide whether the ground renderer gets the stored shadow settings
     * again.
     */
    private var shadowMapEnabled = false
    
    fun initialize() {
        // Returns early if already set up, so a second call does not replace the existing
        // sub-renderers and textures.
        if (isInitialized) return
        
        // Initialize systems
        renderState = RenderState()
        textureManager = TextureManager()
        // Must come after the two lines above, because the adapter takes the texture manager and
        // render state as constructor arguments.
        materialAdapter = MaterialAdapter(materialProvider, textureManager, renderState)
        
        // Initialize renderers
        modelRenderer = ModernModelRenderer()
        groundRenderer = ModernGroundRenderer()
        
        modelRenderer.initialize()
        groundRenderer.initialize()
        
        isInitialized = true
        println("[SceneRenderer] Initialized")
    }
    
    /**
     * Begin a new frame.
     */
    fun beginFrame(projection: Matrix4f, view: Matrix4f) {
        // Before initialize, the whole frame setup is skipped, including the stats reset.
        if (!isInitialized) return
        
        this.projection.set(projection)
        this.view.set(view)
        // The result is projection × view. JOML's mul multiplies on the right, so view is applied
        // to a point first and projection second.
        viewProjection.set(projection).mul(view)
        
        // Reset stats
        frameStats = FrameStats()
        
        // Clear queues
        opaqueQueue.clear()
        transparentQueue.clear()
        
        // Reset state
        renderState.reset()
        // After the reset, the frame starts with depth test and depth write on and back faces
        // culled, before any pass changes blending.
        renderState.setDepthTest(true)
        renderState.setDepthWrite(true)
        renderState.setCullFace(CullFace.BACK)
        
        // Begin renderers
        modelRenderer.beginFrame()
        modelRenderer.setProjection(projection)
        modelRenderer.setView(view)
        modelRenderer.setLighting(sunDirection, sunColor, ambientStrength, lightingContrast)
        modelRenderer.setFog(fogEnabled, fogStart, fogEnd, fogColor.x, fogColor.y, fogColor.z)
        
        groundRenderer.beginFrame()
        groundRenderer.setProjection(projection)
        groundRenderer.setView(view)
        groundRenderer.setLighting(sunDirection, sunColor, ambientStrength, lightingContrast)
        groundRenderer.setFog(fogEnabled, fogStart, fogEnd, fogColor.x, fogColor.y, fogColor.z)
        
        // Nothing about shadows is sent when the flag is off; only the enabled case is sent again
        // here.
        if (shadowMapEnabled) {
            groundRenderer.setShadowMapping(true, shadowMapTexture, shadowMatrix)
        }
        
        currentPass = RenderPass.NONE
    }
    
    /**
     * End the current frame.
     */
    fun endFrame() {
        if (!isInitialized) return
        
        // End renderers
        modelRenderer.endFrame()
        groundRenderer.endFrame()
        
        // Collect stats
        frameStats.modelStats = modelRenderer.getFrameStats()
        frameStats.groundStats = groundRenderer.getFrameStats()
        
        currentPass = RenderPass.NONE
    }
    
    /**
     * Set lighting parameters.
     */
    fun setLighting(direction: Vector3f, color: Vector3f, ambient: Float, contrast: Float = 0.7f) {
        // The direction is copied and then normalized, so the caller's vector is not changed. For
        // example, (0, 2, 0) is stored as (0, 1, 0).
        sunDirection.set(direction).normalize()
        sunColor.set(color)
        ambientStrength = ambient
        lightingContrast = contrast
        
        // Before initialize, the values are only cached; the first beginFrame sends them.
        if (isInitialized) {
            modelRenderer.setLighting(sunDirection, sunColor, ambientStrength, lightingContrast)
            groundRenderer.setLighting(sunDirection, sunColor, ambientStrength, lightingContrast)
        }
    }
    
    /**
     * Set fog parameters.
     */
    fun setFog(enabled: Boolean, start: Float, end: Float, r: Float, g: Float, b: Float) {
        fogEnabled = enabled
        fogStart = start
        fogEnd = end
        fogColor.set(r, g, b)
        
        if (isInitialized) {
            modelRenderer.setFog(enabled, start, end, r, g, b)
            groundRenderer.setFog(enabled, start, end, r, g, b)
        }
    }
    
    /**
     * Begin opaque geometry pass.
     */
    fun beginOpaque() {
        currentPass = RenderPass.OPAQUE
        // Lets renderState switch to its opaque settings; beginTransparent does the same for its
        // transparent settings.
        renderState.setOpaqueState()
    }
    
    /**
     * End opaque geometry pass.
     */
    fun endOpaque() {
        currentPass = RenderPass.NONE
    }
    
    /**
     * Begin transparent geometry pass.
     */
    fun beginTransparent() {
        currentPass = RenderPass.TRANSPARENT
        renderState.setTransparentState()
    }
    
    /**
     * End transparent geometry pass.
     */
    fun endTransparent() {
        currentPass = RenderPass.NONE
    }
    
    /**
     * Draw a model.
     * 
     * @param vertices Vertex buffer
     * @param indices Index buffer
     * @param indexCount Number of indices
     * @param modelMatrix World transform matrix
     * @param materialId Material ID for texturing (-1 for default)
     */
    fun drawModel(
        vertices: ByteBuffer,
        indices: ShortBuffer,
        indexCount: Int,
        modelMatrix: Matrix4f,
        materialId: Int = -1
    ) {
        if (!isInitialized) return
        
        // Bind material if specified
        val uniforms = if (materialId >= 0) {
            materialAdapter.bindMaterial(materialId)
        } else {
            MaterialUniforms.DEFAULT
        }
        
        // Skip if material should not be rendered
        if (!uniforms.shouldRender) return
        
        // Set transform
        modelRenderer.setModelMatrix(modelMatrix)
        
        // Bind texture if available
        if (uniforms.hasTexture) {
            // Textures are found by the name "material_" plus the id; for example, id 12 looks up
            // "material_12". Only a handle above zero is treated as found.
            val texHandle = textureManager.getTextureByName("material_${materialId}")
            if (texHandle > 0) {
                // The manager's handle is not a GL name; getGLId converts it before binding. Every
                // other branch binds 0 instead.
                modelRenderer.bindTexture(textureManager.getGLId(texHandle))
            } else {
                modelRenderer.bindTexture(0)
            }
        } else {
            modelRenderer.bindTexture(0)
        }
        
        // Draw
        modelRenderer.drawIndexed(vertices, indices, indexCount)
        
        frameStats.modelDrawCalls++
        frameStats.triangles += indexCount / 3
    }
    
    /**
     * Draw a model using separate attribute arrays.
     */
    fun drawModelArrays(
        positions: FloatArray,
        normals: FloatArray?,
        texCoords: FloatArray?,
        colors: ByteArray?,
        indices: ShortArray,
        modelMatrix: Matrix4f,
        materialId: Int = -1
    ) {
        if (!isInitialized) return
        
        // Bind material
        val uniforms = if (materialId >= 0) {
            materialAdapter.bindMaterial(materialId)
        } else {
            MaterialUniforms.DEFAULT
        }
        
        if (!uniforms.shouldRender) return
        
        modelRenderer.setModelMatrix(modelMatrix)
        
        // Bind texture if available
        if (uniforms.hasTexture) {
            val texHandle = textureManager.getTextureByName("material_${materialId}")
            if (texHandle > 0) {
                modelRenderer.bindTexture(textureManager.getGLId(texHandle))
            } else {
                modelRenderer.bindTexture(0)
            }
        } else {
            modelRenderer.bindTexture(0)
        }
        
        // Draw
        val vertexCount = positions.size / 3
        modelRenderer.drawWithSeparateArrays(
            positions, normals, texCoords, colors, indices, vertexCount, indices.size
        )
        
        frameStats.modelDrawCalls++
        frameStats.triangles += indices.size / 3
    }
    
    /**
     * Draw ground tiles.
     */
    fun drawGround(
        vertices: ByteBuffer,
        indices: ShortBuffer,
        indexCount: Int
    ) {
        // Ground drawing skips the material and texture steps and the model matrix, and sends the
        // buffers straight to the ground renderer.
        if (!isInitialized) return
        
        groundRenderer.drawIndexed(vertices, indices, indexCount)
        
        frameStats.groundDrawCalls++
        frameStats.triangles += indexCount / 3
    }
    
    /**
     * Draw ground tiles using separate attribute arrays.
     */
    fun drawGroundArrays(
        positions: FloatArray,
        normals: FloatArray,
        colors: ByteArray,
        indices: ShortArray
    ) {
        if (!isInitialized) return
        
        // Same rule as in drawModelArrays: positions.size / 3 vertices, with the whole index array
        // drawn.
        val vertexCount = positions.size / 3
        groundRenderer.drawTile(positions, normals, colors, indices, vertexCount, indices.size)
        
        frameStats.groundDrawCalls++
        frameStats.triangles += indices.size / 3
    }
    
    /**
     * Enable shadow mapping for subsequent ground rendering.
     */
    fun enableShadowMap(shadowMatrix: Matrix4f, shadowTexture: Int) {
        // Stored so every later beginFrame sends it again, and sent to the ground renderer right
        // away as well.
        this.shadowMatrix.set(shadowMatrix)
        this.shadowMapTexture = shadowTexture
        this.shadowMapEnabled = true
        
        groundRenderer.setShadowMapping(true, shadowTexture, shadowMatrix)
    }
    
    /**
     * Disable shadow mapping.
     */
    fun disableShadowMap() {
        // Only clears the flag that beginFrame checks; this method itself sends nothing to the
        // ground renderer.
        shadowMapEnabled = false
    }
    
    /**
     * Register a texture for use with materials.
     */
    fun registerTexture(materialId: Int, glTextureId: Int, width: Int, height: Int) {
        // The adapter records the GL texture under this material id.
        materialAdapter.registerExternalTexture(materialId, glTextureId, width, height)
    }
    
    /**
     * Get the render state manager.
     */
    fun getRenderState(): RenderState = renderState
    
    /**
     * Get the texture manager.
     */
    fun getTextureManager(): TextureManager = textureManager
    
    /**
     * Get frame statistics.
     */
    fun getFrameStats(): FrameStats = frameStats
    
    /**
     * Check if initialized.
     */
    fun isInitialized(): Boolean = isInitialized
    
    /**
     * Clean up all resources.
     */
    fun destroy() {
        // Textures and the material cache are released before the sub-renderers. Setting
        // isInitialized to false lets a later initialize build everything again.
        if (!isInitialized) return
        
        materialAdapter.clearCache()
        textureManager.deleteAll()
        modelRenderer.destroy()
        groundRenderer.destroy()
        
        isInitialized = false
        println("[SceneRenderer] Destroyed")
    }
    
    /**
     * Render pass enum.
     */
    private enum class RenderPass {
        /**
         * NONE is the state between passes and at both the start and end of a frame.
         */
        NONE, OPAQUE, TRANSPARENT
    }
    
    /**
     * Frame statistics.
     */
    data class FrameStats(
        var modelDrawCalls: Int = 0,
        var groundDrawCalls: Int = 0,
        var particleDrawCalls: Int = 0,
        var triangles: Int = 0,
        var textureSwitches: Int = 0,
        var modelStats: ModernModelRenderer.FrameStats? = null,
        var groundStats: ModernGroundRenderer.FrameStats? = null
    )
    
    /**
     * Queued draw command.
     */
    private data class DrawCommand(
        val sortKey: Long,
        val vertices: ByteBuffer,
        val indices: ShortBuffer,
        val indexCount: Int,
        val modelMatrix: Matrix4f,
        val materialId: Int,
        val isTransparent: Boolean
    )
}
