package com.allabex.game.runetek5.cinematic

import kotlin.jvm.JvmField
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin

/** Handheld camera shake = the active shake events plus a continuous low drift. */
internal object CinematicShake {
  /** [posX, posY, posZ, yaw, pitch, roll] offsets: world units for position, radians for rotation. */
  @JvmField val offset = DoubleArray(6)

  private const val SLOW_HZ = 5.5
  private const val FAST_HZ = 14.0

  /** Builds the shake offsets for a shot. The drift is continuous and the events are triggered. */
  fun sample(timeline: CinematicTimeline, t: Double, shot: CineShot) {
    // Cleared every call so no offset lingers from an earlier frame when drift and trauma are both
    // off.
    offset.fill(0.0)
    val cfg = timeline.shake
    val interior = shot.interior
    drift(cfg, t, shot.handheld)

    var trauma = 0.0
    var kick = 0.0
    for (e in timeline.shakes) {
      // Relies on the shake list being sorted by time; any event later than t ends the scan.
      if (t < e.t) break // shakes are sorted by time
      val age = t - e.t
      trauma += envelope(e, age)
      // A decaying event that is still "throwing" adds a signed lift/pitch impulse (per event).
      if (e.decay > 0.0 && e.amp >= cfg.kickFromAmp && age < 0.8) {
        kick += (e.amp / 10.0) * exp(-7.0 * age) * sin(2.0 * PI * 3.2 * age)
      }
    }
    // Drift alone stays in offset; the trauma terms below add on top of it.
    if (trauma <= 0.0005 && kick == 0.0) return

    trauma = trauma.coerceIn(0.0, 1.0)
    val locked = if (interior) cfg.interior else 1.0
    // Trauma is capped at 1 before the exponent, so d never exceeds locked.
    val d = trauma.pow(cfg.exponent) * locked // soft-knee driver, capped
    val fastMix = 0.35 + 0.5 * trauma // rumble -> snap
    val deg = PI / 180.0

    offset[0] += d * cfg.posUnits * sampleChannel(fastMix, t, 1)
    offset[1] += d * cfg.posUnits * sampleChannel(fastMix, t, 2)
    offset[2] += d * cfg.liftUnits * sampleChannel(fastMix, t, 3) + kick * cfg.liftUnits * 1.4 * locked
    offset[3] += d * cfg.yawDeg * deg * sampleChannel(fastMix, t, 4)
    offset[4] += d * cfg.pitchDeg * deg * sampleChannel(fastMix, t, 5) + kick * cfg.pitchDeg * deg * 0.9 * locked
    offset[5] += d * cfg.rollDeg * deg * sampleChannel(fastMix, t, 6)
  }

  /** Slow continuous hand-held drift = a blend of two noise octaves per axis. */
  private fun drift(cfg: CineShakeConfig, t: Double, amount: Double) {
    if (amount <= 0.0) return
    val deg = PI / 180.0
    // The drift assigns each axis rather than adding, since the offsets were just cleared.
    offset[0] = amount * cfg.driftUnits * driftSway(t, cfg, 11)
    offset[1] = amount * cfg.driftUnits * driftSway(t, cfg, 12)
    offset[2] = amount * cfg.driftUnits * 0.6 * driftSway(t, cfg, 13)
    offset[3] = amount * cfg.driftYawDeg * deg * driftSway(t, cfg, 14)
    offset[4] = amount * cfg.driftPitchDeg * deg * driftSway(t, cfg, 15)
    offset[5] = amount * cfg.driftRollDeg * deg * driftSway(t, cfg, 16)
  }

  /**
   * The second octave runs 2.7 times faster with a quarter of the weight, adding fine jitter to
   * the sway.
   */
  private fun driftSway(t: Double, cfg: CineShakeConfig, seed: Int): Double =
    0.75 * noise(t * cfg.driftHz + seed * 13.1) + 0.25 * noise(t * cfg.driftHz * 2.7 + seed * 7.9)

  /** One trigger's amplitude envelope at `age` seconds. */
  private fun envelope(e: CineShake, age: Double): Double {
    // Event amplitudes are on a 0-10 scale; the division maps 10 to a trauma of 1.
    val amp = e.amp / 10.0
    val attack = (age / ATTACK_SECONDS).coerceAtMost(1.0)
    return when {
      // Ramp: a linear swell from amp to rampTo over dur, then a fast release.
      !e.rampTo.isNaN() && e.dur > 0.0 -> {
        val to = e.rampTo / 10.0
        // The swell is linear from amp to rampTo, then the release falls quadratically to zero
        // over 0.6 s.
        if (age <= e.dur) attack * (amp + (to - amp) * (age / e.dur))
        else { val rel = 1.0 - (age - e.dur) / RAMP_RELEASE_SECONDS; if (rel > 0.0) to * rel * rel else 0.0 }
      }
      e.decay > 0.0 -> {
        // Decaying tremor: a quadratic fade so it rings out instead of cutting off.
        if (age >= e.decay) 0.0 else { val k = 1.0 - age / e.decay; attack * amp * k * k }
      }
      else -> {
        // Held tremor: holds at `amp` but fades in over CONTINUOUS_FADE_SECONDS and out after the end.
        val remaining = e.holdUntil - (e.t + age)
        // Shakes held past holdUntil fade out over 0.15 s and add nothing after that.
        if (remaining < -CONTINUOUS_FADE_SECONDS) 0.0 else {
          val fadeIn = (age / CONTINUOUS_FADE_SECONDS).coerceAtMost(1.0)
          val fadeOut = ((remaining + CONTINUOUS_FADE_SECONDS) / CONTINUOUS_FADE_SECONDS).coerceIn(0.0, 1.0)
          amp * fadeIn * fadeOut
        }
      }
    }
  }

  // --- Smooth deterministic noise ---

  /** Gradient noise = deterministic hashed gradients with a quintic fade, in about -1..1, band-limited. */
  private fun noise(x: Double): Double {
    val i0 = floor(x)
    val f = x - i0
    val g0 = gradient(i0.toLong())
    val g1 = gradient(i0.toLong() + 1)
    val u = f * f * f * (f * (f * 6 - 15) + 10) // quintic fade
    // Interpolates the two gradient slopes and returns zero at every integer x.
    return 2.0 * (g0 * f + u * (g1 * (f - 1) - g0 * f))
  }

  private fun gradient(i: Long): Double {
    var h = i * -0x61c8864680b583ebL
    h = h xor (h ushr 31)
    h *= -0x40a7b892e31b1a47L
    h = h xor (h ushr 29)
    // The top 53 bits are scaled into [0,1) by 2^53, then mapped to [-1,1).
    return (h ushr 11) / 9007199254740992.0 * 2.0 - 1.0
  }

  /**
   * A shake sample: two noise octaves per axis, with `fastMix` setting the slow-to-fast blend.
   * `seed` offsets each axis so they don't share phases.
   */
  private fun sampleChannel(fastMix: Double, t: Double, seed: Int): Double =
    (1 - fastMix) * noise(t * SLOW_HZ + seed * 31.7) + fastMix * noise(t * FAST_HZ + seed * 57.3)

  private const val ATTACK_SECONDS = 0.025 // near-instant ramp-in for every trigger
  private const val RAMP_RELEASE_SECONDS = 0.6 // a ramp snaps out quickly once the build peaks
  private const val CONTINUOUS_FADE_SECONDS = 0.15 // soft swell on/off for held (continuous) tremors
}
