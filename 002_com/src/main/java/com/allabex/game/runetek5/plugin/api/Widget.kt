/*
 * Declares read access to one interface widget: ids, type, layout and screen position, visibility,
 * content, actions and scroll state. It also declares setters for hidden state, text and drag dead
 * time. Children are reached by index through childCount and child, which may return null, or
 * through a visitor for static children.
 */
package com.allabex.game.runetek5.plugin.api

interface Widget {
    fun interfaceId(): Int

    fun componentId(): Int

    fun id(): Int

    fun type(): Int

    fun parentId(): Int

    fun slot(): Int

    fun text(): String?

    fun x(): Int

    fun y(): Int

    fun screenX(): Int

    fun screenY(): Int

    fun width(): Int

    fun height(): Int

    fun isHidden(): Boolean

    fun isDrawnThisFrame(): Boolean

    fun setHidden(hidden: Boolean)

    fun dragDeadTime(): Int

    fun setDragDeadTime(cycles: Int)

    fun setText(text: String?)

    fun itemId(): Int

    fun itemQuantity(): Int

    fun spriteId(): Int

    fun modelId(): Int

    fun colour(): Int

    fun transparency(): Int

    fun actionCount(): Int

    fun action(i: Int): String?

    fun targetText(): String?

    fun name(): String?

    fun scrollX(): Int

    fun scrollY(): Int

    fun scrollWidth(): Int

    fun scrollHeight(): Int

    fun contentType(): Int

    fun childCount(): Int

    fun child(i: Int): Widget?

    fun staticChildren(visitor: WidgetVisitor)
}
