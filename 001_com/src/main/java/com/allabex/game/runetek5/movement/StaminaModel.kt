/*
 * Simulates a stamina pool on the client: actions spend points, advance drains while sprinting and
 * regenerates otherwise, and reconcile pulls the local values toward the server's. Pool size,
 * endurance and recovery come from StaminaRules by agility level unless the server has sent its
 * own pool size. Each spend starts a pause that holds regeneration, and the combat window scales
 * regeneration by inCombat. Being winded blocks sprinting and evading until the pool refills to
 * clientResumeShare.
 */
package com.allabex.game.runetek5.movement

import kotlin.math.abs

class StaminaModel(val rules: StaminaRules) {
    var agility = 1
        set(level) {
            val l = level.coerceIn(1, 99)
            if (l == field) return
            // The share is read before field changes because pool depends on agility; at 50 of 100
            // points, a level with a 120 pool leaves 60, while a server pool leaves sp as it is.
            val share = if (pool > 0.0) sp / pool else 1.0
            field = l
            if (serverPool.isNaN()) sp = share * pool
        }

    /**
     * NaN means no server pool yet; reconcile sets it and reset clears it.
     */
    private var serverPool = Double.NaN
    val pool: Double get() = if (serverPool.isNaN()) rules.pool(agility) else serverPool
    fun endurance(): Double = rules.endurance(agility)
    fun recovery(): Double = rules.recovery(agility)

    var sp = rules.pool(1)
        private set
    var winded = false
        private set
    var zone = StaminaZone.NORMAL
        private set
    var pauseLeft = 0.0
        private set
    var combatLeft = 0.0
        private set
    var clock = 0.0
        private set
    private var lastSwing = Double.NaN

    var needsFreshShift = false
        private set

    /**
     * The rest zone allows sprinting even when winded or empty.
     */
    fun canSprint(): Boolean = zone == StaminaZone.SANCTUM_REST || (!winded && sp > 0.0)

    fun sprintAllowed(): Boolean = canSprint() && !needsFreshShift

    /**
     * Once winded, shift must be released and pressed again before sprintAllowed turns true, even
     * after recovery.
     */
    fun keys(shiftHeld: Boolean) {
        when {
            winded -> needsFreshShift = true
            !shiftHeld -> needsFreshShift = false
        }
    }

    fun canEvade(base: Double): Boolean = when (zone) {
        StaminaZone.SANCTUM_REST, StaminaZone.ONBOARDING_FLOOR -> true
        StaminaZone.NORMAL -> !winded && sp >= base * endurance()
    }

    fun spend(base: Double, pauseTicks: Int): Double {
        if (zone == StaminaZone.SANCTUM_REST || base <= 0.0) return 0.0
        // The longer of the running and new pause wins, in seconds.
        pauseLeft = maxOf(pauseLeft, pauseTicks * TICK_SECONDS)
        val before = sp
        val floor = if (zone == StaminaZone.ONBOARDING_FLOOR) rules.onboardingFloorShare * pool else 0.0
        // Drops by base times endurance but not below the onboarding floor, and never raises a
        // value already under it: sp 10 with floor 20 stays 10.
        sp = maxOf(minOf(sp, maxOf(floor, sp - base * endurance())), 0.0)
        if (zone == StaminaZone.NORMAL && sp <= 0.0) {
            sp = 0.0
            winded = true
        }
        // Returns the points actually removed, which can be less than the cost.
        return before - sp
    }

    fun swingCost(delayTicks: Int, ranged: Boolean, heavy: Boolean, sprint: Boolean): Double {
        val delay = maxOf(1, delayTicks)
        // The fraction of the weapon delay elapsed since the last swing; the first swing counts as
        // a full delay.
        val share = if (lastSwing.isNaN()) 1.0 else (clock - lastSwing) / (delay * TICK_SECONDS)
        val perTick = if (ranged) rules.rangedMagicPerDelayTick else rules.meleePerDelayTick
        // Example: a melee swing with delay 4 made 1.2 s after the last one gives share 0.5, so
        // cost is perTick times 4 times min(1, spamFactor times 0.5).
        var cost = perTick * delay * minOf(1.0, rules.spamFactor * maxOf(0.0, share))
        if (heavy) cost *= rules.heavy
        if (sprint) cost += rules.sprintAttackExtra
        return cost
    }

    fun swing(delayTicks: Int, ranged: Boolean, heavy: Boolean, sprint: Boolean): Double {
        val cost = swingCost(delayTicks, ranged, heavy, sprint)
        // Cost is taken before lastSwing moves, since swingCost measures from the previous swing.
        lastSwing = clock
        noteCombat()
        return spend(cost, if (heavy || sprint) rules.pauseHeavyTicks else rules.pauseSwingTicks)
    }

    fun roll(): Double = spend(rules.roll, rules.pauseHeavyTicks)

    fun backStep(): Double = spend(rules.backStep, rules.pauseHeavyTicks)

    fun noteCombat() {
        combatLeft = rules.combatWindowTicks * TICK_SECONDS
    }

    fun advance(seconds: Double, gait: StaminaGait) {
        clock += seconds
        combatLeft = maxOf(0.0, combatLeft - seconds)
        // Sprinting drains per second and renews the heavy pause outside the rest zone, so
        // regeneration waits after a sprint ends.
        if (gait == StaminaGait.SPRINT) {
            spend(rules.sprintPerSecond * seconds, rules.pauseHeavyTicks)
            return
        }
        // While a pause runs, time only counts it down and no points return.
        if (pauseLeft > 0.0) {
            pauseLeft = maxOf(0.0, pauseLeft - seconds)
            return
        }
        val base = when {
            zone == StaminaZone.SANCTUM_REST -> rules.regenRest
            gait == StaminaGait.ROLL -> 0.0
            gait == StaminaGait.JOG -> rules.regenJog
            else -> rules.regenStand
        }
        val factor = base * recovery() * if (combatLeft > 0.0 && zone != StaminaZone.SANCTUM_REST) rules.inCombat else 1.0
        sp = minOf(pool, sp + factor * seconds)
        // Winded clears only once sp reaches clientResumeShare of the pool, not as soon as it
        // rises above zero.
        if (winded && sp >= rules.clientResumeShare * pool) winded = false
    }

    fun reconcile(
        serverSp: Double,
        serverPoolSp: Double,
        serverWinded: Boolean,
        serverZone: StaminaZone,
        snap: Boolean = false
    ): Boolean {
        // A non-positive server pool keeps the last known one.
        if (serverPoolSp > 0.0) serverPool = serverPoolSp
        val target = serverSp.coerceIn(0.0, pool)
        // Gaps above 3% of the pool snap to the server value; smaller ones close by a quarter, so
        // 50 toward 52 on a 100 pool gives 50.5.
        val snapped = snap || abs(sp - target) > SNAP_SHARE * pool
        sp = if (snapped) target else (sp + (target - sp) * BLEND).coerceIn(0.0, pool)
        // Winded and zone are taken from the server as they are.
        winded = serverWinded
        zone = serverZone
        return snapped
    }

    /**
     * The clock is not reset, so swing spacing keeps counting from the old time.
     */
    fun reset() {
        serverPool = Double.NaN
        sp = rules.pool(agility)
        winded = false
        zone = StaminaZone.NORMAL
        pauseLeft = 0.0
        combatLeft = 0.0
        lastSwing = Double.NaN
        needsFreshShift = false
    }

    companion object {
        /**
         * Seconds per game tick, used to turn tick counts from the rules into seconds.
         */
        const val TICK_SECONDS = 0.6
        const val SNAP_SHARE = 0.03
        const val BLEND = 0.25
    }
}
