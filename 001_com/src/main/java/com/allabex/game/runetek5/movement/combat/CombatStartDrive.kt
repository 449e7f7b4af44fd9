/*
 * Holds start-phase combat movement state: a pace value, a start clip and an optional turned copy;
 * pace and held facing count only while CombatController is in START.
 */
package com.allabex.game.runetek5.movement.combat

object CombatStartDrive {
    internal var current = Double.NaN
    internal var sprint = false
    internal var clip: CombatClip? = null
    internal var held = false
    private var turned: CombatClip? = null

    internal fun begin(start: CombatClip, turnedCopy: CombatClip?) {
        clip = start
        turned = turnedCopy
        held = turnedCopy != null
    }

    @JvmStatic
    fun unturned(shown: CombatClip?): CombatClip? = if (shown != null && shown === turned) clip else shown

    @JvmStatic
    fun pace(): Double = if (CombatController.state == CombatController.State.START) current else Double.NaN

    @JvmStatic
    fun holdsFacing(): Boolean = CombatController.state == CombatController.State.START && held
}
