/*
 * Builds the right-click mini menu entries for whatever lies under the mouse: players, NPCs,
 * ground item stacks, locs and the terrain tile, plus hovered interface components. tileHovered
 * sets the toolkit's pick matrices, runs pickHovered and closes the pick pass even on failure.
 * pickHovered unprojects the cursor into a world ray to find the hovered tile, then walks the
 * scene's pickable entities and hands each hovered one to playerHovered, npcHovered or its own
 * item and loc code. Every entry goes through MiniMenu.addEntry with a click type per option, and
 * plugins get PluginRuntime.menuTarget calls per target. Stamping Client.cycles into an entity's
 * clientCycles keeps a player or NPC from being listed twice in one cycle, and USE_OPTIONS_FLAGS
 * chooses which targets accept a use-on action.
 */
package com.allabex.game.runetek5.client.menu

import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.Game
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.param.ParamType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.grounditem.GroundItem
import com.allabex.game.runetek5.entity.grounditem.GroundItemNode
import com.allabex.game.runetek5.entity.grounditem.GroundItemWrapper
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.math.Matrix44
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.combat.CombatController
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.scene.MapLoader
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.vardomain.VarDomain
import com.allabex.game.runetek5.vardomain.VarProviders
import kotlin.math.abs
import kotlin.math.min

/**
 * When true, pickHovered adds a face-here entry with click type 60 for the hovered tile ahead of
 * the walk entry; it is only read when no interface selection is active.
 */
@JvmField
var SHOW_FACE_HERE = false

  /**
   * Bit mask read while Client.interfaceSelectionActive holds, choosing which targets get a use-on
   * entry: 1 ground items, 2 NPCs, 4 locs, 8 other players, 16 the local player, 32 interface
   * components, 64 terrain tiles. With bit 64 set, tile picking runs during a selection and offers
   * use-on-tile instead of walking; e.g. a value of 12 allows use on locs and other players only.
   */
  @JvmField
  var USE_OPTIONS_FLAGS = 0

  /**
   * Adds the entries for one player. The local player can only get a use-on-self entry; any other
   * player gets a name label, an optional use-on entry and one entry per non-null slot of
   * Client.PLAYER_OPTIONS, then renames the walk entry and notifies plugins. With onDifferentPlane
   * set, the player gets a single greyed label with no actions.
   */
  @JvmName("playerHovered")
  fun playerHovered(player: PlayerEntity, onDifferentPlane: Boolean) {
    // Adds nothing once the menu already holds 412 or more entries.
    if (MiniMenu.entryCount >= 412) {
      return
    }
    // MY_PLAYER must be set; tileHovered checks this before any picking starts.
    val currentPlayer = PlayerUpdate.MY_PLAYER!!
    if (currentPlayer == player) {
      // Use on self needs both an active selection and bit 16 of USE_OPTIONS_FLAGS.
      if (Client.interfaceSelectionActive && USE_OPTIONS_FLAGS and (1 shl 4) != 0) {
        MiniMenu.addEntry(
          Client.useOnType!!,
          Client.useOnTarget + " -> " + "${TextUtils.setTextColor(16777215)}${LocalizedText.SELF.translate(Client.CURRENT_LANGUAGE!!)}",
          MiniMenu.useOnCursor,
          16,
          -1,
          0L,
          0,
          0,
          true,
          false,
          player.playerIndex,
          false
        )
      }
    } else {
      // elo picks the label: -1 gives the bare name with title, 0 the combat level form, any other
      // value a skill rating, e.g. elo 1500 gives the name, " (", the SKILL_ text, then "1500)".
      val playerName = when (player.elo) {
        -1 ->
          player.getUsernameWithTitle()

        0 -> {
          var showCombatLevel = true
          // When both players carry a cbLevelRelated value, a level gap wider than the smaller of
          // the two swaps the combat-based colour for a fixed one; e.g. levels 70 and 90 with
          // values 10 and 15 give a gap of 20 against a limit of 10.
          if (currentPlayer.cbLevelRelated != -1 && player.cbLevelRelated != -1) {
            val relatedCombatLevel = min(currentPlayer.cbLevelRelated, player.cbLevelRelated)
            val combatLevelDiff = abs(currentPlayer.combatLevel - player.combatLevel)
            if (combatLevelDiff > relatedCombatLevel) {
              showCombatLevel = false
            }
          }
          // STELLAR_DAWN labels the level as a rating; every other game uses the mini menu level
          // text.
          val levelPrefix = if (Client.CURRENT_GAME == Game.STELLAR_DAWN) {
            LocalizedText.RATING_.translate(Client.CURRENT_LANGUAGE!!)
          } else {
            LocalizedText.MINIMENU_LEVEL.translate(Client.CURRENT_LANGUAGE!!)
          }
          // When cbLevelWithSumm exceeds combatLevel the surplus follows a plus sign, so levels
          // 100 and 108 render as the prefix, 100, then +8.
          val matchColor =
            if (showCombatLevel) TextUtils.calculateCombatBasedColor(player.combatLevel, currentPlayer.combatLevel) else TextUtils.setTextColor(
              16777215
            )
          (if (player.combatLevel >= player.cbLevelWithSumm) {
            "${player.getUsernameWithTitle()}$matchColor ($levelPrefix${player.combatLevel})"
          } else {
            "${player.getUsernameWithTitle()}$matchColor ($levelPrefix${player.combatLevel}+${player.cbLevelWithSumm - player.combatLevel})"
          })
        }

        else -> player.getUsernameWithTitle() + " (" + LocalizedText.SKILL_.translate(Client.CURRENT_LANGUAGE!!) + player.elo + ")"
      }

      val playerNameColored = playerName
      // Use on another player needs the same plane and bit 8; the entry's id carries the player
      // index as a Long.
      if (Client.interfaceSelectionActive && !onDifferentPlane && USE_OPTIONS_FLAGS and (1 shl 3) != 0) {
        MiniMenu.addEntry(
          Client.useOnType!!,
          Client.useOnTarget + " -> " + "${TextUtils.setTextColor(16777215)}$playerNameColored",
          MiniMenu.useOnCursor,
          15,
          -1,
          player.playerIndex.toLong(),
          0,
          0,
          true,
          false,
          player.playerIndex,
          false
        )
      }
      // A player on another plane gets only a label, with empty option text, cursor -1 and click
      // type -1.
      if (onDifferentPlane) {
        MiniMenu.addEntry(
          TextUtils.setTextColor(13421772) + playerNameColored, "", -1, -1, 0, 0L, 0, 0, false, true, player.playerIndex, false
        )
      } else {
        // Slots are visited from 7 down to 0, so lower slots are added last; null slots hold no
        // option and are skipped.
        for (j in 7 downTo 0) {
          val playerOption = Client.PLAYER_OPTIONS[j]
          if (playerOption != null) {
            val option = playerOption
            // Offset added to the slot's base click type from PLAYER_OP_BASE_TYPES; 0 keeps the
            // base type and 2000 shifts it.
            var attackClickType = 0
            if (Game.RUNESCAPE == Client.CURRENT_GAME) {
              // Only an option matching the translated Attack text, ignoring case, gets the combat
              // rules; other slots in RUNESCAPE, and every slot in other games, use
              // PLAYER_OPTION_REDUCED_PRIORITY[j].
              if (playerOption.equals(LocalizedText.ATTACK.translate(Client.CURRENT_LANGUAGE!!), ignoreCase = true)) {
                // Set when the client option is on and the target's combat level is above the
                // local player's.
                if (Client.REDUCE_ATTACK_PRIORITY && player.combatLevel > PlayerUpdate.MY_PLAYER!!.combatLevel) {
                  attackClickType = 2000
                }
                // When both players are on a team the team test replaces the level test: different
                // teams give 0, the same team 2000, even if the target outranks us. Otherwise the
                // target's own reduceAttackPriority flag can still force 2000.
                if (PlayerUpdate.MY_PLAYER!!.teamId != 0 && player.teamId != 0) {
                  attackClickType = if (player.teamId != PlayerUpdate.MY_PLAYER!!.teamId) 0 else 2000
                } else if (player.reduceAttackPriority) {
                  attackClickType = 2000
                }
              } else if (Client.PLAYER_OPTION_REDUCED_PRIORITY[j]) {
                attackClickType = 2000
              }
            } else if (Client.PLAYER_OPTION_REDUCED_PRIORITY[j]) {
              attackClickType = 2000
            }
            // The sum passes through Short, so it must stay in the 16-bit signed range to reach
            // addEntry unchanged; e.g. a base of 44 plus 2000 gives 2044.
            val entryClickType = ((Client.PLAYER_OP_BASE_TYPES[j]) + attackClickType).toShort()
            val targetName = TextUtils.setTextColor(16777215) + playerNameColored
            // A slot cursor of -1 falls back to the default attack cursor.
            val cursorId = if (Client.PLAYER_OPTION_CURSORS[j] != -1) Client.PLAYER_OPTION_CURSORS[j] else CursorManager.defaultAttackCursor
            MiniMenu.addEntry(option, targetName, cursorId, entryClickType.toInt(), -1, player.playerIndex.toLong(), 0, 0, true, false, player.playerIndex, false)
          }
        }
      }
      // tileHovered's walk entry has click type 23; the first such entry found takes this player's
      // coloured name as its target text. This happens only for players on our plane.
      if (!onDifferentPlane) {
        var entryNode = MiniMenu.entryList.first as? MiniMenuEntry
        while (entryNode != null) {
          if (entryNode.clickType == 23) {
            entryNode.targetName = TextUtils.setTextColor(16777215) + playerNameColored
            break
          }
          // entryList is walked through its own first and next calls; the loop ends at the first
          // match or at the end of the list.
          entryNode = MiniMenu.entryList.next() as? MiniMenuEntry
        }
      }
      // Plugins add their entries for the player after the client's own.
      val playerCoords = player.absolutePosition.coords
      // Plugins receive the footprint's corner tile: the centre coordinate minus (size - 1) * 256,
      // shifted right by 9; e.g. size 2 at x 1024 gives (1024 - 256) shr 9 = 1.
      PluginRuntime.menuTarget(MenuTarget.PLAYER, playerCoords.x.toInt() - (player.size - 1) * 256 shr 9, playerCoords.z.toInt() - (player.size - 1) * 256 shr 9, player.plane.toInt(), player.playerIndex, player.playerIndex.toLong())
    }
  }

  /**
   * Entry point for scene picking at a window point. It needs non-negative mouse coordinates, a
   * camera matrix, a local player and a loaded region with base coordinates, and adds nothing
   * otherwise.
   */
  @JvmName("tileHovered")
  fun tileHovered(toolkit: AbstractToolkit, mouseX: Int, mouseY: Int) {
    val viewMatrix = Camera.viewProjectionMatrix
    // Between a reconnect and the world's region there is no local player to pick around.
    if (mouseX < 0 || mouseY < 0 || viewMatrix == null || PlayerUpdate.MY_PLAYER == null) {
      return
    }
    val mapRegion = Resource.mapRegion ?: return
    val regionCoords = mapRegion.baseCoordinates ?: return
    val startNanoTime = System.nanoTime()
    // The pick matrices must be set before pickHovered runs any entity's hovered test.
    toolkit.setPickMatrices(viewMatrix, Camera.sunMatrix, MiniMenu.viewportX, MiniMenu.viewportY, Camera.gameAreaWidth, Camera.gameAreaHeight)
    // With PickPass.LIGHT the pass is timed; begin pairs with the end call in the finally block.
    if (PickPass.LIGHT) {
      PickPass.begin()
    }
    // Stays -1 only when pickHovered throws; end is then given the time measured up to the finally
    // block instead.
    var tiledToolkitTimeNanos = -1L
    try {
      pickHovered(toolkit, viewMatrix, regionCoords, mouseX, mouseY)
      tiledToolkitTimeNanos = System.nanoTime() - startNanoTime
      PickPass.verify(toolkit)
    } finally {
      if (PickPass.LIGHT) {
        PickPass.end(if (tiledToolkitTimeNanos >= 0L) tiledToolkitTimeNanos else System.nanoTime() - startNanoTime)
      }
      toolkit.endPickPass()
    }
  }

  /**
   * Works in two stages: the terrain ray finds the hovered tile and adds tile entries, then every
   * scene entity that reports itself hovered is handed to the matching entry builder. x and y are
   * window coordinates; the viewport offset is removed here.
   */
  private fun pickHovered(
    toolkit: AbstractToolkit,
    viewMatrix: Matrix44,
    regionCoords: CoordGrid,
    x: Int,
    y: Int,
  ) {
    // The scratch matrix is set from Camera.sunMatrix, multiplied by viewMatrix and inverted, so
    // the clip-space points below map back into world space.
    val invMatrix = toolkit.getScratchMatrix()
    invMatrix.fromMatrix(Camera.sunMatrix)
    invMatrix.multiplyBy(viewMatrix)
    invMatrix.invert()
    val adjustedX = x - MiniMenu.viewportX
    val adjustedY = y - MiniMenu.viewportY
    val mapRegion = Resource.mapRegion!!
    // Tile entries need a scene and either no active selection or bit 64; otherwise only the
    // entity pass further down runs.
    if (mapRegion.scene != null && (!Client.interfaceSelectionActive || USE_OPTIONS_FLAGS and 64 != 0)) {
      var hoveredX = -1
      var hoveredY = -1
      // Maps the viewport point into -1..1; e.g. width 800 and x 400 give 0, while x 0 gives -1.
      val ndcX = adjustedX * 2.0f / Camera.gameAreaWidth.toFloat() - 1.0f
      val ndcY = adjustedY * 2.0f / Camera.gameAreaHeight.toFloat() - 1.0f
      // Depths -1 and 1 give the near and far ends of the cursor ray; each result is divided by
      // its w component from the shared unprojectionBuffer.
      invMatrix.scale(ndcX, ndcY, -1.0f, StaticMethods.unprojectionBuffer)
      val nearX = StaticMethods.unprojectionBuffer[0] / StaticMethods.unprojectionBuffer[3]
      val nearY = StaticMethods.unprojectionBuffer[1] / StaticMethods.unprojectionBuffer[3]
      val nearZ = StaticMethods.unprojectionBuffer[2] / StaticMethods.unprojectionBuffer[3]
      invMatrix.scale(ndcX, ndcY, 1.0f, StaticMethods.unprojectionBuffer)
      val farX = StaticMethods.unprojectionBuffer[0] / StaticMethods.unprojectionBuffer[3]
      val farY = StaticMethods.unprojectionBuffer[1] / StaticMethods.unprojectionBuffer[3]
      val farZ = StaticMethods.unprojectionBuffer[2] / StaticMethods.unprojectionBuffer[3]
      // t is the fraction along the near-to-far segment where the ray meets terrain; only positive
      // values count, so a miss leaves hoveredX at -1 and adds no tile entries.
      val t = MiniMenu.raycastTerrainIntersection(nearX, nearY, nearZ, farX, farY, farZ, 4)
      if (t > 0.0f) {
        val dx = farX - nearX
        val dz = farZ - nearZ
        // The hit point is near + t * (far - near), truncated to Int; shr 9 turns such coordinates
        // into tile coordinates.
        val ix = (dx * t + nearX).toInt()
        val iz = (t * dz + nearZ).toInt()
        CombatController.groundHovered(ix, iz)
        val footprint = PlayerUpdate.MY_PLAYER!!.size
        // The tile is offset by the local player's footprint: (ix + (size - 1) * 256) shr 9, e.g.
        // ix 1536 gives tile 3 for size 1, and (1536 + 256) shr 9 = 3 for size 2.
        val tileX = (ix + (footprint - 1).shl(8)).shr(9)
        val tileZ = (iz + (footprint - 1).shl(8)).shr(9)
        val level = PlayerUpdate.MY_PLAYER!!.plane
        if (level < 3) {
          // Tile function flags under the cursor; read but currently unused
          val flags: Byte = Resource.mapRegion?.settingsBits?.tileFunctionMasks?.get(1)?.get(ix.shr(9))?.get(iz.shr(9)) ?: 0
        }
        hoveredX = tileX
        hoveredY = tileZ
        PluginRuntime.hoveredTile(tileX, tileZ)
      }
      if (hoveredX != -1 && hoveredY != -1) {
        // Plugins add their entries for the tile before the walk entry.
        PluginRuntime.menuTarget(MenuTarget.TILE, hoveredX, hoveredY, PlayerUpdate.MY_PLAYER!!.plane.toInt(), 0, 0L)
        // This code runs only when the check above passed, so this branch means no selection is
        // active, and the else branch means a selection with bit 64 set.
        if (!Client.interfaceSelectionActive || USE_OPTIONS_FLAGS and 64 == 0) {
          if (SHOW_FACE_HERE) {
            val faceHereLabel = LocalizedText.FACE_HERE.translate(Client.CURRENT_LANGUAGE!!)!!
            MiniMenu.addEntry(faceHereLabel, "", -1, 60, -1, 0L, hoveredX, hoveredY, true, false, hoveredX or hoveredY, true)
          }
          // The walk text comes with the server's cursor packet; until then there is no walk entry
          // (as on the minimap).
          val walkToLabel = InterfaceRenderer.translatedUptext
          // Walking also needs KeyboardMovement to allow click-to-walk.
          if (KeyboardMovement.allowsClickToWalk() && walkToLabel != null) {
            MiniMenu.addEntry(walkToLabel, "", CursorManager.activeCursorId, 23, -1, 0L, hoveredX, hoveredY, true, false, hoveredX or hoveredY, true)
          }
        } else {
          // The selected item is looked up by component hash and slot; if it no longer exists the
          // selection is cancelled and the tile gets no use entry.
          val selectedComponent = Component.listIcomponent(Client.selectedComponentHash, Client.selectedSlotId)
          if (selectedComponent != null) {
            MiniMenu.addEntry(
              Client.useOnType!!,
              " -> ",
              MiniMenu.useOnCursor,
              59,
              -1,
              0L,
              hoveredX,
              hoveredY,
              true,
              false,
              hoveredX or hoveredY,
              true
            )
          } else {
            InterfaceComponentRenderer.cancelInterfaceSelection()
          }
        }
      }
    }
    // The entity pass runs whether or not a tile was hit, but it needs a scene.
    val scene = Resource.mapRegion?.scene ?: return
    val entities = scene.interactiveEntities.entities
    for (reference in entities) {
      // Unless Client.playingAltGame is set, references with no entity or on a plane other than
      // the local player's are skipped; with it set, every reference is tested.
      if (!Client.playingAltGame && (reference.entity == null || reference.entity!!.plane != PlayerUpdate.MY_PLAYER!!.plane)) {
        continue
      }
      // hovered tests the reference against the point, using the pick matrices set in tileHovered.
      if (reference.hovered(toolkit, x, y)) {
        val e = reference.entity ?: continue
        val startX: Int
        val startZ: Int
        // Interactive entities carry their start tile; others derive it from absolute coordinates,
        // e.g. x 1280 shr 9 gives tile 2.
        if (e is AbstractInteractiveEntity) {
          startX = e.startX.toInt()
          startZ = e.startZ.toInt()
        } else {
          val pos = e.absolutePosition ?: continue
          val absCoords = pos.coords ?: continue
          startX = absCoords.x.toInt().shr(9)
          startZ = absCoords.z.toInt().shr(9)
        }
        // For a player standing exactly on its tiles, hidden NPCs and players whose footprint fits
        // inside its footprint are listed first, then the player itself unless it was already
        // listed this cycle.
        if (e is PlayerEntity) {
          val entityPlayer = e
          val pSize = entityPlayer.size
          val playerPosition = entityPlayer.absolutePosition
          if (playerPosition != null) {
            val playerCoords = playerPosition.coords ?: continue
            // Alignment test: an even-sized entity must sit on a tile corner (x and z multiples of
            // 512), an odd-sized one on a tile centre (x and z mod 512 equal to 256). A player
            // between tiles fails and gets no overlap scan.
            if (pSize and 1 == 0 && (playerCoords.x.toInt() and 0x1ff) == 0 && (playerCoords.z.toInt() and 0x1ff) == 0 || ((pSize and 1 == 1 && (playerCoords.x.toInt() and 0x1ff) == 256) && (playerCoords.z.toInt() and 0x1ff) == 256)) {
              // Footprint start: the centre minus (size - 1) * 256, e.g. size 2 at x 1024 gives
              // 768, the centre of tile 1.
              val startX1 = playerCoords.x.toInt() - ((entityPlayer.size - 1).shl(8))
              val startZ1 = playerCoords.z.toInt() - ((entityPlayer.size - 1).shl(8))
              for (j in 0 until Client.NPC_UPDATE_INDEX) {
                val npcNode = Client.NPC_MAP?.get(Client.NPC_UPDATE_INDICES[j].toLong()) as? ObjectNode
                if (npcNode != null) {
                  val npcReference = npcNode.value as? NpcEntity
                  val npcDefinition = npcReference?.definitions
                  if (npcReference != null && npcDefinition != null) {
                    // Only NPCs with isHidden set and not yet listed this cycle are considered.
                    if (npcReference.clientCycles != Client.cycles && npcReference.isHidden) {
                      val npcPosition = npcReference.absolutePosition
                      if (npcPosition != null) {
                        val npcCoords = npcPosition.coords ?: continue
                        val npcX = npcCoords.x.toInt() - (npcDefinition.size - 1).shl(8)
                        val npcZ = npcCoords.z.toInt() - ((npcDefinition.size - 1).shl(8))
                        // An entity fits when its start lies at or past ours and its size is at
                        // most our size minus its tile offset, on each axis; e.g. our size 2
                        // starting at 768 and an NPC of size 1 at 1280 give offset (1280 - 768)
                        // shr 9 = 1, and 1 <= 2 - 1.
                        if (npcX >= startX1 && npcDefinition.size <= entityPlayer.size - (npcX - startX1).shr(9) && npcZ >= startZ1 && npcDefinition.size <= entityPlayer.size - (npcZ - startZ1).shr(
                            9
                          )
                        ) {
                          // The plane check uses the containing player's plane. Stamping
                          // clientCycles afterwards stops later references from listing this NPC
                          // again this cycle.
                          npcHovered(npcReference, entityPlayer.plane != PlayerUpdate.MY_PLAYER!!.plane)
                          npcReference.clientCycles = Client.cycles
                        }
                      }
                    }
                  }
                }
              }
              // The same scan over the out-player indices, excluding the hovered player itself.
              for (j in 0 until PlayerUpdate.NUM_OUT_PLAYER_INDICES) {
                val p = PlayerUpdate.players[PlayerUpdate.OUT_PLAYER_INDICES[j]]
                if (p != null && p.clientCycles != Client.cycles && e != p && p.isHidden) {
                  val gridPos = p.absolutePosition
                  if (gridPos != null) {
                    val playerCoordsInner = gridPos.coords ?: continue
                    val pX = playerCoordsInner.x.toInt() - ((p.size - 1).shl(8))
                    val pZ = playerCoordsInner.z.toInt() - ((p.size - 1).shl(8))
                    if (pX >= startX1 && p.size <= entityPlayer.size - (pX - startX1).shr(9) && pZ >= startZ1 && p.size <= entityPlayer.size - (pZ - startZ1).shr(9)) {
                      playerHovered(p, entityPlayer.plane != PlayerUpdate.MY_PLAYER!!.plane)
                      p.clientCycles = Client.cycles
                    }
                  }
                }
              }
            }
            // Already listed this cycle, e.g. found inside another entity's footprint earlier in
            // this loop.
            if (entityPlayer.clientCycles == Client.cycles) {
              continue
            }
            playerHovered(entityPlayer, entityPlayer.plane != PlayerUpdate.MY_PLAYER!!.plane)
            entityPlayer.clientCycles = Client.cycles
            continue
          }
          // Reached only when the player has no absolute position; no entry is added.
          continue
        }
        // NPCs follow the player pattern: an overlap scan when standing exactly on their tiles,
        // then the NPC itself once per cycle. Sizes come from the definition, not the entity.
        if (e is NpcEntity) {
          val npcEntity = e
          val npcDefinition = npcEntity.definitions
          if (npcDefinition != null) {
            val npcPosition = npcEntity.absolutePosition
            if (npcPosition != null) {
              val npcCoords = npcPosition.coords ?: continue
              if (npcDefinition.size and 1 == 0 && (npcCoords.x.toInt() and 0x1ff) == 0 && (npcCoords.z.toInt() and 0x1ff) == 0 || ((npcDefinition.size and 1 == 1 && (npcCoords.x.toInt() and 0x1ff) == 256) && (npcCoords.z.toInt() and 0x1ff) == 256)) {
                val startX = npcCoords.x.toInt() - ((npcDefinition.size - 1).shl(8))
                val startZ = npcCoords.z.toInt() - ((npcDefinition.size - 1).shl(8))
                for (j in 0 until Client.NPC_UPDATE_INDEX) {
                  val node = Client.NPC_MAP?.get(Client.NPC_UPDATE_INDICES[j].toLong()) as? ObjectNode
                  if (node != null) {
                    val npc = node.value as? NpcEntity
                    val npcDef = npc?.definitions
                    if (npc != null && npcDef != null) {
                      // Excludes the hovered NPC, so it is added only by the check after these
                      // scans.
                      if (npc.clientCycles != Client.cycles && npcEntity != npc && npc.isHidden) {
                        val innerPos = npc.absolutePosition
                        if (innerPos != null) {
                          val innerCoords = innerPos.coords ?: continue
                          val npcStartX = innerCoords.x.toInt() - ((npcDef.size - 1).shl(8))
                          val npcStartZ = innerCoords.z.toInt() - ((npcDef.size - 1).shl(8))
                          if (npcStartX >= startX && npcDef.size <= npcDefinition.size - (npcStartX - startX).shr(9) && npcStartZ >= startZ && npcDef.size <= npcDefinition.size - (npcStartZ - startZ).shr(9)) {
                            npcHovered(npc, npcEntity.plane != PlayerUpdate.MY_PLAYER!!.plane)
                            npc.clientCycles = Client.cycles
                          }
                        }
                      }
                    }
                  }
                }
                // Hidden players within this NPC's footprint, tested the same way.
                for (j in 0 until PlayerUpdate.NUM_OUT_PLAYER_INDICES) {
                  val p = PlayerUpdate.players[PlayerUpdate.OUT_PLAYER_INDICES[j]]
                  if (p != null && p.clientCycles != Client.cycles && p.isHidden) {
                    val pPos = p.absolutePosition
                    if (pPos != null) {
                      val pCoords = pPos.coords ?: continue
                      val pX = pCoords.x.toInt() - ((p.size - 1).shl(8))
                      val pZ = pCoords.z.toInt() - ((p.size - 1).shl(8))
                      if (pX >= startX && p.size <= npcDefinition.size - (pX - startX).shr(9) && pZ >= startZ && p.size <= npcDefinition.size - (pZ - startZ).shr(9)) {
                        playerHovered(p, npcEntity.plane != PlayerUpdate.MY_PLAYER!!.plane)
                        p.clientCycles = Client.cycles
                      }
                    }
                  }
                }
              }
              if (npcEntity.clientCycles == Client.cycles) {
                continue
              }
              npcHovered(npcEntity, npcEntity.plane != PlayerUpdate.MY_PLAYER!!.plane)
              npcEntity.clientCycles = Client.cycles
              continue
            }
            // Reached when the NPC has no absolute position; the next continue covers a missing
            // definition. Neither adds an entry.
            continue
          }
          continue
        }
        // A ground item reference stands for a whole tile stack, looked up by a packed world key;
        // every item in the stack gets its own entries.
        if (e is GroundItem) {
          val worldX = startX + regionCoords.x
          val worldY = startZ + regionCoords.y
          // The key packs the plane from bit 28, world y from bit 14 and world x in the low bits,
          // e.g. plane 1, x 3200, y 3210 give (1 shl 28) or (3210 shl 14) or 3200. x must stay
          // below 16384 to keep clear of y.
          val stackKey = (e.plane.toLong().shl(28)) or (worldY.toLong().shl(14)) or worldX.toLong()
          val stack = Client.GROUND_ITEMS?.get(stackKey) as? GroundItemWrapper
          if (stack != null) {
            // stackIdx is the item's position in the stack, counting 0, 1, 2 in list order, and is
            // passed to addEntry with each of its entries.
            var stackIdx = 0
            var node = stack.groundItems.first() as? GroundItemNode
            while (node != null) {
              // A missing OBJ list or item type ends the walk of the whole stack, not just this
              // item.
              val objType = TypeLists.OBJ?.list(node.id) ?: break
              // Colour: the item's own tooltip colour if it has one, otherwise the members or free
              // default, or 0 when the defaults are not loaded.
              val colourToUse = if (objType.hasTooltipColor) {
                objType.tooltipColor
              } else if (objType.membersOnly) {
                TypeLists.INTERACTION_DEFAULTS?.tooltipColorP2p ?: 0
              } else {
                TypeLists.INTERACTION_DEFAULTS?.tooltipColorF2p ?: 0
              }
              if (Client.interfaceSelectionActive && e.plane == PlayerUpdate.MY_PLAYER!!.plane) {
                // With USE_INTERFACE_ID at -1 there is no param filter; otherwise the item must
                // hold a value for that param different from the param's default to become a use
                // target.
                val useParam = if (MiniMenu.USE_INTERFACE_ID == -1) null else TypeLists.PARAMS?.list(
                  MiniMenu.USE_INTERFACE_ID
                )
                if (USE_OPTIONS_FLAGS and 1 != 0) {
                  if (useParam == null || objType.getCs2Integer(
                      MiniMenu.USE_INTERFACE_ID, useParam.defaultInt
                    ) != useParam.defaultInt
                  ) {
                    val itemName = "${Client.useOnTarget} -> ${TextUtils.setTextColor(colourToUse)}${objType.name}"
                    MiniMenu.addEntry(
                      Client.useOnType!!,
                      itemName,
                      MiniMenu.useOnCursor,
                      17,
                      -1,
                      node.id.toLong(),
                      startX,
                      startZ,
                      true,
                      false,
                      stackIdx,
                      false
                    )
                  }
                }
              }
              if (e.plane == PlayerUpdate.MY_PLAYER!!.plane) {
                val actions = objType.groundActions!!
                // Actions go from last to first; indices 0 to 4 map to types 18 to 22, index 5 to
                // 1004 and any higher index to 0.
                for (actionIdx in actions.indices.reversed()) {
                  val actionText = actions[actionIdx]
                  if (actionText != null) {
                    val clickType = when (actionIdx) {
                      0 -> 18
                      1 -> 19
                      2 -> 20
                      3 -> 21
                      4 -> 22
                      5 -> 1004
                      else -> 0
                    }
                    // The item can set its own cursor for two action indices; any other action
                    // uses the default attack cursor.
                    val cursor = if (actionIdx == objType.customCursorOp1) {
                      objType.customCursorId1
                    } else if (actionIdx == objType.customCursorOp2) {
                      objType.customCursorId2
                    } else {
                      CursorManager.defaultAttackCursor
                    }
                    // With --debug the examine entry carries the item's id.
                    val entryName = "${TextUtils.setTextColor(colourToUse)}${objType.name}${if (clickType == 1004) ClientFeatures.debugSuffix(objType.id) else ""}"
                    MiniMenu.addEntry(
                      actionText,
                      entryName,
                      cursor,
                      clickType,
                      -1,
                      node.id.toLong(),
                      startX,
                      startZ,
                      true,
                      false,
                      stackIdx,
                      false
                    )
                  }
                }
              }
              // Plugins hear about each item in the stack, on any plane, after that item's own
              // entries.
              PluginRuntime.menuTarget(MenuTarget.GROUND_ITEM, startX, startZ, e.plane.toInt(), node.id, node.id.toLong())
              node = stack.groundItems.next as? GroundItemNode
              stackIdx++
            }
            continue
          } else {
            continue
          }
        }
        // A loc takes its type from the region's loc list; a multi-loc picks its variant through
        // the player var provider, and an unresolved type adds nothing.
        if (e is GameObject) {
          val gameObj = e
          val mapRegion = Resource.mapRegion
          var objTypeObj = mapRegion?.loctypeList?.list(gameObj.id)
          if (objTypeObj?.alternativeIds != null) {
            objTypeObj = objTypeObj.getMultiLoc(VarProviders.PLAYER_VAR_PROVIDER as VarDomain)
          }
          if (objTypeObj == null) {
            continue
          }
          if (Client.interfaceSelectionActive && gameObj.plane == PlayerUpdate.MY_PLAYER!!.plane) {
            val param = if (MiniMenu.USE_INTERFACE_ID == -1) null else TypeLists.PARAMS?.list(
              MiniMenu.USE_INTERFACE_ID
            )
            // Bit 4 gates use on locs, with the same param filter as ground items. The entry id is
            // the loc uid from MapLoader.calculateLocUid.
            if (USE_OPTIONS_FLAGS and 4 != 0) {
              val canUse = param == null || objTypeObj.getParamsInt(
                MiniMenu.USE_INTERFACE_ID, param.defaultInt
              ) != param.defaultInt
              if (canUse) {
                val useLabel = "${Client.useOnTarget} -> ${TextUtils.setTextColor(65535)}${objTypeObj.name}"
                MiniMenu.addEntry(
                  Client.useOnType!!,
                  useLabel,
                  MiniMenu.useOnCursor,
                  2,
                  -1,
                  MapLoader.calculateLocUid(gameObj, startX, startZ),
                  startX,
                  startZ,
                  true,
                  false,
                  gameObj.hashCode(),
                  false
                )
              }
            }
          }
          if (gameObj.plane == PlayerUpdate.MY_PLAYER!!.plane) {
            val actions = objTypeObj.actions
            // A loc type with no actions gets no entries and no plugin call.
            if (actions == null) {
              continue
            } else {
              // Indices 0 to 3 map to types 3 to 6, index 4 to 1001, index 5 to 1002 and higher
              // indices to 0.
              for (actionIdx in actions.indices.reversed()) {
                val actionText = actions[actionIdx]
                if (actionText != null) {
                  val clickType = when (actionIdx) {
                    0 -> 3
                    1 -> 4
                    2 -> 5
                    3 -> 6
                    4 -> 1001
                    5 -> 1002
                    else -> 0
                  }
                  val cursor = if (actionIdx == objTypeObj.primaryCursorActionIndex) {
                    objTypeObj.primaryCursor
                  } else if (actionIdx == objTypeObj.secondaryCursorActionIndex) {
                    objTypeObj.secondaryCursor
                  } else {
                    CursorManager.defaultAttackCursor
                  }
                  // With --debug the examine entry carries the loc's id and tile.
                  val entryName = "${TextUtils.setTextColor(65535)}${objTypeObj.name}${if (clickType == 1002) ClientFeatures.debugSuffix(objTypeObj.id, startX + regionCoords.x, startZ + regionCoords.y, gameObj.plane.toInt()) else ""}"
                  MiniMenu.addEntry(
                    actionText,
                    entryName,
                    cursor,
                    clickType,
                    -1,
                    MapLoader.calculateLocUid(gameObj, startX, startZ),
                    startX,
                    startZ,
                    true,
                    false,
                    gameObj.hashCode(),
                    false
                  )
                }
              }
              // Plugins are called once per loc, after all its action entries, with the resolved
              // type's id.
              PluginRuntime.menuTarget(MenuTarget.LOC, startX, startZ, gameObj.plane.toInt(), objTypeObj.id, objTypeObj.id.toLong())
            }
          }
        }
      }
    }
  }

  /**
   * Adds entries for a hovered component in a fixed order: use-on (58), ops 9 down to 5 (1007),
   * the component's use option (25), ops 4 down to 0 (57), then continue (30). Plugins are told
   * first, before any client entry. An op entry's id holds the op number plus one, e.g. op 7 gives
   * 8.
   */
  @JvmName("interfaceComponentHovered")
  fun interfaceComponentHovered(component: Component) {
    PluginRuntime.menuTargetWidget(component)
    val targetParam: ParamType?
    if (Client.interfaceSelectionActive) {
      targetParam = if (MiniMenu.USE_INTERFACE_ID == -1) null else TypeLists.PARAMS?.list(MiniMenu.USE_INTERFACE_ID)
      // Needs settings marking the component as a use target, bit 32 and the param filter;
      // component settings must be non-null because of the !! here.
      if (Client.getComponentSettings(component)!!.isTargetableByUse && USE_OPTIONS_FLAGS and 32 != 0 && (targetParam == null || component.getIntParam(
          targetParam.defaultInt, MiniMenu.USE_INTERFACE_ID
        ) != targetParam.defaultInt)
      ) {
        MiniMenu.addEntry(
          Client.useOnType!!,
          "${Client.useOnTarget} -> ${component.opBase}",
          MiniMenu.useOnCursor,
          58,
          component.containerItemId,
          0L,
          component.slotId,
          component.idHash,
          true,
          false,
          component.idHash or component.slotId,
          false
        )
      }
    }
    // componentMenuOption gives null for unset ops, and those are skipped.
    for (i in 9 downTo 5) {
      val opBase = Component.componentMenuOption(component, i)
      if (opBase != null) {
        MiniMenu.addEntry(
          opBase,
          component.opBase,
          Component.getCursor(component, i),
          1007,
          component.containerItemId,
          (i + 1).toLong(),
          component.slotId,
          component.idHash,
          true,
          false,
          component.idHash or component.slotId,
          false
        )
      }
    }
    var componentUseOptionString = Interface.getUseOptionString(component)
    if (componentUseOptionString != null) {
      MiniMenu.addEntry(
        componentUseOptionString,
        component.opBase,
        component.targetOpCursor,
        25,
        component.containerItemId,
        0L,
        component.slotId,
        component.idHash,
        true,
        false,
        component.slotId or component.idHash,
        false
      )
    }
    for (index in 4 downTo 0) {
      componentUseOptionString = Component.componentMenuOption(component, index)
      if (componentUseOptionString != null) {
        MiniMenu.addEntry(
          componentUseOptionString,
          component.opBase,
          Component.getCursor(component, index),
          57,
          component.containerItemId,
          (index + 1).toLong(),
          component.slotId,
          component.idHash,
          true,
          false,
          component.slotId or component.idHash,
          false
        )
      }
    }
    val componentSettings = Client.getComponentSettings(component)
    // The continue entry uses the component's resumeText, or the translated Continue text when it
    // has none.
    if (componentSettings!!.continueOptionEnabled()) {
      componentUseOptionString = component.resumeText ?: LocalizedText.CONTINUE.translate(Client.CURRENT_LANGUAGE!!)!!
      MiniMenu.addEntry(
        componentUseOptionString,
        "",
        -1,
        30,
        component.containerItemId,
        0L,
        component.slotId,
        component.idHash,
        true,
        false,
        component.slotId or component.idHash,
        false
      )
    }
  }

  /**
   * Adds entries for one NPC: it resolves multi-NPC variants, adds the combat level to the name,
   * offers use-on, lists the actions and finally notifies plugins. A definition that is missing or
   * not visible adds nothing, not even the plugin call.
   */
  @JvmName("npcHovered")
  fun npcHovered(npc: NpcEntity, onDifferentPlane: Boolean) {
    if (MiniMenu.entryCount >= 412) {
      return
    }
    var targetDef = npc.definitions
    var entryName = npc.modifiedName
    if (targetDef?.alternativeIds != null) {
      // A variant lookup that returns null ends with no entries; a variant that is found also
      // replaces the shown name with its own.
      targetDef = targetDef.getMultiNpc(VarProviders.PLAYER_VAR_PROVIDER as VarDomain) ?: return
      entryName = targetDef.name
    }
    if (targetDef != null && targetDef.visible) {
      // A level of 0 leaves the name bare; otherwise the level follows, in a colour from its
      // difference with the local player's level.
      if (npc.modifiedCbLvl != 0) {
        val levelText = if (Client.CURRENT_GAME == Game.STELLAR_DAWN) {
          LocalizedText.RATING_.translate(Client.CURRENT_LANGUAGE!!)
        } else {
          LocalizedText.MINIMENU_LEVEL.translate(Client.CURRENT_LANGUAGE!!)
        }
        val colorTag = TextUtils.calculateCombatBasedColor(npc.modifiedCbLvl, PlayerUpdate.MY_PLAYER!!.combatLevel)
        entryName += "$colorTag ($levelText${npc.modifiedCbLvl})"
      }
      // Use on an NPC needs the same plane and bit 2, with the same param filter as items and
      // locs.
      if (Client.interfaceSelectionActive && !onDifferentPlane) {
        val useParam = if (MiniMenu.USE_INTERFACE_ID == -1) null else TypeLists.PARAMS?.list(MiniMenu.USE_INTERFACE_ID)
        if (USE_OPTIONS_FLAGS and 2 != 0) {
          if (useParam == null || targetDef.getCs2Value(
              MiniMenu.USE_INTERFACE_ID, useParam.defaultInt
            ) != useParam.defaultInt
          ) {
            MiniMenu.addEntry(
              Client.useOnType!!,
              "${Client.useOnTarget} -> ${TextUtils.setTextColor(16776960)}$entryName",
              MiniMenu.useOnCursor,
              8,
              -1,
              npc.playerIndex.toLong(),
              0,
              0,
              true,
              false,
              npc.playerIndex,
              false
            )
          }
        }
      }
      // On another plane the NPC gets no action entries, only the plugin call.
      if (!onDifferentPlane) {
        // With prefixMinimenuOps set, the option texts come from MiniMenu.prefixWithIndex.
        val options = if (Client.prefixMinimenuOps) MiniMenu.prefixWithIndex(targetDef.actions) else targetDef.actions
        if (options != null) {
          for (opId in options.indices.reversed()) {
            val opText = options[opId]
            if (opText != null) {
              // For any non-zero gameType, Attack and Examine are left out of this pass; gameType
              // 1 adds them back below, so other non-zero values drop them entirely.
              if (targetDef.gameType.toInt() != 0 && (opText.equals(LocalizedText.ATTACK.translate(Client.CURRENT_LANGUAGE!!), ignoreCase = true) || opText.equals(LocalizedText.EXAMINE.translate(Client.CURRENT_LANGUAGE!!), ignoreCase = true))) {
                continue
              }
              // Indices 0 to 4 map to types 9 to 13, index 5 to 1003 and higher indices to 0.
              val clickType = when (opId) {
                0 -> 9
                1 -> 10
                2 -> 11
                3 -> 12
                4 -> 13
                5 -> 1003
                else -> 0
              }
              val cursor = if (opId == targetDef.primaryCursorActionIndex) {
                targetDef.primaryCursor
              } else if (opId == targetDef.secondaryCursorActionIndex) {
                targetDef.secondaryCursor
              } else {
                CursorManager.defaultAttackCursor
              }
              // Attack uses the definition's attack cursor, which takes precedence over any
              // per-index cursor.
              val effectiveCursor = if (opText.equals(
                  LocalizedText.ATTACK.translate(Client.CURRENT_LANGUAGE!!),
                  ignoreCase = true
                )
              ) targetDef.attackCursor else cursor
              MiniMenu.addEntry(
                opText,
                TextUtils.setTextColor(16776960) + entryName,
                effectiveCursor,
                clickType,
                -1,
                npc.playerIndex.toLong(),
                0,
                0,
                true,
                false,
                npc.playerIndex,
                false
              )
            }
          }
          // Second pass, in ascending index order, for Attack and Examine only.
          if (targetDef.gameType.toInt() == 1) {
            for (index in options.indices) {
              val opStr = options[index]
              if (opStr == null) {
                continue
              }
              if (opStr.equals(LocalizedText.ATTACK.translate(Client.CURRENT_LANGUAGE!!), ignoreCase = true) || opStr.equals(
                  LocalizedText.EXAMINE.translate(Client.CURRENT_LANGUAGE!!), ignoreCase = true
                )
              ) {
                var reducedPriorityOffset = 0
                // If the NPC's level is above the local player's, 2000 is added to the click type,
                // while index 6 and above stay at 0 without it; e.g. Attack at index 1 on a
                // stronger NPC gives 10 + 2000 = 2010.
                if (npc.modifiedCbLvl > PlayerUpdate.MY_PLAYER!!.combatLevel) {
                  reducedPriorityOffset = 2000
                }
                var clickType = when (index) {
                  0 -> 9
                  1 -> 10
                  2 -> 11
                  3 -> 12
                  4 -> 13
                  5 -> 1003
                  else -> 0
                }
                if (clickType != 0) {
                  clickType += reducedPriorityOffset
                }
                val cursor = if (index == targetDef.primaryCursorActionIndex) {
                  targetDef.primaryCursor
                } else if (index == targetDef.secondaryCursorActionIndex) {
                  targetDef.secondaryCursor
                } else {
                  CursorManager.defaultAttackCursor
                }
                val effectiveCursor = if (opStr.equals(
                    LocalizedText.ATTACK.translate(Client.CURRENT_LANGUAGE!!),
                    ignoreCase = true
                  )
                ) targetDef.attackCursor else cursor
                MiniMenu.addEntry(
                  opStr,
                  TextUtils.setTextColor(16776960) + entryName,
                  effectiveCursor,
                  clickType,
                  -1,
                  npc.playerIndex.toLong(),
                  0,
                  0,
                  true,
                  false,
                  npc.playerIndex,
                  false
                )
              }
            }
          }
        }
      }
      // Plugins add their entries for the npc after the client's own.
      val npcCoords = npc.absolutePosition.coords
      // Uses the same corner-tile calculation as for players, with the size taken from
      // npc.getSize().
      PluginRuntime.menuTarget(MenuTarget.NPC, npcCoords.x.toInt() - (npc.getSize() - 1) * 256 shr 9, npcCoords.z.toInt() - (npc.getSize() - 1) * 256 shr 9, npc.plane.toInt(), npc.playerIndex, npc.playerIndex.toLong())
    }
  }
