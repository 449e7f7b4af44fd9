package com.allabex.game.runetek5.plugin.api

/** The skills, by the index the client uses for its skill arrays. */
object Skill {
    /** Skill names, indexed by skill number. */
    @JvmField
    val NAMES: Array<String> = arrayOf(
        "Attack", "Defence", "Strength", "Constitution", "Ranged", "Prayer", "Magic",
        "Cooking", "Woodcutting", "Fletching", "Fishing", "Firemaking", "Crafting", "Smithing",
        "Mining", "Herblore", "Agility", "Thieving", "Slayer", "Farming", "Runecrafting",
        "Hunter", "Construction", "Summoning", "Dungeoneering",
    )

    /** The name of skill [skill]. */
    @JvmStatic
    fun name(skill: Int): String = NAMES[skill]
}
