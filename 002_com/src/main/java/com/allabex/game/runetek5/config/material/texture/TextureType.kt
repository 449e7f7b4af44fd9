/*
 * Decodes a procedural texture, a graph of texture operations, from a packet and renders it to
 * ARGB, RGB or floating-point HDR pixel arrays. The packet constructor decodes every operation,
 * links each operation's children by index, gathers the sprite and texture file ids for isReady,
 * and picks three roots: colour, opacity and HDR intensity. Each render method stores the
 * providers in TextureTypeList's shared fields, sizes every operation's cache, pulls the roots one
 * row at a time, packs the channels and then resets the caches. Renders share global state through
 * TextureTypeList and TextureRaster.
 */
package com.allabex.game.runetek5.config.material.texture

import com.allabex.game.runetek5.BrightnessTableBuilder
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.config.material.MaterialProvider
import com.allabex.game.runetek5.config.material.texture.operation.TextureOpConstant
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!lr")
public class TextureType : CacheableNode {
    /**
     * Ids passed to MaterialProvider.textureAvailable by isReady, one for each operation whose
     * texture id is positive.
     */
    @OriginalMember(owner = "client!lr", name = "z", descriptor = "[I")
    private val materialFileIds: IntArray

    /**
     * Sprite ids that isReady checks against the sprite resource, one for each operation whose
     * sprite id is positive.
     */
    @OriginalMember(owner = "client!lr", name = "A", descriptor = "[I")
    private val textureFileIds: IntArray

    /**
     * Root whose first channel scales colour intensity in getPixelsHdr only.
     */
    @OriginalMember(owner = "client!lr", name = "E", descriptor = "Lclient!tf;")
    private val hdrOperation: TextureOperation

    /**
     * Root supplying the red, green and blue channels to all three render methods; a monochrome
     * result fills all three channels.
     */
    @OriginalMember(owner = "client!lr", name = "x", descriptor = "Lclient!tf;")
    private val opaqueOperation: TextureOperation

    /**
     * Root whose first channel is alpha for getPixelsArgb and getPixelsHdr; getPixelsRgb ignores
     * it.
     */
    @OriginalMember(owner = "client!lr", name = "D", descriptor = "Lclient!tf;")
    private val opacityOperation: TextureOperation

    /**
     * Every decoded operation in packet order; child links and root selection index into this
     * array.
     */
    @OriginalMember(owner = "client!lr", name = "w", descriptor = "[Lclient!tf;")
    private val textureOperations: Array<TextureOperation>

    @OriginalMember(owner = "client!lr", name = "<init>", descriptor = "()V")
    private constructor() {
        materialFileIds = IntArray(0)
        textureFileIds = IntArray(0)
        hdrOperation = TextureOpConstant(0)
        hdrOperation.imageCacheCapacity = 1
        opaqueOperation = TextureOpConstant()
        opaqueOperation.imageCacheCapacity = 1
        opacityOperation = TextureOpConstant()
        textureOperations = arrayOf(opaqueOperation, opacityOperation, hdrOperation)
        opacityOperation.imageCacheCapacity = 1
    }

    @OriginalMember(owner = "client!lr", name = "<init>", descriptor = "(Lclient!cea;)V")
    public constructor(@OriginalArg(0) packet: Packet?) {
        // These counters first size the id arrays and are then reset to serve as write cursors in
        // the second pass.
        var textureFileCount = 0
        var materialFileCount = 0
        // Packet layout is a count byte, then each operation followed by one byte per child index,
        // then three root index bytes.
        val textureOperationCount: Int = packet!!.readUByte()
        // Child operation indices, resolved once every operation has been decoded
        val operationOperands: Array<IntArray?> = arrayOfNulls(textureOperationCount)
        this.textureOperations = Array(textureOperationCount) { i: Int ->
            val op: TextureOperation = TextureTypeList.decodeTextureOperation(packet)
            if (op.getSpriteId() >= 0) {
                textureFileCount++
            }
            if (op.getTextureId() >= 0) {
                materialFileCount++
            }
            // The child count comes from the operation's own decoding; its index bytes follow
            // right after it in the packet.
            val childCount: Int = op.operations.size
            val childIndices: IntArray = IntArray(childCount)
            operationOperands[i] = childIndices
            for (index in 0 until childCount) {
                childIndices[index] = packet.readUByte()
            }
            op
        }
        this.textureFileIds = IntArray(textureFileCount)
        this.materialFileIds = IntArray(materialFileCount)
        textureFileCount = 0
        materialFileCount = 0
        // Linking waits until every operation exists, so a child index may point forward; an index
        // of at least the operation count throws.
        for (i in 0 until textureOperationCount) {
            val textureOperation: TextureOperation = this.textureOperations[i]
            val size: Int = textureOperation.operations.size
            for (index in 0 until size) {
                textureOperation.operations[index] = this.textureOperations[operationOperands[i]!![index]]
            }
            val spriteId: Int = textureOperation.getSpriteId()
            val textureId: Int = textureOperation.getTextureId()
            if (spriteId > 0) {
                this.textureFileIds[textureFileCount++] = spriteId
            }
            if (textureId > 0) {
                this.materialFileIds[materialFileCount++] = textureId
            }
            // Frees the index array once its links are set.
            operationOperands[i] = null
        }
        // Roots are plain indices, so one operation may serve as more than one root.
        this.opaqueOperation = this.textureOperations[packet.readUByte()]
        this.opacityOperation = this.textureOperations[packet.readUByte()]
        this.hdrOperation = this.textureOperations[packet.readUByte()]
    }

    @OriginalMember(owner = "client!lr", name = "a", descriptor = "(Lclient!d;IIZDLclient!in;B)[I")
    public fun getPixelsArgb(@OriginalArg(0) textureSource: MaterialProvider?, @OriginalArg(1) width: Int, @OriginalArg(2) height: Int, @OriginalArg(3) transposed: Boolean, @OriginalArg(4) currentBrightness: Double, @OriginalArg(5) textureSpriteResource: Js5ResourceProvider?): IntArray {
        // Operations read these shared fields while evaluating, so they must be set before the
        // first row is requested.
        TextureTypeList.textureSource = textureSource
        TextureTypeList.textureSpriteResource = textureSpriteResource
        for (texOp: TextureOperation in this.textureOperations) {
            // Sizes each operation's cache for this width and height; cacheReset at the end is its
            // counterpart.
            texOp.initCache(width, height)
        }
        BrightnessTableBuilder.setBrightness(currentBrightness)
        TextureRaster.setDimensions(height, width)
        // Row-major output, or column-major when transposed.
        val intsArr: IntArray = IntArray(width * height)
        var writeIndex = 0
        for (y in 0 until height) {
            val redChannel: IntArray?
            val greenChannel: IntArray?
            val blueChannel: IntArray?
            if (this.opaqueOperation.monochrome) {
                val monochromeChannel: IntArray? = this.opaqueOperation.monochromeOutput(y)
                redChannel = monochromeChannel
                blueChannel = monochromeChannel
                greenChannel = monochromeChannel
            } else {
                val colorOutput = this.opaqueOperation.getColorOutput(y)
                blueChannel = colorOutput!![2]
                greenChannel = colorOutput[1]
                redChannel = colorOutput[0]
            }
            // Transposed, each source row becomes a column: writing starts at index y and moves
            // one full row further after each pixel, so with a 4x4 texture row 1 lands at indices
            // 1, 5, 9 and 13.
            if (transposed) {
                writeIndex = y
            }
            val alphaChannel: IntArray?
            if (this.opacityOperation.monochrome) {
                alphaChannel = this.opacityOperation.monochromeOutput(y)
            } else {
                val colorOutput = this.opacityOperation.getColorOutput(y)
                alphaChannel = colorOutput!![0]
            }
            // Reading right to left while writing forward mirrors each row: with width 4, pixel
            // x=3 goes to index 0 and x=0 to index 3.
            for (x in width - 1 downTo 0) {
                // Channels are 4.12 fixed point, reduced to 8 bits
                val red: Int = (255.coerceAtMost(redChannel!![x] shr 4)).coerceAtLeast(0)
                val green: Int = (255.coerceAtMost(greenChannel!![x] shr 4)).coerceAtLeast(0)
                val blue: Int = (255.coerceAtMost(blueChannel!![x] shr 4)).coerceAtLeast(0)
                val brightGreen: Int = TextureTypeList.BRIGHTNESS_TABLE[green]
                val brightRed: Int = TextureTypeList.BRIGHTNESS_TABLE[red]
                val brightBlue: Int = TextureTypeList.BRIGHTNESS_TABLE[blue]
                val alpha: Int
                // A pixel whose brightened colour is pure black gets alpha 0 whatever the opacity
                // channel says.
                if (brightRed == 0 && brightGreen == 0 && brightBlue == 0) {
                    alpha = 0
                } else {
                    alpha = 255.coerceAtMost(alphaChannel!![x] shr 4).coerceAtLeast(0)
                }
                // Alpha, red, green and blue each take one byte, so the additions never carry into
                // each other and act as a bitwise or.
                intsArr[writeIndex] = brightBlue + (alpha shl 24) + (brightRed shl 16) + (brightGreen shl 8)
                ++writeIndex
                if (transposed) {
                    writeIndex += width - 1
                }
            }
        }
        for (texOp: TextureOperation in this.textureOperations) {
            texOp.cacheReset()
        }
        return intsArr
    }

    @OriginalMember(owner = "client!lr", name = "a", descriptor = "(Lclient!d;Lclient!in;I)Z")
    public fun isReady(@OriginalArg(0) textureSource: MaterialProvider?, @OriginalArg(1) textureSpriteResource: Js5ResourceProvider?): Boolean {
        val textureFileCount: Int = this.textureFileIds.size
        var i = 0
        while (i < textureFileCount) {
            if (!textureSpriteResource!!.isFileReady(this.textureFileIds[i])) {
                return false
            }
            i++
        }
        val materialFileCount: Int = this.materialFileIds.size
        i = 0
        while (i < materialFileCount) {
            if (!textureSource!!.textureAvailable(this.materialFileIds[i])) {
                return false
            }
            i++
        }
        return true
    }

    @OriginalMember(owner = "client!lr", name = "a", descriptor = "(ILclient!d;IZDZLclient!in;I)[I")
    public fun getPixelsRgb(@OriginalArg(0) width: Int, @OriginalArg(1) textureSource: MaterialProvider?, @OriginalArg(3) transposed: Boolean, @OriginalArg(4) currentBrightness: Double, @OriginalArg(5) readReversed: Boolean, @OriginalArg(6) textureSpriteResource: Js5ResourceProvider?, @OriginalArg(7) height: Int): IntArray {
        TextureTypeList.textureSource = textureSource
        TextureTypeList.textureSpriteResource = textureSpriteResource
        for (texOp: TextureOperation in this.textureOperations) {
            texOp.initCache(width, height)
        }
        BrightnessTableBuilder.setBrightness(currentBrightness)
        TextureRaster.setDimensions(height, width)
        val intsArr: IntArray = IntArray(height * width)
        val direction: Int
        val xEnd: Int
        val xStart: Int
        // With width 4, reversed reads x = 3, 2, 1, 0 and stops at -1; otherwise it reads 0 to 3
        // and stops at 4.
        if (readReversed) {
            xStart = width - 1
            direction = -1
            xEnd = -1
        } else {
            xStart = 0
            direction = 1
            xEnd = width
        }
        var writeIndex = 0
        for (y in 0 until height) {
            val redChannel: IntArray?
            val greenChannel: IntArray?
            val blueChannel: IntArray?
            if (this.opaqueOperation.monochrome) {
                val monochromeOutput: IntArray? = this.opaqueOperation.monochromeOutput(y)
                greenChannel = monochromeOutput
                redChannel = monochromeOutput
                blueChannel = monochromeOutput
            } else {
                val colorOutput = this.opaqueOperation.getColorOutput(y)
                greenChannel = colorOutput!![1]
                redChannel = colorOutput[0]
                blueChannel = colorOutput[2]
            }
            if (transposed) {
                writeIndex = y
            }
            var x = xStart
            while (x != xEnd) {
                val red: Int = (255.coerceAtMost(redChannel!![x] shr 4)).coerceAtLeast(0)
                val green: Int = (255.coerceAtMost(greenChannel!![x] shr 4)).coerceAtLeast(0)
                val blue: Int = (255.coerceAtMost(blueChannel!![x] shr 4)).coerceAtLeast(0)
                val brightGreen: Int = TextureTypeList.BRIGHTNESS_TABLE[green]
                val brightRed: Int = TextureTypeList.BRIGHTNESS_TABLE[red]
                val brightBlue: Int = TextureTypeList.BRIGHTNESS_TABLE[blue]
                var rgb: Int = (brightGreen shl 8) + (brightRed shl 16) + brightBlue
                // Black stays fully transparent, everything else is opaque
                if (rgb != 0) {
                    // -16777216 is 0xFF000000, which sets alpha to 255.
                    rgb = rgb or -16777216
                }
                intsArr[writeIndex] = rgb
                ++writeIndex
                if (transposed) {
                    writeIndex += width - 1
                }
                x += direction
            }
        }
        for (texOp: TextureOperation in this.textureOperations) {
            texOp.cacheReset()
        }
        return intsArr
    }

    @OriginalMember(owner = "client!lr", name = "a", descriptor = "(ILclient!d;ZILclient!in;I)[F")
    public fun getPixelsHdr(@OriginalArg(0) width: Int, @OriginalArg(1) textureSource: MaterialProvider?, @OriginalArg(2) transposed: Boolean, @OriginalArg(3) height: Int, @OriginalArg(4) textureSpriteResource: Js5ResourceProvider?): FloatArray {
        TextureTypeList.textureSpriteResource = textureSpriteResource
        TextureTypeList.textureSource = textureSource
        for (texOp: TextureOperation in this.textureOperations) {
            texOp.initCache(width, height)
        }
        TextureRaster.setDimensions(height, width)
        val floatsArr: FloatArray = FloatArray(width * 4 * height)
        var writeIndex = 0
        for (y in 0 until height) {
            val redChannel: IntArray?
            val greenChannel: IntArray?
            val blueChannel: IntArray?
            if (this.opaqueOperation.monochrome) {
                val monochromeOutput: IntArray? = this.opaqueOperation.monochromeOutput(y)
                blueChannel = monochromeOutput
                greenChannel = monochromeOutput
                redChannel = monochromeOutput
            } else {
                val colorOutput = this.opaqueOperation.getColorOutput(y)
                greenChannel = colorOutput!![1]
                redChannel = colorOutput[0]
                blueChannel = colorOutput[2]
            }
            val opacityChannel: IntArray?
            if (this.opacityOperation.monochrome) {
                opacityChannel = this.opacityOperation.monochromeOutput(y)
            } else {
                val colorOutput = this.opacityOperation.getColorOutput(y)
                opacityChannel = colorOutput!![0]
            }
            val hdrChannel: IntArray?
            if (this.hdrOperation.monochrome) {
                hdrChannel = this.hdrOperation.monochromeOutput(y)
            } else {
                val colorOutput = this.hdrOperation.getColorOutput(y)
                hdrChannel = colorOutput!![0]
            }
            if (transposed) {
                // Each pixel takes four floats, so a transposed column starts at y times 4.
                writeIndex = y shl 2
            }
            for (x in width - 1 downTo 0) {
                // 4096 stands for 1.0, so an opacity of 2048 gives alpha 0.5.
                var alpha: Float = opacityChannel!![x] / 4096.0f
                // HDR channel scales the intensity from 1x up to 32x
                val intensity: Float = (hdrChannel!![x] * 31.0f / 4096.0f + 1.0f) / 4096.0f
                if (alpha < 0.0f) {
                    alpha = 0.0f
                } else if (alpha > 1.0f) {
                    alpha = 1.0f
                }
                floatsArr[writeIndex++] = redChannel!![x] * intensity
                floatsArr[writeIndex++] = intensity * greenChannel!![x]
                floatsArr[writeIndex++] = blueChannel!![x] * intensity
                floatsArr[writeIndex++] = alpha
                if (transposed) {
                    // The four writes already advanced by 4, so this completes a step of one full
                    // row, width times 4.
                    writeIndex += (width shl 2) - 4
                }
            }
        }
        for (texOp in this.textureOperations) {
            texOp.cacheReset()
        }
        return floatsArr
    }

    public companion object {
        @OriginalMember(owner = "client!haa", name = "E", descriptor = "I")
        public const val SPRITE_GROUP_ID: Int = -1
    }
}
