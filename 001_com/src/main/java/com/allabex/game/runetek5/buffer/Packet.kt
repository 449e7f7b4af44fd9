/*
 * A growable-cursor byte buffer: every read and write goes through the shared index
 * currentPosition, which advances by the number of bytes handled. Multi-byte values are big-endian
 * by default. Variants reorder bytes (little, middle orders) or transform single bytes (negate,
 * add 128, subtract from 128), and each reader undoes its matching writer. Strings are either one
 * byte per character, zero-terminated, or a UTF-8-style body with a 7-bit-group length prefix.
 * After a region is written, callers can backpatch its length, encrypt it with XTEA or RSA, or
 * append and check a CRC-32. The nested Bit type adds ISAAC-keyed bytes and bit-level reads, which
 * need initBitAccess first and finishBitAccess after.
 */
package com.allabex.game.runetek5.buffer

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.tools.Isaac
import com.allabex.game.runetek5.utils.Utils
import java.math.BigInteger
import java.util.zip.CRC32

/**
 * Represents a byte buffer that can be read from or written to in various formats.
 * Provides methods for reading/writing different data types (bytes, shorts, ints, longs)
 * in various orders and encodings.
 */
open class Packet : Node<Packet> {

    /**
     * Backing array. Its length is fixed, so reading or writing past the end throws
     * ArrayIndexOutOfBoundsException rather than growing it.
     */
    @JvmField
    var buffer: ByteArray

    /**
     * Index of the next byte to read or write. Length-backpatch, CRC and XTEA methods compute
     * offsets relative to it, so it must sit just past the data they cover.
     */
    @JvmField
    var currentPosition: Int

    /**
     * Zero-length buffer: any read or write throws until buffer is replaced.
     */
    constructor() {
        this.buffer = ByteArray(0)
        this.currentPosition = 0
    }

    /**
     * Uses the given array itself as the buffer, so writes here change the caller's array. Reading
     * starts at index 0.
     */
    constructor(bytes: ByteArray) {
        this.buffer = bytes
        this.currentPosition = 0
    }

    /**
     * Gets its array from CircularBuffer.createBuffer(size) and starts at index 0.
     */
    constructor(size: Int) {
        this.buffer = CircularBuffer.createBuffer(size)
        this.currentPosition = 0
    }

    /**
     * Passes the array to CircularBuffer.stash and swaps in an empty one. Any later access on this
     * packet then throws instead of touching the stashed array.
     */
    fun flush() {
        CircularBuffer.stash(buffer)
        buffer = ByteArray(0)
    }

    /**
     * Writes bytes from source array to the buffer
     */
    fun writeBytes(bytes: ByteArray, offset: Int, length: Int) {
        // Copies bytes[offset until offset + length] to the cursor one at a time. A length of zero
        // writes nothing.
        for (index in offset until offset + length) {
            buffer[currentPosition++] = bytes[index]
        }
    }

    /**
     * Reads bytes from the buffer into target array
     */
    fun readBytes(bytes: ByteArray, offset: Int, length: Int) {
        // Fills bytes[offset until offset + length] from the cursor and advances it by length.
        for (index in offset until offset + length) {
            bytes[index] = buffer[currentPosition++]
        }
    }

    /* Write Methods */

    fun writeByte(value: Int) {
        buffer[currentPosition++] = value.toByte()
    }

    /**
     * Stores the two's-complement negation, so readByteInverse or readUByteInverse recover the
     * value.
     */
    fun writeByteInverse(value: Int) {
        writeByte(-value)
    }

    /**
     * Adds 128 before truncating. For example, 5 is stored as 133, and readUByteAdd turns it back
     * into (133 - 128) and 0xFF = 5.
     */
    fun writeByteAdd(value: Int) {
        writeByte(value + 128)
    }

    /**
     * Stores 128 - value. For example, 5 becomes 123, and readUByteSubtract computes 128 - 123 =
     * 5.
     */
    fun writeByteSubtract(value: Int) {
        writeByte(128 - value)
    }

    fun writeShort(value: Int) {
        writeByte(value shr 8)
        writeByte(value)
    }

    /**
     * Big-endian, but only the low byte gets the +128 transform; readUShortAdd and readShortAdd
     * undo it.
     */
    fun writeShortAdd(value: Int) {
        writeByte(value shr 8)
        writeByteAdd(value)
    }

    fun writeShortLittle(value: Int) {
        writeByte(value)
        writeByte(value shr 8)
    }

    /** [writeShortLittle] under the name the GPU index-buffer writers use. */
    fun writeShortLE(value: Int) {
        writeShortLittle(value)
    }

    /**
     * Little-endian, with the +128 transform on the low byte, which is written first.
     */
    fun writeShortAddLittle(value: Int) {
        writeByteAdd(value)
        writeByte(value shr 8)
    }

    fun writeMedium(value: Int) {
        writeByte(value shr 16)
        writeByte(value shr 8)
        writeByte(value)
    }

    fun writeInt(value: Int) {
        writeByte(value shr 24)
        writeByte(value shr 16)
        writeByte(value shr 8)
        writeByte(value)
    }

    fun writeIntLittle(value: Int) {
        writeByte(value)
        writeByte(value shr 8)
        writeByte(value shr 16)
        writeByte(value shr 24)
    }

    /**
     * Byte order 2,1,4,3 (most significant byte is 1). For example, 0x11223344 is written as 33 44
     * 11 22; readUIntMiddle reassembles it.
     */
    fun writeIntMiddle(value: Int) {
        writeByte(value shr 8)
        writeByte(value)
        writeByte(value shr 24)
        writeByte(value shr 16)
    }

    /**
     * Byte order 3,4,1,2. For example, 0x11223344 is written as 22 11 44 33; readUIntInverseMiddle
     * reassembles it.
     */
    fun writeIntInverseMiddle(value: Int) {
        writeByte(value shr 16)
        writeByte(value shr 24)
        writeByte(value)
        writeByte(value shr 8)
    }

    /**
     * Five bytes: bits 32..39, then the low 32 bits big-endian. Higher bits are dropped.
     * read40BitLong is the inverse.
     */
    fun write40BitLong(value: Long) {
        writeByte((value shr 32).toInt())
        writeInt(value.toInt())
    }

    fun writeLong(value: Long) {
        writeByte((value shr 56).toInt())
        writeByte((value shr 48).toInt())
        writeByte((value shr 40).toInt())
        writeByte((value shr 32).toInt())
        writeByte((value shr 24).toInt())
        writeByte((value shr 16).toInt())
        writeByte((value shr 8).toInt())
        writeByte(value.toInt())
    }

    /**
     * Writes the low size bytes of value big-endian. For example, size 3 uses shifts 16, 8, 0.
     * bitpackLong reads it back.
     */
    fun writeVariableLengthLong(value: Long, size: Int) {
        require(size - 1 in 0..7) { "Size must be between 1 and 8" }
        for (shift in (size - 1) * 8 downTo 0 step 8) {
            writeByte((value shr shift).toInt())
        }
    }

    /**
     * One byte per character through the companion writeString table, then a 0 terminator. An
     * empty string becomes a single 0, which readNullString reads back as null.
     */
    fun writeString(string: String) {
        require(string.indexOf(0x0.toChar()) < 0) { "String contains null character" }
        currentPosition += writeString(string, string.length, buffer, currentPosition)
        writeByte(0)
    }

    /**
     * Same encoding as writeString, framed by a leading 0 that readJagString requires.
     */
    fun writeJagString(string: String) {
        require(string.indexOf(0x0.toChar()) < 0) { "String contains null character" }
        writeByte(0)
        currentPosition += writeString(string, string.length, buffer, currentPosition)
        writeByte(0)
    }

    /**
     * First counts the encoded byte length using the same 1/2/3-byte thresholds that
     * calculateRequiredSize encodes with, so the prefix matches the body. Then it writes a 0
     * marker, the length via writeFlags, and the encoded characters. readPathReference is the
     * reader.
     */
    fun writePathReference(chars: CharSequence) {
        var size = 0

        for (i in chars.indices) {
            if (chars[i].code in 0..0x7F) {
                size++
            } else if (chars[i].code in 0..0x7FF) {
                size += 2
            } else {
                size += 3
            }
        }

        writeByte(0)
        writeFlags(size)
        currentPosition += calculateRequiredSize(buffer, currentPosition, chars)
    }

    /**
     * Emits 7-bit groups, most significant first, with bit 7 set on every byte except the last.
     * The fifth byte appears only when bits 28..31 are non-zero. For example, 300 gives 130, 44.
     */
    fun writeFlags(flags: Int) {
        if (flags and 127.inv() != 0) {
            if (flags and 0x3fff.inv() != 0) {
                if (flags and 0x1fffff.inv() != 0) {
                    if (flags and (0xf0000000).toInt() != 0) writeByte(flags ushr 28 or 128)
                    writeByte(flags ushr 21 or 128)
                }
                writeByte(flags ushr 14 or 128)
            }
            writeByte(flags ushr 7 or 128)
        }
        writeByte(flags and 127)
    }

    /**
     * Each mask test implies the ones below it, so this emits exactly the same bytes as
     * writeFlags.
     */
    fun writeFlagsMaybeBetter(flags: Int) {
        if (flags and (0xf0000000).toInt() != 0) writeByte(flags ushr 28 or 128)
        if (flags and 0x1fffff.inv() != 0) writeByte(flags ushr 21 or 128)
        if (flags and 0x3fff.inv() != 0) writeByte(flags ushr 14 or 128)
        if (flags and 127.inv() != 0) writeByte(flags ushr 7 or 128)
        writeByte(flags and 127)
    }

    /**
     * Values 0..127 take one byte. Values 128..32767 take two bytes with the top bit set by adding
     * 32768, so 300 becomes 0x812C. Negative or larger values throw. readUSmart decodes it.
     */
    fun writeSmart(data: Int) {
        when {
            data in 0..<128 -> writeByte(data)
            data in 0..<32768 -> writeShort(data + 32768)
            else -> throw IllegalArgumentException("Smart value out of range: $data")
        }
    }

    /* Read Methods */

    fun readByte(): Byte = buffer[currentPosition++]

    /**
     * Undoes writeByteInverse, keeping the signed byte result.
     */
    fun readByteInverse(): Byte = (-readByte()).toByte()

    fun readByteAdd(): Byte = (readByte() - 128).toByte()

    fun readByteSubtract(): Byte = (128 - readByte()).toByte()

    fun readUByte(): Int = readByte().toInt() and 0xFF

    fun readUByteInverse(): Int = -readByte().toInt() and 0xFF

    /**
     * Subtracts 128 from the raw byte and keeps the low 8 bits, giving 0..255.
     */
    fun readUByteAdd(): Int = (readByte() - 128).toInt() and 0xFF

    fun readUByteSubtract(): Int = (128 - readByte().toInt()) and 0xFF

    /**
     * Reads an unsigned 16-bit value, then maps 32768..65535 to negatives by subtracting 0x10000.
     * For example, FF FE gives -2.
     */
    fun readShort(): Int {
        var result = ((readByte().toInt() and 0xFF) shl 8) or (readByte().toInt() and 0xFF)
        if (result > Short.MAX_VALUE) result -= 0x10000
        return result
    }

    fun readShortAdd(): Int {
        var result = ((readByte().toInt() and 0xFF) shl 8) or ((readByte() - 128).toInt() and 0xFF)
        if (result > Short.MAX_VALUE) result -= 0x10000
        return result
    }

    fun readShortLittle(): Int {
        var result = (readByte().toInt() and 0xFF) or ((readByte().toInt() and 0xFF) shl 8)
        if (result > Short.MAX_VALUE) result -= 0x10000
        return result
    }

    fun readShortAddLittle(): Int {
        var result = ((readByte() - 128).toInt() and 0xFF) or ((readByte().toInt() and 0xFF) shl 8)
        if (result > Short.MAX_VALUE) result -= 0x10000
        return result
    }

    fun readUShort(): Int = ((readByte().toInt() and 0xFF) shl 8) or (readByte().toInt() and 0xFF)

    fun readUShortAdd(): Int = ((readByte().toInt() and 0xFF) shl 8) or ((readByte() - 128).toInt() and 0xFF)

    fun readUShortLittle(): Int = (readByte().toInt() and 0xFF) or ((readByte().toInt() and 0xFF) shl 8)

    fun readUShortAddLittle(): Int = ((readByte() - 128).toInt() and 0xFF) or ((readByte().toInt() and 0xFF) shl 8)

    /**
     * Signed 24-bit value: anything above 8388607 is shifted down by 0x1000000.
     */
    fun readMedium(): Int {
        var result = ((readByte().toInt() and 0xFF) shl 16) or ((readByte().toInt() and 0xFF) shl 8) or (readByte().toInt() and 0xFF)
        if (result > 8388607) result -= 0x1000000
        return result
    }

    fun readUMedium(): Int = ((readByte().toInt() and 0xFF) shl 16) or ((readByte().toInt() and 0xFF) shl 8) or (readByte().toInt() and 0xFF)

    /**
     * Bytes arrive high, low, middle; each is shifted back into place.
     */
    fun readUMediumAlternateOrder(): Int = ((readByte().toInt() and 0xFF) shl 16) or (readByte().toInt() and 0xFF) or ((readByte().toInt() and 0xFF) shl 8)

    fun readInt(): Int = ((readByte().toInt() and 0xFF) shl 24) or ((readByte().toInt() and 0xFF) shl 16) or ((readByte().toInt() and 0xFF) shl 8) or (readByte().toInt() and 0xFF)

    fun readUIntLittle(): Int = (readByte().toInt() and 0xFF) or ((readByte().toInt() and 0xFF) shl 8) or ((readByte().toInt() and 0xFF) shl 16) or ((readByte().toInt() and 0xFF) shl 24)

    /**
     * Inverse of writeIntMiddle; the result may be negative despite the U prefix.
     */
    fun readUIntMiddle(): Int = ((readByte().toInt() and 0xFF) shl 8) or (readByte().toInt() and 0xFF) or ((readByte().toInt() and 0xFF) shl 24) or ((readByte().toInt() and 0xFF) shl 16)

    fun readUIntInverseMiddle(): Int = ((readByte().toInt() and 0xFF) shl 16) or ((readByte().toInt() and 0xFF) shl 24) or (readByte().toInt() and 0xFF) or ((readByte().toInt() and 0xFF) shl 8)

    /**
     * Masks each half to 32 bits so the low int's sign does not smear into the high half.
     */
    fun readLong(): Long {
        val high = readInt().toLong() and 0xFFFFFFFFL
        val low = readInt().toLong() and 0xFFFFFFFFL
        return (high shl 32) or low
    }

    /**
     * Inverse of write40BitLong: the unsigned top byte becomes bits 32..39.
     */
    fun read40BitLong(): Long {
        val high = (readUByte().toLong() and 0xFFFFFFFFL)
        val low = (readInt().toLong() and 0xFFFFFFFFL)
        return (high shl 32) or low
    }

    /**
     * Two little-endian ints, low word first.
     */
    fun readULongLittle(): Long {
        val low = (readUIntLittle().toLong() and 0xFFFFFFFFL)
        val high = (readUIntLittle().toLong() and 0xFFFFFFFFL)
        return low + (high shl 32)
    }

    /**
     * Inverse of writeVariableLengthLong. The size bytes are assembled big-endian, with each byte
     * masked so sign bits do not spread.
     */
    fun bitpackLong(size: Int): Long {
        require(size - 1 in 0..7) { "Size must be between 1 and 8" }
        var value = 0L
        for (shift in (size - 1) * 8 downTo 0 step 8) {
            value = value or ((readByte().toLong() and 0xFF) shl shift)
        }
        return value
    }

    /**
     * Scans to the 0 terminator and consumes it. length excludes the terminator, and an immediate
     * 0 returns "" without calling Utils.readString.
     */
    fun readString(): String {
        val start = currentPosition
        while (readByte() != 0.toByte()) {
        }
        val length = currentPosition - start - 1
        return if (length == 0) "" else Utils.readString(buffer, start, length)
    }

    /**
     * Peeks without advancing. A leading 0 is consumed and gives null; otherwise it reads as
     * readString.
     */
    fun readNullString(): String? {
        return if (buffer[currentPosition] == 0.toByte()) {
            currentPosition++
            null
        } else {
            readString()
        }
    }

    /**
     * Throws IllegalArgumentException unless the leading marker byte is 0, then reads like
     * readString.
     */
    fun readJagString(): String {
        val firstByte = readByte()
        require(firstByte == 0.toByte()) { "First byte in JagString must be 0 but was $firstByte" }

        val start = currentPosition
        while (readByte() != 0.toByte()) {
        }
        val length = currentPosition - start - 1
        return if (length == 0) "" else Utils.readString(buffer, start, length)
    }

    /**
     * Expects the layout written by writePathReference. The length is checked against the array
     * end before decoding, and the cursor moves past the body afterwards.
     */
    fun readPathReference(): String {
        val firstByte = readByte()
        require(firstByte == 0.toByte()) { "First byte must be 0" }
        val length = readVarInt()
        require(length + currentPosition <= buffer.size) { "String too long" }
        val result = Utils.decodeUtf8(buffer, currentPosition, length)
        currentPosition += length
        return result
    }

    /**
     * Signed counterpart of readUSmart. One byte gives -64..63 and two bytes give -16384..16383.
     * For example, 0x00 reads as -64.
     */
    fun readSmart(): Int {
        val firstByte = buffer[currentPosition].toInt() and 0xFF
        return if (firstByte < 128) {
            readUByte() - 64
        } else {
            readUShort() - 49152
        }
    }

    /**
     * Peeks at the top bit to pick the width: one byte below 128, otherwise a short minus 32768.
     */
    fun readUSmart(): Int {
        val firstByte = buffer[currentPosition].toInt() and 0xFF
        return if (firstByte < 128) {
            readUByte()
        } else {
            readUShort() - 32768
        }
    }

    /**
     * A set top bit selects a 4-byte form masked to 31 bits. Otherwise two bytes are read, and
     * 32767 reads as -1.
     */
    fun readBigSmart(): Int {
        if (buffer[currentPosition] < 0)
            return readInt() and Int.MAX_VALUE
        val value = readUShort()
        return if (value == 32767) -1 else value
    }

    /**
     * Same width rule as readBigSmart, but 32767 stays 32767.
     */
    fun readUBigSmart(): Int {
        return if (buffer[currentPosition] < 0) readInt() and Int.MAX_VALUE else readUShort()
    }

    /**
     * Keeps adding USmarts while each equals 32767, so the pair 32767, 5 sums to 32772.
     */
    fun readSum(): Int {
        var sum = 0
        var value: Int
        do {
            value = readUSmart()
            sum += value
        } while (value == 32767)
        return sum
    }

    /**
     * Each byte's low 7 bits are ORed in and shifted left; the loop stops at the first byte
     * without bit 7. The final shr 7 undoes the extra shift. For example, 130, 44 gives 300.
     */
    fun readVarInt(): Int {
        var value = 0
        var b: Byte
        do {
            b = readByte()
            value = (value or (b.toInt() and 0x7F)) shl 7
        } while (b < 0)
        value = value shr 7
        return value or b.toInt()
    }

    /* Utility Methods */

    fun writeIndex(length: Int) {
        // Backpatches a one-byte length into the slot reserved just before length written bytes.
        // For example, reserving at 10 and writing 5 bytes leaves the cursor at 16, so 16 - 5 - 1
        // = 10. Lengths over 255 lose their high bits.
        buffer[currentPosition - length - 1] = length.toByte()
    }

    /**
     * Four-byte big-endian variant of writeIndex; the slot starts length + 4 bytes behind the
     * cursor.
     */
    fun writeIntLength(length: Int) {
        buffer[currentPosition - length - 4] = (length shr 24).toByte()
        buffer[currentPosition - length - 3] = (length shr 16).toByte()
        buffer[currentPosition - length - 2] = (length shr 8).toByte()
        buffer[currentPosition - length - 1] = length.toByte()
    }

    /**
     * Two-byte big-endian variant of writeIndex; lengths above 65535 are truncated.
     */
    fun writeShortLength(length: Int) {
        buffer[currentPosition - length - 2] = (length shr 8).toByte()
        buffer[currentPosition - length - 1] = length.toByte()
    }

    /**
     * Encrypts whole 8-byte blocks in [start, end) in place. A trailing partial block stays plain.
     * keys needs at least four entries, and the cursor is restored afterwards.
     */
    fun encryptXtea(keys: IntArray, start: Int, end: Int) {
        val originalPos = currentPosition
        currentPosition = start
        val blocks = (end - start) / 8

        for (i in 0 until blocks) {
            var v0 = readInt()
            var v1 = readInt()
            var sum = 0
            val delta = -0x61c88647
            val rounds = 32

            for (round in 0 until rounds) {
                // Kotlin's + binds tighter than infix xor, so this computes (mix + v1) xor (sum +
                // key), the usual XTEA step.
                v0 += ((v1 shl 4) xor (v1 ushr 5)) + v1 xor (sum + keys[sum and 3])
                sum += delta
                v1 += ((v0 shl 4) xor (v0 ushr 5)) + v0 xor (sum + keys[sum ushr 11 and 3])
            }

            // Step back over the two ints just read so the ciphertext overwrites the same 8 bytes.
            currentPosition -= 8
            writeInt(v0)
            writeInt(v1)
        }
        currentPosition = originalPos
    }

    /**
     * Decrypts whole blocks from index 0 up to the current cursor. It does not restore the cursor,
     * which ends at blocks * 8.
     */
    fun decryptFullXtea(keys: IntArray) {
        val blocks = currentPosition / 8
        currentPosition = 0

        for (i in 0 until blocks) {
            var v0 = readInt()
            var v1 = readInt()
            var sum = 0
            // The starting sum equals what 32 additions of delta reach during encryption, so
            // subtracting delta walks the same sums in reverse.
            sum = -957401312
            val delta = -0x61c88647
            val rounds = 32

            for (round in 0 until rounds) {
                v1 -= ((v0 shl 4) xor (v0 ushr 5)) + v0 xor (sum + keys[sum ushr 11 and 3])
                sum -= delta
                v0 -= ((v1 shl 4) xor (v1 ushr 5)) + v1 xor (sum + keys[sum and 3])
            }

            currentPosition -= 8
            writeInt(v0)
            writeInt(v1)
        }
    }

    /**
     * Decrypts the whole blocks between index 5 and length, leaving the first 5 bytes untouched,
     * then restores the cursor.
     */
    fun decryptXtea(keys: IntArray, length: Int) {
        val originalPos = currentPosition
        currentPosition = 5
        val blocks = (length - 5) / 8

        for (i in 0 until blocks) {
            var v0 = readInt()
            var v1 = readInt()
            var sum = 0
            sum = -957401312
            val delta = -0x61c88647
            val rounds = 32

            for (round in 0 until rounds) {
                v1 -= ((v0 shl 4) xor (v0 ushr 5)) + v0 xor (sum + keys[sum ushr 11 and 3])
                sum -= delta
                v0 -= ((v1 shl 4) xor (v1 ushr 5)) + v1 xor (sum + keys[sum and 3])
            }

            currentPosition -= 8
            writeInt(v0)
            writeInt(v1)
        }
        currentPosition = originalPos
    }

    /**
     * Uses the public modulus and exponent held in Loader.
     */
    fun applyRSA() {
        applyRSA(Loader.RSA_PUBLIC_MODULUS, Loader.RSA_PUBLIC_EXPONENT)
    }

    /** Encrypts the packet with the given public key (the lobby login's own key). */
    fun applyRSA(modulus: BigInteger?, exponent: BigInteger?) {
        // Takes every byte written so far as a two's-complement integer, raises it to exponent mod
        // modulus, and replaces the buffer from index 0 with a 2-byte length plus the result. A
        // null key throws NullPointerException.
        val length = currentPosition
        currentPosition = 0
        val data = ByteArray(length)
        readBytes(data, 0, length)

        // A first byte with the high bit set makes this value negative.
        val bigInt = BigInteger(data)
        val encryptedBigInt = bigInt.modPow(exponent!!, modulus!!)
        val encryptedData = encryptedBigInt.toByteArray()

        currentPosition = 0
        // toByteArray may add a leading sign byte, and this length counts it.
        writeShort(encryptedData.size)
        writeBytes(encryptedData, 0, encryptedData.size)
    }

    /**
     * CRC-32 of buffer[start until currentPosition], appended big-endian and also returned.
     */
    fun writeCrc(start: Int): Int {
        val crc = crc32(buffer, start, currentPosition)
        writeInt(crc)
        return crc
    }

    /**
     * Expects the last 4 written bytes to be a CRC covering everything from index 0 before them.
     * The cursor ends where it started.
     */
    fun checkCrc(): Boolean {
        currentPosition -= 4
        val calculated = crc32(buffer, 0, currentPosition)
        val expected = readInt()
        return calculated == expected
    }

    /** The standard CRC-32 of bytes [start] until [end] of [data]. */
    private fun crc32(data: ByteArray, start: Int, end: Int): Int {
        val crc = CRC32()
        crc.update(data, start, end - start)
        return crc.value.toInt()
    }

    companion object {
        /**
         * Despite only returning a size, this also encodes chars into bytes starting at startPos,
         * one UTF-8-style sequence per UTF-16 unit, and returns the bytes written. For example,
         * 'é' (0xE9) becomes 0xC3 0xA9.
         */
        @JvmStatic
        fun calculateRequiredSize(
            bytes: ByteArray,
            startPos: Int,
            chars: CharSequence
        ): Int {
            val length = chars.length
            var pos = startPos

            for (i in 0 until length) {
                val c = chars[i]

                if (c.code <= 0x7F) {
                    bytes[pos++] = c.code.toByte()
                } else if (c.code <= 0x7FF) {
                    bytes[pos++] = (0xC0 or (c.code shr 6)).toByte()
                    bytes[pos++] = (0x80 or (c.code and 0x3F)).toByte()
                } else {
                    // Every unit above 0x7FF, including each half of a surrogate pair, is written
                    // as its own 3-byte sequence.
                    bytes[pos++] = (0xE0 or (c.code shr 12)).toByte()
                    bytes[pos++] = (0x80 or (c.code shr 6 and 0x3F)).toByte()
                    bytes[pos++] = (0x80 or (c.code and 0x3F)).toByte()
                }
            }

            return pos - startPos
        }

        /**
         * Writes one byte per character at position and returns length unchanged, so the caller
         * advances its cursor by that amount. There is no bounds check beyond the array's.
         */
        @JvmStatic
        fun writeString(str: CharSequence, length: Int, buffer: ByteArray, position: Int): Int {
            for (i in 0 until length) {
                val c = str[i]
                // Codes 1..127 and 160..255 are stored as is. The listed characters map to the
                // fixed byte shown, and everything else, including code 0, becomes 63.
                buffer[i + position] = if (c.code <= 0 || c.code >= 128) {
                    if (c.code < 160 || c.code > 255) {
                        when (c) {
                            '\u20ac' -> -128
                            '\u201a' -> -126
                            '\u0192' -> -125
                            '\u201e' -> -124
                            '\u2026' -> -123
                            '\u2020' -> -122
                            '\u2021' -> -121
                            '\u02c6' -> -120
                            '\u2030' -> -119
                            '\u0160' -> -118
                            '\u2039' -> -117
                            '\u0152' -> -116
                            '\u017d' -> -114
                            '\u2018' -> -111
                            '\u2019' -> -110
                            '\u201c' -> -109
                            '\u201d' -> -108
                            '\u2022' -> -107
                            '\u2013' -> -106
                            '\u2014' -> -105
                            '\u02dc' -> -104
                            '\u2122' -> -103
                            '\u0161' -> -102
                            '\u203a' -> -101
                            '\u0153' -> -100
                            '\u017e' -> -98
                            '\u0178' -> -97
                            else -> 63
                        }
                    } else {
                        c.code.toByte()
                    }
                } else {
                    c.code.toByte()
                }
            }
            return length
        }
    }

    /**
     * Packet that can key bytes with an optional ISAAC cipher and read values bit by bit.
     */
    open class Bit : Packet {
        /**
         * When null, every key is taken as 0, so the keyed methods read and write plain bytes.
         */
        private var isaac: Isaac? = null
        /**
         * Bit cursor for readBits, separate from currentPosition. The two are only synchronized by
         * initBitAccess and finishBitAccess.
         */
        private var bitPosition: Int = 0

        constructor(size: Int) : super(size)

        fun setIsaacCipher(cipher: Isaac?) {
            isaac = cipher
        }

        /**
         * Tests whether the next keyed byte would start a two-byte readEncryptedSmart. It uses
         * peekKey and does not move currentPosition.
         */
        fun nextIsSmart(): Boolean {
            return (buffer[currentPosition] - (isaac?.peekKey() ?: 0) and 0xff) >= 128
        }

        /**
         * Removes a key from the first byte. Below 128, that byte is the value; otherwise a second
         * keyed byte forms a 15-bit value. For example, decoded bytes 0x81, 0x2C give 300.
         */
        fun readEncryptedSmart(): Int {
            val value = (buffer[currentPosition++] - (isaac?.nextKey() ?: 0)) and 0xff

            val i = if (value < 128) {
                value
            } else {
                ((value - 128) shl 8) + ((buffer[currentPosition++] - (isaac?.nextKey() ?: 0)) and 0xff)
            }
            return i
        }

        /**
         * Fills bytes from index 0, subtracting one key per byte.
         */
        fun readBytes(bytes: ByteArray, length: Int) {
            for (i in 0 until length) {
                bytes[i] = (buffer[currentPosition++] - (isaac?.nextKey() ?: 0)).toByte()
            }
        }

        /**
         * Adds the next key before storing; the keyed readers subtract it.
         */
        fun writeIsaacByte(value: Int) {
            buffer[currentPosition++] = (value + (isaac?.nextKey() ?: 0)).toByte()
        }

        companion object {
            // Masks for the lowest n bits, indexed by n
            private val BIT_MASKS = intArrayOf(
                0, 0x1, 0x3, 0x7, 0xf, 0x1f, 0x3f, 0x7f, 0xff,
                0x1ff, 0x3ff, 0x7ff, 0xfff, 0x1fff, 0x3fff, 0x7fff,
                0xffff, 0x1ffff, 0x3ffff, 0x7ffff, 0xfffff, 0x1fffff, 0x3fffff,
                0x7fffff, 0xffffff, 0x1ffffff, 0x3ffffff, 0x7ffffff, 0xfffffff,
                0x1fffffff, 0x3fffffff, 0x7fffffff, -0x1
            )
        }

        /**
         * Starts bit reading at the current byte boundary.
         */
        fun initBitAccess() {
            bitPosition = currentPosition * 8
        }

        /**
         * Rounds the bit cursor up to the next whole byte, so a partly used byte is skipped.
         */
        fun finishBitAccess() {
            currentPosition = (bitPosition + 7) / 8
        }

        /**
         * Reads numBits (up to 32) most significant bit first, crossing byte boundaries. For
         * example, from bit 5 a 6-bit read takes the low 3 bits of byte 0 followed by the top 3
         * bits of byte 1.
         */
        fun readBits(numBits: Int): Int {
            var bytePos = bitPosition shr 3
            var bitOffset = 8 - (bitPosition and 7)
            var value = 0
            bitPosition += numBits

            var remainingBits = numBits
            while (remainingBits > bitOffset) {
                // Takes the bits left in the current byte. The masks clear the sign extension from
                // toInt.
                value += (buffer[bytePos++].toInt() and BIT_MASKS[bitOffset]) shl (remainingBits - bitOffset)
                remainingBits -= bitOffset
                bitOffset = 8
            }

            // The final byte either ends exactly on the field or is shifted right to drop the bits
            // that follow.
            value += if (remainingBits == bitOffset) {
                buffer[bytePos].toInt() and BIT_MASKS[bitOffset]
            } else {
                ((buffer[bytePos].toInt() shr (bitOffset - remainingBits)) and BIT_MASKS[remainingBits])
            }

            return value
        }

        /**
         * Bits left before byteCount bytes are used up, measured from the bit cursor.
         */
        fun readableBits(byteCount: Int): Int {
            return byteCount * 8 - bitPosition
        }

    }
}
