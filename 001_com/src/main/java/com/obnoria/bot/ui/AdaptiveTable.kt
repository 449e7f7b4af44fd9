package com.obnoria.bot.ui

import javax.swing.JTable
import javax.swing.table.TableModel

/**
 * A table that fills the width of its scroll pane when there is room and scrolls sideways when
 * its columns need more than the pane gives.
 */
class AdaptiveTable(model: TableModel) : JTable(model) {
    init {
        fillsViewportHeight = true
        autoResizeMode = AUTO_RESIZE_SUBSEQUENT_COLUMNS
    }

    /** Sets the preferred widths of the first columns, in order. */
    fun columnWidths(vararg widths: Int) {
        // Widths past the model's column count are ignored, so passing extra widths is harmless.
        widths.forEachIndexed { index, width ->
            if (index < columnModel.columnCount) columnModel.getColumn(index).preferredWidth = width
        }
    }

    override fun getScrollableTracksViewportWidth(): Boolean {
        // Stretch to the viewport only while it is at least as wide as the columns want.
        val viewport = parent ?: return super.getScrollableTracksViewportWidth()
        // Strictly less: once the viewport is no wider than the columns want, the table keeps
        // their widths and scrolls sideways.
        return preferredSize.width < viewport.width
    }

    override fun doLayout() {
        // The mode must be chosen before super lays out, or the columns would be squeezed into the
        // viewport instead of scrolling.
        autoResizeMode = if (getScrollableTracksViewportWidth()) AUTO_RESIZE_SUBSEQUENT_COLUMNS else AUTO_RESIZE_OFF
        super.doLayout()
    }
}
