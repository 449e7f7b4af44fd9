/*
 * Builds the GPU textures for the water effect from three byte buffers. The buffers are shared
 * across instances through the companion and are created on first use. The constructor fills the
 * caches first, then chooses one of two paths. Without 3D texture support, each buffer becomes 16
 * separate 2D slices. With it, each buffer becomes a single 3D texture, and when the 3D shader
 * compiles, an extra RGBA texture is produced from the Perlin data.
 */
package com.allabex.game.runetek5.graphics.texture.water

import com.allabex.game.runetek5.buffer.DataBuffer
import com.allabex.game.runetek5.graphics.shader.Texture3DShaderGL
import com.allabex.game.runetek5.graphics.texture.OpenGl2DTexture
import com.allabex.game.runetek5.graphics.texture.OpenGl3DTexture
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Which texture fields end up non-null depends on texture3dSupported: only the 2D arrays on one
 * path, only the 3D textures on the other.
 */
class TextureContainerGL(openglToolkit: OpenGlToolkit) {
    @JvmField var textures2d: Array<OpenGl2DTexture?>? = null
    @JvmField var texture3d: OpenGl3DTexture? = null
    @JvmField var billowTextures2d: Array<OpenGl2DTexture?>? = null
    @JvmField var billowTexture3d: OpenGl3DTexture? = null
    @JvmField var hdrTexture3d: OpenGl3DTexture? = null
    @JvmField val texture3dSupported = openglToolkit.texture3dSupported

    companion object {
        /**
         * Companion caches hold prepared data buffers, built once and reused by every later
         * instance.
         */
        @JvmField var waveTextureDataBuffer: Any? = null
        @JvmField var billowTextureDataBuffer: Any? = null
        @JvmField var databufferHdrTexture: Any? = null

        /**
         * Each cache is filled only while it is still null. The HDR buffer needs the shader to
         * exist and createShader to succeed; createShader is evaluated before the null check, so
         * it still runs on each call after the buffer exists.
         */
        @JvmStatic fun initializeTextureData(openglToolkit: OpenGlToolkit) {
            if (waveTextureDataBuffer == null) {
                val waveTextureData = NativeWaveTextureData()
                val data = waveTextureData.getData()
                waveTextureDataBuffer = DataBuffer.createDataBuffer(data)
            }

            if (billowTextureDataBuffer == null) {
                val billowTextureData = GLBillowTextureData()
                val data = billowTextureData.getData()
                billowTextureDataBuffer = DataBuffer.createDataBuffer(data)
            }

            val hdrTextureShader = openglToolkit.texture3dShader
            if (hdrTextureShader != null && hdrTextureShader.createShader() && databufferHdrTexture == null) {
                val noiseGen = PerlinNoiseGenerator()
                val hdrTextureData = PerlinWaterTextureGenerator.generatePerlinWaterTexture(noiseGen)
                databufferHdrTexture = DataBuffer.createDataBuffer(hdrTextureData)
            }
        }
    }

    init {
        initializeTextureData(openglToolkit)

        // 32768 bytes per slice is 128 * 128 texels at two bytes each for LUMINANCE_ALPHA, so
        // slice i starts at i * 32768.
        if (!texture3dSupported) {
            val textures2d = arrayOfNulls<OpenGl2DTexture>(16)

            for (i in textures2d.indices) {
                // The non-null assertion throws if the buffer yields no data at that offset.
                val data = DataBuffer.readDataBuffer(waveTextureDataBuffer, i * 32768)!!
                textures2d[i] = OpenGl2DTexture(
                    openglToolkit,
                    3553, // GL_TEXTURE_2D
                    GLFormat.LUMINANCE_ALPHA,
                    GLActionFormat.PIXEL_FORMAT,
                    0x80,
                    0x80,
                    true,
                    data,
                    GLFormat.LUMINANCE_ALPHA,
                    false
                )
            }

            this.textures2d = textures2d
            val billowTextures2d = arrayOfNulls<OpenGl2DTexture>(16)

            for (i in billowTextures2d.indices) {
                val data = DataBuffer.readDataBuffer(billowTextureDataBuffer, i * 32768)!!
                billowTextures2d[i] = OpenGl2DTexture(
                    openglToolkit,
                    3553, // GL_TEXTURE_2D
                    GLFormat.LUMINANCE_ALPHA,
                    GLActionFormat.PIXEL_FORMAT,
                    0x80,
                    0x80,
                    true,
                    data,
                    GLFormat.LUMINANCE_ALPHA,
                    false
                )
            }

            this.billowTextures2d = billowTextures2d
        } else {
            // The whole buffer is unpacked at once for the 3D path.
            var data = DataBuffer.unpackDataBuffer(waveTextureDataBuffer, false)!!
            texture3d = OpenGl3DTexture(
                openglToolkit,
                GLFormat.LUMINANCE_ALPHA,
                GLActionFormat.PIXEL_FORMAT,
                data,
                GLFormat.LUMINANCE_ALPHA
            )
            data = DataBuffer.unpackDataBuffer(billowTextureDataBuffer, false)!!
            billowTexture3d = OpenGl3DTexture(
                openglToolkit,
                GLFormat.LUMINANCE_ALPHA,
                GLActionFormat.PIXEL_FORMAT,
                data,
                GLFormat.LUMINANCE_ALPHA
            )

            val hdrTextureShader = openglToolkit.texture3dShader
            // createShader is checked again here, and the HDR texture is built only if it
            // succeeds.
            if (hdrTextureShader != null && hdrTextureShader.createShader()) {
                data = DataBuffer.unpackDataBuffer(databufferHdrTexture, false)!!
                // An empty RGBA target; the shader fills it from the temporary luminance texture
                // below.
                hdrTexture3d = OpenGl3DTexture(
                    openglToolkit,
                    GLFormat.RGBA,
                    GLActionFormat.PIXEL_FORMAT
                )

                val tempTexture = OpenGl3DTexture(
                    openglToolkit,
                    GLFormat.LUMINANCE,
                    GLActionFormat.PIXEL_FORMAT,
                    data,
                    GLFormat.LUMINANCE
                )

                // The shader receives the target, the source and the raw data. On failure the
                // target is disposed and left null; on success its mipmaps are generated.
                val activated = hdrTextureShader.activate(hdrTexture3d!!, tempTexture, data)

                if (!activated) {
                    hdrTexture3d!!.dispose()
                    hdrTexture3d = null
                } else {
                    hdrTexture3d!!.generateMipmaps()
                }

                // The luminance source is disposed on both outcomes, since it serves only as input
                // to the shader.
                tempTexture.dispose()
            }
        }
    }
}
