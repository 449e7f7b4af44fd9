package com.allabex.game.runetek5.graphics.modern.renderer

/**
 * Represents the current rendering pass being executed.
 */
enum class RenderPass {
  /** No pass is currently active */
  NONE,

  /** Shadow map generation pass */
  SHADOW,

  /** Opaque geometry pass */
  OPAQUE,

  /** Transparent/translucent objects pass */
  TRANSPARENT,

  /** Screen-space overlays */
  OVERLAY,
}
