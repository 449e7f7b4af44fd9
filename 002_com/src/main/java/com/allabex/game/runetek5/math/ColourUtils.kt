/*
 * Packs and mixes colours held in ints: blendColours mixes two 0xRRGGBB values channel by channel,
 * and packHsl squeezes hue, saturation and lightness into 16 bits.
 */
package com.allabex.game.runetek5.math

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object ColourUtils {
    @OriginalMember(owner = "client!w", name = "g", descriptor = "I")
    @JvmField
    var cameraLookAtPathIndex: Int = -1

    @OriginalMember(owner = "client!wf", name = "a", descriptor = "(IIII)I")
    @JvmStatic
    fun blendColours(@OriginalArg(0) colour: Int, @OriginalArg(2) alpha: Int, @OriginalArg(3) fogColour: Int): Int {
        val inverseAlpha = 0xff - alpha
        // Red and blue are multiplied together under the 0xff00ff mask and green on its own. The
        // masks keep the top byte of each product, so after ushr 8 each channel is (channel *
        // alpha) shr 8. Here alpha weights fogColour, not colour.
        val blendedFogColour = ((((fogColour and 0xff00ff) * alpha) and 0xff00ff.inv()) or (((fogColour and 0xff00) * alpha) and 0xff0000)) ushr 8
        val blendedColour = ((((colour and 0xff00ff) * inverseAlpha) and 0xff00ff.inv()) or (((colour and 0xff00) * inverseAlpha) and 0xff0000)) ushr 8
        // With alpha in 0..255 the weights add to 255, so channels never carry into each other.
        // Example: colour 0xFF0000, fogColour 0x0000FF and alpha 128 give red 255*127 shr 8 = 126
        // and blue 255*128 shr 8 = 127, so the result is 0x7E007F.
        return blendedColour + blendedFogColour
    }

    /**
     * Packs an HSL colour into a 16-bit form: 6 bits of hue, 3 bits of
     * saturation and 7 bits of lightness. Saturation is reduced further
     * for very light colours.
     */
    @OriginalMember(owner = "client!tfa", name = "a", descriptor = "(IBII)I")
    @JvmStatic
    fun packHsl(@OriginalArg(0) lightness: Int, @OriginalArg(2) saturation: Int, @OriginalArg(3) hue: Int): Int {
        val saturation = if (lightness > 243) {
            saturation shr 4
        } else if (lightness > 217) {
            saturation shr 3
        } else if (lightness > 192){
            saturation shr 2
        } else if (lightness > 179) {
            saturation shr 1
        } else {
            saturation
        }
        // Example: lightness 200, saturation 128 and hue 100. Since 200 > 192, saturation becomes
        // 32, and the result is (25 shl 10) + (1 shl 7) + 100 = 25828.
        return (hue.shr(2) and 0x3f).shl(10) + (saturation.shr(5)).shl(7) + (lightness.shr(1))
    }

}
