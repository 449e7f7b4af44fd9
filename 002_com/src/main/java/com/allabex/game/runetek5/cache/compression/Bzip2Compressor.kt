/*
 * Decodes bzip2 data into a caller-supplied byte array one block at a time. decompress checks each
 * 48-bit block marker and passes a Bzip2BlockEntry, which holds the bit reader's position and
 * every per-block table, to decodeBlock. decodeBlock runs the bzip2 stages in order: the symbol
 * map, the selectors, Huffman tables built by createDecodeTables, move-to-front and run decoding
 * into transformTable, the inverse Burrows-Wheeler links, and finally the four-byte run expansion
 * written out through emit.
 */
package com.allabex.game.runetek5.cache.compression

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalMember

/**
 * A mirror of `em.java`
 */
object Bzip2Compressor {

    /**
     * A single buffer shared by all calls and used only under the lock. Each entry keeps a byte in
     * its low 8 bits and a link index in the bits above.
     */
    @OriginalMember(owner = "client!em", name = "s", descriptor = "[I")
    @JvmField
    var transformTable: IntArray? = null

    /**
     * Decodes the bzip2 stream of a JS5 container (compression byte and two lengths first, then
     * the bzip2 blocks without the "BZh" header) into output, filling length bytes. Returns the
     * number of bytes written.
     */
    @JvmStatic
    fun decompress(output: ByteArray, length: Int, compressed: ByteArray): Int {
        val entry = Bzip2BlockEntry()
        entry.compressed = compressed
        entry.startOffset = 9
        entry.decompressed = output
        entry.outputPosition = 0
        entry.decompressedLength = length
        entry.bitBuffer = 0
        entry.bitBufferLength = 0
        // Serialises callers, because every block reads, grows and writes back the one
        // transformTable.
        synchronized(this) {
            while (entry.outputPosition < length) {
                val magic1 = readBits(entry, 24)
                val magic2 = readBits(entry, 24)
                // The end-of-stream marker stops decoding early, which leaves the result below
                // length. Any marker other than a block header throws.
                if (magic1 == 0x177245 && magic2 == 0x385090) break
                if (magic1 != 0x314159 || magic2 != 0x265359) throw RuntimeException("bad bzip2 block")
                entry.blockCrc = readBits(entry, 32)
                decodeBlock(entry)
            }
        }
        return entry.outputPosition
    }

    private fun readBits(entry: Bzip2BlockEntry, count: Int): Int {
        var result = 0
        for (i in 0 until count) {
            result = (result shl 1) or readBit(entry)
        }
        return result
    }

    /**
     * Refills one byte when the buffer is empty and hands out its bits from the top down, so byte
     * 0xA0 yields 1, 0, 1 and then five 0s.
     */
    private fun readBit(entry: Bzip2BlockEntry): Int {
        if (entry.bitBufferLength == 0) {
            entry.bitBuffer = entry.compressed!![entry.startOffset++].toInt() and 0xff
            entry.bitBufferLength = 8
        }
        entry.bitBufferLength--
        return (entry.bitBuffer shr entry.bitBufferLength) and 1
    }

    private fun decodeBlock(entry: Bzip2BlockEntry) {
        if (readBit(entry) != 0) throw RuntimeException("randomised bzip2 blocks are not supported")
        entry.origPtr = readBits(entry, 24)

        // The symbol map: which byte values occur in the block.
        for (i in 0 until 16) entry.inUse16[i] = readBit(entry) == 1
        java.util.Arrays.fill(entry.inUse, false)
        for (i in 0 until 16) {
            if (entry.inUse16[i]) {
                for (j in 0 until 16) {
                    if (readBit(entry) == 1) entry.inUse[i * 16 + j] = true
                }
            }
        }
        // If only bytes 97 and 99 occur, seqToUnseq starts [97, 99], inUseCount is 2 and alphaSize
        // is 4: RUNA, RUNB, one move-to-front position and end of block.
        var inUseCount = 0
        for (i in 0 until 256) {
            if (entry.inUse[i]) entry.seqToUnseq[inUseCount++] = i.toByte()
        }
        val alphaSize = inUseCount + 2

        // Huffman groups and the selector list, stored move-to-front coded.
        val groupCount = readBits(entry, 3)
        val selectorCount = readBits(entry, 15)
        for (i in 0 until selectorCount) {
            var j = 0
            while (readBit(entry) == 1) j++
            entry.selectorMtf[i] = j.toByte()
        }
        // Undoes move-to-front on group numbers: with order [0,1,2], an index of 2 gives group 2
        // and leaves the order as [2,0,1].
        val order = ByteArray(groupCount) { it.toByte() }
        for (i in 0 until selectorCount) {
            var v = entry.selectorMtf[i].toInt()
            val tmp = order[v]
            while (v > 0) {
                order[v] = order[v - 1]
                v--
            }
            order[0] = tmp
            entry.selector[i] = tmp
        }

        // Code lengths, delta coded, then the canonical decode tables of each group.
        for (t in 0 until groupCount) {
            // Each length starts from the previous one. A 1 bit is followed by 0 for +1 or 1 for
            // -1, and a 0 bit ends the symbol, so a start of 5 with bits 10 10 0 gives 7.
            var current = readBits(entry, 5)
            for (i in 0 until alphaSize) {
                while (readBit(entry) == 1) {
                    current += if (readBit(entry) == 0) 1 else -1
                }
                entry.len[t][i] = current.toByte()
            }
            var minLen = 32
            var maxLen = 0
            for (i in 0 until alphaSize) {
                val l = entry.len[t][i].toInt()
                if (l > maxLen) maxLen = l
                if (l < minLen) minLen = l
            }
            createDecodeTables(entry.limit[t], entry.base[t], entry.perm[t], entry.len[t], minLen, maxLen, alphaSize)
            entry.minLens[t] = minLen
        }

        // Move-to-front and run-length decoding of the symbols into the BWT column.
        val endOfBlock = inUseCount + 1
        val mtf = ByteArray(256) { it.toByte() }
        java.util.Arrays.fill(entry.unzftab, 0)
        var tt = transformTable
        var count = 0
        var groupIndex = -1
        var groupPosition = 0
        var group = 0
        var runLength = 0
        var runWeight = 1
        while (true) {
            if (groupPosition == 0) {
                groupIndex++
                groupPosition = GROUP_SIZE
                group = entry.selector[groupIndex].toInt()
            }
            groupPosition--
            var bitLength = entry.minLens[group]
            // Canonical decode: read minLen bits, then add one bit at a time while the code
            // exceeds that length's limit. The code minus base then indexes perm.
            var code = readBits(entry, bitLength)
            val limit = entry.limit[group]
            while (code > limit[bitLength]) {
                bitLength++
                code = (code shl 1) or readBit(entry)
            }
            val symbol = entry.perm[group][code - entry.base[group][bitLength]]
            // Run lengths are written in bijective base 2. RUNA adds the weight, RUNB adds twice
            // the weight, and the weight doubles after each, so RUNB then RUNA gives 2 + 2 = 4
            // copies.
            if (symbol == RUNA || symbol == RUNB) {
                runLength += if (symbol == RUNA) runWeight else runWeight shl 1
                runWeight = runWeight shl 1
                continue
            }
            // A pending run is flushed before any other symbol, end of block included. It repeats
            // the byte at the front of the move-to-front list.
            if (runLength > 0) {
                val value = entry.seqToUnseq[mtf[0].toInt() and 0xff]
                entry.unzftab[value.toInt() and 0xff] += runLength
                if (tt == null || tt.size < count + runLength) tt = grow(tt, count + runLength)
                while (runLength > 0) {
                    tt[count++] = value.toInt() and 0xff
                    runLength--
                }
                runWeight = 1
            }
            if (symbol == endOfBlock) break
            val position = symbol - 1
            val moved = mtf[position]
            System.arraycopy(mtf, 0, mtf, 1, position)
            mtf[0] = moved
            val value = entry.seqToUnseq[moved.toInt() and 0xff].toInt() and 0xff
            entry.unzftab[value]++
            if (tt == null || tt.size <= count) tt = grow(tt, count + 1)
            tt[count++] = value
        }
        transformTable = tt
        if (entry.origPtr < 0 || entry.origPtr >= count) throw RuntimeException("bad bzip2 origin")

        // Inverse Burrows-Wheeler transform: link each position to the next in the original.
        entry.cftab[0] = 0
        // cftab[v] becomes the number of bytes below v, which is the first sorted slot of v. With
        // counts a=2 and b=1, the slots for b start at 2.
        for (i in 1..256) entry.cftab[i] = entry.cftab[i - 1] + entry.unzftab[i - 1]
        for (i in 0 until count) {
            val value = tt!![i] and 0xff
            val target = entry.cftab[value]
            tt[target] = tt[target] or (i shl 8)
            entry.cftab[value] = target + 1
        }

        // Undo the initial run-length coding: four equal bytes are followed by a repeat count.
        var pointer = tt!![entry.origPtr] shr 8
        var previous = -1
        var repeat = 0
        for (i in 0 until count) {
            val entryValue = tt[pointer]
            val value = entryValue and 0xff
            pointer = entryValue shr 8
            // After four equal bytes, the next byte is a count of extra copies rather than data,
            // so A A A A followed by 3 emits seven A's.
            if (repeat == 4) {
                for (r in 0 until value) emit(entry, previous)
                repeat = 0
                previous = -1
                continue
            }
            if (value == previous) repeat++ else {
                repeat = 1
                previous = value
            }
            emit(entry, value)
        }
    }

    /**
     * Bytes past decompressedLength are dropped, so a short length truncates the output instead of
     * throwing.
     */
    private fun emit(entry: Bzip2BlockEntry, value: Int) {
        if (entry.outputPosition < entry.decompressedLength) {
            entry.decompressed!![entry.outputPosition++] = value.toByte()
        }
    }

    /**
     * Grows in steps of 100000 entries and keeps the old contents: size 100000 with needed 250000
     * becomes 300000.
     */
    private fun grow(table: IntArray?, needed: Int): IntArray {
        var size = if (table == null) 100000 else table.size
        while (size < needed) size += 100000
        val grown = IntArray(size)
        if (table != null) System.arraycopy(table, 0, grown, 0, table.size)
        return grown
    }

    /**
     * perm lists symbols by length, then by value. limit[n] is the largest n-bit code, and base[n]
     * maps a code to its perm index. Lengths 1, 2, 3, 3 give codes 0, 10, 110 and 111 with limits
     * 0, 2 and 7.
     */
    private fun createDecodeTables(limit: IntArray, base: IntArray, perm: IntArray, length: ByteArray, minLen: Int, maxLen: Int, alphaSize: Int) {
        var pp = 0
        for (i in minLen..maxLen) {
            for (j in 0 until alphaSize) {
                if (length[j].toInt() == i) perm[pp++] = j
            }
        }
        java.util.Arrays.fill(base, 0)
        for (i in 0 until alphaSize) base[length[i] + 1]++
        for (i in 1 until base.size) base[i] += base[i - 1]
        java.util.Arrays.fill(limit, 0)
        var vec = 0
        for (i in minLen..maxLen) {
            vec += base[i + 1] - base[i]
            limit[i] = vec - 1
            vec = vec shl 1
        }
        for (i in minLen + 1..maxLen) {
            base[i] = ((limit[i - 1] + 1) shl 1) - base[i]
        }
    }

    private const val RUNA = 0
    private const val RUNB = 1
    private const val GROUP_SIZE = 50
}
