/*
 * Decodes a light definition from a packet, builds its PointLight through the toolkit and then
 * animates that light's transparency. The constructor reads level flags, position, per-slot height
 * ranges, size, colour and a type byte. updateConstants maps the type to a waveform and its
 * scaling; setType can replace them afterwards. Each call to applyEffect turns a caller-supplied
 * rotation into a transparency on the point light. All instances share one noise table held in the
 * companion.
 */
package com.allabex.game.runetek5.graphics.light

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.material.texture.operation.TextureOpPerlinNoise
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.ColorUtil
import com.allabex.game.runetek5.utils.MathUtils
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class FlickeringEffect(toolkit: AbstractToolkit, sizeShift: Int, stream: Packet) {
    @JvmField
    var level: Int = 0
    @JvmField
    val type: Int
    @JvmField
    var pointLight: PointLight? = null
    @JvmField
    val growsUpwards: Boolean
    @JvmField
    val growsDownwards: Boolean
    @JvmField
    val ranges: ShortArray
    @JvmField
    val rotationOffset: Int
    @JvmField
    var surrounding: Int = 0
    @JvmField
    var effect: Int = 0
    @JvmField
    var ticker: Int = 0
    @JvmField
    var duration: Int = 0

    init {
        // The shared noise table is built by the first instance and reused by every later one.
        if (flickeringTexture == null) {
            createFlickeringTexture()
        }
        level = stream.readUByte()
        // Bit 3 and bit 4 are flags; only the low three bits remain as the level.
        growsUpwards = (level and 8) != 0
        growsDownwards = (level and 16) != 0
        level = level and 7
        // Coordinates are stored times four.
        val positionX = stream.readUShort() shl 2
        val positionZ = stream.readUShort() shl 2
        val positionY = stream.readUShort() shl 2

        var size2d = stream.readUByte()
        // A size byte of 3 gives 7 range slots.
        val size3d = size2d * 2 + 1
        this.ranges = ShortArray(size3d)
        for (index in ranges.indices) {
            val bitpacked = stream.readUShort()
            var height = bitpacked ushr 8
            var lowestHeight = bitpacked and 0xFF
            // Height is capped at size3d - 1 and the lowest height at size3d - height; with size3d
            // 7, packed 0x0905 becomes height 6, lowest 1, stored as 0x0601.
            if (height >= size3d) {
                height = size3d - 1
            }
            if (lowestHeight > size3d - height) {
                lowestHeight = size3d - height
            }
            ranges[index] = (height shl 8 or lowestHeight).toShort()
        }

        // Scales the radius by 2^sizeShift and adds half a unit; size 3 with shift 7 gives 384 +
        // 64 = 448.
        size2d = (size2d shl sizeShift) + ((1 shl sizeShift) shr 1)
        // Uses the HSL table when present, otherwise the HSV table after adjustHsv.
        val color: Int = if (ColorUtil.hslToRgb != null) {
            ColorUtil.hslToRgb!![stream.readUShort()]
        } else {
            ColorUtil.hsvToRgbTable!![ColorUtil.adjustHsv(stream.readUShort()) and 0xFFFF]
        }

        val bitpacked = stream.readUByte()
        type = bitpacked and 31
        // The top three bits become a phase of 0 to 1792 in steps of 256, within the 2048-step
        // cycle.
        rotationOffset = (bitpacked and 0xe0) shl 3
        // Type 31 skips the table, leaving effect, surrounding, ticker and duration at 0 until
        // setType sets them.
        if (type != 31) {
            updateConstants()
        }

        generateLight(toolkit, positionX, positionY, positionZ, size2d, color)
    }

    fun generateLight(toolkit: AbstractToolkit, x: Int, y: Int, z: Int, size2d: Int, color: Int) {
        pointLight = toolkit.createPointLight(x, y, z, size2d, color)
    }

    /**
     * Effect picks the waveform, duration its speed, ticker its amplitude and surrounding a floor
     * added to it. Types not listed, including 0 and 1, get a steady full-strength light.
     */
    fun updateConstants() {
        when (type) {
            2 -> {
                effect = 1
                surrounding = 0
                ticker = 2048
                duration = 2048
            }

            3 -> {
                effect = 1
                surrounding = 0
                ticker = 2048
                duration = 4096
            }

            4 -> {
                effect = 4
                surrounding = 0
                ticker = 2048
                duration = 2048
            }

            5 -> {
                effect = 4
                surrounding = 0
                ticker = 2048
                duration = 8192
            }

            6 -> {
                effect = 3
                surrounding = 1280
                ticker = 768
                duration = 2048
            }

            7 -> {
                effect = 3
                surrounding = 1280
                ticker = 768
                duration = 4096
            }

            8 -> {
                effect = 3
                surrounding = 1024
                ticker = 1024
                duration = 2048
            }

            9 -> {
                effect = 3
                surrounding = 1024
                ticker = 1024
                duration = 4096
            }

            10 -> {
                effect = 3
                surrounding = 1536
                ticker = 512
                duration = 2048
            }

            11 -> {
                effect = 3
                surrounding = 1536
                ticker = 512
                duration = 4096
            }

            12 -> {
                effect = 2 // LINEAR
                surrounding = 0
                ticker = 2048
                duration = 2048
            }

            13 -> {
                effect = 2 // LINEAR
                surrounding = 0
                ticker = 2048
                duration = 8192
            }

            14 -> {
                effect = 1
                surrounding = 1280
                ticker = 768
                duration = 2048
            }

            15 -> {
                effect = 1
                surrounding = 1536
                ticker = 512
                duration = 4096
            }

            16 -> {
                effect = 1
                surrounding = 1792
                ticker = 256
                duration = 8192
            }

            else -> {
                surrounding = 0
                effect = 0
                ticker = 2048
                duration = 2048
            }
        }
    }

    /**
     * Transparency is ((wave * ticker >> 11) + surrounding) / 2048. For type 6, a wave of 2048
     * gives (768 + 1280) / 2048 = 1.0 and a wave of 0 gives 0.625. When effects are disabled, the
     * wave is fixed at 2048.
     */
    fun applyEffect(baseRotation: Int, disableFlickingEffects: Boolean) {
        var xan = 0
        if (!disableFlickingEffects) {
            // The phase is masked to 0..2047; duration 2048 with baseRotation 100 gives 4096,
            // which wraps to 0.
            val rotation = duration * baseRotation / 50 + rotationOffset and 2047
            val i: Int
            when (effect) {
                1 ->
                    i = (MathUtils.SINE[rotation shl 3].shr(4)) + 1024

                2 -> // LINEAR
                    i = rotation

                3 -> i = flickeringTexture!![rotation].shr(1)

                4 -> {
                    // Square wave: 0 for phases below 1024, 2048 otherwise.
                    i = rotation.shr(10).shl(11)
                }

                5 -> {
                    // Triangle wave rising from 0 to 2048 at mid-cycle and back; updateConstants
                    // never selects it, so only setType can.
                    val rot = if (rotation < 1024) rotation else 2048 - rotation
                    i = rot shl 1
                }

                else -> i = 2048
            }
            xan = i
        } else {
            xan = 2048
        }
        pointLight!!.setTransparency(((xan * ticker shr 11) + surrounding) / 2048f)
    }

    /**
     * Parameters come in the order effect, duration, ticker, surrounding, which differs from the
     * field assignment order.
     */
    fun setType(effect: Int, duration: Int, ticker: Int, surrounding: Int) {
        this.effect = effect
        this.surrounding = surrounding
        this.ticker = ticker
        this.duration = duration
    }

    companion object {
        @JvmField
        var flickeringTexture: IntArray? = null

        @JvmStatic
        fun createFlickeringTexture() {
            flickeringTexture = TextureOpPerlinNoise.generateFlickeringEffect()
        }
    }
}
