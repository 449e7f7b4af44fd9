package com.allabex.game.runetek5.client.input.keyboard

import kotlin.jvm.JvmField

/**
 * Source of keyboard input; the shared instance is read by KeyDownCommand.
 */
abstract class KeyRecorder {

  public abstract fun addKeyListeners()

  public abstract fun prepareAwaitingKeys()

  /**
   * Returns null when no recorded key is waiting.
   */
  public abstract fun popHead(): KeyRecord?

  public abstract fun held(key: Int): Boolean

  /** Whether key [key] is held down (the same as [held]). */
  public open fun isPressed(key: Int): Boolean = held(key)

  /** Stops listening to the component and forgets all keys. */
  public abstract fun remove()

  companion object {
    @JvmField
    var keyRecorder: KeyRecorder? = null
  }
}
