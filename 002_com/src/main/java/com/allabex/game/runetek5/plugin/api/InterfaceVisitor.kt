package com.allabex.game.runetek5.plugin.api

/** [openType] is one of InterfaceOpenType. */
fun interface InterfaceVisitor {
    fun visit(interfaceId: Int, parentWidgetId: Int, openType: Int)
}
