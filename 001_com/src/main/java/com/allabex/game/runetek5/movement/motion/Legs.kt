/*
 * Holds one frame's resolved leg state, written in place by callers and reset by clear, alongside
 * a one-entry cache of footfall lists. keepPlants stores a list with the arguments it was built
 * for, and keptPlants hands it back only while those arguments still match; clear leaves that
 * cache untouched.
 */
package com.allabex.game.runetek5.movement.motion

import com.allabex.game.runetek5.movement.combat.CombatClip

import kotlin.jvm.JvmField
import kotlin.math.abs

/**
 * The resolved leg frame, one record mutated in place and reset by [clear].
 */
class Legs {
    @JvmField var valid = false
    @JvmField var phase = Double.NaN
    @JvmField var runWeight = 0.0
    @JvmField var fast = 0.0
    @JvmField var loopSeconds = 1.0
    @JvmField var stopping = false
    @JvmField var stopRemaining = 0.0
    @JvmField var landingIn = Double.NaN
    /**
     * Starts at -1, and clear puts it back to -1.
     */
    @JvmField var stopIndex = -1
    @JvmField var stopFrame = 0.0
    @JvmField var stopFps = 0.0
    @JvmField var clip: CombatClip? = null
    @JvmField var clipFrame = 0.0
    @JvmField var clipPlay = 0
    @JvmField var plants: List<GaitClip.Footfall> = emptyList()
    private var keptPlants: List<GaitClip.Footfall>? = null
    private var keptRun = false
    private var keptFast = 0.0
    private var keptJog: Any? = null
    private var keptSprint: Any? = null
    private var keptWalk: Any? = null

    /** The plants last passed to [keepPlants], if they were kept for these same
     * arguments; null otherwise. */
    fun keptPlants(run: Boolean, fast: Double, jog: Any, sprint: Any, walk: Any?): List<GaitClip.Footfall>? {
        // Null until keepPlants has been called once.
        val held = keptPlants ?: return null
        // The jog, sprint and walk objects are compared by identity, not equality.
        if (run != keptRun || jog !== keptJog || sprint !== keptSprint || walk !== keptWalk) return null
        // When not running, fast is ignored. When running, a kept fast of 0.5 matches 0.50005 but
        // not 0.5002.
        return if (!run || abs(fast - keptFast) <= FAST_TOLERANCE) held else null
    }

    /**
     * Returns plants unchanged, so a caller can store and use the list in one expression.
     */
    fun keepPlants(
        plants: List<GaitClip.Footfall>, run: Boolean, fast: Double,
        jog: Any, sprint: Any, walk: Any?,
    ): List<GaitClip.Footfall> {
        keptPlants = plants
        keptRun = run
        keptFast = fast
        keptJog = jog
        keptSprint = sprint
        keptWalk = walk
        return plants
    }

    fun clear() {
        valid = false
        phase = Double.NaN
        runWeight = 0.0
        fast = 0.0
        loopSeconds = 1.0
        stopping = false
        stopRemaining = 0.0
        landingIn = Double.NaN
        stopIndex = -1
        stopFrame = 0.0
        stopFps = 0.0
        clip = null
        clipFrame = 0.0
        clipPlay = 0
        plants = emptyList()
    }

    companion object {
        const val FAST_TOLERANCE = 0.0001
    }
}
