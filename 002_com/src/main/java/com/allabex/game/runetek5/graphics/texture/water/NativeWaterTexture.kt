/*
 * Builds the water textures for a native toolkit. The constructor chooses between one 3D texture
 * and sixteen 2D slices per data set, and fills the shared wave and billow buffers in the
 * companion only once. It then creates textures from those buffers. readyToSample reports whether
 * the wave textures exist. loadNormalMap lazily builds an RGBA 3D normal texture from Perlin
 * heights that are also cached in the companion.
 */
package com.allabex.game.runetek5.graphics.texture.water

import com.allabex.game.runetek5.ByteArrayWrapper
import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.Texture3DSampler
import com.allabex.game.runetek5.toolkit.AbstractNativeToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.sqrt

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!ur")
public class NativeWaterTexture(
    @OriginalArg(0) nativeToolkit: AbstractNativeToolkit?,
) {
    @OriginalMember(owner = "client!ur", name = "c", descriptor = "Lclient!ir;")
    @JvmField
    public var waterSampler3d: Texture3DSampler? = null

    @OriginalMember(owner = "client!ur", name = "f", descriptor = "Lclient!ir;")
    @JvmField
    public var normalSampler: Texture3DSampler? = null

    @OriginalMember(owner = "client!ur", name = "e", descriptor = "[Lclient!wfa;")
    private var textureSamplers: Array<NativeTextureSampler?>? = null

    @OriginalMember(owner = "client!ur", name = "j", descriptor = "[Lclient!wfa;")
    @JvmField
    public var waterTextureSamplers: Array<NativeTextureSampler?>? = null

    @OriginalMember(owner = "client!ur", name = "h", descriptor = "Lclient!wga;")
    private val activeToolkit: AbstractNativeToolkit

    @OriginalMember(owner = "client!ur", name = "i", descriptor = "Z")
    @JvmField
    public var hasDepth: Boolean

    init {
        // A null toolkit throws here.
        activeToolkit = nativeToolkit!!
        hasDepth = activeToolkit.SUPPORTS_TEXTURE3D
        // 3D is used only if the format is also supported as a 3D texture; otherwise it falls back
        // to 2D slices. The texels are 2-byte luminance-alpha pairs, as in the GL toolkit's water.
        if (hasDepth && !activeToolkit.supports3DTextureFormat(GLFormat.LUMINANCE_ALPHA, GLActionFormat.PIXEL_FORMAT)) {
            hasDepth = false
        }
        // With neither 3D nor 2D LUMINANCE_ALPHA support nothing is created, the samplers stay
        // null and readyToSample returns false.
        if (hasDepth || activeToolkit.supportsTextureFormat(GLFormat.LUMINANCE_ALPHA, GLActionFormat.PIXEL_FORMAT)) {
            generateTextureData()
            if (hasDepth) {
                val unwrapped = ByteArrayWrapper.unwrap(false, waveTextureDataBuffer)
                waterSampler3d = activeToolkit.create3DTexture(GLFormat.LUMINANCE_ALPHA, unwrapped!!)
                val buffer = ByteArrayWrapper.unwrap(false, billowTextureDataBuffer)
                activeToolkit.create3DTexture(GLFormat.LUMINANCE_ALPHA, buffer!!)
            } else {
                waterTextureSamplers = arrayOfNulls(16)
                for (i in 0 until 16) {
                    // Slice i starts at byte 32768 * i; slice 15 starts at 491520 and ends at
                    // 524288, the buffer length.
                    val data = ByteArrayWrapper.unwrapBlock(waveTextureDataBuffer, 128 * 128 * 2 * i)
                    waterTextureSamplers!![i] =
                        activeToolkit.createTextureSampler(GLFormat.LUMINANCE_ALPHA, 128, 128, true, data)
                }
                textureSamplers = arrayOfNulls(16)
                for (i in 0 until 16) {
                    val data = ByteArrayWrapper.unwrapBlock(billowTextureDataBuffer, 128 * 128 * 2 * i)
                    textureSamplers!![i] =
                        activeToolkit.createTextureSampler(GLFormat.LUMINANCE_ALPHA, 128, 128, true, data)
                }
            }
        }
    }

    /**
     * Checks only the wave textures of whichever mode the constructor chose.
     */
    @OriginalMember(owner = "client!ur", name = "a", descriptor = "(I)Z")
    public fun readyToSample(): Boolean =
        if (hasDepth) waterSampler3d != null else waterTextureSamplers != null

    @OriginalMember(owner = "client!ur", name = "a", descriptor = "(B)Z")
    public fun loadNormalMap(): Boolean {
        // Once the normal texture exists, later calls return true at once. If create3DTexture
        // gives null, the next call computes the normals again but reuses the cached heights.
        if (normalSampler == null) {
            var heightData: ByteArray? = null
            if (hdrDatabuffer == null) {
                // 16 slices of 128x128 Perlin heights, the same noise the GL toolkit's water uses.
                heightData = PerlinWaterTextureGenerator.generatePerlinWaterTexture(PerlinNoiseGenerator())
                hdrDatabuffer = ByteArrayWrapper.wrap(heightData)
            }
            // Both the fresh and the cached path read the heights back through the same unwrap.
            heightData = ByteArrayWrapper.unwrap(false, hdrDatabuffer)
            // Uses the default scale of 1.
            val normals = normalMap(heightData!!)
            normalSampler = activeToolkit.create3DTexture(GLFormat.RGBA, normals)
        }
        return normalSampler != null
    }

    public companion object {

        /**
         * The RGBA normal map of 16 slices of 128x128 heights: xyz the wrapped height gradient
         * normal, alpha the height (the GL toolkit's Texture3DShaderGL fills its volume with it too).
         * The gradients are weighted by [scale] before they are normalised.
         */
        @JvmStatic
        public fun normalMap(heightData: ByteArray, scale: Float = 1.0f): ByteArray {
            // The output has 4 bytes per input byte. heightData needs at least 262144 bytes (16 *
            // 128 * 128), or the reads throw.
            val normals = ByteArray(heightData.size * 4)
            var outIndex = 0
            // Normals come from the wrapped height gradients; alpha keeps the height.
            for (i in 0 until 16) {
                val depthOffset = 128 * 128 * i
                var sourceIndex = depthOffset
                for (j in 0 until 128) {
                    val currentRow = depthOffset + j * 128
                    // Masking with 127 wraps the neighbours within a slice: for j = 0, j - 1
                    // becomes 127, and for j = 127, j + 1 becomes 0. The same holds for k, so
                    // edges take their neighbours from the opposite side.
                    val prevRow = depthOffset + (j - 1 and 127) * 128
                    val nextRow = depthOffset + (j + 1 and 127) * 128
                    for (k in 0 until 128) {
                        val above = heightData[k + prevRow].toInt() and 255
                        val below = heightData[nextRow + k].toInt() and 255
                        val verticalGradient = (above - below) * scale
                        val left = heightData[currentRow + (k - 1 and 127)].toInt() and 255
                        val right = heightData[currentRow + (k + 1 and 127)].toInt() and 255
                        val horizontalGradient = (left - right) * scale
                        // 16384 is 128 squared, so (h, 128, v) times normalScale has length 128. A
                        // flat spot gives normalScale 1 and bytes (127, 255, 127). A horizontal
                        // gradient of 128 gives normalScale about 0.707 and bytes (217, 217, 127).
                        val normalScale = (128.0 / sqrt(
                            (horizontalGradient * horizontalGradient + verticalGradient * verticalGradient + 16384.0f).toDouble()
                        )).toFloat()
                        normals[outIndex++] = ((horizontalGradient * normalScale + 127.0f).toInt() and 255).toByte()
                        normals[outIndex++] = ((normalScale * 128.0f + 127.0f).toInt() and 255).toByte()
                        normals[outIndex++] = ((normalScale * verticalGradient + 127.0f).toInt() and 255).toByte()
                        // sourceIndex advances one byte for every four output bytes, so alpha is
                        // the height at the same texel.
                        normals[outIndex++] = heightData[sourceIndex++]
                    }
                }
            }
            return normals
        }

        /**
         * This field and the two below are process-wide caches holding wrapped byte arrays. They
         * are shared by every instance and stay null until first generated.
         */
        @OriginalMember(owner = "client!sh", name = "d", descriptor = "Ljava/lang/Object;")
        @JvmField
        public var billowTextureDataBuffer: Any? = null

        @OriginalMember(owner = "client!aha", name = "e", descriptor = "Ljava/lang/Object;")
        @JvmField
        public var waveTextureDataBuffer: Any? = null

        @OriginalMember(owner = "client!uh", name = "i", descriptor = "Ljava/lang/Object;")
        @JvmField
        public var hdrDatabuffer: Any? = null

        /**
         * Each buffer is generated only while null, so building further instances reuses the same
         * wave and billow data.
         */
        @JvmStatic
        @OriginalMember(owner = "client!sc", name = "b", descriptor = "(B)V")
        public fun generateTextureData() {
            var data: ByteArray? = null
            if (waveTextureDataBuffer == null) {
                val waveNoiseData = NativeWaveNoiseData()
                data = waveNoiseData.getData()
                waveTextureDataBuffer = ByteArrayWrapper.wrap(data)
            }
            if (billowTextureDataBuffer == null) {
                val billowData = NativeBillowTextureData()
                data = billowData.getData()
                billowTextureDataBuffer = ByteArrayWrapper.wrap(data)
            }
        }
    }
}
