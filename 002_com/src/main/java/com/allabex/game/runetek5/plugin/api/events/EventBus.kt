package com.allabex.game.runetek5.plugin.api.events

/** * EventBus subscriptions.
 * Registers and removes [EventListener] instances for a given [EventType].  */
public interface EventBus {

   /** Subscribes to an [EventType]  */
   public fun <E> subscribe(type: EventType<E>, listener: EventListener<E>)

   /** Unsubscribes from an [EventType]  */
   public fun <E> unsubscribe(type: EventType<E>, listener: EventListener<E>)

}
