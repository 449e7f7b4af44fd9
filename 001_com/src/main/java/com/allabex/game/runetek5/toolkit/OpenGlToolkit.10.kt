package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.opengl.EffectManagerGL
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import prinevio.OpenGL
import java.awt.Canvas

open class OpenGlToolkit(
    canvas: Canvas,
    materials: MaterialProvider,
    private val multiSamples: Int
) : AbstractToolkit(canvas, materials) {

    @JvmField
    val viewMatrix43 = Matrix43()

    @JvmField
    val viewMatrix44 = Matrix44()

    @JvmField
    val currentModelMatrix = Matrix44()

    @JvmField
    val viewProjectionMatrix = Matrix44()

    @JvmField
    var fogDensity: Int = 0

    @JvmField
    var renderStillWater: Boolean = false

    @JvmField
    var effectManager: EffectManagerGL? = null

    @JvmField
    var drawableX: Int = 0

    @JvmField
    var drawableY: Int = 0

    @JvmField
    var imageProducerWidth: Int = 0

    @JvmField
    var imageProducerHeight: Int = 0

    @JvmField
    var imageProducerCenterX: Float = 0.0f

    @JvmField
    var imageProducerCenterY: Float = 0.0f

    @JvmField
    var viewportOriginX: Float = 0.0f

    @JvmField
    var viewportOriginY: Float = 0.0f

    @JvmField
    var fogEnabled: Boolean = false

    @JvmField
    var arbMultisample: Boolean = false

    @JvmField
    var advancedFramebuffers: Boolean = false

    private val pickSavedModel = Matrix44()

    private val pickSavedView44 = Matrix44()

    private val pickSavedViewProjection = Matrix44()

    private val pickSavedView43 = Matrix43()

    private val pickSavedInts = IntArray(4)

    private val pickSavedFloats = FloatArray(4)

    private var pickArmed = false

    /**
     * NaN entries and the Int.MIN_VALUE area X stand apart from any finite matrix and real area,
     * so the first armed call always increments the serial.
     */
    private val pickLastViewProjection = FloatArray(16) { Float.NaN }

    private val pickLastViewport = intArrayOf(Int.MIN_VALUE, 0, 0, 0)

    private var pickSerialValue = 0L

    override fun setPickMatrices(
        model: Matrix44,
        view: Matrix43,
        areaX: Int,
        areaY: Int,
        areaWidth: Int,
        areaHeight: Int
    ) {
        // With LIGHT_PICK_PASS off, the base class handles picking and none of the snapshot or
        // serial fields here are touched.
        if (!LIGHT_PICK_PASS) {
            super.setPickMatrices(model, view, areaX, areaY, areaWidth, areaHeight)
            return
        }
        // Only the first call of a pass snapshots the live state. Later calls overwrite the live
        // fields but keep that snapshot, so endPickPass restores the state from before the pass
        // began, not the previous pick area.
        if (!pickArmed) {
            pickSavedModel.copyFrom(currentModelMatrix)
            pickSavedView44.copyFrom(viewMatrix44)
            pickSavedViewProjection.copyFrom(viewProjectionMatrix)
            pickSavedView43.copyFrom(viewMatrix43)
            pickSavedInts[0] = drawableX
            pickSavedInts[1] = drawableY
            pickSavedInts[2] = imageProducerWidth
            pickSavedInts[3] = imageProducerHeight
            pickSavedFloats[0] = imageProducerCenterX
            pickSavedFloats[1] = imageProducerCenterY
            pickSavedFloats[2] = viewportOriginX
            pickSavedFloats[3] = viewportOriginY
            pickArmed = true
        }
        currentModelMatrix.copyFrom(model)
        viewMatrix43.copyFrom(view)
        viewMatrix44.fromMatrix(viewMatrix43)
        // This is built from viewMatrix44 after the line above refreshed it from the new view, so
        // those two steps must keep their order.
        viewProjectionMatrix.copyFrom(viewMatrix44)
        viewProjectionMatrix.multiplyBy(currentModelMatrix)
        drawableX = areaX
        drawableY = areaY
        imageProducerWidth = areaWidth
        imageProducerHeight = areaHeight
        // Example: areaX 10 and areaWidth 100 give a center of 50.0 and viewportOriginX 60.0.
        imageProducerCenterX = areaWidth / 2.0f
        imageProducerCenterY = areaHeight / 2.0f
        viewportOriginX = areaX + imageProducerCenterX
        viewportOriginY = areaY + imageProducerCenterY
        val vp = viewProjectionMatrix.elements
        // The serial moves only when the view-projection or the area actually changes. Repeated
        // calls with identical inputs leave it as is, so comparing serials detects a change.
        if (!vp.contentEquals(pickLastViewProjection) ||
            pickLastViewport[0] != areaX ||
            pickLastViewport[1] != areaY ||
            pickLastViewport[2] != areaWidth ||
            pickLastViewport[3] != areaHeight
        ) {
            vp.copyInto(pickLastViewProjection)
            pickLastViewport[0] = areaX
            pickLastViewport[1] = areaY
            pickLastViewport[2] = areaWidth
            pickLastViewport[3] = areaHeight
            pickSerialValue++
        }
    }

    override fun endPickPass() {
        // Ending a pass that was never armed, or ending it twice, does nothing, so a stale
        // snapshot is never written over live state.
        if (!pickArmed) {
            return
        }
        pickArmed = false
        currentModelMatrix.copyFrom(pickSavedModel)
        viewMatrix44.copyFrom(pickSavedView44)
        viewProjectionMatrix.copyFrom(pickSavedViewProjection)
        viewMatrix43.copyFrom(pickSavedView43)
        drawableX = pickSavedInts[0]
        drawableY = pickSavedInts[1]
        imageProducerWidth = pickSavedInts[2]
        imageProducerHeight = pickSavedInts[3]
        imageProducerCenterX = pickSavedFloats[0]
        imageProducerCenterY = pickSavedFloats[1]
        viewportOriginX = pickSavedFloats[2]
        viewportOriginY = pickSavedFloats[3]
    }

    /**
     * Reports -1 when the light pick pass is off. Otherwise the value starts at 0 and only grows.
     */
    override fun pickSerial(): Long = if (LIGHT_PICK_PASS) pickSerialValue else -1L

    override fun hasAntiAliasing(): Boolean {
        // Anti-aliasing needs ARB multisample. When bloom is on, it also needs advanced
        // framebuffers.
        return arbMultisample && (!bloomEnabled() || advancedFramebuffers)
    }

    // 2912 = GL_FOG
    fun toggleFog() {
        // A negative fogDensity disables fog even when fogEnabled is set.
        if (fogEnabled && fogDensity >= 0) {
            OpenGL.glEnable(2912)
        } else {
            OpenGL.glDisable(2912)
        }
    }

    fun updateModelViewAndLights() {
        // Loading the identity first makes the view matrix replace the previous modelview instead
        // of multiplying onto it.
        OpenGL.glLoadIdentity()
        OpenGL.glMultMatrixf(viewMatrix44.elements, 0)
        if (renderStillWater) {
            // effectManager must be set whenever renderStillWater is true, or this throws.
            effectManager!!.waterEffect.enable()
        }
        // Lights are set after the view matrix is loaded. In fixed-function OpenGL, light
        // positions are transformed by the modelview current when they are specified.
        setLightingSourceParams()
        renderLights()
    }

    /**
     * Masks combine by bitwise OR, so 0b0101 and 0b0010 give 0b0111.
     */
    override fun mergeFunctionMasks(base: Int, mask: Int): Int = base or mask

    class ProjectionScratch {

        @JvmField
        var verticesX = IntArray(1)

        @JvmField
        var verticesY = IntArray(1)
    }

    private class ClientArrayState {

        var enabled: Boolean? = null

        var bufferId = -1

        var address = -1L

        var size = -1

        var type = -1

        var stride = -1

        /**
         * Returns every field to its unset marker: null for enabled, -1 for the rest.
         */
        fun reset() {
            enabled = null
            bufferId = -1
            address = -1L
            size = -1
            type = -1
            stride = -1
        }
    }

    companion object {

        @JvmStatic
        val POINT_LIGHTS_DISABLED: Boolean = false

        @JvmField
        val LIGHT_PICK_PASS = false

        @JvmStatic
        fun createToolkitHd(
            gameCanvas: Canvas?,
            materialProvider: MaterialProvider?,
            resourceProvider: Js5ResourceProvider?,
            multiSamples: Int
        ): AbstractToolkit {
            // Any failure, including a missing native library or init returning 0, is printed and
            // rethrown as a RuntimeException with an empty message.
            try {
                val belrebexLoaded = AbstractToolkit.isBelrebexLoaded()
                if (!belrebexLoaded) {
                    throw RuntimeException("")
                }
                val loadedPrinevio = AbstractToolkit.getNativeLibraryLoader().loadIntoMemory("prinevio")
                if (!loadedPrinevio) {
                    throw RuntimeException("")
                }
                AbstractToolkit.setIgnoreRepaint(gameCanvas!!)
                val opengl = OpenGL()
                val createdUid = opengl.init(gameCanvas, 8, 8, 8, 24, 0, multiSamples)
                if (createdUid == 0L) {
                    throw RuntimeException("")
                }
                val toolkit = OpenGLNativeToolkit(
                    opengl,
                    gameCanvas,
                    createdUid,
                    materialProvider!!,
                    resourceProvider!!,
                    multiSamples
                )
                // Tables are initialized before the toolkit is returned.
                toolkit.initializeTables()
                return toolkit
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                throw RuntimeException("")
            }
        }

        @JvmStatic
        fun createToolkitLd(
            canvas: Canvas?,
            materialProvider: MaterialProvider?,
            multiSamples: Int
        ): AbstractToolkit {
            // No native context is created here. A null canvas or provider throws.
            return OpenGlToolkit(canvas!!, materialProvider!!, multiSamples)
        }

        @JvmStatic
        fun format(pixelFormat: GLFormat): Int {
            // Unlisted types throw IllegalStateException here, while getInternalTextureFormat
            // throws IllegalArgumentException.
            return when (pixelFormat.formatType) {
                0 -> 6409
                1 -> 6406
                4 -> 6410
                5 -> 6407
                6 -> 6408
                8 -> 6402
                else -> throw IllegalStateException()
            }
        }

        @JvmStatic
        fun getInternalTextureFormat(
            internalFormat: GLFormat,
            actionFormat: GLActionFormat
        ): Int {
            return when {
                // Unlike format, this branch rejects type 8.
                actionFormat === GLActionFormat.PIXEL_FORMAT -> {
                    when (internalFormat.formatType) {
                        0 -> 6409
                        1 -> 6406
                        4 -> 6410
                        5 -> 6407
                        6 -> 6408
                        else -> throw IllegalArgumentException()
                    }
                }
                actionFormat === GLActionFormat.TEXTURE_FORMAT -> {
                    when (internalFormat.formatType) {
                        0 -> 32834
                        1 -> 32830
                        4 -> 36219
                        5 -> 32852
                        6 -> 32859
                        8 -> 33189
                        else -> throw IllegalArgumentException()
                    }
                }
                // Only type 8 is accepted for this action.
                actionFormat === GLActionFormat.DEPTH_COMPONENT_24 -> {
                    if (internalFormat.formatType == 8) {
                        33190
                    } else {
                        throw IllegalArgumentException()
                    }
                }
                actionFormat === GLActionFormat.FLOAT_16_ARB -> {
                    when (internalFormat.formatType) {
                        0 -> 34846
                        1 -> 34844
                        4 -> 34847
                        5 -> 34843
                        6 -> 34842
                        else -> throw IllegalArgumentException()
                    }
                }
                actionFormat === GLActionFormat.FLOAT_32_ARB -> {
                    when (internalFormat.formatType) {
                        0 -> 34840
                        1 -> 34838
                        4 -> 34841
                        5 -> 34837
                        6 -> 34836
                        else -> throw IllegalArgumentException()
                    }
                }
                else -> throw IllegalArgumentException()
            }
        }
    }
}
