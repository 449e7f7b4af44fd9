/*
 * Builds one screen-size packet with TcpPacket.isaac and queues it on BufferedConnectionContext
 * rather than sending it at once. The packet carries the window mode, the canvas size and the
 * anti-aliasing preference.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.preference.GamePreferences

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object ServerConnectionReader {

    @JvmStatic
    @OriginalMember(owner = "client!di", name = "e", descriptor = "(I)V")
    fun sendWindowmodePreferenceToServer() {
        val packet = TcpPacket.createPacket(ClientProt.SCREEN_SIZE, TcpPacket.isaac)

        // The layout is a byte mode id, a short width, a short height and a byte anti-aliasing
        // value, so any reorder changes the wire format. Each !! throws if the window mode or the
        // preferences are not yet set.
        packet.buffer!!.writeByte(WindowMode.windowMode!!.id)
        packet.buffer!!.writeShort(GameShell.screenCanvasWidth)
        packet.buffer!!.writeShort(GameShell.screenCanvasHeight)
        packet.buffer!!.writeByte(GamePreferences.uid!!.antiAliasingPreview!!.value)

        BufferedConnectionContext.queuePacket(packet)
    }
}
