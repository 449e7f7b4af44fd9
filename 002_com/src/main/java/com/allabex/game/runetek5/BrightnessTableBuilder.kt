package com.allabex.game.runetek5

import com.allabex.game.runetek5.config.material.texture.TextureTypeList

import kotlin.jvm.JvmStatic

/**
 * Fills [TextureTypeList.BRIGHTNESS_TABLE], the curve each 8-bit texture channel goes through:
 * entry i is 255 * (i / 255) ^ brightness.
 */
object BrightnessTableBuilder {
    /** Builds the table for [brightness] unless it was the last one built ([TextureTypeList.currentBrightness]). */
    @JvmStatic
    fun setBrightness(brightness: Double) {
        // An exact double comparison is enough here: it only skips a rebuild for the very value
        // the table was last built from.
        if (TextureTypeList.currentBrightness == brightness) {
            return
        }
        for (i in 0 until 256) {
            // For example, brightness 0.8 maps entry 128 to 146 (255 * 0.502^0.8, truncated).
            // Entry 255 is 255 for any brightness, and entry 0 is 0 for any positive brightness.
            TextureTypeList.BRIGHTNESS_TABLE[i] = (Math.pow(i / 255.0, brightness) * 255.0).toInt()
        }
        TextureTypeList.currentBrightness = brightness
    }
}
