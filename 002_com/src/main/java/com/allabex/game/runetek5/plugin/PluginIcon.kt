package com.allabex.game.runetek5.plugin

import kotlin.jvm.JvmField

/**
 * A plugin's icon: ARGB pixels decoded from a PNG. A separate class from [PluginImage].
 */
public class PluginIcon(
    @JvmField public val width: Int,
    @JvmField public val height: Int,
    @JvmField public val pixels: IntArray,
) {
    public companion object {
        /** The icon size. */
        public const val SIZE: Int = 25

        /**
         * Decode a plugin icon PNG, or return null when there is none, it does not decode,
         * or it is larger than [MAX_SIZE] on either edge.
         */
        @JvmStatic
        public fun decode(png: ByteArray?): PluginIcon? {
            if (png == null || png.isEmpty()) {
                return null
            }
            // decodePngPixels already rejects edges above MAX_SIZE; the check below also guards
            // against a short pixel array.
            val icon = decodePngPixels(png) ?: return null
            if (icon.width <= 0 || icon.height <= 0
                || icon.width > MAX_SIZE || icon.height > MAX_SIZE
                || icon.pixels.size < icon.width * icon.height
            ) {
                return null
            }
            return icon
        }

        /** The largest icon edge accepted. */
        public const val MAX_SIZE: Int = 64
    }
}
