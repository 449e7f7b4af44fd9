package com.allabex.game.runetek5.movement.collision

/**
 * Object ids, within a fixed id range, whose footprint is kept to the tiles they occupy,
 * plus the signs and lamp among them that count as posts.
 */
object SanctumFootprints {
    const val FIRST_ID = 73902
    const val LAST_ID = 74045

    private const val BANK_SIGN = 73969
    private const val MARKET_SIGN = 73970
    private const val EXCHANGE_SIGN = 73971
    private const val DOUBLE_LAMP = 74019

    /** True iff [id] lies in [FIRST_ID]..[LAST_ID]. */
    fun keepsToOwnTiles(id: Int): Boolean = id in FIRST_ID..LAST_ID

    /** True iff [id] is one of the post objects. */
    fun isPost(id: Int): Boolean = id in posts

    /**
     * All four post ids fall inside the range, so every post also keeps to its own tiles.
     */
    private val posts = setOf(BANK_SIGN, MARKET_SIGN, EXCHANGE_SIGN, DOUBLE_LAMP)
}
