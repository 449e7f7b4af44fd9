/*
 * Writes each mouse move into the debug panel's data, unscaled by ClientFeatures. The panel is
 * read from the AtomicReference on every move, so it must be set first or !! throws.
 */
package com.allabex.game.runetek5.graphics.hd

import com.allabex.game.runetek5.client.features.ClientFeatures

import java.awt.event.MouseEvent
import java.awt.event.MouseMotionAdapter
import java.util.concurrent.atomic.AtomicReference

public class HdToolkitDebugPanelTickListenerClosure internal constructor(
    private val panel: AtomicReference<HdDebugPanel?>
) : MouseMotionAdapter() {

    override fun mouseMoved(e: MouseEvent) {
        panel.get()!!.data.mouseX = ClientFeatures.unscale(e.x)
        panel.get()!!.data.mouseY = ClientFeatures.unscale(e.y)
    }

}
