/*
 * Reads a cutscene object index, a packed tile (x in the high 16 bits, y in the low 16), a plane
 * and a rotation. On perform it asks that CutsceneTypeList.CUTSCENE_OBJECTS entry to replace
 * itself there.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import kotlin.jvm.JvmField

public class CutsceneReplaceObject : CutsceneAction {
    @JvmField
    val locIndex: Int

    @JvmField
    val x: Int

    @JvmField
    val y: Int

    @JvmField
    val plane: Int

    @JvmField
    val rotation: Int

    public constructor(buffer: Packet) : super(buffer) {
        this.locIndex = buffer.readUShort()
        val bitpackedPosition = buffer.readInt()
        this.x = bitpackedPosition ushr 16
        this.y = bitpackedPosition and 0xFFFF
        this.plane = buffer.readUByte()
        this.rotation = buffer.readUByte()
    }

    override fun perform() {
        // replace takes the plane first, then x, y and rotation.
        CutsceneTypeList.CUTSCENE_OBJECTS!![locIndex].replace(plane, x, y, rotation)
    }
}
