/*
 * Clears HdSettings.panel when the user closes the window this listener is attached to.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.client.features.HdSettings

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

public class HdDebugPanelWindowListener : WindowAdapter() {
    public override fun windowClosing(windowevent: WindowEvent) {
        HdSettings.panel = false
    }
}
