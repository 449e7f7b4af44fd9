package com.allabex.game.runetek5.movement.combat

/**
 * The loop rule of an attack chain: the chain's last step, from which the chain restarts, may
 * restart as early as its minRestart (when the table gives one). A sprint attack plays its step
 * whole. Pure, no state.
 */
object ChainLoop {

    /** [step] as it plays at [index] of [chain]; the step itself when no rule shortens it. */
    @JvmStatic
    fun quicken(step: CombatTable.Step, index: Int, chain: List<CombatTable.Step>, sprinting: Boolean): CombatTable.Step {
        // The step is unchanged when sprinting, when it is not the chain's last step, or when
        // minRestart is NaN or not below restart.
        if (sprinting || index != chain.size - 1 || step.minRestart.isNaN() || !(step.minRestart < step.restart)) {
            return step
        }
        // Every field is passed through as is except the second-to-last argument, which gets
        // minRestart. Any field added to Step must be passed here as well.
        return CombatTable.Step(
            step.clip, step.sequence, step.rsTimed, step.aStart, step.aEnd, step.impacts, step.lock,
            step.branch, step.late, step.rollFrom, step.recover, step.minRestart, step.end, step.blend,
            step.restartBlend, step.nextEntry, step.maxTravel, step.warpMin, step.minRestart, step.windup,
        )
    }
}
