/*
 * Rebuilds the game canvas and binds keyboard and mouse input to it again. The old recorders are
 * removed first, the client re-adds its canvas, the canvas is painted black, and new recorders are
 * created on it.
 */
package unnamed

import awt.COLOR_BLACK

import com.allabex.game.runetek5.AbstractMouseManager
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.keyboard.CanvasKeyRecorder
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord

import java.awt.Component

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

internal object CanvasInputReattach {
    @OriginalMember(owner = "client!lo", name = "a", descriptor = "(I)V")
    @JvmStatic
    fun buildCanvasComponents() {
        // Both recorders must already exist, since the !! throws if either is null.
        KeyRecorder.keyRecorder!!.remove()
        MouseRecord.mouseRecorder!!.remove()
        ActiveClient.activeClient!!.addcanvas()
        GameShell.gameCanvas!!.setBackground(COLOR_BLACK)
        // The cursor cache goes back to -1, so no cursor id is remembered from before the rebuild.
        CursorManager.currentCursor = -1
        KeyRecorder.keyRecorder = CanvasKeyRecorder.create(GameShell.gameCanvas as Component?)
        MouseRecord.mouseRecorder = AbstractMouseManager.create(GameShell.gameCanvas as Component?)
    }
}
