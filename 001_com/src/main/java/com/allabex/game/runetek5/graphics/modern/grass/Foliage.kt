/*
 * Holds two fixed sets of material ids in BitSets: one marks foliage materials, and the other adds
 * ids that count only for leaf lighting.
 */
package com.allabex.game.runetek5.graphics.modern.grass

import java.util.BitSet

object Foliage {

    private val MATERIALS = BitSet().apply {
        intArrayOf(
            8, 14, 29, 30, 33, 34, 41,
            678, 809, 930, 932, 933, 934, 935, 936, 937, 939, 941,
            943, 944, 945, 946, 947, 948, 949, 950, 951, 952, 953, 954, 955, 956, 957, 960,
            962, 963, 964, 967, 971, 1110, 1170, 1173, 1174,
            1314, 1315, 1316, 1319, 1321, 1322, 1323, 1324, 1325, 1326, 1331, 1334, 1336, 1337, 1338, 1339,
            1348, 1349, 1350, 1351, 1353, 1354, 1409, 1638,
            1884, 1887, 1891, 1892, 1893, 1894, 1895, 1896, 1898, 1899, 1900, 1902, 1904, 1906, 1908,
            2271, 2312, 2314
        ).forEach { id -> set(id) }
    }

    private val LIT_ONLY = BitSet().apply {
        intArrayOf(134, 135, 164, 166, 276, 632, 922).forEach { id -> set(id) }
    }

    /**
     * A negative id returns false before the BitSet lookup, which would throw on a negative index.
     */
    @JvmStatic
    fun isFoliage(materialId: Int): Boolean = materialId >= 0 && MATERIALS[materialId]

    @JvmStatic
    fun isLeafLit(materialId: Int): Boolean = materialId >= 0 && (MATERIALS[materialId] || LIT_ONLY[materialId])

    /**
     * Builds a byte mask for ids 0 until size, with 0xFF where the id is in MATERIALS and 0
     * elsewhere, so LIT_ONLY ids stay 0.
     */
    @JvmStatic
    fun table(size: Int): ByteArray = ByteArray(size) { i -> if (MATERIALS[i]) 0xFF.toByte() else 0 }
}
