package com.allabex.game.runetek5.graphics.modern.renderer

/**
 * Frame statistics for rendering performance monitoring.
 */
data class FrameStats(
  /** Number of model draw calls. */
  var modelDrawCalls: Int = 0,

  /** Number of ground terrain draw calls. */
  var groundDrawCalls: Int = 0,

  /** Total triangles rendered this frame. */
  var triangles: Int = 0,

  /** Number of state changes. */
  var stateChanges: Int = 0,

  /** Number of texture binds. */
  var textureBinds: Int = 0,

  /** Model renderer statistics. */
  var modelStats: ModernModelRenderer.FrameStats? = null,

  /** Ground renderer statistics. */
  var groundStats: ModernGroundRenderer.FrameStats? = null,
) {
  /** Total draw calls. */
  val totalDrawCalls: Int get() = modelDrawCalls + groundDrawCalls

  /**
   * Only the totals are printed; the split model and ground counts and the nested renderer stats
   * are left out.
   */
  override fun toString(): String {
    return "FrameStats(draws=$totalDrawCalls, tris=$triangles, states=$stateChanges, texBinds=$textureBinds)"
  }
}
