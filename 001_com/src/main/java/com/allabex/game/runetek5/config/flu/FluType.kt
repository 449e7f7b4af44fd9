package com.allabex.game.runetek5.config.flu

import com.allabex.game.runetek5.buffer.Packet

/**
 * A floor underlay: its colour, kept both as rgb and split into the weighted hue, saturation and
 * lightness that map blending sums over neighbouring tiles, and an optional texture.
 *
 * [hue] is the hue (0..255) scaled by [hueMultiplier] / 256, so summed hues divided by summed
 * multipliers give the average hue weighted by how saturated each tile is.
 */
public class FluType {
    @JvmField
    public var rgb: Int = 0

    @JvmField
    public var hue: Int = 0

    @JvmField
    public var saturation: Int = 0

    @JvmField
    public var lightness: Int = 0

    @JvmField
    public var hueMultiplier: Int = 0

    @JvmField
    public var texture: Int = -1

    @JvmField
    public var textureScale: Int = 512

    @JvmField
    public var shadowed: Boolean = true

    @JvmField
    public var occlude: Boolean = true

    public fun decode(stream: Packet) {
        while (true) {
            val opcode = stream.readUByte()
            if (opcode == 0) {
                return
            }
            decode(stream, opcode)
        }
    }

    public fun decode(stream: Packet, opcode: Int) {
        when (opcode) {
            1 -> {
                rgb = stream.readUMedium()
                setColour(rgb)
            }
            2 -> {
                texture = stream.readUShort()
                // 0xFFFF marks no texture.
                if (texture == 0xFFFF) {
                    texture = -1
                }
            }
            // Stored as four times the read value: 128 becomes the default 512.
            3 -> textureScale = stream.readUShort() shl 2
            4 -> shadowed = false
            5 -> occlude = false
        }
    }

    private fun setColour(colour: Int) {
        // Dividing by 256, not 255, keeps every component below 1.0: 255 becomes 0.996.
        val red = (colour shr 16 and 0xFF) / 256.0
        val green = (colour shr 8 and 0xFF) / 256.0
        val blue = (colour and 0xFF) / 256.0
        val min = minOf(red, green, blue)
        val max = maxOf(red, green, blue)
        val light = (min + max) / 2.0
        var sat = 0.0
        var h = 0.0
        if (max != min) {
            // Only reached when max and min differ, so neither divisor can be 0.
            sat = if (light < 0.5) (max - min) / (max + min) else (max - min) / (2.0 - max - min)
            h = when (max) {
                red -> (green - blue) / (max - min)
                green -> 2.0 + (blue - red) / (max - min)
                else -> 4.0 + (red - green) / (max - min)
            }
        }
        // h is in sixths of the colour wheel and becomes 0..1. A red maximum with blue above green
        // gives a negative value, which wraps round.
        h /= 6.0
        if (h < 0.0) {
            h += 1.0
        }
        // Clamped so nothing reaches 256 and the result fits 0..255.
        saturation = (sat * 256.0).toInt().coerceIn(0, 255)
        lightness = (light * 256.0).toInt().coerceIn(0, 255)
        // Mid-light, saturated colours weigh most; black, white and greys barely take part in
        // the blended hue.
        hueMultiplier = if (light > 0.5) ((1.0 - light) * sat * 512.0).toInt() else (light * sat * 512.0).toInt()
        // Every tile weighs at least 1, so black, white and greys still add some weight to the
        // blend.
        if (hueMultiplier < 1) {
            hueMultiplier = 1
        }
        // Pure green 0x00FF00 gives h = 1/3, lightness 127, saturation 255 and multiplier 255, so
        // hue = (85.33 * 255) shr 8 = 85.
        hue = (h * 256.0 * hueMultiplier).toInt() shr 8
    }
}
