/*
 * Answers whether configured key-hold bindings are currently satisfied by passing the client's key
 * records, held-key limit and shared KeyRecorder into each subscriber's valid check. The named
 * helpers read the minimenu, teleport and run bindings from TypeLists.INTERACTION_DEFAULTS, which
 * must be loaded before they are called.
 */
package com.allabex.game.runetek5.client.input.keyboard

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.inputsubscriber.InputSubscriber
import com.allabex.game.runetek5.config.inputsubscriber.KeyHoldInputSubscriber

import kotlin.jvm.JvmStatic

object KeyDownCommand {

  @JvmStatic
  public fun isActive(subscriber: InputSubscriber?, mouseRecord: MouseRecord?): Boolean {
    // A null subscriber counts as not active instead of failing.
    return subscriber?.valid(
      mouseRecord,
      Client.KEY_RECORDS,
      Client.maximumHeldKeys,
      KeyRecorder.keyRecorder) ?: false
  }

  @JvmStatic
  public fun isActive(keyHoldSubscriber: KeyHoldInputSubscriber?): Boolean {
    return (KeyDownCommand.isActive(keyHoldSubscriber as InputSubscriber?, null as MouseRecord?))
  }

  @JvmStatic
  public fun minimenuKeyDown(): Boolean {
    return (KeyDownCommand.isActive(TypeLists.INTERACTION_DEFAULTS!!.minimenuKey))
  }

  @JvmStatic
  public fun teleportKeyDown(): Boolean {
    return (KeyDownCommand.isActive(TypeLists.INTERACTION_DEFAULTS!!.teleportKey))
  }

  @JvmStatic
  public fun runKeyDown(): Boolean {
    return (KeyDownCommand.isActive(TypeLists.INTERACTION_DEFAULTS!!.toggleRunKey))
  }
}
