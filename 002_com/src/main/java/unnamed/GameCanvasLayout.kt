/*
 * Sizes and positions the game canvas inside the engine frame or applet. It reads the container
 * size and turns it into logical units; fixed mode then centres a fixed-size canvas, and other
 * modes hand the layout to the interface manager. The result drives the AWT canvas, the toolkit's
 * render surface and, when a base interface is loaded, the interface layout. It works on shared
 * statics in `WindowMode`, `GameShell` and `MiniMenu`, and does nothing while a full-screen frame
 * exists.
 */
package unnamed

import awt.Insets
import awt.height
import awt.insets
import awt.width
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.ModeWhere
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.client.window.WindowModeType
import com.allabex.game.runetek5.client.Client
import java.awt.Container
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalMember

public object GameCanvasLayout {
    @JvmStatic
    @OriginalMember(owner = "client!or", name = "b", descriptor = "(Z)V")
    public fun adjustActiveWindow() {
        val activeClient: client = ActiveClient.activeClient!!
        // Holding the active client's lock keeps the size and position statics consistent while
        // other code that locks the same client reads them.
        synchronized(activeClient) {
            if (WindowMode.fullScreenFrame == null) {
                // Picks the host in order: engine frame, then applet, then fallback applet; the
                // `!!` below fails if all three are null.
                var container: Container? = GameShell.engineFrame
                if (container == null) {
                    container = GameShell.applet
                    if (container == null) {
                        container = GameShell.fallbackApplet
                    }
                }
                WindowMode.resizableScreenWidth = container!!.size.width
                WindowMode.resizableScreenHeight = container.size.height
                var insets: java.awt.Insets? = null
                // Only a top-level frame has borders and a title bar, so only then are insets
                // removed and the size converted from scaled pixels back to logical units with
                // `unscale`.
                if (GameShell.engineFrame === container) {
                    insets = GameShell.engineFrame!!.insets
                    WindowMode.resizableScreenWidth -= insets.left + insets.right
                    WindowMode.resizableScreenHeight -= insets.bottom + insets.top
                    WindowMode.resizableScreenWidth = ClientFeatures.unscale(WindowMode.resizableScreenWidth)
                    WindowMode.resizableScreenHeight = ClientFeatures.unscale(WindowMode.resizableScreenHeight)
                }
                if (WindowMode.windowMode == WindowModeType.FIXED) {
                    GameShell.screenCanvasWidth = GameShell.GAME_WIDTH
                    GameShell.gameCanvasY = 0
                    // Centres the canvas horizontally. For example, a window 200 units wider than
                    // `GAME_WIDTH` gives X = 100, and a narrower window gives a negative X.
                    MiniMenu.gameCanvasX = (WindowMode.resizableScreenWidth - GameShell.GAME_WIDTH) / 2
                    GameShell.screenCanvasHeight = Client.GAME_HEIGHT
                } else {
                    InterfaceManager.canvasAdjustment()
                }
                if (ModeWhere.WTRC != ServerEnvironment.LIVE) {
                    val smallCanvas: Boolean = GameShell.screenCanvasWidth < 1024 && GameShell.screenCanvasHeight < 768
                }
                // The AWT canvas is resized before the toolkit so that the toolkit's surface
                // matches the new canvas size.
                GameShell.gameCanvas!!.setSize(GameShell.screenCanvasWidth, GameShell.screenCanvasHeight)
                if (ClientState.activeToolkit != null) {
                    if (OrthoMode.orthoEnabled) {
                        OrthoMode.resizeOrthoCanvas(GameShell.gameCanvas)
                    } else {
                        ClientState.activeToolkit!!.resizeCanvas(
                            GameShell.gameCanvas,
                            GameShell.screenCanvasWidth,
                            GameShell.screenCanvasHeight
                        )
                    }
                }
                // Positions go back through `scale` to device pixels, and frame insets are added
                // so the canvas sits inside the borders.
                if (GameShell.engineFrame === container) {
                    insets = GameShell.engineFrame!!.insets
                    GameShell.gameCanvas!!.setLocation(
                        insets.left + ClientFeatures.scale(MiniMenu.gameCanvasX),
                        ClientFeatures.scale(GameShell.gameCanvasY) + insets.top
                    )
                } else {
                    GameShell.gameCanvas!!.setLocation(
                        ClientFeatures.scale(MiniMenu.gameCanvasX),
                        ClientFeatures.scale(GameShell.gameCanvasY)
                    )
                }
                // Interfaces are relaid out only when a base window is open; `-1` means none is
                // loaded.
                if (ClientState.BASE_WINDOW_ID != -1) {
                    WindowMode.interfaceResize(true)
                }
                GameShell.clearCanvasBackground()
            }
        }
    }
}
