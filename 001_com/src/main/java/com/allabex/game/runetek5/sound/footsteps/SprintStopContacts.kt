package com.allabex.game.runetek5.sound.footsteps

import com.allabex.game.runetek5.movement.motion.MotionClips

import kotlin.math.abs
import kotlin.math.floor

/**
 * Foot contact tables for the sprint stop clips, one per clip, each saying which foot strikes at
 * which frame and how loudly.
 */
class SprintStopContacts(private val clips: List<Contacts>) {
    class Contacts(
        @JvmField val frames: DoubleArray, @JvmField val left: BooleanArray,
        @JvmField val gains: DoubleArray
    )

    /**
     * Out-of-range indices fall back to the first clip, then to an empty table when there are no
     * clips.
     */
    fun of(index: Int): Contacts =
        clips.getOrNull(index) ?: clips.firstOrNull() ?: EMPTY

    companion object {
        /**
         * FRAMES, LEFT and GAINS are parallel arrays; FRAMES[0] is the first contact frame used
         * for calibration.
         */
        val FRAMES = doubleArrayOf(13.0, 21.0, 28.0, 38.0)
        val LEFT = booleanArrayOf(true, false, true, true)
        val GAINS = doubleArrayOf(1.0, 0.95, 0.85, 0.6)

        /** Largest stride-phase difference, in loops, at which two phases still count as matching. */
        const val AMBIGUOUS = 0.1

        private val EMPTY = Contacts(DoubleArray(0), BooleanArray(0), DoubleArray(0))

        /** The contact table, with every foot swapped when [mirrored]. */
        fun table(mirrored: Boolean): Contacts = Contacts(
            frames = FRAMES,
            left = BooleanArray(LEFT.size) { i -> if (mirrored) !LEFT[i] else LEFT[i] },
            gains = GAINS
        )

        val DEFAULT: SprintStopContacts = SprintStopContacts(listOf(table(false), table(true)))

        /**
         * Picks each sprint stop's side from the jog plant nearest its stride phase at frame 13.
         * When every stop sits at the same phase, or no plant is near enough, clip order
         * alternates the sides instead.
         */
        fun calibrate(
            phaseAtFirstContact: List<Double>,
            jogPlants: List<Pair<Double, Boolean>>,
            log: (String) -> Unit = {},
        ): SprintStopContacts {
            // Keeps only the fractional loop position, so a phase of 2.3 becomes 0.3.
            val phases = phaseAtFirstContact.map { it - floor(it) }
            // With fewer than two stops, phases cannot be compared, so measured plants decide.
            val commonPhase = phases.size >= 2 && phases.all { a ->
                phases.all { b -> abs(StepTracker.wrapDelta(a - b)) < AMBIGUOUS }
            }
            if (commonPhase) {
                log("[Footsteps] sprint stops: frame 13 sits at the same stride phase in every clip " +
                    "(${phases.joinToString { "%.3f".format(it) }}), clip order decides the feet")
                // Every phase matches, so measurement cannot tell the clips apart; odd clips are
                // mirrored instead.
                return SprintStopContacts(phases.indices.map { table(it % 2 == 1) })
            }
            val tables = phaseAtFirstContact.mapIndexed { index, raw ->
                val phase = raw - floor(raw)
                var nearest: Pair<Double, Boolean>? = null
                var distance = Double.MAX_VALUE
                for (plant in jogPlants) {
                    val d = abs(StepTracker.wrapDelta(plant.first - phase))
                    if (d < distance) {
                        distance = d
                        nearest = plant
                    }
                }
                // If no plant lies within 0.1 of a loop, parity decides just as in the
                // common-phase case.
                val mirrored = if (nearest == null || distance > AMBIGUOUS) {
                    log("[Footsteps] sprint stop $index: frame 13 is ${"%.3f".format(distance)} of a loop from any plant, clip order decides")
                    index % 2 == 1
                } else {
                    // A stop nearest a left plant keeps its table; one nearest a right plant is
                    // mirrored.
                    !nearest.second
                }
                log("[Footsteps] sprint stop $index: phase ${"%.3f".format(phase)} at frame 13, ${if (mirrored) "mirrored" else "as measured"}")
                table(mirrored)
            }
            // An empty phase list yields no tables, so the two-clip default is returned instead.
            return if (tables.isEmpty()) DEFAULT else SprintStopContacts(tables)
        }

        /**
         * Calibrates from the jog loop's footfalls and each sprint stop's phase at its first
         * contact frame, falling back to [DEFAULT] when the clips are missing.
         */
        fun fromClips(log: (String) -> Unit): SprintStopContacts {
            val jogClip = MotionClips.jog ?: return DEFAULT
            val stops = MotionClips.sprintStops
            if (stops.isEmpty()) return DEFAULT
            // Samples each stop's phase at its first contact, frame 13.
            val phases = stops.map { it.phaseAt(FRAMES[0]) }
            val plants = jogClip.footfalls.map { it.plant to it.left }
            return calibrate(phases, plants, log)
        }
    }
}
