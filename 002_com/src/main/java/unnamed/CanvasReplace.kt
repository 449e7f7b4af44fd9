/*
 * Restores the display after leaving fullscreen. If the active toolkit asks for canvas
 * replacement, its surface is released, the canvas and input are rebuilt, and the new canvas is
 * registered with ortho mode or with the toolkit at its current size. Otherwise the toolkit named
 * in preferences is loaded again.
 */
package unnamed

import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.preference.GamePreferences

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

internal object CanvasReplace {
    @OriginalMember(owner = "client!wm", name = "b", descriptor = "(I)V")
    @JvmStatic
    fun exitFullscreen() {
        if (ClientState.activeToolkit!!.replaceCanvasOnDisplayUpdate()) {
            // The surface is released before buildCanvasComponents swaps the canvas, so the
            // toolkit no longer draws to the old one.
            ClientState.activeToolkit!!.releaseSurface(GameShell.gameCanvas)
            CanvasInputReattach.buildCanvasComponents()
            if (OrthoMode.orthoEnabled) {
                OrthoMode.addOrthoCanvas(GameShell.gameCanvas)
            } else {
                val size = GameShell.gameCanvas!!.size
                ClientState.activeToolkit!!.addCanvas(GameShell.gameCanvas, size.width, size.height)
            }

            // setCanvas runs after either registration path, so the toolkit ends up targeting the
            // rebuilt canvas.
            ClientState.activeToolkit!!.setCanvas(GameShell.gameCanvas)
        } else {
            val toolkit = GamePreferences.uid!!.toolkit!!.value
            ToolkitSwitch.loadAssets(false, toolkit)
        }

        // Both branches reach this point, so every interface rectangle and the whole screen's
        // ortho tiles are marked for redraw.
        InterfaceRectangles.invalidateAllRectangles()
        OrthoMode.markOrthoTilesDirty(0, GameShell.screenCanvasWidth, 0, GameShell.screenCanvasHeight)
    }
}
