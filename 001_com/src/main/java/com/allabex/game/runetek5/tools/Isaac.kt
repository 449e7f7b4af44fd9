/*
 * Produces a stream of 32-bit keys with the ISAAC generator. The constructor copies the seed into
 * results, and initialize scrambles it through eight mixing registers into memory, then runs
 * generate once to fill the first batch of 256 keys. nextKey hands keys out from the top of
 * results down to index 0 and starts a new batch when one is used up. peekKey reads the same slot
 * without moving count, so it must stay in step with nextKey.
 */
package com.allabex.game.runetek5.tools

/**
 * The ISAAC random number generator (Bob Jenkins, 1996), seeded with the session keys; the
 * connection adds [nextKey] to each packet opcode it sends and subtracts it from each it reads.
 */
class Isaac(seed: IntArray) {

    private val results = IntArray(SIZE)
    private val memory = IntArray(SIZE)
    private var count = 0
    private var accumulator = 0
    private var last = 0
    private var counter = 0

    init {
        // Seeds shorter than 256 words leave the rest of results zero; words past the 256th are
        // ignored.
        seed.copyInto(results, 0, 0, minOf(seed.size, SIZE))
        initialize()
    }

    /** The next key of the stream. */
    fun nextKey(): Int {
        // count is the number of unread keys, and keys go out from results[255] down to
        // results[0]. Example: right after initialize count is 256, so the first call returns
        // results[255] and leaves count at 255.
        if (count-- == 0) {
            generate()
            count = SIZE - 1
        }
        return results[count]
    }

    /** The key [nextKey] returns next, without taking it. */
    fun peekKey(): Int {
        // Refills as nextKey would, but sets count to 256 rather than 255. The following nextKey
        // then decrements it to 255 and returns the same results[255] this call returned.
        if (count == 0) {
            generate()
            count = SIZE
        }
        return results[count - 1]
    }

    /** The same as [nextKey]. */
    @get:JvmName("nextKeyValue")
    val nextKey: Int
        get() = nextKey()

    private fun generate() {
        // Folds a counter that grows by one per batch into last, so each batch starts from a
        // different offset.
        last += ++counter
        for (i in 0 until SIZE) {
            val x = memory[i]
            accumulator = when (i and 3) {
                0 -> accumulator xor (accumulator shl 13)
                1 -> accumulator xor (accumulator ushr 6)
                2 -> accumulator xor (accumulator shl 2)
                else -> accumulator xor (accumulator ushr 16)
            }
            // Pairs each slot with the one half a table away: (i + 128) and 255.
            accumulator += memory[(i + SIZE / 2) and MASK]
            // (x ushr 2) and MASK takes bits 2..9 of x as an index from 0 to 255; MASK works out
            // to (255 shl 2) ushr 2 = 255.
            val y = memory[(x ushr 2) and MASK] + accumulator + last
            memory[i] = y
            last = memory[(y ushr 10) and MASK] + x
            results[i] = last
        }
    }

    private fun initialize() {
        var a = GOLDEN_RATIO
        var b = GOLDEN_RATIO
        var c = GOLDEN_RATIO
        var d = GOLDEN_RATIO
        var e = GOLDEN_RATIO
        var f = GOLDEN_RATIO
        var g = GOLDEN_RATIO
        var h = GOLDEN_RATIO
        fun mix() {
            a = a xor (b shl 11); d += a; b += c
            b = b xor (c ushr 2); e += b; c += d
            c = c xor (d shl 8); f += c; d += e
            d = d xor (e ushr 16); g += d; e += f
            e = e xor (f shl 10); h += e; f += g
            f = f xor (g ushr 4); a += f; g += h
            g = g xor (h shl 8); b += g; h += a
            h = h xor (a ushr 9); c += h; a += b
        }
        repeat(4) { mix() }
        // The second pass reads memory as the first pass left it, so seed words mixed into early
        // slots also reach the later ones.
        for (pass in 0 until 2) {
            val source = if (pass == 0) results else memory
            var i = 0
            while (i < SIZE) {
                a += source[i]; b += source[i + 1]; c += source[i + 2]; d += source[i + 3]
                e += source[i + 4]; f += source[i + 5]; g += source[i + 6]; h += source[i + 7]
                mix()
                memory[i] = a; memory[i + 1] = b; memory[i + 2] = c; memory[i + 3] = d
                memory[i + 4] = e; memory[i + 5] = f; memory[i + 6] = g; memory[i + 7] = h
                i += 8
            }
        }
        generate()
        count = SIZE
    }

    companion object {
        private const val SIZE_LOG = 8
        private const val SIZE = 1 shl SIZE_LOG
        private const val MASK = (SIZE - 1) shl 2 ushr 2
        private const val GOLDEN_RATIO = -0x61c88647
    }
}
