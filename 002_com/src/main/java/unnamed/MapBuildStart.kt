/*
 * Rebuilds the scene around a new map centre chunk. First it records the new centre and build
 * level, switches the main logic step and draws a loading message. It then moves the scene origin
 * and shifts every NPC, player, hint arrow, pending location change, minimap flag and camera value
 * by the difference between the old and new origins. Objects that fall outside the new scene are
 * dropped. Finally it clears the menu, the minimap and the per-scene effect queues.
 */
package unnamed

import com.allabex.game.runetek5.MapList
import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.Minimap
import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.cache.node.ChangeLocationRequest
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.ObjStack
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.staticelements.StaticElements
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.entity.ProjectileAnimation
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.map.minimap.ComponentMinimap
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMap
import com.allabex.game.runetek5.graphics.model.particle.ParticleSystemManager
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.rendering.MessageBox
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.LocAction
import com.allabex.game.runetek5.scene.environment.EnvironmentManager
import com.allabex.game.runetek5.scene.tile.TileMessage
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.tools.LocalizedText

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object MapBuildStart
{
	@JvmStatic
	@OriginalMember(owner = "client!uba", name = "a", descriptor = "(IBIIZ)V")
	fun performUpdate(@OriginalArg(0) baseY: Int, @OriginalArg(2) baseX: Int, @OriginalArg(3) step: MainLogicStep?, @OriginalArg(4) forcedPositionUpdate: Boolean)
	{
		// skip the rebuild when the same map area is already built
		if (!forcedPositionUpdate && baseX == MapRegion.mapCenterChunkX && baseY == MapRegion.mapBaseChunkY)
		{
			// The centre is unchanged and so is the level, so the scene that is already built
			// still matches.
			if (PlayerUpdate.currentLevel == MapRegion.mapBuildLevel) {
				return
			}
			// With the override at 1 the build level is forced to 0 below, so a change of level
			// alone never needs a rebuild.
			if (GamePreferences.uid!!.animateBackgroundOverride!!.value == 1) {
				return
			}
		}

		// These values are stored first because the scene origin computed below is derived from
		// them, and they also serve as the same-area check on the next call.
		MapRegion.mapCenterChunkX = baseX
		MapRegion.mapBaseChunkY = baseY
		MapRegion.mapBuildLevel = PlayerUpdate.currentLevel
		if (GamePreferences.uid!!.animateBackgroundOverride!!.value == 1) {
			MapRegion.mapBuildLevel = 0
		}

		// The step is set before the loading message is drawn, so the client is already in the
		// requested step while the rebuild runs.
		MainLogicStepTransition.setMainLogicStep(step)
		MessageBox.draw(true, FontManager.aClass68_4, FontManager.messageboxFont, LocalizedText.loadingPleaseWaitMessage.get(ClientState.language), ClientState.activeToolkit)

		val oldSceneBaseX = MapRegion.sceneBaseX
		val oldSceneBaseY = MapRegion.sceneBaseY

		// The origin sits half a scene back from the centre chunk, in tiles at 8 per chunk. For
		// example, with sceneSizeX 104 and centre chunk 400, this gives (400 - (104 shr 4)) * 8 =
		// (400 - 6) * 8 = 3152.
		MapRegion.sceneBaseX = (MapRegion.mapCenterChunkX - (MapRegion.sceneSizeX shr 4)) * 8
		MapRegion.sceneBaseY = (MapRegion.mapBaseChunkY - (MapRegion.sceneSizeY shr 4)) * 8

		WorldMap.aClass2_Sub6_Sub4_3 = MapList.getMapDef(MapRegion.mapCenterChunkX * 8, MapRegion.mapBaseChunkY * 8)
		StaticElements.aClass333_3 = null

		// shift in tiles between the old and the new scene origin
		val objectPosDX = MapRegion.sceneBaseX - oldSceneBaseX
		val objectPosDZ = MapRegion.sceneBaseY - oldSceneBaseY

		// During the in-game map-build step NPCs are only shifted, and none are removed. The path
		// history of 10 entries is shifted in tiles, and the fine position by 512 units per tile.
		if (step == MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD) {
			var i = 0
			while (i < NPCList.npcCount) {
				val npcEntityNode = NPCList.NPC_ARRAY[i]
				if (npcEntityNode != null) {
					val npcEntity = npcEntityNode.npc
					var j = 0
					while (j < 10) {
						npcEntity!!.movementBaseX[j] -= objectPosDX
						npcEntity.movementBaseY[j] -= objectPosDZ
						j++
					}
					npcEntity!!.z -= objectPosDZ * 512
					npcEntity.x -= objectPosDX * 512
				}
				i++
			}
		} else {
			// For every other step, the list of NPC update indices is rebuilt from scratch,
			// holding only the NPCs that survive the move.
			NPCList.NPC_UPDATE_INDEX = 0

			var updateNpcMap = false

			// Both limits are the fine coordinate of the last tile, (size - 1) * 512, written two
			// ways.
			val maxNpcX = MapRegion.sceneSizeX * 512 - 512
			val maxNpcY = (MapRegion.sceneSizeY - 1) * 512

			for (index in 0 until NPCList.npcCount)
			{
				val npcEntityNode = NPCList.NPC_ARRAY[index] ?: continue

				val npcEntity = npcEntityNode.npc

				npcEntity!!.z -= objectPosDZ * 512
				npcEntity.x -= objectPosDX * 512

				// An NPC whose shifted fine position leaves the scene loses its type and is
				// unlinked.
				if (npcEntity.x < 0 || npcEntity.x > maxNpcX || npcEntity.z < 0 || maxNpcY < npcEntity.z)
				{
					npcEntity.setNpcType(null)
					npcEntityNode.unlink()
					updateNpcMap = true
				} else {
					// The loop keeps going after a failure so that all 10 path steps are shifted.
					// The NPC is kept only if every step is still inside the scene.
					var moveScene = true

					for(i in 0 until 10)
					{
						npcEntity.movementBaseX[i] -= objectPosDX
						npcEntity.movementBaseY[i] -= objectPosDZ

						if (npcEntity.movementBaseX[i] < 0 || MapRegion.sceneSizeX <= npcEntity.movementBaseX[i] || npcEntity.movementBaseY[i] < 0 || npcEntity.movementBaseY[i] >= MapRegion.sceneSizeY)
						{
							moveScene = false
						}
					}

					if (moveScene)
					{
						NPCList.NPC_UPDATE_INDICES[NPCList.NPC_UPDATE_INDEX++] = npcEntity.playerIndex
					} else {
						npcEntity.setNpcType(null)
						updateNpcMap = true
						npcEntityNode.unlink()
					}
				}
			}

			// After any removal, npcCount and NPC_ARRAY are reloaded from NPC_MAP.
			if (updateNpcMap)
			{
				NPCList.npcCount = NPCList.NPC_MAP.size()
				NPCList.NPC_MAP.toArray(NPCList.NPC_ARRAY as Array<Node?>)
			}
		}

		var i = 0
		// All 2048 player slots are shifted in the same way as NPCs, but players are never removed
		// here.
		while (i < 2048) {
			val playerEntity = PlayerUpdate.players[i]
			if (playerEntity != null) {
				for (j in 0 until 10) {
					playerEntity.movementBaseX[j] -= objectPosDX
					playerEntity.movementBaseY[j] -= objectPosDZ
				}

				playerEntity.x -= objectPosDX * 512
				playerEntity.z -= objectPosDZ * 512
			}
			i++
		}

		for(arrowIndex in PlayerUpdate.HINT_ARROWS.indices)
		{
			val hintArrow = PlayerUpdate.HINT_ARROWS[arrowIndex] ?: continue
			// The arrow's y is shifted by the z-axis delta, in fine units.
			hintArrow.y -= objectPosDZ * 512
			hintArrow.x -= objectPosDX * 512
		}

		var objectQueue: ChangeLocationRequest? = LocAction.pendingRemovals!!.first() as ChangeLocationRequest?
		while (objectQueue != null)
		{
			objectQueue.y -= objectPosDZ
			objectQueue.x -= objectPosDX
			// In area mode 4, shifted requests are kept even when they fall outside the scene.
			if(MapRegion.areaMode != 4 && (objectQueue.x < 0 || objectQueue.y < 0 || MapRegion.sceneSizeX <= objectQueue.x || MapRegion.sceneSizeY <= objectQueue.y)) {
				objectQueue.unlink()
			}
			objectQueue = LocAction.pendingRemovals!!.next() as ChangeLocationRequest?
		}

		// Ground item keys hold absolute tiles, so they are not shifted. They are only dropped
		// when they lie outside the new scene, and this check is skipped in area mode 4.
		if(MapRegion.areaMode != 4)
		{
			var objStack = ObjStack.GROUND_ITEMS.first() as ObjStack?
			while (objStack != null)
			{
				// the key holds the absolute tile x in bits 0-13 and y in bits 14-27
				val x = (objStack.key and 0x3FFFL).toInt() - MapRegion.sceneBaseX
				val y = (objStack.key shr 14 and 0x3FFFL).toInt() - MapRegion.sceneBaseY

				if(x < 0 || y < 0 || MapRegion.sceneSizeX <= x || MapRegion.sceneSizeY <= y) {
					objStack.unlink()
				}

				objStack = ObjStack.GROUND_ITEMS.next() as ObjStack?
			}
		}

		// The flag is shifted only when its X is nonzero.
		if (Minimap.minimapFlagX != 0)
		{
			Minimap.minimapFlagX -= objectPosDX
			Minimap.minimapFlagY -= objectPosDZ
		}

		AreaSoundPlayer.resetAreaSounds()

		// Outside the in-game map-build step, the camera's local targets shift in tiles and its
		// absolute position shifts in fine units. A jump larger than the scene size requests a
		// direct environment transition.
		if (step != MainLogicStep.STEP_GAME_SCREEN_MAP_BUILD)
		{
			Camera.moveToLocalY -= objectPosDZ

			Camera.cameraPositionAbsoluteX -= objectPosDX * 512
			Camera.lookAtLocalX -= objectPosDX
			Camera.lookAtLocalY -= objectPosDZ
			Camera.moveToLocalX -= objectPosDX

			Camera.cameraPositionAbsoluteY -= objectPosDZ * 512

			if (Math.abs(objectPosDX) > MapRegion.sceneSizeX || Math.abs(objectPosDZ) > MapRegion.sceneSizeY)
			{
				EnvironmentManager.requestDirectEnvironmentTransition()
			}
		} else if (Camera.cameraCalculationType == 4)
		{
			Camera.cameraTargetAbsZ -= objectPosDZ * 512
			Camera.cameraBaseX -= objectPosDX * 512

			Camera.cameraBaseZ -= objectPosDZ * 512
			Camera.cameraTargetAbsX -= objectPosDX * 512
		} else {
			Camera.cameraCalculationType = 1
			Camera.roofRemovalTargetY = -1
			Camera.roofRemovalTargetX = -1
		}

		// Menu, minimap, effect queues and particles all belong to the old scene, so they are
		// cleared.
		MiniMenu.reset()
		ComponentMinimap.resetMinimap()
		Renderers.gfxQueue.clear()
		ProjectileAnimation.aClass341_24.clear()
		TileMessage.aClass325_8.clear()
		ParticleSystemManager.destroy()
	}
}
