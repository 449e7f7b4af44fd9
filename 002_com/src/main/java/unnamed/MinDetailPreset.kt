/*
 * Writes a fixed low-detail set of values into the preference store held in GamePreferences.uid.
 * It then resets the graphic caches, requests a direct environment transition and flags the window
 * for resizing. Every write goes through uid!!, so uid must be set before this is called, or the
 * first write throws NullPointerException.
 */
package unnamed

import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import org.openrs2.deob.annotation.OriginalMember

object MinDetailPreset {

	@JvmStatic
	@OriginalMember(owner = "client!aw", name = "a", descriptor = "(IZ)V")
	fun loadMinDetailPreferences() {
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.animateBackground, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.animateBackgroundOverride, 0)
		// Most feature switches here are written 0, but roof removal and lb are written 1.
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.removeRoofs, 1)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.lb, 1)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.groundDecor, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.fog, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.groundBlending, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.idleAnimations, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.flickeringEffects, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.characterShadows, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.hardShadows, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.textures, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.lightDetail, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.water, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.antiAliasing, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.antiAliasingPreview, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.particles, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.buildArea, 0)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.bloom, 0)
		// This call sits between the feature switches and the screen-size and graphics writes.
		GamePreferences.applyDefaultCpuUsage()
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.maxScreenSize, 2)
		GamePreferences.uid!!.setValue(GamePreferences.uid!!.graphics, 1)
		// The cache reset, environment transition and resize flag run only after every preference
		// value above has been written.
		GraphicsCache.resetGraphicCaches()
		EnvironmentManager.requestDirectEnvironmentTransition()
		WindowMode.needsResize = true
	}
}
