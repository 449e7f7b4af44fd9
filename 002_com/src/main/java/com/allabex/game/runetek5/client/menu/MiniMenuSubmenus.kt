package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.plugin.PluginRuntime

import kotlin.jvm.JvmStatic

/**
 * Submenu hover handling and drawing for [MiniMenu].
 */
object MiniMenuSubmenus {

    /**
     * Baseline of a row is 16 px per row plus a header offset of 33 with the bold font or 31
     * otherwise. Example: row 2 with bold gives menuOpenY + 32 + 33.
     */
    private fun rowBaseline(row: Int): Int =
        MiniMenu.menuOpenY + row * 16 + if (FontMetrics.useBoldFont) 33 else 31

    @JvmStatic
    fun hoverPlain(mouseY: Int) {
        var row = -1
        var rowY = 0
        for (i in 0 until MiniMenu.entryCount) {
            val ry = rowBaseline(i)
            // The hit band runs from 13 px above the baseline to 4 px below it with the bold font,
            // or 3 px below with the regular font. Both ends are exclusive.
            if (ry - 13 < mouseY && ry + (if (FontMetrics.useBoldFont) 4 else 3) > mouseY) {
                row = i; rowY = ry; break
            }
        }
        // A pointer that is over no row leaves the submenu state unchanged.
        if (row < 0) return

        // Row 0 is the last list entry, so the walk goes backwards. If the list runs out first,
        // entry becomes null and is passed to submenuOf as null.
        var entry = MiniMenu.entryList.last() as MiniMenuEntry?
        var i = 0
        while (entry != null && i < row) {
            entry = MiniMenu.entryList.previous() as MiniMenuEntry?
            i++
        }
        val submenu = PluginRuntime.submenuOf(entry) ?: return
        // Reopening the same submenu would reset its position on every hover, so this only opens
        // one that is not already active.
        if (MiniMenu.activeSubmenu !== submenu) {
            MiniMenu.openSubmenu(submenu, mouseY, rowY - 13)
        }
    }

    @JvmStatic
    fun drawSimple(toolkit: Toolkit?, mouseX: Int, mouseY: Int) {
        val submenu = MiniMenu.activeSubmenu ?: return
        MiniMenu.drawSimpleMenuBox(
            MiniMenu.activeSubmenuWidth,
            MiniMenu.activeSubmenuY,
            toolkit,
            MiniMenu.activeSubmenuX,
            MiniMenu.activeSubmenuHeight
        )
        val header = MiniMenu.minimenuHeader!!
        // The header uses the submenu's tagStart, drawn 14 px below the box top.
        header.drawString(submenu.tagStart, -10660793, MiniMenu.activeSubmenuY + 14, MiniMenu.activeSubmenuX + 3, -1)
        var row = 0
        var entry = submenu.nodeQueue.first() as MiniMenuEntry?
        while (entry != null) {
            // Rows here have a fixed 31 px offset whatever the font, unlike rowBaseline.
            val y = MiniMenu.activeSubmenuY + row * 16 + 31
            row++
            MiniMenu.drawMenuEntry(
                MiniMenu.activeSubmenuY,
                -256,
                y, toolkit, entry,
                MiniMenu.activeSubmenuWidth,
                mouseY,
                -1,
                MiniMenu.activeSubmenuHeight,
                MiniMenu.activeSubmenuX,
                mouseX
            )
            entry = submenu.nodeQueue.next() as MiniMenuEntry?
        }
        InterfaceRectangles.markRectanglesForFlip(MiniMenu.activeSubmenuWidth, MiniMenu.activeSubmenuY, MiniMenu.activeSubmenuX, MiniMenu.activeSubmenuHeight)
    }

    @JvmStatic
    fun drawStyled(toolkit: Toolkit?, mouseX: Int, mouseY: Int) {
        val submenu = MiniMenu.activeSubmenu ?: return
        MiniMenu.drawStyledMenuHeader(
            MiniMenu.activeSubmenuWidth,
            MiniMenu.activeSubmenuX,
            toolkit,
            submenu.tagStart,
            MiniMenu.activeSubmenuY,
            MiniMenu.activeSubmenuHeight
        )

        var row = 0
        var entry = submenu.nodeQueue.first() as MiniMenuEntry?
        while (entry != null) {
            // This uses the same row layout as the text pass below, 33 px below the top and 16 px
            // per row, so the highlight lines up with its text.
            val yBase = row * 16 + MiniMenu.activeSubmenuY + 20 + 13
            // The highlight is drawn only when the pointer is inside the box horizontally and
            // within the row band. It also requires showOtherLevelIcon on the entry.
            if (MiniMenu.activeSubmenuX < mouseX && MiniMenu.activeSubmenuX + MiniMenu.activeSubmenuWidth > mouseX) {
                if (mouseY > yBase - 13 && yBase + 4 > mouseY && entry.showOtherLevelIcon) {
                    // Alpha is 255 minus the transparency, put in the top byte. A transparency of
                    // 0 gives a fully opaque highlight.
                    toolkit!!.aa(
                        MiniMenu.activeSubmenuX,
                        yBase - 12,
                        MiniMenu.activeSubmenuWidth,
                        16,
                        (255 - MiniMenu.menuHighlightTransparency) shl 24 or MiniMenu.menuHighlightColour,
                        1
                    )
                }
            }
            row++
            entry = submenu.nodeQueue.next() as MiniMenuEntry?
        }

        // The border is drawn after the highlights and before the text, so the text stays on top
        // of both.
        MiniMenu.drawStyledMenuBorder(
            MiniMenu.activeSubmenuX,
            MiniMenu.activeSubmenuWidth,
            MiniMenu.activeSubmenuHeight,
            MiniMenu.activeSubmenuY,
            toolkit
        )

        var row2 = 0
        var entry2 = submenu.nodeQueue.first() as MiniMenuEntry?
        while (entry2 != null) {
            val y = row2 * 16 + MiniMenu.activeSubmenuY + 13 + 20
            row2++
            MiniMenu.drawMenuEntry(
                MiniMenu.activeSubmenuY,
                MiniMenu.menuHoverTextColour or (255 shl 24),
                y, toolkit, entry2,
                MiniMenu.activeSubmenuWidth,
                mouseY,
                MiniMenu.menuTextColour or (255 shl 24),
                MiniMenu.activeSubmenuHeight,
                MiniMenu.activeSubmenuX,
                mouseX
            )
            entry2 = submenu.nodeQueue.next() as MiniMenuEntry?
        }
        InterfaceRectangles.markRectanglesForFlip(MiniMenu.activeSubmenuWidth, MiniMenu.activeSubmenuY, MiniMenu.activeSubmenuX, MiniMenu.activeSubmenuHeight)
    }
}
