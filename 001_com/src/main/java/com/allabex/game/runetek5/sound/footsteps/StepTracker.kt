package com.allabex.game.runetek5.sound.footsteps

import kotlin.math.floor
import kotlin.math.hypot

/**
 * Finds the footsteps of one moving actor from frame to frame. With a leg pose the feet strike as
 * the stride phase passes each plant of the gait loop, the stop clip's contact frames give the
 * steps of a stop, and a coming landing gives a landing and its trailing foot. Without a pose
 * (NPCs, or when [StepInput.distanceOnly]) a step is taken every stride of distance travelled.
 * Events are produced [Config.audioLead] seconds early, so the sound meets the foot.
 */
class StepTracker(private val config: Config) {

    class Config {
        /** Seconds by which each step is started ahead of its contact. */
        @JvmField
        var audioLead: Double = 0.08

        /** Contact tables of the sprint stop clips. */
        @JvmField
        var stopContacts: SprintStopContacts = SprintStopContacts.DEFAULT

        /** Distance, in world units, of one step when only distance is known. */
        @JvmField
        var strideUnits: Double = 300.0

        /** Speed, in world units per second, below which the actor counts as standing. */
        @JvmField
        var minSpeed: Double = 40.0
    }

    /** Unit heading of travel; it keeps its last value while the actor stands. */
    @JvmField
    var headingX = 0.0

    @JvmField
    var headingZ = 1.0

    /** Smoothed speed in world units per second. */
    @JvmField
    var measuredSpeed = 0.0

    private var started = false
    private var lastX = 0.0
    private var lastZ = 0.0
    private var lastNanos = 0L
    private var lastScene: Any? = null
    private var lastPlane = 0

    /** Stride phase (with the lead applied) at the last update; NaN when unknown. */
    private var lastPhase = Double.NaN

    private var lastStopFrame = Double.NaN
    private var lastStopIndex = -1
    private var landingArmed = true
    private var distanceAccumulated = 0.0
    private var nextLeft = true

    fun update(input: StepInput, events: MutableList<StepEvent>, pool: StepPool) {
        // Compared by identity. A new scene or plane is treated as a teleport: tracking restarts,
        // so the jump is neither counted as distance nor crossed as plants.
        val teleported = started && (input.scene !== lastScene || input.plane != lastPlane)
        if (!started || teleported) {
            started = true
            remember(input)
            lastPhase = Double.NaN
            lastStopFrame = Double.NaN
            distanceAccumulated = 0.0
            return
        }

        // When the clock has not advanced, seconds is 0 and the speed keeps its old value.
        val seconds = (input.nanos - lastNanos) / 1e9
        val dx = input.x - lastX
        val dz = input.z - lastZ
        val moved = hypot(dx, dz)
        if (seconds > 0.0) {
            val speed = moved / seconds
            // Smoothed over a few frames, so one late frame does not spike the speed.
            measuredSpeed += (speed - measuredSpeed) * 0.3
        }
        // Moves of 1 unit or less keep the old heading, so jitter does not turn it.
        if (moved > 1.0) {
            headingX = dx / moved
            headingZ = dz / moved
        }
        // Remembered before the forced check, so the frame after forced movement measures from
        // here.
        remember(input)

        // Forced movement (knockback, agility) is not walking.
        if (input.forced) {
            lastPhase = Double.NaN
            return
        }

        val legs = input.legs
        if (input.distanceOnly || !legs.valid) {
            byDistance(input, moved, events, pool)
            return
        }

        if (legs.stopping) {
            stopSteps(input, events, pool)
            // The phase is dropped so the gait resumes after a stop without firing plants for the
            // jump in phase.
            lastPhase = Double.NaN
        } else {
            lastStopIndex = -1
            lastStopFrame = Double.NaN
            gaitSteps(input, events, pool)
        }
        // Landing is checked in gait and stop modes only. Distance-only and forced frames never
        // give landing events.
        landing(input, events, pool)
    }

    private fun remember(input: StepInput) {
        lastX = input.x
        lastZ = input.z
        lastNanos = input.nanos
        lastScene = input.scene
        lastPlane = input.plane
    }

    /** A foot strikes each time the led phase passes a plant of the loop. */
    private fun gaitSteps(input: StepInput, events: MutableList<StepEvent>, pool: StepPool) {
        val legs = input.legs
        if (legs.phase.isNaN() || legs.plants.isEmpty() || input.stationary) {
            lastPhase = Double.NaN
            return
        }
        // A loop length of 0 or less is taken as 1 second, which keeps the division below finite.
        val loop = if (legs.loopSeconds > 0.0) legs.loopSeconds else 1.0
        // The lead in loop fractions: 0.08 s over a 0.8 s loop moves the phase 0.1 ahead.
        val phase = legs.phase + config.audioLead / loop
        val previous = lastPhase
        lastPhase = phase
        // The first frame with a known phase only records it.
        if (previous.isNaN()) {
            return
        }
        var advanced = wrapDelta(phase - previous)
        // A phase that stands still or runs backward gives no steps.
        if (advanced <= 0.0) {
            return
        }
        // More than a whole loop per frame cannot be told apart; keep the last half loop.
        if (advanced > 0.5) {
            advanced = 0.5
        }
        val from = phase - advanced
        for (plant in legs.plants) {
            // A plant fires when it lies in (from, phase]. With from 0.9, advanced 0.2 and a plant
            // at 0.05, the offset is 0.15, which is within 0.2, so it fires.
            val offset = wrapDelta(plant.plant - from)
            val ahead = if (offset < 0.0) offset + 1.0 else offset
            if (ahead > 0.0 && ahead <= advanced) {
                val event = pool.take()
                fill(event, StepEvent.GAIT, plant.left, input, 1.0)
                // Set after fill, because fill resets phase to NaN.
                event.phase = plant.plant - floor(plant.plant)
                events.add(event)
            }
        }
    }

    /** The sprint stop clip's contacts, as its frame passes each one. */
    private fun stopSteps(input: StepInput, events: MutableList<StepEvent>, pool: StepPool) {
        val legs = input.legs
        val contacts = config.stopContacts.of(legs.stopIndex)
        val frame = legs.stopFrame + config.audioLead * legs.stopFps
        // When the stop clip changes, the previous frame is unknown, so the first frame of a new
        // clip fires nothing.
        val previous = if (legs.stopIndex == lastStopIndex) lastStopFrame else Double.NaN
        lastStopIndex = legs.stopIndex
        lastStopFrame = frame
        if (previous.isNaN()) {
            return
        }
        for (i in contacts.frames.indices) {
            val contact = contacts.frames[i]
            // The half-open range (previous, frame] fires each contact once, even when it lies
            // exactly on a frame.
            if (contact > previous && contact <= frame) {
                val event = pool.take()
                fill(event, StepEvent.STOP, contacts.left[i], input, contacts.gains[i])
                events.add(event)
            }
        }
    }

    /** A landing due within the lead gives both feet: the landing and the trailing foot. */
    private fun landing(input: StepInput, events: MutableList<StepEvent>, pool: StepPool) {
        val landingIn = input.legs.landingIn
        if (landingIn.isNaN()) {
            // The landing is rearmed only once no landing is pending, so one approach gives one
            // pair of events.
            landingArmed = true
            return
        }
        if (landingArmed && landingIn <= config.audioLead) {
            landingArmed = false
            val first = pool.take()
            fill(first, StepEvent.LANDING, nextLeft, input, 1.0)
            events.add(first)
            val trail = pool.take()
            // The trailing foot plays at 0.7 gain.
            fill(trail, StepEvent.LANDING_TRAIL, !nextLeft, input, 0.7)
            events.add(trail)
        }
    }

    /** One step per stride of distance, feet alternating. */
    private fun byDistance(input: StepInput, moved: Double, events: MutableList<StepEvent>, pool: StepPool) {
        // Standing clears the count, so the first step after setting off needs a full stride.
        if (input.stationary || measuredSpeed < config.minSpeed) {
            distanceAccumulated = 0.0
            return
        }
        distanceAccumulated += moved
        // Several strides in one frame give several steps, and the rest carries over. With stride
        // 300, 250 carried plus 400 moved gives two steps and leaves 50.
        while (distanceAccumulated >= config.strideUnits) {
            distanceAccumulated -= config.strideUnits
            val event = pool.take()
            fill(event, StepEvent.DISTANCE, nextLeft, input, 1.0)
            events.add(event)
        }
    }

    private fun fill(event: StepEvent, type: Int, left: Boolean, input: StepInput, gain: Double) {
        val legs = input.legs
        event.type = type
        event.left = left
        event.runWeight = legs.runWeight
        event.fast = legs.fast
        event.gain = gain
        // The foot sits a little ahead of the body and a little to its side.
        event.ahead = FOOT_AHEAD
        event.lateral = FOOT_LATERAL
        event.cycle = input.cycle
        event.lead = config.audioLead
        event.phase = Double.NaN
        // The foot flips on every event of every kind, so gait, stop, landing and distance steps
        // all share one alternation.
        nextLeft = !left
    }

    companion object {
        /** World units the striking foot lands ahead of the body centre. */
        const val FOOT_AHEAD = 20.0

        /** World units between the body centre and each foot. */
        const val FOOT_LATERAL = 40.0

        /** The difference of two loop phases wrapped into -0.5 until 0.5 of a loop. */
        @JvmStatic
        fun wrapDelta(delta: Double): Double {
            // The result lies in [-0.5, 0.5). 0.9 - 0.1 = 0.8 wraps to -0.2, and 0.1 - 0.9 = -0.8
            // wraps to 0.2.
            return delta - floor(delta + 0.5)
        }
    }
}
