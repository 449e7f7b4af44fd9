package com.allabex.game.runetek5.client.features

/**
 * Client-side "you stopped doing stuff" detector for the AFK notifier.
 *
 * Hitsplats are reported through [hitsplatOnPlayer]; run speed isn't tracked, so there is no
 * run-threshold listener.
 */
class IdleDetector {

    var delayCycles: Int = CYCLES_PER_SECOND * DEFAULT_DELAY_SECONDS
    var animationIdle: Boolean = true
    var interactionIdle: Boolean = true
    var movementIdle: Boolean = false
    var inputIdleCycles: Int = 0
    var hitpointsThreshold: Int = 0
    var prayerThreshold: Int = 0
    var lowEnergyThreshold: Int = 0
    var highEnergyThreshold: Int = 0
    var specThreshold: Int = 0

    private var now: Int = 0
    private var lastAnimation: Int = -1
    private var lastAnimating: Int = -1
    private var lastInteract: Int = 0
    private var lastInteracting: Int = -1

    /** Whether the current interaction is combat - selects OUT_OF_COMBAT vs INTERACTION. */
    private var lastInteractWasCombat: Boolean = false

    private var combatHold: Int = 0

    private var lastTileX: Int = -1
    private var lastTileY: Int = -1
    private var lastMoving: Int = 0
    private var notifyPosition: Boolean = false

    private var cyclesSinceClick: Int = NEVER
    private var cyclesSinceKey: Int = NEVER
    private var cyclesSinceMouseMove: Int = NEVER

    private var inputIdleSaid: Boolean = false

    // Level-crossing state for the need categories - only fire once the value drops out of range.
    private var hitpointsArmed: Boolean = false
    private var prayerArmed: Boolean = false
    private var lowEnergyArmed: Boolean = false
    private var highEnergyArmed: Boolean = false
    private var lastSpec: Int = FULL_SPEC

    fun animationChanged(id: Int) {
        if (id in IdleAnimations) {
            // Only an idle-style animation starts tracking. Keeping lastInteract while an
            // interaction exists lets both idle checks stay pending.
            resetTimers(id, lastInteract != INTERACT_NONE)
            lastAnimation = id
            lastAnimating = now
        } else if (id == -1) {
            lastAnimating = now
        } else {
            // Any other animation cancels animation-idle tracking.
            lastAnimation = -1
            lastAnimating = -1
        }
    }

    /**
     * The local player's interacting target changed. [kind] is one of
     * INTERACT_NONE / INTERACT_COMBAT / INTERACT_FISHING / INTERACT_OTHER.
     */
    fun interactingChanged(kind: Int) {
        // For any real target, the previous interaction kind is dropped first. It is restored
        // below only for combat or fishing, so INTERACT_OTHER leaves nothing to be idle from.
        // Losing the target starts the no-target timer.
        if (kind != INTERACT_NONE) lastInteract = INTERACT_NONE else lastInteracting = now
        when (kind) {
            INTERACT_COMBAT, INTERACT_FISHING -> {
                resetTimers(lastAnimation, false)
                lastInteract = kind
                lastInteracting = now
                lastInteractWasCombat = kind == INTERACT_COMBAT
            }
            else -> {}
        }
    }

    fun hitsplatOnPlayer() {
        combatHold = COMBAT_HOLD_CYCLES
    }

    fun mousePressed() {
        cyclesSinceClick = 0
    }

    fun keyPressed() {
        cyclesSinceKey = 0
    }

    fun mouseMoved() {
        cyclesSinceMouseMove = 0
    }

    /**
     * One 50Hz game cycle. Returns a bitmask of the event categories that fired this cycle.
     */
    fun cycle(
        animationId: Int,
        hasTarget: Boolean,
        tileX: Int,
        tileY: Int,
        mouseHeld: Boolean,
        hitpoints: Int,
        baseHitpoints: Int,
        prayer: Int,
        basePrayer: Int,
        energy: Int,
        spec: Int,
    ): Int {
        var mask = 0
        now++
        if (cyclesSinceClick < NEVER) cyclesSinceClick++
        if (cyclesSinceKey < NEVER) cyclesSinceKey++
        if (cyclesSinceMouseMove < NEVER) cyclesSinceMouseMove++

        if (combatHold > 0) combatHold--

        if (checkLow(hitpointsThreshold, hitpoints, baseHitpoints, hitpointsArmed)) mask = mask or HITPOINTS
        // Re-arming is computed after the check, so a single cycle at or below the threshold fires
        // at most once.
        hitpointsArmed = armLow(hitpointsThreshold, hitpoints, baseHitpoints, hitpointsArmed)
        if (checkLow(prayerThreshold, prayer, basePrayer, prayerArmed)) mask = mask or PRAYER
        prayerArmed = armLow(prayerThreshold, prayer, basePrayer, prayerArmed)
        if (checkLow(lowEnergyThreshold, energy, FULL_ENERGY, lowEnergyArmed)) mask = mask or LOW_ENERGY
        lowEnergyArmed = armLow(lowEnergyThreshold, energy, FULL_ENERGY, lowEnergyArmed)
        // The high-energy alert is armed while energy is below the threshold, and fires once when
        // energy reaches it.
        if (highEnergyThreshold > 0) {
            if (energy >= highEnergyThreshold) {
                if (highEnergyArmed) mask = mask or HIGH_ENERGY
                highEnergyArmed = false
            } else {
                highEnergyArmed = true
            }
        }
        // Fires only on an upward crossing no larger than SPEC_STEP in one cycle. With threshold
        // 500, going from 450 to 520 fires, but a jump from 0 to 1000 does not.
        if (specThreshold > 0 &&
            lastSpec < specThreshold && spec >= specThreshold && spec - lastSpec <= SPEC_STEP
        ) {
            mask = mask or SPEC
        }
        lastSpec = spec

        // Recent input clears the idle timers and skips every idle check, though the need
        // categories computed above still fire on this cycle. A click holds this for 50 cycles (1
        // s) and a key press for 300 (6 s).
        if (mouseHeld || cyclesSinceClick < CLICK_ACTIVE_CYCLES || cyclesSinceKey < KEY_ACTIVE_CYCLES) {
            resetTimers(animationId, hasTarget)
            return mask
        }

        if (inputIdleCycles > 0) {
            // Smallest of the four counters, so any recent click, key press or mouse move keeps
            // the player from counting as input-idle. Because `now` is included, a fresh detector
            // reports input-idle only after inputIdleCycles total cycles.
            val since = minOf(now, cyclesSinceClick, cyclesSinceKey, cyclesSinceMouseMove)
            if (since >= inputIdleCycles) {
                if (!inputIdleSaid) {
                    inputIdleSaid = true
                    mask = mask or INPUT_IDLE
                }
            } else {
                inputIdleSaid = false
            }
        }

        // Movement idle is not reported on a cycle where animation idle already fired.
        val idleAnimation = animationIdle && checkAnimationIdle(animationId)
        // This is decided before the movement check so that MOVEMENT can be suppressed on the same
        // cycle.
        if (idleAnimation) mask = mask or ANIMATION

        if (movementIdle && checkMovementIdle(animationId, tileX, tileY) && !idleAnimation) {
            mask = mask or MOVEMENT
        }

        if (interactionIdle && checkInteractionIdle(hasTarget)) {
            mask = mask or if (lastInteractWasCombat) OUT_OF_COMBAT else INTERACTION
        }
        return mask
    }

    fun reset() {
        now = 0
        lastAnimation = -1
        lastAnimating = -1
        lastInteract = INTERACT_NONE
        lastInteracting = -1
        lastInteractWasCombat = false
        combatHold = 0
        lastTileX = -1
        lastTileY = -1
        lastMoving = 0
        notifyPosition = false
        cyclesSinceClick = NEVER
        cyclesSinceKey = NEVER
        cyclesSinceMouseMove = NEVER
        inputIdleSaid = false
        hitpointsArmed = false
        prayerArmed = false
        lowEnergyArmed = false
        highEnergyArmed = false
        lastSpec = FULL_SPEC
    }

    fun resetTimers(animationId: Int, hasTarget: Boolean) {
        lastAnimating = -1
        lastInteracting = -1
        // Kept when the animation id is unchanged.
        if (lastAnimation != animationId) lastAnimation = -1
        if (!hasTarget) lastInteract = INTERACT_NONE
    }

    /** Fires on the cycle a value drops to or below its threshold, having first been above it. */
    private fun checkLow(threshold: Int, current: Int, base: Int, armed: Boolean): Boolean =
        threshold > 0 && base > threshold && current <= threshold && armed

    /** Re-arm once the value climbs back above the threshold. */
    private fun armLow(threshold: Int, current: Int, base: Int, armed: Boolean): Boolean =
        if (threshold > 0 && base > threshold) current > threshold else armed

    private fun checkAnimationIdle(animationId: Int): Boolean {
        if (lastAnimation == -1) return false
        return if (animationId == -1) {
            // With the default delay of 250 cycles (5 s × 50 Hz), this fires once the idle
            // animation stopped at least 250 cycles ago. Clearing the interaction timer then
            // keeps interaction-idle from reporting the same stop on a later cycle.
            if (lastAnimating != -1 && (now - lastAnimating) >= delayCycles) {
                lastAnimation = -1
                lastAnimating = -1
                lastInteracting = -1
                true
            } else {
                false
            }
        } else {
            lastAnimating = now
            false
        }
    }

    private fun checkMovementIdle(animationId: Int, tileX: Int, tileY: Int): Boolean {
        // The first call after a reset records the tile and starts the timer without firing, so a
        // new detector cannot report movement-idle straight away.
        if (lastTileX == -1 && lastTileY == -1) {
            lastTileX = tileX
            lastTileY = tileY
            lastMoving = now
            notifyPosition = true
            return false
        }
        return if (lastTileX == tileX && lastTileY == tileY) {
            if (notifyPosition && animationId == -1 && (now - lastMoving) >= delayCycles) {
                notifyPosition = false
                // Reports movement-idle only when no idle animation is pending. The position stays
                // consumed either way, so standing on the same tile cannot fire again until the
                // player moves.
                lastAnimation == -1
            } else {
                false
            }
        } else {
            notifyPosition = true
            lastTileX = tileX
            lastTileY = tileY
            lastMoving = now
            false
        }
    }

    private fun checkInteractionIdle(hasTarget: Boolean): Boolean {
        if (lastInteract == INTERACT_NONE) return false
        return if (!hasTarget) {
            // An active combat hold after a hitsplat blocks OUT_OF_COMBAT and INTERACTION for up
            // to 240 cycles, even when the target was dropped long enough ago.
            if (lastInteracting != -1 && (now - lastInteracting) >= delayCycles && combatHold == 0) {
                lastInteract = INTERACT_NONE
                lastInteracting = -1
                // Clears the animation timer so a pending animation-idle does not double-report
                // the same stop.
                lastAnimating = -1
                true
            } else {
                false
            }
        } else {
            lastInteracting = now
            false
        }
    }

    companion object {
        const val ANIMATION = 1 shl 0

        /** Idle but still interacting with a non-combat target (e.g. fishing). */
        const val INTERACTION = 1 shl 1

        /** Idle after having been in combat. */
        const val OUT_OF_COMBAT = 1 shl 2
        const val MOVEMENT = 1 shl 3
        const val INPUT_IDLE = 1 shl 4
        const val HITPOINTS = 1 shl 5
        const val PRAYER = 1 shl 6

        /** Energy crossed DOWN through the low-energy threshold. */
        const val LOW_ENERGY = 1 shl 7

        /** Energy crossed UP through the high-energy threshold. */
        const val HIGH_ENERGY = 1 shl 8
        const val SPEC = 1 shl 9

        /** No interaction target. */
        const val INTERACT_NONE = 0
        const val INTERACT_COMBAT = 1
        const val INTERACT_FISHING = 2

        /** [interactingChanged] bucket for any non-combat, non-fishing target. */
        const val INTERACT_OTHER = 3

        const val CYCLES_PER_SECOND = 50

        /** Idle delay, in seconds. */
        const val DEFAULT_DELAY_SECONDS = 5

        /** How long the player counts as in combat after the last hitsplat. */
        const val COMBAT_HOLD_CYCLES = 240

        /** Inputs newer than this are treated as still active. */
        const val CLICK_ACTIVE_CYCLES = 50
        const val KEY_ACTIVE_CYCLES = 300

        /** Largest single-cycle rise in special-attack energy that still fires SPEC. */
        const val SPEC_STEP = 100

        /** Full special-attack energy. */
        const val FULL_SPEC = 1000
        const val FULL_ENERGY = 100

        /** Sentinel for never-active input counters. */
        private const val NEVER = Int.MAX_VALUE
    }
}
