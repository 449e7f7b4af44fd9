/*
 * Lazily builds an ARB cube map texture from six materials, one for each face in +X, −X, +Y, −Y,
 * +Z, −Z order. The cubeTexture getter returns null while any material is still uncached, and a
 * later read tries again. Once built, the texture is stored in arbCubeMapTexture and returned
 * unchanged after that.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

public class OpenGLArbTextureCubeMapGenerator(openglToolkit: OpenGlToolkit, materialAtPositiveX: Int, materialAtNegativeX: Int,
        materialAtPositiveY: Int, materialAtNegativeY: Int, materialAtPositiveZ: Int, materialAtNegativeZ: Int) : AbstractOpenGlCubeTextureGenerator() {
    @JvmField
    public final val openglToolkit: OpenGlToolkit
    @JvmField
    public final val materialAtPositiveX: Int
    @JvmField
    public final val materialAtNegativeX: Int
    @JvmField
    public final val materialAtPositiveY: Int
    @JvmField
    public final val materialAtNegativeY: Int
    @JvmField
    public final val materialAtPositiveZ: Int
    @JvmField
    public final val materialAtNegativeZ: Int
    /**
     * Stays null until every material is cached and a build completes.
     */
    @JvmField
    public var arbCubeMapTexture: OpenGlArbCubeMapTexture? = null
    init {
         this.openglToolkit = openglToolkit
        this.materialAtPositiveX = materialAtPositiveX
        this.materialAtNegativeX = materialAtNegativeX
        this.materialAtPositiveY = materialAtPositiveY
        this.materialAtNegativeY = materialAtNegativeY
        this.materialAtPositiveZ = materialAtPositiveZ
        this.materialAtNegativeZ = materialAtNegativeZ
    }
    override val cubeTexture: OpenGlArbCubeMapTexture?
            get() {
        if (arbCubeMapTexture == null) {
            val materialProvider = openglToolkit.materialProvider
            MATERIAL_BUFFER[0] = materialAtPositiveX
            MATERIAL_BUFFER[1] = materialAtNegativeX
            MATERIAL_BUFFER[2] = materialAtPositiveY
            MATERIAL_BUFFER[3] = materialAtNegativeY
            MATERIAL_BUFFER[4] = materialAtPositiveZ
            MATERIAL_BUFFER[5] = materialAtNegativeZ
            var isMipmapped = false
            var maxWidth = 0
            for (i in 0..5) {
                // This returns before anything is built or stored, so the next read starts the
                // check over from the first face.
                if (!materialProvider!!.isCached(MATERIAL_BUFFER.get(i))) {
                    return null
                }
                val material = materialProvider.getMaterial(MATERIAL_BUFFER.get(i))
                // The face size is 128 when any material is not small, otherwise 64. For example,
                // five small materials and one large one give 128.
                val size = (if (material.isSmall) 64 else 128)
                if (size > maxWidth) {
                    maxWidth = size
                }
                // A single mipmapped material makes the whole cube mipmapped.
                if (material.mipmapping > 0) {
                    isMipmapped = true
                }
            }
            // A local array, so each build gets its own face pixels rather than a shared buffer.
            val cubeMapPixels = arrayOfNulls<IntArray>(6)
            for (i in 0..5) {
                cubeMapPixels[i] = openglToolkit.materialProvider!!.getPixels(MATERIAL_BUFFER.get(i), 1.0f, maxWidth, maxWidth, false)
            }
            // Uses the RGB internal format. requireNoNulls throws if any face's pixels came back
            // null.
            arbCubeMapTexture = OpenGlArbCubeMapTexture(openglToolkit, GLFormat.RGB, GLActionFormat.PIXEL_FORMAT, maxWidth, isMipmapped, cubeMapPixels.requireNoNulls())
        }
        return arbCubeMapTexture!!
    }
    public companion object {
        @JvmField
        public val MATERIAL_BUFFER: IntArray = IntArray(6)
    }
}
