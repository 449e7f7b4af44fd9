package com.allabex.game.runetek5.utils

import com.allabex.game.runetek5.math.ColourUtils

/**
 * Colour conversions for the 16-bit packed colours (6 bits hue, 3 bits saturation, 7 bits
 * lightness) and the lookup tables that turn them into RGB. Tables are built by initializeTables
 * and dropped again by resetTables; the first flag covers the HSV table, the second the HSL ones.
 */
object ColorUtil {
    /** Gamma applied when the tables are built. */
    @JvmField
    var brightness: Double = 0.7

    @JvmField
    var hslToRgb: IntArray? = null

    @JvmField
    var unsignedHslToRgb: IntArray? = null

    @JvmField
    var hsvToRgbTable: IntArray? = null

    @JvmStatic
    fun getHslToRgb(): IntArray? = hslToRgb

    /** The HSL table with red and blue swapped, for little-endian pixel formats. */
    @JvmStatic
    fun getUnsignedHslToRgb(): IntArray? = unsignedHslToRgb

    @JvmStatic
    fun getHsvToRgbTable(): IntArray? = hsvToRgbTable

    @JvmStatic
    fun initializeTables(hsv: Boolean, hsl: Boolean) {
        // Tables are built once and kept; changing brightness afterwards has no effect until
        // resetTables drops them.
        if (hsl && hslToRgb == null) {
            val table = IntArray(65536)
            val swapped = IntArray(65536)
            for (index in 0 until 65536) {
                // Hue and saturation are sampled at the middle of their buckets. The extra 1/16
                // means saturation is never 0 here, so the grey branch of hslComponentsToRgb never
                // runs for table entries.
                val hue = ((index shr 10) and 0x3f) / 64.0 + 1.0 / 128.0
                val saturation = ((index shr 7) and 0x7) / 8.0 + 1.0 / 16.0
                // Lightness is not centred: index 0 is black and the top index reaches 127/128.
                val lightness = (index and 0x7f) / 128.0
                val rgb = hslComponentsToRgb(hue, saturation, lightness)
                table[index] = rgb
                // Swaps the red and blue bytes and keeps green: 0x123456 becomes 0x563412.
                swapped[index] = (rgb and 0xff00) or ((rgb shr 16) and 0xff) or ((rgb and 0xff) shl 16)
            }
            hslToRgb = table
            unsignedHslToRgb = swapped
        }
        if (hsv && hsvToRgbTable == null) {
            val table = IntArray(65536)
            for (index in 0 until 65536) {
                val hue = ((index shr 10) and 0x3f) / 64.0 + 1.0 / 128.0
                val saturation = ((index shr 7) and 0x7) / 8.0 + 1.0 / 16.0
                val value = (index and 0x7f) / 128.0
                table[index] = hsvComponentsToRgb(hue, saturation, value)
            }
            hsvToRgbTable = table
        }
    }

    @JvmStatic
    fun resetTables(hsv: Boolean, hsl: Boolean) {
        if (hsv) {
            hsvToRgbTable = null
        }
        if (hsl) {
            hslToRgb = null
            unsignedHslToRgb = null
        }
    }

    /**
     * Worked example with brightness 0.7: a channel of 0.5 gives 0.5^0.7 ≈ 0.616, and times 256
     * that is 157. A channel of 1.0 gives 256, which the clamp turns into 255.
     */
    private fun gamma(channel: Double): Int = (Math.pow(channel, brightness) * 256.0).toInt().coerceIn(0, 255)

    private fun hslComponentsToRgb(hue: Double, saturation: Double, lightness: Double): Int {
        var red = lightness
        var green = lightness
        var blue = lightness
        if (saturation != 0.0) {
            val q = if (lightness < 0.5) lightness * (1.0 + saturation) else lightness + saturation - lightness * saturation
            val p = 2.0 * lightness - q
            red = hueChannel(p, q, hue + 1.0 / 3.0)
            green = hueChannel(p, q, hue)
            blue = hueChannel(p, q, hue - 1.0 / 3.0)
        }
        return (gamma(red) shl 16) or (gamma(green) shl 8) or gamma(blue)
    }

    private fun hueChannel(p: Double, q: Double, hue: Double): Double {
        var h = hue
        // hue plus or minus 1/3 can leave 0..1; a single step back in either direction is enough
        // for inputs in -1..2.
        if (h < 0.0) h += 1.0
        if (h > 1.0) h -= 1.0
        return when {
            6.0 * h < 1.0 -> p + (q - p) * 6.0 * h
            2.0 * h < 1.0 -> q
            3.0 * h < 2.0 -> p + (q - p) * (2.0 / 3.0 - h) * 6.0
            else -> p
        }
    }

    private fun hsvComponentsToRgb(hue: Double, saturation: Double, value: Double): Int {
        // The % 6 folds a hue of exactly 1.0 back into sector 0.
        val sector = (hue * 6.0).toInt() % 6
        val f = hue * 6.0 - Math.floor(hue * 6.0)
        val p = value * (1.0 - saturation)
        val q = value * (1.0 - f * saturation)
        val t = value * (1.0 - (1.0 - f) * saturation)
        val (red, green, blue) = when (sector) {
            0 -> Triple(value, t, p)
            1 -> Triple(q, value, p)
            2 -> Triple(p, value, t)
            3 -> Triple(p, q, value)
            4 -> Triple(t, p, value)
            else -> Triple(value, p, q)
        }
        return (gamma(red) shl 16) or (gamma(green) shl 8) or gamma(blue)
    }

    /**
     * Converts a packed HSL colour to the packed HSV form the HSV table is indexed by (6 bits hue,
     * 3 bits saturation, 7 bits value): V = L + S * min(L, 1 - L), S' = 2 (V - L) / V.
     */
    @JvmStatic
    fun adjustHsv(hsl: Int): Int {
        val hue = (hsl shr 10) and 0x3f
        val lightness = hsl and 0x7f
        // The three saturation bits move to bits 4..6, giving 0..112 in steps of 16.
        var saturation = (hsl shr 3) and 0x70
        // Scales by min(L, 127 - L) / 128. With saturation 4 and lightness 64 the bits give 64,
        // then 32. Value = 96 and the HSV saturation is (32 << 8) / 96 = 85, stored as 85 >> 4 =
        // 5.
        saturation = if (lightness <= 64) saturation * lightness shr 7 else saturation * (127 - lightness) shr 7
        val value = saturation + lightness
        // value is 0 only when saturation and lightness are both 0, so this fallback yields 0.
        val hsvSaturation = if (value != 0) (saturation shl 8) / value else saturation shl 1
        return (hue shl 10) or ((hsvSaturation shr 4).coerceIn(0, 7) shl 7) or value.coerceAtMost(127)
    }

    /** Scales the lightness of a packed colour by light/128, kept within 2..126; -1 gives 12345678. */
    @JvmStatic
    fun repackHsl(hsl: Int, light: Int): Int {
        if (hsl == -1) return 12345678
        // 0xff80 keeps hue and saturation; only the low 7 bits are rescaled. Lightness 100 with
        // light 64 gives 50.
        return (hsl and 0xff80) + scaledLightness(hsl, light)
    }

    @JvmStatic
    fun repackHsl(hsl: Int, light: Short): Int = repackHsl(hsl, light.toInt())

    /** As repackHsl, but -2 is the no-colour sentinel and -1 stands for plain lightness. */
    @JvmStatic
    fun repackHslWithSentinel(hsl: Int, light: Int): Int {
        if (hsl == -2) return 12345678
        if (hsl == -1) return light.coerceIn(2, 126)
        return (hsl and 0xff80) + scaledLightness(hsl, light)
    }

    /** As repackHslWithSentinel, but the sentinels give plain lightness so the result always indexes a table. */
    @JvmStatic
    fun repackHslSafe(hsl: Int, light: Int): Int {
        if (hsl < 0) return light.coerceIn(2, 126)
        return (hsl and 0xff80) + scaledLightness(hsl, light)
    }

    /**
     * The clamp keeps the result off the lightness ends 0, 1 and 127.
     */
    private fun scaledLightness(hsl: Int, light: Int): Int = ((hsl and 0x7f) * light shr 7).coerceIn(2, 126)

    /** Scales each RGB channel by light/128, saturating at 255. */
    @JvmStatic
    fun brighten(rgb: Int, light: Int): Int {
        // light above 128 brightens; the clamp stops a channel spilling into its neighbour.
        val red = (((rgb shr 16) and 0xff) * light shr 7).coerceIn(0, 255)
        val green = (((rgb shr 8) and 0xff) * light shr 7).coerceIn(0, 255)
        val blue = ((rgb and 0xff) * light shr 7).coerceIn(0, 255)
        return (red shl 16) or (green shl 8) or blue
    }

    /** Mixes RGB a toward b by alpha out of 255. */
    @JvmStatic
    fun blendColorsWithAlpha(a: Int, b: Int, alpha: Int): Int {
        val inverse = 255 - alpha
        // alpha 0 gives a, 255 gives b, and the division truncates. Red 200 toward 100 at alpha
        // 128 is (200 * 127 + 100 * 128) / 255 = 149.
        val red = (((a shr 16) and 0xff) * inverse + ((b shr 16) and 0xff) * alpha) / 255
        val green = (((a shr 8) and 0xff) * inverse + ((b shr 8) and 0xff) * alpha) / 255
        val blue = ((a and 0xff) * inverse + (b and 0xff) * alpha) / 255
        return (red shl 16) or (green shl 8) or blue
    }

    /** Mixes RGB a toward b by a float alpha out of 255, keeping a's top byte. */
    @JvmStatic
    fun mixColorsWithTransparency(a: Int, b: Int, alpha: Float): Int {
        val weight = alpha.toInt().coerceIn(0, 255)
        // The fraction of alpha is dropped. blendColorsWithAlpha returns a zero top byte, so the
        // or restores a's.
        return (a and 0xffffff.inv()) or blendColorsWithAlpha(a, b, weight)
    }

    /** Scales an RGB colour by the top byte of the shading value (255 = unchanged), opaque. */
    @JvmStatic
    fun blendMaterialColor(rgb: Int, shading: Int): Int {
        // ushr and the mask read the top byte as 0..255 even when shading is negative.
        val factor = (shading ushr 24) and 0xff
        val red = ((rgb shr 16) and 0xff) * factor / 255
        val green = ((rgb shr 8) and 0xff) * factor / 255
        val blue = (rgb and 0xff) * factor / 255
        // -16777216 sets the top byte to 0xff, so the result is always opaque.
        return -16777216 or (red shl 16) or (green shl 8) or blue
    }

    /** Packs 8-bit hue, saturation and lightness into the 16-bit form. */
    @JvmStatic
    fun hsl16to24(hue: Int, saturation: Int, lightness: Int): Int = ColourUtils.packHsl(lightness, saturation, hue)

    /** Converts RGB to the packed 16-bit HSL form. */
    @JvmStatic
    fun rgbToHsl24(rgb: Int): Int {
        // Dividing by 256 keeps each channel below 1.0, so the later * 256 stays within 255 for
        // lightness.
        val red = ((rgb shr 16) and 0xff) / 256.0
        val green = ((rgb shr 8) and 0xff) / 256.0
        val blue = (rgb and 0xff) / 256.0
        val min = minOf(red, green, blue)
        val max = maxOf(red, green, blue)
        var hue = 0.0
        var saturation = 0.0
        val lightness = (min + max) / 2.0
        if (min != max) {
            saturation = if (lightness < 0.5) (max - min) / (max + min) else (max - min) / (2.0 - max - min)
            // when compares by value, so when red and green tie for max the red branch is taken.
            hue = when (max) {
                red -> (green - blue) / (max - min)
                green -> 2.0 + (blue - red) / (max - min)
                else -> 4.0 + (red - green) / (max - min)
            }
        }
        hue /= 6.0
        // Hues on the magenta side come out negative and are wrapped into 0..1.
        if (hue < 0.0) hue += 1.0
        return ColourUtils.packHsl((lightness * 256.0).toInt().coerceAtMost(255), (saturation * 256.0).toInt().coerceAtMost(255), (hue * 256.0).toInt().coerceAtMost(255))
    }
}
