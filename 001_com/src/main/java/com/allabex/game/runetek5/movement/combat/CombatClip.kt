package com.allabex.game.runetek5.movement.combat

import com.allabex.game.runetek5.movement.motion.Pose
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * One clip of a combat clip pack (see [CombatClips.parse]): [frameCount] keyframes at [fps],
 * three values per group slot per frame in [spline], an optional per-frame root travel
 * ([motion], x and z per frame) and yaw, and the foot [plants].
 *
 * Flag bit 1 marks a looping clip, bit 2 root travel and bit 4 per-frame yaw.
 */
class CombatClip(
    @JvmField val name: String,
    @JvmField val flags: Int,
    @JvmField val fps: Double,
    @JvmField val frameCount: Int,
    @JvmField val groups: IntArray,
    @JvmField val spline: ShortArray,
    @JvmField val motion: IntArray?,
    @JvmField val yaw: ShortArray?,
    @JvmField val plants: List<Plant>,
) {

    /** A foot contact at [frame]: the [left] or right foot, set down or, when [lift], raised. */
    class Plant(@JvmField val frame: Int, @JvmField val left: Boolean, @JvmField val lift: Boolean)

    /** The clip's length at its own rate. */
    val seconds: Double
        get() = frameCount / fps

    /**
     * Bit 1 set makes framePosition wrap instead of clamp, and makes sample blend the last frame
     * into frame 0.
     */
    val loops: Boolean
        get() = flags and 1 != 0

    /**
     * This follows whether motion is present, not flag bit 2. rootAt reports zero travel whenever
     * motion is null.
     */
    val hasRoot: Boolean
        get() = motion != null

    val hasYaw: Boolean
        get() = yaw != null

    /** One stored value: [axis] 0 to 2 of group [slot] at [frame]. */
    fun value(frame: Int, slot: Int, axis: Int): Int = spline[(frame * groups.size + slot) * 3 + axis].toInt()

    /** [framePosition] for callers outside the clip (the reported clip frame). */
    fun position(seconds: Double): Double = framePosition(seconds)

    /** The frame position for a time, wrapped for looping clips and held at the ends otherwise. */
    private fun framePosition(seconds: Double): Double {
        // Double % keeps the sign of the dividend, so the second remainder maps negative times
        // into 0 until frameCount. For example, -0.5 s at 30 fps over 20 frames gives -15 % 20 =
        // -15, then +20 = 5.
        val position = seconds * fps
        return if (loops) {
            ((position % frameCount) + frameCount) % frameCount
        } else {
            // A one-shot clip holds its first or last frame outside its length. frameCount must be
            // at least 1, because coerceIn throws on an empty range.
            position.coerceIn(0.0, (frameCount - 1).toDouble())
        }
    }

    /** Samples the pose at [seconds] into [pose], turning rotations along the shortest arc. */
    fun sample(seconds: Double, types: IntArray, pose: Pose) {
        val frame = framePosition(seconds)
        // minOf keeps floor a valid frame index even if the position lands on frameCount.
        val floor = minOf(frame.toInt(), frameCount - 1)
        // A looping clip's last frame blends toward frame 0. A one-shot clip's last frame blends
        // with itself.
        val next = if (loops) (floor + 1) % frameCount else minOf(floor + 1, frameCount - 1)
        // t is the fraction between floor and next, from 0 until 1.
        val t = (frame - floor).toFloat()
        for (slot in groups.indices) {
            val group = groups[slot]
            val ax = value(floor, slot, 0).toFloat()
            val ay = value(floor, slot, 1).toFloat()
            val az = value(floor, slot, 2).toFloat()
            val bx = value(next, slot, 0).toFloat()
            val by = value(next, slot, 1).toFloat()
            val bz = value(next, slot, 2).toFloat()
            // types is indexed by group id, not slot, so it must cover every id in groups.
            if (types[group] == Pose.TYPE_ROTATE) {
                Pose.turn(pose, group, ax, ay, az, bx, by, bz, t)
            } else {
                pose.set(group, ax + (bx - ax) * t, ay + (by - ay) * t, az + (bz - az) * t)
            }
        }
    }

    /** The root travel (x, z) at [seconds] into [out]; zero for clips without root travel. */
    fun rootAt(seconds: Double, out: DoubleArray) {
        val root = motion
        if (root == null) {
            out[0] = 0.0
            out[1] = 0.0
            return
        }
        // Root travel is clamped even for looping clips. Past the end it holds the last frame's
        // travel and never wraps.
        val frame = (seconds * fps).coerceIn(0.0, (frameCount - 1).toDouble())
        val floor = frame.toInt()
        val next = minOf(floor + 1, frameCount - 1)
        val t = frame - floor
        // motion holds two values per frame, x at 2f and z at 2f + 1. For example, frame 2.25 is
        // root[4] + (root[6] - root[4]) * 0.25.
        out[0] = root[floor * 2] + (root[next * 2] - root[floor * 2]) * t
        out[1] = root[floor * 2 + 1] + (root[next * 2 + 1] - root[floor * 2 + 1]) * t
    }

    /** The phase (0 until 1) of one loop that a frame position stands at. */
    fun phaseAt(frame: Double): Double = frame / frameCount

    companion object {
        /**
         * Angles are in turn units: 16384 is one full turn, so 4096 is a quarter turn.
         */
        private const val TURN = 16384.0

        /**
         * For example, 4096 units become PI / 2 radians.
         */
        private fun radians(angle: Double): Double = angle * 2 * PI / TURN

        private fun turnUnits(radians: Double): Double = radians * TURN / (2 * PI)

        /**
         * The unit quaternion (w, x, y, z) at out[at] for the rotation (x, y, z) in turn units,
         * applied z first, then x, then y.
         */
        @JvmStatic
        fun quaternion(x: Double, y: Double, z: Double, out: DoubleArray, at: Int) {
            // Quaternion components take half angles.
            val hx = radians(x) / 2
            val hy = radians(y) / 2
            val hz = radians(z) / 2
            val cx = cos(hx); val sx = sin(hx)
            val cy = cos(hy); val sy = sin(hy)
            val cz = cos(hz); val sz = sin(hz)
            // qy * qx
            val w1 = cy * cx
            val x1 = cy * sx
            val y1 = sy * cx
            val z1 = -sy * sx
            // (qy * qx) * qz
            out[at] = w1 * cz - z1 * sz
            out[at + 1] = x1 * cz + y1 * sz
            out[at + 2] = y1 * cz - x1 * sz
            out[at + 3] = w1 * sz + z1 * cz
        }

        @JvmStatic
        fun quaternion(x: Float, y: Float, z: Float, out: DoubleArray, at: Int) =
            quaternion(x.toDouble(), y.toDouble(), z.toDouble(), out, at)

        /** [euler] with the hint angles given as doubles, as the clip playback holds them. */
        @JvmStatic
        fun euler(w: Double, x: Double, y: Double, z: Double, hintX: Double, hintY: Double, hintZ: Double, out: DoubleArray) =
            euler(w, x, y, z, hintX.toFloat(), hintY.toFloat(), hintZ.toFloat(), out)

        /** [slerpEuler] with the angles and weight given as doubles, as the clip playback holds them. */
        @JvmStatic
        fun slerpEuler(ax: Double, ay: Double, az: Double, bx: Double, by: Double, bz: Double, t: Double, out: DoubleArray) =
            slerpEuler(ax.toFloat(), ay.toFloat(), az.toFloat(), bx.toFloat(), by.toFloat(), bz.toFloat(), t.toFloat(), out)

        /**
         * This is the circular gap between two turn-unit angles, from 0 to 8192. For example,
         * 16000 and 100 are 484 apart, not 15900.
         */
        private fun distance(a: Double, b: Double): Double {
            var d = (a - b) % TURN
            if (d < 0) d += TURN
            return minOf(d, TURN - d)
        }

        /**
         * The rotation of quaternion (w, x, y, z) as turn-unit angles into out[0..2]. Of the two
         * angle triples that give the same rotation, the one nearest ([hintX], [hintY], [hintZ])
         * is chosen.
         */
        @JvmStatic
        fun euler(w: Double, x: Double, y: Double, z: Double, hintX: Float, hintY: Float, hintZ: Float, out: DoubleArray) {
            val m12 = 2 * (y * z - w * x)
            val m02 = 2 * (x * z + w * y)
            val m22 = 1 - 2 * (x * x + y * y)
            val m10 = 2 * (x * y + w * z)
            val m11 = 1 - 2 * (x * x + z * z)
            // Rounding can push -m12 just past ±1, and asin would then return NaN.
            val ax = asin((-m12).coerceIn(-1.0, 1.0))
            val ay: Double
            val az: Double
            // Near ±1 the x rotation is about a quarter turn, so y and z no longer separate.
            if (abs(m12) < 0.999999) {
                ay = atan2(m02, m22)
                az = atan2(m10, m11)
            } else {
                // Looking straight up or down: yaw and roll share one axis, so roll is kept at 0.
                val m00 = 1 - 2 * (y * y + z * z)
                val m20 = 2 * (x * z - w * y)
                ay = atan2(-m20, m00)
                az = 0.0
            }
            val x1 = turnUnits(ax); val y1 = turnUnits(ay); val z1 = turnUnits(az)
            // (PI - ax, ay + PI, az + PI) gives the same rotation. Neither triple is wrapped into
            // 0 until 16384, and distance does the wrapping.
            val x2 = turnUnits(PI - ax); val y2 = turnUnits(ay + PI); val z2 = turnUnits(az + PI)
            val first = distance(x1, hintX.toDouble()) + distance(y1, hintY.toDouble()) + distance(z1, hintZ.toDouble())
            val second = distance(x2, hintX.toDouble()) + distance(y2, hintY.toDouble()) + distance(z2, hintZ.toDouble())
            // On a tie the atan2 triple is kept.
            if (first <= second) {
                out[0] = x1; out[1] = y1; out[2] = z1
            } else {
                out[0] = x2; out[1] = y2; out[2] = z2
            }
        }

        /**
         * Spherical interpolation from rotation a to rotation b by t, as turn-unit angles in
         * out[0..2]; out must hold 12 values (slots 4 to 11 are scratch).
         */
        @JvmStatic
        fun slerpEuler(ax: Float, ay: Float, az: Float, bx: Float, by: Float, bz: Float, t: Float, out: DoubleArray) {
            // a goes into slots 4 to 7 and b into 8 to 11. euler writes only 0 to 2, so the
            // scratch slots are read before anything overlaps them.
            quaternion(ax, ay, az, out, 4)
            quaternion(bx, by, bz, out, 8)
            var dot = out[4] * out[8] + out[5] * out[9] + out[6] * out[10] + out[7] * out[11]
            // q and -q are the same rotation; flipping b keeps the short way round.
            if (dot < 0) {
                for (i in 8 until 12) out[i] = -out[i]
                dot = -dot
            }
            val wa: Double
            val wb: Double
            // When the rotations are nearly equal, sin(theta) is near zero, so linear weights are
            // used. The normalisation below keeps the result a unit quaternion.
            if (dot > 0.9995) {
                wa = 1.0 - t
                wb = t.toDouble()
            } else {
                val theta = acos(dot.coerceAtMost(1.0))
                val s = sin(theta)
                wa = sin((1 - t) * theta) / s
                wb = sin(t * theta) / s
            }
            var w = wa * out[4] + wb * out[8]
            var x = wa * out[5] + wb * out[9]
            var y = wa * out[6] + wb * out[10]
            var z = wa * out[7] + wb * out[11]
            // This is needed for the linear branch, whose blended quaternion is shorter than unit
            // length.
            val norm = sqrt(w * w + x * x + y * y + z * z)
            w /= norm; x /= norm; y /= norm; z /= norm
            // The hint is the angle-wise blend of the two keyframe triples at t. It keeps the
            // output from flipping between equivalent triples from frame to frame.
            euler(
                w, x, y, z,
                Pose.angleLerp(ax, bx, t), Pose.angleLerp(ay, by, t), Pose.angleLerp(az, bz, t),
                out,
            )
        }
    }
}
