package com.allabex.game.runetek5.plugin.api.events

/** Receives dispatched events of type [E].
 */
public fun interface EventListener<E> {

   /** An event has been dispatched
    */
   public fun on(event: E)

}
