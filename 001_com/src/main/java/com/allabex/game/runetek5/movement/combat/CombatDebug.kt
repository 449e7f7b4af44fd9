package com.allabex.game.runetek5.movement.combat

// Describes what a neutral roll does for [family]: roll forward, move back, backflip
// with its own or the shared roll, or step back.
internal fun rAlone(family: CombatTable.Family?): String {
    val own: CombatTable.Roll? = family?.let { ownBackRoll(it) }
    return when {
        // The forward roll is checked first, so no family lookup is made when neutral rolls do not
        // go back.
        !neutralRollsBack() -> "rolls forward"
        family == null -> "moves back"
        own != null -> "backflips (${own.clip})"
        // A family's own back roll wins over the back step; the shared backflip is the last
        // fallback and may have no clip.
        backStepsOn() -> "steps back (${backStep(family).clip})"
        else -> {
            val roll = sharedBackflip()
            val clip = roll?.clip ?: "-"
            "backflips (shared $clip)"
        }
    }
}
