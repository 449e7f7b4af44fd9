package com.allabex.game.runetek5.movement.combat

/**
 * How far into a motion step the model settles its pose before easing into
 * the next one. Pure, no state.
 */
object StepSettle {
    /** Blend settle point. */
    const val BLEND = 0.35

    /**
     * The clip time at which [step] visually settles. [last] is whether it is the
     * chain's final step; [sprint] an armed flourish; [repeats] whether the chain
     * loops (a looping chain's last step restarts into itself).
     *
     * Settle lands no later than [end]: the later of the restart (or late) window
     * and recover, whichever are known, capped at [end].
     */
    @JvmStatic
    fun at(step: CombatTable.Step, last: Boolean, sprint: Boolean, repeats: Boolean): Double {
        val end = step.end
        // rsTimed steps, an unprobed (NaN) end and a looping chain's last step
        // have nothing to settle into.
        if (step.rsTimed || end.isNaN() || last && repeats && !sprint) {
            return end
        }
        // Final and sprint steps wait for the restart window; inner steps wait for the late
        // window.
        val window = if (last || sprint) step.restart else step.late
        val settle = when {
            // With neither window nor recover known, the step settles at its end.
            window.isNaN() && step.recover.isNaN() -> end
            window.isNaN() -> step.recover
            step.recover.isNaN() -> window
            else -> maxOf(window, step.recover)
        }
        return minOf(settle, end)
    }

    /**
     * Settle point for a relayed swing firing [step] of [family]. Null when the
     * step is not part of the family. The sprint flourish always ends its loop.
     */
    @JvmStatic
    fun forRelayed(family: CombatTable.Family, step: CombatTable.Step): Double? {
        // Identity, not equality, picks the sprint step, so an equal step elsewhere in a chain is
        // not treated as the flourish.
        if (step === family.sprintAttack?.step) {
            return at(step, last = true, sprint = true, repeats = false)
        }
        // The first chain holding the step wins, so a step shared by several chains takes the main
        // chain's position.
        val chains = listOf(family.chain, family.castChain) +
            family.castChainByElement.values.toList()
        for (chain in chains) {
            val index = chain.indexOfFirst { it === step }
            if (index >= 0) {
                val last = index == chain.size - 1
                // the step as quicken() plays it at this position in the chain
                val playing = ChainLoop.quicken(step, index, chain, sprinting = false)
                // Only the main chain loops, and only when repeatFrom is positive; cast chains
                // never loop.
                return at(playing, last, sprint = false, repeats = chain === family.chain && family.repeatFrom > 0)
            }
        }
        return null
    }
}
