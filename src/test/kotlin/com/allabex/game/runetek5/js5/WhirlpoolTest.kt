/*
 * Checks the client's Whirlpool digest against known 512-bit results for inputs of 0, 31, 32 and
 * 130 bytes. Each input sits inside a larger buffer, so the offset and length arguments are tested
 * as well as the hashing.
 */
package com.allabex.game.runetek5.js5

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WhirlpoolTest {
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    @Test
    fun `digests match the reference for every padding case, read from an offset`() {
        // Whirlpool pads with one bit and a 256-bit length. A 31-byte input plus padding fills one
        // 64-byte block exactly, 32 bytes spill into a second block, and 130 bytes span three.
        val expected = mapOf(
            "" to "19fa61d75522a4669b44e39c1d2e1726c530232130d407f89afee0964997f7a73e83be698b288febcf88e3e03c4f0757ea8964e59b63d93708b138cc42a66eb3",
            "a".repeat(31) to "698d25826e50bfd1f4e67a1ddbe0d40fac00c4b8f49bd17f706e2f4c5c813249a8a2b771acec2a7425c20406acbc672a2bc83a62150af78f0d804d382658af05",
            "a".repeat(32) to "661fe85e302a100bc85048438a734d219e0c006c8464f10eb2281194db21d3b236fabb497818f63511a63be7e1c5ea4009a0f937040f4bc080a68a2fff589dab",
            "0123456789".repeat(13) to "bb10fda1ebad028781a42516dc8cf123d8956d2f985c1f96ac99d0e5ddae0acf388113204766bfed97f41b1d1446ca06a9abf276dbc897ff9d9d62468aba194a",
        )
        for ((text, digest) in expected) {
            // The request manager hashes a packet body that starts 5 bytes into its buffer.
            val buffer = byteArrayOf(9, 9, 9, 9, 9) + text.toByteArray() + byteArrayOf(7, 7)
            assertEquals(digest, hex(Whirlpool.digest(5, buffer, text.length)), "length ${text.length}")
        }
    }
}
