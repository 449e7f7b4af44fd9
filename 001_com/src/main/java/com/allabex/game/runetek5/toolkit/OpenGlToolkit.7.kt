package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.buffer.ArrayBufferGL
import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.LinkedList
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.texture.GlElementsArrayBuffer
import com.allabex.game.runetek5.graphics.texture.OpenGl2DTexture
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.opengl.EffectManagerGL
import com.allabex.game.runetek5.toolkit.opengl.OpenGLTextureCache
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlArrayBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlVboArrayBuffer
import com.allabex.game.runetek5.toolkit.opengl.buffer.GlVboElementsArrayBuffer

import belrebex.memory.Buffer

import prinevio.OpenGL

/**
 * OpenGL toolkit: render-state switching, texture and light setup, buffer creation,
 * and deferred GL resource cleanup.
 */
open class OpenGlToolkit : AbstractToolkit() {
    @JvmField
    var activeBlendAlpha: Int = 0

    @JvmField
    var activeBlendType: Int = 0

    @JvmField
    var alphaTestEnabled: Boolean = false

    @JvmField
    var texturesEnabled: Boolean = true

    @JvmField
    var colormaskActive: Boolean = false

    /**
     * Contains the vbo buffers awaiting deallocation
     */
    @JvmField
    val vboBuffersAwaitingDeallocation: LinkedList

    /**
     * Contains the texture buffers awaiting deallocation
     */
    @JvmField
    val texturesAwaitingDeallocation: LinkedList

    /**
     * Contains the render texture buffers awaiting deallocation
     */
    @JvmField
    val frameBuffersAwaitingDeallocation: LinkedList

    /**
     * Contains arb program buffers awaiting deallocation
     */
    @JvmField
    val arbProgramsAwaitingDeallocation: LinkedList

    /**
     * Contains shader program buffers awaiting deallocation
     */
    @JvmField
    val shaderProgramsAwaitingDeallocation: LinkedList

    @JvmField
    val viewMatrix44: Matrix44

    @JvmField
    val currentModelMatrix: Matrix44

    @JvmField
    val viewProjectionMatrix: Matrix44

    @JvmField
    val frustumPlanes: Array<FloatArray>

    @JvmField
    val lightNodes: Array<PointLight?>

    @JvmField
    var renderStillWater: Boolean = false

    @JvmField
    var textureCache: OpenGLTextureCache? = null

    @JvmField
    var shouldUseArbVbo: Boolean = false

    @JvmField
    var effectManager: EffectManagerGL? = null

    @JvmField
    var vertexbufferSupported: Boolean = false

    @JvmField
    var stillWaterToggled: Boolean = false

    @JvmField
    var vboBuffersSize: Int = 0

    @JvmField
    var textureBuffersSize: Int = 0

    @JvmField
    var renderBuffersSize: Int = 0

    @JvmField
    var textureAnimatingProgression: Int = 0

    @JvmField
    var functionMask: Int = 0

    @JvmField
    var currentArrayBuffer: ArrayBufferGL? = null

    @JvmField
    var textureUpdate: Boolean = false

    @JvmField
    var lastMaterialId: Int = 0

    @JvmField
    var glTexturesCursorPos: Int = 0

    @JvmField
    var lightingEnabled: Boolean = false

    @JvmField
    var hideLights: Boolean = false

    @JvmField
    var enableDepthMask: Boolean = false

    @JvmField
    var activeLightCount: Int = 0

    @JvmField
    var lastSceneLightCount: Int = 0

    private var glyphCombinerSourceDirty: Boolean = false

    private var glyphColorValid: Boolean = false

    private var glyphColorArgb: Int = 0

    fun updateViewProjectionMatrix() {
        // The product is the view matrix times the model matrix. The planes go into frustumPlanes
        // in the order near, far, left, right, bottom, top at indices 0..5.
        this.viewProjectionMatrix.copyFrom(this.viewMatrix44)
        this.viewProjectionMatrix.multiplyBy(this.currentModelMatrix)
        this.viewProjectionMatrix.extractNearPlane(frustumPlanes[0])
        this.viewProjectionMatrix.extractFarPlane(frustumPlanes[1])
        this.viewProjectionMatrix.extractLeftPlane(frustumPlanes[2])
        this.viewProjectionMatrix.extractRightPlane(frustumPlanes[3])
        this.viewProjectionMatrix.extractBottomPlane(frustumPlanes[4])
        this.viewProjectionMatrix.extractTopPlane(frustumPlanes[5])
    }

    fun createElementsArrayBuffer(
        data: ByteArray,
        size: Int,
        isDynamic: Boolean
    ): ElementsBufferGL {
        // Static buffers use a VBO whenever VBOs are supported. Dynamic buffers use one only when
        // shouldUseArbVbo is also set.
        return if (this.vertexbufferSupported && (!isDynamic || this.shouldUseArbVbo)) {
            GlVboElementsArrayBuffer(this, data, size, isDynamic)
        } else {
            GlElementsArrayBuffer(this, data, size)
        }
    }

    fun createArrayBuffer(
        size: Int,
        buffer: ByteArray?,
        position: Int,
        isDynamic: Boolean
    ): ArrayBufferGL {
        val gl: ArrayBufferGL

        if (this.vertexbufferSupported && (!isDynamic || this.shouldUseArbVbo)) {
            gl = GlVboArrayBuffer(
                this,
                size,
                buffer ?: ByteArray(position),
                position,
                isDynamic
            )
        } else {
            gl = GlArrayBuffer(this, size, buffer, position)
        }

        return gl
    }

    fun createDataArrayBuffer(
        stride: Int,
        buffer: Buffer,
        size: Int
    ): ArrayBufferGL {
        return if (!this.vertexbufferSupported) {
            GlArrayBuffer(this, stride, buffer)
        } else {
            GlVboArrayBuffer(this, stride, buffer, size)
        }
    }

    /**
     * Set the array buffer
     *
     * @param arrayBuffer The array buffer [ArrayBufferGL]
     */
    fun setArrayBuffer(arrayBuffer: ArrayBufferGL) {
        // Skips a redundant bind. Without VBO support only the tracked buffer changes, and no GL
        // call is made.
        if (arrayBuffer !== this.currentArrayBuffer) {
            if (this.vertexbufferSupported) {
                OpenGL.glBindBufferARB(
                    OpenGLConstants.GL_ARRAY_BUFFER,
                    arrayBuffer.id
                )
            }
            this.currentArrayBuffer = arrayBuffer
        }
    }

    override fun resetTextureState() {}

    fun renderAnimatedTexture(
        x: Float,
        y: Float
    ) {
        /* bind the animated texture matrix */
        OpenGL.glMatrixMode(OpenGLConstants.GL_TEXTURE)

        // textureUpdate means the texture matrix is not identity. Reset it first so that
        // per-material offsets replace the old one instead of adding to it.
        if (this.textureUpdate) {
            OpenGL.glLoadIdentity()
        }

        OpenGL.glTranslatef(x, y, 0.0f)
        // Always leave modelview as the current matrix mode, since the other matrix code here
        // assumes it.
        OpenGL.glMatrixMode(OpenGLConstants.GL_MODELVIEW)
        this.textureUpdate = true
    }

    fun drawArrays(count: Int) {
        legacyDrawTrace()
        OpenGL.glDrawArrays(OpenGLConstants.GL_QUADS, 0, count)
    }

    // ==== Rendering ====

    open fun setupShapeRendering() {
        if (this.functionMask != 1) {
            setProjectionMatrixMode()
            toggleFog(false)
            setLightingEnabled(false)
            toggleZbuffer(false)
            setDepthMask(false)
            setActiveTexture(null)
            renderTexture(-2)
            loadTextureCombineMode(1)
            functionMask = 1
        }
    }

    open fun setupSpriteRendering() {
        if (this.functionMask != 2) {
            setProjectionMatrixMode()
            toggleFog(false)
            setLightingEnabled(false)
            toggleZbuffer(false)
            setDepthMask(false)
            renderTexture(-2)
            functionMask = 2
        }
    }

    open fun setupTextRendering() {
        if (functionMask != 4) {
            setProjectionMatrixMode()
            toggleFog(false)
            setLightingEnabled(false)
            toggleZbuffer(false)
            setDepthMask(false)
            renderTexture(-2)
            setBlendMode(1)
            functionMask = 4
            this.glyphColorValid = false
        }
    }

    fun setupMatrixRendering() {
        if (this.functionMask != 8) {
            setModelViewMatrixMode()
            toggleFog(true)
            toggleZbuffer(true)
            setDepthMask(true)
            setBlendMode(1)
            restoreGlyphCombinerSource()
            setMultisampleEnabled(true)
            this.functionMask = 8
        }
    }

    fun applyGlyphCombinerSource() {
        // The dirty flag makes repeat calls free until restoreGlyphCombinerSource puts GL_TEXTURE
        // back as source 0.
        if (!this.glyphCombinerSourceDirty) {
            setTexture(
                0,
                OpenGLConstants.GL_PREVIOUS,
                OpenGLConstants.GL_SRC_COLOR
            )
            this.glyphCombinerSourceDirty = true
        }
    }

    /**
     * Switches to unit 0 for the restore, then makes the previously active unit current again, so
     * callers see no change in the active unit.
     */
    fun restoreGlyphCombinerSource() {
        if (this.glyphCombinerSourceDirty) {
            val activeUnit = this.glTexturesCursorPos
            activateTexture(0)
            setTexture(
                0,
                OpenGLConstants.GL_TEXTURE,
                OpenGLConstants.GL_SRC_COLOR
            )
            this.glyphCombinerSourceDirty = false
            activateTexture(activeUnit)
        }
    }

    fun setGlyphColor(colorArgb: Int) {
        // The cache is reset in setupTextRendering, so the first glyph after entering text mode
        // always sets the color. toByte keeps only the low 8 bits of each shifted channel.
        if (!this.glyphColorValid || this.glyphColorArgb != colorArgb) {
            OpenGL.glColor4ub(
                (colorArgb shr 16).toByte(),
                (colorArgb shr 8).toByte(),
                colorArgb.toByte(),
                (colorArgb shr 24).toByte(),
            )
            this.glyphColorArgb = colorArgb
            this.glyphColorValid = true
        }
    }

    fun renderTexture(materialId: Int, hasLight: Boolean) {
        renderTexture(materialId, hasLight, true)
    }

    fun renderTexture(
        materialId: Int,
        hasLight: Boolean,
        allowStillWater: Boolean
    ) {
        restoreGlyphCombinerSource()
        setMultisampleEnabled(true)

        // With textures disabled, every material becomes -1, which takes the stationary,
        // untextured path below.
        val materialId = if (this.texturesEnabled) materialId else -1

        // The cache key is the material id plus the still-water flag. Toggling still water forces
        // a full reload even for the same material.
        if (this.lastMaterialId == materialId && this.renderStillWater == this.stillWaterToggled) {
            // Each setupXRendering call skips its GL work while functionMask still holds its bit,
            // so any state change clears the matching bits. Here bits 1, 2 and 4 are cleared, so
            // shape, sprite and text setup run again on their next call.
            this.functionMask = this.functionMask and 7.inv()
            return
        }

        var texture: OpenGl2DTexture? = null
        var combineMode = 0
        var effectId: Int
        var effectParam1 = 0
        var effectParam2 = 0

        if (this.stillWaterToggled) {
            effectId = 3
        } else {
            effectId = 0
        }

        if (materialId < 0) {
            renderStationaryTexture()
        } else {
            // A non-negative material id needs both textureCache and materialProvider to be set,
            // or the !! throws.
            texture = this.textureCache!![materialId]

            val material = this.materialProvider!!.getMaterial(materialId)

            if (material.textureSpeedU == 0 && material.textureSpeedV == 0) {
                renderStationaryTexture()
            } else {
                // The progression is wrapped to 0..127.999 units. For example, progression 10000
                // and speed 3 give 10 * 3 / 64 = 0.46875. A negative speed gives a negative
                // offset, because % keeps the sign.
                val animateU =
                    ((this.textureAnimatingProgression % 128000) / 1000.0f)
                val animateV =
                    ((this.textureAnimatingProgression % 128000) / 1000.0f)
                renderAnimatedTexture(
                    (animateU * material.textureSpeedU) / 64.0f % 1.0f,
                    (animateV * material.textureSpeedV) / 64.0f % 1.0f
                )
            }

            // While still water is toggled, effect 3 with zero parameters overrides the material's
            // own effect.
            if (!this.stillWaterToggled) {
                effectParam1 = material.effectParam1
                effectParam2 = material.effectParam2
                effectId = material.effectId
            }

            combineMode = material.combineMode
        }

        this.effectManager!!.loadEffect(
            effectId,
            effectParam1,
            effectParam2,
            hasLight,
            allowStillWater
        )

        // When the effect manager does not handle the combiner, fall back to binding the texture
        // with fixed-function combine.
        if (!this.effectManager!!.loadCombiner(texture, combineMode)) {
            setActiveTexture(texture)
            loadTextureCombineMode(combineMode)
        }

        // Recorded only after the GL state has been applied, so the early return above can trust
        // these values.
        this.renderStillWater = this.stillWaterToggled
        this.lastMaterialId = materialId

        this.functionMask = this.functionMask and 7.inv()
    }

    fun activateTexture(textureUnit: Int) {
        if (this.glTexturesCursorPos != textureUnit) {
            // Texture unit ids in GL are consecutive from GL_TEXTURE0, so unit n maps to
            // GL_TEXTURE0 + n.
            OpenGL.glActiveTexture(textureUnit + OpenGLConstants.GL_TEXTURE0)
            this.glTexturesCursorPos = textureUnit
        }
    }

    fun drawElements(
        elementsBuffer: ElementsBufferGL,
        startIndex: Int,
        indexCount: Int
    ) {
        setElementsBuffer(elementsBuffer)
        legacyDrawTrace()
        OpenGL.glDrawElements(
            OpenGLConstants.GL_TRIANGLES,
            indexCount,
            OpenGLConstants.GL_UNSIGNED_SHORT,
            elementsBuffer.bufferAddress + startIndex * 2L
        )
    }

    fun loadTextureCombineMode(mode: Int) {
        // The first mode is for RGB and the second for alpha. Modes outside 0..4 leave the
        // combiner unchanged.
        when (mode) {
            0 -> loadTextureCombineMode(
                OpenGLConstants.GL_MODULATE,
                OpenGLConstants.GL_MODULATE
            )

            1 -> loadTextureCombineMode(
                OpenGLConstants.GL_REPLACE,
                OpenGLConstants.GL_REPLACE
            )

            2 -> loadTextureCombineMode(
                OpenGLConstants.GL_INTERPOLATE,
                OpenGLConstants.GL_REPLACE
            )

            3 -> loadTextureCombineMode(
                OpenGLConstants.GL_ADD,
                OpenGLConstants.GL_MODULATE
            )

            4 -> loadTextureCombineMode(
                OpenGLConstants.GL_SUBTRACT,
                OpenGLConstants.GL_SUBTRACT
            )
        }
    }

    fun getCombineModeEffectType(mode: Int): Int {
        when (mode) {
            0 -> return OpenGLConstants.GL_MODULATE
            1 -> return OpenGLConstants.GL_REPLACE
            2 -> return OpenGLConstants.GL_INTERPOLATE
            3 -> return OpenGLConstants.GL_ADD
            4 -> return OpenGLConstants.GL_SUBTRACT
        }

        // Unlike loadTextureCombineMode, an unknown mode here throws instead of being ignored.
        throw IllegalArgumentException()
    }

    fun setTextureTransparency(
        textureUnit: Int,
        alpha: Int
    ) {
        // SRC0..SRC2 and OPERAND0..OPERAND2 are consecutive GL constants, so the offset selects a
        // combiner argument slot.
        OpenGL.glTexEnvi(
            OpenGLConstants.GL_TEXTURE_ENV,
            OpenGLConstants.GL_SRC0_ALPHA + textureUnit,
            alpha
        )
        OpenGL.glTexEnvi(
            OpenGLConstants.GL_TEXTURE_ENV,
            OpenGLConstants.GL_OPERAND0_ALPHA + textureUnit,
            OpenGLConstants.GL_SRC_ALPHA
        )
    }

    fun setTextureEnvColor(textureColorArgb: Int) {
        // Dividing the masked channel by its full mask scales it to 0..1 without a shift. For
        // example, red 0x80 gives 0x800000 / 0xff0000 = 128 / 255, about 0.502. ushr keeps alpha
        // in 0..255 even when the int is negative.
        BUFFER_4F[0] = (textureColorArgb and 0xff0000) / 16711680f
        BUFFER_4F[1] = (textureColorArgb and 0xff00) / 65280f
        BUFFER_4F[2] = (textureColorArgb and 0xff) / 255f
        BUFFER_4F[3] = (textureColorArgb ushr 24) / 255f

        OpenGL.glTexEnvfv(
            OpenGLConstants.GL_TEXTURE_ENV,
            OpenGLConstants.GL_TEXTURE_ENV_COLOR,
            BUFFER_4F,
            0
        )
    }

    fun renderStationaryTexture() {
        if (this.textureUpdate) {
            OpenGL.glMatrixMode(OpenGLConstants.GL_TEXTURE)
            OpenGL.glLoadIdentity()
            OpenGL.glMatrixMode(OpenGLConstants.GL_MODELVIEW)
            this.textureUpdate = false
        }
    }

    fun setLightingEnabled(enabled: Boolean) {
        if (this.lightingEnabled != enabled) {
            this.lightingEnabled = enabled
            toggleLighting()
            // Shape, sprite and text setup turn lighting off, so their bits (7) are cleared.
            // setHideLights leaves functionMask alone.
            this.functionMask = this.functionMask and 7.inv()
        }
    }

    fun setHideLights(enabled: Boolean) {
        if (this.hideLights != enabled) {
            this.hideLights = enabled
            toggleLighting()
        }
    }

    fun toggleLighting() {
        if (this.lightingEnabled && !this.hideLights) {
            OpenGL.glEnable(OpenGLConstants.GL_LIGHTING)
        } else {
            OpenGL.glDisable(OpenGLConstants.GL_LIGHTING)
        }
    }

    fun setDepthMask(enableMask: Boolean) {
        if (this.enableDepthMask != enableMask) {
            this.enableDepthMask = enableMask
            setDepthMask()
            // The depth mask is set by all four setup paths, so all four bits (0xf) are cleared.
            this.functionMask = this.functionMask and 0xf.inv()
        }
    }

    fun setBlendMode(blendAlpha: Int) {
        if (this.activeBlendAlpha == blendAlpha) {
            return
        }

        val blendType: Int
        val testAlpha: Boolean

        // 1 is alpha blending with alpha test, 2 is additive, and 128 is destination-colour
        // blending with alpha test. Any other value disables blending.
        when (blendAlpha) {
            1 -> {
                blendType = 1
                testAlpha = true
            }

            2 -> {
                blendType = 2
                testAlpha = false
            }

            128 -> {
                blendType = 3
                testAlpha = true
            }

            else -> {
                blendType = 0
                testAlpha = false
            }
        }

        // The color mask is forced to all channels once and then only tracked through
        // colormaskActive.
        if (!this.colormaskActive) {
            OpenGL.glColorMask(
                true,
                true,
                true,
                true
            )
            this.colormaskActive = true
        }

        // Alpha test and blend function are each cached separately, so switching between modes
        // issues only the GL calls that differ.
        if (testAlpha != this.alphaTestEnabled) {
            if (testAlpha) {
                OpenGL.glEnable(OpenGLConstants.GL_ALPHA_TEST)
            } else {
                OpenGL.glDisable(OpenGLConstants.GL_ALPHA_TEST)
            }
            this.alphaTestEnabled = testAlpha
        }

        if (blendType != this.activeBlendType) {
            when (blendType) {
                1 -> {
                    OpenGL.glEnable(OpenGLConstants.GL_BLEND)
                    OpenGL.glBlendFunc(
                        OpenGLConstants.GL_SRC_ALPHA,
                        OpenGLConstants.GL_ONE_MINUS_SRC_ALPHA
                    )
                }

                2 -> {
                    OpenGL.glEnable(OpenGLConstants.GL_BLEND)
                    OpenGL.glBlendFunc(
                        OpenGLConstants.GL_ONE,
                        OpenGLConstants.GL_ONE
                    )
                }

                3 -> {
                    OpenGL.glEnable(OpenGLConstants.GL_BLEND)
                    OpenGL.glBlendFunc(
                        OpenGLConstants.GL_DST_COLOR,
                        OpenGLConstants.GL_ONE
                    )
                }

                else -> {
                    OpenGL.glDisable(OpenGLConstants.GL_BLEND)
                }
            }

            this.activeBlendType = blendType
        }

        this.activeBlendAlpha = blendAlpha
        // Only text (4) and matrix (8) setup set a blend mode, so only those bits are cleared.
        this.functionMask = this.functionMask and 0xc.inv()
    }

    override fun getOffheap(): Int {
        // Off-heap use is the sum of the VBO, texture and render-buffer byte totals.
        return this.vboBuffersSize + this.textureBuffersSize + this.renderBuffersSize
    }

    override fun replaceCanvasOnDisplayUpdate(): Boolean {
        return false
    }

    // Queues a texture handle and its size for deallocation
    @Synchronized
    fun requestTextureCleanup(
        handle: Int,
        sizeRequirement: Int
    ) {
        // The node's int holds the byte size and pointer holds the GL handle. These methods only
        // queue; no GL call is made, so they need no current context.
        val handleAwaitingRemoval = IntNode(sizeRequirement)
        handleAwaitingRemoval.pointer = handle.toLong()
        this.texturesAwaitingDeallocation.insertTail(handleAwaitingRemoval)
    }

    @Synchronized
    fun requestShaderProgramCleanup(programHandle: Long) {
        val handleAwaitingRemoval = Node<Any>()
        handleAwaitingRemoval.pointer = programHandle
        this.shaderProgramsAwaitingDeallocation.insertTail(
            handleAwaitingRemoval
        )
    }

    @Synchronized
    fun requestArbProgramCleanup(programHandle: Int) {
        val handleAwaitingRemoval = Node<Any>()
        handleAwaitingRemoval.pointer = programHandle.toLong()
        this.arbProgramsAwaitingDeallocation.insertTail(handleAwaitingRemoval)
    }

    @Synchronized
    fun requestArbBufferCleanup(
        bufferHandle: Int,
        bufferSize: Int
    ) {
        val handleAwaitingRemoval = IntNode(bufferSize)
        handleAwaitingRemoval.pointer = bufferHandle.toLong()
        this.vboBuffersAwaitingDeallocation.insertTail(handleAwaitingRemoval)
    }

    @Synchronized
    fun requestFrameBufferCleanup(bufferSize: Int) {
        // Only the size is queued here; no handle is stored.
        val handleAwaitingRemoval = IntNode(bufferSize)
        this.frameBuffersAwaitingDeallocation.insertTail(
            handleAwaitingRemoval
        )
    }

    fun multiMatrix(matrix44: Matrix44) {
        // Pushes the matrix stack, so every call must be balanced by a pop.
        OpenGL.glPushMatrix()
        OpenGL.glMultMatrixf(matrix44.elements, 0)
    }

    fun updatePointSizeRange(
        red: Float,
        green: Float,
        blue: Float,
        alpha: Float
    ) {
        // Components are passed to GL as given, with no 0..255 scaling. BUFFER_4F is shared
        // scratch space, so its contents last only until the next use.
        BUFFER_4F[0] = red
        BUFFER_4F[1] = green
        BUFFER_4F[2] = blue
        BUFFER_4F[3] = alpha
        OpenGL.glTexEnvfv(
            OpenGLConstants.GL_TEXTURE_ENV,
            OpenGLConstants.GL_TEXTURE_ENV_COLOR,
            BUFFER_4F,
            0
        )
    }

    fun renderLights() {
        var lightIndex = 0

        // Forcing the count to 0 makes the loop below disable every light that was enabled last
        // time.
        if (POINT_LIGHTS_DISABLED) {
            this.lastSceneLightCount = 0
        }

        while (lightIndex < this.lastSceneLightCount) {
            val activeLight = this.lightNodes[lightIndex]
            // Point lights start at GL_LIGHT2, so GL_LIGHT0 and GL_LIGHT1 are never touched here.
            val lightHandle = lightIndex + OpenGLConstants.GL_LIGHT2

            // Entries below lastSceneLightCount must be non-null. A w of 1 makes the light
            // positional.
            LIGHT_MATRIX[0] = activeLight!!.x
            LIGHT_MATRIX[1] = activeLight.y
            LIGHT_MATRIX[2] = activeLight.z
            LIGHT_MATRIX[3] = 1.0f

            OpenGL.glLightfv(
                lightHandle,
                OpenGLConstants.GL_POSITION,
                LIGHT_MATRIX,
                0
            )
            val color = activeLight.color
            // Channels stay in 0..255 and are scaled by alpha / 255. For example, 0xff8000 at
            // alpha 128 gives about 128, 64.3 and 0.
            val alphaMultiplier = activeLight.alpha / 255.0f
            LIGHT_MATRIX[0] =
                (((color shr 16) and 0xff) * alphaMultiplier)
            LIGHT_MATRIX[1] =
                (((color shr 8) and 0xff) * alphaMultiplier)
            LIGHT_MATRIX[2] = ((color and 0xff) * alphaMultiplier)

            OpenGL.glLightfv(
                lightHandle,
                OpenGLConstants.GL_DIFFUSE,
                LIGHT_MATRIX,
                0
            )
            // The quadratic attenuation is the inverse square of size2d.
            OpenGL.glLightf(
                lightHandle,
                OpenGLConstants.GL_QUADRATIC_ATTENUATION,
                1.0f / (activeLight.size2d * activeLight.size2d)
            )
            OpenGL.glEnable(lightHandle)
            lightIndex++
        }

        // Disables lights left on from a previous call with more lights. Slots above
        // activeLightCount are already off.
        while (lightIndex < this.activeLightCount) {
            OpenGL.glDisable(lightIndex + OpenGLConstants.GL_LIGHT2)
            lightIndex++
        }

        // Stores the count for the next call, so it knows which slots to disable.
        this.activeLightCount = this.lastSceneLightCount
    }

    companion object {
        private val POINT_LIGHTS_DISABLED: Boolean = false

        @JvmField
        val BUFFER_4F: FloatArray = FloatArray(4)

        @JvmField
        val LIGHT_MATRIX: FloatArray = FloatArray(4)
    }
}
