package com.allabex.game.runetek5.cinematic

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.scene.MapRegion
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Evaluates the cine spline and drives [Camera] each frame, converting the scene's
 * metres into the engine's local units (512 per tile).
 *
 * With the scene origin shifted by (dx,dy),
 *   local position = (metres + dx − mapBaseX) · 512,
 * and local Y likewise. Height is an offset above the floor sampled under the point,
 * so z = floor_abs − 512·height.
 */
object CinematicCamera {

    /**
     * Cinematic type identifier, shared by every cinematic type and kept distinct from the others.
     */
    const val TYPE = 6

    private const val TILE = 512.0
    private const val ANGLE_UNITS = 16384.0
    private const val EPSILON = 1e-6

    /** Centripetal Catmull-Rom alpha (0.5). */
    private const val ALPHA = 0.5

    // Host-readable pose equal to what was pushed this frame.
    @JvmField var x = 0.0
    @JvmField var y = 0.0
    @JvmField var z = 0.0
    @JvmField var heading = 0.0
    @JvmField var pitch = 0.0
    @JvmField var bank = 0.0

    /** False until a frame has placed the camera. */
    @JvmField var placed = false

    // Reused per-frame buffers for the evaluated eye and look-at points.
    private val eye = DoubleArray(3)
    private val target = DoubleArray(3)

    /** Engine fov scale for the requested lens and sensor width. */
    fun aspectFovFor(lensMm: Double, sensorMm: Double): Int {
        // Half of the sensor width seen through the lens. With a 35 mm lens on a 36 mm sensor this
        // is atan(18/35), about 27.2 degrees.
        val halfVertical = atan(sensorMm / 2.0 / lensMm)
        // The engine scale is 128 over the half-angle tangent. For 35 mm on 36 mm that is
        // 128·35/18 ≈ 249. Longer lenses give larger values.
        val fov = 128.0 / tan(halfVertical)
        // Clamped to 1..32767 so the result still fits the Short that applyLens stores.
        return fov.roundToInt().coerceIn(1, 32767)
    }

    /** Horizontal fov in degrees. */
    fun horizontalFovDegrees(lensMm: Double, sensorMm: Double): Double =
        2.0 * atan(sensorMm / 2.0 / lensMm) * 180.0 / PI

    /** Pure mapping: place the engine camera exactly where the evaluated spline dictates. */
    @JvmStatic
    fun place() {
        val timeline = CinematicDirector.timeline ?: return
        val shot = CinematicDirector.renderShot() ?: return
        val t = CinematicDirector.cameraTime()

        evaluate(shot, t, eye, target)
        // Interior shots keep the eye at or below the timeline's interior height limit.
        eye[2] = eye[2].coerceAtMost(if (shot.interior) timeline.maxInteriorH else Double.MAX_VALUE)
        // This assumes a map region is loaded. Without one the !! throws before any camera field
        // changes.
        val base: CoordGrid = Resource.mapRegion!!.baseCoordinates

        val eyeAbsX = (eye[0] + CinematicSpace.dx - base.x) * TILE
        val eyeAbsY = (eye[1] + CinematicSpace.dy - base.y) * TILE
        // The ground under each eye and look point is sampled rather than assumed,
        // hence z = floor_abs(eye) − 512·eye_h.
        val eyeZ = floor(eyeAbsX, eyeAbsY, shot.plane) - eye[2] * TILE
        val lookAbsX = (target[0] + CinematicSpace.dx - base.x) * TILE
        val lookAbsY = (target[1] + CinematicSpace.dy - base.y) * TILE
        val lookZ = floor(lookAbsX, lookAbsY, shot.plane) - target[2] * TILE

        val dx = lookAbsX - eyeAbsX
        val dy = lookAbsY - eyeAbsY
        // The yaw is measured from +Y, so looking straight along +Y gives 0 and looking along +X
        // gives −π/2.
        var yaw = -atan2(dx, dy)
        // Pitch comes from the vertical drop over the horizontal distance. Floors are sampled
        // separately, so uneven ground tilts the view.
        var pitch = atan2(lookZ - eyeZ, sqrt(dx * dx + dy * dy))
        var roll = rollAt(shot, t) * PI / 180.0
        CinematicShake.sample(timeline, CinematicDirector.time, shot)
        val shake = CinematicShake.offset

        x = eyeAbsX + shake[0]
        y = eyeAbsY + shake[1]
        // Shake Z is negated because z = floor − 512·height, so a positive shake raises the eye.
        z = eyeZ + -shake[2]
        yaw += shake[3]
        pitch += shake[4]
        roll += shake[5]
        heading = yaw
        this.pitch = pitch
        bank = roll

        // Keep the eye inside the loaded scene.
        val maxX = Resource.mapRegion!!.sceneSizeX * TILE - 1
        val maxY = Resource.mapRegion!!.sceneSizeY * TILE - 1
        // This clamp runs after the shake is added, so shake can never push the eye outside the
        // scene.
        x = x.coerceIn(0.0, maxX)
        y = y.coerceIn(0.0, maxY)

        // Angles go from radians to the engine's 14-bit angle units.
        Camera.cameraPositionAbsoluteX = x.roundToInt()
        Camera.cameraPositionAbsoluteY = y.roundToInt()
        Camera.cameraPositionAbsoluteZ = z.roundToInt()
        // Masking with 0x3FFF wraps any turn into 0..16383. For example, −π/2 gives −4096, which
        // becomes 12288.
        Camera.cameraRoll = ((heading * ANGLE_UNITS / (2 * PI)).roundToInt()) and 0x3FFF
        Camera.cameraYaw = ((pitch * ANGLE_UNITS / (2 * PI)).roundToInt()) and 0x3FFF
        Camera.cameraPitch = ((bank * ANGLE_UNITS / (2 * PI)).roundToInt()) and 0x3FFF
        placed = true
    }

    /** Absolute floor height at a point (engine units). */
    private fun floor(absX: Double, absY: Double, plane: Int): Double = MapRegion.tileheightForAbsolutePosition(
        absX.toInt(),
        absY.toInt(),
        plane
    ).toDouble()

    /** Roll in degrees, interpolated between keys with the segment's easing. */
    private fun rollAt(shot: CineShot, t: Double): Double {
        val keys = shot.keys
        // A single key, or a time before the first key, holds the first key's roll. Times after
        // the last key hold the last key's roll.
        if (keys.size == 1 || t <= keys.first().t) return keys.first().rollDeg
        if (t >= keys.last().t) return keys.last().rollDeg
        val i = segment(keys, t)
        val u = warp(keys[i], keys[i + 1], t)
        return keys[i].rollDeg + (keys[i + 1].rollDeg - keys[i].rollDeg) * u
    }

    /** Evaluate the spline at time [t]; writes the eye position and the look-at target. */
    fun evaluate(shot: CineShot, t: Double, eyeOut: DoubleArray, targetOut: DoubleArray) {
        val keys = shot.keys
        if (keys.size == 1 || t <= keys.first().t) {
            keys.first().pos.copyInto(eyeOut)
            keys.first().look.copyInto(targetOut)
            return
        }
        if (t >= keys.last().t) {
            keys.last().pos.copyInto(eyeOut)
            keys.last().look.copyInto(targetOut)
            return
        }
        val i = segment(keys, t)
        val u = warp(keys[i], keys[i + 1], t)
        spline(keys.map { it.pos }, i, u, eyeOut)
        spline(keys.map { it.look }, i, u, targetOut)
    }

    /** Lens for the frame: log-linear between the keys' mm overrides (so zooms ease in
     *  optical steps), else the shot's scalar. */
    fun lensAt(shot: CineShot, t: Double): Double {
        val keys = shot.keys
        // When no key overrides the lens, the shot's own lens applies throughout.
        if (keys.all { it.lensMm.isNaN() }) return shot.lensMm
        if (keys.size == 1 || t <= keys.first().t) return lensMmOf(shot, keys.first())
        if (t >= keys.last().t) return lensMmOf(shot, keys.last())
        val i = segment(keys, t)
        val u = warp(keys[i], keys[i + 1], t)
        // Lens values are interpolated in log space. Halfway between 24 mm and 96 mm gives 48 mm,
        // not 60 mm. A zero or negative lens makes ln() produce NaN or −∞.
        return exp(ln(lensMmOf(shot, keys[i])) + (ln(lensMmOf(shot, keys[i + 1])) - ln(lensMmOf(shot, keys[i]))) * u)
    }

    /** Project the frame's lens onto the engine's fov limits. */
    fun applyLens(shot: CineShot, timeline: CinematicTimeline, t: Double) {
        val fov = aspectFovFor(lensAt(shot, t), timeline.sensorMm).toShort()
        // The scale limits are opened fully, and the min and max aspect are pinned to one value,
        // so the engine cannot vary the fov.
        Client.fovScaleMin = 1
        Client.fovScaleMax = 32767
        Client.aspectFovMin = fov
        Client.aspectFovMax = fov
    }

    private fun lensMmOf(shot: CineShot, k: CineKey): Double = if (k.lensMm.isNaN()) shot.lensMm else k.lensMm

    /** Index of the segment [i, i+1] containing t; assumes the clamped interior. */
    private fun segment(keys: List<CineKey>, t: Double): Int {
        for (i in 0 until keys.size - 1) {
            if (t < keys[i + 1].t) return i
        }
        // This line is reached only when t is not below the last key's time. It returns the final
        // segment, so keys needs at least two entries.
        return keys.size - 2 // t == the last key
    }

    /** Per-key easing warp. */
    private fun warp(a: CineKey, b: CineKey, t: Double): Double {
        val span = b.t - a.t
        // Keys that share a time jump straight to the end value instead of dividing by zero.
        val u = if (span <= EPSILON) 1.0 else ((t - a.t) / span).coerceIn(0.0, 1.0)
        // An unrecognised ease name falls back to linear interpolation.
        return when (a.ease) {
            "in" -> u * u
            "out" -> 1.0 - (1.0 - u) * (1.0 - u)
            "smooth", "inout" -> u * u * (3.0 - 2.0 * u)
            "smoother" -> u * u * u * (u * (u * 6.0 - 15.0) + 10.0)
            else -> u // linear
        }
    }

    /**
     * Centripetal Catmull-Rom on segment [i, i+1]. The first and last segments use the
     * neighbouring point reflected through the endpoint, so a two-key shot is a straight line.
     */
    private fun spline(points: List<DoubleArray>, i: Int, u: Double, out: DoubleArray) {
        val p1 = points[i]
        val p2 = points[i + 1]
        // Coincident endpoints would give a zero-length knot interval, so the start point is held
        // instead.
        if (distance(p1, p2) < EPSILON) {
            p1.copyInto(out)
            return
        }
        val p0 = if (i > 0) points[i - 1] else null
        val p3 = if (i + 2 < points.size) points[i + 2] else null
        // A missing or duplicate neighbour is replaced by p2 mirrored through p1. This keeps the
        // outer knot spacing above zero.
        val c0 = if (p0 == null || distance(p0, p1) < EPSILON) reflect(p1, p2) else p0
        val c3 = if (p3 == null || distance(p2, p3) < EPSILON) reflect(p2, p1) else p3

        val t0 = 0.0
        // Each knot step is the square root of the chord length. For chords of 4 and 9, the steps
        // are 2 and 3.
        val t1 = t0 + distance(c0, p1).pow(ALPHA)
        val t2 = t1 + distance(p1, p2).pow(ALPHA)
        val t3 = t2 + distance(p2, c3).pow(ALPHA)
        // u maps onto the middle interval [t1, t2], so u=0 yields p1 and u=1 yields p2.
        val t = t1 + (t2 - t1) * u
        for (d in 0 until 3) {
            val a1 = lerp(c0[d], p1[d], t0, t1, t)
            val a2 = lerp(p1[d], p2[d], t1, t2, t)
            val a3 = lerp(p2[d], c3[d], t2, t3, t)
            val b1 = lerp(a1, a2, t0, t2, t)
            val b2 = lerp(a2, a3, t1, t3, t)
            out[d] = lerp(b1, b2, t1, t2, t)
        }
    }

    private fun lerp(a: Double, b: Double, ta: Double, tb: Double, t: Double): Double {
        val span = tb - ta
        // A zero-width interval returns a, which avoids NaN.
        return if (span <= EPSILON) a else a * (tb - t) / span + b * (t - ta) / span
    }

    private fun reflect(about: DoubleArray, other: DoubleArray): DoubleArray =
        DoubleArray(3) { 2 * about[it] - other[it] }

    private fun distance(a: DoubleArray, b: DoubleArray): Double {
        val dx = a[0] - b[0]
        val dy = a[1] - b[1]
        val dz = a[2] - b[2]
        return sqrt(dx * dx + dy * dy + dz * dz)
    }
}
