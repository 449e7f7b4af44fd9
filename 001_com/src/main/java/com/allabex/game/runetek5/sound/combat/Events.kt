package com.allabex.game.runetek5.sound.combat

/**
 * The names of the combat sound events, each spelled once here.
 */
object Events {
    /**
     * Each value is the exact text used to look up sounds; changing the spelling changes which
     * event matches.
     */
    const val ATTACK = "attack"
    const val LUNGE = "lunge"
    const val ROLL = "roll"
    const val ROLL_LAND = "rollland"
    const val JUMP = "jump"
    const val LAND = "land"
    const val HIT = "hit"
    const val ARMOUR = "armour"
    const val ARROW = "arrow"
    const val BLOCK = "block"
    const val HURT = "hurt"
    const val WINDUP = "windup"
}
