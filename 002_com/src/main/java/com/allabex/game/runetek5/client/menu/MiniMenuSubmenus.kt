/*
 * Finds the menu row under the mouse and, when a plugin supplies a submenu for that row's entry
 * that is not already open, opens it beside the row. Rows are walked from the end of
 * MiniMenu.entryList, so row 0 is the last entry in the list.
 */
package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.plugin.PluginRuntime

import kotlin.jvm.JvmStatic

/**
 * Submenu hover handling for [MiniMenu] (which draws the open submenu itself).
 */
object MiniMenuSubmenus {

    /**
     * Rows are 16 pixels apart, so with the bold font and menuOpenY 100, row 2 has its baseline at
     * 100 + 32 + 33 = 165.
     */
    private fun rowBaseline(row: Int): Int =
        MiniMenu.menuOpenY + row * 16 + if (FontMetrics.useBoldFont) 33 else 31

    @JvmStatic
    fun hoverPlain(mouseY: Int) {
        var row = -1
        var rowY = 0
        for (i in 0 until MiniMenu.entryCount) {
            val ry = rowBaseline(i)
            if (ry - 13 < mouseY && ry + (if (FontMetrics.useBoldFont) 4 else 3) > mouseY) {
                row = i; rowY = ry; break
            }
        }
        if (row < 0) return

        var entry = MiniMenu.entryList.last() as MiniMenuEntry?
        var i = 0
        while (entry != null && i < row) {
            entry = MiniMenu.entryList.previous() as MiniMenuEntry?
            i++
        }
        val submenu = PluginRuntime.submenuOf(entry) ?: return
        if (MiniMenu.activeSubmenu !== submenu) {
            MiniMenu.openSubmenu(submenu, mouseY, rowY - 13)
        }
    }
}
