package com.allabex.game.runetek5.plugin.api.events

/** * ClientTick is dispatched every client engine cycle. */
public class ClientTick {
  /**
   * Mutable with a zero default, so the dispatcher sets it before each dispatch and one instance
   * can be reused.
   */
  @JvmField
  public var cycle: Int = 0
}
