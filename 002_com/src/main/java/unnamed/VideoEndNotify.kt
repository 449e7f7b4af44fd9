/*
 * Reports that a Vorbis stream has finished, either to the server or to local client scripts.
 */
package unnamed

import com.allabex.game.runetek5.trigger.ClientTriggerType
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.ClientTrigger
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.TcpPacket

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object VideoEndNotify {

    @JvmStatic
    @OriginalMember(owner = "client!wp", name = "a", descriptor = "(ZBI)V")
    fun playVorbis(sendPacket: Boolean, fileId: Int) {
        // With sendPacket set, the server gets a VORBIS_STREAM_ENDED packet carrying the file id
        // as a short. Otherwise the PLAY_VORBIS client trigger runs locally with the file id and
        // -1.
        if (sendPacket) {
            val packet = TcpPacket.createPacket(ClientProt.VORBIS_STREAM_ENDED, TcpPacket.isaac)!!
            val buffer = packet.buffer!!
            buffer.writeShort(fileId)
            BufferedConnectionContext.queuePacket(packet)
        } else {
            CS2Executor.executeTrigger(ClientTriggerType.PLAY_VORBIS, fileId, -1)
        }
    }
}
