/*
 * Applies one zone-update packet to the loaded scene. The caller has already matched the opcode to
 * an UpdateZonePacket constant, and the packet's payload is in
 * BufferedConnectionContext.receivedBuffer. Each branch reads its fields in wire order and unpacks
 * a tile offset against UpdateZonePacket.updateZoneX/Y and the plane from updateZonePlane. It then
 * checks the tile against the scene size and hands the result to the scene graph, the ground-item
 * store, the gfx or projectile lists, the area sound player or the tile text list, and usually
 * tells PluginRuntime too. The zone origin and plane must already describe the zone being updated,
 * because every branch offsets its tiles from them. A packet that matches no branch is reported
 * and ends the session with a logout.
 */
package unnamed

import com.allabex.game.runetek5.ExplicitRuntimeException
import com.allabex.game.runetek5.LocLayer
import com.allabex.game.runetek5.TextCoordList
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.cache.node.impl.ProjectileSpawnRequest
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.bas.BasType
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.`object`.ObjectType
import com.allabex.game.runetek5.config.`object`.ObjectTypeCustomisation
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.config.sequence.PositionedGfx
import com.allabex.game.runetek5.config.sequence.Projectile
import com.allabex.game.runetek5.entity.grounditem.GroundItemNode
import com.allabex.game.runetek5.entity.grounditem.GroundItemUpdating
import com.allabex.game.runetek5.entity.grounditem.GroundItemWrapper
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.spotanimation.SpotAnimation
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.UpdateZonePacket
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.scene.LocAction
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.SceneGraph
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Stateless holder for the zone packet decoder; all state it touches lives in Resource, Client,
 * PlayerUpdate and UpdateZonePacket.
 */
public object UpdateZonePacketDecoder {
    /**
     * Consumes exactly the payload of the given packet from the shared receive buffer and applies
     * it. Every branch reads all of its fields before any bounds check, so a packet aimed at an
     * off-scene tile is still fully consumed and the next packet stays aligned.
     */
    @JvmStatic
    @OriginalMember(owner = "client!sfa", name = "a", descriptor = "(Lclient!kn;B)V")
    public fun decodeUpdateZonePacket(@OriginalArg(0) packet: UpdateZonePacket?) {
        // Requires a loaded map region; with none, the non-null assertion throws before any byte
        // is read.
        val mapRegion: MapRegion = Resource.mapRegion!!
        // Ground items are kept by world tile in the frame of the map last sent, which the loader
        // may still be building while the old one shows.
        val base = Resource.mapRegionLoaderTask?.requestedFrame?.base ?: mapRegion.baseCoordinates
        // Packet constants are single instances, so identity comparison selects exactly one
        // branch.
        if (packet === UpdateZonePacket.CREATE_OBJECT) {
            // The low two bits hold the rotation (0 to 3) and the rest holds the shape, for
            // example 45 gives shape 11 and rotation 1.
            val shapeAndRotation = BufferedConnectionContext.receivedBuffer!!.readUByteSubtract()
            val shape = shapeAndRotation shr 2
            val rotation = shapeAndRotation and 3
            // The shape indexes the slot table to pick the scene layer, so a shape past the
            // table's end throws.
            val layer = LocLayer.OBJECT_TYPE_SLOTS[shape]
            val locId = BufferedConnectionContext.receivedBuffer!!.readUShort()
            // Tile offset within the zone: x in the high nibble, y in the low nibble
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByteAdd()
            // Bits 4 to 6 give x and bits 0 to 2 give y, each 0 to 7, so one zone spans 8 by 8
            // tiles. For example 0x35 gives (zoneX + 3, zoneY + 5), and bits 3 and 7 are ignored.
            val sceneX = UpdateZonePacket.updateZoneX + (packedOffset shr 4 and 7)
            val sceneY = UpdateZonePacket.updateZoneY + (packedOffset and 7)
            // Loading types that ignore the zone size limits skip the scene bounds test entirely.
            if (mapRegion.loadingType.ignoreUpdateZoneSizeLimitations() ||
                sceneX in 0 until mapRegion.sceneSizeX &&
                sceneY in 0 until mapRegion.sceneSizeY
            ) {
                LocAction.destroyObject(updateZonePlane, sceneX, sceneY, layer, locId, shape, rotation)
            }
        } else if (packet === UpdateZonePacket.SPOT_ANIM) {
            // Field order on the wire is tile offset, gfx id, height, delay, rotation.
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val sceneX = UpdateZonePacket.updateZoneX + (packedOffset shr 4 and 7)
            val sceneY = UpdateZonePacket.updateZoneY + (packedOffset and 7)
            val spotAnimId = BufferedConnectionContext.receivedBuffer!!.readUShort()
            val height = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val delay = BufferedConnectionContext.receivedBuffer!!.readUShort()
            val rotation = BufferedConnectionContext.receivedBuffer!!.readUByte()
            if (sceneX >= 0 && sceneY >= 0 &&
                mapRegion.sceneSizeX > sceneX &&
                mapRegion.sceneSizeY > sceneY
            ) {
                // Tiles are 512 fine units wide and adding 256 puts the point at the tile centre,
                // so scene tile 10 becomes 5376.
                val fineX = sceneX * 512 + 256
                val fineY = sceneY * 512 + 256
                var virtualLevel = updateZonePlane
                // Where roofs are hidden on this tile, planes below 3 draw the gfx one level up;
                // plane 3 is never raised.
                if (virtualLevel < 3 && mapRegion.settingsBits.areRoofsHidden(sceneX, sceneY)) {
                    virtualLevel++
                }
                // The vertical position is the terrain height at the tile centre minus the height
                // byte, and the footprint is a single tile (sceneX..sceneX, sceneY..sceneY).
                val spotAnimation = SpotAnimation(
                    mapRegion.scene!!,
                    spotAnimId,
                    delay,
                    updateZonePlane,
                    virtualLevel,
                    fineX,
                    MapRegion.tileheightForAbsolutePosition(
                        fineX,
                        fineY,
                        updateZonePlane
                    ) - height,
                    fineY,
                    sceneX,
                    sceneX,
                    sceneY,
                    sceneY,
                    rotation,
                    false
                )
                // The key packs x above bit 16 and y in the low 16 bits, so tile (10, 20) becomes
                // 655380.
                Client.ACTIVE_GFX.put(PositionedGfx(spotAnimation), (sceneX.toLong() shl 16) or sceneY.toLong())
                // Plugins hear of the spot anim only when it was actually placed inside the scene.
                PluginRuntime.spotAnimSpawned(spotAnimId, sceneX, sceneY, updateZonePlane)
            }
        } else if (packet === UpdateZonePacket.SOUND_AREA) {
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val sceneX = UpdateZonePacket.updateZoneX + (packedOffset shr 4 and 7)
            val sceneY = (packedOffset and 7) + UpdateZonePacket.updateZoneY
            var soundId = BufferedConnectionContext.receivedBuffer!!.readUShort()
            // 65535 is the wire form of no sound and becomes -1.
            if (soundId == 65535) {
                soundId = -1
            }
            val radiusAndLoops = BufferedConnectionContext.receivedBuffer!!.readUByte()
            // The high nibble gives a radius of 0 to 15; only the low three bits give loops, so
            // bit 3 is ignored.
            val radius = radiusAndLoops shr 4 and 0xf
            val loops = radiusAndLoops and 7
            val delay = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val volume = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val rate = BufferedConnectionContext.receivedBuffer!!.readUShort()
            if (sceneX >= 0 && sceneY >= 0 && sceneX < mapRegion.sceneSizeX && mapRegion.sceneSizeY > sceneY) {
                // The sound starts only if the local player's current tile lies in a square of
                // half-width radius + 1 around the source. For example radius 2 at x 40 is heard
                // from x 37 to 43.
                val range = radius + 1
                if (sceneX - range <= PlayerUpdate.MY_PLAYER!!.movementBaseX[0] && PlayerUpdate.MY_PLAYER!!.movementBaseX[0] <= range + sceneX && sceneY - range <= PlayerUpdate.MY_PLAYER!!.movementBaseY[0] && PlayerUpdate.MY_PLAYER!!.movementBaseY[0] <= sceneY + range) {
                    // The location is packed as plane << 24, x << 16, y << 8 plus radius in the
                    // low byte. For example plane 1, x 40, y 50, radius 2 gives 19411458.
                    AreaSoundPlayer.playAreaSoundVorbis(
                        soundId,
                        volume,
                        (sceneY shl 8) + (updateZonePlane shl 24) + (sceneX shl 16) + radius,
                        loops,
                        rate,
                        delay
                    )
                }
            }
        } else if (packet === UpdateZonePacket.OBJECT_PREFETCH) {
            // Carries no tile offset, only a loc type id and a shape, so it does not depend on the
            // zone origin.
            val locId = BufferedConnectionContext.receivedBuffer!!.readUShort()
            val shape = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val list: ObjectTypeList = mapRegion.loctypeList
            val type: ObjectType = list.list(locId)
            type.isTypeCached(shape)
        } else if (UpdateZonePacket.MIDI_SONG_LOCATION === packet) {
            // Same wire layout, sentinel and hearing test as the area sound branch, but routed to
            // the synth player.
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val sceneX = UpdateZonePacket.updateZoneX + (packedOffset shr 4 and 7)
            val sceneY = (packedOffset and 7) + UpdateZonePacket.updateZoneY
            var soundId = BufferedConnectionContext.receivedBuffer!!.readUShort()
            if (soundId == 65535) {
                soundId = -1
            }
            val radiusAndLoops = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val radius = radiusAndLoops shr 4 and 0xf
            val loops = radiusAndLoops and 7
            val delay = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val volume = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val rate = BufferedConnectionContext.receivedBuffer!!.readUShort()
            if (sceneX >= 0 && sceneY >= 0 && sceneX < mapRegion.sceneSizeX && sceneY < mapRegion.sceneSizeY) {
                val range = radius + 1
                if (PlayerUpdate.MY_PLAYER!!.movementBaseX[0] >= sceneX - range && PlayerUpdate.MY_PLAYER!!.movementBaseX[0] <= range + sceneX && sceneY - range <= PlayerUpdate.MY_PLAYER!!.movementBaseY[0] && sceneY + range >= PlayerUpdate.MY_PLAYER!!.movementBaseY[0]) {
                    // Takes the same values as the Vorbis call, but its parameter order differs,
                    // so arguments must be kept matched to position and not copied across.
                    AreaSoundPlayer.playAreaSoundSynth(
                        loops,
                        radius + (sceneY shl 8) + (updateZonePlane shl 24) + (sceneX shl 16),
                        delay,
                        volume,
                        rate,
                        soundId
                    )
                }
            }
        } else if (UpdateZonePacket.OBJ_ANIM === packet) {
            // Animation 65535 means none and becomes -1. Each field uses its own byte transform
            // (little-endian, subtract, inverse), so the reads cannot be swapped.
            var animationId = BufferedConnectionContext.receivedBuffer!!.readUShortLittle()
            if (animationId == 65535) {
                animationId = -1
            }
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByteSubtract()
            val sceneX = (packedOffset shr 4 and 7) + UpdateZonePacket.updateZoneX
            val sceneY = UpdateZonePacket.updateZoneY + (packedOffset and 7)
            val shapeAndRotation = BufferedConnectionContext.receivedBuffer!!.readUByteInverse()
            val shape = shapeAndRotation shr 2
            val rotation = shapeAndRotation and 3
            val layer = LocLayer.OBJECT_TYPE_SLOTS[shape]
            // The scene graph is updated first and plugins then receive the same tile, layer,
            // shape, rotation and animation.
            SceneGraph.animateObject(updateZonePlane, sceneX, sceneY, layer, shape, rotation, animationId)
            PluginRuntime.locAnimationChanged(sceneX, sceneY, updateZonePlane, layer, shape, rotation, animationId)
        } else if (packet === UpdateZonePacket.MAP_PROJANIM_HALFSQ) {
            // Coordinates in this packet are in half tiles
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByte()
            // Here each nibble is a full 0 to 15 and the zone origin is doubled into half tiles.
            // For example zoneX 16 with offset 0xA3 gives startX 42 (tile 21) and startY 3 + 2 *
            // zoneY.
            var startX = (packedOffset shr 4 and 0xf) + UpdateZonePacket.updateZoneX * 2
            var startY = (packedOffset and 0xf) + UpdateZonePacket.updateZoneY * 2
            val flags = BufferedConnectionContext.receivedBuffer!!.readUByte()
            // Bit 0 requests terrain-relative height and bit 1 requests body-anim height, in which
            // case bits 2 and up are the worn slot. For example flags 14 give slot 3 without
            // terrain adjustment.
            val adjustToTerrainHeight = flags and 1 != 0
            val adjustToBASAnimFrameHeight = flags and 2 != 0
            val wornSlot = if (adjustToBASAnimFrameHeight) flags shr 2 else -1
            // The end point is a signed delta of -128 to 127 half tiles from the start.
            var endX = BufferedConnectionContext.receivedBuffer!!.readByte() + startX
            var endY = BufferedConnectionContext.receivedBuffer!!.readByte() + startY
            // A negative index n names player -n - 1, a positive one names NPC n - 1, and 0 names
            // no source.
            val sourceIndex = BufferedConnectionContext.receivedBuffer!!.readShort()
            val targetIndex = BufferedConnectionContext.receivedBuffer!!.readShort()
            val projectileId = BufferedConnectionContext.receivedBuffer!!.readUShort()
            var startHeight = BufferedConnectionContext.receivedBuffer!!.readUByte()
            // In body-anim mode the start height byte is signed and unscaled, so 200 becomes -56.
            // Otherwise it is multiplied by 4.
            if (adjustToBASAnimFrameHeight) {
                startHeight = startHeight.toByte().toInt()
            } else {
                startHeight *= 4
            }
            var endHeight = BufferedConnectionContext.receivedBuffer!!.readUByte() * 4
            val startTime = BufferedConnectionContext.receivedBuffer!!.readUShort()
            val endTime = BufferedConnectionContext.receivedBuffer!!.readUShort()
            var angle = BufferedConnectionContext.receivedBuffer!!.readUByte()
            var slope = BufferedConnectionContext.receivedBuffer!!.readUShort()
            // An angle byte of 255 becomes -1.
            if (angle == 255) {
                angle = -1
            }
            // Bounds are in half tiles, twice the scene size. A projectile id of 65535 spawns
            // nothing.
            if (startX >= 0 && startY >= 0 &&
                mapRegion.sceneSizeX * 2 > startX &&
                mapRegion.sceneSizeY * 2 > startY &&
                endX >= 0 && endY >= 0 &&
                mapRegion.sceneSizeX * 2 > endX &&
                mapRegion.sceneSizeY * 2 > endY &&
                projectileId != 65535
            ) {
                // Half tiles times 256 give fine units. Heights and slope are shifted left by 2,
                // so an unsigned start height byte of 10 ends at 160.
                endY *= 256
                endX *= 256
                endHeight = endHeight shl 2
                startX *= 256
                slope = slope shl 2
                startHeight = startHeight shl 2
                startY *= 256

                // Only with a source entity and a worn slot does the start height lose the second
                // component (index 1) of that slot's BAS equipment transform and projection
                // offset. A slot past those arrays throws.
                if (sourceIndex != 0 && wornSlot != -1) {
                    var pathingEntity: PathingEntity? = null
                    val entityIndex: Int
                    if (sourceIndex < 0) {
                        entityIndex = -sourceIndex - 1
                        // The local player is taken from MY_PLAYER rather than the players array.
                        pathingEntity = if (entityIndex == PlayerUpdate.myPlayerIndex) {
                            PlayerUpdate.MY_PLAYER
                        } else {
                            PlayerUpdate.players[entityIndex]
                        }
                    } else {
                        entityIndex = sourceIndex - 1
                        // NPCs are looked up by index in NPC_MAP. A missing NPC, or an empty
                        // player slot, leaves the entity null and the height unadjusted.
                        val npcNode = Client.NPC_MAP.get(entityIndex.toLong()) as ObjectNode?
                        if (npcNode != null) {
                            pathingEntity = npcNode.value as NpcEntity
                        }
                    }
                    if (pathingEntity != null) {
                        val basType: BasType = pathingEntity.getBastype()
                        if (basType.equipmentTransforms != null) {
                            if (basType.equipmentTransforms!![wornSlot] != null) {
                                startHeight -= basType.equipmentTransforms!![wornSlot]!![1]
                            }
                        }
                        if (basType.projectionOffset != null) {
                            if (basType.projectionOffset!![wornSlot] != null) {
                                startHeight -= basType.projectionOffset!![wornSlot]!![1]
                            }
                        }
                    }
                }
                // The start and end times on the wire are relative, so the current client cycle is
                // added to both. The raw signed source index is passed on.
                val projectileAnimation = Projectile(
                    mapRegion.scene!!,
                    projectileId,
                    updateZonePlane,
                    updateZonePlane,
                    startX,
                    startY,
                    startHeight,
                    startTime + ClientState.clientCycle,
                    endTime + ClientState.clientCycle,
                    angle,
                    slope,
                    sourceIndex,
                    targetIndex,
                    endHeight,
                    adjustToTerrainHeight,
                    wornSlot
                )
                // Aims the projectile at the end point, whose height is the ground at the end
                // minus endHeight, starting at the absolute start cycle.
                projectileAnimation.start(
                    endX,
                    endY,
                    MapRegion.tileheightForAbsolutePosition(endX, endY, updateZonePlane) -
                            endHeight,
                    startTime +
                            ClientState.clientCycle
                )
                // Appended at the tail of the projectile queue.
                Client.PROJECTILES.addLast(ProjectileSpawnRequest(projectileAnimation))
                // Plugins receive coordinates already converted to fine units and cycles already
                // made absolute.
                PluginRuntime.projectileSpawned(
                    projectileId,
                    updateZonePlane,
                    startX,
                    startY,
                    endX,
                    endY,
                    startTime + ClientState.clientCycle,
                    endTime + ClientState.clientCycle,
                    sourceIndex,
                    targetIndex
                )
            }
        } else if (packet === UpdateZonePacket.REMOVE_GROUND_ITEM) {
            // Ground items are keyed by absolute tile, so the scene tile is added to the frame
            // base chosen above.
            val itemId = BufferedConnectionContext.receivedBuffer!!.readUShortAddLittle()
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByteSubtract()
            val sceneY = UpdateZonePacket.updateZoneY + (packedOffset and 7)
            val absoluteY = base.y + sceneY
            val sceneX = UpdateZonePacket.updateZoneX + (packedOffset shr 4 and 7)
            val absoluteX = base.x + sceneX
            // The key is plane << 28 | y << 14 | x. For example plane 0 at (3200, 3200) gives
            // 52432000.
            val objStack = Client.GROUND_ITEMS.get(
                ((absoluteY shl 14) or (updateZonePlane shl 28) or absoluteX).toLong()
            ) as GroundItemWrapper?
            if (objStack != null) {
                var objStackEntry = objStack.groundItems.first() as GroundItemNode?
                while (objStackEntry != null) {
                    // The id is compared with its top bit masked off. Only the first matching
                    // entry is removed, even if the stack holds duplicates.
                    if (objStackEntry.id == (itemId and 0x7fff)) {
                        PluginRuntime.groundItemDespawned(
                            objStackEntry.id,
                            objStackEntry.amount,
                            sceneX,
                            sceneY,
                            updateZonePlane
                        )
                        objStackEntry.unlink()
                        break
                    }
                    objStackEntry = objStack.groundItems.next() as GroundItemNode?
                }
                // A stack left empty is unlinked from the table, so later lookups on this tile
                // find nothing.
                if (objStack.groundItems.isEmpty()) {
                    objStack.unlink()
                }
                // The store uses absolute coordinates, but this call takes scene coordinates, so
                // it is made only for tiles inside the scene.
                if (sceneX >= 0 && sceneY >= 0 && mapRegion.sceneSizeX > sceneX && mapRegion.sceneSizeY > sceneY) {
                    GroundItemUpdating.removeGroundItem(updateZonePlane, sceneX, sceneY)
                }
            }
        } else if (UpdateZonePacket.CREATE_GROUND_ITEM === packet) {
            // The count precedes the id, and both are little-endian.
            val itemCount = BufferedConnectionContext.receivedBuffer!!.readUShortLittle()
            val itemId = BufferedConnectionContext.receivedBuffer!!.readUShortLittle()
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val sceneY = UpdateZonePacket.updateZoneY + (packedOffset and 7)
            val absoluteY = sceneY + base.y
            val sceneX = UpdateZonePacket.updateZoneX + (packedOffset shr 4 and 7)
            val absoluteX = base.x + sceneX
            val withinScene = sceneX >= 0 && sceneY >= 0 && mapRegion.sceneSizeX > sceneX && mapRegion.sceneSizeY > sceneY
            // Under ignored size limits the item still goes into the absolute-keyed store even
            // off-scene. The scene-coordinate call below still requires an in-scene tile.
            if (withinScene || mapRegion.loadingType.ignoreUpdateZoneSizeLimitations()) {
                GroundItemUpdating.addGroundItem(
                    updateZonePlane,
                    absoluteX,
                    absoluteY,
                    GroundItemNode(itemId, itemCount)
                )
                PluginRuntime.groundItemSpawned(itemId, itemCount, sceneX, sceneY, updateZonePlane)
                if (withinScene) {
                    GroundItemUpdating.removeGroundItem(updateZonePlane, sceneX, sceneY)
                }
            }
        } else if (packet === UpdateZonePacket.DESTROY_OBJECT) {
            // The same shape and rotation packing as object creation, but with the add transform,
            // and the tile offset comes second.
            val shapeAndRotation = BufferedConnectionContext.receivedBuffer!!.readUByteAdd()
            val shape = shapeAndRotation shr 2
            val rotation = shapeAndRotation and 3
            val layer = LocLayer.OBJECT_TYPE_SLOTS[shape]
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val sceneX = UpdateZonePacket.updateZoneX + (packedOffset shr 4 and 7)
            val sceneY = UpdateZonePacket.updateZoneY + (packedOffset and 7)
            if (mapRegion.loadingType.ignoreUpdateZoneSizeLimitations() || sceneX >= 0 && sceneY >= 0 && sceneX < mapRegion.sceneSizeX && mapRegion.sceneSizeY > sceneY) {
                // Passes -1 as the loc id.
                LocAction.destroyObject(updateZonePlane, sceneX, sceneY, layer, -1, shape, rotation)
            }
        } else if (UpdateZonePacket.GROUND_ITEM_COUNT === packet) {
            // Replaces an existing item's amount by finding the entry whose masked id and amount
            // equal the old values.
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val sceneY = UpdateZonePacket.updateZoneY + (packedOffset and 7)
            val absoluteY = sceneY + base.y
            val sceneX = UpdateZonePacket.updateZoneX + (packedOffset shr 4 and 7)
            val absoluteX = base.x + sceneX
            val itemId = BufferedConnectionContext.receivedBuffer!!.readUShort()
            val oldCount = BufferedConnectionContext.receivedBuffer!!.readUShort()
            val newCount = BufferedConnectionContext.receivedBuffer!!.readUShort()
            run {
                val objStack = Client.GROUND_ITEMS.get(
                    (absoluteX or (updateZonePlane shl 28) or (absoluteY shl 14)).toLong()
                ) as GroundItemWrapper?
                if (objStack != null) {
                    var objStackEntry = objStack.groundItems.first() as GroundItemNode?
                    while (objStackEntry != null) {
                        // Entries that differ in id or old amount are skipped, so a stale old
                        // count leaves the stack unchanged.
                        if (objStackEntry.id != (itemId and 0x7fff) || oldCount != objStackEntry.amount) {
                            objStackEntry = objStack.groundItems.next() as GroundItemNode?
                            continue
                        }
                        PluginRuntime.groundItemDespawned(
                            objStackEntry.id,
                            oldCount,
                            sceneX,
                            sceneY,
                            updateZonePlane
                        )
                        // The entry is unlinked and added back with its new amount, so plugins see
                        // a despawn of the old count followed by a spawn of the new.
                        objStackEntry.unlink()
                        objStackEntry.amount = newCount
                        GroundItemUpdating.addGroundItem(updateZonePlane, absoluteX, absoluteY, objStackEntry)
                        PluginRuntime.groundItemSpawned(
                            objStackEntry.id,
                            newCount,
                            sceneX,
                            sceneY,
                            updateZonePlane
                        )
                        break
                    }
                    // Runs whenever the stack exists, whether or not an entry matched.
                    if (sceneX >= 0 && sceneY >= 0 && mapRegion.sceneSizeX > sceneX && sceneY < mapRegion.sceneSizeY) {
                        GroundItemUpdating.removeGroundItem(updateZonePlane, sceneX, sceneY)
                    }
                }
            }
        } else if (packet === UpdateZonePacket.GROUND_ITEM_REVEAL) {
            // Wire order is count, tile offset, id, then owner index.
            val itemCount = BufferedConnectionContext.receivedBuffer!!.readUShortLittle()
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val sceneY = (packedOffset and 7) + UpdateZonePacket.updateZoneY
            val absoluteY = base.y + sceneY
            val sceneX = UpdateZonePacket.updateZoneX + (packedOffset shr 4 and 7)
            val absoluteX = base.x + sceneX
            val itemId = BufferedConnectionContext.receivedBuffer!!.readUShortAdd()
            val ownerIndex = BufferedConnectionContext.receivedBuffer!!.readUShortAdd()
            // The owner already sees the item, so only other players get it revealed
            if (ownerIndex != PlayerUpdate.myPlayerIndex) {
                val withinScene = sceneX >= 0 && sceneY >= 0 && mapRegion.sceneSizeX > sceneX && mapRegion.sceneSizeY > sceneY
                if (withinScene || mapRegion.loadingType.ignoreUpdateZoneSizeLimitations()) {
                    GroundItemUpdating.addGroundItem(
                        updateZonePlane, absoluteX, absoluteY, GroundItemNode(itemId, itemCount)
                    )
                    PluginRuntime.groundItemSpawned(
                        itemId, itemCount, sceneX, sceneY, updateZonePlane, 2
                    )
                    if (withinScene) {
                        GroundItemUpdating.removeGroundItem(updateZonePlane, sceneX, sceneY)
                    }
                }
            }
        } else if (packet === UpdateZonePacket.MAP_PROJANIM) {
            // Bit 7 flags floor-relative height, bits 3 to 5 give x and bits 0 to 2 give y. For
            // example 0x9D gives floor height at (zoneX + 3, zoneY + 5).
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val useFloorHeight = packedOffset and 0x80 != 0
            var startX = UpdateZonePacket.updateZoneX + (packedOffset shr 3 and 7)
            var startY = (packedOffset and 7) + UpdateZonePacket.updateZoneY
            // End deltas are signed bytes in whole tiles.
            var endX = startX + BufferedConnectionContext.receivedBuffer!!.readByte()
            var endY = BufferedConnectionContext.receivedBuffer!!.readByte() + startY
            val targetIndex = BufferedConnectionContext.receivedBuffer!!.readShort()
            val projectileId = BufferedConnectionContext.receivedBuffer!!.readUShort()
            // Heights are times 4 here and shifted left by 2 later, so a height byte becomes 16
            // times its value.
            var startHeight = BufferedConnectionContext.receivedBuffer!!.readUByte() * 4
            var endHeight = BufferedConnectionContext.receivedBuffer!!.readUByte() * 4
            val startTime = BufferedConnectionContext.receivedBuffer!!.readUShort()
            val endTime = BufferedConnectionContext.receivedBuffer!!.readUShort()
            var angle = BufferedConnectionContext.receivedBuffer!!.readUByte()
            if (angle == 255) {
                angle = -1
            }
            var slope = BufferedConnectionContext.receivedBuffer!!.readUShort()
            if (startX >= 0 &&
                startY >= 0 &&
                mapRegion.sceneSizeX > startX &&
                startY < mapRegion.sceneSizeY &&
                endX >= 0 &&
                endY >= 0 &&
                mapRegion.sceneSizeX > endX &&
                endY < mapRegion.sceneSizeY &&
                projectileId != 65535
            ) {
                slope = slope shl 2
                // Whole tiles become tile centres in fine units (x * 512 + 256).
                endY = endY * 512 + 256
                endHeight = endHeight shl 2
                endX = endX * 512 + 256
                startY = startY * 512 + 256
                startX = startX * 512 + 256
                startHeight = startHeight shl 2
                // This packet carries no source, so the source is 0 and the worn slot is -1, which
                // leaves the start height unadjusted.
                val projectileAnimation = Projectile(
                    mapRegion.scene!!,
                    projectileId,
                    updateZonePlane,
                    updateZonePlane,
                    startX,
                    startY,
                    startHeight,
                    startTime + ClientState.clientCycle,
                    ClientState.clientCycle + endTime,
                    angle,
                    slope,
                    0,
                    targetIndex,
                    endHeight,
                    useFloorHeight,
                    -1
                )
                projectileAnimation.start(
                    endX,
                    endY,
                    MapRegion.tileheightForAbsolutePosition(endX, endY, updateZonePlane) -
                            endHeight,
                    startTime + ClientState.clientCycle
                )
                Client.PROJECTILES.addLast(ProjectileSpawnRequest(projectileAnimation))
                PluginRuntime.projectileSpawned(
                    projectileId,
                    updateZonePlane,
                    startX,
                    startY,
                    endX,
                    endY,
                    startTime + ClientState.clientCycle,
                    endTime + ClientState.clientCycle,
                    0,
                    targetIndex
                )
            }
        } else if (UpdateZonePacket.TILE_MESSAGE === packet) {
            // The first byte is read only to keep the buffer aligned.
            BufferedConnectionContext.receivedBuffer!!.readUByte()
            val packedOffset = BufferedConnectionContext.receivedBuffer!!.readUByte()
            val sceneX = (packedOffset shr 4 and 7) + UpdateZonePacket.updateZoneX
            val sceneY = (packedOffset and 7) + UpdateZonePacket.updateZoneY
            val duration = BufferedConnectionContext.receivedBuffer!!.readUShort()
            val tileHeight = BufferedConnectionContext.receivedBuffer!!.readUByte()
            // The colour is a 24-bit value read as three bytes.
            val color = BufferedConnectionContext.receivedBuffer!!.readUMedium()
            val message = BufferedConnectionContext.receivedBuffer!!.readString()
            // Queued with scene coordinates and the zone plane, and shown for the given duration.
            TextCoordList.offer(duration, sceneX, color, message, tileHeight, sceneY, updateZonePlane)
        } else if (packet === UpdateZonePacket.CUSTOMIZE_OBJECT) {
            // The tree holds no layout for this packet: LocAction.customizeObject's arguments in
            // their order, with the zone packets' encodings (the tile offset, the shape, the loc
            // id), then, as NPCUpdate's customisation, flags 1, 2 and 4 for the models, recolours
            // and retextures, each a count byte and its big smarts or shorts; no flag drops it.
            val buffer = BufferedConnectionContext.receivedBuffer!!
            val packedOffset = buffer.readUByte()
            val sceneX = UpdateZonePacket.updateZoneX + (packedOffset shr 4 and 7)
            val sceneY = UpdateZonePacket.updateZoneY + (packedOffset and 7)
            val shape = buffer.readUByte()
            val locId = buffer.readUShort()
            val parts = buffer.readUByte()
            // Each array's length is its count byte, and its elements are read in order.
            val models = if (parts and 1 != 0) IntArray(buffer.readUByte()) { buffer.readBigSmart() } else null
            val recolours = if (parts and 2 != 0) ShortArray(buffer.readUByte()) { buffer.readUShort().toShort() } else null
            val retextures = if (parts and 4 != 0) ShortArray(buffer.readUByte()) { buffer.readUShort().toShort() } else null
            // Every packet with any flag bit set takes a fresh id from the shared counter. A flags
            // byte of 0 yields no customisation.
            val customisation = if (parts == 0) null else ObjectTypeCustomisation(ObjectTypeCustomisation.locCustomisationId++, models, recolours, retextures)
            if (sceneX in 0 until mapRegion.sceneSizeX && sceneY in 0 until mapRegion.sceneSizeY) {
                LocAction.customizeObject(updateZonePlane, sceneX, sceneY, LocLayer.OBJECT_TYPE_SLOTS[shape], locId, shape, customisation)
            }
        } else {
            // The packet is reported by its string form before the client logs out.
            ExplicitRuntimeException.reportError("T3 - " + packet, null)
            ClientLogout.logout(false)
        }
    }

    /** The plane of the zone being updated, as the UPDATE_ZONE_* packet set it. */
    @OriginalMember(owner = "client!aw", name = "T", descriptor = "I")
    public val updateZonePlane: Int
        get() = UpdateZonePacket.UPDATE_ZONE_PLANE

}
