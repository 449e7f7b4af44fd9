package com.allabex.game.runetek5.plugin.api.events

/**  * Dispatched when an item container changes.
 *  * [containerId] indicates the type of container.
 */
public class ItemContainerChanged(
   @JvmField
   public val containerId: Int,
)
