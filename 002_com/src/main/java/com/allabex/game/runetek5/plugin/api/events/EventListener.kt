package com.allabex.game.runetek5.plugin.api.events

/** Receives dispatched events of type [E].
 */
public interface EventListener<E> {

   /** An event has been dispatched
    */
   public fun on(event: E)

}
