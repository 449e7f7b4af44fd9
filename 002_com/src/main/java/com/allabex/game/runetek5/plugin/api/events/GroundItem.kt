/*
 * Payload for ITEM_SPAWNED and ITEM_DESPAWNED, giving a ground item's id, amount, scene tile and
 * level; only ownership can change after construction.
 */
package com.allabex.game.runetek5.plugin.api.events

public class GroundItem(
   @JvmField
   public val itemId: Int,
   @JvmField
   public val amount: Int,
   @JvmField
   public val sceneX: Int,
   @JvmField
   public val sceneY: Int,
   @JvmField
   public val level: Int,
) {
   /**
    * Starts at 0, which equals OWNERSHIP_NONE.
    */
   @JvmField
   public var ownership: Int = 0

   public companion object {
      public const val OWNERSHIP_NONE: Int = 0
      public const val OWNERSHIP_SELF: Int = 1
      public const val OWNERSHIP_OTHER: Int = 2
      public const val OWNERSHIP_GROUP: Int = 3
   }
}
