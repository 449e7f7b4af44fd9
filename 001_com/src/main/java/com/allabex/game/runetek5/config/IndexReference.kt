package com.allabex.game.runetek5.config

import kotlin.jvm.JvmField

/**
 * The cache indices the client opens, INDEX_n being index n. [index] and [indexId] are the same
 * number under the two names callers use.
 */
enum class IndexReference(@JvmField val index: Int) {
    /**
     * Every entry's index equals its ordinal, 0 to 36 with no gaps. maxIndexReference counts the
     * entries, so it is one more than the highest index only while that stays true.
     */
    INDEX_0(0),
    INDEX_1(1),
    INDEX_2(2),
    INDEX_3(3),
    INDEX_4(4),
    INDEX_5(5),
    INDEX_6(6),
    INDEX_7(7),
    INDEX_8(8),
    INDEX_9(9),
    INDEX_10(10),
    INDEX_11(11),
    INDEX_12(12),
    INDEX_13(13),
    INDEX_14(14),
    INDEX_15(15),
    INDEX_16(16),
    INDEX_17(17),
    INDEX_18(18),
    INDEX_19(19),
    INDEX_20(20),
    INDEX_21(21),
    INDEX_22(22),
    INDEX_23(23),
    INDEX_24(24),
    INDEX_25(25),
    INDEX_26(26),
    INDEX_27(27),
    INDEX_28(28),
    INDEX_29(29),
    INDEX_30(30),
    INDEX_31(31),
    INDEX_32(32),
    INDEX_33(33),
    INDEX_34(34),
    INDEX_35(35),
    INDEX_36(36);

    val indexId: Int
        get() = index

    /**
     * With the 37 entries this is 37, which covers indices 0 to 36 in a per-index table.
     */
    companion object {
        /**
         * One more than the highest index, the size of tables kept per index.
         */
        @JvmField
        val maxIndexReference: Int = entries.size
    }
}
