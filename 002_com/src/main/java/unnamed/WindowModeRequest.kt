/*
 * Entry point for window-mode changes. It applies the orthographic setting, zeroes
 * nextDimensionUpdateCheck, decides whether the canvas must be replaced and hands off to
 * WindowModeApply with the previous mode.
 */
package unnamed

import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.client.window.WindowModeType

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object WindowModeRequest {

    @JvmStatic
    @OriginalMember(owner = "client!lda", name = "a", descriptor = "(IIBZI)V")
    fun requestWindowMode(
        windowMode: WindowModeType?,
        width: Int,
        replaceCanvas: Boolean,
        height: Int
    ) {
        var replaceCanvas = replaceCanvas
        OrthoMode.applyOrthographicMode()
        WindowMode.nextDimensionUpdateCheck = 0L
        val activeMode = WindowMode.windowMode
        // Canvas replacement is forced when entering or leaving fullscreen, or when the toolkit's
        // forceFixedScreenmode returns false. Only otherwise is the caller's flag kept.
        if (windowMode == WindowModeType.FULLSCREEN || activeMode == WindowModeType.FULLSCREEN) {
            replaceCanvas = true
        }
        if (!ClientState.activeToolkit!!.forceFixedScreenmode()) {
            replaceCanvas = true
        }
        WindowModeApply.applyWindowMode(replaceCanvas, width, activeMode, windowMode, height)
    }
}
