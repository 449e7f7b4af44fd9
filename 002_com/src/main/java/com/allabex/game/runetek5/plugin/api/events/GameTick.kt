package com.allabex.game.runetek5.plugin.api.events

/** * Dispatched once per game tick. */
public class GameTick {

  /**
   * Both counters default to 0, so a listener cannot tell an unset value from a real tick 0.
   */
  @JvmField
  public var cycle: Int = 0

  @JvmField
  public var serverTick: Int = 0
}
