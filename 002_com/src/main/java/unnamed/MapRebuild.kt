/*
 * Starts a map rebuild for the current screen. If HD server keys are present in area mode 0, it
 * reapplies the scene size. When that changes the scene width while in game, it rebuilds at once
 * with a forced update. Otherwise it moves the login, lobby or game screen step to its matching
 * map-build step.
 */
package unnamed

import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.core.constants.MainLogicStep

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object MapRebuild
{
	@JvmStatic
	@OriginalMember(owner = "client!jn", name = "a", descriptor = "(B)V")
	fun rebuildMap()
	{
		if (MapRegion.hdServerKeys != null && MapRegion.areaMode == 0) {
			val prevSceneSizeX = MapRegion.sceneSizeX
			StaticRegionInit.hdApplySceneSize(false)
			if (prevSceneSizeX != MapRegion.sceneSizeX && ClientState.mainLogicStep == MainLogicStep.STEP_GAME_SCREEN) {
				// The update is forced because the centre chunk is unchanged while the scene size
				// changed, and the same-area check would otherwise skip recomputing the origin.
				MapBuildStart.performUpdate(
					MapRegion.hdBaseY,
					MapRegion.hdBaseX,
					MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD,
					true
				)
				return
			}
		}

		if (ClientState.mainLogicStep == MainLogicStep.STEP_LOGIN_SCREEN)
		{
			MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOGIN_SCREEN_MAP_BUILD)
		} else if (ClientState.mainLogicStep == MainLogicStep.STEP_LOBBY_SCREEN)
		{
			MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_LOBBY_SCREEN_MAP_BUILD)
		} else if (ClientState.mainLogicStep == MainLogicStep.STEP_GAME_SCREEN)
		{
			MainLogicStepTransition.setMainLogicStep(MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD)
		}
	}
}
