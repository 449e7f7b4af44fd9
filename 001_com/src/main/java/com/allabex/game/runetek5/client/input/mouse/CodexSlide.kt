package com.allabex.game.runetek5.client.input.mouse

import kotlin.jvm.JvmStatic

/**
 * Integer cubic ease-out for the codex slide: [remaining] gives the offset still left
 * to travel, falling from [DISTANCE] to exactly 0 once [TICKS] cycles have passed.
 */
object CodexSlide {
  const val TICKS = 7
  const val DISTANCE = 12

  @JvmStatic
  public fun remaining(cycle: Int, startedAt: Int): Int {
    // A start after the current cycle counts as zero elapsed time, so the offset never exceeds
    // DISTANCE.
    val left = TICKS - (cycle - startedAt).coerceAtLeast(0)
    if (left <= 0) return 0
    // Integer division truncates. After 0 ticks: 12*343/343 = 12. After 1 tick: 12*216/343 = 7.
    // After 4 ticks: 12*27/343 = 0.
    return DISTANCE * left * left * left / (TICKS * TICKS * TICKS)
  }
}
