/*
 * Wraps a Direct3D 2D texture for the D3D toolkit and implements the native sampler interface on
 * top of it. Each constructor first picks the allocated size. It keeps the requested dimensions
 * when the toolkit reports non-power-of-two support and otherwise rounds each one up to the next
 * power of two. Then it creates the device texture. Two constructors fill level 0 straight away:
 * they lock a rectangle into the toolkit's pixel buffer, write rows through it and unlock. The
 * region update and readback methods repeat that lock, copy and unlock sequence on the same
 * buffer, and bindTexture passes this wrapper to the toolkit.
 */
package com.allabex.game.runetek5.graphics.dx

import com.allabex.game.runetek5.D3DEnumTranslator
import com.allabex.game.runetek5.D3DTexture
import com.allabex.game.runetek5.graphics.texture.sampler.NativeTextureSampler
import com.allabex.game.runetek5.graphics.texture.sampler.SampleMode
import com.allabex.game.runetek5.toolkit.D3DToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import com.allabex.game.runetek5.utils.Utils

import jagdx.D3DResult
import jagdx.IDirect3DBaseTexture
import jagdx.IDirect3DDevice
import jagdx.IDirect3DTexture
import jagdx.PixelBuffer

import kotlin.jvm.JvmField

import org.jetbrains.annotations.Nullable
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

/**
 * The width and height held here are the allocated sizes, which can exceed the requested ones, and
 * texture coordinates are normalised against them.
 */
@OriginalClass("client!kt")
public class D3DTexture2D : D3DTexture, NativeTextureSampler {

    /**
     * Wrap flags set through setRepeat. This class only stores them and never applies them to the
     * device itself.
     */
    @OriginalMember(owner = "client!kt", name = "i", descriptor = "Z")
    @JvmField
    public var repeatU: Boolean = false

    @OriginalMember(owner = "client!kt", name = "j", descriptor = "Z")
    @JvmField
    public var repeatV: Boolean = false

    /**
     * Allocated width: either the requested width or, without non-power-of-two support, the next
     * power of two, so a request of 100 becomes 128.
     */
    @OriginalMember(owner = "client!kt", name = "h", descriptor = "I")
    private val width: Int

    @OriginalMember(owner = "client!kt", name = "f", descriptor = "I")
    private val height: Int

    /**
     * Device texture made by the constructor; getTexture, the locks and the unlocks all go through
     * it, so the non-null assertions throw if creation returned null.
     */
    @OriginalMember(owner = "client!kt", name = "g", descriptor = "Lclient!jagdx/IDirect3DTexture;")
    @Nullable
    private val texture: IDirect3DTexture?

    /**
     * Create a new [D3DTexture2D] using the specified [D3DToolkit], sized
     * to (`width`x`height`) with the specified mipmapping mode. The contents
     * of the texture are copied from the rows of `pixels`, starting at element `offset` and
     * with a scan width of `rowLength`.
     *
     * If `rowLength` is 0 then it is assumed to be `width`.
     *
     * Each pixel occupies 4 bytes.
     */
    @OriginalMember(
        owner = "client!kt",
        name = "<init>",
        descriptor = "(Lclient!bfa;IIZ[III)V"
    )
    public constructor(
        d3DToolkit: D3DToolkit?,
        width: Int,
        height: Int,
        mipmapped: Boolean,
        pixels: IntArray?,
        offset: Int,
        rowLength: Int
    ) : super(
        d3DToolkit,
        GLFormat.RGBA,
        GLActionFormat.BYTE,
        mipmapped && d3DToolkit!!.mipmapSupported,
        width * height
    ) {
        if (this.toolkit!!.nonPowerOfTwoSupported) {
            this.height = height
            this.width = width
        } else {
            this.width = Utils.nextPowerOfTwo(width)
            this.height = Utils.nextPowerOfTwo(height)
        }

        // The two branches differ only in the third and fourth arguments to createTexture: 0 and
        // 1024 when mipmapped, 1 and 0 otherwise.
        texture = if (mipmapped) {
            this.toolkit!!.iDirect3DDevice!!.createTexture(
                this.width,
                this.height,
                0,
                1024,
                21,
                1
            )
        } else {
            this.toolkit!!.iDirect3DDevice!!.createTexture(
                this.width,
                this.height,
                1,
                0,
                21,
                1
            )
        }

        // LockRect exposes the locked level-0 region through the toolkit's pixel buffer, and every
        // write below goes through that buffer.
        val textureBuffer: PixelBuffer? = this.toolkit!!.pixelBuffer
        val t: IDirect3DTexture = texture!!
        val result: Int = t.LockRect(0, 0, 0, width, height, 0, textureBuffer)
        // On a failed lock both the copy and the unlock are skipped, and no error is raised.
        if (D3DResult.succeeded(result, false)) {
            var rowInc: Int = offset
            val rowStride: Int = if (rowLength == 0) width else rowLength
            val rowPitch = textureBuffer!!.getRowPitch()
            // A single bulk write needs packed surface rows (pitch equal to width times 4 bytes)
            // and source rows with no gap. For example, width 64, pitch 256 and rowLength 0 or 64
            // take this path, while pitch 512 falls back to one write per row.
            if (rowPitch == width * 4 && width == rowStride) {
                textureBuffer.writeInts(pixels, offset, 0, width * height)
            } else {
                for (i in 0..<height) {
                    // Row i starts at offset plus i*rowStride ints in the source and at i*rowPitch
                    // bytes in the surface. With offset 10, rowStride 100 and pitch 512, row 2
                    // reads from element 210 and writes at byte 1024.
                    textureBuffer.writeInts(pixels, rowStride * i + rowInc, rowPitch * i, width)
                }
            }

            // Unlocking releases the level once the writes are done; it runs only after a
            // successful lock.
            t.UnlockRect(0)
        }
    }

    /**
     * Create a new [D3DTexture2D] using the specified [D3DToolkit], sized
     * to (`width`x`height`) with the specified pixel format and data type.
     */
    @OriginalMember(
        owner = "client!kt",
        name = "<init>",
        descriptor = "(Lclient!bfa;Lclient!wq;Lclient!baa;II)V"
    )
    public constructor(
        d3DToolkit: D3DToolkit?,
        format: GLFormat?,
        type: GLActionFormat?,
        width: Int,
        height: Int
    ) : super(d3DToolkit, format, type, false, width * height) {

        if (this.toolkit!!.nonPowerOfTwoSupported) {
            this.width = width
            this.height = height
        } else {
            this.width = Utils.nextPowerOfTwo(width)
            this.height = Utils.nextPowerOfTwo(height)
        }

        // The device format is derived from the stored type and format. No pixels are uploaded
        // here, so content comes only from later region updates.
        val device: IDirect3DDevice = this.toolkit!!.iDirect3DDevice!!
        val dataType = this.type
        val textureFormat = this.format
        val d3dFormat: Int = D3DEnumTranslator.toD3DFormat(dataType, textureFormat)
        // Always a single level, matching the false mipmap flag passed to the base constructor.
        val texture: IDirect3DTexture? = device.createTexture(this.width, this.height, 1, 0, d3dFormat, 1)
        this.texture = texture
    }

    @OriginalMember(
        owner = "client!kt",
        name = "<init>",
        descriptor = "(Lclient!bfa;Lclient!wq;IIZ[BII)V"
    )
    /**
     * Byte-array counterpart of the int constructor. Data holds bytesPerPixel bytes per texel of
     * the given format and is read from offset, with rows rowLength texels apart (0 meaning
     * width). The device format is translated from BYTE and that format.
     */
    public constructor(
        d3DToolkit: D3DToolkit?,
        format: GLFormat?,
        width: Int,
        height: Int,
        mipmapped: Boolean,
        data: ByteArray?,
        offset: Int,
        rowLength: Int
    ) : super(d3DToolkit, format, GLActionFormat.BYTE, mipmapped && d3DToolkit!!.mipmapSupported, width * height) {
        // Determine the texture size to allocate based on NPOT textures
        if (this.toolkit!!.nonPowerOfTwoSupported) {
            this.width = width
            this.height = height
        } else {
            this.width = Utils.nextPowerOfTwo(width)
            this.height = Utils.nextPowerOfTwo(height)
        }

        if (mipmapped) {
            this.texture = this.toolkit!!.iDirect3DDevice!!.createTexture(
                this.width,
                this.height,
                0,
                1024,
                D3DEnumTranslator.toD3DFormat(GLActionFormat.BYTE, this.format),
                1
            )
        } else {
            this.texture = this.toolkit!!.iDirect3DDevice!!.createTexture(
                this.width,
                this.height,
                1,
                0,
                D3DEnumTranslator.toD3DFormat(GLActionFormat.BYTE, this.format),
                1
            )
        }

        val textureBuffer: PixelBuffer? = this.toolkit!!.pixelBuffer
        val t: IDirect3DTexture = texture!!

        // Copy texel data from the data array to the texture surface
        val result: Int = t.LockRect(0, 0, 0, width, height, 0, textureBuffer)
        if (D3DResult.succeeded(result, false)) {
            var rowInc: Int = offset
            // Byte widths of one surface row and one source row. For a 2-byte format with width 50
            // and rowLength 64 these are 100 and 128, so the per-row path is taken.
            val rowInc2: Int = width * this.format!!.bytesPerPixel
            val srcRowInc: Int = (if (rowLength == 0) width else rowLength) * this.format!!.bytesPerPixel
            val rowPitch = textureBuffer!!.getRowPitch()
            // A bulk copy needs packed surface rows and source rows exactly as wide as surface
            // rows.
            if (rowPitch == rowInc2 && srcRowInc == rowInc2) {
                textureBuffer.writeBytes(data, offset, 0, rowInc2 * height)
            } else {
                for (y in 0..<height) {
                    // Row y reads from offset plus y*srcRowInc and writes at y*rowPitch, copying
                    // exactly rowInc2 bytes, so any padding past the row in the surface is not
                    // written.
                    textureBuffer.writeBytes(data, srcRowInc * y + rowInc, rowPitch * y, rowInc2)
                }
            }

            t.UnlockRect(0)
        }
    }

    @OriginalMember(
        owner = "client!kt",
        name = "a",
        descriptor = "(Lclient!ria;I)V"
    )
    override fun setFilterMode(filter: SampleMode) {
        super.setFilterMode(filter)
    }

    @OriginalMember(
        owner = "client!kt",
        name = "c",
        descriptor = "(I)Lclient!jagdx/IDirect3DBaseTexture;"
    )
    /**
     * Returns the 2D texture typed as its base interface; the result is null only if device
     * creation returned null.
     */
    override fun getTexture(): IDirect3DBaseTexture? {
        return this.texture as IDirect3DBaseTexture?
    }

    @OriginalMember(
        owner = "client!kt",
        name = "a",
        descriptor = "(Z)I"
    )
    /**
     * Returns the allocated width, which can be larger than the width passed in when sizes were
     * rounded up.
     */
    override fun getTextureWidth(): Int {
        return this.width
    }

    @OriginalMember(
        owner = "client!kt",
        name = "a",
        descriptor = "(I)I"
    )
    override fun getTextureHeight(): Int {
        return this.height
    }

    @OriginalMember(
        owner = "client!kt",
        name = "a",
        descriptor = "(I[IIIIBI)V"
    )
    override fun readPixels(width: Int, height: Int, dest: IntArray) {
        // Only textures with RGBA format and BYTE type, as made by the int-array constructor, can
        // be read back. Anything else throws.
        if (GLFormat.RGBA != this.format || type != GLActionFormat.BYTE) {
            throw RuntimeException()
        } else {
            val toolkit: D3DToolkit = this.toolkit!!
            val surfaceBuffer: PixelBuffer? = toolkit.pixelBuffer
            // Locks the top-left width by height region with flag 16, where the writers pass 0,
            // and then copies that region into dest.
            val rectLocked: Int = this.texture!!.LockRect(0, 0, 0, width, height, 16, surfaceBuffer)
            if (D3DResult.succeeded(rectLocked, false)) {
                val pitch: Int = surfaceBuffer!!.getRowPitch()
                var i: Int
                // When surface rows are packed, one call copies dest.size ints. Otherwise row i
                // goes to dest index width*i from byte i*pitch.
                if (pitch == width * 4) {
                    surfaceBuffer.b(dest, 0, 0, dest.size)
                } else {
                    i = 0
                    while (i < height) {
                        surfaceBuffer.b(dest, width * i, pitch * i, width)
                        i++
                    }
                }

                this.texture.UnlockRect(0)
            }
        }
    }

    @OriginalMember(
        owner = "client!kt",
        name = "a",
        descriptor = "(BF)F"
    )
    /**
     * Normalises a texel y against the allocated height; with height 128, y 64 gives 0.5.
     */
    override fun toTextureCoordT(y: Float): Float {
        return y / this.height.toFloat()
    }

    @OriginalMember(
        owner = "client!kt",
        name = "a",
        descriptor = "(II[IIIIII)V"
    )
    /**
     * Writes the rectangle at x,y of size width by height. The source starts at pixels[offset],
     * with rows rowLength apart (0: rows as wide as the region).
     */
    override fun updateTextureRegion(x: Int, y: Int, width: Int, height: Int, pixels: IntArray, offset: Int, rowLength: Int) {
        val rowLength = if (rowLength == 0) width else rowLength
        if (format == GLFormat.RGBA && type == GLActionFormat.BYTE) {
            val toolkit: D3DToolkit = this.toolkit!!
            val surfaceBuffer: PixelBuffer? = toolkit.pixelBuffer
            // Only the target rectangle at x,y is locked, so row 0 of the buffer is the top row of
            // the region and surface rows outside it are not written.
            val rectLocked: Int = this.texture!!.LockRect(0, x, y, width, height, 0, surfaceBuffer)
            if (D3DResult.succeeded(rectLocked, false)) {
                val pitch: Int = surfaceBuffer!!.getRowPitch()
                // A bulk write needs pitch equal to width*4. With width 16 and pitch 256, each row
                // i copies 16 ints from offset+rowLength*i to byte i*256.
                if (width * 4 == pitch && rowLength == width) {
                    surfaceBuffer.writeInts(pixels, offset, 0, width * height)
                } else {
                    var i: Int = 0
                    while (i < height) {
                        surfaceBuffer.writeInts(pixels, offset + rowLength * i, i * pitch, width)
                        i++
                    }
                }

                this.texture.UnlockRect(0)
            }
        } else {
            // Anything other than RGBA with BYTE type is rejected before any lock.
            throw RuntimeException()
        }
    }

    @OriginalMember(
        owner = "client!kt",
        name = "a",
        descriptor = "(FI)F"
    )
    /**
     * With allocated width 128 (a requested 100 rounded up), x 100 maps to 0.78125, not 1.
     */
    override fun toTextureCoordS(x: Float): Float {
        return x / this.width.toFloat()
    }

    @OriginalMember(
        owner = "client!kt",
        name = "a",
        descriptor = "(B)V"
    )
    /**
     * Binding goes through the toolkit's 2D path, which receives this wrapper rather than the raw
     * device texture.
     */
    override fun bindTexture() {
        val toolkit: D3DToolkit = this.toolkit!!
        toolkit.bindTexture2D(this)
    }

    @OriginalMember(
        owner = "client!kt",
        name = "a",
        descriptor = "(IIBIIII[BLclient!wq;)V"
    )
    /**
     * Throws unless format matches this texture's format and the type is BYTE. Source rows are
     * rowLength*bytesPerPixel bytes apart (0: rows as wide as the region), while surface rows
     * receive width*bytesPerPixel bytes each.
     */
    override fun updateSubImageByte(x: Int, y: Int, width: Int, height: Int, data: ByteArray, format: GLFormat, offset: Int, rowLength: Int) {
        val rowLength = if (rowLength == 0) width else rowLength
        if (this.format == format && this.type == GLActionFormat.BYTE) {
            val toolkit: D3DToolkit = this.toolkit!!
            val surfaceBuffer: PixelBuffer? = toolkit.pixelBuffer
            val rectLocked: Int = this.texture!!.LockRect(0, x, y, width, height, 0, surfaceBuffer)
            if (D3DResult.succeeded(rectLocked, false)) {
                // With a 4-byte format, width 8 and rowLength 10, the source advances 40 bytes per
                // row while 32 bytes land in each surface row.
                val rowInc1: Int = rowLength * this.format!!.bytesPerPixel
                val rowInc2: Int = width * this.format!!.bytesPerPixel
                val rowPitch: Int = surfaceBuffer!!.getRowPitch()
                if (rowInc2 == rowPitch && rowInc1 == rowInc2) {
                    surfaceBuffer.writeBytes(data, offset, 0, rowInc2 * height)
                } else {
                    for (i in 0..<height) {
                        surfaceBuffer.writeBytes(data, offset + i * rowInc1, i * rowPitch, rowInc2)
                    }
                }

                this.texture.UnlockRect(0)
            }
        } else {
            throw RuntimeException()
        }
    }

    @OriginalMember(
        owner = "client!kt",
        name = "b",
        descriptor = "(I)Z"
    )
    /**
     * Unconditionally true for every 2D texture, whatever its size or the toolkit's capabilities.
     */
    override fun supportsTextureRepeat(): Boolean {
        return true
    }

    @OriginalMember(
        owner = "client!kt",
        name = "a",
        descriptor = "(ZZI)V"
    )
    override fun setRepeat(repeatU: Boolean, repeatV: Boolean) {
        this.repeatV = repeatV
        this.repeatU = repeatU
    }

    /** Mipmapped textures are made with automatic mip generation, so the levels already exist. */
    override fun enableMipmapping(): Boolean {
        return mipmapped
    }
}
