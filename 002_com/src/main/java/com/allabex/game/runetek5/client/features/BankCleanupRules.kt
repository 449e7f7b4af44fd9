/*
 * Builds a fixed lookup table from Int ids to small IntArray lists and serves it through two
 * static accessors. The object's initializer creates one HashMap and passes it in turn to twelve
 * private fill methods, part0 through part11, and each of them only adds entries to the map it is
 * given. Nothing in the shown code writes to the map after that. quests(id) returns the stored
 * array for a key, or null, and size() reports how many keys were filled. Because the fill runs
 * during object initialization, the first call to either accessor from Kotlin or Java builds the
 * whole table before it returns.
 */
package com.allabex.game.runetek5.client.features

import java.util.HashMap
import kotlin.jvm.JvmStatic

/**
 * As a Kotlin object, this has a single instance whose init block runs during JVM class
 * initialization. The JVM's class-initialization lock makes any other thread that touches the
 * object at the same moment wait until init has finished. So a caller of quests or size always
 * sees the map after all twelve fill methods have run, never a half-filled one.
 */
object BankCleanupRules {

    /**
     * Every entry lives here, and the fill methods called from init are the only writers. Lookups
     * go through HashMap hashing on boxed Int keys, so the cost does not depend on how large the
     * key numbers are. A key that was never put, such as 2, is simply absent rather than mapped to
     * an empty array. Every array stored by the fill methods has between one and four values.
     */
    private val RULES = HashMap<Int, IntArray>()

    /**
     * Fills RULES once, before any accessor can read it. The key ranges of the blocks follow one
     * another upward: part0 ends at 714, part1 starts at 715, and so on until part11 starts at
     * 19635. As a result, no call overwrites an entry written by an earlier one. If a block ever
     * repeated a key from an earlier block, HashMap.put would keep only the later array and the
     * earlier one would be lost without any error.
     */
    init {
        // Every part call receives the same map instance. All twelve must run here, because
        // nothing fills the map lazily later and a skipped block would leave its keys returning
        // null. When adding entries, keep them in separate methods like these, since the JVM caps
        // each method body at 64 KB of bytecode and every entry adds bytecode.
        part0(RULES)
        part1(RULES)
        part2(RULES)
        part3(RULES)
        part4(RULES)
        part5(RULES)
        part6(RULES)
        part7(RULES)
        part8(RULES)
        part9(RULES)
        part10(RULES)
        // part11 runs last. Once it returns, the map holds every key from 0 up to 20109 that the
        // blocks list, and size() returns the same count from then on.
        part11(RULES)
    }

    @JvmStatic
    fun quests(id: Int): IntArray? = RULES[id]

    /**
     * Counts distinct keys, not the values inside the arrays, so a key with four values such as
     * 19640 still counts once. No shown code adds or removes entries after init, so the result is
     * the same on every call. Like quests, it can be called as a static method from Java.
     */
    @JvmStatic
    fun size(): Int = RULES.size

    /**
     * Puts the lowest block, keys 0 through 714, as one chain of put calls on a single line. Each
     * put behaves the same as the indexed form m[k] = v used in most later blocks. Several keys
     * here carry two values: 28 and 30 map to [90, 108], 424 and 425 to [128, 146], 431 to [60,
     * 89], 676 to [69, 155], and 691 to 693 to [69, 84]. Keys with no put, such as 2, 4 or 6, stay
     * out of the map and make quests return null.
     */
    private fun part0(r: HashMap<Int, IntArray>) { r.put(0, intArrayOf(34)); r.put(1, intArrayOf(34)); r.put(3, intArrayOf(34)); r.put(5, intArrayOf(34)); r.put(14, intArrayOf(34)); r.put(15, intArrayOf(112)); r.put(16, intArrayOf(112)); r.put(17, intArrayOf(112)); r.put(18, intArrayOf(112)); r.put(19, intArrayOf(112)); r.put(20, intArrayOf(44)); r.put(21, intArrayOf(44)); r.put(22, intArrayOf(44)); r.put(23, intArrayOf(44)); r.put(24, intArrayOf(44)); r.put(25, intArrayOf(76)); r.put(26, intArrayOf(76)); r.put(28, intArrayOf(90, 108)); r.put(30, intArrayOf(90, 108)); r.put(32, intArrayOf(108)); r.put(38, intArrayOf(108)); r.put(76, intArrayOf(106)); r.put(77, intArrayOf(106)); r.put(78, intArrayOf(126)); r.put(83, intArrayOf(126)); r.put(84, intArrayOf(126)); r.put(85, intArrayOf(126)); r.put(86, intArrayOf(126)); r.put(90, intArrayOf(147)); r.put(271, intArrayOf(15)); r.put(272, intArrayOf(15)); r.put(273, intArrayOf(15)); r.put(274, intArrayOf(15)); r.put(275, intArrayOf(15)); r.put(276, intArrayOf(15)); r.put(277, intArrayOf(15)); r.put(278, intArrayOf(39)); r.put(279, intArrayOf(39)); r.put(280, intArrayOf(39)); r.put(281, intArrayOf(39)); r.put(282, intArrayOf(39)); r.put(283, intArrayOf(39)); r.put(284, intArrayOf(39)); r.put(285, intArrayOf(39)); r.put(286, intArrayOf(137)); r.put(287, intArrayOf(137)); r.put(290, intArrayOf(55)); r.put(291, intArrayOf(55)); r.put(292, intArrayOf(93)); r.put(293, intArrayOf(93)); r.put(294, intArrayOf(93)); r.put(296, intArrayOf(93)); r.put(297, intArrayOf(93)); r.put(298, intArrayOf(93)); r.put(300, intArrayOf(178)); r.put(337, intArrayOf(76)); r.put(338, intArrayOf(76)); r.put(415, intArrayOf(128)); r.put(416, intArrayOf(128)); r.put(417, intArrayOf(128)); r.put(418, intArrayOf(128)); r.put(419, intArrayOf(128)); r.put(420, intArrayOf(128)); r.put(421, intArrayOf(128)); r.put(422, intArrayOf(128)); r.put(423, intArrayOf(128)); r.put(424, intArrayOf(128, 146)); r.put(425, intArrayOf(128, 146)); r.put(430, intArrayOf(128)); r.put(431, intArrayOf(60, 89)); r.put(432, intArrayOf(60)); r.put(433, intArrayOf(60)); r.put(456, intArrayOf(2)); r.put(457, intArrayOf(2)); r.put(458, intArrayOf(2)); r.put(459, intArrayOf(2)); r.put(460, intArrayOf(2)); r.put(461, intArrayOf(2)); r.put(462, intArrayOf(2)); r.put(463, intArrayOf(2)); r.put(522, intArrayOf(111)); r.put(523, intArrayOf(111)); r.put(524, intArrayOf(111)); r.put(525, intArrayOf(111)); r.put(553, intArrayOf(27)); r.put(587, intArrayOf(78)); r.put(588, intArrayOf(78)); r.put(601, intArrayOf(54)); r.put(602, intArrayOf(54)); r.put(603, intArrayOf(54)); r.put(604, intArrayOf(70)); r.put(605, intArrayOf(70)); r.put(606, intArrayOf(70)); r.put(607, intArrayOf(70)); r.put(608, intArrayOf(70)); r.put(609, intArrayOf(70)); r.put(610, intArrayOf(70)); r.put(611, intArrayOf(70)); r.put(612, intArrayOf(70)); r.put(613, intArrayOf(70)); r.put(614, intArrayOf(70)); r.put(615, intArrayOf(70)); r.put(618, intArrayOf(70)); r.put(623, intArrayOf(70)); r.put(624, intArrayOf(70)); r.put(625, intArrayOf(70)); r.put(666, intArrayOf(152)); r.put(667, intArrayOf(152)); r.put(669, intArrayOf(69)); r.put(670, intArrayOf(69)); r.put(671, intArrayOf(69)); r.put(672, intArrayOf(69)); r.put(673, intArrayOf(69)); r.put(674, intArrayOf(69)); r.put(675, intArrayOf(69)); r.put(676, intArrayOf(69, 155)); r.put(677, intArrayOf(69)); r.put(678, intArrayOf(69)); r.put(679, intArrayOf(69)); r.put(680, intArrayOf(69)); r.put(681, intArrayOf(69)); r.put(682, intArrayOf(69)); r.put(683, intArrayOf(69)); r.put(684, intArrayOf(69)); r.put(685, intArrayOf(69)); r.put(686, intArrayOf(69)); r.put(687, intArrayOf(69)); r.put(688, intArrayOf(69)); r.put(691, intArrayOf(69, 84)); r.put(692, intArrayOf(69, 84)); r.put(693, intArrayOf(69, 84)); r.put(694, intArrayOf(69)); r.put(695, intArrayOf(69)); r.put(696, intArrayOf(69)); r.put(697, intArrayOf(69)); r.put(698, intArrayOf(69)); r.put(699, intArrayOf(69)); r.put(700, intArrayOf(69)); r.put(701, intArrayOf(69)); r.put(702, intArrayOf(69)); r.put(703, intArrayOf(69)); r.put(704, intArrayOf(69)); r.put(705, intArrayOf(69)); r.put(706, intArrayOf(69)); r.put(707, intArrayOf(69)); r.put(708, intArrayOf(69)); r.put(709, intArrayOf(69)); r.put(710, intArrayOf(69)); r.put(711, intArrayOf(69)); r.put(714, intArrayOf(119)) }

    /**
     * Holds item-to-rule data as a map from item id to an array of rule values; an item may belong to
     * more than one rule.
     */
    // Fills the map with item ids and the rule values each item belongs to.
    private fun part1(map: HashMap<Int, IntArray>) {
        // Keys 715 to 750 continue the run of 119 that part0 began at key 714. Keys 734, 746 and
        // 747 are skipped, so quests(734) returns null even though both of its neighbours map to
        // [119].
        map[715] = intArrayOf(119)
        map[716] = intArrayOf(119)
        map[717] = intArrayOf(119)
        map[718] = intArrayOf(119)
        map[719] = intArrayOf(119)
        map[720] = intArrayOf(119)
        map[721] = intArrayOf(119)
        map[722] = intArrayOf(119)
        map[723] = intArrayOf(119)
        map[724] = intArrayOf(119)
        map[725] = intArrayOf(119)
        map[726] = intArrayOf(119)
        map[727] = intArrayOf(119)
        map[728] = intArrayOf(119)
        map[729] = intArrayOf(119)
        map[730] = intArrayOf(119)
        map[731] = intArrayOf(119)
        map[732] = intArrayOf(119)
        map[733] = intArrayOf(119)
        map[735] = intArrayOf(119)
        map[736] = intArrayOf(119)
        map[737] = intArrayOf(119)
        map[738] = intArrayOf(119)
        map[739] = intArrayOf(119)
        map[740] = intArrayOf(119)
        map[741] = intArrayOf(119)
        map[742] = intArrayOf(119)
        map[743] = intArrayOf(119)
        map[744] = intArrayOf(119)
        map[745] = intArrayOf(119)
        map[748] = intArrayOf(119)
        map[749] = intArrayOf(119)
        map[750] = intArrayOf(119)
        map[755] = intArrayOf(17)
        map[756] = intArrayOf(17)
        // After 759, the keys mapped to 63 step by two (761, 763, 765, 767, 769). The even keys
        // 760 to 768 are therefore absent, and quests(760) returns null while quests(761) returns
        // [63].
        map[757] = intArrayOf(63)
        map[758] = intArrayOf(63)
        map[759] = intArrayOf(63)
        map[761] = intArrayOf(63)
        map[763] = intArrayOf(63)
        map[765] = intArrayOf(63)
        map[767] = intArrayOf(63)
        map[769] = intArrayOf(63)
        map[779] = intArrayOf(116)
        map[780] = intArrayOf(116)
        map[781] = intArrayOf(116)
        map[782] = intArrayOf(116)
        map[783] = intArrayOf(65)
        map[784] = intArrayOf(65)
        map[785] = intArrayOf(65)
        map[786] = intArrayOf(65)
        map[787] = intArrayOf(65)
        map[788] = intArrayOf(65)
        map[789] = intArrayOf(65)
        map[790] = intArrayOf(65)
        map[791] = intArrayOf(65)
        map[792] = intArrayOf(65)
        map[793] = intArrayOf(65)
        map[794] = intArrayOf(65)
        // Keys jump here from 794 to 1466, and nothing in between is in the map. 1469 is the only
        // key in this group with two values, [98, 121]. The value 98 appears again in part4 and
        // part5.
        map[1466] = intArrayOf(121)
        map[1467] = intArrayOf(121)
        map[1468] = intArrayOf(121)
        map[1469] = intArrayOf(98, 121)
        map[1481] = intArrayOf(31)
        map[1482] = intArrayOf(31)
        map[1483] = intArrayOf(31)
        map[1484] = intArrayOf(31)
        map[1485] = intArrayOf(31)
        map[1486] = intArrayOf(31)
        map[1487] = intArrayOf(31)
        map[1488] = intArrayOf(31)
        map[1489] = intArrayOf(31)
        map[1490] = intArrayOf(31)
        map[1491] = intArrayOf(31)
        map[1492] = intArrayOf(31)
        map[1493] = intArrayOf(31)
        map[1494] = intArrayOf(31)
        map[1496] = intArrayOf(31)
        map[1497] = intArrayOf(31)
        map[1498] = intArrayOf(31)
        map[1499] = intArrayOf(31)
        map[1500] = intArrayOf(31)
        map[1501] = intArrayOf(31)
        map[1502] = intArrayOf(31)
        map[1503] = intArrayOf(58)
        map[1504] = intArrayOf(58)
        // 1505 is skipped. 1506 carries 128 as well as 58, and 128 is also the sole value of keys
        // 415 to 423 and 430 in part0. The same value can therefore be reached from keys that lie
        // far apart.
        map[1506] = intArrayOf(58, 128)
        map[1507] = intArrayOf(58)
        map[1508] = intArrayOf(58)
        map[1509] = intArrayOf(58)
        map[1510] = intArrayOf(58)
        // Each of the ten consecutive keys 1525 to 1534 gets a two-value array [59, 119]. Every
        // intArrayOf call builds a new array, so these entries do not share one object even though
        // their contents match. Writing into the array returned for 1525 would leave 1526
        // unchanged.
        map[1525] = intArrayOf(59, 119)
        map[1526] = intArrayOf(59, 119)
        map[1527] = intArrayOf(59, 119)
        map[1528] = intArrayOf(59, 119)
        map[1529] = intArrayOf(59, 119)
        map[1530] = intArrayOf(59, 119)
        map[1531] = intArrayOf(59, 119)
        map[1532] = intArrayOf(59, 119)
        map[1533] = intArrayOf(59, 119)
        map[1534] = intArrayOf(59, 119)
        map[1535] = intArrayOf(66)
        map[1536] = intArrayOf(66)
        map[1537] = intArrayOf(66)
        map[1538] = intArrayOf(66)
        map[1542] = intArrayOf(66)
        map[1543] = intArrayOf(66)
        map[1544] = intArrayOf(66)
        map[1545] = intArrayOf(66)
        map[1546] = intArrayOf(66)
        map[1547] = intArrayOf(66)
        map[1548] = intArrayOf(66)
        map[1549] = intArrayOf(132)
        map[1552] = intArrayOf(138)
        map[1573] = intArrayOf(138)
        map[1577] = intArrayOf(38)
        map[1579] = intArrayOf(38)
        map[1581] = intArrayOf(38)
        map[1582] = intArrayOf(38)
        map[1583] = intArrayOf(38)
        map[1584] = intArrayOf(38)
        map[1585] = intArrayOf(38)
        map[1586] = intArrayOf(38)
        map[1588] = intArrayOf(38)
        // The run of 28 covers every key from 1796 through 1821 with no gap, and it continues into
        // part2 with key 1822. The block boundary falls inside this run.
        map[1796] = intArrayOf(28)
        map[1797] = intArrayOf(28)
        map[1798] = intArrayOf(28)
        map[1799] = intArrayOf(28)
        map[1800] = intArrayOf(28)
        map[1801] = intArrayOf(28)
        map[1802] = intArrayOf(28)
        map[1803] = intArrayOf(28)
        map[1804] = intArrayOf(28)
        map[1805] = intArrayOf(28)
        map[1806] = intArrayOf(28)
        map[1807] = intArrayOf(28)
        map[1808] = intArrayOf(28)
        map[1809] = intArrayOf(28)
        map[1810] = intArrayOf(28)
        map[1811] = intArrayOf(28)
        map[1812] = intArrayOf(28)
        map[1813] = intArrayOf(28)
        map[1814] = intArrayOf(28)
        map[1815] = intArrayOf(28)
        map[1816] = intArrayOf(28)
        map[1817] = intArrayOf(28)
        map[1818] = intArrayOf(28)
        map[1819] = intArrayOf(28)
        map[1820] = intArrayOf(28)
        map[1821] = intArrayOf(28)
    }

    /**
     * Fills [m] with entries that pair an id with a list of int values.
     */
    private fun part2(m: HashMap<Int, IntArray>) {
        // Key 1822 completes the run of 28 from part1. The split between fill methods does not
        // follow the runs of equal values, so a run may start in one method and end in the next.
        m[1822] = intArrayOf(28)
        m[1839] = intArrayOf(113)
        m[1840] = intArrayOf(113)
        m[1841] = intArrayOf(113)
        m[1842] = intArrayOf(113)
        m[1844] = intArrayOf(113)
        m[1845] = intArrayOf(113)
        m[1846] = intArrayOf(113)
        m[1847] = intArrayOf(113)
        m[1848] = intArrayOf(113)
        m[1849] = intArrayOf(113)
        m[1850] = intArrayOf(113)
        m[1851] = intArrayOf(113)
        m[1852] = intArrayOf(113)
        m[1853] = intArrayOf(113)
        m[1857] = intArrayOf(40)
        m[1858] = intArrayOf(40)
        m[2365] = intArrayOf(116)
        m[2372] = intArrayOf(16)
        m[2373] = intArrayOf(16)
        m[2374] = intArrayOf(16)
        m[2375] = intArrayOf(16)
        m[2376] = intArrayOf(16)
        m[2377] = intArrayOf(16)
        m[2378] = intArrayOf(16)
        m[2379] = intArrayOf(16)
        m[2380] = intArrayOf(16)
        m[2381] = intArrayOf(16)
        m[2382] = intArrayOf(16)
        m[2383] = intArrayOf(16)
        m[2384] = intArrayOf(16)
        m[2385] = intArrayOf(16)
        m[2386] = intArrayOf(16)
        m[2387] = intArrayOf(16)
        m[2388] = intArrayOf(16)
        m[2389] = intArrayOf(16)
        m[2390] = intArrayOf(16)
        m[2393] = intArrayOf(16)
        m[2394] = intArrayOf(16)
        m[2395] = intArrayOf(16)
        m[2396] = intArrayOf(16)
        m[2397] = intArrayOf(16)
        m[2398] = intArrayOf(16)
        m[2399] = intArrayOf(51)
        m[2400] = intArrayOf(51)
        m[2401] = intArrayOf(51)
        m[2403] = intArrayOf(125)
        m[2404] = intArrayOf(125)
        m[2405] = intArrayOf(125)
        m[2407] = intArrayOf(7)
        m[2408] = intArrayOf(7)
        // Two keys in this short run of 7 carry a second value: 2409 adds 32 and 2411 adds 15.
        // Lookups of 2407, 2408 and 2410 return only [7].
        m[2409] = intArrayOf(7, 32)
        m[2410] = intArrayOf(7)
        m[2411] = intArrayOf(7, 15)
        m[2418] = intArrayOf(64)
        m[2419] = intArrayOf(64)
        m[2421] = intArrayOf(64)
        m[2423] = intArrayOf(64)
        m[2424] = intArrayOf(64)
        m[2529] = intArrayOf(31)
        m[2882] = intArrayOf(102)
        // Key 2886 pairs 8 with 94. The value 94 appears again on its own for keys 9718 to 9726 in
        // part7, and 8 on its own for 2888, 2889 and 9715.
        m[2886] = intArrayOf(8, 94)
        m[2888] = intArrayOf(8)
        m[2889] = intArrayOf(8)
        m[2944] = intArrayOf(9)
        m[2945] = intArrayOf(9)
        m[2946] = intArrayOf(9)
        m[2947] = intArrayOf(9)
        m[2948] = intArrayOf(9)
        m[2949] = intArrayOf(9)
        m[2950] = intArrayOf(9)
        m[2951] = intArrayOf(9)
        m[2953] = intArrayOf(9)
        m[2954] = intArrayOf(9)
        m[2964] = intArrayOf(133)
        m[2966] = intArrayOf(133)
        m[2967] = intArrayOf(133)
        m[2968] = intArrayOf(133)
        m[2969] = intArrayOf(133)
        m[3102] = intArrayOf(140)
        m[3103] = intArrayOf(140)
        m[3104] = intArrayOf(140)
        m[3109] = intArrayOf(140)
        m[3110] = intArrayOf(140)
        m[3111] = intArrayOf(140)
        m[3112] = intArrayOf(140)
        m[3113] = intArrayOf(140)
        m[3114] = intArrayOf(140)
        // The value 89 is split into two runs, 3127 to 3133 and 3152 to 3169 with gaps. Keys 3135
        // to 3137 map to 85 between those runs. The value 89 is also the second value of key 431
        // in part0.
        m[3127] = intArrayOf(89)
        m[3128] = intArrayOf(89)
        m[3129] = intArrayOf(89)
        m[3130] = intArrayOf(89)
        m[3131] = intArrayOf(89)
        m[3132] = intArrayOf(89)
        m[3133] = intArrayOf(89)
        m[3135] = intArrayOf(85)
        m[3136] = intArrayOf(85)
        m[3137] = intArrayOf(85)
        m[3152] = intArrayOf(89)
        m[3153] = intArrayOf(89)
        m[3154] = intArrayOf(89)
        m[3155] = intArrayOf(89)
        m[3156] = intArrayOf(89)
        m[3161] = intArrayOf(89)
        m[3164] = intArrayOf(89)
        m[3165] = intArrayOf(89)
        m[3166] = intArrayOf(89)
        m[3167] = intArrayOf(89)
        m[3168] = intArrayOf(89)
        m[3169] = intArrayOf(89)
        m[3206] = intArrayOf(100)
        m[3207] = intArrayOf(100)
        m[3209] = intArrayOf(100)
        m[3213] = intArrayOf(100)
        m[3214] = intArrayOf(100)
        m[3215] = intArrayOf(100)
        m[3218] = intArrayOf(100)
        m[3219] = intArrayOf(100)
        // Keys 3220 and 3221 add 156 to 100. The value 156 is the same one that fills the long run
        // starting at key 6064 in part4, and also appears with 129 at keys 6065 to 6070.
        m[3220] = intArrayOf(100, 156)
        m[3221] = intArrayOf(100, 156)
        m[3222] = intArrayOf(100)
        m[3223] = intArrayOf(100)
        m[3230] = intArrayOf(100)
        // Only the first key of this run of 75 carries the extra value 79. The value 79 also has
        // its own run, keys 11151 to 11158, in part7.
        m[3261] = intArrayOf(75, 79)
        m[3262] = intArrayOf(75)
        m[3263] = intArrayOf(75)
        m[3264] = intArrayOf(75)
        m[3265] = intArrayOf(75)
        m[3266] = intArrayOf(75)
        m[3267] = intArrayOf(75)
        m[3268] = intArrayOf(75)
        m[3269] = intArrayOf(75)
        m[3270] = intArrayOf(75)
        m[3395] = intArrayOf(10)
        // The value 50 runs from key 3688 to key 3745 across part2 and part3. Keys 3689 to 3691,
        // 3695 and 3715 to 3717 are skipped. The value shows up once more, at key 9947 in part7.
        m[3688] = intArrayOf(50)
        m[3692] = intArrayOf(50)
        m[3693] = intArrayOf(50)
        m[3694] = intArrayOf(50)
        m[3696] = intArrayOf(50)
        m[3697] = intArrayOf(50)
        m[3698] = intArrayOf(50)
        m[3699] = intArrayOf(50)
        m[3700] = intArrayOf(50)
        m[3701] = intArrayOf(50)
        m[3702] = intArrayOf(50)
        m[3703] = intArrayOf(50)
        m[3704] = intArrayOf(50)
        m[3705] = intArrayOf(50)
        m[3706] = intArrayOf(50)
        m[3707] = intArrayOf(50)
    }

    /**
     * Fills the given map with cleanup rule values.
     */
    private fun part3(m: HashMap<Int, IntArray>) {
        // Continues the value 50 from part2, with no gap at the block boundary: 3707 and 3708 both
        // map to [50].
        m[3708] = intArrayOf(50)
        m[3709] = intArrayOf(50)
        m[3710] = intArrayOf(50)
        m[3711] = intArrayOf(50)
        m[3712] = intArrayOf(50)
        m[3713] = intArrayOf(50)
        m[3714] = intArrayOf(50)
        m[3718] = intArrayOf(50)
        m[3719] = intArrayOf(50)
        m[3720] = intArrayOf(50)
        m[3721] = intArrayOf(50)
        m[3722] = intArrayOf(50)
        m[3723] = intArrayOf(50)
        m[3724] = intArrayOf(50)
        m[3725] = intArrayOf(50)
        m[3726] = intArrayOf(50)
        m[3727] = intArrayOf(50)
        m[3728] = intArrayOf(50)
        m[3729] = intArrayOf(50)
        m[3730] = intArrayOf(50)
        m[3731] = intArrayOf(50)
        m[3732] = intArrayOf(50)
        m[3733] = intArrayOf(50)
        m[3734] = intArrayOf(50)
        m[3735] = intArrayOf(50)
        m[3736] = intArrayOf(50)
        m[3737] = intArrayOf(50)
        m[3738] = intArrayOf(50)
        m[3739] = intArrayOf(50)
        m[3740] = intArrayOf(50)
        m[3741] = intArrayOf(50)
        m[3742] = intArrayOf(50)
        m[3743] = intArrayOf(50)
        m[3744] = intArrayOf(50)
        m[3745] = intArrayOf(50)
        // Keys 3845 to 3849 form a short, unbroken run of 105. The next key jumps to 3894, so
        // every id between 3850 and 3893 returns null.
        m[3845] = intArrayOf(105)
        m[3846] = intArrayOf(105)
        m[3847] = intArrayOf(105)
        m[3848] = intArrayOf(105)
        m[3849] = intArrayOf(105)
        m[3894] = intArrayOf(157)
        m[3895] = intArrayOf(157)
        m[3896] = intArrayOf(157)
        m[3897] = intArrayOf(157)
        m[3898] = intArrayOf(157)
        m[3899] = intArrayOf(157)
        // Key 4003 is skipped, and the value 130 resumes at key 4033 after a gap of 25 ids. A
        // lookup anywhere inside that gap returns null.
        m[4002] = intArrayOf(130)
        m[4004] = intArrayOf(130)
        m[4005] = intArrayOf(130)
        m[4006] = intArrayOf(130)
        m[4007] = intArrayOf(130)
        m[4008] = intArrayOf(130)
        m[4033] = intArrayOf(130)
        m[4075] = intArrayOf(120)
        m[4078] = intArrayOf(120)
        m[4082] = intArrayOf(120)
        // Here 90 is a stored value for keys 4083 to 4086, while the key 90 in part0 maps to
        // [147]. quests does one lookup and never feeds a value back in as a key, so keys and
        // values are separate as far as this code goes.
        m[4083] = intArrayOf(90)
        m[4084] = intArrayOf(90)
        m[4085] = intArrayOf(90)
        m[4086] = intArrayOf(90)
        m[4183] = intArrayOf(92)
        m[4184] = intArrayOf(92)
        m[4185] = intArrayOf(92)
        m[4186] = intArrayOf(92)
        m[4187] = intArrayOf(92)
        m[4188] = intArrayOf(92)
        m[4189] = intArrayOf(92)
        m[4190] = intArrayOf(92)
        m[4191] = intArrayOf(92)
        m[4192] = intArrayOf(92)
        m[4193] = intArrayOf(92)
        m[4194] = intArrayOf(92)
        m[4195] = intArrayOf(92)
        m[4196] = intArrayOf(92)
        m[4197] = intArrayOf(92)
        m[4198] = intArrayOf(92)
        m[4199] = intArrayOf(92)
        m[4200] = intArrayOf(92)
        m[4201] = intArrayOf(92)
        m[4203] = intArrayOf(92)
        m[4204] = intArrayOf(92)
        m[4205] = intArrayOf(110)
        m[4206] = intArrayOf(110)
        m[4209] = intArrayOf(110)
        m[4236] = intArrayOf(82)
        m[4239] = intArrayOf(82)
        m[4240] = intArrayOf(82)
        m[4242] = intArrayOf(82)
        m[4243] = intArrayOf(82)
        m[4244] = intArrayOf(82)
        m[4245] = intArrayOf(82)
        m[4246] = intArrayOf(82)
        m[4247] = intArrayOf(82)
        m[4248] = intArrayOf(82)
        m[4249] = intArrayOf(82)
        m[4253] = intArrayOf(82)
        m[4254] = intArrayOf(82)
        m[4272] = intArrayOf(82)
        m[4273] = intArrayOf(82)
        m[4274] = intArrayOf(82)
        m[4275] = intArrayOf(82)
        m[4276] = intArrayOf(82)
        m[4277] = intArrayOf(82)
        m[4283] = intArrayOf(82)
        m[4284] = intArrayOf(82)
        m[4285] = intArrayOf(82)
        m[4415] = intArrayOf(146)
        m[4416] = intArrayOf(146)
        m[4425] = intArrayOf(146)
        m[4426] = intArrayOf(146)
        m[4427] = intArrayOf(146)
        // Only key 4428 adds 61 before 146. The value 61 also forms its own run at keys 11678 to
        // 11682 in part8, written there as the hexadecimal literal 0x3d.
        m[4428] = intArrayOf(61, 146)
        m[4429] = intArrayOf(146)
        m[4430] = intArrayOf(146)
        m[4431] = intArrayOf(146)
        m[4432] = intArrayOf(146)
        m[4433] = intArrayOf(146)
        m[4434] = intArrayOf(146)
        m[4435] = intArrayOf(146)
        m[4442] = intArrayOf(146)
        m[4443] = intArrayOf(146)
        m[4444] = intArrayOf(146)
        m[4445] = intArrayOf(146)
        // From 4464 the keys step by two up to 4482, so the odd keys 4465 to 4481 are absent. A
        // lookup of 4465 returns null, while 4466 returns [146].
        m[4464] = intArrayOf(146)
        m[4466] = intArrayOf(146)
        m[4468] = intArrayOf(146)
        m[4470] = intArrayOf(146)
        m[4472] = intArrayOf(146)
        m[4474] = intArrayOf(146)
        m[4476] = intArrayOf(146)
        m[4478] = intArrayOf(146)
        m[4480] = intArrayOf(146)
        m[4482] = intArrayOf(146)
        // The run of 151 leaves out keys 4491, 4493 and 4497 to 4499. The run ends at 4501, and
        // the next key, 4568, starts the value 57.
        m[4484] = intArrayOf(151)
        m[4485] = intArrayOf(151)
        m[4486] = intArrayOf(151)
        m[4487] = intArrayOf(151)
        m[4488] = intArrayOf(151)
        m[4489] = intArrayOf(151)
        m[4490] = intArrayOf(151)
        m[4492] = intArrayOf(151)
        m[4494] = intArrayOf(151)
        m[4495] = intArrayOf(151)
        m[4496] = intArrayOf(151)
        m[4500] = intArrayOf(151)
        m[4501] = intArrayOf(151)
        m[4568] = intArrayOf(57)
        m[4569] = intArrayOf(57)
        m[4570] = intArrayOf(57)
        m[4572] = intArrayOf(57)
    }

    /**
     * Like the other blocks, this only adds keys to the map it is given. The trailing semicolons
     * are optional in Kotlin and change nothing.
     */
    private fun part4(m: HashMap<Int, IntArray>) {
        // Item id -> category ids for this id range.
        m[4573] = intArrayOf(57);
        m[4574] = intArrayOf(57);
        m[4575] = intArrayOf(57);
        m[4576] = intArrayOf(57);
        m[4577] = intArrayOf(57);
        m[4578] = intArrayOf(57);
        m[4579] = intArrayOf(57);
        m[4589] = intArrayOf(136);
        m[4590] = intArrayOf(136);
        m[4591] = intArrayOf(136);
        // Keys 4593, 4601 and 4602 carry three values each, and 4605 and 4610 carry two. Every
        // multi-value array in the table lists its values in ascending order, for example [22, 98,
        // 136], although no shown code relies on that order.
        m[4593] = intArrayOf(98, 103, 136);
        m[4597] = intArrayOf(136);
        m[4598] = intArrayOf(136);
        m[4601] = intArrayOf(22, 98, 136);
        m[4602] = intArrayOf(22, 98, 136);
        m[4603] = intArrayOf(136);
        m[4604] = intArrayOf(136);
        m[4605] = intArrayOf(67, 136);
        m[4606] = intArrayOf(136);
        m[4607] = intArrayOf(136);
        m[4610] = intArrayOf(22, 136);
        m[4611] = intArrayOf(136);
        m[4615] = intArrayOf(3);
        m[4616] = intArrayOf(3);
        m[4617] = intArrayOf(3);
        m[4618] = intArrayOf(3);
        // Keys 4619 and 4620 add 71 to 3. The value 71 also fills keys 6747 to 6752 on its own in
        // part5, with 6751 skipped.
        m[4619] = intArrayOf(3, 71);
        m[4620] = intArrayOf(3, 71);
        m[4621] = intArrayOf(3);
        m[4622] = intArrayOf(3);
        m[4623] = intArrayOf(3);
        m[4624] = intArrayOf(3);
        m[4654] = intArrayOf(135);
        m[4655] = intArrayOf(135);
        m[4656] = intArrayOf(135);
        m[4658] = intArrayOf(135);
        m[4659] = intArrayOf(135);
        m[4660] = intArrayOf(135);
        m[4661] = intArrayOf(135);
        m[4662] = intArrayOf(135);
        m[4663] = intArrayOf(135);
        m[4664] = intArrayOf(135);
        m[4665] = intArrayOf(135);
        m[4666] = intArrayOf(135);
        m[4667] = intArrayOf(135);
        m[4668] = intArrayOf(135);
        m[4670] = intArrayOf(135);
        m[4671] = intArrayOf(135);
        m[4672] = intArrayOf(135);
        m[4673] = intArrayOf(135);
        m[4674] = intArrayOf(135);
        // Key 4677, the first key of the 141 run, carries two extra values. The value 45 recurs
        // for keys 6545 and 6546, and 67 for keys 6766 to 6772, both in part5.
        m[4677] = intArrayOf(45, 67, 141);
        m[4678] = intArrayOf(141);
        m[4679] = intArrayOf(141);
        m[4680] = intArrayOf(141);
        m[4681] = intArrayOf(141);
        m[4682] = intArrayOf(141);
        m[4683] = intArrayOf(141);
        m[4684] = intArrayOf(141);
        m[4686] = intArrayOf(141);
        m[4687] = intArrayOf(141);
        m[4689] = intArrayOf(141);
        m[4691] = intArrayOf(141);
        m[4692] = intArrayOf(141);
        m[4693] = intArrayOf(141);
        m[4808] = intArrayOf(104);
        m[4809] = intArrayOf(104);
        m[4810] = intArrayOf(104);
        m[4811] = intArrayOf(104);
        m[4814] = intArrayOf(104);
        m[4815] = intArrayOf(104);
        m[4816] = intArrayOf(104);
        m[4817] = intArrayOf(104);
        m[4818] = intArrayOf(104);
        m[4829] = intArrayOf(104);
        m[4836] = intArrayOf(104);
        m[4837] = intArrayOf(104);
        m[4838] = intArrayOf(104);
        m[4839] = intArrayOf(104);
        // Keys 5008 to 5012 map to 37 without a gap. The next key jumps to 5056, which starts a
        // separate unbroken run of 134 ending at 5067.
        m[5008] = intArrayOf(37);
        m[5009] = intArrayOf(37);
        m[5010] = intArrayOf(37);
        m[5011] = intArrayOf(37);
        m[5012] = intArrayOf(37);
        m[5056] = intArrayOf(134);
        m[5057] = intArrayOf(134);
        m[5058] = intArrayOf(134);
        m[5059] = intArrayOf(134);
        m[5060] = intArrayOf(134);
        m[5061] = intArrayOf(134);
        m[5062] = intArrayOf(134);
        m[5063] = intArrayOf(134);
        m[5064] = intArrayOf(134);
        m[5065] = intArrayOf(134);
        m[5066] = intArrayOf(134);
        m[5067] = intArrayOf(134);
        // The run of 62 covers 5577 to 5609 and skips only 5606. After it, keys jump to 6064, so
        // every id between 5610 and 6063 returns null.
        m[5577] = intArrayOf(62);
        m[5578] = intArrayOf(62);
        m[5579] = intArrayOf(62);
        m[5580] = intArrayOf(62);
        m[5581] = intArrayOf(62);
        m[5582] = intArrayOf(62);
        m[5583] = intArrayOf(62);
        m[5584] = intArrayOf(62);
        m[5585] = intArrayOf(62);
        m[5586] = intArrayOf(62);
        m[5587] = intArrayOf(62);
        m[5588] = intArrayOf(62);
        m[5589] = intArrayOf(62);
        m[5590] = intArrayOf(62);
        m[5591] = intArrayOf(62);
        m[5592] = intArrayOf(62);
        m[5593] = intArrayOf(62);
        m[5594] = intArrayOf(62);
        m[5595] = intArrayOf(62);
        m[5596] = intArrayOf(62);
        m[5597] = intArrayOf(62);
        m[5598] = intArrayOf(62);
        m[5599] = intArrayOf(62);
        m[5600] = intArrayOf(62);
        m[5601] = intArrayOf(62);
        m[5602] = intArrayOf(62);
        m[5603] = intArrayOf(62);
        m[5604] = intArrayOf(62);
        m[5605] = intArrayOf(62);
        m[5607] = intArrayOf(62);
        m[5608] = intArrayOf(62);
        m[5609] = intArrayOf(62);
        // Key 6064 holds 156 alone, and keys 6065 to 6070 hold [129, 156]. From 6071 the run
        // returns to 156 alone, skipping 6074, 6076, 6078, 6080 and 6084. quests(6066) therefore
        // returns two values, while quests(6071) returns one.
        m[6064] = intArrayOf(156);
        m[6065] = intArrayOf(129, 156);
        m[6066] = intArrayOf(129, 156);
        m[6067] = intArrayOf(129, 156);
        m[6068] = intArrayOf(129, 156);
        m[6069] = intArrayOf(129, 156);
        m[6070] = intArrayOf(129, 156);
        m[6071] = intArrayOf(156);
        m[6072] = intArrayOf(156);
        m[6073] = intArrayOf(156);
        m[6075] = intArrayOf(156);
        m[6077] = intArrayOf(156);
        m[6079] = intArrayOf(156);
        m[6081] = intArrayOf(156);
        m[6082] = intArrayOf(156);
        m[6083] = intArrayOf(156);
        m[6085] = intArrayOf(156);
        m[6086] = intArrayOf(156);
        m[6087] = intArrayOf(156);
        m[6088] = intArrayOf(156);
        m[6089] = intArrayOf(156);
        m[6090] = intArrayOf(156);
    }

    /**
     * Holds a table of rules as a map from an Int key to an IntArray. The arrays here are built once
     * per call and stored directly, so all later readers share these instances.
     */
    // Fills the map from integer keys to small int arrays, one entry per key.
    private fun part5(m: HashMap<Int, IntArray>) {
        // The run of 156 carries on from part4 without a break up to key 6098. After that, key
        // 6104 holds only 129.
        m[6091] = intArrayOf(156)
        m[6092] = intArrayOf(156)
        m[6093] = intArrayOf(156)
        m[6094] = intArrayOf(156)
        m[6095] = intArrayOf(156)
        m[6096] = intArrayOf(156)
        m[6097] = intArrayOf(156)
        m[6098] = intArrayOf(156)
        m[6104] = intArrayOf(129)
        m[6119] = intArrayOf(98)
        m[6120] = intArrayOf(98)
        m[6121] = intArrayOf(98)
        m[6122] = intArrayOf(98)
        m[6123] = intArrayOf(98)
        m[6453] = intArrayOf(118)
        m[6454] = intArrayOf(118)
        m[6455] = intArrayOf(118)
        m[6456] = intArrayOf(118)
        m[6457] = intArrayOf(118)
        m[6458] = intArrayOf(118)
        m[6459] = intArrayOf(118)
        m[6460] = intArrayOf(118)
        m[6461] = intArrayOf(118)
        m[6462] = intArrayOf(118)
        m[6463] = intArrayOf(118)
        m[6464] = intArrayOf(118)
        m[6466] = intArrayOf(118)
        m[6467] = intArrayOf(118)
        m[6468] = intArrayOf(118)
        m[6469] = intArrayOf(118)
        m[6545] = intArrayOf(45)
        m[6546] = intArrayOf(45)
        // Key 6635 pairs 12 with 103, while its neighbour 6636 holds only 103. The value 12 recurs
        // as the long run 9680 to 9699 in part7, and with 103 again at keys 19640 and 19641 in
        // part11.
        m[6635] = intArrayOf(12, 103)
        m[6636] = intArrayOf(103)
        m[6638] = intArrayOf(129)
        m[6640] = intArrayOf(129)
        m[6641] = intArrayOf(129)
        m[6642] = intArrayOf(129)
        m[6643] = intArrayOf(129)
        m[6644] = intArrayOf(129)
        m[6646] = intArrayOf(129)
        m[6647] = intArrayOf(129)
        m[6648] = intArrayOf(129)
        m[6649] = intArrayOf(129)
        m[6650] = intArrayOf(129)
        m[6651] = intArrayOf(129)
        m[6652] = intArrayOf(129)
        // Key 6653 ends the run of 129 and adds 167. The value 167 recurs on its own for keys
        // 15341 to 15344 in part10.
        m[6653] = intArrayOf(129, 167)
        m[6710] = intArrayOf(101)
        m[6711] = intArrayOf(101)
        m[6712] = intArrayOf(101)
        m[6713] = intArrayOf(101)
        m[6714] = intArrayOf(101)
        m[6715] = intArrayOf(101)
        m[6717] = intArrayOf(101)
        m[6718] = intArrayOf(101)
        m[6719] = intArrayOf(101)
        m[6721] = intArrayOf(101)
        m[6747] = intArrayOf(71)
        m[6748] = intArrayOf(71)
        m[6749] = intArrayOf(71)
        m[6750] = intArrayOf(71)
        m[6752] = intArrayOf(71)
        m[6754] = intArrayOf(124)
        m[6755] = intArrayOf(124)
        m[6756] = intArrayOf(124)
        m[6757] = intArrayOf(124)
        m[6758] = intArrayOf(124)
        m[6759] = intArrayOf(124)
        m[6766] = intArrayOf(67)
        m[6767] = intArrayOf(67)
        m[6768] = intArrayOf(67)
        m[6769] = intArrayOf(67)
        m[6770] = intArrayOf(67)
        m[6771] = intArrayOf(67)
        m[6772] = intArrayOf(67)
        m[6785] = intArrayOf(46)
        m[6786] = intArrayOf(46)
        m[6787] = intArrayOf(46)
        m[6788] = intArrayOf(46)
        m[6789] = intArrayOf(46)
        m[6791] = intArrayOf(46)
        m[6792] = intArrayOf(46)
        m[6793] = intArrayOf(46)
        m[6817] = intArrayOf(123)
        m[6818] = intArrayOf(123)
        m[6819] = intArrayOf(123)
        m[6820] = intArrayOf(123)
        m[6821] = intArrayOf(123)
        m[6985] = intArrayOf(97)
        m[6986] = intArrayOf(97)
        m[6987] = intArrayOf(97)
        m[6988] = intArrayOf(97)
        m[6989] = intArrayOf(97)
        m[6990] = intArrayOf(97)
        m[6991] = intArrayOf(97)
        m[6992] = intArrayOf(97)
        m[6993] = intArrayOf(97)
        m[6994] = intArrayOf(97)
        m[6995] = intArrayOf(97)
        m[6996] = intArrayOf(97)
        m[6997] = intArrayOf(97)
        m[6998] = intArrayOf(97)
        m[6999] = intArrayOf(97)
        m[7000] = intArrayOf(97)
        m[7001] = intArrayOf(97)
        m[7002] = intArrayOf(97)
        // Here the stored value is 0, an ordinary entry. quests(7108) returns a one-element array
        // holding 0, not null. To tell a listed key from an unlisted one, callers must test for
        // null, not for a zero value.
        m[7108] = intArrayOf(0)
        m[7109] = intArrayOf(0)
        m[7118] = intArrayOf(0)
        m[7119] = intArrayOf(0)
        m[7120] = intArrayOf(0)
        m[7121] = intArrayOf(0)
        m[7143] = intArrayOf(0)
        m[7145] = intArrayOf(0)
        m[7146] = intArrayOf(0)
        m[7148] = intArrayOf(0)
        m[7149] = intArrayOf(0)
        m[7150] = intArrayOf(0)
        m[7408] = intArrayOf(73)
        m[7410] = intArrayOf(73)
        m[7411] = intArrayOf(73)
        // Keys mapped to 163 skip 7465, 7467 and 7469, then run without a gap from 7470 to 7478. A
        // lookup of 7465 returns null.
        m[7463] = intArrayOf(163)
        m[7464] = intArrayOf(163)
        m[7466] = intArrayOf(163)
        m[7468] = intArrayOf(163)
        m[7470] = intArrayOf(163)
        m[7471] = intArrayOf(163)
        m[7472] = intArrayOf(163)
        m[7473] = intArrayOf(163)
        m[7474] = intArrayOf(163)
        m[7475] = intArrayOf(163)
        m[7476] = intArrayOf(163)
        m[7477] = intArrayOf(163)
        m[7478] = intArrayOf(163)
        // Key 7497 holds 30 and key 7508 holds 161, each as the only key for its value in this
        // block. After them come short runs of 165 (7511 to 7514) and 164, which continue into
        // part6.
        m[7497] = intArrayOf(30)
        m[7508] = intArrayOf(161)
        m[7511] = intArrayOf(165)
        m[7512] = intArrayOf(165)
        m[7513] = intArrayOf(165)
        m[7514] = intArrayOf(165)
        m[7515] = intArrayOf(164)
        m[7516] = intArrayOf(164)
        m[7517] = intArrayOf(164)
        m[7519] = intArrayOf(164)
        m[7520] = intArrayOf(164)
        m[7527] = intArrayOf(164)
        m[7528] = intArrayOf(164)
        m[7529] = intArrayOf(164)
        m[7530] = intArrayOf(164)
    }

    // Fills a map with item ids and their associated values.
  private fun part6(out: HashMap<Int, IntArray>) {
    // The parameter is called out here, but it is the same RULES map that init passes to every
    // block. The value 164 carries over from part5 through key 7532.
    out.put(7531, intArrayOf(164))
    out.put(7532, intArrayOf(164))
    out.put(7542, intArrayOf(166))
    out.put(7543, intArrayOf(166))
    out.put(7544, intArrayOf(166))
    out.put(7545, intArrayOf(166))
    out.put(7546, intArrayOf(166))
    out.put(7564, intArrayOf(159))
    out.put(7565, intArrayOf(159))
    out.put(7572, intArrayOf(162))
    out.put(7573, intArrayOf(162))
    out.put(7574, intArrayOf(162))
    out.put(7575, intArrayOf(162))
    out.put(7576, intArrayOf(162))
    out.put(7577, intArrayOf(162))
    out.put(7578, intArrayOf(162))
    out.put(7579, intArrayOf(162))
    out.put(7580, intArrayOf(162))
    out.put(7620, intArrayOf(21))
    out.put(7622, intArrayOf(21))
    out.put(7624, intArrayOf(21))
    out.put(7626, intArrayOf(21))
    out.put(7628, intArrayOf(21))
    out.put(7629, intArrayOf(21))
    out.put(7630, intArrayOf(21))
    out.put(7632, intArrayOf(21))
    out.put(7633, intArrayOf(21))
    out.put(7634, intArrayOf(21))
    out.put(7635, intArrayOf(21))
    out.put(7636, intArrayOf(21))
    out.put(7637, intArrayOf(21))
    out.put(7638, intArrayOf(21))
    out.put(7806, intArrayOf(36))
    out.put(7807, intArrayOf(36))
    out.put(7808, intArrayOf(36))
    out.put(7809, intArrayOf(36))
    out.put(7812, intArrayOf(68))
    out.put(7813, intArrayOf(68))
    out.put(7814, intArrayOf(68))
    out.put(7815, intArrayOf(68))
    out.put(7816, intArrayOf(68))
    out.put(7817, intArrayOf(68))
    out.put(7818, intArrayOf(68))
    out.put(7819, intArrayOf(68))
    out.put(7820, intArrayOf(68))
    out.put(7821, intArrayOf(68))
    out.put(7822, intArrayOf(68))
    out.put(7823, intArrayOf(68))
    out.put(7824, intArrayOf(68))
    out.put(7825, intArrayOf(68))
    out.put(7826, intArrayOf(68))
    out.put(7827, intArrayOf(68))
    out.put(7828, intArrayOf(68))
    out.put(7829, intArrayOf(68))
    out.put(7941, intArrayOf(48))
    out.put(7942, intArrayOf(48))
    out.put(7943, intArrayOf(48))
    out.put(7950, intArrayOf(48))
    out.put(7951, intArrayOf(48))
    out.put(7958, intArrayOf(127))
    out.put(7959, intArrayOf(127))
    out.put(7960, intArrayOf(127))
    out.put(7961, intArrayOf(127))
    out.put(7962, intArrayOf(127))
    out.put(7963, intArrayOf(127))
    out.put(7964, intArrayOf(127))
    out.put(7965, intArrayOf(127))
    out.put(7966, intArrayOf(127))
    out.put(7967, intArrayOf(127))
    out.put(7968, intArrayOf(127))
    out.put(7969, intArrayOf(127))
    out.put(7970, intArrayOf(127))
    out.put(7971, intArrayOf(127))
    out.put(7972, intArrayOf(127))
    out.put(7973, intArrayOf(127))
    out.put(8866, intArrayOf(13))
    out.put(8867, intArrayOf(13))
    out.put(8868, intArrayOf(13))
    out.put(8869, intArrayOf(13))
    // Keys 8870 and 8887 to 8889 add 155 to 13. The value 155 also forms its own run from 11048 in
    // part7, and it appears with 69 at key 676 in part0.
    out.put(8870, intArrayOf(13, 155))
    out.put(8871, intArrayOf(13))
    out.put(8887, intArrayOf(13, 155))
    out.put(8888, intArrayOf(13, 155))
    out.put(8889, intArrayOf(13, 155))
    out.put(9016, intArrayOf(154))
    out.put(9017, intArrayOf(154))
    out.put(9018, intArrayOf(154))
    out.put(9019, intArrayOf(154))
    out.put(9020, intArrayOf(154))
    out.put(9025, intArrayOf(154))
    out.put(9064, intArrayOf(24))
    out.put(9065, intArrayOf(24))
    out.put(9066, intArrayOf(24))
    out.put(9067, intArrayOf(24))
    out.put(9076, intArrayOf(24))
    out.put(9077, intArrayOf(24))
    out.put(9078, intArrayOf(24))
    out.put(9079, intArrayOf(24))
    out.put(9080, intArrayOf(24))
    out.put(9081, intArrayOf(24))
    out.put(9082, intArrayOf(24))
    out.put(9085, intArrayOf(24))
    out.put(9086, intArrayOf(24))
    out.put(9087, intArrayOf(24))
    out.put(9088, intArrayOf(24))
    out.put(9089, intArrayOf(24))
    out.put(9090, intArrayOf(24))
    out.put(9091, intArrayOf(24))
    out.put(9092, intArrayOf(24))
    out.put(9093, intArrayOf(24))
    out.put(9094, intArrayOf(24))
    out.put(9095, intArrayOf(24))
    // Keys 9589 to 9591 map to 53, and the next key, 9592, starts a run of 143. That run skips
    // 9594, 9596, 9604 and 9625 to 9626.
    out.put(9589, intArrayOf(53))
    out.put(9590, intArrayOf(53))
    out.put(9591, intArrayOf(53))
    out.put(9592, intArrayOf(143))
    out.put(9593, intArrayOf(143))
    out.put(9595, intArrayOf(143))
    out.put(9597, intArrayOf(143))
    out.put(9598, intArrayOf(143))
    out.put(9599, intArrayOf(143))
    out.put(9600, intArrayOf(143))
    out.put(9601, intArrayOf(143))
    out.put(9602, intArrayOf(143))
    out.put(9603, intArrayOf(143))
    out.put(9605, intArrayOf(143))
    out.put(9606, intArrayOf(143))
    out.put(9607, intArrayOf(143))
    out.put(9608, intArrayOf(143))
    out.put(9609, intArrayOf(143))
    out.put(9610, intArrayOf(143))
    out.put(9611, intArrayOf(143))
    out.put(9612, intArrayOf(143))
    out.put(9613, intArrayOf(143))
    out.put(9614, intArrayOf(143))
    out.put(9615, intArrayOf(143))
    out.put(9616, intArrayOf(143))
    out.put(9617, intArrayOf(143))
    out.put(9618, intArrayOf(143))
    out.put(9619, intArrayOf(143))
    out.put(9620, intArrayOf(143))
    out.put(9621, intArrayOf(143))
    out.put(9622, intArrayOf(143))
    out.put(9623, intArrayOf(143))
    out.put(9624, intArrayOf(143))
    out.put(9627, intArrayOf(143))
    // Key 9632 pairs 26 with 47. The value 47 appears again, written as 0x2f, for keys 13148 to
    // 13151 and 13159 in part8.
    out.put(9632, intArrayOf(26, 47))
    out.put(9633, intArrayOf(26))
    out.put(9646, intArrayOf(26))
    out.put(9647, intArrayOf(26))
  }

    private fun part7(m: HashMap<Int, IntArray>) {
        // The value 26 continues from part6's keys 9632 to 9647 through key 9660, skipping 9656 to
        // 9658.
        m[9648] = intArrayOf(26)
        m[9649] = intArrayOf(26)
        m[9650] = intArrayOf(26)
        m[9651] = intArrayOf(26)
        m[9652] = intArrayOf(26)
        m[9653] = intArrayOf(26)
        m[9654] = intArrayOf(26)
        m[9655] = intArrayOf(26)
        m[9659] = intArrayOf(26)
        m[9660] = intArrayOf(26)
        m[9680] = intArrayOf(12)
        m[9681] = intArrayOf(12)
        m[9682] = intArrayOf(12)
        m[9683] = intArrayOf(12)
        m[9684] = intArrayOf(12)
        m[9685] = intArrayOf(12)
        m[9686] = intArrayOf(12)
        m[9687] = intArrayOf(12)
        m[9688] = intArrayOf(12)
        m[9689] = intArrayOf(12)
        m[9690] = intArrayOf(12)
        m[9691] = intArrayOf(12)
        m[9692] = intArrayOf(12)
        m[9693] = intArrayOf(12)
        m[9694] = intArrayOf(12)
        m[9695] = intArrayOf(12)
        m[9696] = intArrayOf(12)
        m[9697] = intArrayOf(12)
        m[9698] = intArrayOf(12)
        m[9699] = intArrayOf(12)
        // Key 9715 maps to 8 alone, the same value that key 2886 lists first in part2.
        m[9715] = intArrayOf(8)
        m[9718] = intArrayOf(94)
        m[9719] = intArrayOf(94)
        m[9720] = intArrayOf(94)
        m[9721] = intArrayOf(94)
        m[9722] = intArrayOf(94)
        m[9723] = intArrayOf(94)
        m[9724] = intArrayOf(94)
        m[9725] = intArrayOf(94)
        m[9726] = intArrayOf(94)
        // Only the odd keys 9901 and 9903 map to 22, so quests(9902) returns null.
        m[9901] = intArrayOf(22)
        m[9903] = intArrayOf(22)
        m[9932] = intArrayOf(107)
        m[9933] = intArrayOf(107)
        m[9943] = intArrayOf(107)
        m[9947] = intArrayOf(50)
        m[10173] = intArrayOf(149)
        m[10174] = intArrayOf(149)
        m[10175] = intArrayOf(149)
        m[10176] = intArrayOf(149)
        m[10177] = intArrayOf(149)
        m[10178] = intArrayOf(149)
        m[10179] = intArrayOf(149)
        m[10487] = intArrayOf(43)
        m[10488] = intArrayOf(43)
        m[10489] = intArrayOf(43)
        m[10490] = intArrayOf(43)
        m[10491] = intArrayOf(43)
        m[10492] = intArrayOf(43)
        m[10493] = intArrayOf(43)
        m[10494] = intArrayOf(43)
        m[10495] = intArrayOf(43)
        m[10496] = intArrayOf(43)
        m[10500] = intArrayOf(43)
        m[10585] = intArrayOf(158)
        m[10592] = intArrayOf(145)
        m[10593] = intArrayOf(145)
        m[10594] = intArrayOf(145)
        // Keys 10595, 10596 and 10600 add 122 before 145. The value 122 also has a long unbroken
        // run from 14819 to 14834 in part10.
        m[10595] = intArrayOf(122, 145)
        m[10596] = intArrayOf(122, 145)
        m[10597] = intArrayOf(145)
        m[10598] = intArrayOf(145)
        m[10599] = intArrayOf(145)
        m[10600] = intArrayOf(122, 145)
        m[10829] = intArrayOf(148)
        m[10830] = intArrayOf(148)
        m[10831] = intArrayOf(148)
        m[10832] = intArrayOf(148)
        m[10833] = intArrayOf(148)
        m[10834] = intArrayOf(148)
        m[10835] = intArrayOf(148)
        m[10841] = intArrayOf(148)
        m[10842] = intArrayOf(148)
        // The run of 1 skips 10862 to 10865 and 10867 to 10869.
        m[10859] = intArrayOf(1)
        m[10860] = intArrayOf(1)
        m[10861] = intArrayOf(1)
        m[10866] = intArrayOf(1)
        m[10870] = intArrayOf(1)
        m[10871] = intArrayOf(1)
        m[10872] = intArrayOf(1)
        m[10873] = intArrayOf(1)
        m[10874] = intArrayOf(1)
        m[10875] = intArrayOf(1)
        m[10876] = intArrayOf(1)
        m[10884] = intArrayOf(88)
        m[10885] = intArrayOf(88)
        m[10889] = intArrayOf(88)
        m[10893] = intArrayOf(88)
        m[10894] = intArrayOf(88)
        m[10895] = intArrayOf(88)
        m[10896] = intArrayOf(88)
        m[10897] = intArrayOf(88)
        m[10898] = intArrayOf(88)
        m[10899] = intArrayOf(88)
        m[10951] = intArrayOf(88)
        m[11001] = intArrayOf(144)
        m[11002] = intArrayOf(144)
        m[11003] = intArrayOf(144)
        m[11006] = intArrayOf(144)
        m[11007] = intArrayOf(144)
        m[11008] = intArrayOf(144)
        m[11009] = intArrayOf(144)
        m[11010] = intArrayOf(144)
        m[11011] = intArrayOf(144)
        m[11012] = intArrayOf(144)
        m[11013] = intArrayOf(144)
        // Keys mapped to 153 skip 11037 and 11038. The next run, 155, starts at 11048 and skips
        // only 11061 before ending at 11062.
        m[11031] = intArrayOf(153)
        m[11032] = intArrayOf(153)
        m[11033] = intArrayOf(153)
        m[11034] = intArrayOf(153)
        m[11035] = intArrayOf(153)
        m[11036] = intArrayOf(153)
        m[11039] = intArrayOf(153)
        m[11040] = intArrayOf(153)
        m[11041] = intArrayOf(153)
        m[11042] = intArrayOf(153)
        m[11043] = intArrayOf(153)
        m[11044] = intArrayOf(153)
        m[11045] = intArrayOf(153)
        m[11048] = intArrayOf(155)
        m[11049] = intArrayOf(155)
        m[11050] = intArrayOf(155)
        m[11051] = intArrayOf(155)
        m[11052] = intArrayOf(155)
        m[11053] = intArrayOf(155)
        m[11054] = intArrayOf(155)
        m[11055] = intArrayOf(155)
        m[11056] = intArrayOf(155)
        m[11057] = intArrayOf(155)
        m[11058] = intArrayOf(155)
        m[11059] = intArrayOf(155)
        m[11060] = intArrayOf(155)
        m[11062] = intArrayOf(155)
        // The run of 79 skips 11157 and ends this block at 11158. The next key, 11165, is in
        // part8.
        m[11151] = intArrayOf(79)
        m[11152] = intArrayOf(79)
        m[11153] = intArrayOf(79)
        m[11154] = intArrayOf(79)
        m[11155] = intArrayOf(79)
        m[11156] = intArrayOf(79)
        m[11158] = intArrayOf(79)
    }

    /**
     * Fills the map from item ids to single-entry int arrays, one entry per id.
     */
    private fun part8(m: HashMap<Int, IntArray>) {
        // Values in this block are written as hexadecimal literals, which produce the same Int
        // values as decimal ones. For example, 0x3f is 63, 0x20 is 32, 0x19 is 25 and 0x4 is 4. So
        // key 13325 here and key 13326 in part9 share the value 4, even though one is written 0x4
        // and the other 4.
        m[11165] = intArrayOf(0x3f)
        m[11167] = intArrayOf(0x3f)
        m[11173] = intArrayOf(0x3f)
        m[11174] = intArrayOf(0x3f)
        // 0x20 is 32, the same value that key 2409 lists second in part2. Here it stands alone,
        // with 11200, 11201 and 11205 to 11209 skipped.
        m[11196] = intArrayOf(0x20)
        m[11197] = intArrayOf(0x20)
        m[11198] = intArrayOf(0x20)
        m[11199] = intArrayOf(0x20)
        m[11202] = intArrayOf(0x20)
        m[11203] = intArrayOf(0x20)
        m[11204] = intArrayOf(0x20)
        m[11210] = intArrayOf(0x20)
        m[11211] = intArrayOf(0x20)
        m[11678] = intArrayOf(0x3d)
        m[11680] = intArrayOf(0x3d)
        m[11681] = intArrayOf(0x3d)
        m[11682] = intArrayOf(0x3d)
        m[11747] = intArrayOf(0x5)
        m[11748] = intArrayOf(0x5)
        m[11750] = intArrayOf(0x5)
        m[11763] = intArrayOf(0x31)
        m[11775] = intArrayOf(0x31)
        m[11776] = intArrayOf(0x31)
        m[11777] = intArrayOf(0x31)
        m[11778] = intArrayOf(0x31)
        m[11795] = intArrayOf(0x5b)
        m[11796] = intArrayOf(0x5b)
        m[11797] = intArrayOf(0x5b)
        m[11798] = intArrayOf(0x5b)
        m[11799] = intArrayOf(0x5b)
        m[11800] = intArrayOf(0x5b)
        m[11802] = intArrayOf(0x5b)
        m[11803] = intArrayOf(0x5b)
        m[11804] = intArrayOf(0x5b)
        m[11805] = intArrayOf(0x5b)
        m[11806] = intArrayOf(0x5b)
        m[11807] = intArrayOf(0x5b)
        m[11808] = intArrayOf(0x5b)
        // The run of 0x19 covers every key from 11969 through 12006 with no gap, 38 entries
        // holding the value 25.
        m[11969] = intArrayOf(0x19)
        m[11970] = intArrayOf(0x19)
        m[11971] = intArrayOf(0x19)
        m[11972] = intArrayOf(0x19)
        m[11973] = intArrayOf(0x19)
        m[11974] = intArrayOf(0x19)
        m[11975] = intArrayOf(0x19)
        m[11976] = intArrayOf(0x19)
        m[11977] = intArrayOf(0x19)
        m[11978] = intArrayOf(0x19)
        m[11979] = intArrayOf(0x19)
        m[11980] = intArrayOf(0x19)
        m[11981] = intArrayOf(0x19)
        m[11982] = intArrayOf(0x19)
        m[11983] = intArrayOf(0x19)
        m[11984] = intArrayOf(0x19)
        m[11985] = intArrayOf(0x19)
        m[11986] = intArrayOf(0x19)
        m[11987] = intArrayOf(0x19)
        m[11988] = intArrayOf(0x19)
        m[11989] = intArrayOf(0x19)
        m[11990] = intArrayOf(0x19)
        m[11991] = intArrayOf(0x19)
        m[11992] = intArrayOf(0x19)
        m[11993] = intArrayOf(0x19)
        m[11994] = intArrayOf(0x19)
        m[11995] = intArrayOf(0x19)
        m[11996] = intArrayOf(0x19)
        m[11997] = intArrayOf(0x19)
        m[11998] = intArrayOf(0x19)
        m[11999] = intArrayOf(0x19)
        m[12000] = intArrayOf(0x19)
        m[12001] = intArrayOf(0x19)
        m[12002] = intArrayOf(0x19)
        m[12003] = intArrayOf(0x19)
        m[12004] = intArrayOf(0x19)
        m[12005] = intArrayOf(0x19)
        m[12006] = intArrayOf(0x19)
        // 0x29 is 41. Keys 12559 to 12577 are skipped, so this short run is 12558 followed by
        // 12578 to 12580.
        m[12558] = intArrayOf(0x29)
        m[12578] = intArrayOf(0x29)
        m[12579] = intArrayOf(0x29)
        m[12580] = intArrayOf(0x29)
        m[12593] = intArrayOf(0x17)
        m[12594] = intArrayOf(0x17)
        m[12595] = intArrayOf(0x17)
        m[12596] = intArrayOf(0x17)
        m[12597] = intArrayOf(0x17)
        m[12598] = intArrayOf(0x17)
        m[12599] = intArrayOf(0x17)
        m[12600] = intArrayOf(0x17)
        m[12601] = intArrayOf(0x17)
        m[12602] = intArrayOf(0x17)
        m[12603] = intArrayOf(0x17)
        m[12604] = intArrayOf(0x17)
        m[12605] = intArrayOf(0x17)
        m[12606] = intArrayOf(0x17)
        m[12630] = intArrayOf(0x60)
        m[12631] = intArrayOf(0x60)
        m[12632] = intArrayOf(0x60)
        m[12633] = intArrayOf(0x60)
        m[13148] = intArrayOf(0x2f)
        m[13149] = intArrayOf(0x2f)
        m[13150] = intArrayOf(0x2f)
        m[13151] = intArrayOf(0x2f)
        m[13159] = intArrayOf(0x2f)
        m[13228] = intArrayOf(0x6d)
        m[13229] = intArrayOf(0x6d)
        m[13230] = intArrayOf(0x6d)
        m[13231] = intArrayOf(0x6d)
        m[13232] = intArrayOf(0x6d)
        m[13233] = intArrayOf(0x6d)
        m[13234] = intArrayOf(0x6d)
        // 0x8b is 139. Keys 13239 to 13242 are skipped between the first key of this run and the
        // rest.
        m[13238] = intArrayOf(0x8b)
        m[13243] = intArrayOf(0x8b)
        m[13244] = intArrayOf(0x8b)
        m[13245] = intArrayOf(0x8b)
        m[13246] = intArrayOf(0x8b)
        m[13259] = intArrayOf(0x50)
        m[13260] = intArrayOf(0x50)
        // 0x4 is 4. This run of 4 goes from 13292 up to the end of the block, skipping only 13306,
        // and it continues in part9 with the decimal literal 4.
        m[13292] = intArrayOf(0x4)
        m[13293] = intArrayOf(0x4)
        m[13294] = intArrayOf(0x4)
        m[13295] = intArrayOf(0x4)
        m[13296] = intArrayOf(0x4)
        m[13297] = intArrayOf(0x4)
        m[13298] = intArrayOf(0x4)
        m[13299] = intArrayOf(0x4)
        m[13300] = intArrayOf(0x4)
        m[13301] = intArrayOf(0x4)
        m[13302] = intArrayOf(0x4)
        m[13303] = intArrayOf(0x4)
        m[13304] = intArrayOf(0x4)
        m[13305] = intArrayOf(0x4)
        m[13307] = intArrayOf(0x4)
        m[13308] = intArrayOf(0x4)
        m[13309] = intArrayOf(0x4)
        m[13310] = intArrayOf(0x4)
        m[13311] = intArrayOf(0x4)
        m[13312] = intArrayOf(0x4)
        m[13313] = intArrayOf(0x4)
        m[13314] = intArrayOf(0x4)
        m[13315] = intArrayOf(0x4)
        m[13316] = intArrayOf(0x4)
        m[13317] = intArrayOf(0x4)
        m[13318] = intArrayOf(0x4)
        m[13319] = intArrayOf(0x4)
        m[13320] = intArrayOf(0x4)
        m[13321] = intArrayOf(0x4)
        m[13322] = intArrayOf(0x4)
        m[13323] = intArrayOf(0x4)
        m[13324] = intArrayOf(0x4)
        m[13325] = intArrayOf(0x4)
    }

    /**
     * Fills the map from item ids to their single- or double-value rule arrays.
     */
    private fun part9(map: HashMap<Int, IntArray>) {
        // The run of 4 from part8 continues up to 13334. It then resumes, after a gap, as the
        // unbroken stretch 13379 to 13402.
        map[13326] = intArrayOf(4)
        map[13327] = intArrayOf(4)
        map[13328] = intArrayOf(4)
        map[13329] = intArrayOf(4)
        map[13330] = intArrayOf(4)
        map[13331] = intArrayOf(4)
        map[13332] = intArrayOf(4)
        map[13333] = intArrayOf(4)
        map[13334] = intArrayOf(4)
        map[13379] = intArrayOf(4)
        map[13380] = intArrayOf(4)
        map[13381] = intArrayOf(4)
        map[13382] = intArrayOf(4)
        map[13383] = intArrayOf(4)
        map[13384] = intArrayOf(4)
        map[13385] = intArrayOf(4)
        map[13386] = intArrayOf(4)
        map[13387] = intArrayOf(4)
        map[13388] = intArrayOf(4)
        map[13389] = intArrayOf(4)
        map[13390] = intArrayOf(4)
        map[13391] = intArrayOf(4)
        map[13392] = intArrayOf(4)
        map[13393] = intArrayOf(4)
        map[13394] = intArrayOf(4)
        map[13395] = intArrayOf(4)
        map[13396] = intArrayOf(4)
        map[13397] = intArrayOf(4)
        map[13398] = intArrayOf(4)
        map[13399] = intArrayOf(4)
        map[13400] = intArrayOf(4)
        map[13401] = intArrayOf(4)
        map[13402] = intArrayOf(4)
        // Keys 13565 and 13566 pair 14 with 95, and key 13756 holds 95 alone. quests(13565) and
        // quests(13756) therefore share one value but differ in length.
        map[13565] = intArrayOf(14, 95)
        map[13566] = intArrayOf(14, 95)
        // The run of 142 skips only key 13590 between 13569 and 13593.
        map[13569] = intArrayOf(142)
        map[13570] = intArrayOf(142)
        map[13571] = intArrayOf(142)
        map[13572] = intArrayOf(142)
        map[13573] = intArrayOf(142)
        map[13574] = intArrayOf(142)
        map[13575] = intArrayOf(142)
        map[13576] = intArrayOf(142)
        map[13577] = intArrayOf(142)
        map[13578] = intArrayOf(142)
        map[13579] = intArrayOf(142)
        map[13580] = intArrayOf(142)
        map[13581] = intArrayOf(142)
        map[13582] = intArrayOf(142)
        map[13583] = intArrayOf(142)
        map[13584] = intArrayOf(142)
        map[13585] = intArrayOf(142)
        map[13586] = intArrayOf(142)
        map[13587] = intArrayOf(142)
        map[13588] = intArrayOf(142)
        map[13589] = intArrayOf(142)
        map[13591] = intArrayOf(142)
        map[13592] = intArrayOf(142)
        map[13593] = intArrayOf(142)
        map[13756] = intArrayOf(95)
        map[13758] = intArrayOf(56)
        map[13759] = intArrayOf(56)
        map[13760] = intArrayOf(56)
        map[13761] = intArrayOf(56)
        map[13762] = intArrayOf(56)
        // The run of 20 starts at 14058 and skips 14059, 14060 and 14063 before running without a
        // gap to 14075.
        map[14058] = intArrayOf(20)
        map[14061] = intArrayOf(20)
        map[14062] = intArrayOf(20)
        map[14064] = intArrayOf(20)
        map[14065] = intArrayOf(20)
        map[14066] = intArrayOf(20)
        map[14067] = intArrayOf(20)
        map[14068] = intArrayOf(20)
        map[14069] = intArrayOf(20)
        map[14070] = intArrayOf(20)
        map[14071] = intArrayOf(20)
        map[14072] = intArrayOf(20)
        map[14073] = intArrayOf(20)
        map[14074] = intArrayOf(20)
        map[14075] = intArrayOf(20)
        // The value 86 spreads over several stretches: 14458 to 14471, 14487 to 14489, 14496,
        // 14505 to 14522 and 14534. Lookups that fall between these stretches return null.
        map[14458] = intArrayOf(86)
        map[14459] = intArrayOf(86)
        map[14460] = intArrayOf(86)
        map[14461] = intArrayOf(86)
        map[14462] = intArrayOf(86)
        map[14463] = intArrayOf(86)
        map[14464] = intArrayOf(86)
        map[14465] = intArrayOf(86)
        map[14466] = intArrayOf(86)
        map[14467] = intArrayOf(86)
        map[14468] = intArrayOf(86)
        map[14469] = intArrayOf(86)
        map[14470] = intArrayOf(86)
        map[14471] = intArrayOf(86)
        map[14487] = intArrayOf(86)
        map[14488] = intArrayOf(86)
        map[14489] = intArrayOf(86)
        map[14496] = intArrayOf(86)
        map[14505] = intArrayOf(86)
        map[14506] = intArrayOf(86)
        map[14507] = intArrayOf(86)
        map[14508] = intArrayOf(86)
        map[14509] = intArrayOf(86)
        map[14510] = intArrayOf(86)
        map[14511] = intArrayOf(86)
        map[14512] = intArrayOf(86)
        map[14513] = intArrayOf(86)
        map[14514] = intArrayOf(86)
        map[14515] = intArrayOf(86)
        map[14516] = intArrayOf(86)
        map[14517] = intArrayOf(86)
        map[14518] = intArrayOf(86)
        map[14519] = intArrayOf(86)
        map[14520] = intArrayOf(86)
        map[14521] = intArrayOf(86)
        map[14522] = intArrayOf(86)
        map[14534] = intArrayOf(86)
        // Keys 14597 and 14598 are the only ones mapped to 74.
        map[14597] = intArrayOf(74)
        map[14598] = intArrayOf(74)
        // The run of 114 skips 14679 to 14683. The next key, 14696, starts an unbroken run of 115
        // ending at 14709.
        map[14671] = intArrayOf(114)
        map[14672] = intArrayOf(114)
        map[14673] = intArrayOf(114)
        map[14674] = intArrayOf(114)
        map[14675] = intArrayOf(114)
        map[14676] = intArrayOf(114)
        map[14677] = intArrayOf(114)
        map[14678] = intArrayOf(114)
        map[14684] = intArrayOf(114)
        map[14685] = intArrayOf(114)
        map[14686] = intArrayOf(114)
        map[14687] = intArrayOf(114)
        map[14688] = intArrayOf(114)
        map[14689] = intArrayOf(114)
        map[14690] = intArrayOf(114)
        map[14691] = intArrayOf(114)
        map[14692] = intArrayOf(114)
        map[14696] = intArrayOf(115)
        map[14697] = intArrayOf(115)
        map[14698] = intArrayOf(115)
        map[14699] = intArrayOf(115)
        map[14700] = intArrayOf(115)
        map[14701] = intArrayOf(115)
        map[14702] = intArrayOf(115)
        map[14703] = intArrayOf(115)
        map[14704] = intArrayOf(115)
        map[14705] = intArrayOf(115)
        map[14706] = intArrayOf(115)
        map[14707] = intArrayOf(115)
        map[14708] = intArrayOf(115)
        map[14709] = intArrayOf(115)
    }

    /**
     * Holds rule-table data as Int keys mapped to IntArray values, filled in blocks by separate
     * methods such as part10 rather than one large initializer.
     */
    // Adds one block of entries to the rule map, each key mapped to a single-value array.
    private fun part10(m: HashMap<Int, IntArray>) {
        // The run of 18 has three keys, 14735, 14736 and 14739.
        m[14735] = intArrayOf(18)
        m[14736] = intArrayOf(18)
        m[14739] = intArrayOf(18)
        // The run of 77 covers 14796 to 14816 and skips only 14814.
        m[14796] = intArrayOf(77)
        m[14797] = intArrayOf(77)
        m[14798] = intArrayOf(77)
        m[14799] = intArrayOf(77)
        m[14800] = intArrayOf(77)
        m[14801] = intArrayOf(77)
        m[14802] = intArrayOf(77)
        m[14803] = intArrayOf(77)
        m[14804] = intArrayOf(77)
        m[14805] = intArrayOf(77)
        m[14806] = intArrayOf(77)
        m[14807] = intArrayOf(77)
        m[14808] = intArrayOf(77)
        m[14809] = intArrayOf(77)
        m[14810] = intArrayOf(77)
        m[14811] = intArrayOf(77)
        m[14812] = intArrayOf(77)
        m[14813] = intArrayOf(77)
        m[14815] = intArrayOf(77)
        m[14816] = intArrayOf(77)
        m[14819] = intArrayOf(122)
        m[14820] = intArrayOf(122)
        m[14821] = intArrayOf(122)
        m[14822] = intArrayOf(122)
        m[14823] = intArrayOf(122)
        m[14824] = intArrayOf(122)
        m[14825] = intArrayOf(122)
        m[14826] = intArrayOf(122)
        m[14827] = intArrayOf(122)
        m[14828] = intArrayOf(122)
        m[14829] = intArrayOf(122)
        m[14830] = intArrayOf(122)
        m[14831] = intArrayOf(122)
        m[14832] = intArrayOf(122)
        m[14833] = intArrayOf(122)
        m[14834] = intArrayOf(122)
        m[15103] = intArrayOf(117)
        m[15104] = intArrayOf(117)
        m[15105] = intArrayOf(117)
        m[15106] = intArrayOf(117)
        m[15107] = intArrayOf(117)
        m[15108] = intArrayOf(117)
        m[15109] = intArrayOf(117)
        m[15110] = intArrayOf(117)
        m[15111] = intArrayOf(117)
        m[15112] = intArrayOf(117)
        m[15113] = intArrayOf(117)
        m[15114] = intArrayOf(117)
        m[15115] = intArrayOf(117)
        m[15116] = intArrayOf(117)
        m[15117] = intArrayOf(117)
        // Keys 15245 to 15254 form an unbroken run of 35.
        m[15245] = intArrayOf(35)
        m[15246] = intArrayOf(35)
        m[15247] = intArrayOf(35)
        m[15248] = intArrayOf(35)
        m[15249] = intArrayOf(35)
        m[15250] = intArrayOf(35)
        m[15251] = intArrayOf(35)
        m[15252] = intArrayOf(35)
        m[15253] = intArrayOf(35)
        m[15254] = intArrayOf(35)
        // The run of 131 skips 15282 and 15283. The value 131 also returns later in this block,
        // for keys 15671 and 15672.
        m[15276] = intArrayOf(131)
        m[15277] = intArrayOf(131)
        m[15278] = intArrayOf(131)
        m[15279] = intArrayOf(131)
        m[15280] = intArrayOf(131)
        m[15281] = intArrayOf(131)
        m[15284] = intArrayOf(131)
        m[15285] = intArrayOf(131)
        m[15286] = intArrayOf(131)
        m[15341] = intArrayOf(167)
        m[15342] = intArrayOf(167)
        m[15343] = intArrayOf(167)
        m[15344] = intArrayOf(167)
        // Key 15361 maps to 55, the same value as keys 290 and 291 in part0.
        m[15361] = intArrayOf(55)
        m[15378] = intArrayOf(168)
        m[15379] = intArrayOf(168)
        m[15380] = intArrayOf(168)
        m[15381] = intArrayOf(168)
        m[15382] = intArrayOf(168)
        m[15383] = intArrayOf(168)
        m[15384] = intArrayOf(168)
        m[15385] = intArrayOf(168)
        m[15386] = intArrayOf(168)
        m[15387] = intArrayOf(168)
        m[15388] = intArrayOf(168)
        m[15392] = intArrayOf(168)
        m[15404] = intArrayOf(169)
        m[15405] = intArrayOf(169)
        m[15406] = intArrayOf(169)
        m[15407] = intArrayOf(169)
        m[15408] = intArrayOf(169)
        // Keys 15411 to 15414 map to 6. Then 15415 and 15416 map to 173, and 15417 maps to 132,
        // the same value as key 1549 in part1.
        m[15411] = intArrayOf(6)
        m[15412] = intArrayOf(6)
        m[15413] = intArrayOf(6)
        m[15414] = intArrayOf(6)
        m[15415] = intArrayOf(173)
        m[15416] = intArrayOf(173)
        m[15417] = intArrayOf(132)
        m[15432] = intArrayOf(170)
        m[15433] = intArrayOf(170)
        m[15434] = intArrayOf(170)
        m[15435] = intArrayOf(170)
        m[15436] = intArrayOf(170)
        m[15437] = intArrayOf(170)
        m[15474] = intArrayOf(170)
        m[15476] = intArrayOf(171)
        m[15477] = intArrayOf(171)
        m[15478] = intArrayOf(171)
        m[15479] = intArrayOf(171)
        m[15480] = intArrayOf(171)
        m[15481] = intArrayOf(171)
        m[15482] = intArrayOf(171)
        m[15671] = intArrayOf(131)
        m[15672] = intArrayOf(131)
        // Keys jump from 15672 to 18645, so every id in between returns null.
        m[18645] = intArrayOf(174)
        m[18646] = intArrayOf(174)
        m[18647] = intArrayOf(174)
        m[18648] = intArrayOf(174)
        m[18673] = intArrayOf(175)
        m[18674] = intArrayOf(175)
        m[18675] = intArrayOf(175)
        m[18676] = intArrayOf(175)
        m[18677] = intArrayOf(175)
        m[18678] = intArrayOf(175)
        m[18679] = intArrayOf(175)
        m[18680] = intArrayOf(175)
        m[18681] = intArrayOf(175)
        m[18684] = intArrayOf(175)
        m[18701] = intArrayOf(176)
        // Key 18788 maps to 140, the same value as keys 3102 to 3114 in part2.
        m[18788] = intArrayOf(140)
        m[18803] = intArrayOf(11)
        m[18804] = intArrayOf(11)
        m[18805] = intArrayOf(11)
        m[18806] = intArrayOf(11)
        m[18807] = intArrayOf(11)
        // The run of 83 starts here with 19624 to 19634 and carries on into part11.
        m[19624] = intArrayOf(83)
        m[19625] = intArrayOf(83)
        m[19626] = intArrayOf(83)
        m[19627] = intArrayOf(83)
        m[19628] = intArrayOf(83)
        m[19629] = intArrayOf(83)
        m[19630] = intArrayOf(83)
        m[19631] = intArrayOf(83)
        m[19632] = intArrayOf(83)
        m[19633] = intArrayOf(83)
        m[19634] = intArrayOf(83)
    }

    // part11 adds a batch of fixed id-to-value entries into the map it is given.
    private fun part11(m: HashMap<Int, IntArray>) {
        // Key 19635 adds 180 to the run of 83. The value 180 also has its own runs later in this
        // block, and it appears in the four-value arrays two keys further on.
        m[19635] = intArrayOf(83, 180)
        m[19636] = intArrayOf(83)
        m[19637] = intArrayOf(83)
        m[19638] = intArrayOf(83)
        m[19639] = intArrayOf(83)
        // Keys 19640 and 19641 hold the longest arrays in the table, four values each. Code that
        // reads the result of quests has to allow for every length from one to four.
        m[19640] = intArrayOf(12, 83, 103, 180)
        m[19641] = intArrayOf(12, 83, 103, 180)
        // Keys 19642 and 19644 are skipped inside the run of 83, which ends at 19649.
        m[19643] = intArrayOf(83)
        m[19645] = intArrayOf(83)
        m[19646] = intArrayOf(83)
        m[19647] = intArrayOf(83)
        m[19648] = intArrayOf(83)
        m[19649] = intArrayOf(83)
        // The run of 179 skips only 19775.
        m[19770] = intArrayOf(179)
        m[19771] = intArrayOf(179)
        m[19772] = intArrayOf(179)
        m[19773] = intArrayOf(179)
        m[19774] = intArrayOf(179)
        m[19776] = intArrayOf(179)
        m[19777] = intArrayOf(179)
        // The value 180 appears alone in two stretches, 19781 to 19783 and 19792 to 19799, with
        // the keys between them left out.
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
        // The run of 183 covers 20057 to 20069 and skips only 20068.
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
        // The run of 185 holds the highest keys in the table, from 20091, 20093 and 20096 up to
        // 20109. quests returns null for any id above 20109.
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
