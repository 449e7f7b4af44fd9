/*
 * Looks up the ordered attack styles for an integer weapon type in a fixed table of rows. Each row
 * is indexed by weapon type. Each position within a row is a style slot. styles is the only entry
 * point, and it turns a type outside the table into an empty result rather than an exception.
 */
package com.allabex.game.runetek5.client.features

object WeaponStyles {
    private val accurateStyle = AttackStyles.AttackStyle.ACCURATE
    private val aggressiveStyle = AttackStyles.AttackStyle.AGGRESSIVE
    private val defensiveStyle = AttackStyles.AttackStyle.DEFENSIVE
    private val controlledStyle = AttackStyles.AttackStyle.CONTROLLED
    private val rangingStyle = AttackStyles.AttackStyle.RANGING
    private val longRangeStyle = AttackStyles.AttackStyle.LONGRANGE
    private val castingStyle = AttackStyles.AttackStyle.CASTING
    /**
     * There are 28 rows, for types 0 through 27, and they hold two to four slots each. A style may
     * repeat within a row, so two slots can map to the same style. For example, row 2 has
     * AGGRESSIVE in slots 1 and 2, and row 13 has RANGING twice before LONGRANGE.
     */
    private val table = arrayOf(
        arrayOf(accurateStyle, aggressiveStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, aggressiveStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, aggressiveStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, aggressiveStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, controlledStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, aggressiveStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, controlledStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, controlledStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, defensiveStyle),
        arrayOf(accurateStyle, controlledStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, defensiveStyle),
        arrayOf(rangingStyle, rangingStyle, longRangeStyle),
        arrayOf(controlledStyle, controlledStyle, controlledStyle, defensiveStyle),
        arrayOf(controlledStyle, aggressiveStyle, defensiveStyle),
        arrayOf(rangingStyle, rangingStyle, longRangeStyle),
        arrayOf(rangingStyle, rangingStyle, longRangeStyle),
        arrayOf(rangingStyle, rangingStyle, longRangeStyle),
        arrayOf(rangingStyle, rangingStyle, longRangeStyle),
        arrayOf(rangingStyle, aggressiveStyle),
        arrayOf(aggressiveStyle, rangingStyle, castingStyle),
        arrayOf(accurateStyle, aggressiveStyle, aggressiveStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, defensiveStyle),
        arrayOf(rangingStyle, rangingStyle, longRangeStyle),
        arrayOf(accurateStyle, aggressiveStyle, defensiveStyle),
        arrayOf(accurateStyle, aggressiveStyle, defensiveStyle),
        arrayOf(controlledStyle, controlledStyle, controlledStyle, defensiveStyle)
    )

    // Unknown weapon types yield no styles.
    @JvmStatic
    fun styles(type: Int): Array<AttackStyles.AttackStyle> {
        // The stored row is returned itself, not a copy, so writing into the result alters what
        // later callers get. Example: type 21 gives AGGRESSIVE, RANGING, CASTING, while type 28 or
        // -1 gives an empty array.
        return if (type in table.indices) table[type] else arrayOf()
    }
}
