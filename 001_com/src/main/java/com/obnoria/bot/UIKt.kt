/*
 * Holds process-wide UI state, meaning the BotUI instance, the debug flags and the shared log
 * stream, and builds the UI on the Swing event dispatch thread.
 */
package com.obnoria.bot

import com.github.weisj.darklaf.LafManager
import com.github.weisj.darklaf.theme.DarculaTheme
import java.io.OutputStream
import javax.swing.JPopupMenu
import javax.swing.SwingUtilities
import javax.swing.ToolTipManager

/**
 * Assigned in initializeUI, and reading it before then throws
 * UninitializedPropertyAccessException.
 */
lateinit var UI: BotUI

var SETTING_VARP_DEBUG_ENABLED: Boolean = false
var SETTING_VARC_DEBUG_ENABLED: Boolean = false

internal var fileOutputStream: OutputStream? = null

fun initializeUI() {
    runOnEdt {
        LafManager.install(DarculaTheme())
        JPopupMenu.setDefaultLightWeightPopupEnabled(false)
        ToolTipManager.sharedInstance().isLightWeightPopupEnabled = false
        // Show tooltips sooner than the default delay.
        ToolTipManager.sharedInstance().initialDelay = 400
        UI = BotUI()
    }
}

fun runOnEdt(block: () -> Unit) {
    if (SwingUtilities.isEventDispatchThread()) {
        block()
    } else {
        // invokeAndWait blocks the caller until the block has run, so UI is set by the time
        // initializeUI returns.
        SwingUtilities.invokeAndWait {
            block()
        }
    }
}
