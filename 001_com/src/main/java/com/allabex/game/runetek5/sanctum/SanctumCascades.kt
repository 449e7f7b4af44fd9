package com.allabex.game.runetek5.sanctum

import com.allabex.game.runetek5.graphics.modern.postprocess.EmberEmitter
import kotlin.math.sqrt

/**
 * Six lava cascades. Each fall is placed as [EmberEmitter]s: an entry stream over the lip
 * (only for falls with a non-negative height), a falling body from the lip to the foot,
 * and a basin at the foot. [Fall.drop] is the distance from lip to foot.
 */
object SanctumCascades {

    private class Fall(
        val x: Double,
        val y: Double,
        val nx: Double,
        val ny: Double,
        val height: Int,
        val halfWidth: Float,
        val drop: Double,
    )

    private val FALLS = listOf(
        Fall(35.0062065, 7.3923926, -0.81429368, -0.58045316, 54, 0.420f, 15.5),
        Fall(60.7867355, 7.1105785, 0.79716867, -0.60375667, 54, 0.420f, 15.5),
        Fall(27.5504, 22.9922, -0.62922, -0.77723, 55, 0.360f, 17.0),
        Fall(72.4985, 28.706, 0.76255, -0.64693, 68, 0.360f, 17.0),
        Fall(-26.6, 14.6, -0.61, -0.79, -73, 0.300f, 9.0),
        Fall(120.356, 65.081, 0.61, 0.79, -57, 0.272f, 8.16),
    )

    /** Number of cascades. */
    const val COUNT = 6

    /**
     * Appends three emitters per fall (two when its height is negative) to emitters and never
     * clears it.
     */
    fun place(baseX: Int, baseY: Int, datumY: Float, emitters: MutableList<EmberEmitter>) {
        for (f in FALLS) {
            // Lip height in world units: each step of height above 70 raises the lip by 32 units,
            // so height 54 puts it 512 units below datumY.
            val lipWorld = (datumY - (f.height - 70) * 32f)
            // outward reach of the foot grows with the square root of the drop
            val yReach = 1.15 + 2.15 * sqrt(f.drop / 6.0)
            // Falls with a negative height get no entry stream, only the body and basin.
            val sprayBelow = f.height >= 0
            // Points behind the lip use a negative offset along the normal and sit slightly above
            // it.
            val topWorld = perpPoint(f, lipWorld, baseX, baseY, -0.85, 0.06)
            val midWorld = perpPoint(f, lipWorld, baseX, baseY, 1.15, 0.06)
            // Example: drop 15.5 gives a reach of about 1.15 + 2.15 * 1.607 ≈ 4.6 along the
            // normal, with the foot 15.5 * 512 units below the lip.
            val footWorld = perpPoint(f, lipWorld, baseX, baseY, yReach, -f.drop)
            // Half width is scaled by 512 to match the world units used by perpPoint.
            val hx = f.halfWidth * 512f
            if (sprayBelow) {
                // entry stream: from behind the lip out over its edge
                emitters += stream(topWorld, midWorld, hx, hx, rise = 4f, life = 12f)
            }
            // falling body: lip edge → foot
            emitters += stream(midWorld, footWorld, hx, hx, rise = 20f, life = 10f)
            // foot basin
            emitters += stream(footWorld, footWorld, hx * 1.6f, hx * 0.9f, rise = 3f, life = 11f)
        }
    }

    /**
     * Ember (not ash) emitter over the box spanning [p] to [q], widened by [halfX] and [halfZ]
     * across; one ember per second of [life], lifting by [rise].
     */
    private fun stream(p: FloatArray, q: FloatArray, halfX: Float, halfZ: Float, rise: Float, life: Float) =
        EmberEmitter(
            minOf(p[0], q[0]) - halfX, minOf(p[1], q[1]), minOf(p[2], q[2]) - halfZ,
            maxOf(p[0], q[0]) + halfX, maxOf(p[1], q[1]), maxOf(p[2], q[2]) + halfZ,
            ash = false, rate = 1f, life = life, rise = rise,
        )

    /** Point at [rBasis] along the fall's normal and [zWorld] above the lip, relative to the base. */
    private fun perpPoint(
        f: Fall, lipWorld: Float, baseX: Int, baseY: Int, rBasis: Double, zWorld: Double,
    ): FloatArray = floatArrayOf(
        ((11584.0 + f.x + f.nx * rBasis - baseX) * 512.0).toFloat(),
        lipWorld - (zWorld * 512.0).toFloat(),
        ((11584.0 + f.y + f.ny * rBasis - baseY) * 512.0).toFloat(),
    )
}
