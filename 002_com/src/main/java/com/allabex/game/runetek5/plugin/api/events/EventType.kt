package com.allabex.game.runetek5.plugin.api.events

/** Simple statically defined constants identifying a specific client [event][E]. */
public class EventType<E>(
   @JvmField
   public val id: Int,
   @JvmField
   public val name: String,
) {

   /**
    * The name is shown instead of the id, so log output reads as the event rather than a number.
    */
   override fun toString(): String = name

}
