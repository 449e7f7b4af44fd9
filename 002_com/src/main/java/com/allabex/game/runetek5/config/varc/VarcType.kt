package com.allabex.game.runetek5.config.varc

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.Utils
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!pa")
class VarcType {
    @OriginalMember(owner = "client!pa", name = "d", descriptor = "C")
    @JvmField
    var typeChar: Char = '\u0000'

    @OriginalMember(owner = "client!pa", name = "g", descriptor = "I")
    @JvmField
    var persistenceType: Int = 1

    @OriginalMember(owner = "client!pa", name = "a", descriptor = "(Lclient!cea;I)V")
    fun decode(@OriginalArg(0) packet: Packet?) {
        // Reads opcodes until a 0 terminator; the packet must hold one, otherwise reading runs
        // past its end.
        while (true) {
            val opcode = packet!!.readUByte()
            if (opcode == 0) {
                return
            }

            decode(opcode, packet)
        }
    }

    @OriginalMember(owner = "client!pa", name = "a", descriptor = "(IILclient!cea;)V")
    private fun decode(@OriginalArg(1) opcode: Int, @OriginalArg(2) packet: Packet) {
        // Unknown opcodes read no payload, so any following bytes would be misparsed as opcodes.
        when (opcode) {
            1 -> typeChar = Utils.cp1252ToChar(packet.readByte())
            // Opcode 2 turns persistence off; the default 1 is kept when it is absent.
            2 -> persistenceType = 0
        }
    }
}
