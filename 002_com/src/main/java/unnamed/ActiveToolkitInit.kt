/*
 * Builds ClientState.activeToolkit for a requested toolkit id and then resets the render state
 * that depends on it. Id 0 is created directly. Other ids may first draw the loading message on a
 * temporary id-0 toolkit, which is freed once creation finishes or fails. A failed creation falls
 * back by calling this method again with another id and returning, so only the call that succeeds
 * stores its id and runs the reset steps at the end. Ortho mode is turned off at the start and
 * reapplied last.
 */
package unnamed

import com.allabex.game.runetek5.FontMetricsLoader
import com.allabex.game.runetek5.Fullscreen
import com.allabex.game.runetek5.Js5TextureSource
import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.features.HdFallback
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.font.AbstractFontRenderer
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.sprite.SpriteType
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.preference.impl.ToolkitOption
import com.allabex.game.runetek5.rendering.MessageBox
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import com.allabex.game.runetek5.systeminfo.SystemInfo

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object ActiveToolkitInit {
    /**
     * Initialises the rendering system.
     */
    @JvmStatic
    @OriginalMember(owner = "client!au", name = "a", descriptor = "(Ljava/lang/String;IZI)V")
    fun prepareForRendering(
        @OriginalArg(0) string: String?,
        @OriginalArg(1) toolkitId: Int,
        @OriginalArg(2) skipSettingsVerification: Boolean
    ) {
        // Reapplied by the final step, once the new toolkit and its matrices exist.
        OrthoMode.disableOrthoMode()

        if (toolkitId == 0) {
            // Toolkit 0 has no fallback, so a failure here is not caught.
            ClientState.activeToolkit = CanvasToolkitFactory.create(
                0,
                Js5TextureSource.toolkitMaterialProvider,
                GamePreferences.uid!!.antiAliasingPreview!!.value * 2,
                GameShell.gameCanvas,
                Resource.SHADER
            )

            // If we have a loading message, inform the player.
            if (string != null) {
                ClientState.activeToolkit!!.GA(0)
                // The message font is built from the metrics and sprite group at
                // FontManager.p12FullIndex.
                val loadingMetrics = FontMetricsLoader.getFontMetrics(FontManager.p12FullIndex, Resource.FONT_METRICS)
                val font = ClientState.activeToolkit!!.createFontRenderer(
                    loadingMetrics,
                    SpriteType.decodeGroup(Resource.SPRITES, FontManager.p12FullIndex)
                )
                GameShell.clearCanvasBackground()
                MessageBox.draw(true, font, loadingMetrics, string, ClientState.activeToolkit)
            }
        } else {
            var loadingToolkit: Toolkit? = null
            var font2: AbstractFontRenderer? = null

            // A temporary toolkit shows the loading message while the selected one is built.
            if (string != null) {
                // The temporary toolkit is created with 0 instead of the anti-aliasing preference
                // value doubled.
                loadingToolkit = CanvasToolkitFactory.create(
                    0,
                    Js5TextureSource.toolkitMaterialProvider,
                    0,
                    GameShell.gameCanvas,
                    Resource.SHADER
                )
                loadingToolkit!!.GA(0)
                val loadingMetrics = FontMetricsLoader.getFontMetrics(FontManager.p12FullIndex, Resource.FONT_METRICS)
                font2 = loadingToolkit.createFontRenderer(
                    loadingMetrics,
                    SpriteType.decodeGroup(Resource.SPRITES, FontManager.p12FullIndex)
                )
                GameShell.clearCanvasBackground()
                MessageBox.draw(true, font2, loadingMetrics, string, loadingToolkit)
            }

            // The finally block frees the temporary toolkit on success, on fallback and on an
            // uncaught error, and it ignores errors from free. A fallback's recursive call runs
            // inside the catch, so this call's temporary toolkit stays alive until that call
            // returns.
            try {
                // Build the selected toolkit. If this fails, fall back to another toolkit.
                try {
                    ClientState.activeToolkit = CanvasToolkitFactory.create(
                        toolkitId,
                        Js5TextureSource.toolkitMaterialProvider,
                        GamePreferences.uid!!.antiAliasingPreview!!.value * 2,
                        GameShell.gameCanvas,
                        Resource.SHADER
                    )
                    // The message is drawn again on the temporary toolkit after the selected
                    // toolkit has been created.
                    if (string != null) {
                        loadingToolkit!!.GA(0)
                        val loadingMetrics = FontMetricsLoader.getFontMetrics(FontManager.p12FullIndex, Resource.FONT_METRICS)
                        val font = loadingToolkit.createFontRenderer(
                            loadingMetrics,
                            SpriteType.decodeGroup(Resource.SPRITES, FontManager.p12FullIndex)
                        )
                        GameShell.clearCanvasBackground()
                        MessageBox.draw(true, font, loadingMetrics, string, loadingToolkit)
                    }
                    if (ClientState.activeToolkit!!.utilisesNativeHeap()) {
                        // Use the larger native heap unless the system reports little RAM.
                        var highMemory = true
                        // highMemory stays true when the system info lookup throws, including when
                        // SYSTEM_INFO is null.
                        try {
                            highMemory = SystemInfo.SYSTEM_INFO!!.ram > 256
                        } catch (e: Throwable) {
                        }
                        val memoryPool = if (highMemory) {
                            // 146800640 is 140 × 1048576 and 104857600 is 100 × 1048576. The
                            // smaller heap is used only when the reported ram is 256 or less.
                            ClientState.activeToolkit!!.createHeap(146800640)
                        } else {
                            ClientState.activeToolkit!!.createHeap(104857600)
                        }
                        ClientState.activeToolkit!!.setHeap(memoryPool)
                    }
                } catch (ex: Throwable) {
                    // A failed toolkit 6 is reported to HdFallback, the preference is reset to 0,
                    // and the method retries with toolkit 1. The return skips the setup below,
                    // which the recursive call has already run.
                    if (toolkitId == 6) {
                        HdFallback.failed(ex)
                        GamePreferences.uid!!.setValue<Int>(GamePreferences.uid!!.toolkit, 0)
                        prepareForRendering(string, 1, skipSettingsVerification)
                        return
                    }
                    // Any other failure retries with the id stored in the preference, read before
                    // it is reset to 0. Example: requesting 3 with 2 stored sets renderWithCpu and
                    // retries with 2, while a stored 0 retries on the path with no fallback.
                    val selectedTookit = GamePreferences.uid!!.toolkit!!.value
                    if (selectedTookit == 2) {
                        ToolkitOption.renderWithCpu = true
                    }
                    GamePreferences.uid!!.setValue<Int>(GamePreferences.uid!!.toolkit, 0)
                    prepareForRendering(string, selectedTookit, skipSettingsVerification)
                    return
                }
            } finally {
                // Clean up to free memory.
                font2 = null
                if (loadingToolkit != null) {
                    try {
                        loadingToolkit.free()
                    } catch (e: Throwable) {
                    }
                }
            }
        }

        // Store the toolkit that was loaded.
        GamePreferences.uid!!.toolkit!!.setActive(!skipSettingsVerification)
        // Records the id this call actually created. After a fallback, the recursive call records
        // its own id and this frame has already returned.
        GamePreferences.uid!!.setValue<Any>(GamePreferences.uid!!.toolkit, toolkitId)

        // Reset the rendering state.
        Renderers.freeGpuItemRenderer()
        ClientState.activeToolkit!!.initialize()
        ClientState.activeToolkit!!.X(32)
        // Matrices are recreated from the new toolkit, and the view range, texture and bloom
        // settings that follow are applied to it as well.
        ClientState.cameraMatrix = ClientState.activeToolkit!!.createMatrix()
        InterfaceComponentRenderer.aClass30_6 = ClientState.activeToolkit!!.createMatrix()
        MapRegion.calculateViewRange()
        ClientState.activeToolkit!!.setShrinkTextures(GamePreferences.uid!!.smallTextures!!.value == 1)
        if (ClientState.activeToolkit!!.supportsBloom()) {
            GamePreferences.setBloom(GamePreferences.uid!!.bloom!!.value == 1)
        }
        // Scene sizes are shifted right by 3, which divides by 8: a scene size of 104 gives 13.
        EnvironmentManager.initialize(MapRegion.sceneSizeX shr 3, ClientState.activeToolkit, MapRegion.sceneSizeY shr 3)
        EnvironmentManager.requestDirectEnvironmentTransition()
        // Marks the preferences as not yet saved on the server after the toolkit value is written
        // above.
        GamePreferences.preferencesSavedOnServer = false
        Fullscreen.aClass25Array1 = null
        WindowMode.needsResize = true
        OrthoMode.applyOrthographicMode()
    }
}
