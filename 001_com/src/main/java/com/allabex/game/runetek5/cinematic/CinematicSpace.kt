package com.allabex.game.runetek5.cinematic

import kotlin.jvm.JvmField

/** Shared state for mapping the cinematic's authored coordinates into the space it plays in. */
internal object CinematicSpace {
  /** Whether a cinematic is currently playing. */
  @JvmField var playing: Boolean = false

  /** Coordinate offset, and the time associated with it. */
  @JvmField var dx: Int = 0
  /**
   * No code shown here reads these; they hold the offset from authored coordinates.
   */
  @JvmField var dy: Int = 0
  @JvmField var t: Double = 0.0
}
