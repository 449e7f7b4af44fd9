package com.allabex.game.runetek5.plugin.api.events

/**  * MouseClicked is dispatched when the client input manager receives a mouse click event.
 */
public class MouseClicked {
   @JvmField
   public var x: Int = 0

   @JvmField
   public var y: Int = 0

   @JvmField
   public var button: Int = 0

   /**
    * Flag only; no method resets it to false.
    */
   @JvmField
   public var consumed: Boolean = false

   public fun consume() {
      consumed = true
   }
}
