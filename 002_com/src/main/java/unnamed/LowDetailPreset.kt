/*
 * Writes a fixed low-detail set of graphics preferences. One group of options is set to 1 and the
 * effect options are set to 0. Default CPU usage is applied, and then the max screen size and
 * graphics values are set to 2.
 */
package unnamed

import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.environment.EnvironmentManager

import org.openrs2.deob.annotation.OriginalMember

object LowDetailPreset {

    @OriginalMember(owner = "client!pc", name = "a", descriptor = "(Z)V")
    @JvmStatic
    fun loadLowDetailPreferences() {
        val uid = GamePreferences.uid!!
        uid.setValue(uid.animateBackground, 1)
        uid.setValue(uid.animateBackgroundOverride, 1)
        uid.setValue(uid.removeRoofs, 1)
        uid.setValue(uid.lb, 1)
        uid.setValue(uid.groundDecor, 1)
        uid.setValue(uid.groundBlending, 1)
        uid.setValue(uid.idleAnimations, 0)
        uid.setValue(uid.flickeringEffects, 0)
        uid.setValue(uid.characterShadows, 0)
        uid.setValue(uid.hardShadows, 0)
        uid.setValue(uid.textures, 0)
        uid.setValue(uid.lightDetail, 0)
        uid.setValue(uid.water, 0)
        uid.setValue(uid.fog, 0)
        uid.setValue(uid.antiAliasing, 0)
        uid.setValue(uid.antiAliasingPreview, 0)
        uid.setValue(uid.particles, 0)
        uid.setValue(uid.buildArea, 0)
        uid.setValue(uid.bloom, 0)
        GamePreferences.applyDefaultCpuUsage()
        uid.setValue(uid.maxScreenSize, 2)
        uid.setValue(uid.graphics, 2)
        // Once all values are written, the graphic caches are cleared, an environment transition
        // is requested and a window resize is flagged.
        GraphicsCache.resetGraphicCaches()
        EnvironmentManager.requestDirectEnvironmentTransition()
        WindowMode.needsResize = true
    }
}
