/*
 * Cutscene action that places a cutscene entity. It reads a target index, packed coordinates, a
 * plane and a smart-encoded direction, then passes them to the entity's move.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList

class CutsceneMoveEntity(
    buffer: Packet,
) : CutsceneAction(buffer) {
    @JvmField
    val targetIndex = buffer.readUShort()
    @JvmField
    val x: Int
    @JvmField
    val y: Int

    init {
        // x is the upper 16 bits and y the lower 16; 0x0C8000F0 gives x 3200 and y 240.
        val bitpacked = buffer.readInt()
        x = bitpacked ushr 16
        y = bitpacked and 65535
    }

    @JvmField
    val plane = buffer.readUByte()
    @JvmField
    val direction = buffer.readSmart()

    override fun perform() {
        CutsceneTypeList.CUTSCENE_ENTITIES!![targetIndex].move(x, y, plane, direction)
    }
}
