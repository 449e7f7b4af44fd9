/*
 * Computes a 512-bit Whirlpool digest. The init block builds the S-box, eight rotated lookup
 * tables and the round constants once. calculateDigest feeds the input to processBlock in 64-byte
 * blocks and pads the tail, and processBlock runs the ten-round cipher over the eight-word
 * chaining value. After init the tables are only read, and each call keeps its working state in
 * local arrays.
 */
package com.allabex.game.runetek5.js5

/**
 * The Whirlpool hash (ISO/IEC 10118-3): a 512-bit digest, used to check the js5 master index
 * and the archive indexes.
 */
object Whirlpool {

    private const val ROUNDS = 10

    /** The S-box, built from the three 4-bit mini-boxes of the specification. */
    private val SBOX = IntArray(256)

    /** C0..C7: the S-box row times the circulant matrix cir(1, 1, 4, 1, 8, 5, 2, 9), rotated. */
    private val C = Array(8) { LongArray(256) }

    /**
     * RC[0] stays 0 and is never read; processBlock uses RC[1] to RC[ROUNDS], indexed by round
     * number.
     */
    private val RC = LongArray(ROUNDS + 1)

    init {
        val e = intArrayOf(0x1, 0xB, 0x9, 0xC, 0xD, 0x6, 0xF, 0x3, 0xE, 0x8, 0x7, 0x4, 0xA, 0x2, 0x5, 0x0)
        val r = intArrayOf(0x7, 0xC, 0xB, 0xD, 0xE, 0x4, 0x9, 0xF, 0x6, 0x3, 0x8, 0xA, 0x2, 0x5, 0x1, 0x0)
        val eInverse = IntArray(16)
        for (i in 0 until 16) {
            // Inverting e only works when e holds each value 0 to 15 once.
            eInverse[e[i]] = i
        }
        for (x in 0 until 256) {
            val left = e[x ushr 4]
            val right = eInverse[x and 0xF]
            val middle = r[left xor right]
            // The high nibble goes through e and the low nibble through its inverse; r mixes the
            // xor of the two, and its output is folded back into both halves.
            SBOX[x] = (e[left xor middle] shl 4) or eInverse[right xor middle]
        }
        for (x in 0 until 256) {
            val v1 = SBOX[x].toLong()
            val v2 = multiply(v1, 2)
            val v4 = multiply(v2, 2)
            // Products are built by doubling, and addition in GF(2^8) is xor, so 5 is 4 plus 1 and
            // 9 is 8 plus 1.
            val v5 = v4 xor v1
            val v8 = multiply(v4, 2)
            val v9 = v8 xor v1
            C[0][x] = (v1 shl 56) or (v1 shl 48) or (v4 shl 40) or (v1 shl 32) or
                (v8 shl 24) or (v5 shl 16) or (v2 shl 8) or v9
            for (t in 1 until 8) {
                // Rotating right by one byte per table lets C[t] serve the byte taken from t
                // columns over, so a single lookup does the S-box and the matrix step.
                C[t][x] = (C[t - 1][x] ushr 8) or (C[t - 1][x] shl 56)
            }
        }
        RC[0] = 0L
        for (round in 1..ROUNDS) {
            val i = 8 * (round - 1)
            // Byte t of C[t][x] is SBOX[x], so RC[r] lays out the S-box outputs of inputs 8(r-1)
            // to 8(r-1)+7; for round 1 that is inputs 0 to 7.
            RC[round] = (C[0][i] and -0x100000000000000L) xor
                (C[1][i + 1] and 0x00ff000000000000L) xor
                (C[2][i + 2] and 0x0000ff0000000000L) xor
                (C[3][i + 3] and 0x000000ff00000000L) xor
                (C[4][i + 4] and 0x00000000ff000000L) xor
                (C[5][i + 5] and 0x0000000000ff0000L) xor
                (C[6][i + 6] and 0x000000000000ff00L) xor
                (C[7][i + 7] and 0x00000000000000ffL)
        }
    }

    /** Multiplies in GF(2^8) with the reduction polynomial x^8 + x^4 + x^3 + x^2 + 1. */
    private fun multiply(value: Long, factor: Int): Long {
        var result = 0L
        var a = value
        var b = factor
        while (b != 0) {
            if (b and 1 != 0) {
                result = result xor a
            }
            a = a shl 1
            // Before the shift a is below 0x100, so one xor brings it back under 0x100; for
            // example 0x80 doubled is 0x100, which becomes 0x1D.
            if (a >= 0x100) {
                a = a xor 0x11D
            }
            b = b ushr 1
        }
        return result
    }

    /** The digest of [length] bytes of [data] from [offset]. */
    @JvmStatic
    fun calculateDigest(data: ByteArray, offset: Int, length: Int): ByteArray {
        val hash = LongArray(8)
        val block = ByteArray(64)
        var blockLength = 0
        var position = offset
        val end = offset + length
        while (position < end) {
            val count = minOf(64 - blockLength, end - position)
            System.arraycopy(data, position, block, blockLength, count)
            blockLength += count
            position += count
            if (blockLength == 64) {
                processBlock(hash, block)
                blockLength = 0
            }
        }
        // Padding: a 1 bit, zeros, then the bit length in the last 32 bytes.
        block[blockLength++] = 0x80.toByte()
        // The last 32 bytes hold the length, so a longer tail needs one more block; 40 leftover
        // bytes plus the marker make 41 and force two final blocks.
        if (blockLength > 32) {
            block.fill(0, blockLength, 64)
            processBlock(hash, block)
            blockLength = 0
        }
        block.fill(0, blockLength, 64)
        // Only the low 8 bytes of the length field are written, and the fill keeps the rest zero;
        // a length of 3 gives 24 bits, stored as 0x18 in block[63].
        val bits = length.toLong() * 8
        for (i in 0 until 8) {
            block[63 - i] = (bits ushr (8 * i)).toByte()
        }
        processBlock(hash, block)
        val digest = ByteArray(64)
        for (i in 0 until 8) {
            for (j in 0 until 8) {
                digest[i * 8 + j] = (hash[i] ushr (56 - 8 * j)).toByte()
            }
        }
        return digest
    }

    /** The digest of [length] bytes of [data] from [offset]. */
    @JvmStatic
    fun digest(offset: Int, data: ByteArray?, length: Int): ByteArray {
        return calculateDigest(data!!, offset, length)
    }

    private fun processBlock(hash: LongArray, block: ByteArray) {
        val k = LongArray(8)
        val state = LongArray(8)
        val blockWords = LongArray(8)
        for (i in 0 until 8) {
            var word = 0L
            for (j in 0 until 8) {
                // The mask stops negative bytes from sign-extending into the word.
                word = (word shl 8) or (block[i * 8 + j].toLong() and 0xFF)
            }
            blockWords[i] = word
            k[i] = hash[i]
            state[i] = word xor k[i]
        }
        val l = LongArray(8)
        for (round in 1..ROUNDS) {
            for (i in 0 until 8) {
                var v = 0L
                for (t in 0 until 8) {
                    // The key schedule runs one round on k with RC as its round key; then the
                    // state round starts from the new k.
                    v = v xor C[t][(k[(i - t) and 7] ushr (56 - 8 * t)).toInt() and 0xFF]
                }
                l[i] = v
            }
            l[0] = l[0] xor RC[round]
            System.arraycopy(l, 0, k, 0, 8)
            for (i in 0 until 8) {
                var v = k[i]
                for (t in 0 until 8) {
                    v = v xor C[t][(state[(i - t) and 7] ushr (56 - 8 * t)).toInt() and 0xFF]
                }
                l[i] = v
            }
            System.arraycopy(l, 0, state, 0, 8)
        }
        for (i in 0 until 8) {
            // The new chaining value is the cipher output xor the old value xor the message block.
            hash[i] = hash[i] xor state[i] xor blockWords[i]
        }
    }
}
