package com.allabex.game.runetek5.client.input.camera

/**
 * Keeps holding the pointer for [graceMs] after the interface closes, so a quick swap from one
 * interface to the next does not release it.
 */
public class UiReleaseGate(private val graceMs: Long = SWAP_GRACE_MS) {
  private var lastOpenAt = NEVER

  /** [uiOpen] at time [now]; true while the gate is still holding the pointer. */
  public fun holding(now: Long, uiOpen: Boolean): Boolean {
    if (uiOpen) {
      lastOpenAt = now
      return true
    }
    // With no open ever seen, it never holds. Otherwise it holds for under graceMs (not equal)
    // after the last open.
    return lastOpenAt != NEVER && now - lastOpenAt < graceMs
  }

  public companion object {
    public const val SWAP_GRACE_MS: Long = 200L
    private const val NEVER = Long.MIN_VALUE
  }
}
