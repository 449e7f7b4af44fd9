/*
 * Wraps a Direct3D volume texture. The single constructor creates a one-level volume of the given
 * format and uploads the whole byte array; the other methods expose the texture or bind it. Sizes
 * are used as given, with no power-of-two rounding. The upload locks the full box into the
 * toolkit's pixel buffer and uses the largest copy the reported pitches allow: one write for the
 * whole volume, one per outer slice, or one per row.
 */
package com.allabex.game.runetek5.graphics.dx

import com.allabex.game.runetek5.D3DEnumTranslator
import com.allabex.game.runetek5.D3DTexture
import com.allabex.game.runetek5.graphics.texture.sampler.SampleMode
import com.allabex.game.runetek5.Texture3DSampler
import com.allabex.game.runetek5.toolkit.D3DToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat

import jagdx.D3DResult
import jagdx.IDirect3DBaseTexture
import jagdx.IDirect3DVolumeTexture
import jagdx.PixelBuffer

import org.jetbrains.annotations.Nullable
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!nc")
public class D3DTexture3D : D3DTexture, Texture3DSampler {

    /**
     * Dimensions are stored as passed and given to the device in the order depth, height, width.
     * Depth is the innermost axis of the copy, so one row of data holds depth texels.
     */
    @OriginalMember(owner = "client!nc", name = "h", descriptor = "I")
    private val depth: Int

    @OriginalMember(owner = "client!nc", name = "g", descriptor = "I")
    private val width: Int

    @OriginalMember(owner = "client!nc", name = "i", descriptor = "I")
    private val height: Int

    @OriginalMember(owner = "client!nc", name = "f", descriptor = "Lclient!jagdx/IDirect3DVolumeTexture;")
    @Nullable
    private val texture: IDirect3DVolumeTexture?

    @OriginalMember(
        owner = "client!nc",
        name = "<init>",
        descriptor = "(Lclient!bfa;Lclient!wq;III[B)V"
    )
    /**
     * The byte array is read packed from index 0, with no offset or row length, and the copy reads
     * bytesPerPixel*depth*height*width bytes.
     */
    public constructor(
        d3DToolkit: D3DToolkit?,
        format: GLFormat?,
        depth: Int,
        height: Int,
        width: Int,
        data: ByteArray?
    ) : super(d3DToolkit, format, GLActionFormat.BYTE, false, width * height * depth) {

        this.depth = depth
        this.width = width
        this.height = height

        // One level and usage 0, with the device format translated from BYTE and the given format.
        this.texture = this.toolkit!!.iDirect3DDevice!!.createVolumeTexture(
            depth,
            height,
            width,
            1,
            0,
            D3DEnumTranslator.toD3DFormat(type, format),
            1
        )

        val textureVolumeBuffer: PixelBuffer? = this.toolkit!!.pixelBuffer
        val t: IDirect3DVolumeTexture = texture!!
        val result: Int = t.LockBox(
            0,
            0,
            0,
            0,
            depth,
            height,
            width,
            0,
            textureVolumeBuffer
        )
        if (D3DResult.succeeded(result, false)) {
            // One row is bytesPerPixel*depth bytes and one slice is that times height. With 4
            // components, depth 16 and height 16, these are 64 and 1024.
            val rowInc1: Int = this.format!!.bytesPerPixel * this.depth
            val rowInc2: Int = rowInc1 * this.height
            val slicePitch: Int = textureVolumeBuffer!!.getSlicePitch()
            // If slices are packed, the volume goes in one write. Otherwise, if rows are packed,
            // each of the width slices is copied whole; failing both, every row is placed
            // separately at z*rowPitch + y*slicePitch.
            if (slicePitch == rowInc2) {
                textureVolumeBuffer.writeBytes(data, 0, 0, rowInc1 * this.width * this.height)
            } else {
                val rowPitch: Int = textureVolumeBuffer.getRowPitch()
                if (rowInc1 == rowPitch) {
                    for (y in 0..<this.width) {
                        textureVolumeBuffer.writeBytes(data, rowInc2 * y, y * slicePitch, rowInc2)
                    }
                } else {
                    for (y in 0..<this.width) {
                        for (z in 0..<this.height) {
                            // With the 64 and 1024 byte sizes above, rowPitch 128 and slicePitch
                            // 2048, slice 1 row 2 reads from byte 1152 and writes at byte 2304.
                            textureVolumeBuffer.writeBytes(data, rowInc1 * z + rowInc2 * y, z * rowPitch + slicePitch * y, rowInc1)
                        }
                    }
                }
            }
            // Unlock runs only after a successful lock; a failed lock skips the upload and raises
            // no error.
            t.UnlockBox(0)
        }
    }

    @OriginalMember(
        owner = "client!nc",
        name = "a",
        descriptor = "(B)V"
    )
    /**
     * Binding goes through the toolkit's 3D path rather than the 2D one.
     */
    public override fun bindTexture() {
        val toolkit: D3DToolkit = this.toolkit!!
        toolkit.bindTexture3D(this)
    }

    @OriginalMember(
        owner = "client!nc",
        name = "c",
        descriptor = "(I)Lclient!jagdx/IDirect3DBaseTexture;"
    )
    public override fun getTexture(): IDirect3DBaseTexture? {
        return this.texture as IDirect3DBaseTexture?
    }

    @OriginalMember(
        owner = "client!nc",
        name = "a",
        descriptor = "(Lclient!ria;I)V"
    )
    public override fun setFilterMode(filter: SampleMode) {
        super.setFilterMode(filter)
    }
}
