/*
 * Cutscene action that reads one cutscene object index and, when performed, calls destroy on that
 * entry of the cutscene object table.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList

class CutsceneDestroyObject(
    buffer: Packet,
) : CutsceneAction(buffer) {
    @JvmField
    val cutsceneObjectPtr = buffer.readUShort()

    override fun perform() {
        CutsceneTypeList.CUTSCENE_OBJECTS!![cutsceneObjectPtr].destroy()
    }
}
