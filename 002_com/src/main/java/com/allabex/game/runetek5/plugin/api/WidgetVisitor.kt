package com.allabex.game.runetek5.plugin.api

/** Used for walking widget hierarchy
 */
fun interface WidgetVisitor {

   /** Visits a single widget */
   fun visit(widget: Widget)

}
