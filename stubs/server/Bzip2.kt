// A stand-in for the game's server (js5 file server and login server) so that the client can be
// run on this machine. It is not a rebuild of the game's server: it speaks only the handshakes and
// first packets that the client's own code writes and reads.
package stubs.server

/**
 * A bzip2 decoder for js5 containers of type 1, whose data is a bzip2 stream without its 4-byte
 * "BZh" header (as the client's Bzip2Compressor reads it). Only used to read the version of a
 * cache folder's reference tables.
 */
object Bzip2 {
    fun decompress(data: ByteArray, offset: Int, out: ByteArray) {
        val bits = Bits(data, offset)
        var outPos = 0
        while (outPos < out.size) {
            val magic1 = bits.read(24)
            val magic2 = bits.read(24)
            // The end-of-stream marker ends decoding here; the combined stream CRC after it is
            // never read or checked, unlike a standard bzip2 decoder.
            if (magic1 == 0x177245 && magic2 == 0x385090) break
            if (magic1 != 0x314159 || magic2 != 0x265359) throw IllegalStateException("bad bzip2 block")
            // Unlike standard bzip2, this CRC is discarded and never compared with the decoded
            // block.
            bits.read(32) // block CRC
            // Randomised blocks, which standard bzip2 decoders still accept, are refused.
            if (bits.read(1) != 0) throw IllegalStateException("randomised bzip2 block")
            val origin = bits.read(24)
            outPos = block(bits, origin, out, outPos)
        }
    }

    private fun block(bits: Bits, origin: Int, out: ByteArray, start: Int): Int {
        // The byte values in use.
        val used = ArrayList<Int>()
        val ranges = bits.read(16)
        for (i in 0 until 16) {
            if (ranges and (0x8000 ushr i) == 0) continue
            val set = bits.read(16)
            for (j in 0 until 16) if (set and (0x8000 ushr j) != 0) used += i * 16 + j
        }
        val alphabet = used.size + 2
        val groups = bits.read(3)
        val selectorCount = bits.read(15)
        // Selectors, move-to-front coded in unary.
        val mtfGroups = IntArray(groups) { it }
        val selectors = IntArray(selectorCount)
        for (i in 0 until selectorCount) {
            var j = 0
            while (bits.read(1) == 1) j++
            val g = mtfGroups[j]
            System.arraycopy(mtfGroups, 0, mtfGroups, 1, j)
            mtfGroups[0] = g
            selectors[i] = g
        }
        // Code lengths of each group's table, delta coded.
        val tables = Array(groups) {
            val lengths = IntArray(alphabet)
            var length = bits.read(5)
            for (s in 0 until alphabet) {
                while (bits.read(1) == 1) length += if (bits.read(1) == 0) 1 else -1
                lengths[s] = length
            }
            Huffman(lengths)
        }
        // The symbols: RUNA/RUNB runs of the front byte, move-to-front indexes, end of block.
        val mtf = used.toIntArray()
        val tt = IntArray(900_000)
        val counts = IntArray(256)
        var n = 0
        var selector = 0
        var left = 0
        var table = tables[0]
        var run = 0
        var runWeight = 1
        while (true) {
            if (left == 0) {
                table = tables[selectors[selector++]]
                left = 50
            }
            left--
            val symbol = table.decode(bits)
            if (symbol <= 1) {
                run += runWeight shl symbol
                runWeight = runWeight shl 1
                continue
            }
            if (run > 0) {
                val b = mtf[0]
                counts[b] += run
                repeat(run) { tt[n++] = b }
                run = 0
                runWeight = 1
            }
            if (symbol == alphabet - 1) break
            val index = symbol - 1
            val b = mtf[index]
            System.arraycopy(mtf, 0, mtf, 1, index)
            mtf[0] = b
            counts[b]++
            tt[n++] = b
        }
        // The inverse Burrows-Wheeler transform.
        val starts = IntArray(256)
        var sum = 0
        for (b in 0 until 256) { starts[b] = sum; sum += counts[b] }
        val next = IntArray(n)
        for (i in 0 until n) next[starts[tt[i]]++] = i
        var pos = next[origin]
        // Then the run-length step: four equal bytes are followed by a count of more.
        var outPos = start
        var last = -1
        var same = 0
        for (i in 0 until n) {
            val b = tt[pos]
            pos = next[pos]
            if (same == 4) {
                repeat(b) { if (outPos < out.size) out[outPos++] = last.toByte() }
                same = 0
                last = -1
                continue
            }
            if (b == last) same++ else { same = 1; last = b }
            if (outPos < out.size) out[outPos++] = b.toByte()
        }
        return outPos
    }

    private class Bits(private val data: ByteArray, private var pos: Int) {
        private var buffer = 0L
        private var count = 0
        fun read(n: Int): Int {
            while (count < n) {
                buffer = (buffer shl 8) or (data[pos++].toLong() and 0xff)
                count += 8
            }
            count -= n
            return ((buffer ushr count) and ((1L shl n) - 1)).toInt()
        }
    }

    /** A canonical Huffman code from code lengths, decoded bit by bit. */
    private class Huffman(lengths: IntArray) {
        private val maxLength = lengths.max()
        private val limit = IntArray(maxLength + 2)
        private val base = IntArray(maxLength + 2)
        private val symbols: IntArray

        init {
            val minLength = lengths.min()
            symbols = lengths.indices.sortedWith(compareBy({ lengths[it] }, { it })).toIntArray()
            var code = 0
            var index = 0
            for (length in 1..maxLength) {
                val count = lengths.count { it == length }
                base[length] = index - code
                code += count
                index += count
                limit[length] = if (length < minLength) -1 else code - 1
                code = code shl 1
            }
        }

        fun decode(bits: Bits): Int {
            var code = 0
            for (length in 1..maxLength) {
                code = (code shl 1) or bits.read(1)
                if (code <= limit[length] && limit[length] >= 0 && code >= (limit[length] + 1 - countAt(length))) {
                    return symbols[base[length] + code]
                }
            }
            throw IllegalStateException("bad bzip2 code")
        }

        private val counts = IntArray(maxLength + 1).also { c -> lengths.forEach { c[it]++ } }
        private fun countAt(length: Int): Int = counts[length]
    }
}
