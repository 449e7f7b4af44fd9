/*
 * Holds the working state for decoding one bzip2 block: the input and output buffers, read
 * positions, and the per-block Huffman, selector and move-to-front tables, all sized by the bzip2
 * format limits.
 */
package com.allabex.game.runetek5.cache.compression

class Bzip2BlockEntry {
    @JvmField
    var bytesRead = 0
    @JvmField
    var compressed: ByteArray? = null
    @JvmField
    var blockSize = 0
    @JvmField
    var decompressedLength = 0
    @JvmField
    var blockCrc = 0
    @JvmField
    var currentByte: Byte = 0
    @JvmField
    var bitBuffer = 0
    @JvmField
    var blockSizeMultiplier = 0
    @JvmField
    var origPtr = 0
    @JvmField
    var bwtPointer = 0
    @JvmField
    var lastByte = 0
    @JvmField
    var blockPosition = 0
    @JvmField
    var symbolCount = 0
    @JvmField
    var decompressed: ByteArray? = null
    @JvmField
    var bitBufferLength = 0
    /**
     * The arrays below are sized from these MAX_ and size fields when the object is built, so
     * changing the fields afterwards does not resize any array.
     */
    @JvmField
    var MAX_GROUPS = 6
    @JvmField
    var GROUP_SIZE = 50
    /**
     * 2 + 900000 / 50 = 18002 selector slots, one for each 50-symbol group of the largest
     * 900000-byte block.
     */
    @JvmField
    var MAX_SELECTORS = 2 + (900000 / GROUP_SIZE)
    /**
     * 258 entries: the 256 byte values plus two extra symbols.
     */
    @JvmField
    var MAX_SYMBOLS = 256 + 2
    /**
     * 256 / 16 = 16, which gives one inUse16 flag for each range of 16 byte values.
     */
    @JvmField
    var MAX_ALPHA_SIZE_DIV_16 = 256 / 16
    @JvmField
    var YY_SIZE = 4096
    @JvmField
    var startOffset = 0
    @JvmField
    var outputPosition = 0
    @JvmField
    val unzftab = IntArray(256)
    @JvmField
    val cftab = IntArray(256 + 1)
    @JvmField
    val inUse = BooleanArray(256)
    @JvmField
    val inUse16 = BooleanArray(MAX_ALPHA_SIZE_DIV_16)
    @JvmField
    val seqToUnseq = ByteArray(256)
    @JvmField
    val yy = ByteArray(YY_SIZE)
    @JvmField
    val mtfmBase = IntArray(MAX_ALPHA_SIZE_DIV_16)
    @JvmField
    val selector = ByteArray(MAX_SELECTORS)
    @JvmField
    val selectorMtf = ByteArray(MAX_SELECTORS)
    @JvmField
    var runCount = 0
    /**
     * Six tables of 258 entries each, one row per Huffman group, matching limit, base and perm
     * below.
     */
    @JvmField
    val len = Array(MAX_GROUPS) { ByteArray(MAX_SYMBOLS) }
    @JvmField
    val limit = Array(MAX_GROUPS) { IntArray(MAX_SYMBOLS) }
    @JvmField
    val base = Array(MAX_GROUPS) { IntArray(MAX_SYMBOLS) }
    @JvmField
    val perm = Array(MAX_GROUPS) { IntArray(MAX_SYMBOLS) }
    @JvmField
    val minLens = IntArray(MAX_GROUPS)
}
