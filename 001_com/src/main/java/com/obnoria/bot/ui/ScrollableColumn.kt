package com.obnoria.bot.ui

import java.awt.Dimension
import java.awt.LayoutManager
import java.awt.Rectangle
import javax.swing.JPanel
import javax.swing.Scrollable

/**
 * A vertically-scrolling container that keeps its content full-width.
 */
open class ScrollableColumn(layout: java.awt.LayoutManager? = null) :
    JPanel(layout), Scrollable {

    /**
     * Asks the viewport for the content's full preferred size; the enclosing scroll pane may still
     * shrink it.
     */
    override fun getPreferredScrollableViewportSize(): Dimension = preferredSize
    /**
     * A fixed 24-pixel step per arrow click or wheel notch, in either orientation.
     */
    override fun getScrollableUnitIncrement(visibleRect: Rectangle, orientation: Int, direction: Int) = 24
    /**
     * One block scroll moves a full visible page along the scrolled axis.
     */
    override fun getScrollableBlockIncrement(visibleRect: Rectangle, orientation: Int, direction: Int) =
        if (orientation == javax.swing.SwingConstants.VERTICAL) visibleRect.height else visibleRect.width

    /** Track the viewport width so content is sized to the visible width. */
    override fun getScrollableTracksViewportWidth(): Boolean = true
    /**
     * Content keeps its own height, so a taller column scrolls instead of being squeezed.
     */
    override fun getScrollableTracksViewportHeight(): Boolean = false
}
