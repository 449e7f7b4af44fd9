package com.allabex.game.runetek5.client.features

import java.util.HashMap

import kotlin.jvm.JvmStatic

/**
 * Lookup table from an id to one or more associated values, filled once when the object is first
 * accessed and read-only afterwards through the accessors below.
 */
object BankCleanupRules {

    /**
     * Keys are not contiguous (gaps such as 2, 4, 27), so a map is used rather than an array
     * indexed by id; some ids map to two values, for example 28 maps to 90 and 108.
     */
    private val RULES = HashMap<Int, IntArray>()

    /**
     * The parts run in order, and HashMap.put replaces earlier entries, so if two parts ever wrote
     * the same key the later part would win.
     */
    init {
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
        part11(RULES)
    }

    /**
     * Returns null for any id with no entry, so callers must treat null as "no rule" rather than
     * an empty array; the returned array is the stored instance, so writing into it changes the
     * table for every later caller.
     */
    @JvmStatic
    fun quests(id: Int): IntArray? = RULES[id]

    /**
     * Counts distinct ids, not the total number of values; an id mapped to two values still counts
     * once.
     */
    @JvmStatic
    fun size(): Int = RULES.size

    /**
     * Each call stores a fresh array, so no two ids share one array instance even when their
     * values match.
     */
    private fun part0(r: HashMap<Int, IntArray>) { r.put(0, intArrayOf(34)); r.put(1, intArrayOf(34)); r.put(3, intArrayOf(34)); r.put(5, intArrayOf(34)); r.put(14, intArrayOf(34)); r.put(15, intArrayOf(112)); r.put(16, intArrayOf(112)); r.put(17, intArrayOf(112)); r.put(18, intArrayOf(112)); r.put(19, intArrayOf(112)); r.put(20, intArrayOf(44)); r.put(21, intArrayOf(44)); r.put(22, intArrayOf(44)); r.put(23, intArrayOf(44)); r.put(24, intArrayOf(44)); r.put(25, intArrayOf(76)); r.put(26, intArrayOf(76)); r.put(28, intArrayOf(90, 108)); r.put(30, intArrayOf(90, 108)); r.put(32, intArrayOf(108)); r.put(38, intArrayOf(108)); r.put(76, intArrayOf(106)); r.put(77, intArrayOf(106)); r.put(78, intArrayOf(126)); r.put(83, intArrayOf(126)); r.put(84, intArrayOf(126)); r.put(85, intArrayOf(126)); r.put(86, intArrayOf(126)); r.put(90, intArrayOf(147)); r.put(271, intArrayOf(15)); r.put(272, intArrayOf(15)); r.put(273, intArrayOf(15)); r.put(274, intArrayOf(15)); r.put(275, intArrayOf(15)); r.put(276, intArrayOf(15)); r.put(277, intArrayOf(15)); r.put(278, intArrayOf(39)); r.put(279, intArrayOf(39)); r.put(280, intArrayOf(39)); r.put(281, intArrayOf(39)); r.put(282, intArrayOf(39)); r.put(283, intArrayOf(39)); r.put(284, intArrayOf(39)); r.put(285, intArrayOf(39)); r.put(286, intArrayOf(137)); r.put(287, intArrayOf(137)); r.put(290, intArrayOf(55)); r.put(291, intArrayOf(55)); r.put(292, intArrayOf(93)); r.put(293, intArrayOf(93)); r.put(294, intArrayOf(93)); r.put(296, intArrayOf(93)); r.put(297, intArrayOf(93)); r.put(298, intArrayOf(93)); r.put(300, intArrayOf(178)); r.put(337, intArrayOf(76)); r.put(338, intArrayOf(76)); r.put(415, intArrayOf(128)); r.put(416, intArrayOf(128)); r.put(417, intArrayOf(128)); r.put(418, intArrayOf(128)); r.put(419, intArrayOf(128)); r.put(420, intArrayOf(128)); r.put(421, intArrayOf(128)); r.put(422, intArrayOf(128)); r.put(423, intArrayOf(128)); r.put(424, intArrayOf(128, 146)); r.put(425, intArrayOf(128, 146)); r.put(430, intArrayOf(128)); r.put(431, intArrayOf(60, 89)); r.put(432, intArrayOf(60)); r.put(433, intArrayOf(60)); r.put(456, intArrayOf(2)); r.put(457, intArrayOf(2)); r.put(458, intArrayOf(2)); r.put(459, intArrayOf(2)); r.put(460, intArrayOf(2)); r.put(461, intArrayOf(2)); r.put(462, intArrayOf(2)); r.put(463, intArrayOf(2)); r.put(522, intArrayOf(111)); r.put(523, intArrayOf(111)); r.put(524, intArrayOf(111)); r.put(525, intArrayOf(111)); r.put(553, intArrayOf(27)); r.put(587, intArrayOf(78)); r.put(588, intArrayOf(78)); r.put(601, intArrayOf(54)); r.put(602, intArrayOf(54)); r.put(603, intArrayOf(54)); r.put(604, intArrayOf(70)); r.put(605, intArrayOf(70)); r.put(606, intArrayOf(70)); r.put(607, intArrayOf(70)); r.put(608, intArrayOf(70)); r.put(609, intArrayOf(70)); r.put(610, intArrayOf(70)); r.put(611, intArrayOf(70)); r.put(612, intArrayOf(70)); r.put(613, intArrayOf(70)); r.put(614, intArrayOf(70)); r.put(615, intArrayOf(70)); r.put(618, intArrayOf(70)); r.put(623, intArrayOf(70)); r.put(624, intArrayOf(70)); r.put(625, intArrayOf(70)); r.put(666, intArrayOf(152)); r.put(667, intArrayOf(152)); r.put(669, intArrayOf(69)); r.put(670, intArrayOf(69)); r.put(671, intArrayOf(69)); r.put(672, intArrayOf(69)); r.put(673, intArrayOf(69)); r.put(674, intArrayOf(69)); r.put(675, intArrayOf(69)); r.put(676, intArrayOf(69, 155)); r.put(677, intArrayOf(69)); r.put(678, intArrayOf(69)); r.put(679, intArrayOf(69)); r.put(680, intArrayOf(69)); r.put(681, intArrayOf(69)); r.put(682, intArrayOf(69)); r.put(683, intArrayOf(69)); r.put(684, intArrayOf(69)); r.put(685, intArrayOf(69)); r.put(686, intArrayOf(69)); r.put(687, intArrayOf(69)); r.put(688, intArrayOf(69)); r.put(691, intArrayOf(69, 84)); r.put(692, intArrayOf(69, 84)); r.put(693, intArrayOf(69, 84)); r.put(694, intArrayOf(69)); r.put(695, intArrayOf(69)); r.put(696, intArrayOf(69)); r.put(697, intArrayOf(69)); r.put(698, intArrayOf(69)); r.put(699, intArrayOf(69)); r.put(700, intArrayOf(69)); r.put(701, intArrayOf(69)); r.put(702, intArrayOf(69)); r.put(703, intArrayOf(69)); r.put(704, intArrayOf(69)); r.put(705, intArrayOf(69)); r.put(706, intArrayOf(69)); r.put(707, intArrayOf(69)); r.put(708, intArrayOf(69)); r.put(709, intArrayOf(69)); r.put(710, intArrayOf(69)); r.put(711, intArrayOf(69)); r.put(714, intArrayOf(119)) }

}
