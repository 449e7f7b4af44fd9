package com.allabex.game.runetek5.toolkit

import com.allabex.game.runetek5.graphics.FramebufferCompositor
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.font.FontRendererGL
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.graphics.texture.AbstractCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.AbstractOpenGlCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.OpenGLArbTextureCubeMapGenerator
import com.allabex.game.runetek5.graphics.texture.OpenGlArbCubeMapTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlCubeTextureGenerator
import com.allabex.game.runetek5.graphics.texture.RectangularTextureGL
import com.allabex.game.runetek5.imageproducer.DirectDisplay
import com.allabex.game.runetek5.imageproducer.IntegratedGraphicsDisplayGL
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.toolkit.opengl.OpenGLTextureCache
import prinevio.OpenGL
import kotlin.math.sqrt

// Lighting, fog, clipping, cube texture and bloom handling for the OpenGL toolkit.
public open class OpenGlToolkit : AbstractToolkit {

    lateinit var viewProjectionMatrix: Matrix44

    @JvmField
    var sunColorRgb: Int = -1

    @JvmField
    var sunColorIntensity: Float = 0.0f

    @JvmField
    var antiSunColorIntensity: Float = 0.0f

    @JvmField
    var sunColorBlue: Float = 0.0f

    @JvmField
    var sunColorRed: Float = 0.0f

    @JvmField
    var sunColorGreen: Float = 0.0f

    lateinit var sunDirection: FloatArray

    lateinit var sunPreviousPosition: FloatArray

    lateinit var antiSunPreviousPosition: FloatArray

    lateinit var lightingDirection: FloatArray

    @JvmField
    var fogColor: Int = -1

    @JvmField
    var fogMinimumStartPosition: Float = 0.0f

    @JvmField
    var fogMin: Float = 0.0f

    @JvmField
    var fogDensity: Int = 0

    @JvmField
    var fogOffset: Int = 0

    @JvmField
    var fogFarDistance: Float = 0.0f

    @JvmField
    var densityFactor: Float = 0.0f

    @JvmField
    var intelGpu: Boolean = false

    @JvmField
    var shadowOffsetX: Int = 0
    @JvmField
    var shadowOffsetZ: Int = 0

    @JvmField
    var sunBrightness: Float = 0.0f

    @JvmField
    var fogStartPosition: Float = 0.0f
    @JvmField
    var fogEndPosition: Float = 0.0f

    @JvmField
    var framebufferCompositor: FramebufferCompositor? = null
    @JvmField
    var rectangularTexture: RectangularTextureGL? = null

    @JvmField
    var textureCache: OpenGLTextureCache? = null

    override fun hasShadows(): Boolean = true

    /**
     * An equal brightness skips the colour update.
     */
    override fun updateSun(sunBrightness: Float) {
        if (this.sunBrightness != sunBrightness) {
            this.sunBrightness = sunBrightness
            updateSunColor()
        }
    }

    public override fun applyLighting(
        sunColor: Int,
        intensity: Float,
        antiIntensity: Float,
        x: Float,
        y: Float,
        z: Float,
    ) {
        // This is compared before sunColorRgb is overwritten below, because the colour split must
        // rerun only when the RGB value really changed.
        val calculateSunColor = sunColorRgb != sunColor
        if (calculateSunColor || sunColorIntensity != intensity || antiSunColorIntensity != antiIntensity) {
            this.sunColorRgb = sunColor
            this.sunColorIntensity = intensity
            this.antiSunColorIntensity = antiIntensity

            if (calculateSunColor) {
                // The mask keeps red in bits 16 to 23 and dividing by 0xff0000 scales it to 0..1
                // without a shift. For example, 0x800000 gives 8388608 / 16711680, about 0.502.
                sunColorRed = (sunColorRgb and 0xff0000).toFloat() / 1.671168E7f
                // 65280 is 0xff00, so the masked green also lands in 0..1 without a shift.
                sunColorGreen = (sunColorRgb and 0xff00).toFloat() / 65280.0f
                sunColorBlue = (sunColorRgb and 0xff).toFloat() / 255.0f

                updateSunColor()
            }
            updateSunLightDiffuse()
        }

        // Exact float comparison. An unchanged position skips the normalisation and both GL light
        // position calls.
        if (sunPreviousPosition[0] != x || sunPreviousPosition[1] != y || sunPreviousPosition[2] != z) {
            sunPreviousPosition[0] = x
            sunPreviousPosition[1] = y
            sunPreviousPosition[2] = z

            antiSunPreviousPosition[0] = -x
            antiSunPreviousPosition[1] = -y
            antiSunPreviousPosition[2] = -z

            // A zero vector gives 1/0 = infinity here, and the direction components become NaN (0
            // * infinity).
            val inverseMagnitude: Float = (1.0 / sqrt((x * x + y * y + z * z).toDouble())).toFloat()

            sunDirection[0] = x * inverseMagnitude
            sunDirection[1] = y * inverseMagnitude
            sunDirection[2] = z * inverseMagnitude

            // LIGHT1 points opposite the sun, so it lights the faces LIGHT0 leaves dark.
            lightingDirection[0] = -sunDirection[0]
            lightingDirection[1] = -sunDirection[1]
            lightingDirection[2] = -sunDirection[2]

            setLightingSourceParams()

            // This is the horizontal shift per 256 units of height. For example, x=100 and y=200
            // gives 128. If y is 0, the float division gives infinity or NaN, and toInt() turns
            // those into Int.MAX_VALUE/Int.MIN_VALUE or 0.
            shadowOffsetX = (x * 256.0f / y).toInt()
            shadowOffsetZ = (z * 256.0f / y).toInt()
        }
    }

    // Clip flags: 1/2 outside left/right, 4/8 outside bottom/top, 0x10/0x20 outside near/far.
    public override fun isColumnOnScreen(x: Int, z: Int, yLow: Int, yHigh: Int): Int {
        val m = viewProjectionMatrix.elements
        var clipFlags = 0

        val fx = x.toFloat()
        val fz = z.toFloat()

        val zBase = m[14] + m[2] * fx + m[10] * fz
        val wBase = m[15] + m[3] * fx + m[11] * fz
        val xBase = m[12] + m[0] * fx + m[8] * fz
        val yBase = m[13] + m[1] * fx + m[9] * fz

        val loY = yLow.toFloat()
        val hiY = yHigh.toFloat()

        val clipZMin = zBase + m[6] * loY
        val clipZMax = zBase + m[6] * hiY
        val clipWMin = wBase + m[7] * loY
        val clipWMax = wBase + m[7] * hiY

        // Near and far are exclusive here, while left/right and bottom/top are tested
        // independently.
        if (clipZMin < -clipWMin && clipZMax < -clipWMax) {
            clipFlags = clipFlags or 0x10
        } else if (clipZMin > clipWMin && clipZMax > clipWMax) {
            clipFlags = clipFlags or 0x20
        }

        val clipXMin = xBase + m[4] * loY
        val clipXMax = xBase + m[4] * hiY

        if (clipXMin < -clipWMin && clipXMax < -clipWMax) {
            clipFlags = clipFlags or 1
        }
        if (clipXMin > clipWMin && clipXMax > clipWMax) {
            clipFlags = clipFlags or 2
        }

        val clipYMin = yBase + m[5] * loY
        val clipYMax = yBase + m[5] * hiY

        if (clipYMin < -clipWMin && clipYMax < -clipWMax) {
            clipFlags = clipFlags or 4
        }
        if (clipYMin > clipWMin && clipYMax > clipWMax) {
            clipFlags = clipFlags or 8
        }

        return clipFlags
    }

    /**
     * Batch form of isColumnOnScreen for one x. zs, yLow, yHigh and out must each hold at least
     * count entries. The x terms are computed once outside the loop.
     */
    public override fun isColumnRunOnScreen(
        x: Int,
        zs: IntArray,
        yLow: IntArray,
        yHigh: IntArray,
        out: IntArray,
        count: Int
    ) {
        val m = viewProjectionMatrix.elements
        val m0: Float = m[0]; val m1: Float = m[1]; val m2: Float = m[2]; val m3: Float = m[3]
        val m4: Float = m[4]; val m5: Float = m[5]; val m6: Float = m[6]; val m7: Float = m[7]
        val m8: Float = m[8]; val m9: Float = m[9]; val m10: Float = m[10]; val m11: Float = m[11]

        val fx = x.toFloat()
        val zBaseX = m[14] + m2 * fx
        val wBaseX = m[15] + m3 * fx
        val xBaseX = m[12] + m0 * fx
        val yBaseX = m[13] + m1 * fx

        for (i in 0 until count) {
            val fz = zs[i].toFloat()

            val zBase = zBaseX + m10 * fz
            val wBase = wBaseX + m11 * fz
            val xBase = xBaseX + m8 * fz
            val yBase = yBaseX + m9 * fz

            val loY = yLow[i].toFloat()
            val hiY = yHigh[i].toFloat()

            val clipWMin = wBase + m7 * loY
            val clipWMax = wBase + m7 * hiY

            val clipZMin = zBase + m6 * loY
            val clipZMax = zBase + m6 * hiY

            var clipFlags = 0

            if (clipZMin < -clipWMin && clipZMax < -clipWMax) {
                clipFlags = clipFlags or 0x10
            } else if (clipZMin > clipWMin && clipZMax > clipWMax) {
                clipFlags = clipFlags or 0x20
            }

            val clipXMin = xBase + m4 * loY
            val clipXMax = xBase + m4 * hiY

            if (clipXMin < -clipWMin && clipXMax < -clipWMax) {
                clipFlags = clipFlags or 1
            }
            if (clipXMin > clipWMin && clipXMax > clipWMax) {
                clipFlags = clipFlags or 2
            }

            val clipYMin = yBase + m5 * loY
            val clipYMax = yBase + m5 * hiY

            if (clipYMin < -clipWMin && clipYMax < -clipWMax) {
                clipFlags = clipFlags or 4
            }
            if (clipYMin > clipWMin && clipYMax > clipWMax) {
                clipFlags = clipFlags or 8
            }

            out[i] = clipFlags
        }
    }

    /**
     * Only the min and max corners are projected, not all eight box corners.
     */
    override fun isOnScreen(
        minX: Int,
        minY: Int,
        minZ: Int,
        maxX: Int,
        maxY: Int,
        maxZ: Int
    ): Int {
        var clipFlags = 0

        val clipZMin = viewProjectionMatrix.elements[14] + viewProjectionMatrix.elements[2] * minX + viewProjectionMatrix.elements[6] * minY + viewProjectionMatrix.elements[10] * minZ
        val clipZMax = viewProjectionMatrix.elements[14] + viewProjectionMatrix.elements[2] * maxX + viewProjectionMatrix.elements[6] * maxY + viewProjectionMatrix.elements[10] * maxZ
        val clipWMin = viewProjectionMatrix.elements[15] + viewProjectionMatrix.elements[3] * minX + viewProjectionMatrix.elements[7] * minY + viewProjectionMatrix.elements[11] * minZ
        val clipWMax = viewProjectionMatrix.elements[15] + viewProjectionMatrix.elements[3] * maxX + viewProjectionMatrix.elements[7] * maxY + viewProjectionMatrix.elements[11] * maxZ

        if (clipZMin < -clipWMin && clipZMax < -clipWMax) {
            clipFlags = clipFlags or 0x10
        } else if (clipZMin > clipWMin && clipZMax > clipWMax) {
            clipFlags = clipFlags or 0x20
        }

        val clipXMin = viewProjectionMatrix.elements[12] + viewProjectionMatrix.elements[0] * minX + viewProjectionMatrix.elements[4] * minY + viewProjectionMatrix.elements[8] * minZ
        val clipXMax = viewProjectionMatrix.elements[12] + viewProjectionMatrix.elements[0] * maxX + viewProjectionMatrix.elements[4] * maxY + viewProjectionMatrix.elements[8] * maxZ

        if (clipXMin < -clipWMin && clipXMax < -clipWMax) {
            clipFlags = clipFlags or 1
        }
        if (clipXMin > clipWMin && clipXMax > clipWMax) {
            clipFlags = clipFlags or 2
        }

        val clipYMin = viewProjectionMatrix.elements[13] + viewProjectionMatrix.elements[1] * minX + viewProjectionMatrix.elements[5] * minY + viewProjectionMatrix.elements[9] * minZ
        val clipYMax = viewProjectionMatrix.elements[13] + viewProjectionMatrix.elements[1] * maxX + viewProjectionMatrix.elements[5] * maxY + viewProjectionMatrix.elements[9] * maxZ

        if (clipYMin < -clipWMin && clipYMax < -clipWMax) {
            clipFlags = clipFlags or 4
        }
        if (clipYMin > clipWMin && clipYMax > clipWMax) {
            clipFlags = clipFlags or 8
        }

        return clipFlags
    }

    override fun createFontRenderer(
        fontMetrics: FontMetrics?,
        spriteTypes: Array<SpriteType>?,
        isPlain: Boolean
    ): AbstractFontRenderer = FontRendererGL(this, fontMetrics!!, spriteTypes!!, isPlain)

    fun configureFog(densityFactor: Float, fogMinDistance: Float) {
        this.densityFactor = densityFactor
        fogMin = fogMinDistance

        setFogRange()
    }

    fun updateSunLightDiffuse() {
        BUFFER_4F[0] = sunColorIntensity * sunColorRed
        BUFFER_4F[1] = sunColorIntensity * sunColorGreen
        BUFFER_4F[2] = sunColorIntensity * sunColorBlue
        BUFFER_4F[3] = 1.0f

        // GL_LIGHT0, GL_DIFFUSE
        OpenGL.glLightfv(16384, 4609, BUFFER_4F, 0)

        // LIGHT1 reuses the sun colour, scaled by the negated anti-sun intensity.
        BUFFER_4F[0] = -antiSunColorIntensity * sunColorRed
        BUFFER_4F[1] = -antiSunColorIntensity * sunColorGreen
        BUFFER_4F[2] = -antiSunColorIntensity * sunColorBlue
        BUFFER_4F[3] = 1.0f;

        // GL_LIGHT1, GL_DIFFUSE
        OpenGL.glLightfv(16385, 4609, BUFFER_4F, 0)
    }

    fun setLightingSourceParams() {
        // GL_LIGHT0 / GL_LIGHT1, GL_POSITION
        OpenGL.glLightfv(16384, 4611, sunDirection, 0)
        OpenGL.glLightfv(16385, 4611, lightingDirection, 0)
    }

    fun setFogRange() {
        // For example, far 3000, offset 0 and min 500 give end 2500. Density 100 * factor 5 then
        // gives start 2000, which is raised to fogMinimumStartPosition if lower.
        fogEndPosition = fogFarDistance - fogOffset - fogMin
        fogStartPosition = fogEndPosition - fogDensity * densityFactor

        if (fogStartPosition < fogMinimumStartPosition) {
            fogStartPosition = fogMinimumStartPosition
        }

        // GL_FOG_START, GL_FOG_END
        OpenGL.glFogf(2915, fogStartPosition)
        OpenGL.glFogf(2916, fogEndPosition)

        // Index 3 is not written here. glFogfv reads four floats, so alpha is whatever was last
        // stored in the shared buffer.
        BUFFER_4F[0] = (fogColor and 0xff0000).toFloat() / 1.671168E7f
        BUFFER_4F[1] = (fogColor and 0xff00).toFloat() / 65280.0f
        BUFFER_4F[2] = (fogColor and 0xff).toFloat() / 255.0f

        // GL_FOG_COLOR
        OpenGL.glFogfv(2918, BUFFER_4F, 0)
    }

    /**
     * activeUnit selects SOURCEn/OPERANDn, and GL defines n only as 0 to 2.
     */
    fun setTexture(activeUnit: Int, source: Int, operand: Int) {
        // GL_TEXTURE_ENV, GL_SOURCE0_RGB + unit / GL_OPERAND0_RGB + unit
        OpenGL.glTexEnvi(8960, activeUnit + 34176, source)
        OpenGL.glTexEnvi(8960, activeUnit + 34192, operand)
    }

    override fun createCubeTexture(
        materialAtPositiveX: Int,
        materialAtNegativeX: Int,
        materialAtPositiveY: Int,
        materialAtNegativeY: Int,
        materialAtPositiveZ: Int,
        materialAtNegativeZ: Int
    ): AbstractCubeTextureGenerator {
        // Without ARB cube map support every call throws rather than returning a generator.
        if (arbTextureCubeMap) {
            return OpenGLArbTextureCubeMapGenerator(
                this,
                materialAtPositiveX, materialAtNegativeX, materialAtPositiveY, materialAtNegativeY,
                materialAtPositiveZ, materialAtNegativeZ
            )
        } else {
            throw UnsupportedOperationException("Cube map not supported")
        }
    }

    override fun drawQuad(
        cubeTexA: AbstractCubeTextureGenerator?,
        cubeTexB: AbstractCubeTextureGenerator?,
        alpha: Float,
        previousResult: AbstractCubeTextureGenerator?
    ): AbstractCubeTextureGenerator? {
        // Without both inputs, cube map support and intelGpu, no blend is drawn. The input nearer
        // to alpha is returned instead, A below 0.5 and B otherwise.
        if (cubeTexA == null || cubeTexB == null || !arbTextureCubeMap || !intelGpu) {
            return if (alpha < 0.5f) cubeTexA else cubeTexB
        }

        val cubeGenA = cubeTexA as AbstractOpenGlCubeTextureGenerator
        val cubeGenB = cubeTexB as AbstractOpenGlCubeTextureGenerator

        val cubeTextureA = cubeGenA.cubeTexture ?: return if (alpha < 0.5f) cubeTexA else cubeTexB
        val cubeTextureB = cubeGenB.cubeTexture ?: return if (alpha < 0.5f) cubeTexA else cubeTexB

        val largestMaterialSize = Math.max(cubeTextureA.largestMaterialSize, cubeTextureB.largestMaterialSize)

        // A previous result is reused only if it is neither input and its size matches, so a
        // source texture is never drawn into.
        var result: OpenGlCubeTextureGenerator? =
            if (cubeTexA != previousResult && cubeTexB != previousResult && previousResult is OpenGlCubeTextureGenerator && previousResult.largestMaterialSize == largestMaterialSize) {
                previousResult
            } else {
                null
            }

        if (result == null) {
            result = OpenGlCubeTextureGenerator(this, largestMaterialSize)
        }

        // If the blend draw fails, the caller gets the same nearest-input fallback.
        return if (result.drawQuad(cubeTextureA, cubeTextureB, alpha)) {
            result
        } else {
            if (alpha < 0.5f) cubeTexA else cubeTexB
        }
    }

    @JvmField
    var arbTextureCubeMap: Boolean = false
    @JvmField
    var sunCubeTextureGenerator: AbstractOpenGlCubeTextureGenerator? = null

    fun getCubeMap(): OpenGlArbCubeMapTexture? {
        val sunCubeTextureGenerator = this.sunCubeTextureGenerator
        return sunCubeTextureGenerator?.cubeTexture
    }

    /**
     * Setting the system property render.bloom to "false", case-insensitively, disables bloom.
     * Otherwise this call also switches the effect on if it is inactive.
     */
    override fun bloomSupported(): Boolean {
        val property = System.getProperty("render.bloom")
        if (property != null && property.equals("false", true)) {
            return false
        }
        if (rectangularTexture != null) {
            if (!rectangularTexture!!.isActive) {
                // If rectangularTexture is set while framebufferCompositor is null, this throws
                // NullPointerException.
                if (!framebufferCompositor!!.addEffect(rectangularTexture!!)) {
                    return false
                }
                // The bloom cache is cleared whenever the effect is added or removed.
                textureCache?.resetBloomCache()
            }
            return true
        }

        return false
    }

    override fun resetBloom() {
        if (rectangularTexture != null) {
            if (rectangularTexture!!.isActive) {
                framebufferCompositor!!.removeEffect(rectangularTexture!!)
                textureCache?.resetBloomCache()
            }
        }
    }

    override fun bloomEnabled(): Boolean {
        if (rectangularTexture != null) {
            if (rectangularTexture!!.isActive) {
                return true
            }
        }

        return false
    }

    /**
     * These are companion fields, so they apply to every toolkit instance.
     */
    override fun setBloomFilter(whitePoint: Float, bloom: Float, brightpass: Float) {
        RectangularTextureGL.whitePoint = whitePoint
        RectangularTextureGL.bloom = bloom
        RectangularTextureGL.brightpass = brightpass
    }

    override fun compositeBloomEffects() {
        framebufferCompositor?.compositeEffects()
    }

    override fun getImageProducer(): DirectDisplay = IntegratedGraphicsDisplayGL(this)

    companion object {

        // A scratch buffer shared by all instances. Each writer fills it and passes it to GL at
        // once, so its contents last only until the next call.
        @JvmField
        val BUFFER_4F: FloatArray = FloatArray(4)
    }
}
