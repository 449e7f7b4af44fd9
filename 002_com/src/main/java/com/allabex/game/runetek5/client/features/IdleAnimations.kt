/*
 * Answers whether an animation id is in the SKILLING list, which supports the form `id in
 * IdleAnimations`. A sorted copy is built once when the object initialises, and contains
 * binary-searches that copy instead of scanning the unsorted array. SKILLING itself keeps its
 * listed order.
 */
package com.allabex.game.runetek5.client.features

object IdleAnimations {

    @JvmField
    val SKILLING = intArrayOf(
        879, 877, 875, 873, 871, 869, 867, 2846, 10251, 1905,
        1907, 12282, 2847, 880, 878, 876, 874, 872, 870, 12323,
        12324, 12325, 13118, 13119, 13120, 13121, 13122, 13123, 13124, 13125,
        13126, 13127, 13128, 10603, 10604, 10605, 10606, 10607, 5383, 625,
        626, 627, 629, 628, 624, 12189, 621, 620, 622, 623,
        618, 5108, 619, 10009, 1193, 6705, 6706, 6707, 6708, 6709,
        6710, 6711, 897, 896, 2793, 733, 1248, 6678, 6679, 6680,
        6681, 6682, 6683, 6684, 6685, 6686, 6687, 6688, 6689, 6671,
        6672, 6673, 6674, 6675, 6676, 6677, 888, 889, 887, 886,
        885, 2717, 1249, 884, 2270, 899, 466, 898, 363, 364,
        5249, 791, 827, 3705, 645, 1651, 1648, 1649, 1650, 713,
        9633, 725, 719, 720, 721, 931, 722, 726, 4411, 4413,
        6298, 4412, 881, 5074, 5075, 5078, 832, 537, 5208, 5207,
        5212, 5215, 6605, 5259, 2273, 2291, 2293, 830, 2280, 2288,
        3683, 3685, 8500, 8502,
    )

    /**
     * Must stay declared after SKILLING, because property initialisers run in order and an earlier
     * position would read SKILLING before it is set.
     */
    private val sorted = sortedCopy(SKILLING)

    @JvmStatic
    operator fun contains(id: Int): Boolean {
        var low = 0
        var high = sorted.size - 1
        while (low <= high) {
            // Using ushr keeps the midpoint correct even if low + high overflows Int.
            val mid = (low + high) ushr 1
            val value = sorted[mid]
            when {
                value < id -> low = mid + 1
                value > id -> high = mid - 1
                else -> return true
            }
        }
        return false
    }

    /**
     * Insertion sort into a new array: each value shifts the larger ones right, so inserting 877
     * into [879] yields [877, 879], and equal values keep their order.
     */
    private fun sortedCopy(ids: IntArray): IntArray {
        val out = IntArray(ids.size)
        for (i in ids.indices) {
            val value = ids[i]
            var j = i - 1
            while (j >= 0 && out[j] > value) {
                out[j + 1] = out[j]
                j--
            }
            out[j + 1] = value
        }
        return out
    }
}
