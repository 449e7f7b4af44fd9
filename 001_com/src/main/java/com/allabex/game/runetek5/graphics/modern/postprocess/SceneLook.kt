package com.allabex.game.runetek5.graphics.modern.postprocess

import kotlin.reflect.KMutableProperty0

/** live look tuning for sky, fog, lights, grading and exposure */
object SceneLook {

  /**
   * Not listed in either map, so name-based tuning never switches it.
   */
  @JvmField var active: Boolean = false

  /**
   * Sky colour triples, each channel from 0 to 1; they sit in the name map, so they are edited in
   * place and never replaced.
   */
  @JvmField val skyZenith: FloatArray = floatArrayOf(0.03f, 0.02f, 0.02f)
  @JvmField val skyHorizon: FloatArray = floatArrayOf(0.30f, 0.12f, 0.05f)
  @JvmField val skyGlow: FloatArray = floatArrayOf(0.85f, 0.32f, 0.08f)

  /** overall smoke opacity */
  @JvmField var smoke: Float = 0.8f
  @JvmField var smokeSpeed: Float = 1.0f
  @JvmField var glowPulse: Float = 1.0f

  /** the scene's shared fog/haze tint */
  @JvmField val fogColour: FloatArray = floatArrayOf(0.28f, 0.15f, 0.08f)
  @JvmField var hazeFromFog: Float = 0.0f

  /** the key light colour and strength */
  @JvmField val keyColour: FloatArray = floatArrayOf(0.55f, 0.62f, 0.80f)
  @JvmField var keyIntensity: Float = 0.35f
  /** opposite-direction key fill, as a fraction of the key intensity */
  @JvmField var keyBack: Float = 0.45f
  /** ambient light strength */
  @JvmField var ambient: Float = 0.3f
  /** overall brightness multiplier, below 1 darkens the scene */
  @JvmField var daylight: Float = 1.0f
  /** tint applied to particle billboards */
  @JvmField val particleTint: FloatArray = floatArrayOf(1.0f, 0.92f, 0.85f)
  /** floor for particle lighting */
  @JvmField var particleAmbient: Float = 0.6f

  /** cel-style split of the key light into a shadow and a lit tone, 0 disables it */
  @JvmField var splitTone: Float = 0.0f
  /** per-channel multipliers for the shadow and lit tones of the split */
  @JvmField val shadowTint: FloatArray = floatArrayOf(0.82f, 0.94f, 1.18f)
  @JvmField val highlightTint: FloatArray = floatArrayOf(1.18f, 1.0f, 0.78f)

  /**
   * Not in either name map, so it cannot be set by name.
   */
  @JvmField val cameraPosition: FloatArray = FloatArray(3)
  /**
   * Four values, all zero by default; no reader of them appears in this object.
   */
  @JvmField val bounds: FloatArray = floatArrayOf(0.0f, 0.0f, 0.0f, 0.0f)

  @JvmField var boundsFade: Float = 0.0f
  /** fire light strength and radius multiplier */
  @JvmField var fireLight: Float = 1.0f
  @JvmField var fireRadius: Float = 1.0f
  @JvmField var cameraEmbers: Float = 0.0f
  @JvmField var cameraAsh: Float = 0.0f
  /** filmic tone mapping amount: 0 = linear, 1 = full filmic */
  @JvmField var filmic: Float = 0.0f
  /** toe (black crush) of the tone curve */
  @JvmField var toe: Float = 0.02f
  /** bloom strength */
  @JvmField var bloom: Float = 0.0f
  /** bloom extraction threshold */
  @JvmField var bloomThreshold: Float = 0.7f
  /** auto exposure strength, 0 turns it off */
  @JvmField var autoExposure: Float = 0.0f
  @JvmField var autoKey: Float = 0.08f
  /** exposure clamp range */
  @JvmField var autoMin: Float = 0.5f
  /**
   * Upper end of the exposure clamp; autoMin is meant to stay below it.
   */
  @JvmField var autoMax: Float = 3.0f
  /** exposure adaptation time */
  @JvmField var autoTime: Float = 0.6f
  /**
   * Not in the scalar map, so it can only be changed in code.
   */
  @JvmField var exposureCut: Boolean = true
  @JvmField var lightGlow: Float = 0.0f
  @JvmField var glowCore: Float = 0.35f
  @JvmField var glowReach: Float = 2.5f
  @JvmField var filmHot: Float = 5.0f


  /** colour triples by name */
  val fields: Map<String, FloatArray> by lazy {
    // Insertion order is kept, so walking these names lists the triples in the order written here;
    // each value is the live array, so writing into it changes the look at once.
    linkedMapOf(
      "sky_zenith" to skyZenith, "sky_horizon" to skyHorizon, "sky_glow" to skyGlow,
      "fog_colour" to fogColour, "key_colour" to keyColour, "particle_tint" to particleTint,
      "shadow_tint" to shadowTint, "highlight_tint" to highlightTint,
    )
  }

  /** tunable scalars by name */
  val scalars: Map<String, KMutableProperty0<Float>> by lazy {
    // Each entry is a bound property reference, so set() on it writes straight to the field above;
    // both maps are built on first use only.
    linkedMapOf(
      "smoke" to ::smoke, "smoke_speed" to ::smokeSpeed, "glow_pulse" to ::glowPulse, "haze_from_fog" to ::hazeFromFog,
      "key_intensity" to ::keyIntensity, "key_back" to ::keyBack, "ambient" to ::ambient, "daylight" to ::daylight,
      "particle_ambient" to ::particleAmbient, "split_tone" to ::splitTone, "fire_light" to ::fireLight,
      "fire_radius" to ::fireRadius, "camera_embers" to ::cameraEmbers, "camera_ash" to ::cameraAsh,
      "filmic" to ::filmic, "toe" to ::toe, "bloom" to ::bloom, "bloom_threshold" to ::bloomThreshold,
      "auto_exposure" to ::autoExposure, "auto_key" to ::autoKey, "auto_min" to ::autoMin,
      "auto_max" to ::autoMax, "auto_time" to ::autoTime, "light_glow" to ::lightGlow,
      "glow_core" to ::glowCore, "glow_reach" to ::glowReach, "film_hot" to ::filmHot,
    )
  }

  /** 0xRRGGBB ints of the fog and key light colours */
  fun packedFog(): Int = pack(fogColour)
  /**
   * Channels are truncated, not rounded: 0.55, 0.62, 0.80 gives 140, 158, 204, so 0x8C9ECC.
   */
  fun packedKey(): Int = pack(keyColour)

  /** 0xRRGGBB out of an 0..1 float triple, each channel clamped */

  private fun pack(c: FloatArray): Int =
    (((c[0] * 255.0f).toInt().coerceIn(0, 255) shl 16) or
      ((c[1] * 255.0f).toInt().coerceIn(0, 255) shl 8) or
      (c[2] * 255.0f).toInt().coerceIn(0, 255))
}
