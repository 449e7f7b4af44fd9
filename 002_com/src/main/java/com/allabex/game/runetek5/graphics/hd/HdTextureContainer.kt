/*
 * Builds the wave, billow and noise textures for the HD renderer from pixel data that is generated
 * once and kept in companion fields shared by every container. The constructor first calls
 * initializeTextureData to fill those buffers. It then chooses one of two layouts from
 * texture3dSupported. With 3D support it makes 128x128x16 volume textures and, if the toolkit's 3D
 * shader builds, a mipmapped noise volume. Without it, it cuts the same buffers into sixteen
 * 128x128 2D slices each.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.ByteArrayWrapper
import com.allabex.game.runetek5.graphics.texture.water.GLBillowTextureData
import com.allabex.game.runetek5.graphics.texture.water.NativeWaveTextureData
import com.allabex.game.runetek5.graphics.texture.water.PerlinWaterTextureGenerator
import com.allabex.game.runetek5.graphics.texture.water.PerlinNoiseGenerator

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * TextureContainer provides and manages textures available client-side.
 * @param glToolkit the toolkit used to interface with the graphics card.
 */
public class HdTextureContainer(
    glToolkit: HdToolkit?
) {
    /**
     * Stays null unless the 3D shader was created and its activate call succeeded.
     */
    @JvmField
    public var noiseTexture3d: HdVolumeTexture? = null
    /**
     * Filled only when 3D textures are unsupported, with sixteen slices of the wave data.
     */
    @JvmField
    public var waveTextures2d: Array<Hd2DTexture?>? = null
    /**
     * Volume built from the billow buffer, set only when 3D textures are supported;
     * HdWaterfallEffect binds it on texture unit 1.
     */
    @JvmField
    public var texture3d: HdVolumeTexture? = null
    /**
     * Set only when 3D textures are supported, from the whole wave buffer as one 128x128x16
     * volume.
     */
    @JvmField
    public var waveTexture3d: HdVolumeTexture? = null
    @JvmField
    public var billowTextures2d: Array<Hd2DTexture?>? = null

    /**
     * Returns whether 3d textures are supported.
     */
    @JvmField
    public val texture3dSupported: Boolean

    /**
     * Initialises the TextureContainer.
     */
    init {
        var data: ByteArray?
        this.texture3dSupported = glToolkit!!.texture3dSupported
        // Must run before the unwraps below, because they read the shared buffers it fills.
        initializeTextureData(glToolkit)
        if (this.texture3dSupported) {
            data = ByteArrayWrapper.unwrap(false, waveTextureBuffer)
            this.waveTexture3d = HdVolumeTexture(glToolkit, 6410, 128, 128, 16, data, 6410)
            data = ByteArrayWrapper.unwrap(false, billowTextureBuffer)
            this.texture3d = HdVolumeTexture(glToolkit, 6410, 128, 128, 16, data, 6410)
            val texture3dShader = glToolkit.texture3dShader
            if (texture3dShader != null && texture3dShader.createShader()) {
                data = ByteArrayWrapper.unwrap(false, noiseTextureBuffer)
                this.noiseTexture3d = HdVolumeTexture(glToolkit, 6408, 128, 128, 16)
                // A temporary source volume built from the noise data, which activate uses to fill
                // the empty noiseTexture3d.
                val noiseTexture = HdVolumeTexture(glToolkit, 6409, 128, 128, 16, data, 6409)
                if (texture3dShader.activate(this.noiseTexture3d, noiseTexture, 2.0f)) {
                    this.noiseTexture3d!!.generateMipmaps()
                } else {
                    this.noiseTexture3d!!.delete()
                    this.noiseTexture3d = null
                }
                // The source volume is deleted on both paths; only noiseTexture3d outlives the
                // constructor.
                noiseTexture.delete()
            }
        } else {
            this.waveTextures2d = arrayOfNulls<Hd2DTexture>(16)
            var unwrapBlock: ByteArray?
            for (i in 0 until 16) {
                // Each slice is 256*128 = 32768 bytes, two per texel of 128x128, so slice 3 starts
                // at byte 98304.
                unwrapBlock = ByteArrayWrapper.unwrapBlock(waveTextureBuffer, i * 256 * 128)
                this.waveTextures2d!![i] = Hd2DTexture(glToolkit, 3553, 6410, 128, 128, true, unwrapBlock, 6410, false)
            }
            this.billowTextures2d = arrayOfNulls<Hd2DTexture>(16)
            for (j in 0 until 16) {
                // Same 32768-byte stride as the wave slices, written as 2*16384.
                unwrapBlock = ByteArrayWrapper.unwrapBlock(billowTextureBuffer, j * 2 * 16384)
                this.billowTextures2d!![j] = Hd2DTexture(glToolkit, 3553, 6410, 128, 128, true, unwrapBlock, 6410, false)
            }
        }
    }

    public companion object {
        @JvmField
        public var noiseTextureBuffer: Any? = null
        @JvmField
        public var waveTextureBuffer: Any? = null
        @JvmField
        public var billowTextureBuffer: Any? = null

        /**
         * Each buffer is built only while it is null, so later containers reuse it. The noise
         * buffer also needs createShader to succeed, and the constructor calls createShader again.
         */
        @JvmStatic
        public fun initializeTextureData(glToolkit: HdToolkit?) {
            var textureData: ByteArray?
            if (waveTextureBuffer == null) {
                val waterfallTexture = NativeWaveTextureData()
                textureData = waterfallTexture.getData()
                waveTextureBuffer = ByteArrayWrapper.wrap(textureData)
            }
            if (billowTextureBuffer == null) {
                val billowTexture = GLBillowTextureData()
                textureData = billowTexture.getData()
                billowTextureBuffer = ByteArrayWrapper.wrap(textureData)
            }
            val texture3dShader = glToolkit!!.texture3dShader
            if (texture3dShader != null && texture3dShader.createShader() && noiseTextureBuffer == null) {
                val noiseBuffer = PerlinWaterTextureGenerator.generatePerlinWaterTexture(PerlinNoiseGenerator())
                noiseTextureBuffer = ByteArrayWrapper.wrap(noiseBuffer)
            }
        }
    }
}
