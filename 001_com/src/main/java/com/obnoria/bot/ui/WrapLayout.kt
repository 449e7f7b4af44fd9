package com.obnoria.bot.ui

import java.awt.Container
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JScrollPane
import javax.swing.SwingUtilities

/**
 * A [FlowLayout] whose preferred size wraps its components onto as many rows as the parent's
 * width needs, so a toolbar row grows taller instead of cutting off buttons.
 */
class WrapLayout(align: Int = LEFT, hgap: Int = 5, vgap: Int = 5) : FlowLayout(align, hgap, vgap) {

    override fun preferredLayoutSize(target: Container): Dimension = layoutSize(target, true)

    /**
     * Minimum width is reduced by hgap + 1 so the parent can still shrink the row.
     */
    override fun minimumLayoutSize(target: Container): Dimension =
        layoutSize(target, false).apply { width -= hgap + 1 }

    private fun layoutSize(target: Container, preferred: Boolean): Dimension {
        // Sizes are read under the AWT tree lock so the component list cannot change mid-count.
        synchronized(target.treeLock) {
            // Until the target has a width of its own, the widest ancestor decides where rows
            // break; with none, everything goes on one row.
            var container: Container = target
            while (container.size.width == 0 && container.parent != null) container = container.parent
            var targetWidth = container.size.width
            // Int.MAX_VALUE makes every component fit on one row; the subtraction below stays
            // positive.
            if (targetWidth == 0) targetWidth = Int.MAX_VALUE

            val insets = target.insets
            val maxWidth = targetWidth - (insets.left + insets.right + hgap * 2)

            val size = Dimension(0, 0)
            var rowWidth = 0
            var rowHeight = 0
            for (i in 0 until target.componentCount) {
                val c = target.getComponent(i)
                if (!c.isVisible) continue
                val d = if (preferred) c.preferredSize else c.minimumSize
                // The rowWidth check puts a component wider than the row alone on its own row
                // instead of adding an empty one.
                if (rowWidth + d.width > maxWidth && rowWidth > 0) {
                    addRow(size, rowWidth, rowHeight)
                    rowWidth = 0
                    rowHeight = 0
                }
                if (rowWidth != 0) rowWidth += hgap
                rowWidth += d.width
                rowHeight = maxOf(rowHeight, d.height)
            }
            // The last row is always added; with no visible components the size is only insets and
            // gaps.
            addRow(size, rowWidth, rowHeight)

            size.width += insets.left + insets.right + hgap * 2
            size.height += insets.top + insets.bottom + vgap * 2
            // Inside a scroll pane the row must leave room for the scroll bar, or it never shrinks.
            val scrollPane = SwingUtilities.getAncestorOfClass(JScrollPane::class.java, target)
            if (scrollPane != null && target.isValid) size.width -= hgap + 1
            return size
        }
    }

    private fun addRow(size: Dimension, rowWidth: Int, rowHeight: Int) {
        size.width = maxOf(size.width, rowWidth)
        // vgap goes between rows only, not above the first.
        if (size.height > 0) size.height += vgap
        size.height += rowHeight
    }
}
