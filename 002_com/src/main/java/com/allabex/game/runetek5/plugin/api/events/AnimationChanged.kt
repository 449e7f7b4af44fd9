package com.allabex.game.runetek5.plugin.api.events

import com.allabex.game.runetek5.plugin.api.Actor

/** Dispatched when an actor has a different animation playing. */
public class AnimationChanged(
   @JvmField
   public val actor: Actor,
   /**
    * New animation
    */
   @JvmField
   public val animationId: Int,
)
