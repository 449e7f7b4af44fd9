package com.allabex.game.runetek5

import com.allabex.game.runetek5.graphics.texture.sampler.SampleMode
import com.allabex.game.runetek5.graphics.texture.sampler.TextureSampler
import com.allabex.game.runetek5.toolkit.D3DToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import jagdx.IDirect3DBaseTexture

/**
 * Common part of the Direct3D textures: the pixel format and component type, whether the device
 * builds the mip levels, and the sampling filter that D3DToolkit.bindTexture applies. The texture
 * memory (pixel count times bytes per pixel) is counted in the toolkit while the texture lives.
 */
abstract class D3DTexture(
    @JvmField val toolkit: D3DToolkit?,
    @JvmField val format: GLFormat?,
    @JvmField val type: GLActionFormat?,
    @JvmField val mipmapped: Boolean,
    pixelCount: Int,
) : TextureSampler {
    @JvmField
    var filter: SampleMode = SampleMode.LINEAR

    /**
     * For example, a 256 x 256 texture at 4 bytes per pixel and 1 byte per entry counts 262,144
     * bytes.
     */
    private val memorySize: Int = pixelCount * format!!.bytesPerPixel * type!!.bytesPerEntry

    init {
        // The size is counted at construction. Only deallocate takes it off, subtracting the same
        // memorySize.
        toolkit!!.texturesSizeOccupied += memorySize
    }

    /** The device texture to bind. */
    abstract fun getTexture(): IDirect3DBaseTexture?

    open fun setFilterMode(filter: SampleMode) {
        this.filter = filter
    }

    override fun setSamplerMode(mode: SampleMode) {
        // Sampler mode changes go through setFilterMode, so a subclass override sees them too.
        setFilterMode(mode)
    }

    override fun deallocate() {
        getTexture()?.a(9275)
        toolkit!!.texturesSizeOccupied -= memorySize
    }
}
