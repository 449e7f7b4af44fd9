package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.buffer.ElementsBufferGL
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.cache.node.LinkedList
import com.allabex.game.runetek5.graphics.light.PointLight
import com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.AbstractOpenGlCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.OpenGl2DImageTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.imageproducer.DelegatingDisplay
import com.allabex.game.runetek5.imageproducer.ImageProducerGL
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.rendering.RenderInfo
import com.allabex.game.runetek5.scene.ground.Ground
import com.allabex.game.runetek5.scene.ground.GroundGL
import com.allabex.game.runetek5.toolkit.opengl.EffectManagerGL
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import prinevio.OpenGL

import java.awt.Canvas

import kotlin.jvm.JvmField

internal open class OpenGlToolkit : AbstractToolkit() {
    @JvmField
    var openglTextures: Array<OpenGlTexture?>? = null
    @JvmField
    val renderBuffersAwaitingRemoval = LinkedList()
    @JvmField
    val currentModelMatrix = Matrix44()
    @JvmField
    var depthClippingNear = 0.0f
    @JvmField
    var depthClippingFar = 0.0f
    @JvmField
    var sunColorRed = 0.0f
    @JvmField
    var sunColorGreen = 0.0f
    @JvmField
    var sunColorBlue = 0.0f
    @JvmField
    val lightNodes = arrayOfNulls<PointLight>(4)
    @JvmField
    var textureCombineRgb = 0
    @JvmField
    var textureCombineAlpha = 0
    @JvmField
    var effectManager: EffectManagerGL? = null
    @JvmField
    var vertexbufferSupported = false
    @JvmField
    var sunBrightness = 0.0f
    @JvmField
    var depthClippingMode = 0
    @JvmField
    var functionMask = 0
    @JvmField
    var glTexturesCursorPos = 0
    @JvmField
    var worldMapTexture: OpenGl2DImageTexture? = null
    @JvmField
    var gpuCompanyString: String? = null
    @JvmField
    var gpuNameString: String? = null
    @JvmField
    var openglVersion = 0
    @JvmField
    var lastSceneLightCount = 0
    @JvmField
    var depthBuffering = false
    @JvmField
    var sunCubeTextureGenerator: AbstractOpenGlCubeTextureGenerator? = null
    @JvmField
    var currentElementsBuffer: ElementsBufferGL? = null
    private val textureMutationDiag = System.getProperty("runescape.textureMutationDiag") == "true"
    private var textureMutationDiagChecks = 0
    private var textureMutationDiagMismatches = 0
    private val textureMutationDiagState = IntArray(1)

    fun bindTextureForMutation(texture: OpenGlTexture) {
        // Captured before setActiveTexture, which overwrites the cached slot and would make this
        // always true.
        val cachedSame = openglTextures?.getOrNull(glTexturesCursorPos) === texture
        setActiveTexture(texture)
        // Optional check that the driver's active unit and binding match the cached texture state
        if (textureMutationDiag && textureMutationDiagChecks < 1024 && textureMutationDiagMismatches < 12) {
            ++textureMutationDiagChecks
            val binding = when (texture.textureTarget) {
                3552 -> 32872 // GL_TEXTURE_1D -> GL_TEXTURE_BINDING_1D
                GL_TEXTURE_2D -> GL_TEXTURE_BINDING_2D
                GL_TEXTURE_3D -> GL_TEXTURE_BINDING_3D
                34037 -> 34038 // GL_TEXTURE_RECTANGLE -> GL_TEXTURE_BINDING_RECTANGLE
                GL_TEXTURE_CUBE_MAP -> GL_TEXTURE_BINDING_CUBE_MAP
                else -> 0
            }
            // Unknown targets map to 0 and skip the driver query.
            if (binding != 0) {
                OpenGL.glGetIntegerv(GL_ACTIVE_TEXTURE, textureMutationDiagState, 0)
                // GL_ACTIVE_TEXTURE returns the unit enum, so subtracting GL_TEXTURE0 gives the
                // index compared with glTexturesCursorPos.
                val actualUnit = textureMutationDiagState[0] - GL_TEXTURE0
                OpenGL.glGetIntegerv(binding, textureMutationDiagState, 0)
                val actualHandle = textureMutationDiagState[0]
                if (actualUnit != glTexturesCursorPos || actualHandle != texture.activeHandle) {
                    ++textureMutationDiagMismatches
                    System.err.println(
                        "[TextureMutation] repaired cachedSame=$cachedSame " +
                            "target=${texture.textureTarget} unit=$glTexturesCursorPos/$actualUnit " +
                            "handle=${texture.activeHandle}/$actualHandle"
                    )
                }
            }
            // Printed once, because the guard above fails as soon as either cap is reached.
            if (textureMutationDiagChecks == 1024 || textureMutationDiagMismatches == 12) {
                System.err.println(
                    "[TextureMutation] diagnostics complete: checks=$textureMutationDiagChecks " +
                        "mismatches=$textureMutationDiagMismatches"
                )
            }
        }
        // Selects the unit and binds explicitly even when the cache says this texture is already
        // bound, so the upcoming mutation hits this texture whatever the driver state.
        OpenGL.glActiveTexture(GL_TEXTURE0 + glTexturesCursorPos)
        OpenGL.glBindTexture(texture.textureTarget, texture.activeHandle)
    }

    open fun setActiveTexture(replacingCombiner: OpenGlTexture?) {
        // Cache of the texture per unit. The !! below cannot fail, because null replacing null is
        // caught by the identity check.
        val currentCombiner = openglTextures!![glTexturesCursorPos]
        if (currentCombiner !== replacingCombiner) {
            if (replacingCombiner != null) {
                if (currentCombiner != null) {
                    // Enable flags are toggled only when the target changes. The same target keeps
                    // its enable and only rebinds.
                    if (currentCombiner.textureTarget != replacingCombiner.textureTarget) {
                        OpenGL.glDisable(currentCombiner.textureTarget)
                        OpenGL.glEnable(replacingCombiner.textureTarget)
                    }
                } else {
                    OpenGL.glEnable(replacingCombiner.textureTarget)
                }
                OpenGL.glBindTexture(replacingCombiner.textureTarget, replacingCombiner.activeHandle)
            } else {
                OpenGL.glDisable(currentCombiner!!.textureTarget)
            }
            openglTextures!![glTexturesCursorPos] = replacingCombiner
        }
        // Bit 0 of functionMask is cleared on every call, even when nothing was rebound.
        functionMask = functionMask and 1.inv()
    }

    fun toggleZbuffer(zbuffer: Boolean) {
        if (depthBuffering != zbuffer) {
            if (zbuffer) {
                OpenGL.glEnable(GL_DEPTH_TEST)
            } else {
                OpenGL.glDisable(GL_DEPTH_TEST)
            }
            depthBuffering = zbuffer
            // Clears the low four bits of functionMask.
            functionMask = functionMask and 0xf.inv()
        }
    }

    fun setElementsBuffer(elementsBuffer: ElementsBufferGL) {
        if (elementsBuffer !== currentElementsBuffer) {
            if (vertexbufferSupported) {
                OpenGL.glBindBufferARB(GL_ELEMENT_ARRAY_BUFFER, elementsBuffer.id)
            }
            // Recorded even without vertex buffer support, so repeated calls with the same buffer
            // return early.
            currentElementsBuffer = elementsBuffer
        }
    }

    override fun createGround(regionSizeX: Int, regionSizeY: Int, heightsCurrentLvl: Array<IntArray>, heightsNextLvl: Array<IntArray>, tileUnits: Int, floorFunctionMask: Int, waterFunctionMask: Int): Ground {
        return GroundGL(this, floorFunctionMask, waterFunctionMask, regionSizeX, regionSizeY, tileUnits, heightsCurrentLvl, heightsNextLvl)
    }

    override fun createDelegatingDisplay(canvas: Canvas, width: Int, height: Int): DelegatingDisplay {
        return ImageProducerGL(this, canvas)
    }

    fun updateDepthRange() {
        // Only mode 2 uses the custom near/far range. Every other mode restores the full 0..1
        // range.
        if (depthClippingMode == 2) {
            OpenGL.glDepthRange(depthClippingNear, depthClippingFar)
        } else {
            OpenGL.glDepthRange(0.0f, 1.0f)
        }
    }

    override fun getRenderInfo(): RenderInfo {
        var gpuVendorIdentifier = -1
        // PCI vendor ids
        if (gpuCompanyString!!.indexOf("nvidia") != -1) {
            gpuVendorIdentifier = 4318
        } else if (gpuCompanyString!!.indexOf("intel") != -1) {
            gpuVendorIdentifier = 32902
        } else if (gpuCompanyString!!.indexOf("ati") != -1) {
            gpuVendorIdentifier = 4098
        }
        return RenderInfo(gpuVendorIdentifier, "OpenGL", openglVersion, gpuNameString!!, 0L)
    }

    fun updateSunColor() {
        // Ambient equals brightness times colour, e.g. 0.5 * 0.8 = 0.4 for red. Alpha is fixed at
        // 1. BUFFER_4F is shared and overwritten by each call.
        BUFFER_4F[0] = sunBrightness * sunColorRed
        BUFFER_4F[1] = sunBrightness * sunColorGreen
        BUFFER_4F[2] = sunBrightness * sunColorBlue
        BUFFER_4F[3] = 1.0f
        OpenGL.glLightModelfv(GL_LIGHT_MODEL_AMBIENT, BUFFER_4F, 0)
    }

    override fun renderWorldmapTile(startX: Int, startY: Int, width: Int, height: Int, colorArgb: Int, textureEnvColor: Int, pixelData: ByteArray, tileWidth: Int, blendMode: Int) {
        val texture = this.worldMapTexture
        val tiletex: OpenGl2DImageTexture
        val textureCoordV: Float
        val textureCoordU: Float
        // Reuses the texture only if it is at least as large as the tile. Coordinates then cover
        // only the used fraction, e.g. 64 of 128 rows with t = 1.0 gives 0.5.
        if (texture != null && texture.width >= width && texture.length >= height) {
            tiletex = texture
            tiletex.uploadTextureData(0, width, height, pixelData, GLFormat.ALPHA, false)
            textureCoordV = texture.t * height / texture.length.toFloat()
            textureCoordU = texture.s * width / texture.width.toFloat()
        } else {
            this.worldMapTexture = OpenGl2DImageTexture.createSurface(this, GLFormat.ALPHA, GLActionFormat.PIXEL_FORMAT, width, height, pixelData, GLFormat.ALPHA)
            tiletex = this.worldMapTexture!!
            tiletex.setRepeat(false, false)
            textureCoordV = tiletex.t
            textureCoordU = tiletex.s
        }

        setupSpriteRendering()
        setActiveTexture(tiletex)
        setBlendMode(blendMode)

        // ARGB is unpacked into R, G, B, A bytes. toByte keeps the low 8 bits of each shift.
        OpenGL.glColor4ub((colorArgb shr 16).toByte(), (colorArgb shr 8).toByte(), (colorArgb).toByte(), (colorArgb shr 24).toByte())
        setTextureEnvColor(textureEnvColor)

        // GL_INTERPOLATE for both colour and alpha
        loadTextureCombineMode(34165, 34165)
        // With interpolate, source 2 (texture alpha) weights source 0 (the constant colour)
        // against source 1.
        setTexture(0, GL_CONSTANT, GL_SRC_COLOR)
        setTexture(2, GL_TEXTURE, GL_SRC_ALPHA)
        setTextureTransparency(0, GL_CONSTANT)
        setTextureTransparency(2, GL_TEXTURE)

        val xA = startX.toFloat()
        val yA = startY.toFloat()
        val xB = xA + width
        val yB = yA + height

        legacyDrawTrace()
        OpenGL.glBegin(GL_QUADS)
        OpenGL.glTexCoord2f(0f, 0f)
        OpenGL.glVertex2f(xA, yA)
        OpenGL.glTexCoord2f(0f, textureCoordU)
        OpenGL.glVertex2f(xA, yB)
        OpenGL.glTexCoord2f(textureCoordV, textureCoordU)
        OpenGL.glVertex2f(xB, yB)
        OpenGL.glTexCoord2f(textureCoordV, 0f)
        OpenGL.glVertex2f(xB, yA)
        OpenGL.glEnd()

        // Puts sources 0 and 2 back to texture and constant for later draws.
        setTexture(0, GL_TEXTURE, GL_SRC_COLOR)
        setTexture(2, GL_CONSTANT, GL_SRC_ALPHA)
        setTextureTransparency(0, GL_TEXTURE)
        setTextureTransparency(2, GL_CONSTANT)
    }

    override fun copyLights(lightCount: Int, lights: Array<PointLight?>?) {
        if (lightCount > 0 && lights != null) {
            // lightNodes holds 4 entries, so a count above 4 makes arraycopy throw. The count is
            // still recorded when lights is null.
            System.arraycopy(lights, 0, lightNodes, 0, lightCount)
        }
        lastSceneLightCount = lightCount
        // Depth clipping mode 1 defers light upload.
        if (depthClippingMode != 1) {
            renderLights()
        }
    }

    fun stillwaterEffectLoaded(): Boolean {
        return effectManager!!.stillwaterEffectLoaded()
    }

    override val maxLights: Int
        get() = 4

    /**
     * Guarded by the toolkit lock. The node's value is the buffer size and its pointer is the
     * handle.
     */
    @Synchronized
    fun requestRenderBufferCleanup(handle: Int, bufferSize: Int) {
        val handleAwaitingRemoval = IntNode(bufferSize)
        handleAwaitingRemoval.pointer = handle
        renderBuffersAwaitingRemoval.insertTail(handleAwaitingRemoval)
    }

    override fun setSunCubeTexture(cubeTextureGenerator: AbstractCubeTextureGenerator?) {
        // A generator that is not an OpenGL one throws ClassCastException. Null is accepted.
        sunCubeTextureGenerator = cubeTextureGenerator as AbstractOpenGlCubeTextureGenerator?
    }

    fun loadTextureCombineMode(combineRgb: Int, combineAlpha: Int) {
        // Cached combine modes track unit 0 only. Other units always issue both glTexEnvi calls.
        if (glTexturesCursorPos == 0) {
            var hasCombining = false
            if (textureCombineRgb != combineRgb) {
                OpenGL.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_RGB, combineRgb)
                textureCombineRgb = combineRgb
                hasCombining = true
            }
            if (combineAlpha != textureCombineAlpha) {
                OpenGL.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_ALPHA, combineAlpha)
                textureCombineAlpha = combineAlpha
                hasCombining = true
            }
            if (hasCombining) {
                // Clears bits 0, 2 and 3 of functionMask.
                functionMask = functionMask and 0xd.inv()
                restoreGlyphCombinerSource()
            }
        } else {
            OpenGL.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_RGB, combineRgb)
            OpenGL.glTexEnvi(GL_TEXTURE_ENV, GL_COMBINE_ALPHA, combineAlpha)
        }
    }

    fun invertMatrix(matrix: FloatArray) {
        // Works on a copy so the caller's array is untouched. Indices 1, 5, 9 and 13 are row 1 of
        // the column-major matrix, so the output y is negated.
        val invertedMatrix = FloatArray(16)
        System.arraycopy(matrix, 0, invertedMatrix, 0, 16)
        invertedMatrix[1] = -invertedMatrix[1]
        invertedMatrix[5] = -invertedMatrix[5]
        invertedMatrix[9] = -invertedMatrix[9]
        invertedMatrix[13] = -invertedMatrix[13]
        OpenGL.glMatrixMode(GL_PROJECTION)
        OpenGL.glLoadMatrixf(invertedMatrix, 0)
        // Returns to modelview, which later matrix calls expect.
        OpenGL.glMatrixMode(GL_MODELVIEW)
    }

    override fun hasTextures(): Boolean {
        return true
    }

    override fun setModelMatrix(modelMatrix: Matrix44) {
        // The model matrix must be stored before the view-projection and fog/projection updates,
        // which read it.
        currentModelMatrix.copyFrom(modelMatrix)
        updateViewProjectionMatrix()
        recalculateFogAndProjection()
    }

    companion object {
        @JvmField
        val BUFFER_4F = FloatArray(4)
    }
}
