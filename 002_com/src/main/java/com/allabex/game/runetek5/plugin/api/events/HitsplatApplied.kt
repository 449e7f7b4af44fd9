package com.allabex.game.runetek5.plugin.api.events

import com.allabex.game.runetek5.plugin.api.Actor

/**  * Dispatched when an actor has a hitsplat applied.
 */
public class HitsplatApplied(
   @JvmField
   public val actor: Actor,
   /**
    * The hitsplat type
    */
   @JvmField
   public val type: Int,
   /**
    * Damage applied to [actor].
    */
   @JvmField
   public val damage: Int,
   @JvmField
   public val soakType: Int,
   /**
    * Damage soaked
    */
   @JvmField
   public val soakDamage: Int,
   @JvmField
   public val delay: Int,
)
