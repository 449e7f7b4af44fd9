@file:JvmName("CombatImpactKt")

package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.enemy.PlayerReactionShake
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The impact at or after [entry]. With none after it, the last impact; with no impacts at all, the
 * midpoint of the step's active window.
 */
internal fun impactOf(step: CombatTable.Step, entry: Double): Double =
    step.impacts.firstOrNull { it >= entry }
        ?: step.impacts.lastOrNull()
        ?: (step.aStart + step.aEnd) / 2

/**
 * World distance to travel between [entry] and [impact], written to [out] as x and z.
 *
 * A gait step keeps walking at its last velocity. Otherwise the clip's root motion is measured,
 * capped to the step's allowed travel, and rotated into the world by the aim yaw. Any momentum
 * left over is carried on top.
 */
internal fun CombatController.strikeTravel(
    playback: ClipPlayback, entry: Double, impact: Double, wall: Double, out: DoubleArray,
) {
    // Cleared first so neither branch has to, and a clip without root motion still yields only
    // momentum.
    out[0] = 0.0; out[1] = 0.0
    if (gaitStep) {
        // Velocity is per 0.02-second cycle, so dividing turns it into per-second and wall seconds
        // scale it; 0.85 eases it off.
        out[0] = lastVelocityX / 0.02 * wall * 0.85
        out[1] = lastVelocityZ / 0.02 * wall * 0.85
        return
    }

    // Only a clip with root motion walks the strike; a bare sequence does not.
    val clip = playback.clip
    // Root motion is read only when the clip itself drives playback; a bare sequence gives no
    // travel.
    if (clip != null && clip.hasRoot && !sequencePlaying(playback)) {
        val fromRoot = DoubleArray(2); val impactRoot = DoubleArray(2)
        clip.rootAt(entry, fromRoot)
        clip.rootAt(impact, impactRoot)
        var planarX = impactRoot[0] - fromRoot[0]
        var planarZ = impactRoot[1] - fromRoot[1]
        // The step's own travel limit, or the controller's default when it has none.
        val ceiling = step?.maxTravel?.takeIf { !it.isNaN() } ?: maxStepTravel()
        val magnitude = hypot(planarX, planarZ)
        // A set step warp wins; otherwise shorten the root motion to the ceiling.
        val flight = if (!stepWarp.isNaN()) stepWarp
            else if (magnitude > ceiling) ceiling / magnitude else 1.0
        planarX *= flight; planarZ *= flight
        // Rotate the model-space root motion into the world by the aim yaw.
        val theta = wrapYaw(aimYaw) * 2 * PI / 16384.0
        out[0] = planarX * cos(theta) + planarZ * sin(theta)
        out[1] = -planarX * sin(theta) + planarZ * cos(theta)
    }

    // Momentum we were already carrying, easing off over at most 0.2 seconds.
    if (momentumLeft > 0.0) {
        val horizon = min(wall, 0.2)
        // Seconds to 0.02-second cycles.
        val cycles = horizon / 0.02
        // Momentum decaying linearly to zero over 10 cycles (MOMENTUM_SECONDS): at 10 cycles it
        // carries 10 - 100 * 0.05 = 5 cycles' worth.
        val carried = cycles - cycles * cycles * 0.02 / 0.4
        // Clamped so a long horizon never reverses the momentum.
        out[0] += momentumX * max(0.0, carried); out[1] += momentumZ * max(0.0, carried)
    }
}

/** A sequence is playing without a clip behind it. */
private fun sequencePlaying(playback: ClipPlayback): Boolean =
    playback.sequence != null && playback.clip == null

/**
 * The blow has landed: count what it touched and react with a hit stop and, on a heavy step, a shake.
 * When the server sends results the stop comes from the strike reveal; otherwise from local geometry.
 */
internal fun CombatController.impact(player: PlayerEntity) {
    val position = player.absolutePosition.coords
    val touched = CombatImpact.touching(
        position.x.toDouble(), position.z.toDouble(), wrapYaw(yaw),
        CombatImpact.localReach(player, sprintAttacking),
    )
    // With server results, the reveal decides the stop; touched only reports local contact to it.
    val stop = if (FreeCombatNet.serverSendsResults()) {
        StrikeReveal.contact(FreeCombatNet.clockMs(), touched > 0, heavyStep)
    } else if (touched == 0) 0.0 else if (heavyStep) CombatImpact.HEAVY_HIT_STOP_SECONDS else CombatImpact.HIT_STOP_SECONDS
    trace("impact touched=${touched} heavy=$heavyStep stop=${"%.2f".format(stop)}")
    // A miss, or a zero stop from the reveal, gives neither stop nor shake.
    if (stop <= 0.0) return
    if (CombatImpact.hitStop) hitStopLeft = stop
    // The shake does not depend on the hit stop being turned on.
    if (CombatImpact.shake && heavyStep) PlayerReactionShake.kick(CombatImpact.SHAKE_STRENGTH)
}
