/*
 * Builds a prefix code from per-symbol bit lengths and uses it to pack bytes into a bit stream and
 * to unpack them. The constructor gives each symbol a code left-aligned in 32 bits. It also builds
 * a decode tree in table, where a 1 bit jumps to the index stored at the current slot, a 0 bit
 * moves to the next slot, and a negative entry -symbol-1 marks a leaf. compress writes codes
 * most-significant bit first. decompress walks table from bit 7 of each byte and returns to the
 * root after every leaf.
 */
package com.allabex.game.runetek5.encoding

class Huffman(val codeLengths: ByteArray) {
    /**
     * Per-symbol code, left-aligned so its first bit is bit 31; length-0 symbols keep 0.
     */
    val codes: IntArray
    var table: IntArray

    init {
        val length = codeLengths.size
        this.codes = IntArray(length)
        // Index n holds the next free code of length n, left-aligned; lengths must lie in 0..32 to
        // fit this array.
        val bitLengthCounts = IntArray(33)
        this.table = IntArray(8)
        var symbol = 0
        var currentCode = 0
        while (true) {
            if (symbol >= length) {
                break
            }

            val codeLength = codeLengths[symbol].toInt()
            if (0 != codeLength) {
                // The lowest bit of an n-bit left-aligned code, e.g. 1 shl 30 for length 2.
                var code = 1 shl 32 - codeLength
                val bitLengthCount = bitLengthCounts[codeLength]
                codes[symbol] = bitLengthCount
                var newCode = 0
                // If that bit is clear, the next code of this length just sets it, and shorter
                // lengths whose next code was this prefix move on. Otherwise the next code comes
                // from length n-1. Lengths 1,2,2 trace to codes 0, 10 and 11.
                if (0 == bitLengthCount and code) {
                    newCode = bitLengthCount or code
                    for (i in codeLength - 1 downTo 1) {
                        val bitLength = bitLengthCounts[i]
                        if (bitLength != bitLengthCount) {
                            break
                        }
                        var bit = 1 shl 32 - i
                        if (0 != bitLength and bit) {
                            var previous = bitLengthCounts[i - 1]
                            bitLengthCounts[i] = previous
                            break
                        }

                        bit = bit or bitLength
                        bitLengthCounts[i] = bit
                    }
                } else {
                    newCode = bitLengthCounts[codeLength - 1]
                }

                bitLengthCounts[codeLength] = newCode

                var newSize: Int
                // Longer lengths that shared the used code now start after it, so no later code
                // has an assigned code as prefix.
                for (i in codeLength + 1..32) {
                    if (bitLengthCount == bitLengthCounts[i]) {
                        bitLengthCounts[i] = newCode
                    }
                }

                // Walks or creates the code's path. A 1 bit follows table[index], allocating slot
                // currentCode if the slot is empty, and a 0 bit goes to index+1. For lengths 1,2,2
                // this yields table[0]=2, [1]=-1, [2]=4, [3]=-2 and [4]=-3.
                var tableIndex = 0
                for (j in 0 until codeLength) {
                    var bit = Int.MIN_VALUE ushr j
                    if (0 != bitLengthCount and bit) {
                        if (this.table[tableIndex] == 0) {
                            this.table[tableIndex] = currentCode
                        }

                        tableIndex = this.table[tableIndex]
                    } else {
                        ++tableIndex
                    }

                    if (tableIndex >= this.table.size) {
                        newSize = this.table.size * 2
                        val newTable = IntArray(newSize)
                        System.arraycopy(this.table, 0, newTable, 0, this.table.size)
                        this.table = newTable
                    }
                }

                // -symbol-1 is negative even for symbol 0, so a leaf never looks like a child
                // index.
                this.table[tableIndex] = -symbol - 1
                // currentCode stays one past the highest used slot, so new 1-branches get unused
                // slots.
                if (tableIndex >= currentCode) {
                    currentCode = tableIndex + 1
                }
            }

            ++symbol
        }
    }

    fun compress(inputBytes: ByteArray, inputOffset: Int, inputLength: Int, outputBytes: ByteArray, outputOffset: Int): Int {
        var bitBuffer = 0
        // Positions are counted in bits from the start of outputBytes.
        var bitCount = outputOffset shl 3
        val inputEnd = inputOffset + inputLength

        for (i in inputOffset until inputEnd) {
            val symbol = inputBytes[i].toInt() and 255
            val code = codes[symbol]
            val codeLength = codeLengths[symbol].toInt()
            if (0 == codeLength) {
                throw RuntimeException("Invalid code length for symbol: $symbol")
            }

            var outputIndex = bitCount shr 3
            var shift = bitCount and 7
            // Keeps the partly filled byte only mid-byte: shift 0 gives mask 0, and shifts 1..7
            // give -1.
            bitBuffer = bitBuffer and (-shift shr 31)
            // Index of the last byte this code reaches; e.g. shift 5 and length 10 reach one extra
            // byte.
            val outputEnd = (shift + codeLength - 1 shr 3) + outputIndex
            // Shifting right by shift+24 puts the code's top bits just after the bits already used
            // in this byte; each following byte shifts 8 less.
            shift += 24
            outputBytes[outputIndex] = (bitBuffer or (code ushr shift)).toByte()
            bitBuffer = bitBuffer or (code ushr shift)
            // Up to four further bytes cover the worst case of 7 used bits plus a 32-bit code.
            if (outputIndex < outputEnd) {
                outputIndex++
                shift -= 8
                outputBytes[outputIndex] = (code ushr shift).toByte()
                bitBuffer = code ushr shift
                if (outputIndex < outputEnd) {
                    outputIndex++
                    shift -= 8
                    outputBytes[outputIndex] = (code ushr shift).toByte()
                    bitBuffer = code ushr shift
                    if (outputIndex < outputEnd) {
                        outputIndex++
                        shift -= 8
                        outputBytes[outputIndex] = (code ushr shift).toByte()
                        bitBuffer = code ushr shift
                        if (outputIndex < outputEnd) {
                            outputIndex++
                            shift -= 8
                            // Here shift is negative, so the remaining low bits move left into the
                            // top of the byte.
                            outputBytes[outputIndex] = (code shl -shift).toByte()
                            bitBuffer = code shl -shift
                        }
                    }
                }
            }

            bitCount += codeLength
        }

        // Bytes written, with a partly filled last byte rounded up.
        return (bitCount + 7 shr 3) - outputOffset
    }

    fun decompress(compressedBytes: ByteArray, compressedOffset: Int, decompressedBytes: ByteArray, decompressedOffset: Int, decompressedLength: Int): Int {
        if (0 == decompressedLength) {
            return 0
        }

        var tableIndex = 0
        val decompressedEnd = decompressedLength + decompressedOffset
        var compressedIndex = compressedOffset
        var decompressedIndex = decompressedOffset

        while (true) {
            // As a signed byte, flags < 0 tests bit 7; masks 64 down to 1 then test the other
            // bits, highest first.
            val flags = compressedBytes[compressedIndex].toInt()
            if (flags < 0) {
                tableIndex = table[tableIndex]
            } else {
                ++tableIndex
            }

            var value = table[tableIndex]
            // ORing in the sign bit leaves a negative leaf unchanged, and inv turns -symbol-1 back
            // into symbol.
            if (value < 0) {
                decompressedBytes[decompressedIndex++] = (value or -2147483648).inv().toByte()
                // Stops mid-byte once output is full, ignoring that byte's remaining bits; input
                // too short to fill the output runs past the array.
                if (decompressedIndex >= decompressedEnd) {
                    break
                }

                tableIndex = 0
            }

            if (0 != flags and 64) {
                tableIndex = table[tableIndex]
            } else {
                ++tableIndex
            }

            value = table[tableIndex]
            if (value < 0) {
                decompressedBytes[decompressedIndex++] = (value or -2147483648).inv().toByte()
                if (decompressedIndex >= decompressedEnd) {
                    break
                }

                tableIndex = 0
            }

            if (0 != flags and 32) {
                tableIndex = table[tableIndex]
            } else {
                ++tableIndex
            }

            value = table[tableIndex]
            if (value < 0) {
                decompressedBytes[decompressedIndex++] = (value or -2147483648).inv().toByte()
                if (decompressedIndex >= decompressedEnd) {
                    break
                }

                tableIndex = 0
            }

            if (0 != flags and 16) {
                tableIndex = table[tableIndex]
            } else {
                ++tableIndex
            }

            value = table[tableIndex]
            if (value < 0) {
                decompressedBytes[decompressedIndex++] = (value or -2147483648).inv().toByte()
                if (decompressedIndex >= decompressedEnd) {
                    break
                }

                tableIndex = 0
            }

            if (0 != flags and 8) {
                tableIndex = table[tableIndex]
            } else {
                ++tableIndex
            }

            value = table[tableIndex]
            if (value < 0) {
                decompressedBytes[decompressedIndex++] = (value or -2147483648).inv().toByte()
                if (decompressedIndex >= decompressedEnd) {
                    break
                }

                tableIndex = 0
            }

            if (0 != flags and 4) {
                tableIndex = table[tableIndex]
            } else {
                ++tableIndex
            }

            value = table[tableIndex]
            if (value < 0) {
                decompressedBytes[decompressedIndex++] = (value or -2147483648).inv().toByte()
                if (decompressedIndex >= decompressedEnd) {
                    break
                }

                tableIndex = 0
            }

            if (0 != flags and 2) {
                tableIndex = table[tableIndex]
            } else {
                ++tableIndex
            }

            value = table[tableIndex]
            if (value < 0) {
                decompressedBytes[decompressedIndex++] = (value or -2147483648).inv().toByte()
                if (decompressedIndex >= decompressedEnd) {
                    break
                }

                tableIndex = 0
            }

            if (0 != flags and 1) {
                tableIndex = table[tableIndex]
            } else {
                ++tableIndex
            }

            value = table[tableIndex]
            if (value < 0) {
                decompressedBytes[decompressedIndex++] = (value or -2147483648).inv().toByte()
                if (decompressedIndex >= decompressedEnd) {
                    break
                }

                tableIndex = 0
            }

            ++compressedIndex
        }

        // Counts the last byte read as consumed, even when only some of its bits were used.
        return compressedIndex + 1 - compressedOffset
    }

}
