/*
 * Decides each frame which players and NPCs are added to the scene when several of them cover the
 * same tiles. calculateEntityPriorities gives every tracked entity a worldPriority, where -1 means
 * it is not drawn. Then, for each level in range, resetDrawPriorities zeroes the per-tile grid,
 * updateDrawPriority lets each tile-aligned entity claim the tiles it covers and count ties, and
 * positionEntitiesOnPlane adds only the entities that hold some tile alone. The two tile grids are
 * shared by those three calls, so they must run in that order for each level, as
 * positionAllEntities does. Losers are flagged with isHidden, which feeds back into the next
 * frame's scores.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.entity.AbstractInteractiveEntity
import com.allabex.game.runetek5.entity.EntityOverhead
import com.allabex.game.runetek5.entity.NPCEntityNode
import com.allabex.game.runetek5.entity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.plugin.api.Actor
import com.allabex.game.runetek5.preference.GamePreferences
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.statics.OutPlayerIndexCount
import com.allabex.game.runetek5.vardomain.PlayerVarDomain

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object EntitySceneBuilder {

    /**
     * Chooses the bonus set that calculateEntityPriorities uses. For NPCs, 0 and 1 select
     * different low and normal bonuses and any other value adds none; for players, 0 adds 32 and
     * any other value adds 128.
     */
    @OriginalMember(owner = "client!ida", name = "f", descriptor = "I")
    @JvmField
    public var entityDrawOrder: Int = 0

    // Number of entities sharing the highest draw priority on each tile
    @OriginalMember(owner = "client!mfa", name = "y", descriptor = "[[I")
    @JvmField
    public var tileDrawPrioritySharedBy: Array<IntArray>? = null

    // Highest entity draw priority claimed on each tile
    @OriginalMember(owner = "client!gw", name = "F", descriptor = "[[I")
    @JvmField
    public var tileDrawPriority: Array<IntArray>? = null

    /**
     * Gives each tracked player and NPC its worldPriority for this frame. Base scores are set
     * first, hint-arrow targets are raised next, and the plugin filter runs last so it can still
     * force any of them to -1.
     */
    @OriginalMember(owner = "client!client", name = "d", descriptor = "()V")
    @JvmStatic
    public fun calculateEntityPriorities() {
        val playerCount = OutPlayerIndexCount.NUM_OUT_PLAYER_INDICES
        val outPlayerIndices = PlayerUpdate.OUT_PLAYER_INDICES
        val uid = GamePreferences.uid!!
        val idleAnimations = uid.idleAnimations!!
        val idleAnimationsSetting = idleAnimations.value
        // With the idle-animation setting at 1, moving animations are suppressed above 200
        // players; at 0, above 50. Any other setting never suppresses.
        val suppressMovingAnimations = idleAnimationsSetting == 1 && playerCount > 200 ||
            idleAnimationsSetting == 0 && playerCount > 50
        var drawPriority = 0

        for (i in 0 until playerCount) {
            val entity = PlayerUpdate.players[outPlayerIndices[i]]!!

            val player = entity

            // A player with no appearance, a hidden player, or one whose refreshed bounds reach
            // outside the scene gets -1.
            if (!player.hasAppearance()) {
                player.worldPriority = -1
            } else if (player.hidden) {
                player.worldPriority = -1
            } else {
                player.updateBounds()
                if (player.startX < 0 ||
                    player.startZ < 0 ||
                    player.endX >= MapRegion.sceneSizeX ||
                    player.endZ >= MapRegion.sceneSizeY
                ) {
                    player.worldPriority = -1
                } else {
                    // Only players whose moving sequence has a type can be suppressed; for all
                    // others the flag is cleared every frame.
                    player.shouldSuppressMovingAnimation =
                        if (player.movingSequence.hasType) suppressMovingAnimations else false

                    // The local player gets Int.MAX_VALUE, so it outranks every other entity on
                    // any tile it shares.
                    if (player == PlayerUpdate.localPlayer) {
                        player.worldPriority = Int.MAX_VALUE
                    } else {
                        drawPriority = 0

                        // positionEntitiesOnPlane set isHidden on the previous pass, so an entity
                        // that was drawn then earns one point and wins otherwise equal contests.
                        if (!player.isHidden) {
                            drawPriority++
                        }
                        if (player.healthBarEndCycle > ClientState.clientCycle) {
                            drawPriority += 2
                        }

                        // Because infix shl binds looser than minus, this parses as (5 - size) shl
                        // 2. Size 1 adds 16 and size 2 adds 12, so smaller entities rank higher.
                        drawPriority += 5 - player.size shl 2

                        // Example: a non-local size 1 player without pMapdot, drawn last pass,
                        // with a health bar showing and entityDrawOrder 0, scores 1 + 2 + 16 + 32
                        // + 256 = 307 and is stored as 308.
                        if (player.pMapdot) {
                            drawPriority += 512
                        } else {
                            if (entityDrawOrder == 0) {
                                drawPriority += 32
                            } else {
                                drawPriority += 128
                            }

                            drawPriority += 256
                        }

                        // The extra 1 means a score that would be 0 still beats the 0 that
                        // resetDrawPriorities writes to empty tiles.
                        player.worldPriority = drawPriority + 1
                    }
                }
            }
        }

        // NPCs in the update list are scored the same way. The outer i holds the count, and the
        // loop variable shadows it.
        var i = NPCList.NPC_UPDATE_INDEX
        for (i in 0 until i) {
            val npc = NPCList.NPC_MAP[NPCList.NPC_UPDATE_INDICES[i]]
                as NPCEntityNode
            val npcEntity = npc.npc!!

            // An NPC gets -1 when it has no type, or when its type does not resolve to an NPC
            // under the current player variables.
            if (!npcEntity.hasType() || !npcEntity.npcType!!.resolvesToNpc(PlayerVarDomain.playerVarProvider)) {
                npcEntity.worldPriority = -1
                continue
            }

            npcEntity.updateBounds()
            if (
                npcEntity.startX < 0 ||
                npcEntity.startZ < 0 ||
                npcEntity.endX >= MapRegion.sceneSizeX ||
                npcEntity.endZ >= MapRegion.sceneSizeY
            ) {
                npcEntity.worldPriority = -1
                continue
            }

            drawPriority = 0

            if (!npcEntity.isHidden) {
                drawPriority++
            }
            if (npcEntity.healthBarEndCycle > ClientState.clientCycle) {
                drawPriority += 2
            }

            // Example: a size 1 NPC that was hidden last pass, has no health bar, runs under
            // entityDrawOrder 0 and is neither low, medium nor high priority scores 16 + 128 + 256
            // = 400 and is stored as 401.
            drawPriority += 5 - npcEntity.size shl 2

            if (entityDrawOrder == 0) {
                if (npcEntity.npcType!!.lowPriority) {
                    drawPriority += 64
                } else {
                    drawPriority += 128
                }
            } else if (entityDrawOrder == 1) {
                if (npcEntity.npcType!!.lowPriority) {
                    drawPriority += 32
                } else {
                    drawPriority += 64
                }
            }

            // High-priority NPCs add 1024 and normal ones add 256, while medium-priority ones add
            // nothing. A medium NPC therefore ranks below a normal one of the same size and state.
            if (npcEntity.npcType!!.highPriority) {
                drawPriority += 1024
            } else if (!npcEntity.npcType!!.mediumPriority) {
                drawPriority += 256
            }
            npcEntity.worldPriority = drawPriority + 1
        }

        // Each hint-arrow target that is still drawable gains 2048. A targetType of 1 looks up
        // NPC_MAP and 10 looks up the players array; other types are ignored.
        val length = PlayerUpdate.HINT_ARROWS.size

        for (i in 0 until length) {
            val hintArrow = PlayerUpdate.HINT_ARROWS[i]

            if (hintArrow != null) {
                if (hintArrow.targetType == 1) {
                    val npc = NPCList.NPC_MAP[hintArrow.targetIndex]
                        as NPCEntityNode?

                    if (npc != null) {
                        val npcEntity = npc.npc

                        if (npcEntity!!.worldPriority >= 0) {
                            npcEntity.worldPriority += 2048
                        }
                    }
                } else if (hintArrow.targetType == 10) {
                    val player = PlayerUpdate.players[hintArrow.targetIndex]

                    if (player != null) {
                        // The local player is skipped here because it already holds Int.MAX_VALUE,
                        // and adding 2048 would overflow it to a negative value.
                        if (player != PlayerUpdate.localPlayer) {
                            if (player.worldPriority >= 0) {
                                player.worldPriority = player.worldPriority + 2048
                            }
                        }
                    }
                }
            }
        }

        // Plugin filtering runs after every score, including the hint bonus, so a plugin can still
        // hide a hint target.
        for (i in 0 until playerCount) {
            val entity = PlayerUpdate.players[outPlayerIndices[i]]!!

            this.hideFiltered(entity)
        }

        i = NPCList.NPC_UPDATE_INDEX
        for (i in 0 until i) {
            val npc = NPCList.NPC_MAP[NPCList.NPC_UPDATE_INDICES[i]]
                as NPCEntityNode
            val npcEntity = npc.npc!!

            hideFiltered(npcEntity)
        }
    }

    /**
     * Asks the plugin runtime whether a still-drawable entity may be drawn. A refusal records
     * pluginHidden and forces worldPriority to -1. An entity already at -1 is not asked and has
     * pluginHidden cleared.
     */
    private fun hideFiltered(entity: PathingEntity) {
        var hidden = false

        if (entity.worldPriority >= 0) {
            if (!PluginRuntime.drawActor(entity as Actor, false)) {
                hidden = true
            }
        }

        entity.pluginHidden = hidden
        if (entity.pluginHidden) {
            entity.worldPriority = -1
        }
    }

    /**
     * Adds each entity on the given level that won its tiles in updateDrawPriority to the scene,
     * and sets isHidden on the losers. Tied losers use up the tie counts by decrementing them, so
     * later entities can find those tiles free.
     */
    @OriginalMember(owner = "client!client", name = "j", descriptor = "(I)V")
    @JvmStatic
    public fun positionEntitiesOnPlane(@OriginalArg(0) level: Int) {
        val playerCount = OutPlayerIndexCount.NUM_OUT_PLAYER_INDICES
        val outPlayerIndices = PlayerUpdate.OUT_PLAYER_INDICES
        // With hideNpcs set, the index range stops after the players, so NPCs are never reached.
        val totalIndices = if (NPCList.hideNpcs) {
            playerCount
        } else {
            playerCount + NPCList.NPC_UPDATE_INDEX
        }

        for (i in 0 until totalIndices) {
            val pathingEntity: PathingEntity
            if (i < playerCount) {
                pathingEntity = PlayerUpdate.players[outPlayerIndices[i]]!!
            } else {
                val npc = NPCList.NPC_MAP[NPCList.NPC_UPDATE_INDICES[i - playerCount]]
                    as NPCEntityNode
                pathingEntity = npc.npc!!
            }

            if (pathingEntity.level != level) {
                continue
            }

            // The overhead stack count restarts from zero for every entity on this level, whether
            // it is drawn or not.
            pathingEntity.overheadStackCount = 0

            // Entities scored -1 are skipped with isHidden cleared, which keeps isHidden for
            // entities that actually lost a tile contest.
            if (pathingEntity.worldPriority < 0) {
                pathingEntity.isHidden = false
                continue
            }

            val size = pathingEntity.size

            // Only entities sitting exactly on the tile grid take part. Coordinates use 512-unit
            // tiles, so even sizes must sit on a tile corner (low 9 bits 0) and odd sizes on a
            // tile centre (low 9 bits 256). Anything else is left with isHidden false and is not
            // added here.
            if ((size and 0x1) == 0) {
                if ((pathingEntity.x and 0x1FF) != 0 ||
                    (pathingEntity.z and 0x1FF) != 0
                ) {
                    pathingEntity.isHidden = false
                    continue
                }
            } else {
                if ((pathingEntity.x and 0x1FF) != 0x100 ||
                    (pathingEntity.z and 0x1FF) != 0x100
                ) {
                    pathingEntity.isHidden = false
                    continue
                }
            }

            if (size == 1) {
                var startX = pathingEntity.x shr 9
                var startZ = pathingEntity.z shr 9

                val worldPriority = pathingEntity.worldPriority
                val tileDrawPriority = EntitySceneBuilder.tileDrawPriority!!
                val tileDrawPriorityValue = tileDrawPriority[startX]

                // A one-tile entity can be drawn only if its priority is the top value on its
                // tile.
                if (worldPriority != tileDrawPriorityValue[startZ]) {
                    pathingEntity.isHidden = true
                    continue
                } else {
                    val tileDrawPrioritySharedBy = EntitySceneBuilder.tileDrawPrioritySharedBy!!
                    val sharedBy = tileDrawPrioritySharedBy[startX]

                    // On a tie, each tied entity except the last decrements the count and hides.
                    // Example: three entities at 308 make a count of 3. The first lowers it to 2
                    // and hides, the second lowers it to 1 and hides, and the third sees 1 and is
                    // drawn.
                    if (sharedBy[startZ] > 1) {
                        val tileDrawPrioritySharedBy = EntitySceneBuilder.tileDrawPrioritySharedBy!!
                        val sharedBy = tileDrawPrioritySharedBy[startX]
                        var v = sharedBy[startZ]

                        val previousCount = v--
                        sharedBy[startZ] = v
                        pathingEntity.isHidden = true
                        continue
                    }
                }
            } else {
                // Larger entities cover a square of tiles around their centre. For size 2 at x =
                // 1024, the offset of 508 gives tiles (1024 - 508) shr 9 = 1 through (1024 + 508)
                // shr 9 = 2, the same tiles that updateDrawPriority covered with its smaller
                // offset.
                val offset = (size - 1) * 256 + 252

                val startX = pathingEntity.x - offset shr 9
                val startZ = pathingEntity.z - offset shr 9

                val endX = pathingEntity.x + offset shr 9
                val endZ = pathingEntity.z + offset shr 9

                // If no covered tile belongs to this entity alone, it is hidden. Before that, it
                // decrements the count on every tile where it ties the top value, so entities
                // checked later may find those tiles exclusive.
                if (!hasExclusiveDrawPriorityTile(startZ, endX, pathingEntity.worldPriority, startX, endZ)) {
                    for (j in startX..endX) {
                        for (k in startZ..endZ) {
                            val worldPriority = pathingEntity.worldPriority
                            val tileDrawPriority = EntitySceneBuilder.tileDrawPriority!!
                            val tileDrawPriorityValue = tileDrawPriority[j]

                            if (worldPriority != tileDrawPriorityValue[k]) {
                                continue
                            }

                            val tileDrawPrioritySharedBy = EntitySceneBuilder.tileDrawPrioritySharedBy!!
                            val sharedBy = tileDrawPrioritySharedBy[j]

                            val v = sharedBy[k]

                            sharedBy[k] = v - 1
                            val previousCount = v
                        }
                    }

                    pathingEntity.isHidden = true
                    continue
                }
            }

            // A winner takes its y from the tile height at its fine position and level before it
            // is added as an interactive scene object.
            pathingEntity.isHidden = false
            pathingEntity.y = Scene.tileHeightForAbsolutePosition(pathingEntity.x, pathingEntity.level, pathingEntity.z)
            Scene.addInteractive(pathingEntity as AbstractInteractiveEntity, true)
        }
    }

    /**
     * Builds the top-priority grid for one level after resetDrawPriorities has zeroed it. Each
     * aligned, drawable entity on the level compares its worldPriority with every tile it covers:
     * a higher value replaces the tile's value and sets its count to 1, an equal value adds one to
     * the count, and a lower value leaves the tile unchanged.
     */
    @OriginalMember(owner = "client!client", name = "m", descriptor = "(I)V")
    @JvmStatic
    public fun updateDrawPriority(@OriginalArg(0) level: Int) {
        val outPlayerIndexCount = OutPlayerIndexCount.NUM_OUT_PLAYER_INDICES
        val outPlayerIndices = PlayerUpdate.OUT_PLAYER_INDICES

        for (i in 0 until (outPlayerIndexCount + NPCList.NPC_UPDATE_INDEX)) {
            val pathingEntity: PathingEntity
            if (i < outPlayerIndexCount) {
                val entity = PlayerUpdate.players[outPlayerIndices[i]]!!
                pathingEntity = entity
            } else {
                val npc = NPCList.NPC_MAP[NPCList.NPC_UPDATE_INDICES[i - outPlayerIndexCount]]
                    as NPCEntityNode
                pathingEntity = npc.npc!!
            }

            if (pathingEntity.level != level) {
                continue
            }
            if (pathingEntity.worldPriority < 0) {
                continue
            }

            val size = pathingEntity.size

            // This uses the same alignment rule as positionEntitiesOnPlane, so both passes see the
            // same set of entities.
            if ((size and 0x1) == 0) {
                if ((pathingEntity.x and 0x1FF) != 0 ||
                    (pathingEntity.z and 0x1FF) != 0
                ) {
                    continue
                }
            } else {
                if ((pathingEntity.x and 0x1FF) != 0x100 ||
                    (pathingEntity.z and 0x1FF) != 0x100
                ) {
                    continue
                }
            }

            if (size == 1) {
                val startX = pathingEntity.x shr 9
                val startZ = pathingEntity.z shr 9

                val worldPriority = pathingEntity.worldPriority
                val tileDrawPriority = EntitySceneBuilder.tileDrawPriority!!
                val tileDrawPriorityValue = tileDrawPriority[startX]

                if (worldPriority > tileDrawPriorityValue[startZ]) {
                    val tileDrawPriority = EntitySceneBuilder.tileDrawPriority!!
                    val tileDrawPriorityValue = tileDrawPriority[startX]

                    tileDrawPriorityValue[startZ] = pathingEntity.worldPriority

                    val tileDrawPrioritySharedBy = EntitySceneBuilder.tileDrawPrioritySharedBy!!
                    val sharedBy = tileDrawPrioritySharedBy[startX]

                    sharedBy[startZ] = 1

                    continue
                } else {
                    val worldPriority = pathingEntity.worldPriority
                    val tileDrawPriority = EntitySceneBuilder.tileDrawPriority!!
                    val tileDrawPriorityValue = tileDrawPriority[startX]

                    if (worldPriority != tileDrawPriorityValue[startZ]) {
                        continue
                    }

                    val tileDrawPrioritySharedBy = EntitySceneBuilder.tileDrawPrioritySharedBy!!
                    val sharedBy = tileDrawPrioritySharedBy[startX]

                    val v = sharedBy[startZ]

                    sharedBy[startZ] = v + 1
                    val previousCount = v
                    continue
                }
            } else {
                // Example: a size 3 entity centred at x = 1280 gets an offset of 572, which covers
                // tiles (1280 - 572) shr 9 = 1 through (1280 + 572) shr 9 = 3.
                val offset = (size - 1) * 256 + 60

                val startX = pathingEntity.x - offset shr 9
                val startZ = pathingEntity.z - offset shr 9

                val endX = pathingEntity.x + offset shr 9
                val endZ = pathingEntity.z + offset shr 9

                for (j in startX..endX) {
                    for (k in startZ..endZ) {
                        val worldPriority = pathingEntity.worldPriority
                        val tileDrawPriority = EntitySceneBuilder.tileDrawPriority!!
                        val tileDrawPriorityValue = tileDrawPriority[j]

                        if (worldPriority > tileDrawPriorityValue[k]) {
                            val tileDrawPriority = EntitySceneBuilder.tileDrawPriority!!
                            val tileDrawPriorityValue = tileDrawPriority[j]

                            tileDrawPriorityValue[k] = pathingEntity.worldPriority

                            val tileDrawPrioritySharedBy = EntitySceneBuilder.tileDrawPrioritySharedBy!!
                            val sharedBy = tileDrawPrioritySharedBy[j]

                            sharedBy[k] = 1
                        } else {
                            val worldPriority = pathingEntity.worldPriority
                            val tileDrawPriority = EntitySceneBuilder.tileDrawPriority!!
                            val tileDrawPriorityValue = tileDrawPriority[j]

                            if (worldPriority == tileDrawPriorityValue[k]) {
                                val tileDrawPrioritySharedBy = EntitySceneBuilder.tileDrawPrioritySharedBy!!
                                val sharedBy = tileDrawPrioritySharedBy[j]

                                val v = sharedBy[k]

                                sharedBy[k] = v + 1
                                val previousCount = v
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs the whole entity placement step for a frame. It releases every queued EntityOverhead,
     * scores all entities once, and then, for each level in range, rebuilds the tile grid and
     * places that level's winners.
     */
    @OriginalMember(owner = "client!qq", name = "a", descriptor = "(I)V")
    @JvmStatic
    public fun positionAllEntities() {
        // removeFirst yields null once the list is empty, which ends the loop.
        var overhead = EntityOverheadAllocator.overheadList.removeFirst() as EntityOverhead?

        while (overhead != null) {
            EntityOverhead.release(overhead)
            overhead = EntityOverheadAllocator.overheadList.removeFirst() as EntityOverhead?
        }

        var startLevel = 0
        var endLevel = 0

        val uid = GamePreferences.uid!!
        val animateBackgroundOverride = uid.animateBackgroundOverride!!

        // When animateBackgroundOverride is 1, levels 0 through 3 are processed; otherwise only
        // MapRegion.mapBuildLevel is.
        if (animateBackgroundOverride.value == 1) {
            startLevel = 0
            endLevel = 3
        } else {
            endLevel = MapRegion.mapBuildLevel
            startLevel = MapRegion.mapBuildLevel
        }

        calculateEntityPriorities()

        // Each step reads the grid left by the one before it, so reset, claim and place must stay
        // in this order for every level.
        for (i in startLevel..endLevel) {
            resetDrawPriorities()
            updateDrawPriority(i)
            positionEntitiesOnPlane(i)
        }

        PathingEntity.buildOverlappingEntityList()

        PlayerUpdate.positionMisalignedEntities()
    }

    /**
     * Returns true if any tile from (startX, startZ) to (endX, endZ) inclusive has priority as its
     * top value with a count of at most 1, meaning the entity holds that tile alone. The
     * parameters start with startZ and endX, not with startX.
     */
    @OriginalMember(owner = "client!mh", name = "a", descriptor = "(IIIBII)Z")
    @JvmStatic
    public fun hasExclusiveDrawPriorityTile(
        @OriginalArg(0) startZ: Int,
        @OriginalArg(1) endX: Int,
        @OriginalArg(2) priority: Int,
        @OriginalArg(4) startX: Int,
        @OriginalArg(5) endZ: Int
    ): Boolean {
        for (i in startX..endX) {
            for (j in startZ..endZ) {
                val tileDrawPriority = EntitySceneBuilder.tileDrawPriority!!
                val tileDrawPriorityValue = tileDrawPriority[i]

                if (priority == tileDrawPriorityValue[j]) {
                    val tileDrawPrioritySharedBy = EntitySceneBuilder.tileDrawPrioritySharedBy!!
                    val sharedBy = tileDrawPrioritySharedBy[i]

                    if (sharedBy[j] <= 1) {
                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * Zeroes the top priority on every scene tile. Counts are left as they are, because
     * updateDrawPriority sets a tile's count to 1 whenever a priority above the tile's value
     * claims it.
     */
    @OriginalMember(owner = "client!client", name = "b", descriptor = "()V")
    @JvmStatic
    public fun resetDrawPriorities() {
        for (i in 0 until MapRegion.sceneSizeX) {
            val tileDrawPriority = EntitySceneBuilder.tileDrawPriority!!
            val tileDrawPriorityValue = tileDrawPriority[i]

            for (j in 0 until MapRegion.sceneSizeY) {
                tileDrawPriorityValue[j] = 0
            }
        }
    }
}
