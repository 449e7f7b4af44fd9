package com.allabex.game.runetek5.graphics.modern.renderer

/**
 * Water state for the ground/underlay pass. Fields are mutable so one instance can be refilled
 * through [copyInto].
 */
class GroundWater(
  /** Water mode; 0 by default. */
  @JvmField var mode: Int = 0,

  /** Noise texture handle; 0 by default. */
  @JvmField var noiseTexture: Int = 0,

  /** Animation time. */
  @JvmField var time: Float = 0f,

  /** Still-water fog, four components. */
  @JvmField val stillFog: FloatArray = FloatArray(4),

  /** Packed surface colour. */
  @JvmField var colour: Int = 0,

  @JvmField var rippleFogStart: Float = 0f,
  @JvmField var rippleFogDensity: Float = 0f,
  @JvmField var turbulence: Float = 0f,

  /** Lap ambient tint, white by default. */
  @JvmField val lapAmbient: FloatArray = floatArrayOf(1f, 1f, 1f),

  /** Optional lap noise data. */
  @JvmField var lapNoise: FloatArray? = null,
) {
  companion object {
    /** Instance with every field at its default. */
    @JvmField val NONE = GroundWater()
  }

  /**
   * Copy into [target] without allocating.
   */
  fun copyInto(target: GroundWater) {
    target.mode = mode
    target.noiseTexture = noiseTexture
    target.time = time
    // Copied element by element, so the target keeps its own array; a source longer than the
    // target's array throws.
    stillFog.copyInto(target.stillFog)
    target.colour = colour
    target.rippleFogStart = rippleFogStart
    target.rippleFogDensity = rippleFogDensity
    target.turbulence = turbulence
    lapAmbient.copyInto(target.lapAmbient)
    // The lapNoise reference is shared, not copied, so later changes to its elements show in both
    // instances.
    target.lapNoise = lapNoise
  }
}
