package com.allabex.game.runetek5.tools

/**
 * The table of the reflected CRC-64 (ECMA-182 polynomial) that appearance hashes are built with.
 */
object Hashing {

    /** CRC-64 table, indexed by the low byte of the running value xor the next input byte. */
    @JvmField
    val CRC64_TABLE: LongArray = LongArray(256) { index ->
        var value = index.toLong()
        repeat(8) {
            // One shift per bit, so eight rounds consume one byte. The polynomial goes in when a 1
            // bit falls off.
            value = if (value and 1L != 0L) value ushr 1 xor -0x3693a86a2878f0beL else value ushr 1
        }
        value
    }
}
