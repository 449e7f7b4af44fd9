/*
 * Tears down and rebuilds every toolkit-dependent resource when the rendering toolkit is created
 * or switched, then moves the main logic step so the current screen rebuilds its map under the new
 * toolkit. The order is fixed: the loading-screen thread is stopped and caches and canvas
 * components are reset before the renderer is prepared. Fonts, sprites and chat icons are loaded
 * only afterwards, from ClientState.activeToolkit, which they read once prepareForRendering has
 * run.
 */
package unnamed

import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.LoadingStage
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.graphics.font.FontCombo
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.sprite.StaticMedia
import com.allabex.game.runetek5.plugin.PluginRuntime

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object ToolkitRebuild {

    @JvmStatic
    @OriginalMember(owner = "client!eba", name = "a", descriptor = "(ILjava/lang/String;ZI)V")
    fun loadAssets(localizedText: String?, skipSettingsVerification: Boolean, toolkitId: Int) {
        LoadingScreenThreadStop.killLoginscreenThread()
        SelectionCancelAndGraphicsReset.resetGraphicsCaches()
        CanvasInputReattach.buildCanvasComponents()
        // The font and sprite loads below read ClientState.activeToolkit, so they must follow this
        // call.
        Renderers.prepareForRendering(toolkitId, localizedText, skipSettingsVerification)
        FontCombo.clearFontComboFonts()
        MiniMenu.resetMiniMenuSprites()
        FontCombo.createFonts(ClientState.activeToolkit)
        FontManager.loadDefaultFonts(ClientState.activeToolkit)
        StaticMedia.loadSprites(ClientState.activeToolkit!!, Resource.SPRITES!!)
        // Chat icons are built from nameIconSprites, so this has to come after loadSprites.
        StaticMedia.initializeChatIcons(StaticMedia.nameIconSprites!!)
        InterfaceRectangles.invalidateAllRectangles()
        GraphicsCache.resetGraphicCaches()
        PluginRuntime.toolkitChanged(toolkitId)
        // Login, lobby and game screens each move to their matching map-build step so the scene is
        // rebuilt. The two loading steps instead reinitialise loading tips, and any other step is
        // left unchanged.
        if (ClientState.mainLogicStep == MainLogicStep.STEP_LOGIN_SCREEN) {
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOGIN_SCREEN_MAP_BUILD)
        } else if (ClientState.mainLogicStep == MainLogicStep.STEP_LOBBY_SCREEN) {
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOBBY_SCREEN_MAP_BUILD)
        } else if (ClientState.mainLogicStep == MainLogicStep.STEP_GAME_SCREEN) {
            MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD)
        } else if (
            ClientState.mainLogicStep == MainLogicStep.STEP_LOADING_1 ||
            ClientState.mainLogicStep == MainLogicStep.STEP_LOADING_2
        ) {
            LoadingStage.initializeTips()
        }
    }
}
