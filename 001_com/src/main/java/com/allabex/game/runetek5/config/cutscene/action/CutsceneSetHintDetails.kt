/*
 * Reads an entity index, hint text, a colour type as a full int and a duration. On perform it
 * applies them as hint details to the indexed cutscene entity's underlying entity.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import kotlin.jvm.JvmField

public class CutsceneSetHintDetails : CutsceneAction {
    @JvmField
    val entityIndex: Int

    @JvmField
    val text: String

    @JvmField
    val colorType: Int

    @JvmField
    val duration: Int

    public constructor(buffer: Packet) : super(buffer) {
        this.entityIndex = buffer.readUShort()
        this.text = buffer.readString()
        this.colorType = buffer.readInt()
        this.duration = buffer.readUShort()
    }

    override fun perform() {
        val entity = CutsceneTypeList.CUTSCENE_ENTITIES!![entityIndex]
        // The third argument is always 0, since the packet does not carry it.
        entity.getEntity().setHintDetails(text, colorType, 0, duration)
    }
}
