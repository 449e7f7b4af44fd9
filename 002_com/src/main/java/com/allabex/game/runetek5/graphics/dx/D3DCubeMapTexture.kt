/*
 * Creates a Direct3D cube texture with six square faces of side size and fills each face from the
 * matching array in pixels. Mipmapping is used only when it is requested and the toolkit reports
 * mipmapped cube maps as supported. Binding goes through the toolkit, and filtering is left to the
 * superclass.
 */
package com.allabex.game.runetek5.graphics.dx

import com.allabex.game.runetek5.D3DTexture
import com.allabex.game.runetek5.graphics.texture.sampler.CubeTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.SampleMode
import com.allabex.game.runetek5.toolkit.D3DToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import jagdx.HResult
import jagdx.IDirect3DBaseTexture
import jagdx.IDirect3DCubeTexture

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!gm")
class D3DCubeMapTexture(
    @OriginalArg(0) d3DToolkit: D3DToolkit?,
    @OriginalArg(1) private val size: Int,
    @OriginalArg(2) mipmapped: Boolean,
    @OriginalArg(3) pixels: Array<IntArray>?
) : D3DTexture(
    d3DToolkit,
    GLFormat.RGBA,
    GLActionFormat.BYTE,
    mipmapped && d3DToolkit!!.mipmappedCubeMapSupported,
    size * 6 * size
), CubeTextureSampler {

    /**
     * Reads mipmapped from the superclass constructor. The mipmapped branch passes 0 levels, and
     * the plain branch passes 1 level and usage 0.
     */
    @OriginalMember(owner = "client!gm", name = "g", descriptor = "Lclient!jagdx/IDirect3DCubeTexture;")
    private val texture: IDirect3DCubeTexture? = if (this.mipmapped) {
        // usage 1024 lets the device generate the mip levels
        val iDirect3DDevice = toolkit!!.iDirect3DDevice
        iDirect3DDevice!!.createCubeTexture(size, 0, 1024, 21, 1)
    } else {
        val iDirect3DDevice = toolkit!!.iDirect3DDevice
        iDirect3DDevice!!.createCubeTexture(size, 1, 0, 21, 1)
    }

    /**
     * Runs after the texture initializer above, since Kotlin runs initializers in declaration
     * order, so texture is already set here.
     */
    init {
        val pixelBuffer = toolkit!!.pixelBuffer
        // Faces 0 to 5 are filled in order, so pixels needs six arrays of at least size * size
        // entries.
        for (i in 0..5) {
            val result = texture!!.LockRect(i, 0, 0, 0, size, size, 0, pixelBuffer)
            // If a face fails to lock, it is left unwritten and no error is raised.
            if (HResult.succeeded(result, false)) {
                val rowPitch = pixelBuffer!!.rowPitch
                // When the row pitch equals size * 4 bytes, the rows are contiguous and one write
                // copies the whole face.
                if (rowPitch == size shl 2) {
                    pixelBuffer.writePixels(pixels!![i], 0, 0, size * size)
                } else {
                    // rows are padded, so copy them one at a time
                    for (j in 0 until size) {
                        // Row j is read from source offset j * size and written at byte offset j *
                        // rowPitch.
                        pixelBuffer.writePixels(pixels!![i], j * size, j * rowPitch, size)
                    }
                }
                // Each face is unlocked before the next face is locked.
                texture.UnlockRect(i, 0)
            }
        }
    }

    @OriginalMember(owner = "client!gm", name = "a", descriptor = "(B)V")
    override fun bindTexture() {
        toolkit!!.bindTexture(this)
    }

    @OriginalMember(owner = "client!gm", name = "c", descriptor = "(I)Lclient!jagdx/IDirect3DBaseTexture;")
    override fun getTexture(): IDirect3DBaseTexture? {
        return texture
    }

    @OriginalMember(owner = "client!gm", name = "a", descriptor = "(Lclient!ria;I)V")
    override fun setFilterMode(@OriginalArg(0) filter: SampleMode) {
        // Only forwards to the superclass and adds no behaviour of its own.
        super.setFilterMode(filter)
    }

}
