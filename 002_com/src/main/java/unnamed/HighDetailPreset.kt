/*
 * Applies a fixed preset to the preference object uid, one setValue call per option, with each
 * option taken from that same object. After the detail options it applies the default CPU usage,
 * then sets maxScreenSize to 0 and graphics to 4. Only then does it clear the graphics caches,
 * request a direct environment transition and mark the window as needing a resize.
 */
package unnamed

import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import org.openrs2.deob.annotation.OriginalMember

public object HighDetailPreset {
  @JvmStatic
  @OriginalMember(owner = "client!ns", name = "b", descriptor = "(I)V")
  public fun loadHighDetailPreferences() {
    // uid must be non-null here; otherwise the first !! throws before any option is written.
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.animateBackground, 1)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.animateBackgroundOverride, 1)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.removeRoofs, 2)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.lb, 2)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.groundDecor, 1)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.groundBlending, 1)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.idleAnimations, 1)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.flickeringEffects, 1)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.characterShadows, 1)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.textures, 1)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.hardShadows, 2)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.lightDetail, 1)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.water, 2)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.fog, 1)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.antiAliasing, 0)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.antiAliasingPreview, 0)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.particles, 2)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.buildArea, 0)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.bloom, 0)
    // CPU usage is not set to a fixed value here. It comes from applyDefaultCpuUsage, between the
    // detail options and the screen options.
    GamePreferences.applyDefaultCpuUsage()
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.maxScreenSize, 0)
    GamePreferences.uid!!.setValue(GamePreferences.uid!!.graphics, 4)
    // The caches are reset only after every value above has been written.
    GraphicsCache.resetGraphicCaches()
    EnvironmentManager.requestDirectEnvironmentTransition()
    // This only sets the flag; no resize happens inside this method.
    WindowMode.needsResize = true
  }
}
