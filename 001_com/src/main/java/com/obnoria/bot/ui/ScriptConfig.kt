package com.obnoria.bot.ui

import javax.swing.JScrollPane

/**
 * Optional capability for scripts that expose a config panel.
 */
interface ScriptConfig {
    /**
     * The script supplies the panel already wrapped in a scroll pane.
     */
    val configPanel: JScrollPane

    /** Applies the panel's current fields to the script. */
    fun updateConfig()
}
