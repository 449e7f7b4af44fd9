package com.allabex.game.runetek5.graphics.shader

import com.allabex.game.runetek5.graphics.hd.HdToolkit
import com.allabex.game.runetek5.graphics.hd.HdVolumeTexture
import com.allabex.game.runetek5.graphics.hd.gl.HdGl
import com.allabex.game.runetek5.graphics.texture.OpenGl3DTexture
import com.allabex.game.runetek5.graphics.texture.water.NativeWaterTexture
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import prinevio.OpenGL
import kotlin.jvm.JvmField

/**
 * Turns the water's luminance height volume (16 slices of 128x128) into the RGBA volume the GL
 * water effects sample: xyz the wrapped height gradient normal, alpha the height, as the native
 * toolkit's water builds it (NativeWaterTexture.normalMap).
 */
class Texture3DShaderGL(@JvmField val toolkit: OpenGlToolkit) {
    /** Whether the volume can be made here: it needs 3D textures. */
    fun createShader(): Boolean = toolkit.texture3dSupported

    /**
     * Fills [target] (an RGBA 128x128x16 volume) from the heights [data] that [source] holds.
     * Returns false when the heights are not one full volume.
     */
    fun activate(target: OpenGl3DTexture, source: OpenGl3DTexture, data: ByteArray): Boolean {
        // One full volume of 128x128x16 is 262144 bytes. Any other size leaves target untouched.
        if (data.size != source.width * source.height * source.depth) return false
        val normals = NativeWaterTexture.normalMap(data)
        toolkit.bindTextureForMutation(target)
        // 3317 = GL_UNPACK_ALIGNMENT, 5121 = GL_UNSIGNED_BYTE, 6408 = GL_RGBA
        OpenGL.glPixelStorei(3317, 1)
        OpenGL.glTexImage3Dub(
            target.textureTarget, 0, OpenGlToolkit.getInternalTextureFormat(target.internalFormat, target.actionFormat),
            target.width, target.height, target.depth, 0, 6408, 5121, normals, 0,
        )
        OpenGL.glPixelStorei(3317, 4)
        return true
    }

    /**
     * The HD toolkit's form: reads the heights back from the luminance volume [source] and fills
     * the RGBA volume [target], the height gradients weighted by [scale]. False without a target.
     */
    fun activate(target: HdVolumeTexture?, source: HdVolumeTexture, scale: Float): Boolean {
        // Without a target nothing is read or uploaded.
        if (target == null) return false
        // Throws ClassCastException when the toolkit is not an HdToolkit.
        val hdToolkit = toolkit as HdToolkit
        val data = ByteArray(source.width * source.height * source.depth)
        hdToolkit.setActiveTexture(source)
        // 6409 = GL_LUMINANCE, 5121 = GL_UNSIGNED_BYTE
        HdGl.glPixelStorei(3333, 1)
        // Reads level 0 of the source back as one luminance byte per texel into data, which is
        // sized from the source's dimensions.
        HdGl.glGetTexImageub(source.target, 0, 6409, 5121, data, 0)
        HdGl.glPixelStorei(3333, 4)
        // Unlike the other form, the gradients here are weighted by scale.
        val normals = NativeWaterTexture.normalMap(data, scale)
        hdToolkit.setActiveTexture(target)
        HdGl.glPixelStorei(3317, 1)
        HdGl.glTexImage3Dub(target.target, 0, target.internalFormat, target.width, target.height, target.depth, 0, 6408, 5121, normals, 0)
        HdGl.glPixelStorei(3317, 4)
        return true
    }
}
