/*
 * Turns a mouse position over the 3D viewport into mini-menu entries. tileHovered sets up a camera
 * matrix and projection, either from ortho state or from the Camera picking fields. It casts a ray
 * through the mouse point and uses traceRayToGround to find the ground tile under it, adding tile
 * entries for that tile. It then walks one or two pick lists and adds entries for hovered players,
 * NPCs, ground items and locs, plus hidden players and NPCs that stand wholly inside a hovered
 * entity's footprint. Entities are stamped with the current clientCycle so that none is added
 * twice in one call, and the view depth range is enabled at the start and disabled at the end.
 */
package unnamed

import com.allabex.game.runetek5.ByteArrayPool
import com.allabex.game.runetek5.MapRegion
import com.allabex.game.runetek5.NPCList
import com.allabex.game.runetek5.ObjStackEntity
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.PickList
import com.allabex.game.runetek5.cache.node.ObjStack
import com.allabex.game.runetek5.cache.node.ObjStackEntry
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuBuilder
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.EntityNodeList
import com.allabex.game.runetek5.entity.NPCEntity
import com.allabex.game.runetek5.entity.NPCEntityNode
import com.allabex.game.runetek5.entity.PickableEntity
import com.allabex.game.runetek5.entity.PlayerEntity
import com.allabex.game.runetek5.entity.gameobject.GameObject
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.Matrix
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.hint.HintArrow
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.api.MenuTarget
import com.allabex.game.runetek5.scene.MapLoader
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.scene.SettingsBits
import com.allabex.game.runetek5.statics.OutPlayerIndexCount
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.vardomain.PlayerVarDomain
import com.allabex.game.runetek5.vardomain.VarDomain

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Holds the viewport picking entry point and its ground ray tracer; its only state is the
 * showAdvert flag.
 */
object ViewportMiniMenuPicking {
    /**
     * Does nothing unless both mouse coordinates are non-negative and both Camera.projectionScaleX
     * and ByteArrayPool.projectionScaleY are nonzero. Past that check the toolkit is dereferenced
     * with !! on every path, so a null toolkit throws. Its results are the menu entries and plugin
     * callbacks it makes through MiniMenu, MiniMenuBuilder and PluginRuntime, plus the
     * clientCycles stamps it writes on players and NPCs.
     */
    @JvmStatic
    @OriginalMember(owner = "client!dba", name = "a", descriptor = "(Lclient!ha;IIB)V")
    fun tileHovered(@OriginalArg(0) toolkit: Toolkit?, @OriginalArg(1) mouseX: Int, @OriginalArg(2) mouseY: Int) {
        // These scales are checked here, but the ortho branch replaces them with values read from
        // the toolkit, which is why they are guarded against zero again further down.
        if (mouseX >= 0 && mouseY >= 0 && Camera.projectionScaleX != 0 && ByteArrayPool.projectionScaleY != 0) {
            val matrix: Matrix?
            val projectionCenterX: Int
            val projectionCenterY: Int
            var projectionScaleX: Int
            var projectionScaleY: Int
            val adjustedMouseX: Int
            val adjustedMouseY: Int
            // Ortho branch: applies the non-first-pass viewport and takes the toolkit's current
            // camera matrix. It copies centre X and Y from positions 0 and 1, and scale X and Y
            // from positions 2 and 3, of the array that toolkit.Y() returns. The mouse is shifted
            // by the matching ortho pick offsets so it lines up with that viewport.
            if (OrthoMode.orthoEnabled) {
                OrthoMode.applyOrthoViewport(false)
                matrix = toolkit!!.camera()
                val projectionParams = toolkit.Y()!!
                projectionCenterX = projectionParams[0]
                projectionCenterY = projectionParams[1]
                projectionScaleY = projectionParams[3]
                projectionScaleX = projectionParams[2]
                adjustedMouseX = mouseX + OrthoMode.getOrthoPickOffsetX(false)
                adjustedMouseY = mouseY + OrthoMode.getOrthoPickOffsetY(false)
            } else {
                // Perspective branch: passes the picking centre and scales to the toolkit and
                // builds a new matrix from the Camera picking position and pitch, yaw and roll. It
                // installs that matrix as the toolkit camera and uses the raw mouse position. The
                // same matrix transforms the ray points below.
                toolkit!!.DA(Camera.pickingProjectionCenterX, Camera.pickingProjectionCenterY, Camera.projectionScaleX, ByteArrayPool.projectionScaleY)
                projectionCenterX = Camera.pickingProjectionCenterX
                projectionCenterY = Camera.pickingProjectionCenterY
                projectionScaleX = Camera.projectionScaleX
                projectionScaleY = ByteArrayPool.projectionScaleY
                toolkit.KA(InterfaceComponentRenderer.chatDisplayY, InterfaceComponentRenderer.chatDisplayX, Camera.projectionScaleX, ByteArrayPool.projectionScaleY)
                matrix = toolkit.createMatrix()
                matrix!!.createCamera(Camera.pickingCameraX, Camera.pickingCameraZ, Camera.pickingCameraY, Camera.pickingCameraPitch, Camera.pickingCameraYaw, Camera.pickingCameraRoll)
                toolkit.setCamera(matrix)
                adjustedMouseX = mouseX
                adjustedMouseY = mouseY
            }
            // Paired with applyViewDepthRange(false) at the end of the function. Nothing returns
            // early between the two calls, so once the entry check passes they always run as a
            // pair.
            MapRegion.applyViewDepthRange(true)
            // Scales read from the ortho array can be zero; forcing them to 1 keeps the integer
            // divisions below from throwing ArithmeticException.
            if (projectionScaleX == 0) {
                projectionScaleX = 1
            }
            if (projectionScaleY == 0) {
                projectionScaleY = 1
            }
            // The ground ray is cast only when Scene.aClass65Array2 exists, which traceRayToGround
            // relies on. It also needs either no active interface selection, or a selection whose
            // useTargetMask has bit 64 set; that bit chooses the use-on tile entry below.
            if (Scene.aClass65Array2 != null && (!MiniMenu.interfaceSelectionActive || (MiniMenu.useTargetMask and 64) != 0)) {
                var tileX = -1
                var tileY = -1
                // These two toolkit values are used as the depths of the near and far ray points.
                val nearZ = toolkit.i()
                val farZ = toolkit.XA()
                val nearX: Int
                val nearY: Int
                val farX: Int
                val farY: Int
                // The offset from the projection centre is scaled by depth over projection scale.
                // Example in perspective: mouse X 300, centre 256, scale 512 and nearZ 50 give 50
                // * 44 / 512 = 4, since integer division truncates. In orthographic projection
                // both points get the same X and Y, scaled by HintArrow.scaledOrthoZoom, so the
                // ray runs straight along depth.
                if (OrthoMode.orthographicProjection) {
                    farX = HintArrow.scaledOrthoZoom * (adjustedMouseX - projectionCenterX) / projectionScaleX
                    nearX = farX
                    farY = HintArrow.scaledOrthoZoom * (adjustedMouseY - projectionCenterY) / projectionScaleY
                    nearY = farY
                } else {
                    nearX = nearZ * (adjustedMouseX - projectionCenterX) / projectionScaleX
                    nearY = nearZ * (adjustedMouseY - projectionCenterY) / projectionScaleY
                    farY = farZ * (adjustedMouseY - projectionCenterY) / projectionScaleY
                    farX = (adjustedMouseX - projectionCenterX) * farZ / projectionScaleX
                }
                val nearPoint = intArrayOf(nearX, nearY, nearZ)
                val farPoint = intArrayOf(farX, farY, farZ)
                // project is applied to each array in place, and the arrays are read back
                // afterwards. From here on the points are in the space traceRayToGround samples,
                // where x and z shifted right by 9 give a tile.
                matrix!!.project(nearPoint)
                matrix.project(farPoint)
                // Fraction along the mouse ray (near to far) at which it meets the ground
                val rayT = traceRayToGround(nearPoint[1].toFloat(), farPoint[0].toFloat(), nearPoint[2].toFloat(), farPoint[2].toFloat(), 4, nearPoint[0].toFloat(), farPoint[1].toFloat())
                // The call above passes near Y, far X, near Z, far Z, depth 4, near X and far Y,
                // in the order of traceRayToGround's parameter list. A miss returns -1, and only a
                // positive fraction is used as a hit.
                if (rayT > 0.0f) {
                    // The hit point is interpolated only in X and Z, because the tile is chosen
                    // from those two axes alone.
                    val rayDeltaX = farPoint[0] - nearPoint[0]
                    val rayDeltaZ = farPoint[2] - nearPoint[2]
                    val groundHitX = (nearPoint[0] + rayDeltaX * rayT).toInt()
                    val groundHitZ = (nearPoint[2] + rayDeltaZ * rayT).toInt()
                    // Converts the hit to a tile, shifting by half a tile for each extra unit of
                    // the local player's size. Kotlin's infix shl and shr bind looser than + and
                    // -, so this is ((size - 1) shl 8 + groundHitX) shr 9. Example: size 1 and
                    // groundHitX 1300 give 1300 shr 9 = 2, while size 2 adds 256, and 1556 shr 9 =
                    // 3.
                    tileX = (PlayerUpdate.MY_PLAYER!!.size - 1 shl 8) + groundHitX shr 9
                    tileY = groundHitZ + (PlayerUpdate.MY_PLAYER!!.size - 1 shl 8) shr 9
                    PluginRuntime.hoveredTile(tileX, tileY)
                    var level = PlayerUpdate.MY_PLAYER!!.level.toInt()
                    if (level < 3 && SettingsBits.tileFunctionMasks!![1]!![groundHitX shr 9]!![groundHitZ shr 9].toInt() and 2 != 0) {
                        level++
                    }
                }
                // tileX and tileY stay -1 unless the ray hit the ground, so a miss adds no tile
                // entries.
                if (tileX != -1 && tileY != -1) {
                    // With bit 64 set, the tile gets a single use-on entry with opcode 15 in place
                    // of the normal tile entries. If no component can be found for
                    // MiniMenu.slotId, the selection is cancelled and no entry is added.
                    if (MiniMenu.interfaceSelectionActive && (MiniMenu.useTargetMask and 64) != 0) {
                        val component = Component.getComponentWithSlot(MiniMenu.slotId, MiniMenuBuilder.USE_OPTIONS_FLAGS)
                        if (component == null) {
                            SelectionCancelAndGraphicsReset.cancelInterfaceSelection()
                        } else {
                            MiniMenu.addEntry(false, " ->", tileY, true, tileX, -1, true, 15, (tileX shl 0) or tileY, MiniMenu.useOnType, 0L, MiniMenu.useOnCursor)
                        }
                    } else {
                        // Normal tile entries come in this order: an opcode 12 entry only when
                        // showFaceHere is set, a plugin TILE target on the local player's level,
                        // then the opcode 19 entry with walkHereText and the active cursor.
                        if (MiniMenu.showFaceHere) {
                            MiniMenu.addEntry(false, "", tileY, true, tileX, -1, true, 12, tileY or (tileX shl 0), LocalizedText.aClass351_29.get(ClientState.language), 0L, -1)
                        }
                        PluginRuntime.menuTarget(MenuTarget.TILE, tileX, tileY, PlayerUpdate.MY_PLAYER!!.level.toInt(), 0, 0L)
                        MiniMenu.addEntry(false, "", tileY, true, tileX, -1, true, 19, tileY or (tileX shl 0), MiniMenu.walkHereText, 0L, CursorManager.activeCursorId)
                    }
                }
            }
            // Undoes the ortho viewport that was applied for the tile ray, before each pick pass
            // applies its own.
            if (OrthoMode.orthoEnabled) {
                OrthoMode.restoreOrthoCamera()
            }

            // Ortho mode picks in two passes, one per pick list
            var passIndex = 0
            // In ortho mode the first pass applies the viewport and mouse offset for true and the
            // second for false. Each pass restores the camera at its end.
            while ((if (OrthoMode.orthoEnabled) 2 else 1) > passIndex) {
                val firstPass = passIndex == 0
                val pickList = if (firstPass) {
                    PickList.aClass182_1
                } else {
                    PickList.aClass182_3
                }
                var pickMouseX = mouseX
                var pickMouseY = mouseY
                if (OrthoMode.orthoEnabled) {
                    OrthoMode.applyOrthoViewport(firstPass)
                    pickMouseX = mouseX + OrthoMode.getOrthoPickOffsetX(firstPass)
                    pickMouseY = mouseY + OrthoMode.getOrthoPickOffsetY(firstPass)
                }
                val linkedList: EntityNodeList = pickList!!.entities!!
                var pickableEntity = linkedList.first as PickableEntity?
                while (pickableEntity != null) {
                    var skip = false
                    // When showAdvert is false, entities on a different level from the local
                    // player's are skipped before the hover test. When it is true, every entity in
                    // the list is tested.
                    if (!showAdvert) {
                        if (PlayerUpdate.MY_PLAYER!!.level != pickableEntity.entity!!.level) {
                            skip = true
                        }
                    }
                    if (!skip && pickableEntity.hovered(pickMouseY, pickMouseX, toolkit)) {
                        // startX and startZ are tile coordinates used as menu arguments and for
                        // the ground item key. An AbstractInteractiveEntity supplies its own start
                        // fields; any other entity uses its fine position shifted right by 9, so
                        // an x of 1300 gives tile 2.
                        val startZ: Int
                        val startX: Int
                        if (pickableEntity.entity is AbstractInteractiveEntity) {
                            startZ = (pickableEntity.entity as AbstractInteractiveEntity).startZ
                            startX = (pickableEntity.entity as AbstractInteractiveEntity).startX
                        } else {
                            startZ = pickableEntity.entity!!.z shr 9
                            startX = pickableEntity.entity!!.x shr 9
                        }

                        // A hovered player is handled in two steps. If it is centred on its tiles,
                        // hidden NPCs and hidden other players wholly inside its footprint are
                        // added first. Then the player itself is added, unless its clientCycles
                        // already equals this cycle.
                        if (pickableEntity.entity is PlayerEntity) {
                            val player = pickableEntity.entity as PlayerEntity
                            val playerSize = player.size
                            // Only when centred on a tile: also offer entities standing fully inside its footprint
                            if (playerSize and 1 == 0 && player.x and 511 == 0 && player.z and 511 == 0 || playerSize and 1 == 1 && player.x and 511 == 256 && player.z and 511 == 256) {
                                // These give the fine position of the centre of the footprint's
                                // lowest-X, lowest-Z tile. Example: size 3 at x 1280 gives 1280 -
                                // 512 = 768, the centre of tile 1.
                                val playerStartX = player.x - (player.size - 1 shl 8)
                                val playerStartZ = player.z - (player.size - 1 shl 8)

                                // Walks every index in the NPC update list, skipping indices with
                                // no node in NPC_MAP. Only hidden NPCs not yet stamped this cycle
                                // can qualify.
                                var npcIndex = 0
                                while (npcIndex < NPCList.NPC_UPDATE_INDEX) {
                                    val npcEntityNode = NPCList.NPC_MAP.get(NPCList.NPC_UPDATE_INDICES[npcIndex]) as NPCEntityNode?
                                    if (npcEntityNode != null) {
                                        val npcEntity = npcEntityNode.npc
                                        if (npcEntity!!.clientCycles != ClientState.clientCycle && npcEntity.isHidden) {
                                            val otherNpcStartX = npcEntity.x - (npcEntity.npcType!!.size - 1 shl 8)
                                            val otherNpcStartZ = npcEntity.z - (npcEntity.npcType!!.size - 1 shl 8)
                                            // The other entity fits when its start is not below
                                            // this one's on either axis and its size fits in the
                                            // tiles left after the offset. Example: a size-3
                                            // player starting at 768 and a size-1 NPC starting at
                                            // 1792 give (1792 - 768) shr 9 = 2, and 3 - 2 = 1 >=
                                            // 1, so the NPC fits. An NPC starting at 2304 gives 3
                                            // - 3 = 0, so it does not.
                                            if (playerStartX <= otherNpcStartX && npcEntity.npcType!!.size <= player.size - (otherNpcStartX - playerStartX shr 9) && playerStartZ <= otherNpcStartZ && npcEntity.npcType!!.size <= player.size - (otherNpcStartZ - playerStartZ shr 9)) {
                                                MiniMenuBuilder.npcHovered(PlayerUpdate.MY_PLAYER!!.level != pickableEntity.entity!!.level, npcEntity)
                                                // Stamping the cycle stops this NPC from being added
                                                // again in this call, whether by another footprint
                                                // scan or by its own pick list node, which is
                                                // checked at the NPC step below.
                                                npcEntity.clientCycles = ClientState.clientCycle
                                            }
                                        }
                                    }
                                    npcIndex++
                                }

                                val outPlayerCount = OutPlayerIndexCount.NUM_OUT_PLAYER_INDICES
                                val outPlayerIndices = PlayerUpdate.OUT_PLAYER_INDICES
                                // Repeats the scan for other players, using the out-player index
                                // list and leaving out the player being examined. These entries go
                                // through MiniMenu.playerHovered.
                                for (outPlayerIndex in 0 until outPlayerCount) {
                                    val otherPlayer = PlayerUpdate.players[outPlayerIndices[outPlayerIndex]]
                                    if (otherPlayer != null && ClientState.clientCycle != otherPlayer.clientCycles && player !== otherPlayer && otherPlayer.isHidden) {
                                        val otherStartX = otherPlayer.x - (otherPlayer.size - 1 shl 8)
                                        val otherStartZ = otherPlayer.z - (otherPlayer.size - 1 shl 8)
                                        if (playerStartX <= otherStartX && otherPlayer.size <= player.size - (otherStartX - playerStartX shr 9) && playerStartZ <= otherStartZ && otherPlayer.size <= player.size - (otherStartZ - playerStartZ shr 9)) {
                                            MiniMenu.playerHovered(PlayerUpdate.MY_PLAYER!!.level != pickableEntity.entity!!.level, otherPlayer)
                                            otherPlayer.clientCycles = ClientState.clientCycle
                                        }
                                    }
                                }
                            }

                            // A player already stamped this cycle gets no second entry. The list
                            // is advanced here because continue skips the advance at the bottom of
                            // the loop; without it the loop would revisit the same node forever.
                            if (ClientState.clientCycle == player.clientCycles) {
                                pickableEntity = linkedList.getNext() as PickableEntity?
                                continue
                            }
                            MiniMenu.playerHovered(PlayerUpdate.MY_PLAYER!!.level != pickableEntity.entity!!.level, player)
                            player.clientCycles = ClientState.clientCycle
                        }

                        // An NPC whose npcType is null gets no entries at all, and its footprint
                        // is not scanned.
                        if (pickableEntity.entity is NPCEntity) {
                            val npc = pickableEntity.entity as NPCEntity
                            if (npc.npcType != null) {
                                val type = npc.npcType
                                // Uses the same centring and fit rules as the player case, with
                                // npcType.size. The NPC leaves itself out of its own scan, and
                                // hidden players inside its footprint are offered too.
                                if (type!!.size and 1 == 0 && npc.x and 511 == 0 && npc.z and 511 == 0 || type.size and 1 == 1 && npc.x and 511 == 256 && npc.z and 511 == 256) {
                                    val npcStartX = npc.x - (npc.npcType!!.size - 1 shl 8)
                                    val npcStartZ = npc.z - (npc.npcType!!.size - 1 shl 8)

                                    var npcIndex = 0
                                    while (npcIndex < NPCList.NPC_UPDATE_INDEX) {
                                        val otherNpcNode = NPCList.NPC_MAP.get(NPCList.NPC_UPDATE_INDICES[npcIndex]) as NPCEntityNode?
                                        if (otherNpcNode != null) {
                                            val otherNpc = otherNpcNode.npc
                                            if (ClientState.clientCycle != otherNpc!!.clientCycles && npc !== otherNpc && otherNpc.isHidden) {
                                                val otherNpcStartX = otherNpc.x - (otherNpc.npcType!!.size - 1 shl 8)
                                                val otherNpcStartZ = otherNpc.z - (otherNpc.npcType!!.size - 1 shl 8)
                                                if (otherNpcStartX >= npcStartX && npc.npcType!!.size - (otherNpcStartX - npcStartX shr 9) >= otherNpc.npcType!!.size && otherNpcStartZ >= npcStartZ && npc.npcType!!.size - (otherNpcStartZ - npcStartZ shr 9) >= otherNpc.npcType!!.size) {
                                                    MiniMenuBuilder.npcHovered(PlayerUpdate.MY_PLAYER!!.level != pickableEntity.entity!!.level, otherNpc)
                                                    otherNpc.clientCycles = ClientState.clientCycle
                                                }
                                            }
                                        }
                                        npcIndex++
                                    }

                                    val outPlayerCount = OutPlayerIndexCount.NUM_OUT_PLAYER_INDICES
                                    val outPlayerIndices = PlayerUpdate.OUT_PLAYER_INDICES
                                    for (outPlayerIndex in 0 until outPlayerCount) {
                                        val otherPlayer = PlayerUpdate.players[outPlayerIndices[outPlayerIndex]]
                                        if (otherPlayer != null && otherPlayer.clientCycles != ClientState.clientCycle && otherPlayer.isHidden) {
                                            val otherPlayerStartX = otherPlayer.x - (otherPlayer.size - 1 shl 8)
                                            val otherPlayerStartZ = otherPlayer.z - (otherPlayer.size - 1 shl 8)
                                            if (npcStartX <= otherPlayerStartX && otherPlayer.size <= npc.npcType!!.size - (otherPlayerStartX - npcStartX shr 9) && npcStartZ <= otherPlayerStartZ && otherPlayer.size <= npc.npcType!!.size - (otherPlayerStartZ - npcStartZ shr 9)) {
                                                MiniMenu.playerHovered(PlayerUpdate.MY_PLAYER!!.level != pickableEntity.entity!!.level, otherPlayer)
                                                otherPlayer.clientCycles = ClientState.clientCycle
                                            }
                                        }
                                    }
                                }

                                // Same skip as for players: the explicit advance is needed because
                                // continue jumps past the one at the bottom of the loop.
                                if (npc.clientCycles == ClientState.clientCycle) {
                                    pickableEntity = linkedList.getNext() as PickableEntity?
                                    continue
                                }

                                MiniMenuBuilder.npcHovered(pickableEntity.entity!!.level != PlayerUpdate.MY_PLAYER!!.level, npc)
                                npc.clientCycles = ClientState.clientCycle
                            }
                        }

                        // Ground items: the scene-local tile is made absolute with the scene base,
                        // then packed as level shl 28, Z shl 14 and X. For example, level 1, Z
                        // 3200 and X 3222 give 268435456 + 52428800 + 3222 = 320867478. Absolute X
                        // and Z must stay below 16384 or their fields overlap.
                        if (pickableEntity.entity is ObjStackEntity) {
                            val absX = MapRegion.sceneBaseX + startX
                            val absZ = startZ + MapRegion.sceneBaseY
                            val objStack = ObjStack.GROUND_ITEMS.get((pickableEntity.entity!!.level.toInt() shl 28) or (absZ shl 14) or absX) as ObjStack?
                            if (objStack != null) {
                                // Items are walked from the stack's last entry backwards.
                                // objEntryIndex counts 0, 1, 2 in that walk order and is passed as
                                // each entry's argument.
                                var objEntryIndex = 0
                                var objStackEntry = objStack.groundItems.last() as ObjStackEntry?
                                while (objStackEntry != null) {
                                    val objType = TypeLists.OBJ!!.list(objStackEntry.id)
                                    // A use-on entry with opcode 49 is added only while an
                                    // interface selection is active, the stack is on the local
                                    // player's level and useTargetMask bit 1 is set. When a target
                                    // param is set, the item's value for it must differ from the
                                    // param's default.
                                    if (MiniMenu.interfaceSelectionActive && pickableEntity.entity!!.level == PlayerUpdate.MY_PLAYER!!.level) {
                                        val paramType = if (MiniMenu.targetParamId == -1) {
                                            null
                                        } else {
                                            TypeLists.PARAMS!!.list(MiniMenu.targetParamId)
                                        }
                                        if (MiniMenu.useTargetMask and 1 != 0 && (paramType == null || objType!!.getIntParam(paramType.defaultInt, MiniMenu.targetParamId) != paramType.defaultInt)) {
                                            MiniMenu.addEntry(false, "" + MiniMenu.useOnTarget + " -> <col=ff9040>" + objType!!.name, startZ, false, startX, -1, true, 49, objEntryIndex, MiniMenu.useOnType, objStackEntry.id.toLong(), MiniMenu.useOnCursor)
                                        }
                                    }

                                    // Ground actions are offered only on the local player's level,
                                    // for indices 4 down to 0 that hold a non-null action. Index 0
                                    // maps to opcode 21, 1 to 10, 2 to 47, 3 to 22 and 4 to 5. The
                                    // cursor starts as defaultAttackCursor and becomes
                                    // primaryCursor when the index matches
                                    // primaryCursorActionIndex. It then becomes secondaryCursor
                                    // when the index matches secondaryCursorActionIndex, so the
                                    // secondary cursor wins if both match.
                                    if (pickableEntity.entity!!.level == PlayerUpdate.MY_PLAYER!!.level) {
                                        val groundActions = objType!!.groundActions
                                        var objOpIndex = 4
                                        while (objOpIndex >= 0) {
                                            if (groundActions != null && groundActions[objOpIndex] != null) {
                                                var clickType: Byte = 0
                                                if (objOpIndex == 0) {
                                                    clickType = 21
                                                }
                                                var objCursor = CursorManager.defaultAttackCursor
                                                if (objOpIndex == 1) {
                                                    clickType = 10
                                                }
                                                if (objOpIndex == 2) {
                                                    clickType = 47
                                                }
                                                if (objOpIndex == 3) {
                                                    clickType = 22
                                                }
                                                if (objType.primaryCursorActionIndex == objOpIndex) {
                                                    objCursor = objType.primaryCursor
                                                }
                                                if (objOpIndex == 4) {
                                                    clickType = 5
                                                }
                                                if (objOpIndex == objType.secondaryCursorActionIndex) {
                                                    objCursor = objType.secondaryCursor
                                                }
                                                MiniMenu.addEntry(false, "<col=ff9040>" + objType.name, startZ, false, startX, -1, true, clickType.toInt(), objEntryIndex, groundActions[objOpIndex], objStackEntry.id.toLong(), objCursor)
                                            }
                                            --objOpIndex
                                        }
                                    }

                                    // Added for every item on any level, with the level-mismatch
                                    // flag as its first argument. The opcode 1010 entry carries
                                    // the item id and examineCursor, and a plugin GROUND_ITEM
                                    // target for the same item follows.
                                    MiniMenu.addEntry(pickableEntity.entity!!.level != PlayerUpdate.MY_PLAYER!!.level, "<col=ff9040>" + objType!!.name + ClientFeatures.debugSuffix(objType.id), startZ, false, startX, -1, true, 1010, objEntryIndex, LocalizedText.aClass351_24.get(ClientState.language), objStackEntry.id.toLong(), MiniMenu.examineCursor)
                                    PluginRuntime.menuTarget(MenuTarget.GROUND_ITEM, startX, startZ, pickableEntity.entity!!.level.toInt(), objStackEntry.id, objStackEntry.id.toLong())
                                    objStackEntry = objStack.groundItems.previous() as ObjStackEntry?
                                    objEntryIndex++
                                }
                            }
                        }

                        // The loc type is looked up by id. When it has alternativeIds it is
                        // resolved through getMultiLoc against the player var domain, and a null
                        // result adds nothing.
                        if (pickableEntity.entity is GameObject) {
                            val location = pickableEntity.entity as GameObject
                            val baseLocType = TypeLists.LOC!!.list(location.id)
                            val locType = if (baseLocType!!.alternativeIds != null) {
                                baseLocType.getMultiLoc(PlayerVarDomain.playerVarProvider as VarDomain)
                            } else {
                                baseLocType
                            }
                            if (locType != null) {
                                // A use-on entry with opcode 2 needs useTargetMask bit 4 and
                                // passes the same param test as ground items. Loc entries take
                                // location.hashCode() as their argument and a UID from
                                // MapLoader.getLocMenuUid.
                                if (MiniMenu.interfaceSelectionActive && PlayerUpdate.MY_PLAYER!!.level == pickableEntity.entity!!.level) {
                                    val paramType = if (MiniMenu.targetParamId == -1) {
                                        null
                                    } else {
                                        TypeLists.PARAMS!!.list(MiniMenu.targetParamId)
                                    }
                                    if (MiniMenu.useTargetMask and 4 != 0 && (paramType == null || locType.getIntParam(MiniMenu.targetParamId, paramType.defaultInt) != paramType.defaultInt)) {
                                        MiniMenu.addEntry(false, "" + MiniMenu.useOnTarget + " -> <col=00ffff>" + locType.name, startZ, false, startX, -1, true, 2, location.hashCode(), MiniMenu.useOnType, MapLoader.getLocMenuUid(location, startZ, startX), MiniMenu.useOnCursor)
                                    }
                                }

                                // Indices 0 to 4 map to opcodes 3, 4, 9, 59 and 1007, walked from
                                // 4 down, with the same cursor precedence as ground items. Unlike
                                // ground items, the loc's opcode 1001 entry and its plugin LOC
                                // target are added only on the local player's level.
                                if (PlayerUpdate.MY_PLAYER!!.level == pickableEntity.entity!!.level) {
                                    val actions = locType.actions
                                    if (actions != null) {
                                        var locOpIndex = 4
                                        while (locOpIndex >= 0) {
                                            if (actions[locOpIndex] != null) {
                                                var clickType: Short = 0
                                                if (locOpIndex == 0) {
                                                    clickType = 3
                                                }
                                                var locCursor = CursorManager.defaultAttackCursor
                                                if (locOpIndex == 1) {
                                                    clickType = 4
                                                }
                                                if (locOpIndex == 2) {
                                                    clickType = 9
                                                }
                                                if (locOpIndex == 3) {
                                                    clickType = 59
                                                }
                                                if (locOpIndex == 4) {
                                                    clickType = 1007
                                                }
                                                if (locType.primaryCursorActionIndex == locOpIndex) {
                                                    locCursor = locType.primaryCursor
                                                }
                                                if (locOpIndex == locType.secondaryCursorActionIndex) {
                                                    locCursor = locType.secondaryCursor
                                                }

                                                MiniMenu.addEntry(false, "<col=00ffff>" + locType.name, startZ, false, startX, -1, true, clickType.toInt(), location.hashCode(), actions[locOpIndex], MapLoader.getLocMenuUid(location, startZ, startX), locCursor)
                                            }
                                            --locOpIndex
                                        }
                                    }

                                    // The debug suffix receives the absolute tile and the level.
                                    // The entry carries locType.id, which is the resolved
                                    // multiloc's id when a multiloc applied.
                                    MiniMenu.addEntry(pickableEntity.entity!!.level != PlayerUpdate.MY_PLAYER!!.level, "<col=00ffff>" + locType.name + ClientFeatures.debugSuffix(locType.id, startX + MapRegion.sceneBaseX, startZ + MapRegion.sceneBaseY, pickableEntity.entity!!.level.toInt()), startZ, false, startX, -1, true, 1001, location.hashCode(), LocalizedText.aClass351_24.get(ClientState.language), locType.id.toLong(), MiniMenu.examineCursor)
                                    PluginRuntime.menuTarget(MenuTarget.LOC, startX, startZ, pickableEntity.entity!!.level.toInt(), locType.id, locType.id.toLong())
                                }
                            }
                        }
                    }

                    // The single advance point for every case that does not continue early.
                    pickableEntity = linkedList.getNext() as PickableEntity?
                }

                // Restores the camera at the end of each ortho pass, so the next pass applies its
                // own viewport from the restored state.
                if (OrthoMode.orthoEnabled) {
                    OrthoMode.restoreOrthoCamera()
                }

                ++passIndex
            }

            // Closes the depth range opened before the tile ray.
            MapRegion.applyViewDepthRange(false)
        }
    }

    /**
     * Returns the fraction along the ray from start to end at which a sample's y first exceeds the
     * ground height under it, or -1 if no sample in the scene does. Samples are taken every 0.1 of
     * the ray until progress reaches 1.1. On a hit with depth 2 or more it refines the last step
     * recursively and maps the result back as sub * 0.1 + progress - 0.1. Example: a hit at 0.5
     * with a sub-result of 0.3 gives 0.03 + 0.4 = 0.43. A depth of 4 allows three levels of
     * refinement.
     */
    @JvmStatic
    @OriginalMember(owner = "client!mo", name = "a", descriptor = "(FFFFIFBF)F")
    fun traceRayToGround(@OriginalArg(0) startY: Float, @OriginalArg(1) endX: Float, @OriginalArg(2) startZ: Float, @OriginalArg(3) endZ: Float, @OriginalArg(4) depth: Int, @OriginalArg(5) startX: Float, @OriginalArg(7) endY: Float): Float {
        var progress = 0.0f
        val deltaX = endX - startX
        val deltaY = endY - startY
        val deltaZ = endZ - startZ
        var prevX = 0.0f
        var prevY = 0.0f
        var prevZ = 0.0f

        // Step along the ray in tenths; once below the ground, refine the last step recursively
        while (progress < 1.1f) {
            // Each sample is a linear blend of start and end. The fine x and z are truncated to
            // Int before the shift by 9 gives the tile.
            val x = progress * deltaX + startX
            val y = startY + progress * deltaY
            val z = startZ + progress * deltaZ
            val tileX = x.toInt() shr 9
            val tileZ = z.toInt() shr 9

            // Samples outside the scene are ignored, and so are samples on tile row or column 0,
            // because the low-side test is strict. The ray can pass over such tiles without
            // registering a hit.
            if (tileX > 0 && tileZ > 0 && tileX < MapRegion.sceneSizeX && MapRegion.sceneSizeY > tileZ) {
                var level = PlayerUpdate.MY_PLAYER!!.level.toInt()
                // Reads the ground one level up when the player's level is below 3 and bit 2 of
                // tileFunctionMasks[1] is set at this tile. Plane 1 of the masks is read whatever
                // the player's level.
                if (level < 3 && SettingsBits.tileFunctionMasks!![1]!![tileX]!![tileZ].toInt() and 2 != 0) {
                    ++level
                }

                // Scene.aClass65Array2 is dereferenced with !! here; tileHovered checks it is
                // non-null before calling. averageHeight is given the fine x and z.
                val ground = Scene.aClass65Array2!![level]
                val groundHeight = ground!!.averageHeight(x.toInt(), z.toInt())

                if (y > groundHeight) {
                    // Below depth 2 the coarse step is returned without refinement.
                    if (depth < 2) {
                        return progress
                    }

                    // Recurses over the last step, with the previous sample as start and this
                    // sample as end, passing them in the same parameter order as the outer call.
                    return traceRayToGround(prevY, x, prevZ, z, depth - 1, prevX, y) * 0.1f + progress - 0.1f
                }
            }

            // The previous sample is kept for the recursive refinement of the next step.
            prevX = x
            prevY = y
            progress += 0.1f
            prevZ = z
        }

        // No sample in the scene was below ground, so the ray missed.
        return -1.0f
    }

    /**
     * When false, tileHovered skips pick list entities whose level differs from the local
     * player's; it starts as true.
     */
    @OriginalMember(owner = "client!kg", name = "f", descriptor = "Z")
    @JvmField
    var showAdvert = true

}
