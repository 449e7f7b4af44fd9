package com.allabex.game.runetek5.scene

import kotlin.math.abs

/**
 * Decisions for a scene swap: whether an incoming scene is a fresh arrival
 * or continues the resident one at a small offset.
 *
 * Pure statics over plain values so the rules are testable without a MapRegion,
 * a Scene, or a GL context.
 */
object SwapArrival {
    // The region loading type lowered to an int for the decision.
    const val KIND_STANDARD = 0
    const val KIND_INSTANCE = 1
    const val KIND_CUTSCENE = 2
    const val KIND_LOGIN_SCREEN = 3

    @JvmStatic
    fun kindOf(type: RegionLoadingType?): Int = when {
        // Cutscene and login-screen checks come first, so they win even if the type also reports a
        // constructed map.
        type === RegionLoadingType.CUTSCENE -> KIND_CUTSCENE
        type === RegionLoadingType.ANIMATED_LOGIN_SCREEN -> KIND_LOGIN_SCREEN
        type?.constructedMap() == true -> KIND_INSTANCE
        else -> KIND_STANDARD
    }

    /**
     * True when the incoming scene is an arrival rather than a continuation:
     * no scenes present, a different kind or size, a tile offset of more than
     * half the scene or within 16 tiles of its size, or, for an instance, a
     * missing layout or one that does not continue the resident layout.
     */
    @JvmStatic
    fun isArrival(
        scenesPresent: Boolean,
        inKind: Int, outKind: Int,
        inSizeX: Int, inSizeY: Int,
        outSizeX: Int, outSizeY: Int,
        dx: Int, dy: Int,
        inLayout: Array<Array<IntArray?>?>?, outLayout: Array<Array<IntArray?>?>?,
    ): Boolean = when {
        !scenesPresent -> true
        inKind != outKind -> true
        inSizeX != outSizeX || inSizeY != outSizeY -> true
        // For a 104-tile scene, an offset of 53 or more tiles on either axis makes an arrival.
        abs(dx) > inSizeX / 2 || abs(dy) > inSizeY / 2 -> true
        // For a 104-tile scene this line triggers at 88 tiles, which the half-size check already
        // catches; it only matters for scenes under 32 tiles.
        abs(dx) >= inSizeX - 16 || abs(dy) >= inSizeY - 16 -> true
        // A constructed scene is not at a predictable world offset, so it
        // continues only when its chunk layouts mostly agree.
        inKind == KIND_INSTANCE && (inLayout == null || outLayout == null ||
                !continuesLayout(inLayout, outLayout, dx shr 3, dy shr 3, inSizeX shr 3, inSizeY shr 3)) -> true
        else -> false
    }

    private const val CHUNK_SHIFT = 3
    private const val CHUNK_TILES = 1 shl CHUNK_SHIFT // 8

    /**
     * Whether the two layouts agree on at least half of the chunks they share,
     * with [outLayout] read at the chunk offset (`dcx`,`dcy`) from [inLayout].
     * Both layouts are indexed `[plane][chunkX][chunkY]` with `-1` for empty;
     * chunks empty in both are not counted.
     */
    @JvmStatic
    fun continuesLayout(
        inLayout: Array<Array<IntArray?>?>, outLayout: Array<Array<IntArray?>?>,
        dcx: Int, dcy: Int, chunksX: Int, chunksY: Int,
    ): Boolean {
        var common = 0
        var agree = 0
        for (floor in 0 until minOf(inLayout.size, outLayout.size)) {
            val inFloor = inLayout[floor] ?: continue
            val outFloor = outLayout[floor] ?: continue
            for (x in 0 until minOf(chunksX, inFloor.size)) {
                val ox = x + dcx
                // Chunks shifted outside the scene or beyond a short outer array are skipped
                // rather than counted as disagreeing.
                if (ox !in 0 until chunksX || ox >= outFloor.size) continue
                val inCol = inFloor[x] ?: continue
                val outCol = outFloor[ox] ?: continue
                for (y in 0 until minOf(chunksY, inCol.size)) {
                    val oy = y + dcy
                    if (oy !in 0 until chunksY || oy >= outCol.size) continue
                    val a = inCol[y]
                    val b = outCol[oy]
                    // Chunks empty on both sides are left out so sparse instances are not judged
                    // mostly by empty space.
                    if (a == -1 && b == -1) continue
                    common++
                    if (a == b) agree++
                }
            }
        }
        // With no shared non-empty chunk, common is 0 and the layouts count as continuing; a
        // 3-of-6 match also passes.
        return agree * 2 >= common
    }
}
