package com.allabex.game.runetek5.graphics.modern.util

/**
 * [Grouping] over an [Iterable] of shorts, keyed by the element itself.
 */
class ModelVisualDiagnosticsDrawInlinedGroupingByClosure(private val source: Iterable<Short>) : Grouping<Short, Short> {
    /**
     * Every element is its own key, so grouping collects equal short values together.
     */
    override fun sourceIterator(): Iterator<Short> = source.iterator()
    override fun keyOf(element: Short): Short = element
}
