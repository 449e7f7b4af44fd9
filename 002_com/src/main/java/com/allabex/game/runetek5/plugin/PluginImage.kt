package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.plugin.api.Image

import kotlin.jvm.JvmField

import lang.readResource

/**
 * A plugin's picture: a decoded image, or pixels the plugin drew itself.
 *
 * [sprite] converts the pixels to a blittable [NativeSprite] lazily, when first drawn, and
 * again whenever the active renderer has changed under it.
 */
public class PluginImage(
    @JvmField public val width: Int,
    @JvmField public val height: Int,
    /** The ARGB pixels, at least width * height of them. */
    @JvmField public val pixels: IntArray,
) : Image {
    override fun width(): Int = width

    override fun height(): Int = height

    private var sprite: NativeSprite? = null

    private var spriteToolkit: Toolkit? = null

    /** The drawable form, created on first use and rebuilt after a renderer change; null with no renderer. */
    public fun sprite(): NativeSprite? {
        val toolkit = ClientState.activeToolkit ?: return null
        // Identity comparison: a renderer swap gives a new Toolkit object, and a sprite made for
        // the old one must not be blitted on the new one.
        if (toolkit !== spriteToolkit) {
            // The pixels are passed with width as the scanline stride, matching the row-major
            // layout of pixels.
            sprite = toolkit.createNativeSprite(pixels, 0, width, width, height, false)
            spriteToolkit = toolkit
        }
        return sprite
    }

    public companion object {
        /** The largest edge an image may have. */
        public const val MAX_SIZE: Int = 512

        /** Decode PNG bytes to an image, or null when they are not a decodable image. */
        @JvmStatic
        public fun fromPng(png: ByteArray): PluginImage? {
            if (png.isEmpty()) {
                return null
            }
            // Decoded with this class's edge limit (512), not the icons' (64).
            val icon = decodePngPixels(png, MAX_SIZE) ?: return null
            return of(icon.width, icon.height, icon.pixels)
        }

        /**
         * A packaged resource as an image: a width and a height, then width * height ARGB
         * ints. The data is validated, so a malformed resource gives null.
         */
        @JvmStatic
        public fun fromResource(path: String): PluginImage? {
            val bytes = readResource(path) ?: return null
            // Eight bytes are needed for the width and height headers before anything else can be
            // read.
            if (bytes.size < 8) return null
            val width = readInt(bytes, 0)
            val height = readInt(bytes, 4)
            // Because both edges are capped at 512, 8 + 512 * 512 * 4 = 1048584 cannot overflow
            // Int.
            if (width <= 0 || height <= 0 || width > MAX_SIZE || height > MAX_SIZE
                || bytes.size < 8 + width * height * 4
            ) {
                return null
            }
            val pixels = IntArray(width * height)
            for (i in pixels.indices) {
                pixels[i] = readInt(bytes, 8 + i * 4)
            }
            return PluginImage(width, height, pixels)
        }

        /** Validated against [MAX_SIZE] and the pixel count, else null. */
        private fun of(width: Int, height: Int, pixels: IntArray): PluginImage? =
            if (width > 0 && height > 0 && width <= MAX_SIZE && height <= MAX_SIZE && pixels.size >= width * height) {
                PluginImage(width, height, pixels)
            } else {
                null
            }

        /** Big-endian. */
        private fun readInt(bytes: ByteArray, at: Int): Int =
            ((bytes[at].toInt() and 0xFF) shl 24) or
                ((bytes[at + 1].toInt() and 0xFF) shl 16) or
                ((bytes[at + 2].toInt() and 0xFF) shl 8) or
                (bytes[at + 3].toInt() and 0xFF)
    }
}
