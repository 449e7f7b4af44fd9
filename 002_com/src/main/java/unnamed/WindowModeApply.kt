/*
 * Applies a requested window mode. It manages the fullscreen frame, measures the host container,
 * then sizes and positions the game canvas, and finally flags interfaces and the screen for a full
 * redraw. A fullscreen request that cannot get a frame falls back to the mode stored in the
 * fixedScreen preference. The measured size goes into WindowMode.resizableScreenWidth/Height,
 * which fixed-mode centring reads, so measuring must come before canvas layout.
 */
package unnamed

import awt.getHeight
import awt.getInsets
import awt.getWidth
import awt.Insets

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.MainLogicManager
import com.allabex.game.runetek5.ModeWhere
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.ServerConnectionReader
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.client.window.WindowModeType
import com.allabex.game.runetek5.network.Connection
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.client.Client

import java.awt.Container

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object WindowModeApply {

    @JvmStatic
    @OriginalMember(owner = "client!rs", name = "a", descriptor = "(BZIIII)V")
    fun applyWindowMode(
        replaceCanvas: Boolean,
        width: Int,
        currentMode: WindowModeType?,
        requestedMode: WindowModeType?,
        height: Int
    ) {
        val fullScreenFrame = WindowMode.fullScreenFrame
        // An existing fullscreen frame is disposed whenever the request is not fullscreen or its
        // size differs, so a resolution change always builds a new frame.
        if (
            fullScreenFrame != null &&
            (requestedMode != WindowModeType.FULLSCREEN ||
            width != WindowMode.fullScreenWidth ||
            height != WindowMode.fullScreenHeight)
        ) {
            InterfaceManager.disposeFrame(fullScreenFrame, GameShell.signLink)
            WindowMode.fullScreenFrame = null
        }
        if (requestedMode == WindowModeType.FULLSCREEN && WindowMode.fullScreenFrame == null) {
            WindowMode.fullScreenFrame = InterfaceManager.calculateFullscreenFrame(height, width, GameShell.signLink, 0)
            // The size is recorded and preferences are saved only when a frame was actually
            // obtained.
            if (WindowMode.fullScreenFrame != null) {
                WindowMode.fullScreenWidth = width
                WindowMode.fullScreenHeight = height
                GamePreferences.savePreferences()
            }
        }
        // If no frame could be created, the method reruns with replaceCanvas true, -1 for both
        // dimensions and the mode from the fixedScreen preference. This call then does nothing
        // more.
        if (requestedMode == WindowModeType.FULLSCREEN && WindowMode.fullScreenFrame == null) {
            val uid = GamePreferences.uid!!
            val fixedScreen = uid.fixedScreen!!
            applyWindowMode(true, -1, currentMode, WindowModeType.fromId(fixedScreen.value), -1)
            return
        }
        var container: Container? = null
        var insets: java.awt.Insets? = null
        // In fullscreen the requested size is used. An applet uses its whole size. The engine
        // frame subtracts its insets and is unscaled to game units: a 1040x800 frame with insets
        // left 8, right 8, top 31 and bottom 8 gives 1024x761 before unscaling.
        if (WindowMode.fullScreenFrame != null) {
            WindowMode.resizableScreenHeight = height
            WindowMode.resizableScreenWidth = width
            container = WindowMode.fullScreenFrame
        } else if (GameShell.engineFrame == null) {
            if (GameShell.applet == null) {
                container = GameShell.anApplet_Sub1_1
            } else {
                container = GameShell.applet
            }
            WindowMode.resizableScreenWidth = container!!.size.width
            WindowMode.resizableScreenHeight = container!!.size.height
        } else {
            container = GameShell.engineFrame
            insets = container!!.getInsets()
            WindowMode.resizableScreenWidth = -insets.left + container!!.size.width - insets.right
            WindowMode.resizableScreenHeight = container!!.size.height - (insets.top + insets.bottom)
            WindowMode.resizableScreenWidth = ClientFeatures.unscale(WindowMode.resizableScreenWidth)
            WindowMode.resizableScreenHeight = ClientFeatures.unscale(WindowMode.resizableScreenHeight)
            container = GameShell.engineFrame
        }
        // Fixed mode uses the constant game size and centres it horizontally. For example, a
        // 1024-wide area and an 800-wide game give gameCanvasX = (1024 - 800) / 2 = 112.
        if (requestedMode == WindowModeType.FIXED) {
            GameShell.screenCanvasWidth = GameShell.GAME_WIDTH
            GameShell.screenCanvasHeight = Client.GAME_HEIGHT
            MiniMenu.gameCanvasX = (WindowMode.resizableScreenWidth - GameShell.GAME_WIDTH) / 2
            GameShell.gameCanvasY = 0
        } else {
            InterfaceManager.canvasAdjustment()
        }
        if (ModeWhere.WTRC != ServerEnvironment.LIVE) {
            var smallCanvas = false
            if (GameShell.screenCanvasWidth < 1024 && GameShell.screenCanvasHeight < 768) {
                smallCanvas = true
            } else {
                smallCanvas = false
            }
        }
        // A canvas replacement goes through CanvasReplace.exitFullscreen. Otherwise the existing
        // canvas is resized in place, through OrthoMode when orthographic rendering is on and
        // through the active toolkit otherwise, then positioned in scaled pixels.
        if (replaceCanvas) {
            CanvasReplace.exitFullscreen()
        } else {
            GameShell.gameCanvas!!.setSize(GameShell.screenCanvasWidth, GameShell.screenCanvasHeight)
            if (OrthoMode.orthoEnabled) {
                OrthoMode.resizeOrthoCanvas(GameShell.gameCanvas)
            } else {
                ClientState.activeToolkit!!.resizeCanvas(
                    GameShell.gameCanvas,
                    GameShell.screenCanvasWidth,
                    GameShell.screenCanvasHeight
                )
            }
            // Only the engine frame adds its insets to the offset. Fullscreen frames and applets
            // place the canvas at the scaled offsets directly.
            if (GameShell.engineFrame == container) {
                insets = GameShell.engineFrame!!.getInsets()
                GameShell.gameCanvas!!.setLocation(
                    ClientFeatures.scale(MiniMenu.gameCanvasX) + insets.left,
                    insets.top + ClientFeatures.scale(GameShell.gameCanvasY)
                )
            } else {
                GameShell.gameCanvas!!.setLocation(
                    ClientFeatures.scale(MiniMenu.gameCanvasX),
                    ClientFeatures.scale(GameShell.gameCanvasY)
                )
            }
        }
        if (requestedMode == WindowModeType.FIXED) {
            WindowMode.resizableMode = false
        } else {
            WindowMode.resizableMode = true
        }
        if (ClientState.BASE_WINDOW_ID != -1) {
            WindowMode.interfaceResize(true)
        }
        // The server is told the new mode only while connected and in a game step.
        if (Connection.connection != null && MainLogicManager.isInGameStep(ClientState.mainLogicStep)) {
            ServerConnectionReader.sendWindowmodePreferenceToServer()
        }
        // Marking all 100 component slots as on top, together with fullRedrawRequested, makes
        // everything repaint at the new layout.
        for (i in 0..99) {
            InterfaceRectangles.IS_COMPONENT_ON_TOP[i] = true
        }
        GameShell.fullRedrawRequested = true
    }
}
