/*
 * On a double-click, sends EnterWorld for the selected world if one is selected and it is
 * available. All other clicks do nothing.
 */
package com.obnoria.pregame

import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.JList

internal class PregameSurfaceBuildLobbyListClosure1x3(
    private val list: JList<PregameWorld>,
    private val surface: PregameSurface
) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        if (e.clickCount != 2) return
        list.selectedValue?.takeIf { it.available }?.let {
            surface.send(PregameAction.EnterWorld(it.id))
        }
    }
}
