package com.allabex.game.runetek5.cinematic

/**
 * A subsystem driven by the cinematic timeline.
 */
interface CinematicLayer {
  /** Called once per frame at movie time [t]. */
  fun frame(t: Double) {}

  /** Called when a run of [movie] begins. */
  fun begin(movie: String) {}

  /** Called when the run ends. */
  fun end() {}
}
