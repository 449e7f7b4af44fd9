package com.allabex.game.runetek5.config.flo

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.ColorUtil

/**
 * Decoder for overlay floor type data, loaded from the [SharedConfigsType.OVERLAYS] group.
 *
 * Opcode 8 records this type's [overlayId] as the last loaded overlay in [floTypeList].
 */
public class FloType {

    /**
     * The overlay slot marker, combined with the [overlayId] after decoding.
     */
    @JvmField
    public var slot: Int = 8

    /**
     * The tile colour of the overlay, excluding texture being applied.
     */
    @JvmField
    public var tileColorHsl: Int = 0

    /**
     * The texture of the overlay.
     */
    @JvmField
    public var texture: Int = -1

    /**
     * Whether the overlay occludes.
     */
    @JvmField
    public var occlude: Boolean = true

    /**
     * Representative colour used when rendering the minimap tile.
     */
    @JvmField
    public var minimapColorHsl: Int = -1

    /**
     * Size of the texture.
     */
    @JvmField
    public var textureScale: Int = 512

    /**
     * Shadowed?
     */
    @JvmField
    public var shadowed: Boolean = true

    /**
     * When true, the tiles blend with the surrounding underlays.
     */
    @JvmField
    public var blendsWithUnderlay: Boolean = false

    /**
     * Water colour.
     */
    @JvmField
    public var waterColor: Int = 1190717

    /**
     * Water fog depth.
     */
    @JvmField
    public var waterFogDepth: Int = 512

    /**
     * Water intensity.
     */
    @JvmField
    public var waterIntensity: Int = 255

    /**
     * Value read by opcode 20.
     */
    @JvmField
    public var opcode20: Int = 63

    /**
     * Unused param 21.
     */
    @JvmField
    public var unusedOpcode21: Int = 0

    /**
     * Unused param 22.
     */
    @JvmField
    public var unusedOpcode22: Int = 64

    /**
     * Overlay id, the file id within the overlays group; recorded in [floTypeList]
     * on opcode 8 processing.
     */
    @JvmField
    public var overlayId: Int = 0

    /**
     * The overlay file list.
     */
    @JvmField
    public var floTypeList: FloTypeList? = null

    public fun decode(stream: Packet) {
        handle@ while (true) {
            when (val opcode: Int = stream.readUByte()) {
                0 -> break@handle
                else -> this.decode(stream, opcode)
            }
        }
    }

    /**
     * Unknown opcodes are ignored without reading their payload, so any later fields in the stream
     * would be misread.
     */
    public fun decode(stream: Packet, opcode: Int) {
        when (opcode) {
            1 -> this.tileColorHsl = rgbToHsl(stream.readUMedium())
            2 -> this.texture = stream.readUByte()
            3 -> {
                this.texture = stream.readUShort()
                // 0xFFFF marks no texture and maps to -1, matching the default.
                if (this.texture == 0xFFFF) {
                    this.texture = -1
                }
            }

            5 -> occlude = false
            7 -> this.minimapColorHsl = rgbToHsl(stream.readUMedium())
            8 -> {
                // Needs floTypeList set before decoding; a FloType built without it throws here
                // when the stream holds opcode 8.
                floTypeList!!.lastLoadedOverlayId = this.overlayId
            }

            // Stored as four times the read value, so 128 gives 512.
            9 -> this.textureScale = stream.readUShort() shl 2
            10 -> shadowed = false
            11 -> this.slot = stream.readUByte()
            12 -> blendsWithUnderlay = true
            13 -> this.waterColor = stream.readUMedium()
            // Stored as 32 times the read byte, so 16 gives 512.
            14 -> this.waterFogDepth = stream.readUByte() shl 5
            16 -> this.waterIntensity = stream.readUByte()
            20 -> this.opcode20 = stream.readUShort()
            21 -> this.unusedOpcode21 = stream.readUByte()
            22 -> this.unusedOpcode22 = stream.readUShort()
        }
    }

    /**
     * Must run once, after decode and after overlayId is set: slot moves into the upper bits, so
     * slot 8 with overlay 3 gives 0x803. A second call would shift it again.
     */
    public fun postDecode() {
        this.slot = this.slot shl 8 or this.overlayId
    }

    public companion object {

        @JvmStatic
        public fun rgbToHsl(hsl: Int): Int {
            // 0xFF00FF (magenta) means no colour and becomes -1 instead of being converted.
            return if (hsl == 0xFF00FF) {
                -1
            } else {
                ColorUtil.rgbToHsl24(hsl)
            }
        }
    }
}
