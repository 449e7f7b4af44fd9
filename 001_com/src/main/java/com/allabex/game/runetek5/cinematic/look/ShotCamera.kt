package com.allabex.game.runetek5.cinematic.look

import com.allabex.game.runetek5.math.Matrix43
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.utils.MathUtils
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.sqrt
import kotlin.math.tan

object ShotCamera {

    @JvmField var active = false

    @JvmField var shotIndex = 0

    /** Seconds inside the current shot. */
    @JvmField var offset = 0.0

    /** Scene-space eye position. */
    @JvmField var sceneX = 0
    @JvmField var sceneZ = 0
    @JvmField var sceneHeight = 0

    /** 14-bit yaw and pitch. */
    private var yaw = 0
    private var pitch = 0
    private var lensMm = 0.0

    /** Rebuilt from the fields above by [viewMatrix]. */
    private val view = Matrix43()
    private val projection = Matrix44()

    /** Follow mode drives off the film clock; custom holds drop it. */
    private var following = false

    /** Free-camera shots bypass the authored list entirely. */
    private var custom: CinematicLook.Shot? = null

    /**
     * Held camera for tooling: look from [eye] at [target] (look space) inside [plane].
     * No timeline, no blends.
     */
    fun holdFree(eye: DoubleArray, target: DoubleArray, plane: Int, lens: Double) {
        following = false
        custom = CinematicLook.Shot(
            id = "free", t0 = 0.0, t1 = 1.0, look = "", plane = plane, lens = lens,
            ease = 0.0, keys = listOf(CinematicLook.Key(0.0, eye, target)),
        )
        offset = 0.0
        active = true
    }

    /**
     * Film mode: the held shot follows the preview film clock instead of advancing
     * on its own.
     */
    fun followFilm() {
        custom = null
        CinematicLook.ensureData()
        following = CinematicLook.shotCount() > 0
        active = following
        if (following) shotIndex = 1
    }

    /** Take the camera onto shot [index] (1-based) with no timeline. */
    fun hold(index: Int) {
        following = false; custom = null
        // Negative indices fold to 0, which turns the camera off.
        shotIndex = index.coerceAtLeast(0)
        if (shotIndex == 0) {
            active = false
            return
        }
        CinematicLook.ensureData()
        // An index past the end of the list also turns the camera off and resets shotIndex.
        active = CinematicLook.shotCount() >= shotIndex
        if (!active) shotIndex = 0
    }

    /** Places the eye and its look angles from the current shot's keys. */
    fun update() {
        if (!active || !LookSpace.ready()) return

        if (following) {
            val t = CinematicLook.previewFilmTime()
            // A negative film time means no clock yet; the last placed eye stays.
            if (t < 0) return
            var i = 0
            // Finds the last shot whose start is at or before t; a shot with no entry counts as
            // never starting, so the scan stops there.
            while (i + 1 < CinematicLook.shotCount() && (CinematicLook.shot(i + 1)?.t0 ?: Double.MAX_VALUE) <= t) {
                i++
            }
            // shotIndex stays 1-based while i is 0-based.
            shotIndex = i + 1
            offset = t - (CinematicLook.shot(i)?.t0 ?: 0.0)
        }

        val shot = custom ?: CinematicLook.shot(shotIndex - 1) ?: return
        val keys = shot.keys
        if (keys.isEmpty()) return
        val t = shot.t0 + offset

        // a is the last key at or before t and b the first at or after it; past the final key both
        // end on it, and before the first both stay on the first.
        var a: CinematicLook.Key = keys.first()
        var b: CinematicLook.Key = keys.first()
        for (k in keys) {
            if (k.t <= t) a = k
            if (k.t >= t) { b = k; break }
            b = k
        }
        val span = b.t - a.t
        // Equal key times give f = 0, so a lone key or an exact hit holds a's values without
        // dividing by zero.
        val f = if (span > 0) ((t - a.t) / span).coerceIn(0.0, 1.0) else 0.0
        fun mix(i: Int, p: DoubleArray, q: DoubleArray) = p[i] + (q[i] - p[i]) * f

        // Keys interpolate in look space; eye and target are then converted to scene units.
        val eyeX = LookSpace.sceneX(mix(0, a.pos, b.pos))
        val eyeZ = LookSpace.sceneZ(mix(1, a.pos, b.pos))
        val eyeY = LookSpace.sceneY(eyeX, eyeZ, shot.plane, mix(2, a.pos, b.pos))
        val tgX = LookSpace.sceneX(mix(0, a.look, b.look))
        val tgZ = LookSpace.sceneZ(mix(1, a.look, b.look))
        val tgY = LookSpace.sceneY(tgX, tgZ, shot.plane, mix(2, a.look, b.look))

        sceneX = eyeX.toInt(); sceneZ = eyeZ.toInt(); sceneHeight = eyeY.toInt()

        val dx = (tgX - eyeX).toDouble()
        val dH = (tgZ - eyeZ).toDouble()
        val dUp = (tgY - eyeY).toDouble()
        val pitchRad = atan2(dUp, sqrt(dx * dx + dH * dH))
        // 16384 units per turn: 16384 / 2π ≈ 2607.59, and the mask wraps negative angles into
        // 0..16383.
        pitch = (pitchRad * UNITS_PER_RADIAN).toInt() and 0x3FFF
        // Yaw is negated so the angle runs the way viewMatrix expects, where it is negated again
        // before rotating.
        yaw = (atan2(dx, dH) * -UNITS_PER_RADIAN).toInt() and 0x3FFF
        lensMm = shot.lens
    }

    /** Call once per frame (after [update]) — rebuilds the eye matrix. */
    fun viewMatrix(): Matrix43 {
        view.setViewPosition(-sceneX.toFloat(), -sceneHeight.toFloat(), -sceneZ.toFloat())
        view.rotate(0f, -1f, 0f, MathUtils.getTheta(-yaw and 0x3FFF))
        view.rotate(-1f, 0f, 0f, MathUtils.getTheta(-pitch and 0x3FFF))
        return view
    }

    /**
     * Lens preview: scale a copy of [source] so its horizontal FOV equals the shot's
     * millimetre stills lens on a 36mm sensor. The caller's projection is never touched,
     * and a projection whose [0] element is near zero passes through unchanged.
     */
    fun lens(source: Matrix44): Matrix44 {
        projection.copyFrom(source)
        // A shot with no lens leaves the copied projection as it was.
        if (lensMm <= 0.0) return projection
        val e = projection.elements
        val ax = abs(e[0])
        if (ax < 1e-4f) return projection
        // Half of a 36mm sensor is 18mm; for a 50mm lens, 1 / tan(atan(0.36)) ≈ 2.78.
        val wanted = (1.0 / tan(atan(18.0 / lensMm))).toFloat()
        // Scaling both e[0] and e[5] by the same factor keeps the aspect ratio of the source.
        val k = wanted / ax
        e[0] *= k
        e[5] *= k
        return projection
    }

    private const val UNITS_PER_RADIAN = 2607.5945876176133
}
