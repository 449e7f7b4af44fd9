package com.allabex.game.runetek5.config.defaults

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.DefaultsFile
import com.allabex.game.runetek5.config.inputsubscriber.InputSubscriber
import com.allabex.game.runetek5.config.inputsubscriber.KeyHoldInputSubscriber
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

/**
 * The interaction defaults file: which inputs click, open the menu and run, and the colours of
 * tooltips.
 *
 * Opcodes: 1 primary click, 2 secondary click, 3 context menu, 4 open the mini menu (inputs);
 * 5 mini menu key, 6 teleport key, 7 run key (held keys); 8 the mini menu follows the cursor;
 * 9 the members and 10 the free tooltip colour (int).
 */
class InteractionDefaultsType(resource: Js5ResourceProvider) {
    @JvmField
    val primaryClickSubscriber: InputSubscriber = InputSubscriber()

    @JvmField
    val secondaryClickSubscriber: InputSubscriber = InputSubscriber()

    @JvmField
    val contextMenuSubscriber: InputSubscriber = InputSubscriber()

    @JvmField
    val openMinimenuInputSubscriber: InputSubscriber = InputSubscriber()

    @JvmField
    val minimenuKey: KeyHoldInputSubscriber = KeyHoldInputSubscriber()

    @JvmField
    val teleportKey: KeyHoldInputSubscriber = KeyHoldInputSubscriber()

    @JvmField
    val toggleRunKey: KeyHoldInputSubscriber = KeyHoldInputSubscriber()

    @JvmField
    var minimenuCursor: Boolean = false

    @JvmField
    var tooltipColorP2p: Int = 0

    @JvmField
    var tooltipColorF2p: Int = 0

    init {
        // With no file the subscribers keep source 0, which valid never matches, and both tooltip
        // colours stay 0.
        val data = resource.getFile(DefaultsFile.INTERACTIONS.fileId)
        if (data != null) {
            val packet = Packet(data)
            while (true) {
                val opcode = packet.readUByte()
                // Opcodes other than 1..10 read nothing, so the byte after one is taken as the
                // next opcode.
                if (opcode == 0) {
                    break
                }
                when (opcode) {
                    // The subscribers are vals filled in place, so callers can hold them before
                    // decoding. A repeated opcode overwrites the earlier input.
                    1 -> primaryClickSubscriber.decode(packet)
                    2 -> secondaryClickSubscriber.decode(packet)
                    3 -> contextMenuSubscriber.decode(packet)
                    4 -> openMinimenuInputSubscriber.decode(packet)
                    5 -> minimenuKey.decode(packet)
                    6 -> teleportKey.decode(packet)
                    7 -> toggleRunKey.decode(packet)
                    // A flag with no payload: its presence alone sets it, and its absence leaves
                    // false.
                    8 -> minimenuCursor = true
                    // The colours are read as full 32-bit ints.
                    9 -> tooltipColorP2p = packet.readInt()
                    10 -> tooltipColorF2p = packet.readInt()
                }
            }
        }
    }
}
