/*
 * Builds a projectile from spawn parameters and queues it on Client.PROJECTILES inside this
 * cacheable node. create first lets FreeProjectiles cancel the spawn, then asks RemoteProjectiles
 * for optional retiming keyed on the absolute tile, then lowers the start height by the source
 * entity's BAS offsets. When retiming applied, heldRemote may hand a player's projectile to
 * HeldProjectiles, and then nothing is queued. Otherwise a Projectile is built with times shifted
 * by Client.cycles, started toward the target point and added to the front of the list.
 */
package com.allabex.game.runetek5.cache.node.impl

import com.allabex.game.runetek5.cache.node.lru.CacheableNode
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.bas.BasType
import com.allabex.game.runetek5.config.sequence.Projectile
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.movement.combat.FreeProjectiles
import com.allabex.game.runetek5.movement.combat.HeldProjectiles
import com.allabex.game.runetek5.movement.combat.RemoteProjectiles
import com.allabex.game.runetek5.movement.combat.SpellTable
import com.allabex.game.runetek5.network.packet.UpdateZonePacket
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.Scene
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class ProjectileSpawnRequest(@JvmField val projectile: Projectile) : CacheableNode() {
    companion object {
        /**
         * Hands a player-fired projectile over to [HeldProjectiles].
         * Returns false if the source is not a known player or the projectile was not taken.
         */
        private fun heldRemote(
            map: Scene, timing: RemoteProjectiles.Timing, spotAnimId: Int, source: Int, lockOn: Int,
            absX: Int, absY: Int, endHeight: Int, startHeight: Int
        ): Boolean {
            // Only negative sources denote players, matching the decoding in create, so any other
            // source is refused.
            if (source >= 0) {
                return false
            }
            // Player sources are encoded as -(index + 1): source -1 gives index 0, and source -5
            // gives index 4.
            val index = -source - 1
            // An index outside the players array, or an empty slot there, ends the handoff with
            // false.
            val attacker = PlayerUpdate.players.getOrNull(index) ?: return false
            // The timing values are relative, so each is shifted by the current Client.cycles
            // before it is passed on.
            return HeldProjectiles.remote(
                map,
                spotAnimId,
                UpdateZonePacket.UPDATE_ZONE_PLANE,
                attacker,
                index,
                lockOn,
                absX,
                absY,
                endHeight,
                startHeight,
                timing.drawFrom + Client.cycles,
                timing.start + Client.cycles,
                timing.end + Client.cycles,
                SpellTable.isSpellProjectile(spotAnimId)
            )
        }

        /**
         * Coordinates arrive in local units of 512 per tile. The source is negative for players,
         * positive for NPCs and 0 when there is no source entity. startTime and endTime are
         * relative to Client.cycles.
         */
        @JvmStatic
        fun create(
            spotAnimId: Int,
            source: Int,
            lockOn: Int,
            basOffIdx: Int,
            startHeight: Int,
            endHeight: Int,
            localX: Int,
            localY: Int,
            absX: Int,
            absY: Int,
            startTime: Int,
            endTime: Int,
            angle: Int,
            slope: Int,
            useFloorHeight: Boolean
        ) {
            // some projectiles are not spawned from this request at all
            if (FreeProjectiles.suppresses(source, spotAnimId)) {
                return
            }
            // optionally adjust the start and end times of the remote projectile
            val mapRegion = Resource.mapRegion
            val base = mapRegion?.baseCoordinates
            // Without a map region there is no base coordinate, so no retiming is attempted.
            val timing: RemoteProjectiles.Timing? = if (base != null) {
                // shr 9 turns local units into a tile offset: localX 2816 gives 5, which is then
                // added to the region base x.
                val relX = localX shr 9
                val relY = localY shr 9
                RemoteProjectiles.retime(
                    source,
                    spotAnimId,
                    base.x + relX,
                    base.y + relY,
                    startTime,
                    endTime,
                    UpdateZonePacket.UPDATE_ZONE_PLANE
                )
            } else {
                null
            }
            // The caller's own times are used whenever no retiming applied.
            val effStart = if (timing != null) { timing.start } else startTime
            val effEnd = if (timing != null) { timing.end } else endTime

            var sh = startHeight
            // Source 0 has no entity and basOffIdx -1 selects no offset, so in either case the
            // given start height is kept.
            if (source != 0 && basOffIdx != -1) {
                var unit: Any? = null
                if (source < 0) {
                    val playerIndex = -source - 1
                    // The local player is read from MY_PLAYER rather than from the players array.
                    unit = if (playerIndex == PlayerUpdate.myPlayerIndex) {
                        PlayerUpdate.MY_PLAYER!!
                    } else {
                        PlayerUpdate.players[playerIndex]
                    }
                } else {
                    // NPC sources are 1-based, so source 3 looks up NPC_MAP key 2.
                    val npcIndex = source - 1
                    val npc = Client.NPC_MAP[npcIndex] as ObjectNode?
                    if (npc != null) {
                        unit = npc.value
                    }
                }
                if (unit != null) {
                    // Players and NPCs are both treated as PathingEntity so that their BAS can be
                    // read.
                    val bastype = (unit as PathingEntity).getBastype()
                    val transformations = bastype.objVerticeTransformations
                    if (transformations != null) {
                        val transformation = transformations[basOffIdx]
                        if (transformation != null) {
                            // Element 1 of each offset entry at basOffIdx is subtracted. The
                            // transformation and the projection offset are applied independently,
                            // and each only when present.
                            sh -= transformation[1]
                        }
                    }
                    val projectionOffsets = bastype.projectionOffset
                    if (projectionOffsets != null) {
                        val projectionOffset = projectionOffsets[basOffIdx]
                        if (projectionOffset != null) {
                            sh -= projectionOffset[1]
                        }
                    }
                }
            }
            // From here on a loaded map region with a scene is required.
            val map = Resource.mapRegion!!.scene!!
            // Only a retimed projectile can be offered to heldRemote. If it is accepted, this
            // request queues nothing.
            if (timing != null && heldRemote(
                    map,
                    timing,
                    spotAnimId,
                    source,
                    lockOn,
                    absX,
                    absY,
                    endHeight,
                    sh
                )
            ) {
                return
            }
            if (map != null) {
                // Both plane arguments use the update-zone plane, and the effective times become
                // absolute by adding Client.cycles.
                val projectile = Projectile(
                    map,
                    spotAnimId,
                    UpdateZonePacket.UPDATE_ZONE_PLANE,
                    UpdateZonePacket.UPDATE_ZONE_PLANE,
                    localX,
                    localY,
                    sh,
                    effStart + Client.cycles,
                    effEnd + Client.cycles,
                    angle,
                    slope,
                    source,
                    lockOn,
                    endHeight,
                    useFloorHeight,
                    basOffIdx
                )
                // The target height is the ground height at the absolute position minus endHeight:
                // ground 200 and endHeight 40 give 160.
                projectile.start(
                    absX,
                    absY,
                    MapRegion.tileheightForAbsolutePosition(
                        absX,
                        absY,
                        UpdateZonePacket.UPDATE_ZONE_PLANE
                    ) - endHeight,
                    effStart + Client.cycles
                )
                // addFirst places the newest request at the head of the projectile list.
                Client.PROJECTILES.addFirst(ProjectileSpawnRequest(projectile))
            }
        }
    }
}
