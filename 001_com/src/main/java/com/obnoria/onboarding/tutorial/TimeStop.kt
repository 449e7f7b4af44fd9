package com.obnoria.onboarding.tutorial

/**
 * The TIME STOP: the server freezes the tutorial at a beat and the client holds it, showing a
 * callout until the player's input releases it. A walk prompt instead waits for the world to be
 * visible before it shows, and clears as soon as it is answered.
 */
class TimeStop {
    enum class Prompt { NONE, MOVE, ATTACK, ROLL }

    /** What the tick just ran produced. */
    enum class Event {
        NONE,

        /** The world became visible while a walk prompt was waiting. */
        REVEALED,

        /** The callout is on screen. */
        SHOWN,

        /** Release of a walk prompt; the stop is already cleared. */
        MOVE,

        /** Release of an attack prompt. */
        ATTACK,

        /** Release of a roll prompt. */
        ROLL
    }

    /** The camera pose sent with a walk prompt. */
    var poseYaw = 0
        private set
    var posePitch = 0
        private set
    var poseDistance = 0
        private set

    /** The prompt on screen right now, or [Prompt.NONE] between stops. */
    var prompt = Prompt.NONE
        private set

    /** Server npc index of the target while a stop is up, else -1. */
    var target = -1
        private set

    var shownCycles = 0
        private set

    var over = false
        private set

    /** Client cycles since the lesson ended. */
    var overCycles = 0
        private set

    /** Direction of the roll, -1/0/+1 on each axis. */
    var rollX = 0
        private set
    var rollY = 0
        private set

    private enum class Phase { IDLE, WAITING, WIND_UP, FROZEN, RELEASED }

    private var phase = Phase.IDLE
    private var windUp = 0
    private var releasedCycles = 0

    private var shownPending = false

    /** Visible ticks counted while a walk prompt waits; -1 until the world is first visible. */
    private var settleCycles = 0

    /** The world is held: the stop is up, or released and not yet cleared. */
    val holding: Boolean get() = phase == Phase.FROZEN || phase == Phase.RELEASED

    /** A stop is pending or up, plus a short tail after its release. */
    val locking: Boolean get() = phase == Phase.WAITING || phase == Phase.WIND_UP
            || phase == Phase.FROZEN || phase == Phase.RELEASED && releasedCycles < LOCK_TAIL_CYCLES

    /** The callout is on screen. */
    val showing: Boolean get() = phase == Phase.FROZEN

    /** The callout has been readable long enough to count as a read — only then may input move the stop. */
    val listening: Boolean get() = phase == Phase.FROZEN && shownCycles >= READ_CYCLES

    /**
     * Kind 1 carries a cue, kind 2 ends the lesson, and any other kind resets everything,
     * including the end beat.
     */
    fun onServer(kind: Int, cue: Int, dx: Int, dy: Int, flags: Int = 0) {
        when (kind) {
            1 -> when (cue) {
                // An attack stop has no wind-up, so it shows at once; dx is the target npc index.
                CUE_FREEZE_ATTACK -> freeze(Prompt.ATTACK, dx, 0)
                CUE_FREEZE_ROLL -> {
                    // For a roll, dy is the wind-up in ticks before the callout shows.
                    freeze(Prompt.ROLL, dx, dy)
                    // flags 1..9 picks a cell of a 3x3 grid around the target: flags-1 = x*3+y.
                    if (flags in 1..9) {
                        // Example: flags 6 gives 5/3-1 = 0 and 5%3-1 = 1, so rollX 0 and rollY +1;
                        // flags outside 1..9 leave the direction at 0,0.
                        rollX = (flags - 1) / 3 - 1
                        rollY = (flags - 1) % 3 - 1
                    }
                }
                CUE_RESUME -> clear()

                CUE_FREEZE_MOVE -> {
                    // A walk prompt replaces whatever stop was up, and has no target.
                    clear()
                    prompt = Prompt.MOVE
                    poseYaw = dx
                    posePitch = dy
                    // flags counts 32-unit steps: flags 5 gives a distance of 160.
                    poseDistance = flags * POSE_DISTANCE_UNIT
                    phase = Phase.WAITING
                    // No visible frame seen yet.
                    settleCycles = -1
                }
            }

            // The lesson is over.
            2 -> {
                clear()
                over = true
                overCycles = 0
            }

            else -> reset()
        }
    }

    /**
     * Advance one client tick. [input] is whether the player engaged this tick — any real key,
     * click, or wheel this tick. [worldVisible] is whether the world can be seen this tick.
     */
    fun tick(input: Boolean, worldVisible: Boolean = true): Event {
        // The end beat ages every tick, even between stops.
        if (over) overCycles++
        when (phase) {
            Phase.IDLE -> Unit
            // Hidden ticks are not counted, so the settle wait restarts only after the world is
            // first seen, not on later dips.
            Phase.WAITING -> if (worldVisible) {
                if (settleCycles < 0) {
                    // First visible frame.
                    settleCycles = 0
                    return Event.REVEALED
                }
                // Show the stop after the world has stayed visible for a few ticks.
                if (++settleCycles >= SETTLE_CYCLES) show()
            }
            Phase.WIND_UP -> if (--windUp <= 0) show()
            Phase.FROZEN -> {
                // The first frozen tick only reports SHOWN and neither counts towards reading nor
                // reads input.
                if (shownPending) {
                    shownPending = false
                    return Event.SHOWN
                }
                // A stop is for READING: an early key must never count as its release.
                if (++shownCycles > READ_CYCLES && input) {
                    if (prompt == Prompt.MOVE) {
                        // A walk prompt releases and clears in the same tick.
                        clear()
                        return Event.MOVE
                    }
                    // Attack and roll stay held after release until the server resumes or the
                    // timeout fires.
                    phase = Phase.RELEASED
                    releasedCycles = 0
                    return if (prompt == Prompt.ATTACK) Event.ATTACK else Event.ROLL
                }
            }
            Phase.RELEASED -> {
                // A safety floor: the stop lifts on its own after the timeout.
                if (++releasedCycles >= RELEASE_TIMEOUT_CYCLES) clear()
            }
        }
        return Event.NONE
    }

    fun reset() {
        // Unlike clear, this also drops the end beat.
        clear()
        over = false
        overCycles = 0
    }

    /** Puts up [next] on [npcIndex], after [delayCycles] ticks of wind-up if there are any. */
    private fun freeze(next: Prompt, npcIndex: Int, delayCycles: Int) {
        prompt = next
        target = npcIndex
        shownCycles = 0
        if (delayCycles > 0) {
            phase = Phase.WIND_UP
            windUp = delayCycles
        } else {
            // With no delay the stop is shown in the same call, skipping WIND_UP.
            show()
        }
    }

    private fun show() {
        phase = Phase.FROZEN
        shownCycles = 0
        shownPending = true
    }

    private fun clear() {
        phase = Phase.IDLE
        prompt = Prompt.NONE
        target = -1
        shownCycles = 0
        windUp = 0
        releasedCycles = 0
        shownPending = false
        // Zero, not -1: a walk prompt sets -1 itself after clearing.
        settleCycles = 0
        rollX = 0
        rollY = 0
    }

    companion object {
        const val CUE_FREEZE_ATTACK = 1
        const val CUE_FREEZE_ROLL = 2
        const val CUE_RESUME = 3
        const val CUE_FREEZE_MOVE = 4

        /** The pose distance is sent in 32-unit steps. */
        const val POSE_DISTANCE_UNIT = 32

        /** Visible ticks a walk prompt waits before it shows. */
        const val SETTLE_CYCLES = 10

        /** Client cycles a stop is shown before it accepts input. */
        const val READ_CYCLES = 20

        /** Cycles the lock holds on after a stop is released. */
        const val LOCK_TAIL_CYCLES = 2

        /** Cycles after a release before the stop clears itself. */
        const val RELEASE_TIMEOUT_CYCLES = 75
    }
}
