package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.impl.ProjectileSpawnRequest
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import com.allabex.game.runetek5.config.sequence.Projectile
import kotlin.jvm.JvmField

public class CutsceneProjectile : CutsceneAction {
    @JvmField
    val startTileX: Int

    @JvmField
    val startTileY: Int

    @JvmField
    val sourceEntityIndex: Int

    @JvmField
    val endTileX: Int

    @JvmField
    val endTileY: Int

    @JvmField
    val targetEntityIndex: Int

    @JvmField
    val fixedPlane: Int

    @JvmField
    val gfxId: Int

    @JvmField
    val startHeight: Int

    @JvmField
    val endHeight: Int

    @JvmField
    val duration: Int

    @JvmField
    val angle: Int

    @JvmField
    val slope: Int

    /**
     * A type of 0 means that end is a packed tile int; otherwise it is a 2-byte cutscene entity
     * index and the tile fields are -1.
     */
    public constructor(buffer: Packet, sourceType: Int, targetType: Int) : super(buffer) {
        var packedTile = 0
        if (sourceType == 0) {
            packedTile = buffer.readInt()
            startTileX = packedTile ushr 16
            startTileY = packedTile and 0xFFFF
            sourceEntityIndex = -1
        } else {
            startTileX = -1
            startTileY = -1
            sourceEntityIndex = buffer.readUShort()
        }
        if (targetType == 0) {
            packedTile = buffer.readInt()
            endTileX = packedTile ushr 16
            endTileY = packedTile and 0xFFFF
            targetEntityIndex = -1
        } else {
            endTileX = -1
            endTileY = -1
            targetEntityIndex = buffer.readUShort()
        }
        // a fixed plane is only sent when both ends are tiles
        if (sourceType == 0 && targetType == 0) {
            fixedPlane = buffer.readUByte()
        } else {
            fixedPlane = -1
        }
        this.gfxId = buffer.readUShort()
        this.startHeight = buffer.readUByte()
        this.endHeight = buffer.readUByte()
        // Duration is a 3-byte unsigned value in client cycles.
        this.duration = buffer.readUMedium()
        this.angle = buffer.readUShort()
        this.slope = buffer.readUByte()
    }

    override fun perform() {
        var srcX: Int
        var srcY: Int
        var plane = 0
        // A tile start is centred in world units: tile 10 gives 10 * 512 + 256 = 5376.
        if (startTileX >= 0) {
            srcX = startTileX * 512 + 256
            srcY = startTileY * 512 + 256
            plane = fixedPlane
        } else {
            val sourceEntity = CutsceneTypeList.CUTSCENE_ENTITIES!![sourceEntityIndex].getEntity()
            val sourcePos = sourceEntity.absolutePosition.coords
            srcX = sourcePos.x.toInt()
            srcY = sourcePos.z.toInt()
            // With an entity source the plane comes from that entity; fixedPlane is unused then.
            plane = sourceEntity.plane
        }
        var dstX: Int
        var dstY: Int
        if (endTileX >= 0) {
            dstX = endTileX * 512 + 256
            dstY = endTileY * 512 + 256
        } else {
            val targetEntity = CutsceneTypeList.CUTSCENE_ENTITIES!![targetEntityIndex].getEntity()
            val targetPos = targetEntity.absolutePosition.coords
            dstX = targetPos.x.toInt()
            dstY = targetPos.z.toInt()
            // A tile source with no fixed plane leaves -1 here, so the target entity supplies the
            // plane.
            if (plane < 0) {
                plane = targetEntity.plane
            }
        }
        // Slope and both heights are sent in quarter units and scaled by 4, e.g. a height byte of
        // 40 becomes 160.
        val scaledSlope = slope shl 2
        val projectile = Projectile(
            Resource.mapRegion!!.scene!!,
            gfxId,
            plane,
            plane,
            srcX,
            srcY,
            startHeight shl 2,
            Client.cycles,
            Client.cycles + duration,
            angle,
            scaledSlope,
            sourceEntityIndex + 1,
            targetEntityIndex + 1,
            endHeight shl 2,
            false,
            0
        )
        // The end point and arrival cycle are set before queuing, so the projectile has a target
        // when first processed.
        projectile.start(dstX, dstY, endHeight shl 2, Client.cycles + duration)
        Client.PROJECTILES.addFirst(ProjectileSpawnRequest(projectile))
    }

    /**
     * Ready only when both the spot animation model and its sequence are loaded.
     */
    override fun isFullyCached(): Boolean {
        val gfxType = TypeLists.SPOT_ANIM!!.list(gfxId)
        return gfxType.isModelLoaded and TypeLists.SEQ!!.list(gfxType.sequenceId).ready()
    }
}
