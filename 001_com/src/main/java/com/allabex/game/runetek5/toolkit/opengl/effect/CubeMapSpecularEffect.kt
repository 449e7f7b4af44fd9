/*
 * Bakes three specular highlight cube maps at construction when the toolkit reports cube map
 * support, and records two display lists: one turns on texture coordinate generation with a fixed
 * 22.5 degree texture rotation, and the other undoes it. toggle replays the setup list and sets
 * enabled, applyEffectParams then binds one of the three maps to texture unit 1, and disable
 * unbinds units 1 and 2 and replays the teardown list. Without cube map support listUtils and
 * cubeMapTextures stay null. toggle then only changes transparency, and applyEffectParams does
 * nothing because enabled never becomes true.
 */
package com.allabex.game.runetek5.toolkit.opengl.effect

import com.allabex.game.runetek5.graphics.texture.OpenGlArbCubeMapTexture
import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.toolkit.opengl.GlListUtils

import prinevio.OpenGL

import kotlin.jvm.JvmField

public class CubeMapSpecularEffect(toolkit: OpenGlToolkit) : MaterialEffectGL(toolkit) {

    @JvmField
    public var listUtils: GlListUtils? = null

    /**
     * Set only by toggle after the setup list runs; it gates applyEffectParams and picks the
     * branch disable takes.
     */
    @JvmField
    public var enabled: Boolean = false

    /**
     * True when fewer than three texture units exist; the effect then uses only units 0 and 1 and
     * bakes the maps at lower strength.
     */
    @JvmField
    public var isLimitedTextureUnits: Boolean = false

    /**
     * Ordered by falling exponent: index 0 holds the 96 map, index 1 the 36 map and index 2 the 12
     * map.
     */
    @JvmField
    public var cubeMapTextures: Array<OpenGlArbCubeMapTexture?>? = null

    init {
        if (toolkit.arbTextureCubeMap) {
            isLimitedTextureUnits = toolkit.maxTextureUnits < 3
            // This is the peak byte any texel can receive, since the cosine never exceeds 1; 127
            // is the largest positive signed byte, so toByte never wraps.
            val maxIntensity = if (isLimitedTextureUnits) {
                48
            } else {
                127
            }
            // Each face has 64 by 64 single-byte texels (4096 entries), filled row by row, so
            // texelIndex equals y * 64 + x.
            val specular12 = Array(6) { ByteArray(4096) }
            val specular96 = Array(6) { ByteArray(4096) }
            val specular36 = Array(6) { ByteArray(4096) }
            var texelIndex = 0
            for (y in 0 until 64) {
                for (x in 0 until 64) {
                    // Maps the texel to [-1, 0.96875] on both axes, then scales (nx, ny, 1) to
                    // unit length; nz is both the scale factor and the z component. Example: x = 0
                    // and y = 32 give nx = -1, ny = 0 and nz ≈ 0.7071, so nx becomes ≈ -0.7071.
                    var nx = 2.0f * x.toFloat() / 64.0f - 1.0f
                    var ny = 2.0f * y.toFloat() / 64.0f - 1.0f
                    var nz = (1.0 / Math.sqrt((nx * nx + 1.0f + ny * ny).toDouble())).toFloat()
                    nx *= nz
                    ny *= nz
                    for (face in 0 until 6) {
                        // Each face uses one signed component of the same unit vector as its
                        // cosine. nz is always positive, so face 5 always stays zero.
                        val f: Float = when (face) {
                            0 -> -nx
                            1 -> nx
                            2 -> ny
                            3 -> -ny
                            4 -> nz
                            else -> -nz
                        }
                        val dot = f
                        var intensity12 = 0
                        var intensity36 = 0
                        var intensity96 = 0
                        // A higher power narrows the highlight. In the example, face 0 gets
                        // 0.7071: 0.7071^12 ≈ 0.0156, times 127 truncates to 1, while the 36 and
                        // 96 powers truncate to 0. A texel pointing straight along a face axis
                        // gets the full maxIntensity in all three maps.
                        if (dot > 0.0f) {
                            intensity96 = (Math.pow(dot.toDouble(), 96.0) * maxIntensity).toInt()
                            intensity36 = (Math.pow(dot.toDouble(), 36.0) * maxIntensity).toInt()
                            intensity12 = (Math.pow(dot.toDouble(), 12.0) * maxIntensity).toInt()
                        } else {
                            intensity12 = 0
                            intensity36 = 0
                            intensity96 = 0
                        }
                        specular96[face][texelIndex] = intensity96.toByte()
                        specular36[face][texelIndex] = intensity36.toByte()
                        specular12[face][texelIndex] = intensity12.toByte()
                    }
                    texelIndex++
                }
            }
            cubeMapTextures = arrayOf(
                OpenGlArbCubeMapTexture(
                    glToolkit,
                    GLFormat.ALPHA,
                    GLActionFormat.PIXEL_FORMAT,
                    specular96,
                    GLFormat.ALPHA,
                ),
                OpenGlArbCubeMapTexture(
                    glToolkit,
                    GLFormat.ALPHA,
                    GLActionFormat.PIXEL_FORMAT,
                    specular36,
                    GLFormat.ALPHA,
                ),
                OpenGlArbCubeMapTexture(
                    glToolkit,
                    GLFormat.ALPHA,
                    GLActionFormat.PIXEL_FORMAT,
                    specular12,
                    GLFormat.ALPHA,
                ),
            )
            // Runs only with cube map support, so listUtils is non-null exactly when the maps
            // exist.
            initializeCombineLists()
        }
    }

    /**
     * Records list 0 for enabling and list 1 for disabling. List 0 issues glTexGeni for three
     * targets on unit 1, enables three capabilities, and loads a 22.5 degree x-axis rotation into
     * the matrix selected by 5890 before switching back to 5888. List 1 disables those
     * capabilities, resets that matrix to identity and restores combine settings. Both lists end
     * with unit 0 active.
     */
    public fun initializeCombineLists() {
        listUtils = GlListUtils(2)
        listUtils!!.newList(0)
        glToolkit.activateTexture(1)
        OpenGL.glTexGeni(8192, 9472, 34065)
        OpenGL.glTexGeni(8193, 9472, 34065)
        OpenGL.glTexGeni(8194, 9472, 34065)
        OpenGL.glEnable(3168)
        OpenGL.glEnable(3169)
        OpenGL.glEnable(3170)
        OpenGL.glMatrixMode(5890)
        OpenGL.glLoadIdentity()
        OpenGL.glRotatef(22.5f, 1.0f, 0.0f, 0.0f)
        OpenGL.glMatrixMode(5888)
        // With three or more units, both unit 1 and unit 2 get combine settings; with fewer, only
        // unit 1 is configured.
        if (isLimitedTextureUnits == false) {
            glToolkit.loadTextureCombineMode(7681, 8448)
            glToolkit.setTexture(0, 34168, 768)
            glToolkit.activateTexture(2)
            glToolkit.loadTextureCombineMode(260, 7681)
            glToolkit.setTexture(0, 34168, 768)
            glToolkit.setTexture(1, 34168, 770)
        } else {
            glToolkit.loadTextureCombineMode(260, 7681)
            glToolkit.setTexture(0, 5890, 770)
        }
        glToolkit.setTextureTransparency(0, 34167)
        glToolkit.activateTexture(0)
        listUtils!!.endList()
        listUtils!!.newList(1)
        glToolkit.activateTexture(1)
        OpenGL.glDisable(3168)
        OpenGL.glDisable(3169)
        OpenGL.glDisable(3170)
        OpenGL.glMatrixMode(5890)
        OpenGL.glLoadIdentity()
        OpenGL.glMatrixMode(5888)
        if (isLimitedTextureUnits == false) {
            glToolkit.loadTextureCombineMode(8448, 8448)
            glToolkit.setTexture(0, 5890, 768)
            glToolkit.activateTexture(2)
            glToolkit.loadTextureCombineMode(8448, 8448)
            glToolkit.setTexture(0, 5890, 768)
            glToolkit.setTexture(1, 34168, 768)
        } else {
            glToolkit.loadTextureCombineMode(8448, 8448)
            glToolkit.setTexture(0, 5890, 768)
        }
        glToolkit.setTextureTransparency(0, 5890)
        glToolkit.activateTexture(0)
        listUtils!!.endList()
    }

    override fun isInitialized(): Boolean = true

    override fun toggle(enabled: Boolean) {
        // Needs the lists from initializeCombineLists. Without them, or when enabled is false,
        // only the transparency setting on unit 0 changes. Unit 2 gets the toolkit's texture2d
        // bound before list 0 runs.
        if (listUtils != null && enabled) {
            if (isLimitedTextureUnits == false) {
                glToolkit.activateTexture(2)
                glToolkit.setActiveTexture(glToolkit.texture2d as OpenGlTexture?)
                glToolkit.activateTexture(0)
            }
            listUtils!!.callList(0)
            this.enabled = true
        } else {
            glToolkit.setTextureTransparency(0, 34168)
        }
    }

    override fun loadCombineMode() {
        glToolkit.loadTextureCombineMode(8448, 7681)
    }

    override fun disable() {
        // Undoes toggle by clearing the bindings on unit 2 (when used) and unit 1, replaying list
        // 1 and clearing the flag. The combine mode reset below runs in both branches.
        if (enabled) {
            if (isLimitedTextureUnits == false) {
                glToolkit.activateTexture(2)
                glToolkit.setActiveTexture(null)
            }
            glToolkit.activateTexture(1)
            glToolkit.setActiveTexture(null)
            glToolkit.activateTexture(0)
            listUtils!!.callList(1)
            this.enabled = false
        } else {
            glToolkit.setTextureTransparency(0, 5890)
        }
        glToolkit.loadTextureCombineMode(8448, 8448)
    }

    override fun loadCombiner(texture: OpenGlTexture?, combineMode: Int) {
        glToolkit.setActiveTexture(texture)
        glToolkit.loadTextureCombineMode(combineMode)
    }

    /**
     * specularLevel selects the map: 1 binds the 96 map, 2 the 36 map and 3 the 12 map. Any other
     * value falls outside the three-element array, and effectParam2 is not read.
     */
    override fun applyEffectParams(specularLevel: Int, effectParam2: Int) {
        if (enabled) {
            glToolkit.activateTexture(1)
            glToolkit.setActiveTexture(cubeMapTextures!![specularLevel - 1] as OpenGlTexture?)
            glToolkit.activateTexture(0)
        }
    }
}
