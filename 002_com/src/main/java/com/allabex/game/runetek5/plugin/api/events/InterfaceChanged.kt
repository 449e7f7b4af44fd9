package com.allabex.game.runetek5.plugin.api.events

/**  * [interfaceId] indicates which interface was opened or closed.
 *  * [parentWidgetId] indicates which widget the [interfaceId]
 *  * is inserted into, and [openType] how it was opened.
 */
public class InterfaceChanged(
   @JvmField
   public val interfaceId: Int,
   @JvmField
   public val parentWidgetId: Int,
   @JvmField
   public val openType: Int,
)
