package com.allabex.game.runetek5.plugin

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.window.WindowMode

/** JVM-desktop implementation: raise and focus the engine frame. */
internal fun requestWindowFocus(): Boolean {
    // Prefer the full-screen frame, falling back to the engine frame.
    val frame = WindowMode.fullScreenFrame ?: GameShell.engineFrame ?: return false
    // Raising the window first means the focus request targets a visible frame.
    frame.toFront()
    frame.requestFocus()
    // Hand keyboard focus to the canvas too when there is one: Frame.requestFocus alone does
    // not always transfer focus to the AWT canvas child.
    GameShell.gameCanvas?.requestFocusInWindow()
    return true
}
