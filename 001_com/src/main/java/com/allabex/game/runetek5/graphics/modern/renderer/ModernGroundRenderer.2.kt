package com.allabex.game.runetek5.graphics.modern.renderer

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.lwjgl.system.MemoryUtil

/** Debug switch: -Drender.groundcolor=raw (case-insensitive). */
private val RAW_COLOR_DEBUG = System.getProperty("render.groundcolor")
        ?.equals("raw", ignoreCase = true) ?: false

/**
 * Masks the low 7 bits of every byte lane, so adding it to a lane carries into bit 7 only when
 * those bits are nonzero, and never carries into the next lane.
 */
private const val SHADOW_LO7 = 0x7f7f7f7f7f7f7f7fL
private val SHADOW_HI = -0x7f7f7f7f7f7f7f80L // 0x80 in every byte lane
private const val SHADOW_68 = 0x4444444444444444L // 68 in every byte lane
private val NATIVE_BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN

/** 1 in the low bit of every byte lane of [v] that is nonzero, 0 elsewhere. */
private fun nonZeroLanes(v: Long): Long =
    ((((v and SHADOW_LO7) + SHADOW_LO7) or v) and SHADOW_HI) ushr 7

/** Shadow value of one texel: 68 if solid, otherwise 17 per solid 4-neighbour. */
private fun shadowTexel(d: ByteArray, i: Int, x: Int, y: Int, w: Int, h: Int): Int {
    // A solid texel always yields 68 (4 * 17), whatever its neighbours are.
    if (d[i].toInt() != 0) return 68
    var n = 0
    if (x > 0 && d[i - 1].toInt() != 0) n++
    if (x < w - 1 && d[i + 1].toInt() != 0) n++
    if (y > 0 && d[i - w].toInt() != 0) n++
    if (y < h - 1 && d[i + w].toInt() != 0) n++
    return n * 17
}

/**
 * Writes one shadow byte per texel of [x0, x1) x [y0, y1) to native memory at [out]:
 * 68 for solid texels, otherwise 17 per solid 4-neighbour. Interior rows are
 * processed 8 texels at a time (one byte lane per texel).
 */
fun deriveShadowOverlay(data: ByteArray, w: Int, h: Int, x0: Int, y0: Int, x1: Int, y1: Int, out: Long, scratch: ShadowDeriveScratch) {
    // Little-endian reads put the byte at the lowest address in the lowest lane, so lane k of a
    // word is texel x + k.
    val src = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    val xs = if (x0 == 0) 1 else x0 // column 0 has no west neighbour; it goes through shadowTexel
    // A word starting at x covers x..x+7 and reads byte x+8 as its east neighbour, so it must
    // start at or before min(x1, w-1) - 8. For example, with w = 20 and x1 = 20, lastX = 11, and
    // xs = 1 gives words = 2, covering columns 1 to 16.
    val lastX = minOf(x1, w - 1) - 8
    val words = if (xs <= lastX) (lastX - xs) / 8 + 1 else 0
    // per word: one nonzero flag per byte lane, for the rows above, at and below y
    if (scratch.up.size < words) {
        // Grows only when too small. Existing slots are reused across calls, and only the first
        // [words] entries are read.
        scratch.up = LongArray(words); scratch.mid = LongArray(words); scratch.down = LongArray(words)
    }
    var up = scratch.up; var mid = scratch.mid; var down = scratch.down // rotate 3 row slots
    var primed = false; var o = out
    for (y in y0 until y1) {
        val row = y * w
        var x = x0
        // The word path needs both a row above and a row below, so it skips the first and last
        // rows.
        if (words > 0 && y in 1..<h - 1) {
            if (x == 0) { MemoryUtil.memPutByte(o++, shadowTexel(data, row, 0, y, w, h).toByte()); x = 1 }
            // After a fallback row or on the first row, the rows above and at y must be loaded
            // before the rotation can supply them.
            if (!primed) {
                var s = row + xs
                for (p in 0 until words) { up[p] = nonZeroLanes(src.getLong(s - w)); mid[p] = nonZeroLanes(src.getLong(s)); s += 8 }
                primed = true
            }
            // The byte at xs-1 is always in range because xs is at least 1.
            var carry = if (data[row + xs - 1].toInt() != 0) 1L else 0L // west-of-word column [x-1]
            var s = row + xs
            val last = words - 1
            for (p in 0 until words) {
                down[p] = nonZeroLanes(src.getLong(s + w)); val c = mid[p]
                // east neighbour of lane 7: low lane of the next word, or one byte read past the last word
                val next = if (p < last) mid[p + 1] else (if (data[s + 8].toInt() != 0) 1L else 0L)
                // Each lane adds the west, east, north and south flags of its texel. Every flag is
                // 0 or 1, so a lane sum is at most 4 and nothing carries between lanes.
                val n = ((c shl 8) or carry) + ((c ushr 8) or (next shl 56)) + up[p] + down[p]
                // Flags are 0 or 1, so multiplying by 255 turns each solid lane into 0xFF and
                // leaves empty lanes at 0, which gives a per-lane select mask.
                val cm = c * 255 // counts are at most 4, so n * 17 stays within each lane; cm is 0xFF in solid lanes
                val v = (cm and SHADOW_68) or (cm.inv() and (n * 17L))
                // Lane 0 must land at the lowest address, so the word is byte-swapped on
                // big-endian hosts.
                MemoryUtil.memPutLong(o, if (NATIVE_BIG_ENDIAN) java.lang.Long.reverseBytes(v) else v)
                o += 8; carry = c ushr 56; s += 8
            }
            // rotate: the row below becomes the current one, the old upper slot is reused
            val t = up; up = mid; mid = down; down = t
            // Any remaining columns, east of the last word, are finished by the per-texel loop
            // below.
            x += words * 8
        } else primed = false // edge rows or too narrow: per-texel path, re-prime afterwards
        while (x < x1) { MemoryUtil.memPutByte(o++, shadowTexel(data, row + x, x, y, w, h).toByte()); x++ }
    }
}
