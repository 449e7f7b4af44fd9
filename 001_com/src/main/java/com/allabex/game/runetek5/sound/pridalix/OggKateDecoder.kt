/*
 * Reads a Kate subtitle stream from Ogg packets and keeps only the latest subtitle line and its
 * timing. The header at packet count 0 supplies the granule rate, the language and the category.
 * After that, packets are handled only when the category is SUB, and type-0 packets past count 8
 * give the start position, the duration and the text. Each such packet overwrites startTime,
 * endTime and subtitleText, which callers read through the getters; reset keeps them.
 */
package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.staticmethods.StaticMethods
import pridalix.ogg.OggPacket
import pridalix.ogg.OggStreamState
import kotlin.jvm.JvmField

class OggKateDecoder(oggStreamState: OggStreamState) : OggStreamDecoder(oggStreamState) {

    @JvmField
    var granuleRateNumerator = 0
    @JvmField
    var granuleRateDenominator = 0
    @JvmField
    var languageAbbreviation: String? = null
    @JvmField
    var category: String? = null
    @JvmField
    var startTime = 0f
    @JvmField
    var endTime = 0f
    @JvmField
    var subtitleText: String? = null

    override fun decode(packet: OggPacket) {
        // Packet 0 is always read; later packets are skipped unless its category was SUB.
        if (packetCount <= 0 || "SUB" == category) {
            val packetBuffer = Packet(packet.getData())
            val packetType = packetBuffer.readUByte()
            if (packetCount <= 8) {
                if (packetType or 0x80 == 0) {
                    throw IllegalStateException()
                }
                if (packetCount == 0) {
                    // Skips the remaining fixed header fields that come before the granule rate
                    // pair.
                    packetBuffer.currentPosition += 23
                    granuleRateNumerator = packetBuffer.readUIntLittle()
                    granuleRateDenominator = packetBuffer.readUIntLittle()
                    // Both rate parts are required to be nonzero because they scale every time
                    // value below.
                    if (granuleRateNumerator == 0 || granuleRateDenominator == 0) {
                        throw IllegalStateException()
                    }
                    // Each 16-byte field is copied into a scratch packet and read as a string from
                    // its start; the position is reset before the scratch packet is reused.
                    val stringBuffer = Packet(16)
                    packetBuffer.readBytes(stringBuffer.buffer, 0, 16)
                    languageAbbreviation = stringBuffer.readString()
                    stringBuffer.currentPosition = 0
                    packetBuffer.readBytes(stringBuffer.buffer, 0, 16)
                    category = stringBuffer.readString()
                }
            } else if (packetType == 0) {
                // A type-0 packet starts with three unsigned little-endian 64-bit values.
                val startGranulePos = packetBuffer.readULongLittle()
                val duration = packetBuffer.readULongLittle()
                val backlink = packetBuffer.readULongLittle()
                if (duration < 0L || backlink < 0L || backlink > startGranulePos) {
                    throw IllegalStateException()
                }
                // Times are the granule position times the denominator over the numerator: with a
                // rate of 1000/1, start 5000 and duration 2500, the times are 5.0 and 7.5.
                startTime = (granuleRateDenominator * startGranulePos).toFloat() / granuleRateNumerator
                endTime = (granuleRateDenominator * (duration + startGranulePos)).toFloat() / granuleRateNumerator
                val textLength = packetBuffer.readUIntLittle()
                // The text length must fit within the bytes left in the packet.
                if (textLength < 0 || textLength > packetBuffer.buffer.size - packetBuffer.currentPosition) {
                    throw IllegalStateException()
                }
                subtitleText = StaticMethods.decodeUtf8(packetBuffer.buffer, packetBuffer.currentPosition, textLength)
            }
        }
    }

    fun getStartTime(): Float {
        return startTime
    }

    fun getLanguageAbbreviation(): String? {
        return languageAbbreviation
    }

    fun getSubtitleText(): String? {
        return subtitleText
    }

    /**
     * Header values and the last subtitle survive a reset.
     */
    override fun reset() {
        // Do nothing
    }

    fun getEndTime(): Float {
        return endTime
    }
}
