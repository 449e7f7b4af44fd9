/*
 * Lazily builds one cube-map texture from six material ids, using the toolkit's material provider
 * to check availability, read sizes and fetch pixels for each face. Until every face texture is
 * available, reading cubeTexture returns null and caches nothing, so later reads try again. The
 * companion arrays are scratch space shared by every instance and are overwritten on each uncached
 * read.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.MaterialType
import com.allabex.game.runetek5.graphics.gl.GlCubeTexture
import com.allabex.game.runetek5.graphics.gl.GlEnvironmentSampler
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.graphics.gl.GlToolkit

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!dq")
public class OpenGLArbTextureCubeMapGenerator(
    @OriginalArg(0) @field:OriginalMember(owner = "client!dq", name = "o", descriptor = "Lclient!qo;") private val glToolkit: GlToolkit?,
    @OriginalArg(1) @field:OriginalMember(owner = "client!dq", name = "k", descriptor = "I") private val material1: Int,
    @OriginalArg(2) @field:OriginalMember(owner = "client!dq", name = "q", descriptor = "I") private val material2: Int,
    @OriginalArg(3) @field:OriginalMember(owner = "client!dq", name = "m", descriptor = "I") private val material3: Int,
    @OriginalArg(4) @field:OriginalMember(owner = "client!dq", name = "l", descriptor = "I") private val material4: Int,
    @OriginalArg(5) @field:OriginalMember(owner = "client!dq", name = "h", descriptor = "I") private val material5: Int,
    @OriginalArg(6) @field:OriginalMember(owner = "client!dq", name = "s", descriptor = "I") private val material6: Int
) : GlEnvironmentSampler() {
    /**
     * Remains null until a read finds all six faces available; once set, it is returned unchanged.
     */
    @OriginalMember(owner = "client!dq", name = "j", descriptor = "Lclient!q;")
    private var builtCubeTexture: GlCubeTexture? = null

    @OriginalMember(owner = "client!dq", name = "a", descriptor = "(B)Lclient!q;")
    override val cubeTexture: GlCubeTexture?
        get() {
        if (builtCubeTexture == null) {
            val textureSource: MaterialProvider? = glToolkit!!.materialProvider
            // Face slots follow constructor order: material1 at index 0 through material6 at index
            // 5.
            faceMaterialIds[3] = material4
            faceMaterialIds[4] = material5
            faceMaterialIds[2] = material3
            faceMaterialIds[5] = material6
            faceMaterialIds[1] = material2
            faceMaterialIds[0] = material1
            var mipmapping = false
            var largestSize = 0
            for (i in 0..5) {
                // Returning here leaves builtCubeTexture null, so the next read repeats the whole
                // check.
                if (!textureSource!!.textureAvailable(faceMaterialIds[i])) {
                    return null
                }
                val textureMetrics: MaterialType = textureSource.getMetrics(faceMaterialIds[i])!!
                // Example: if five faces are small and one is not, largestSize ends at 128; only
                // when all six are small does it stay 64.
                val size = if (textureMetrics.isSmall) 64 else 128
                if (largestSize < size) {
                    largestSize = size
                }
                // A single face with mipmapping above zero turns mipmapping on for the whole cube.
                if (textureMetrics.mipmapping > 0) {
                    mipmapping = true
                }
            }
            for (j in 0..5) {
                // Each face is requested at largestSize, so all six share one square dimension
                // even when a face is small.
                faceTexturePixels[j] = textureSource!!.getPixels(false, faceMaterialIds[j], 1.0f, largestSize, largestSize)
            }
            builtCubeTexture = GlCubeTexture(this.glToolkit!!, GLFormat.RGB, GLActionFormat.PIXEL_FORMAT, largestSize, mipmapping, faceTexturePixels)
        }
        return builtCubeTexture
    }

    public companion object {
        /**
         * Shared by all instances; the contents hold whatever the most recent build wrote.
         */
        @JvmField
        @OriginalMember(owner = "client!ec", name = "h", descriptor = "[[I")
        public val faceTexturePixels: Array<IntArray?> = arrayOfNulls(6)

        @JvmField
        @OriginalMember(owner = "client!wu", name = "e", descriptor = "[I")
        public val faceMaterialIds: IntArray = IntArray(6)
    }
}
