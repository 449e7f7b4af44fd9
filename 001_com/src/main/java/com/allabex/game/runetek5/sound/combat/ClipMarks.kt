package com.allabex.game.runetek5.sound.combat

import com.allabex.game.runetek5.movement.combat.CombatTable
import com.allabex.game.runetek5.movement.combat.WindupWarp
import kotlin.math.max

/** Plans where an animation clip's sound events land. */
object ClipMarks {

    /**
     * Matched against whole words of a clip name, in this order, so the first listed element found
     * wins.
     */
    private val ELEMENTS = listOf("fire", "air", "water", "earth")

    /** Indexes each family's attack and roll clips by clip name; the first entry for a clip wins. */
    fun index(families: Collection<CombatTable.Family>): Map<String, ClipInfo> {
        val out = HashMap<String, ClipInfo>()
        for (family in families) {
            for (s in family.chain) indexStep(out, s, false)
            for (s in family.castChain) indexStep(out, s, false)
            for (chain in family.castChainByElement.values) for (s in chain) indexStep(out, s, false)
            family.lungeOpener?.steps?.forEach { indexStep(out, it, false) }
            family.sprintAttack?.let { indexStep(out, it.step, true) }
            indexRoll(out, family.roll)
            indexRoll(out, family.rollNeutral)
            indexRoll(out, family.rollBack)
            indexRoll(out, family.rollLeft)
            indexRoll(out, family.rollRight)
            indexRoll(out, family.rollShield)
            indexRoll(out, family.noShield?.roll)
            indexRoll(out, family.rollBackShield)
        }
        return out
    }

    private fun indexStep(out: HashMap<String, ClipInfo>, step: CombatTable.Step, sprint: Boolean) {
        val clip = step.clip ?: return
        // Steps with no impacts are skipped unless rsTimed, which still indexes them.
        if (step.impacts.isEmpty() && !step.rsTimed) return
        // putIfAbsent keeps the first entry, so earlier chains take precedence over later ones for
        // a shared clip.
        out.putIfAbsent(clip, ClipInfo(clip, ClipInfo.ATTACK, step.impacts, Double.NaN, Double.NaN,
            elementOf(clip), sprint, rsTimed = step.rsTimed))
    }

    // Rolls flagged as steps are not indexed.
    private fun indexRoll(out: HashMap<String, ClipInfo>, roll: CombatTable.Roll?) {
        if (roll == null || roll.step) return
        out.putIfAbsent(roll.clip, ClipInfo(roll.clip, ClipInfo.ROLL, DoubleArray(0), roll.takeoff, roll.landing,
            null, false))
    }

    /** The element named by a word of the clip's name, if any. */
    fun elementOf(clip: String): String? =
        clip.lowercase().split('.', '_', '-').let { words -> ELEMENTS.firstOrNull { it in words } }

    /**
     * Clip-second times at which each sound event of this clip should fire, sorted. Each event is moved
     * earlier by its peak offset scaled by `rate`, through the warp's clock when one is given and the
     * lead is positive. Never before [startAt].
     */
    fun plan(info: ClipInfo, startAt: Double, rate: Double, windup: Boolean,
             warp: WindupWarp? = null, peakOf: (String, String?) -> Double): List<Mark> {
        val out = ArrayList<Mark>()
        fun add(anchor: Double, event: String, element: String? = null) {
            // NaN anchors such as unset roll times, and events before startAt beyond EPSILON,
            // produce no mark.
            if (anchor.isNaN() || anchor < startAt - EPSILON) return
            // Lead scales the sound's peak offset by the playback rate so the peak lands on the
            // anchor.
            val lead = peakOf(event, element) * rate
            val tau = if (warp == null || lead <= 0.0) anchor - lead
                else warp.at(max(0.0, warp.clockAt(anchor) - lead))
            // Marks pulled before startAt are clamped to startAt rather than dropped.
            out.add(Mark(max(startAt, tau), event, element))
        }
        when (info.kind) {
            ClipInfo.ATTACK -> {
                if (windup) add(0.0, "windup")
                if (info.sprint) add(0.0, "lunge")
                for (peak in info.impacts) add(peak, "attack", info.element)
            }
            ClipInfo.ROLL -> {
                add(info.takeoff, "roll")
                add(info.landing, "rollland")
            }
        }
        // Sorted so ClipWatch can fire them in a single forward pass.
        if (out.size > 1) out.sortBy { it.tau }
        return out
    }

    /** A pseudo attack clip of the given length, with its single impact at 45% of it. */
    fun sequenceInfo(seconds: Double): ClipInfo =
        ClipInfo("seq", ClipInfo.ATTACK, doubleArrayOf(seconds * 0.45), Double.NaN, Double.NaN, null, false)

    /**
     * Tolerance for float comparisons of clip times.
     */
    const val EPSILON = 1e-6
}
