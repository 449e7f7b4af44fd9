/*
 * One mutable payload for KEY_INPUT that carries pressed, released and typed keys, told apart by
 * type.
 */
package com.allabex.game.runetek5.plugin.api.events

public class KeyInput {
   /**
    * Starts at 0, which equals PRESSED.
    */
   @JvmField
   public var type: Int = 0

   @JvmField
   public var keyCode: Int = 0

   @JvmField
   public var keyChar: Char = '\u0000'

   @JvmField
   public var modifiers: Int = 0

   @JvmField
   public var consumed: Boolean = false

   /**
    * Sets consumed to true; nothing here sets it back.
    */
   public fun consume() {
      consumed = true
   }

   public companion object {
      public const val PRESSED: Int = 0
      public const val RELEASED: Int = 1
      public const val TYPED: Int = 3
   }
}
