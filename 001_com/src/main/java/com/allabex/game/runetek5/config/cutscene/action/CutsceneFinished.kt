/*
 * Cutscene action with no fields of its own that, when performed, queues a cutscene exit with
 * forceExit set to false.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.network.packet.PacketEncoder

class CutsceneFinished(
    buffer: Packet,
) : CutsceneAction(buffer) {
    override fun perform() {
        PacketEncoder.queueCutsceneExit(forceExit = false)
    }
}
