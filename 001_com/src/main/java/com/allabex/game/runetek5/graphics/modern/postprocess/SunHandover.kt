package com.allabex.game.runetek5.graphics.modern.postprocess

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Eases the directional-light vector over [seconds] (default 1.5s) when the sun angles change.
 * Only the vector is eased, with a smoothstep blend that is renormalised each step.
 *
 * [ready] goes true after the first update. Allocation-free in [update]: vectors are
 * preallocated FloatArrays.
 */
class SunHandover(private val seconds: Float = HANDOVER_SECONDS) {

  /** Current interpolated lightDir. Read this after [update] returns. */
  val current: FloatArray = FloatArray(3)

  /** True once at least one [update] has been called. */
  var ready: Boolean = false
    private set

  private val from: FloatArray = FloatArray(3)
  private val target: FloatArray = FloatArray(3)
  private var targetElevation: Float = Float.NaN
  private var targetAzimuth: Float = Float.NaN
  private var startNanos: Long = 0L

  /**
   * Advance and return the current direction, retargeting from the current blended vector.
   * Returns [current]; do not retain.
   */
  fun update(elevation: Float, azimuth: Float, nowNanos: Long): FloatArray {
    // The targets start as NaN, and NaN never equals anything, so the first call always takes this
    // branch.
    if (elevation != targetElevation || azimuth != targetAzimuth) {
      targetElevation = elevation
      targetAzimuth = azimuth
      towards(elevation, azimuth, target)
      // The first target, or a non-positive duration, snaps straight to the target, with no ease
      // and no division by zero below.
      if (!ready || seconds <= 0f) {
        target.copyInto(current)
        ready = true
        return current
      }
      // Easing restarts from the blended vector on screen, so a retarget partway through an ease
      // does not jump.
      current.copyInto(from)
      startNanos = nowNanos
    }

    // Example: 0.75s elapsed over the 1.5s default gives t = 0.5.
    val rawT = (nowNanos - startNanos) / 1_000_000_000f / seconds
    val clamped = rawT.coerceIn(0f, 1f)
    if (clamped >= 1f) {
      target.copyInto(current)
      return current
    }

    // Smoothstep 3t² - 2t³: t = 0.25 gives 0.15625, and t = 0.5 gives 0.5.
    val e = clamped * clamped * (3f - 2f * clamped)
    val bx = from[0] + (target[0] - from[0]) * e
    val by = from[1] + (target[1] - from[1]) * e
    val bz = from[2] + (target[2] - from[2]) * e
    val len = sqrt(bx * bx + by * by + bz * bz)
    // Nearly opposite endpoints blend through the origin, so this snaps to the target rather than
    // divide by a near-zero length.
    if (len < 1.0e-4f) {
      target.copyInto(current)
      return current
    }
    current[0] = bx / len
    current[1] = by / len
    current[2] = bz / len
    return current
  }

  companion object {
    /** Default ease length once the sun target changes. */
    const val HANDOVER_SECONDS = 1.5f

    // Upper clamp on the elevation, in degrees.
    private const val MAX_ELEVATION_DEGREES = 89f

    /**
     * Unit direction light travels toward, given sun elevation and azimuth in degrees.
     * Writes into [out] and returns it.
     */
    fun towards(elevation: Float, azimuth: Float, out: FloatArray): FloatArray {
      // Capping elevation at 89° keeps the horizontal part non-zero, so azimuth still affects the
      // direction.
      val elevationRad = Math.toRadians(elevation.coerceAtMost(MAX_ELEVATION_DEGREES).toDouble())
      val azimuthRad = Math.toRadians(azimuth.toDouble())
      val downComponent = cos(elevationRad)
      out[0] = (downComponent * sin(azimuthRad)).toFloat()
      // A positive elevation gives negative y, so the light points downward.
      out[1] = (-sin(elevationRad)).toFloat()
      out[2] = (downComponent * cos(azimuthRad)).toFloat()
      return out
    }
  }
}
