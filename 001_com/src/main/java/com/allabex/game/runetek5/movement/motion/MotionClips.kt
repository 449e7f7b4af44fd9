/*
 * Loads two locomotion clip sets from JSON resources and serves the gait, jump and transition
 * clips of whichever set the switches pick. The switches start from system properties and can be
 * changed at runtime through `console`. Every getter goes through `loaded`, so a change applies on
 * the next read. Each set is decoded once, on first use, and a set that fails to load is replaced
 * by the other one. The JSON mirror classes convert to clips through the shared `clip` flattener,
 * while `transitionOf` builds a transition from a combat clip's root motion instead.
 */
package com.allabex.game.runetek5.movement.motion

import com.allabex.game.runetek5.graphics.modern.core.ShaderResources
import com.allabex.game.runetek5.movement.combat.CombatClip
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object MotionClips {
    const val WALK_PROPERTY = "obnoria.motion.walkclip"

    const val PROPERTY = "obnoria.motion.dragonwilds"

    const val STOP_PROPERTY = "obnoria.motion.sprintstop"

    const val SETTLE_REMAINING: Double = 3.0

    @Serializable
    private class SidePhases(
        val left: List<Double>,
        val right: List<Double>,
    )

    @Serializable
    private class GaitData(
        val duration: Double,
        val stride: Double,
        val plants: SidePhases,
        val splits: SidePhases,
        val groups: List<Int>,
        val frames: List<List<List<Int>>>,
    ) {
        /**
         * Merges both sides into one list sorted by plant time, pairing each plant with the split
         * at the same index on its side. The sort is stable, so equal plant times keep left before
         * right. A splits list shorter than its plants list throws, and `load` then drops the
         * whole set.
         */
        fun toGait(): GaitClip {
            val footfalls = ArrayList<GaitClip.Footfall>()
            plants.left.forEachIndexed { i, plant -> footfalls.add(GaitClip.Footfall(plant, splits.left[i], true)) }
            plants.right.forEachIndexed { i, plant -> footfalls.add(GaitClip.Footfall(plant, splits.right[i], false)) }
            footfalls.sortBy { it.plant }
            return GaitClip(clip(groups, frames), duration, stride, footfalls)
        }
    }

    @Serializable
    private class JumpData(
        val fps: Double,
        val liftoff: Double,
        val landing: Double,
        val settle: Double,
        val groups: List<Int>,
        val frames: List<List<List<Int>>>,
    ) {
        fun toJump(): JumpClip = JumpClip(clip(groups, frames), fps, liftoff, landing, settle)
    }

    /**
     * Only `jog`, `sprint` and `standingJump` are required, so a file missing one of them fails to
     * decode and the set loads as null. Transition lists default to empty and the extra gaits
     * default to null.
     */
    @Serializable
    private class ClipFile(
        val jog: GaitData,
        val sprint: GaitData,
        val standingJump: JumpData,
        val jogToSprint: List<TransitionData> = emptyList(),
        val sprintStop: List<TransitionData> = emptyList(),
        val sprintStopDW: List<TransitionData> = emptyList(),
        val walk: GaitData? = null,
        val strafeLeft: GaitData? = null,
        val strafeRight: GaitData? = null,
        val backpedal: GaitData? = null,
        val walkLeft: GaitData? = null,
        val walkRight: GaitData? = null,
        val walkBack: GaitData? = null,
    )

    /**
     * The converted form of one set, where `strafes` is either all six directional gaits or null.
     */
    private class Loaded(
        val jog: GaitClip,
        val sprint: GaitClip,
        val standingJump: JumpClip,
        val bursts: List<TransitionClip>,
        val sprintStops: List<TransitionClip>,
        val builtStops: List<TransitionClip>,
        val walk: GaitClip?,
        val strafes: Strafes?,
    )

    class Strafes(
        @JvmField val runLeft: GaitClip,
        @JvmField val runRight: GaitClip,
        @JvmField val runBack: GaitClip,
        @JvmField val walkLeft: GaitClip,
        @JvmField val walkRight: GaitClip,
        @JvmField val walkBack: GaitClip,
    )

    @Serializable
    private class TransitionData(
        val fps: Double,
        val groups: List<Int>,
        val frames: List<List<List<Int>>>,
        val phases: List<Double>,
        val distance: List<Double>,
        val fast: List<Double> = emptyList(),
        val entryFrom: Int,
        val entryTo: Int,
        val exit: Int = -1,
        val settle: Int = -1,
    ) {
        fun toTransition(): TransitionClip {
            // With 20 frames, `last` is 19, so an `exit` or `settle` of -1 becomes 19.
            val last = frames.size - 1
            // negative exit/settle mean "the last frame"
            return TransitionClip(
                clip(groups, frames), fps,
                phases.toDoubleArray(), distance.toDoubleArray(), fast.toDoubleArray(),
                entryFrom, entryTo,
                if (exit < 0) last else exit,
                if (settle < 0) last else settle,
            )
        }
    }

    /**
     * Volatile, so a console write on one thread is seen by the threads reading the getters.
     */
    @Volatile
    @JvmStatic
    var dragonwilds = false

    @Volatile
    @JvmStatic
    var dragonwildsStop = false

    @Volatile
    @JvmStatic
    var walkClipDrawn = false

    init {
        // `dragonwilds` is on unless the property is one of these words, ignoring case, so an
        // unrelated value such as "yes" still turns it on. `dragonwildsStop` needs exactly "dw".
        val off = setOf("false", "off", "0")
        dragonwilds =
            System.getProperty(PROPERTY, "true").lowercase() !in off
        dragonwildsStop =
            System.getProperty(STOP_PROPERTY, "").lowercase() == "dw"
    }

    init {
        // The drawn walk stays off unless the property is true, on, 1 or clip, ignoring case.
        walkClipDrawn = System.getProperty(WALK_PROPERTY, "false").lowercase() in setOf("true", "on", "1", "clip")
    }

    /**
     * Splits the arguments on whitespace and lowercases them. A valid change falls through to the
     * status line. A bad argument returns its usage line without changing any state, and an
     * unknown first word returns the help lines.
     */
    @JvmStatic
    fun console(args: String): List<String> {
        fun onOff(word: String?): Boolean? = when (word) {
            "on", "true", "1" -> true
            "off", "false", "0" -> false
            else -> null
        }

        val words = args.split(Regex("\\s+")).filter { it.isNotEmpty() }.map { it.lowercase() }
        when (words.firstOrNull()) {
            null, "status" -> {}
            "dragonwilds", "dw" -> dragonwilds = onOff(words.getOrNull(1)) ?: return listOf(
                "Usage: motion dragonwilds on|off",
            )
            "stop" -> when (words.getOrNull(1)) {
                "dw" -> dragonwildsStop = true
                "be" -> dragonwildsStop = false
                else -> return listOf(
                    "Usage: motion stop be|dw (the sprint stop: Basketball Evolution's or the Dragonwilds-built one)",
                )
            }
            "walk" -> when (words.getOrNull(1)) {
                "rs", "runescape" -> walkClipDrawn = false
                "clip" -> walkClipDrawn = true
                else -> return listOf(
                    "Usage: motion walk rs|clip (RuneScape's own walk, the default, or the set's walk clip over it)",
                )
            }
            "slerp" -> Pose.slerpBlend =
                onOff(words.getOrNull(1)) ?: return listOf(
                    "Usage: motion slerp on|off",
                )
            else -> return listOf(
                "motion status - which locomotion set this client draws",
                "motion dragonwilds on|off - Dragonwilds walk, strafes and jumps with BE jog, sprint and burst (default on) or the classic set",
                "motion walk rs|clip - the walk: RuneScape's own for the stance (default) or the set's walk clip over it",
                "motion stop be|dw - the sprint stop: Basketball Evolution's (default) or the Dragonwilds-built one",
                "motion slerp on|off - blends turn joints as rotations (default on) or angle by angle (the old blend)",
            )
        }
        // The status reports what the getters would serve at this moment, so "NOT LOADED" appears
        // only when neither set loaded.
        val set = loaded
        val name = if (dragonwilds) {
            "Dragonwilds walk/strafes/jumps + Basketball Evolution run"
        } else {
            "classic (Basketball Evolution + RuneScape walk)"
        }
        val missing = if (set == null) " - NOT LOADED" else ""
        // Reports "clip" only when the switch is on and the set actually has a walk clip.
        val walk = if (drawnWalk != null) "clip" else "RuneScape"
        val strafes = if (set?.strafes != null) "clips" else "RuneScape"
        // Mirrors `sprintStops`: the built stops count only when the switch is on and the list is
        // non-empty.
        val stop = if (dragonwildsStop && set?.builtStops?.isNotEmpty() == true) {
            "Dragonwilds-built"
        } else {
            "Basketball Evolution"
        }
        val blend = if (Pose.slerpBlend) "as rotations" else "angle by angle"
        return listOf("motion: $name$missing, walk $walk, strafes $strafes, sprint stop $stop, blends $blend")
    }

    // the chosen set, falling back to the other one if it failed to load
    private val loaded: Loaded? get() {
        // If the Dragonwilds set is chosen but its file failed, the classic set is used. If both
        // failed, this is null and the getters return null or empty lists.
        val first = if (dragonwilds) dragonwildsSet ?: classicSet else classicSet ?: dragonwildsSet
        return first
    }

    /**
     * The lazy delegate caches its result, including null, so a failed load is not retried.
     */
    private val dragonwildsSet: Loaded? by lazy { load("/motion/clips.json") }

    private val classicSet: Loaded? by lazy { load("/motion/clips-be.json") }

    val jog: GaitClip? get() = loaded?.jog

    val sprint: GaitClip? get() = loaded?.sprint

    val standingJump: JumpClip? get() = loaded?.standingJump

    val bursts: List<TransitionClip> get() = loaded?.bursts ?: emptyList()

    /**
     * Falls back to the set's default stops whenever the built list is empty, even with the switch
     * on.
     */
    val sprintStops: List<TransitionClip> get() {
        val set = loaded ?: return emptyList()
        val dw = set.builtStops
        return if (dragonwildsStop && dw.isNotEmpty()) dw else set.sprintStops
    }

    val walk: GaitClip? get() = loaded?.walk

    /**
     * Null when the switch is off or when the set has no walk clip.
     */
    val drawnWalk: GaitClip? get() = if (walkClipDrawn) walk else null

    val strafes: Strafes? get() = loaded?.strafes

    /**
     * Any exception while reading, decoding or converting is printed to stderr and turns into
     * null. Unknown JSON keys are ignored rather than failing.
     */
    private fun load(resource: String): Loaded? {
        return try {
            val text = ShaderResources.loadText(resource)
            val file = Json { ignoreUnknownKeys = true }.decodeFromString(ClipFile.serializer(), text)
            // Strafes are built only when all six gaits are present, so one missing direction
            // leaves the set without strafes.
            val strafes = if (file.strafeLeft != null && file.strafeRight != null
                && file.backpedal != null && file.walkLeft != null
                && file.walkRight != null && file.walkBack != null
            ) {
                Strafes(
                    file.strafeLeft.toGait(), file.strafeRight.toGait(),
                    file.backpedal.toGait(), file.walkLeft.toGait(),
                    file.walkRight.toGait(), file.walkBack.toGait(),
                )
            } else {
                null
            }
            Loaded(
                file.jog.toGait(), file.sprint.toGait(),
                file.standingJump.toJump(), file.jogToSprint.map { it.toTransition() },
                file.sprintStop.map { it.toTransition() },
                file.sprintStopDW.map { it.toTransition() },
                file.walk?.toGait(), strafes,
            )
        } catch (e: Exception) {
            System.err.println("[Motion] could not load $resource: $e")
            null
        }
    }

    /**
     * Flattens each frame group-major into one row, at index group*3+axis. With two groups, a
     * frame [[1,2,3],[4,5,6]] becomes [1,2,3,4,5,6]. A frame listing fewer groups leaves the rest
     * of its row at 0.
     */
    private fun clip(groups: List<Int>, frames: List<List<List<Int>>>): MotionClip =
        MotionClip(
            groups.toIntArray(),
            Array(frames.size) { frame ->
                val row = IntArray(groups.size * 3)
                frames[frame].forEachIndexed { gi, value ->
                    for (axis in 0..2) row[gi * 3 + axis] = value[axis]
                }
                row
            },
        )

    fun transitionOf(clip: CombatClip, entryPhase: Double, stride: Double): TransitionClip {
        val frames = clip.frameCount
        // Uses the same group-major layout as `clip`: entry i holds group i/3 and axis i%3.
        val values: Array<IntArray> = Array(frames) { f -> IntArray(clip.groups.size * 3) { i -> clip.value(f, i / 3, i % 3) } }
        val root = DoubleArray(2)
        val distance = DoubleArray(frames)
        for (f in 1 until frames) {
            // Samples the root at time f/fps. Frame 0 keeps distance 0, and taking the running
            // maximum of the negated second coordinate keeps distance from ever decreasing.
            clip.rootAt(f.toDouble() / clip.fps, root)
            distance[f] = maxOf(distance[f - 1], -root[1])
        }
        val end = distance[frames - 1]
        // first frame that has no more than SETTLE_REMAINING of the root travel left
        val settle = (0 until frames).firstOrNull { end - distance[it] <= SETTLE_REMAINING } ?: (frames - 1)
        // The phase advances by distance over stride, with stride floored at 1. With entryPhase
        // 0.5, stride 80 and distance 40, the phase is 1.0.
        val phases = DoubleArray(frames) { f -> entryPhase + distance[f] / maxOf(stride, 1.0) }
        // Entry runs from frame 0 to 0 and the exit is the last frame. There are no fast values,
        // and the source combat clip is passed along.
        return TransitionClip(MotionClip(clip.groups, values), clip.fps, phases, distance, doubleArrayOf(), 0, 0, frames - 1, settle, clip)
    }
}
