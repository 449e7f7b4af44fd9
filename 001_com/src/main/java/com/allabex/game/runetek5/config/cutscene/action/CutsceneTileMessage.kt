/*
 * Reads an absolute tile position, minimenu text, a colour and a cycle duration. On perform it
 * offers a TileMessage at that position with its height taken from the terrain there.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.tile.TileMessage
import kotlin.jvm.JvmField

public class CutsceneTileMessage : CutsceneAction {
    @JvmField
    val absX: Int

    @JvmField
    val absY: Int

    @JvmField
    val minimenuText: String

    @JvmField
    val minimenuColor: Int

    @JvmField
    val cycleDuration: Int

    public constructor(buffer: Packet) : super(buffer) {
        this.absX = buffer.readUShort()
        this.absY = buffer.readUShort()
        this.minimenuText = buffer.readString()
        this.minimenuColor = buffer.readInt()
        this.cycleDuration = buffer.readUShort()
    }

    override fun perform() {
        // The plane is not read from the packet but taken from PlayerUpdate.MY_PLAYER_PLANE each
        // time perform runs. That same plane is used for the terrain height lookup.
        TileMessage.offer(
            PlayerUpdate.MY_PLAYER_PLANE, absX, absY,
            MapRegion.tileheightForAbsolutePosition(absX, absY, PlayerUpdate.MY_PLAYER_PLANE),
            cycleDuration, minimenuColor, minimenuText
        )
    }
}
