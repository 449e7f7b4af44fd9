/*
 * Checks base-37 name decoding (lower case with underscores, or capitalised through decodeUidName,
 * with 0 as null) and how malformed UTF-8 is decoded.
 */
package com.allabex.game.runetek5.utils

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class UtilsTest {
    @Test
    fun base37NamesRoundTrip() {
        assertEquals("mod_ash", Utils.nameForLong(Utils.nameToLong("Mod Ash")))
        assertEquals("Mod Ash", TextUtils.decodeUidName(Utils.nameToLong("mod ash")))
        assertNull(Utils.nameForLong(0L))
    }

    @Test
    fun malformedUtf8BecomesReplacementChars() {
        val bytes = byteArrayOf(0x41, 0xC3.toByte(), 0xA9.toByte(), 0x80.toByte(), 0xC0.toByte(), 0x80.toByte())
        // The lone 0x80 gives one replacement character and the overlong pair C0 80 gives one
        // more, so two follow the "é".
        assertEquals("A\u00e9\ufffd\ufffd", Utils.decodeUtf8(bytes, 0, bytes.size))
    }
}
