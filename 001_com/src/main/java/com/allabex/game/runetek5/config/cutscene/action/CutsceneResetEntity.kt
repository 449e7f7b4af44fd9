/*
 * Reads an unsigned-short index into CutsceneTypeList.CUTSCENE_ENTITIES and calls reset on that
 * entry when performed. The list must already be set, because the !! throws on null.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import kotlin.jvm.JvmField

public class CutsceneResetEntity : CutsceneAction {
    @JvmField
    val entityIndex: Int

    public constructor(buffer: Packet) : super(buffer) {
        this.entityIndex = buffer.readUShort()
    }

    override fun perform() {
        CutsceneTypeList.CUTSCENE_ENTITIES!![entityIndex].reset()
    }
}
