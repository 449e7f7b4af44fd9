/*
 * Answers two id tests for locs: whether an id is in the non-blocking set, and whether it is a
 * stone that blocks only its own tile.
 */
package com.allabex.game.runetek5.config.`object`

/**
 * Loc ids that do not block movement, and a range of stones that block only their own tile.
 */
object NonBlockingLocs {
    const val FIRST_ID: Int = 69872
    const val LAST_ID: Int = 69999

    const val STONE_FIRST_ID = 69827
    const val STONE_LAST_ID = 69871

    private const val CLAN_CAMP_PATH_EDGE = 40710
    private const val CLAN_CAMP_PATH_CENTRE = 40714
    private const val CLAN_CAMP_DIRT_PATH = 40758
    private const val CLAN_CAMP_DIRT_PATH_M = 41225
    private const val DAISY_CORNER = 57481
    private const val FIRE_PIT = 61761

    private val lumbridgeLodestoneDecorations = setOf(
        CLAN_CAMP_PATH_EDGE,
        CLAN_CAMP_PATH_CENTRE,
        CLAN_CAMP_DIRT_PATH,
        CLAN_CAMP_DIRT_PATH_M,
        DAISY_CORNER,
        FIRE_PIT
    )

    /**
     * The range is inclusive, so 69999 gives true and 70000 gives false; the six listed ids also
     * give true.
     */
    fun contains(id: Int): Boolean {
        return id in FIRST_ID until LAST_ID + 1 || id in lumbridgeLodestoneDecorations
    }

    /**
     * The range 69827..69871 ends just below FIRST_ID, so no id passes both tests.
     */
    fun blocksOwnTileOnly(id: Int): Boolean {
        return id in STONE_FIRST_ID until STONE_LAST_ID + 1
    }
}
