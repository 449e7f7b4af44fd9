/*
 * Applies a medium-detail preset by writing a fixed value into each graphics preference through
 * setValue. It then applies the default CPU usage and sets the maximum screen size and graphics
 * values. Last, it resets the graphics caches, requests a direct environment transition and flags
 * the window for a resize. Setting animateBackgroundOverride to 1 makes
 * MapBuildStart.performUpdate build at level 0 and skip rebuilds that only change the level.
 */
package unnamed

import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.environment.EnvironmentManager

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object MediumDetailPreset {

	@JvmStatic
	@OriginalMember(owner = "client!io", name = "a", descriptor = "(B)V")
	fun loadMediumDetailPreferences()
	{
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
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.hardShadows, 1)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.lightDetail, 1)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.water, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.fog, 1)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.antiAliasing, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.antiAliasingPreview, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.particles, 1)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.buildArea, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.bloom, 0)

		// The default CPU usage is applied after the detail values and before the screen size and
		// graphics values are written.
		GamePreferences.applyDefaultCpuUsage()

		GamePreferences.uid!!.setValue(GamePreferences.uid!!.maxScreenSize, 1)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.graphics, 3)

		// The caches, environment and window are refreshed only once every value has been written.
		GraphicsCache.resetGraphicCaches()
		EnvironmentManager.requestDirectEnvironmentTransition()
		WindowMode.needsResize = true
	}
}
