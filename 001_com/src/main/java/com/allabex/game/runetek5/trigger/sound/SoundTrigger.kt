/*
 * Handles a vorbis play request in one of two ways chosen by sendPacket: it either queues a
 * PLAY_VORBIS packet on the game connection or runs the PLAY_VORBIS client trigger locally.
 */
package com.allabex.game.runetek5.trigger.sound

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.trigger.ClientTriggerType
import kotlin.jvm.JvmStatic

object SoundTrigger {

    @JvmStatic
    fun playVorbis(fileId: Int, sendPacket: Boolean) {
        if (sendPacket) {
            val msg: TcpPacket = PacketEncoder.createPacket(ClientProt.PLAY_VORBIS, Client.GAME_CONNECTION_CONTEXT.isaac)
            msg.buffer.writeShort(fileId)
            Client.GAME_CONNECTION_CONTEXT.queuePacket(msg)
        } else {
            // No packet is sent on this path; the file id and -1 go to the trigger as its
            // arguments.
            CS2Executor.executeTrigger(ClientTriggerType.PLAY_VORBIS, fileId, -1)
        }
    }
}
