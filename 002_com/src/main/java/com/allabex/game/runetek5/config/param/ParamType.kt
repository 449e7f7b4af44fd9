package com.allabex.game.runetek5.config.param

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.utils.Utils
import kotlin.jvm.JvmField
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!uaa")
class ParamType {

    /**
     * The default [Int] value associated to this parameter.
     */
    @OriginalMember(owner = "client!uaa", name = "a", descriptor = "I")
    @JvmField
    var defaultInt = 0

    /**
     * The name of this parameter.
     */
    @OriginalMember(owner = "client!uaa", name = "c", descriptor = "Ljava/lang/String;")
    @JvmField
    var typeName: String? = null

    /**
     * The character symbol associated to this parameter.
     */
    @OriginalMember(owner = "client!uaa", name = "d", descriptor = "C")
    private var typeChar = '\u0000'

    /**
     * A flag indicating whether this parameter should automatically be disabled.
     */
    @OriginalMember(owner = "client!uaa", name = "f", descriptor = "Z")
    @JvmField
    var autoDisable = true

    /**
     * Decodes this [ParamType] from the specified [packet]
     */
    @OriginalMember(owner = "client!uaa", name = "a", descriptor = "(Lclient!cea;B)V")
    fun decode(@OriginalArg(0) packet: Packet?) {
        // Reads opcode/value pairs until opcode 0. Each nonzero opcode goes to the private decode,
        // which reads its own payload.
        while (true) {
            // Throws if packet is null.
            val opcode = packet!!.readUByte()

            if (opcode == 0) {
                return
            }

            decode(packet, opcode)
        }
    }

    /**
     * Indicates to the system whether this parameter is of type [String].
     */
    @OriginalMember(owner = "client!uaa", name = "a", descriptor = "(Z)Z")
    fun isString() = typeChar == 's'

    /**
     * Decodes this [ParamType] value from the specified [packet] and [opcode]
     */
    @OriginalMember(owner = "client!uaa", name = "a", descriptor = "(ZLclient!cea;I)V")
    private fun decode(@OriginalArg(1) packet: Packet?, @OriginalArg(2) opcode: Int) {
        when (opcode) {
            // The type symbol is one cp1252 byte converted to a char. isString compares it against
            // 's'.
            1 -> typeChar = Utils.cp1252ToChar(packet!!.readByte())
            2 -> defaultInt = packet!!.readInt()
            5 -> typeName = packet!!.readString()
            // Opcode 4 has no payload, so its presence alone clears autoDisable. Opcodes not
            // listed here read nothing.
            4 -> autoDisable = false
        }
    }
}
