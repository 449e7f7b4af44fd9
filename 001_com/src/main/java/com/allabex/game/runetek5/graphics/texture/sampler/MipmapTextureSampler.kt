/*
 * Wraps one OpenGL texture object and keeps its filtering, binding and memory accounting in step
 * with the owning toolkit. The constructor gets a texture name through the shared textures scratch
 * array, applies the filter settings and adds this texture's estimated size to the toolkit's
 * running total; subclasses then upload the pixel data. Filter parameters are applied again
 * whenever the sample mode or the mipmapping flag changes. The generateMipmaps overloads upload a
 * full chain by box-filtering each level on the CPU. deallocate hands the name and its size back
 * to the toolkit, after which texture is 0.
 */
package com.allabex.game.runetek5.graphics.texture.sampler

import com.allabex.game.runetek5.graphics.texture.OpenGlTexture
import com.allabex.game.runetek5.toolkit.OpenGLNativeToolkit
import com.allabex.game.runetek5.toolkit.opengl.GLActionFormat
import com.allabex.game.runetek5.toolkit.opengl.GLFormat
import prinevio.OpenGL

public abstract class MipmapTextureSampler : TextureSampler {
    public val activeToolkit: OpenGLNativeToolkit

    @JvmField
    public val textureTarget: Int

    public val pixelFormat: GLFormat

    public val pixelActionFormat: GLActionFormat

    /**
     * Number of texels in level 0; it is used only in the getSize estimate.
     */
    public val pixelCount: Int
    /**
     * Chooses between mipmap and plain minification filters and whether getSize adds the 4/3
     * factor.
     */
    public var mipmapping: Boolean
    @JvmField
    public var texture: Int = 0
    public var sampleMode: SampleMode = SampleMode.LINEAR

    public constructor(activeToolkit: OpenGLNativeToolkit, textureTarget: Int, pixelFormat: GLFormat, pixelActionFormat: GLActionFormat, pixelCount: Int, mipmapping: Boolean) {
        this.activeToolkit = activeToolkit
        this.textureTarget = textureTarget
        this.pixelFormat = pixelFormat
        this.pixelActionFormat = pixelActionFormat
        this.pixelCount = pixelCount
        this.mipmapping = mipmapping
        // glGenTextures writes into the one-element companion array shared by every instance, so
        // the name is copied out at once, before another instance reuses that slot.
        OpenGL.glGenTextures(1, textures, 0)
        texture = textures[0]
        // Order matters here: initializeSampler needs texture to be set already, and
        // updateTexturesSizeSum(0) adds the full size because nothing has been counted for this
        // sampler yet.
        initializeSampler()
        updateTexturesSizeSum(0)
    }

    public override fun bindTexture() {
        // The toolkit's textureSlots array records which target is enabled on each texture unit,
        // so enable and disable are issued only when the target changes. For example, if the slot
        // holds a different target, that target is unbound and disabled before this one is
        // enabled.
        val currentTextureSlot = activeToolkit.currentTextureSlot
        val textureSlots = activeToolkit.textureSlots!!
        val slotTarget = textureSlots[currentTextureSlot]
        if (slotTarget != textureTarget) {
            if (slotTarget != 0) {
                OpenGL.glBindTexture(slotTarget, 0)
                OpenGL.glDisable(slotTarget)
            }
            OpenGL.glEnable(textureTarget)
            activeToolkit.textureSlots!![currentTextureSlot] = textureTarget
        }
        // The bind is issued even when the target already matched, because another texture of the
        // same target may be bound on this unit.
        OpenGL.glBindTexture(textureTarget, texture)
    }

    public fun getSize(): Int {
        // Estimated byte size of level 0: bytes per pixel times bytes per entry times texel count.
        val sz = pixelFormat.bytesPerPixel * pixelActionFormat.bytesPerEntry * pixelCount
        return if (mipmapping) {
            // A full mip chain adds about a third to the base level; integer division truncates,
            // so for example 3000 becomes 4000.
            sz * 4 / 3
        } else sz
    }

    override fun setSamplerMode(sampleMode: SampleMode) {
        // Filters are applied again only when the mode actually changes.
        if (this.sampleMode != sampleMode) {
            this.sampleMode = sampleMode
            initializeSampler()
        }
    }

    public fun updateTexturesSizeSum(size: Int) {
        // Removes the amount counted earlier for this sampler and adds the current getSize(), so
        // callers pass the size from before the change; passing 0 simply adds.
        activeToolkit.texturesSizeOccupied = activeToolkit.texturesSizeOccupied - size
        activeToolkit.texturesSizeOccupied = activeToolkit.texturesSizeOccupied + this.getSize()
    }

    override fun deallocate() {
        // The positive check means repeated calls, including the one from finalize after an
        // explicit call, do nothing further.
        if (texture > 0) {
            // Deletion is left to the toolkit, which gets the size along with the name.
            activeToolkit.requestTextureDeletion(texture, getSize())
            texture = 0
        }
    }

    @Deprecated("Deprecated in Java")
    protected fun finalize() {
        deallocate()
    }

    /**
     * Configures this texture sampler with its desired properties such as sample mode, etc.
     */
    public fun initializeSampler() {
        // glTexParameteri acts on whatever texture is bound to the target, so the toolkit call
        // comes first.
        activeToolkit.setTextureSampler(this)
        if (sampleMode == SampleMode.LINEAR) {
            // GL_TEXTURE_MIN_FILTER: GL_LINEAR_MIPMAP_LINEAR or GL_LINEAR, GL_TEXTURE_MAG_FILTER: GL_LINEAR
            OpenGL.glTexParameteri(textureTarget, 10241, if (mipmapping) 9987 else 9729)
            OpenGL.glTexParameteri(textureTarget, 10240, 9729)
        } else {
            // GL_TEXTURE_MIN_FILTER: GL_NEAREST_MIPMAP_NEAREST or GL_NEAREST, GL_TEXTURE_MAG_FILTER: GL_NEAREST
            OpenGL.glTexParameteri(textureTarget, 10241, if (mipmapping) 9984 else 9728)
            OpenGL.glTexParameteri(textureTarget, 10240, 9728)
        }
    }

    public open fun enableMipmapping(): Boolean {
        // The size is taken before the flag flips, so updateTexturesSizeSum can replace the
        // non-mipmapped amount with the 4/3 amount.
        val oldSize = this.getSize()
        activeToolkit.setTextureSampler(this)
        // The driver builds the levels from level 0; initializeSampler then switches the
        // minification filter to a mipmap mode.
        OpenGL.glGenerateMipmapEXT(textureTarget)
        mipmapping = true
        this.initializeSampler()
        updateTexturesSizeSum(oldSize)
        return true
    }

    public fun generateMipmaps(textureType: Int, width: Int, height: Int, pixels: FloatArray) {
        var width = width
        var height = height
        var rgbaPixels = pixels
        // A width or height of 0 skips the check; any other size must be a power of two so that
        // each halving divides evenly.
        if (width > 0 && !OpenGlTexture.isPowerOfTwo(width)) {
            throw IllegalArgumentException("")
        }
        if (height > 0 && !OpenGlTexture.isPowerOfTwo(height)) {
            throw IllegalArgumentException("")
        }
        val bytesPerElement = pixelFormat.bytesPerPixel
        var mipmapLevel = 0
        // The loop ends when the smaller side reaches 1. A 4x2 texture uploads level 0 at 4x2 and
        // level 1 at 2x1, then stops.
        var minSize = java.lang.Math.min(width, height)
        var mipmapWidth = width shr 1
        var mipmapHeight = height shr 1
        // Scratch buffer at half size. After the first swap the caller's pixels array becomes the
        // scratch buffer, so from the second reduction on it is overwritten with smaller levels,
        // which always fit.
        var nextMipmapData: FloatArray = FloatArray(mipmapWidth * mipmapHeight * bytesPerElement)
        while (true) {
            // 5126 = GL_FLOAT
            OpenGL.glTexImage2Df(textureType, mipmapLevel, OpenGLNativeToolkit.texture2dInternalFormat(pixelFormat, pixelActionFormat), width, height, 0, OpenGLNativeToolkit.texture2dFormat(pixelFormat), 5126, rgbaPixels, 0)
            if (minSize <= 1) {
                // that's the minimum texture size
                break
            }
            // One source row, counted in array elements.
            val step = bytesPerElement * width
            // Channels are filtered one at a time. The offsets start at channel b and step by
            // bytesPerElement, so the components stay interleaved.
            for (b in 0..<bytesPerElement) {
                var nextMipmapOffset = b
                var sourceOffset = b
                var nextRowOffset = b + step
                for (mipmapY in 0..<mipmapHeight) {
                    for (mipmapX in 0..<mipmapWidth) {
                        // Averages a 2x2 block: sourceOffset walks the upper row and nextRowOffset
                        // the row below it.
                        var mipmapSum = rgbaPixels[sourceOffset]
                        sourceOffset += bytesPerElement
                        mipmapSum += rgbaPixels[sourceOffset]
                        sourceOffset += bytesPerElement
                        mipmapSum += rgbaPixels[nextRowOffset]
                        nextRowOffset += bytesPerElement
                        mipmapSum += rgbaPixels[nextRowOffset]
                        nextRowOffset += bytesPerElement
                        nextMipmapData[nextMipmapOffset] = 0.25f * mipmapSum
                        nextMipmapOffset += bytesPerElement
                    }
                    // After each output row both offsets have crossed one source row, and adding
                    // step skips the row the other offset already read. For example, at width 4
                    // with 4 components, step is 16 and sourceOffset goes 0, 16, 32.
                    sourceOffset += step
                    nextRowOffset += step
                }
            }
            // The buffers swap so the next pass reads the level just built.
            val tmpData: FloatArray = rgbaPixels
            rgbaPixels = nextMipmapData
            nextMipmapData = tmpData
            width = mipmapWidth
            height = mipmapHeight
            mipmapWidth = mipmapWidth shr 1
            mipmapHeight = mipmapHeight shr 1
            minSize = minSize shr 1
            mipmapLevel++
        }
    }

    public fun generateMipmaps(textureType: Int, width: Int, height: Int, pixels: ByteArray) {
        var width = width
        var height = height
        var rgbaPixels = pixels
        if (width > 0 && !OpenGlTexture.isPowerOfTwo(width)) {
            throw IllegalArgumentException("")
        }
        if (height > 0 && !OpenGlTexture.isPowerOfTwo(height)) {
            throw IllegalArgumentException("")
        }
        val bytesPerElement = pixelFormat.bytesPerPixel
        var mipmapLevel = 0
        var minSize = java.lang.Math.min(width, height)
        var mipmapWidth = width shr 1
        var mipmapHeight = height shr 1
        var nextMipmapData: ByteArray = ByteArray(mipmapWidth * mipmapHeight * bytesPerElement)
        while (true) {
            // 5121 = GL_UNSIGNED_BYTE
            OpenGL.glTexImage2Dub(textureType, mipmapLevel, OpenGLNativeToolkit.texture2dInternalFormat(pixelFormat, pixelActionFormat), width, height, 0, OpenGLNativeToolkit.texture2dFormat(pixelFormat), 5121, rgbaPixels, 0)
            if (minSize <= 1) {
                // that's the minimum texture size
                break
            }
            val step = bytesPerElement * width
            for (b in 0..<bytesPerElement) {
                var nextMipmapOffset = b
                var sourceOffset = b
                var nextRowOffset = b + step
                for (mipmapY in 0..<mipmapHeight) {
                    for (mipmapX in 0..<mipmapWidth) {
                        // Bytes are masked to 0..255 so values above 127 are not summed as
                        // negatives. shr 2 truncates the average, so 255, 255, 255, 254 sum to
                        // 1019 and give 254.
                        var mipmapSum = rgbaPixels[sourceOffset].toInt() and 0xFF
                        sourceOffset += bytesPerElement
                        mipmapSum += rgbaPixels[sourceOffset].toInt() and 0xFF
                        sourceOffset += bytesPerElement
                        mipmapSum += rgbaPixels[nextRowOffset].toInt() and 0xFF
                        nextRowOffset += bytesPerElement
                        mipmapSum += rgbaPixels[nextRowOffset].toInt() and 0xFF
                        nextRowOffset += bytesPerElement
                        nextMipmapData[nextMipmapOffset] = (mipmapSum shr 2).toByte()
                        nextMipmapOffset += bytesPerElement
                    }
                    sourceOffset += step
                    nextRowOffset += step
                }
            }
            val tmpData: ByteArray = rgbaPixels
            rgbaPixels = nextMipmapData
            nextMipmapData = tmpData
            width = mipmapWidth
            height = mipmapHeight
            mipmapWidth = mipmapWidth shr 1
            mipmapHeight = mipmapHeight shr 1
            minSize = minSize shr 1
            mipmapLevel++
        }
    }

    /**
     * Generates MIP maps from the given level 0 texture data.
     */
    public fun generateMipmaps(textureTarget: Int, width: Int, height: Int, pixels: IntArray) {
        var width = width
        var height = height
        var rgbaPixels = pixels
        if (width > 0 && !OpenGlTexture.isPowerOfTwo(width)) {
            throw IllegalArgumentException("")
        }
        if (height > 0 && !OpenGlTexture.isPowerOfTwo(height)) {
            throw IllegalArgumentException("")
        }
        // Only packed RGBA ints are accepted: each Int is one texel with alpha in the top byte,
        // uploaded as GL_BGRA with the toolkit's pixel type.
        if (pixelFormat != GLFormat.RGBA) {
            throw IllegalArgumentException("")
        }
        var mipmapLevel = 0
        var minSize = java.lang.Math.min(width, height)
        var mipmapWidth = width shr 1
        var mipmapHeight = height shr 1
        var nextMipmapData: IntArray = IntArray(mipmapWidth * mipmapHeight)
        while (true) {
            // 32993 = GL_BGRA
            OpenGL.glTexImage2Di(textureTarget, mipmapLevel, OpenGLNativeToolkit.texture2dInternalFormat(pixelFormat, pixelActionFormat), width, height, 0, 32993, activeToolkit.pixelType, rgbaPixels, 0)
            if (minSize <= 1) {
                // that's the minimum texture size
                break
            }
            var nextMipmapOffset = 0
            var sourceOffset = nextMipmapOffset
            // With one Int per texel, offsets count texels, so a row is width elements.
            var nextRowOffset = nextMipmapOffset + width
            for (mipmapY in 0..<mipmapHeight) {
                for (mipmapX in 0..<mipmapWidth) {
                    val p0 = rgbaPixels[sourceOffset++]
                    val p1 = rgbaPixels[sourceOffset++]
                    val p2 = rgbaPixels[nextRowOffset++]
                    val p3 = rgbaPixels[nextRowOffset++]
                    var alpha = (p0 shr 24) and 0xFF
                    var red = (p0 shr 16) and 0xFF
                    var green = (p0 shr 8) and 0xFF
                    var blue = (p0) and 0xFF
                    alpha += (p1 shr 24) and 0xFF
                    red += (p1 shr 16) and 0xFF
                    green += (p1 shr 8) and 0xFF
                    blue += p1 and 0xFF
                    alpha += (p2 shr 24) and 0xFF
                    red += (p2 shr 16) and 0xFF
                    green += (p2 shr 8) and 0xFF
                    blue += (p2) and 0xFF
                    alpha += (p3 shr 24) and 0xFF
                    red += (p3 shr 16) and 0xFF
                    green += (p3 shr 8) and 0xFF
                    blue += (p3) and 0xFF
                    // `and` and `shl` have the same precedence and group left to right, so this is
                    // (sum and 0x3FC) shl 22. Dropping the two low bits and shifting divides by 4
                    // and puts the result in the alpha byte: four alphas of 255 sum to 0x3FC and
                    // give 0xFF000000.
                    alpha = alpha and 0x3FC shl (24 - 2)
                    red = red and 0x3FC shl (16 - 2)
                    green = green and 0x3FC shl (8 - 2)
                    // Blue only needs the right shift by 2 to land in the low byte.
                    blue = blue and 0x3FC shr 2
                    val px: Int = alpha or red or green or blue
                    nextMipmapData[nextMipmapOffset++] = px
                }
                sourceOffset += width
                nextRowOffset += width
            }
            val tmpData: IntArray = rgbaPixels
            rgbaPixels = nextMipmapData
            nextMipmapData = tmpData
            width = mipmapWidth
            height = mipmapHeight
            mipmapWidth = mipmapWidth shr 1
            mipmapHeight = mipmapHeight shr 1
            minSize = minSize shr 1
            mipmapLevel++
        }
    }

    public companion object {
        @JvmField
        public val textures: IntArray = IntArray(1)
    }
}
