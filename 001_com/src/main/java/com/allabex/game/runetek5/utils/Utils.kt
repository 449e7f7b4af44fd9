package com.allabex.game.runetek5.utils

import com.allabex.game.runetek5.buffer.Packet

/**
 * Shared helpers: clocks, number parsing, CP-1252 text, base-37 names, string hashes and splits.
 */
object Utils {
    private val CP1252_HIGH = charArrayOf(
        '\u20ac', '\u0000', '\u201a', '\u0192', '\u201e', '\u2026', '\u2020', '\u2021',
        '\u02c6', '\u2030', '\u0160', '\u2039', '\u0152', '\u0000', '\u017d', '\u0000',
        '\u0000', '\u2018', '\u2019', '\u201c', '\u201d', '\u2022', '\u2013', '\u2014',
        '\u02dc', '\u2122', '\u0161', '\u203a', '\u0153', '\u0000', '\u017e', '\u0178'
    )

    private val BASE37 = charArrayOf(
        '_', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r',
        's', 't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
    )

    private var lastTime = 0L
    private var clockOffset = 0L
    /**
     * Captured when the object is first used, so time() counts from near 0 from then on.
     */
    private val nanoBase = System.nanoTime()

    /** Milliseconds on a clock that never runs backwards, for measuring intervals. */
    @JvmStatic
    fun time(): Long = (System.nanoTime() - nanoBase) / 1000000L

    /**
     * The wall clock in milliseconds, corrected so it never steps backwards when the system clock
     * is set back.
     */
    @JvmStatic
    @Synchronized
    fun currentTimeMillis(): Long {
        val now = System.currentTimeMillis()
        // When the system clock steps back, the offset grows by the step so the result resumes at
        // the last value. With last 10000 and now 9000, the offset gains 1000 and the call returns
        // 10000. The offset is never reduced. Synchronized keeps lastTime and clockOffset in step.
        if (now < lastTime) {
            clockOffset += lastTime - now
        }
        lastTime = now
        return now + clockOffset
    }

    @JvmStatic
    fun parseInt(s: String): Int = Integer.parseInt(s)

    /** Parses a hexadecimal number. */
    @JvmStatic
    fun parse_int(s: String): Int = Integer.parseInt(s, 16)

    /** True when the string is a decimal integer that fits an int. */
    @JvmStatic
    fun isWrongJava(s: String): Boolean {
        if (s.isEmpty()) return false
        return try {
            // Integer.parseInt also accepts a leading '+' or '-'.
            Integer.parseInt(s)
            true
        } catch (e: NumberFormatException) {
            false
        }
    }

    @JvmStatic
    fun isNumber(c: Char): Boolean = c in '0'..'9'

    @JvmStatic
    fun nextPowerOfTwo(value: Int): Int = MathUtils.nextPowerOfTwo(value)

    /** The largest power of two not above value; 0 for 0. */
    @JvmStatic
    fun floorPowerOfTwo(value: Int): Int = Integer.highestOneBit(value)

    /** Decodes one CP-1252 byte. */
    @JvmStatic
    fun cp1252ToChar(b: Byte): Char {
        var code = b.toInt() and 0xff
        // Byte 0 throws IllegalArgumentException; readString skips zeros before calling this.
        require(code != 0) { "Non cp1252 character 0x" + Integer.toString(code, 16) + " provided" }
        // Only 128..159 go through the table, and its empty entries become '?'. Every other byte
        // maps to the char with the same code.
        if (code in 128..159) {
            var c = CP1252_HIGH[code - 128]
            if (c.code == 0) c = '?'
            code = c.code
        }
        return code.toChar()
    }

    /** Decodes length CP-1252 bytes from offset; 0 bytes are skipped. */
    @JvmStatic
    fun readString(bytes: ByteArray, offset: Int, length: Int): String {
        val chars = CharArray(length)
        var count = 0
        for (i in 0 until length) {
            val code = bytes[i + offset].toInt() and 0xff
            if (code != 0) {
                chars[count++] = cp1252ToChar(code.toByte())
            }
        }
        return String(chars, 0, count)
    }

    /** Encodes to CP-1252, one byte per char ('?' for chars it lacks). */
    @JvmStatic
    fun toCp1252Bytes(s: CharSequence): ByteArray {
        val bytes = ByteArray(s.length)
        Packet.writeString(s, s.length, bytes, 0)
        return bytes
    }

    @JvmStatic
    fun characterSequenceToBytearray(s: CharSequence): ByteArray = toCp1252Bytes(s)

    /** Bytes of a string written with a leading and a trailing 0. */
    @JvmStatic
    fun stringLengthPlus2(s: String): Int = s.length + 2

    /** The Java-style 31 hash over the CP-1252 bytes of the string. */
    @JvmStatic
    fun hashString(s: CharSequence): Int {
        var hash = 0
        for (b in toCp1252Bytes(s)) {
            // Bytes are masked to 0..255 and overflow wraps. "ab" hashes to 97 * 31 + 98 = 3105.
            hash = hash * 31 + (b.toInt() and 0xff)
        }
        return hash
    }

    @JvmStatic
    fun stringToInt(s: CharSequence): Int = hashString(s)

    /** A 64-bit hash of the string, for handles keyed by name. */
    @JvmStatic
    fun hashAsLong(s: CharSequence): Long {
        var hash = 0L
        for (i in 0 until s.length) {
            // Hashes the UTF-16 chars, not CP-1252 bytes. For ASCII text it agrees with hashString
            // until the Int form overflows.
            hash = hash * 31L + s[i].code
        }
        return hash
    }

    /** Encodes a name of up to 12 letters, digits and spaces in base 37. */
    @JvmStatic
    fun nameToLong(name: CharSequence): Long {
        var value = 0L
        // Chars past the twelfth are ignored.
        val length = Math.min(name.length, 12)
        for (i in 0 until length) {
            val c = name[i]
            value *= 37L
            // Upper and lower case share digits. Any other char, space included, adds digit 0 like
            // '_'.
            when (c) {
                in 'A'..'Z' -> value += (c.code + 1 - 'A'.code).toLong()
                in 'a'..'z' -> value += (c.code + 1 - 'a'.code).toLong()
                in '0'..'9' -> value += (c.code + 27 - '0'.code).toLong()
            }
        }
        // Trailing zero digits are stripped, so "abc " and "abc" encode alike; an empty or
        // all-space name gives 0.
        while (value % 37L == 0L && value != 0L) {
            value /= 37L
        }
        return value
    }

    /** Decodes a base-37 name as stored, lower case with '_' for spaces; invalid values give null. */
    @JvmStatic
    fun nameForLong(value: Long): String? {
        if (value <= 0L || value >= 6582952005840035281L) return null
        // A last digit of 0 cannot come from nameToLong, so such values are treated as invalid.
        if (value % 37L == 0L) return null
        val chars = CharArray(12)
        var length = 0
        var remaining = value
        while (remaining != 0L) {
            val digit = (remaining % 37L).toInt()
            remaining /= 37L
            chars[11 - length++] = BASE37[digit]
        }
        // Unlike decodeUidName, underscores stay and case is left as stored.
        return String(chars, 12 - length, length)
    }

    /** Splits on every occurrence of the separator, keeping empty pieces. */
    @JvmStatic
    fun split(separator: Char, s: String): Array<String> {
        val pieces = ArrayList<String>()
        var start = 0
        while (true) {
            // Every separator ends a piece. "a,,b," gives "a", "", "b" and "", and an empty string
            // gives one empty piece.
            val index = s.indexOf(separator, start)
            if (index < 0) break
            pieces.add(s.substring(start, index))
            start = index + 1
        }
        pieces.add(s.substring(start))
        return pieces.toTypedArray()
    }

    @JvmStatic
    fun split(s: String, separator: Char): Array<String> = split(separator, s)

    /** Concatenates count strings of the array from start. */
    @JvmStatic
    fun joinStrings(strings: Array<out Any?>, start: Int, count: Int): String {
        val builder = StringBuilder()
        for (i in start until start + count) {
            // A non-String element throws ClassCastException; a null one appends "null".
            builder.append(strings[i] as String?)
        }
        return builder.toString()
    }

    /** Sorts names alphabetically (nulls last), applying the same moves to ids. */
    @JvmStatic
    fun sortAlphabetically(names: Array<String?>, ids: ShortArray?) {
        // sortedWith is stable, so equal names keep their order. compareTo is case-sensitive, so
        // "Zed" sorts before "apple".
        val order = names.indices.sortedWith { a, b ->
            val x = names[a]
            val y = names[b]
            when {
                x == null && y == null -> 0
                x == null -> 1
                y == null -> -1
                else -> x.compareTo(y)
            }
        }
        val sortedNames = Array(names.size) { names[order[it]] }
        // Results are copied back into the caller's arrays; ids must have at least names.size
        // entries.
        System.arraycopy(sortedNames, 0, names, 0, names.size)
        if (ids != null) {
            val sortedIds = ShortArray(names.size) { ids[order[it]] }
            System.arraycopy(sortedIds, 0, ids, 0, names.size)
        }
    }

    /** A random value between min and max, uniform on a log scale. */
    @JvmStatic
    fun randomLogUniform(min: Int, max: Int): Int = MathUtils.calculateSampleRate(max, min)

    /**
     * Strict UTF-8 decoder. Any malformed, truncated or overlong sequence yields U+FFFD (65533)
     * and decoding continues. The output never has more chars than the input has bytes, so a
     * CharArray of `length` is enough.
     */
    @JvmStatic
    fun decodeUtf8(bytes: ByteArray, offset: Int, length: Int): String {
        val chars = CharArray(length)
        var charIndex = 0
        var byteIndex = offset
        val end = length + offset
        
        while (byteIndex < end) {
            val b = bytes[byteIndex++].toInt() and 0xFF
            val codePoint: Int
            
            if (b < 128) {
                // NUL bytes are replaced with U+FFFD instead of being kept.
                codePoint = if (b == 0) 65533 else b
            } else if (b < 192) {
                // A continuation byte (0x80 to 0xBF) with no lead byte before it is invalid.
                codePoint = 65533
            } else if (b < 224) {
                codePoint = if (byteIndex < end && (bytes[byteIndex].toInt() and 0xC0) == 128) {
                    // For example, C3 A9 gives (3 << 6) | 0x29 = 233, which is U+00E9.
                    val val2 = (b and 31 shl 6) or (bytes[byteIndex++].toInt() and 63)
                    // Two-byte forms below 0x80 are overlong encodings and are rejected. For
                    // example, C0 80 decodes to 0, which becomes U+FFFD.
                    if (val2 < 128) 65533 else val2
                } else {
                    65533
                }
            } else if (b < 240) {
                // If a follower is missing or is not a continuation byte, only the lead is
                // consumed. E2 41 therefore gives U+FFFD and then 'A'.
                codePoint = if (byteIndex + 1 < end && (bytes[byteIndex].toInt() and 0xC0) == 128 && (bytes[byteIndex + 1].toInt() and 0xC0) == 128) {
                    val val2 = (b and 15 shl 12) or (bytes[byteIndex++].toInt() and 63 shl 6) or (bytes[byteIndex++].toInt() and 63)
                    // Three-byte forms below 0x800 are overlong and are rejected. Surrogate values
                    // are not filtered here.
                    if (val2 < 2048) 65533 else val2
                } else {
                    65533
                }
            } else if (b < 248) {
                // Four-byte sequences are consumed whole so that their continuation bytes do not
                // each produce a replacement. They still map to U+FFFD, because one Char cannot
                // hold a code point above U+FFFF.
                codePoint = if (byteIndex + 2 < end && (bytes[byteIndex].toInt() and 0xC0) == 128 && (bytes[byteIndex + 1].toInt() and 0xC0) == 128 && (bytes[byteIndex + 2].toInt() and 0xC0) == 128) {
                    byteIndex += 3
                    65533
                } else {
                    65533
                }
            } else {
                // Bytes 248..255 never start a valid sequence.
                codePoint = 65533
            }

            // Surrogate values from three-byte forms are stored unchanged.
            chars[charIndex++] = codePoint.toChar()
        }

        return String(chars, 0, charIndex)
    }
}
