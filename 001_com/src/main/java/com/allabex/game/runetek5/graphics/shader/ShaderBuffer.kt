package com.allabex.game.runetek5.graphics.shader

import kotlin.experimental.or
import kotlin.text.Charsets

class ShaderBuffer(@JvmField val shaderData: ByteArray) {
    @JvmField
    var currentPosition: Int = 0

    /** The next entry count (see [getEntryCount]); each read moves past it. */
    val entryCount: Int
        @JvmName("readEntryCount") get() = getEntryCount()

    // Little-endian 16-bit value kept as a short, so 0xFFFF comes back as -1.
    fun getEntryCount(): Int {
        // Example: bytes 0x34 0x12 give 0x1234 (4660); 0xFF 0xFF give -1.
        var count: Short = 0
        for (i in 0..1) {
            val nextByte = shaderData[currentPosition++].toUByte().toInt() shl i * 8
            count = count or nextByte.toShort()
        }
        return count.toInt()
    }

    fun readString(): String? {
        // -1 encodes a null string; lengths above 256 are rejected before reading.
        val length = getEntryCount()
        if (length == -1) {
            return null
        }
        if (length > 256) {
            throw ShaderBufferException()
        }
        // Length counts bytes, not characters; decoded as UTF-8 from the current position.
        val str = String(shaderData, currentPosition, length, Charsets.UTF_8)
        currentPosition += length
        return str
    }
}
