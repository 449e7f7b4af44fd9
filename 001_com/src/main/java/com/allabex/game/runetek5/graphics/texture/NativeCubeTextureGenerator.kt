/*
 * Builds a native cube texture from six material ids and keeps it once built. getNativeCubeTexture
 * checks that each material is cached and uses one face size for all six: 128 if any material is
 * not small, otherwise 64. It turns mipmapping on if any material has it, then fetches each face's
 * pixels at that size and passes them to the toolkit.
 */
package com.allabex.game.runetek5.graphics.texture

import com.allabex.game.runetek5.graphics.texture.sampler.CubeTextureSampler
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit

public class NativeCubeTextureGenerator(nativeToolkit: AbstractNativeToolkit, material1: Int, material2: Int, material3: Int,
        material4: Int, material5: Int, material6: Int) : AbstractNativeCubeTextureGenerator() {
    @JvmField
    public final val nativeToolkit: AbstractNativeToolkit
    @JvmField
    public final val material1: Int
    @JvmField
    public final val material2: Int
    @JvmField
    public final val material3: Int
    @JvmField
    public final val material4: Int
    @JvmField
    public final val material5: Int
    @JvmField
    public final val material6: Int
    @JvmField
    public var nativeCubeTexture: CubeTextureSampler? = null
    init {
         this.nativeToolkit = nativeToolkit
        this.material1 = material1
        this.material2 = material2
        this.material3 = material3
        this.material4 = material4
        this.material5 = material5
        this.material6 = material6
    }
    override fun getNativeCubeTexture(): CubeTextureSampler? {
        if (nativeCubeTexture == null) {
            val materialProvider = nativeToolkit.materialProvider
            // The ids go to the toolkit in the order material5, material6, then material1 through
            // material4.
            MATERIAL_IDS[0] = material5
            MATERIAL_IDS[1] = material6
            MATERIAL_IDS[2] = material1
            MATERIAL_IDS[3] = material2
            MATERIAL_IDS[4] = material3
            MATERIAL_IDS[5] = material4
            var isMipmapped = false
            var maxWidth = 0
            for (i in 0..5) {
                // An uncached material aborts the build and gives null, so a later call retries.
                if (!materialProvider!!.isCached(MATERIAL_IDS.get(i))) {
                    return null
                }
                val material = materialProvider.getMaterial(MATERIAL_IDS.get(i))
                // For example, five small materials and one large one give a maxWidth of 128; six
                // small ones give 64.
                val size = (if (material.isSmall) 64 else 128)
                if (size > maxWidth) {
                    maxWidth = size
                }
                if (material.mipmapping > 0) {
                    isMipmapped = true
                }
            }
            for (i in 0..5) {
                // Every face is requested at maxWidth by maxWidth, so all six faces match in size.
                MATERIAL_PIXELS[i] = nativeToolkit.materialProvider!!.getPixels(MATERIAL_IDS.get(i), 1.0f, maxWidth, maxWidth, false)
            }
            // requireNoNulls throws if getPixels returned null for any face.
            nativeCubeTexture = nativeToolkit.generateNativeCubeTexture(maxWidth, isMipmapped, MATERIAL_PIXELS.requireNoNulls())
        }
        return nativeCubeTexture!!
    }
    public companion object {
        /**
         * Shared by every instance and refilled on each build attempt, so its contents only mean
         * something during a single getter call.
         */
        @JvmField
        public val MATERIAL_IDS: IntArray = IntArray(6)
        @JvmField
        public val MATERIAL_PIXELS: Array<IntArray?> = arrayOfNulls(6)
    }
}
