package com.allabex.game.runetek5.client.features

import java.util.HashMap

// part11 adds a batch of fixed id-to-value entries into the map it is given.
class BankCleanupRules {

    /**
     * Adds fixed entries to m using the indexed-set operator, which replaces any array already
     * held under the same key, so a later batch wins on overlapping keys. Keys rise but skip some
     * values (19642, 19644, 19775); absent keys read back as null, not as an empty array.
     */
    private fun part11(m: HashMap<Int, IntArray>) {
        m[19635] = intArrayOf(83, 180)
        m[19636] = intArrayOf(83)
        m[19637] = intArrayOf(83)
        m[19638] = intArrayOf(83)
        m[19639] = intArrayOf(83)
        // An entry can carry several values; these arrays are listed in ascending order, for
        // example 12, 83, 103, 180.
        m[19640] = intArrayOf(12, 83, 103, 180)
        m[19641] = intArrayOf(12, 83, 103, 180)
        m[19643] = intArrayOf(83)
        m[19645] = intArrayOf(83)
        m[19646] = intArrayOf(83)
        m[19647] = intArrayOf(83)
        m[19648] = intArrayOf(83)
        m[19649] = intArrayOf(83)
        // Each call allocates fresh arrays, so callers changing one entry's array do not affect
        // other keys.
        m[19770] = intArrayOf(179)
        m[19771] = intArrayOf(179)
        m[19772] = intArrayOf(179)
        m[19773] = intArrayOf(179)
        m[19774] = intArrayOf(179)
        m[19776] = intArrayOf(179)
        m[19777] = intArrayOf(179)
        m[19781] = intArrayOf(180)
        m[19782] = intArrayOf(180)
        m[19783] = intArrayOf(180)
        m[19792] = intArrayOf(180)
        m[19793] = intArrayOf(180)
        m[19794] = intArrayOf(180)
        m[19795] = intArrayOf(180)
        m[19796] = intArrayOf(180)
        m[19797] = intArrayOf(180)
        m[19798] = intArrayOf(180)
        m[19799] = intArrayOf(180)
        m[20057] = intArrayOf(183)
        m[20058] = intArrayOf(183)
        m[20059] = intArrayOf(183)
        m[20060] = intArrayOf(183)
        m[20061] = intArrayOf(183)
        m[20062] = intArrayOf(183)
        m[20063] = intArrayOf(183)
        m[20064] = intArrayOf(183)
        m[20065] = intArrayOf(183)
        m[20066] = intArrayOf(183)
        m[20067] = intArrayOf(183)
        m[20069] = intArrayOf(183)
        m[20091] = intArrayOf(185)
        m[20093] = intArrayOf(185)
        m[20096] = intArrayOf(185)
        m[20098] = intArrayOf(185)
        m[20099] = intArrayOf(185)
        m[20100] = intArrayOf(185)
        m[20101] = intArrayOf(185)
        m[20102] = intArrayOf(185)
        m[20103] = intArrayOf(185)
        m[20104] = intArrayOf(185)
        m[20105] = intArrayOf(185)
        m[20106] = intArrayOf(185)
        m[20107] = intArrayOf(185)
        m[20108] = intArrayOf(185)
        m[20109] = intArrayOf(185)
    }
}
