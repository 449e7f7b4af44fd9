package com.allabex.game.runetek5.plugin.api.events

import com.allabex.game.runetek5.plugin.api.GrandExchangeOffer

/** * A Grand Exchange offer has been changed.  */
public class GrandExchangeOfferChanged {
   /**
    * A new offer is created with each event and the field is never reassigned, so listeners fill
    * or read that single object.
    */
   @JvmField
   public val offer: GrandExchangeOffer = GrandExchangeOffer()
}
