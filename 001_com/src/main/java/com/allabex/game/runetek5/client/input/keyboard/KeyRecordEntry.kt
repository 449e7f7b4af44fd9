/*
 * A mutable key event that implements KeyRecord by returning its public fields unchanged, and
 * extends Node so it can be linked into the client's node structures. Each field starts at zero
 * until the code that creates the entry fills it in.
 */
package com.allabex.game.runetek5.client.input.keyboard

import com.allabex.game.runetek5.cache.node.Node

import kotlin.jvm.JvmField

class KeyRecordEntry : Node<KeyRecordEntry>(), KeyRecord {

  @JvmField
  public var timeSubmitted: Long = 0L

  @JvmField
  public var keyCharacter: Char = 0.toChar()

  @JvmField
  public var keyCode: Int = 0

  @JvmField
  public var type: Int = 0

  @JvmField
  public var flags: Int = 0

  public override fun getType(): Int {
    return type
  }

  public override fun getCharacter(): Char {
    return keyCharacter
  }

  public override fun getCode(): Int {
    return keyCode
  }

  public override fun getFlags(): Int {
    return flags
  }

  public override fun getTimeSubmitted(): Long {
    return timeSubmitted
  }
}
