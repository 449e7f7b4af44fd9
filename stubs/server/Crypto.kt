// A stand-in for the game's server (js5 file server and login server) so that the client can be
// run on this machine. It is not a rebuild of the game's server: it speaks only the handshakes and
// first packets that the client's own code writes and reads.
package stubs.server

import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.RSAKeyGenParameterSpec

/** An RSA key pair of public exponent 65537, the exponent the client encrypts and checks with. */
class RsaKey(bits: Int) {
    val modulus: BigInteger
    val privateExponent: BigInteger
    val publicExponent: BigInteger

    init {
        val generator = KeyPairGenerator.getInstance("RSA")
        generator.initialize(RSAKeyGenParameterSpec(bits, RSAKeyGenParameterSpec.F4))
        val pair = generator.generateKeyPair()
        modulus = (pair.public as RSAPublicKey).modulus
        publicExponent = (pair.public as RSAPublicKey).publicExponent
        privateExponent = (pair.private as RSAPrivateKey).privateExponent
    }

    /** Undoes the client's `BigInteger(plain).modPow(e, n).toByteArray()`. */
    fun decrypt(block: ByteArray): ByteArray = BigInteger(block).modPow(privateExponent, modulus).toByteArray()

    /** What the client turns back into [plain] with `BigInteger(block).modPow(e, n)`. */
    fun sign(plain: ByteArray): ByteArray = BigInteger(plain).modPow(privateExponent, modulus).toByteArray()
}

/** ISAAC (Bob Jenkins), the stream cipher of the game connection's packet opcodes. */
class Isaac(seed: IntArray) {
    private val results = IntArray(SIZE)
    private val memory = IntArray(SIZE)
    private var count = 0
    private var a = 0
    private var b = 0
    private var c = 0

    init {
        seed.copyInto(results, 0, 0, minOf(seed.size, SIZE))
        initialize()
    }

    fun nextKey(): Int {
        if (count-- == 0) {
            generate()
            count = SIZE - 1
        }
        return results[count]
    }

    private fun generate() {
        b += ++c
        for (i in 0 until SIZE) {
            val x = memory[i]
            a = when (i and 3) {
                0 -> a xor (a shl 13)
                1 -> a xor (a ushr 6)
                2 -> a xor (a shl 2)
                else -> a xor (a ushr 16)
            }
            a += memory[(i + SIZE / 2) and (SIZE - 1)]
            val y = memory[(x ushr 2) and (SIZE - 1)] + a + b
            memory[i] = y
            b = memory[(y ushr 10) and (SIZE - 1)] + x
            results[i] = b
        }
    }

    private fun initialize() {
        val s = IntArray(8) { GOLDEN_RATIO }
        fun mix() {
            s[0] = s[0] xor (s[1] shl 11); s[3] += s[0]; s[1] += s[2]
            s[1] = s[1] xor (s[2] ushr 2); s[4] += s[1]; s[2] += s[3]
            s[2] = s[2] xor (s[3] shl 8); s[5] += s[2]; s[3] += s[4]
            s[3] = s[3] xor (s[4] ushr 16); s[6] += s[3]; s[4] += s[5]
            s[4] = s[4] xor (s[5] shl 10); s[7] += s[4]; s[5] += s[6]
            s[5] = s[5] xor (s[6] ushr 4); s[0] += s[5]; s[6] += s[7]
            s[6] = s[6] xor (s[7] shl 8); s[1] += s[6]; s[7] += s[0]
            s[7] = s[7] xor (s[0] ushr 9); s[2] += s[7]; s[0] += s[1]
        }
        repeat(4) { mix() }
        for (source in arrayOf(results, memory)) {
            var i = 0
            while (i < SIZE) {
                for (j in 0 until 8) s[j] += source[i + j]
                mix()
                for (j in 0 until 8) memory[i + j] = s[j]
                i += 8
            }
        }
        generate()
        count = SIZE
    }

    private companion object {
        const val SIZE = 256
        const val GOLDEN_RATIO = -0x61c88647
    }
}

/** XTEA, 32 rounds, on whole 8-byte blocks; the client encrypts the login block's tail with it. */
object Xtea {
    fun decrypt(data: ByteArray, start: Int, end: Int, keys: IntArray) {
        val delta = -0x61c88647
        var pos = start
        while (pos + 8 <= end) {
            var v0 = readInt(data, pos)
            var v1 = readInt(data, pos + 4)
            var sum = delta * 32
            for (round in 0 until 32) {
                v1 -= ((v0 shl 4) xor (v0 ushr 5)) + v0 xor (sum + keys[(sum ushr 11) and 3])
                sum -= delta
                v0 -= ((v1 shl 4) xor (v1 ushr 5)) + v1 xor (sum + keys[sum and 3])
            }
            writeInt(data, pos, v0)
            writeInt(data, pos + 4, v1)
            pos += 8
        }
    }

    private fun readInt(b: ByteArray, p: Int): Int =
        ((b[p].toInt() and 0xff) shl 24) or ((b[p + 1].toInt() and 0xff) shl 16) or
            ((b[p + 2].toInt() and 0xff) shl 8) or (b[p + 3].toInt() and 0xff)

    private fun writeInt(b: ByteArray, p: Int, v: Int) {
        b[p] = (v shr 24).toByte(); b[p + 1] = (v shr 16).toByte(); b[p + 2] = (v shr 8).toByte(); b[p + 3] = v.toByte()
    }
}

/** The Whirlpool hash (ISO/IEC 10118-3), 64-byte digests; the js5 indexes are checked with it. */
object Whirlpool {
    private const val ROUNDS = 10
    private val C = Array(8) { LongArray(256) }
    private val RC = LongArray(ROUNDS + 1)

    init {
        // The S-box, from the specification's three 4-bit mini-boxes E, E^-1 and R.
        val e = intArrayOf(0x1, 0xB, 0x9, 0xC, 0xD, 0x6, 0xF, 0x3, 0xE, 0x8, 0x7, 0x4, 0xA, 0x2, 0x5, 0x0)
        val r = intArrayOf(0x7, 0xC, 0xB, 0xD, 0xE, 0x4, 0x9, 0xF, 0x6, 0x3, 0x8, 0xA, 0x2, 0x5, 0x1, 0x0)
        val eInv = IntArray(16)
        for (i in 0 until 16) eInv[e[i]] = i
        for (x in 0 until 256) {
            val u = e[x ushr 4]
            val l = eInv[x and 0xF]
            val m = r[u xor l]
            val s = ((e[u xor m] shl 4) or eInv[l xor m]).toLong()
            val s2 = mul2(s)
            val s4 = mul2(s2)
            val s8 = mul2(s4)
            val s5 = s4 xor s
            val s9 = s8 xor s
            C[0][x] = (s shl 56) or (s shl 48) or (s4 shl 40) or (s shl 32) or (s8 shl 24) or (s5 shl 16) or (s2 shl 8) or s9
            for (t in 1 until 8) C[t][x] = (C[t - 1][x] ushr 8) or (C[t - 1][x] shl 56)
        }
        for (round in 1..ROUNDS) {
            val i = 8 * (round - 1)
            var k = 0L
            for (t in 0 until 8) k = k xor (C[t][i + t] and (0xffL shl (56 - 8 * t)))
            RC[round] = k
        }
    }

    private fun mul2(v: Long): Long {
        var x = v shl 1
        if (x >= 0x100) x = x xor 0x11D
        return x
    }

    fun digest(data: ByteArray, offset: Int = 0, length: Int = data.size): ByteArray {
        // Padding: a 1 bit, zeros up to 32 bytes short of a 64-byte block, then the 256-bit length.
        var padded = length + 1
        while (padded % 64 != 32) padded++
        val message = ByteArray(padded + 32)
        System.arraycopy(data, offset, message, 0, length)
        message[length] = 0x80.toByte()
        val bits = length.toLong() * 8
        // Only the last 8 of the 32 length bytes are written, but the specification's 256-bit
        // length has its upper bits zero for any Int length, so the digest matches the standard
        // one.
        for (i in 0 until 8) message[message.size - 1 - i] = (bits ushr (8 * i)).toByte()
        val hash = LongArray(8)
        val block = LongArray(8)
        val state = LongArray(8)
        val key = LongArray(8)
        val l = LongArray(8)
        var pos = 0
        while (pos < message.size) {
            for (i in 0 until 8) {
                var v = 0L
                for (j in 0 until 8) v = (v shl 8) or (message[pos + i * 8 + j].toLong() and 0xff)
                block[i] = v
                key[i] = hash[i]
                state[i] = v xor key[i]
            }
            for (round in 1..ROUNDS) {
                for (i in 0 until 8) {
                    var v = 0L
                    for (t in 0 until 8) v = v xor C[t][((key[(i - t) and 7] ushr (56 - 8 * t)) and 0xff).toInt()]
                    l[i] = v
                }
                for (i in 0 until 8) key[i] = l[i]
                key[0] = key[0] xor RC[round]
                for (i in 0 until 8) {
                    var v = key[i]
                    for (t in 0 until 8) v = v xor C[t][((state[(i - t) and 7] ushr (56 - 8 * t)) and 0xff).toInt()]
                    l[i] = v
                }
                for (i in 0 until 8) state[i] = l[i]
            }
            for (i in 0 until 8) hash[i] = hash[i] xor state[i] xor block[i]
            pos += 64
        }
        val out = ByteArray(64)
        for (i in 0 until 8) for (j in 0 until 8) out[i * 8 + j] = (hash[i] ushr (56 - 8 * j)).toByte()
        return out
    }
}
