package com.allabex.game.runetek5.config.material.texture

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.operation.TextureOpBinary
import com.allabex.game.runetek5.config.material.texture.operation.TextureOpCombine
import com.allabex.game.runetek5.config.material.texture.operation.TextureOpConstant
import com.allabex.game.runetek5.config.material.texture.operation.TextureOpPerlinNoise
import com.allabex.game.runetek5.config.material.texture.operation.TextureOpPolarDistortion
import com.allabex.game.runetek5.config.material.texture.operation.TextureOpSprite
import com.allabex.game.runetek5.config.material.texture.operation.TextureOpSquareWaveform

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * One step of a procedural texture: it makes the rows of an image, either one channel
 * ([monochrome]) or red, green and blue, from its inputs ([operations]) and its own settings.
 * Values are 12-bit fixed point (4096 is full intensity). Rows are cached per operation while a
 * texture is generated ([initCache] to [cacheReset]).
 */
abstract class TextureOperation(childCount: Int, @JvmField var monochrome: Boolean) {
    /**
     * Slots are null until filled. The getChild methods fail on an empty slot.
     */
    @JvmField
    val operations: Array<TextureOperation?> = arrayOfNulls(childCount)

    /**
     * How many rows to cache; 255 means the whole image.
     */
    @JvmField
    var imageCacheCapacity: Int = 0

    @JvmField
    var colorImageCache: ColorImageCache? = null

    @JvmField
    var monochromeImageCache: MonochromeImageCache? = null

    open fun decode(packet: Packet?, opcode: Int) {
    }

    open fun postDecode() {
    }

    /**
     * The sprite this operation samples, or -1.
     */
    open fun getSpriteId(): Int = -1

    /**
     * The texture this operation samples, or -1.
     */
    open fun getTextureId(): Int = -1

    fun initCache(width: Int, height: Int) {
        // With 255, every row is kept: height 128 gives capacity 128. Only then can allPalettes be
        // used.
        val capacity = if (imageCacheCapacity == 255) height else imageCacheCapacity
        // Only the cache matching monochrome is made; the other stays null.
        if (monochrome) {
            monochromeImageCache = MonochromeImageCache(capacity, height, width)
        } else {
            colorImageCache = ColorImageCache(capacity, height, width)
        }
    }

    /**
     * Both caches are cleared, because either one may be the one in use.
     */
    open fun cacheReset() {
        monochromeImageCache?.reset()
        monochromeImageCache = null
        colorImageCache?.reset()
        colorImageCache = null
    }

    /**
     * Row [row] of a one-channel operation. A colour operation answers with its red channel.
     */
    open fun monochromeOutput(row: Int): IntArray? {
        // monochromeOutput and getColorOutput each fall back on the other. A subclass must
        // override the one that matches monochrome; otherwise this check fails instead of
        // recursing forever.
        check(!monochrome) { "monochrome operation without a monochrome output" }
        return getColorOutput(row)!![0]
    }

    /**
     * Row [row] as red, green and blue. A one-channel operation answers with its channel thrice.
     */
    open fun getColorOutput(row: Int): Array<IntArray?>? {
        check(monochrome) { "colour operation without a colour output" }
        val channel = monochromeOutput(row)
        return arrayOf(channel, channel, channel)
    }

    protected fun getChildMonochromeOutput(row: Int, child: Int): IntArray? {
        val input = operations[child]!!
        // A colour input gives its red channel.
        return if (input.monochrome) input.monochromeOutput(row) else input.getColorOutput(row)!![0]
    }

    protected fun getChildColorOutput(row: Int, child: Int): Array<IntArray?>? {
        val input = operations[child]!!
        if (input.monochrome) {
            val channel = input.monochromeOutput(row)
            // The same array is used for all three channels, so a write to one channel changes all
            // three.
            return arrayOf(channel, channel, channel)
        }
        return input.getColorOutput(row)
    }

    companion object {
        /**
         * The height of the texture being generated.
         */
        @JvmStatic
        val currentHeight: Int
            get() = TextureRaster.currentHeight

        /**
         * The last row; row arithmetic wraps with it.
         */
        @JvmStatic
        val columnEnd: Int
            get() = TextureRaster.heightMask

        /**
         * A new, undecoded operation of type [type], or null for a type this client does not know.
         * The type numbers follow the order of this list.
         */
        @JvmStatic
        fun implementationForType(type: Int): TextureOperation? = when (type) {
            // These numbers are stored in texture data, so each entry must keep its number.
            // Unknown numbers give null.
            0 -> TextureOpConstant()
            1 -> TextureOpSprite()
            2 -> TextureOpRasterizer()
            3 -> TextureOpVerticalGradient()
            4 -> TextureOpHorizontalGradient()
            5 -> TextureOpFlip()
            6 -> TextureOpKaleidoscope()
            7 -> TextureOpWeave()
            8 -> TextureOpCombine()
            9 -> TextureOpPolarDistortion()
            10 -> TextureOpSquareWaveform()
            11 -> TextureOpBinary()
            12 -> TextureOpPerlinNoise()
            else -> null
        }
    }
}
