/*
 * Cutscene action that reads a string and an unsigned short. When performed, it runs the current
 * cutscene's script with them, and does nothing while Client.CURRENT_CUTSCENE is -1.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor

class CutsceneExecuteScript(
    buffer: Packet,
) : CutsceneAction(buffer) {
    @JvmField
    val scriptStringParam = buffer.readString()
    @JvmField
    val scriptIntParam = buffer.readUShort()

    override fun perform() {
        if (Client.CURRENT_CUTSCENE != -1) {
            CS2Executor.executeCutsceneScript(
                Client.CURRENT_CUTSCENE,
                stringParam = scriptStringParam,
                intParam = scriptIntParam,
            )
        }
    }
}
