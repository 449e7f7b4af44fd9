/*
 * Reads a tile position packed into one int plus a plane. On perform it spawns a SpotAnimation
 * centred on that tile and registers it in Client.ACTIVE_GFX, keyed by the same packed tile.
 * gfxId, rotation and displayHeight come from AbstractCutsceneSpotAnimation.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.sequence.PositionedGfx
import com.allabex.game.runetek5.entity.spotanimation.SpotAnimation
import com.allabex.game.runetek5.scene.MapRegion
import kotlin.jvm.JvmField

public class CutscenePositionedGfx : AbstractCutsceneSpotAnimation {
    @JvmField
    val x: Int

    @JvmField
    val y: Int

    @JvmField
    val plane: Int

    public constructor(buffer: Packet) : super(buffer) {
        // X sits in the high 16 bits and y in the low 16, e.g. 0x0C800D20 gives x = 3200, y =
        // 3360.
        val bitpackedPosition = buffer.readInt()
        this.x = bitpackedPosition ushr 16
        this.y = bitpackedPosition and 0xFFFF
        this.plane = buffer.readUByte()
    }

    override fun perform() {
        // tile coordinates to world units, centred on the tile
        val absX = x * 512 + 256
        val absY = y * 512 + 256
        // The height level starts at the plane and rises by one below plane 3 when areRoofsHidden
        // reports true for the tile.
        var height = plane
        if (height < 3) {
            if (Resource.mapRegion!!.settingsBits.areRoofsHidden(x, y)) {
                height += 1
            }
        }
        val gfx = SpotAnimation(
            Resource.mapRegion!!.scene!!, gfxId, 0, plane, height, absX,
            MapRegion.tileheightForAbsolutePosition(absX, absY, plane) - displayHeight, absY, x, x, y, y, rotation, false
        )
        // The key rebuilds the packed tile as a Long, so x 3200, y 3360 gives (3200 shl 16) or
        // 3360.
        Client.ACTIVE_GFX.put(PositionedGfx(gfx), (x.toLong() shl 16) or y.toLong())
    }
}
