/*
 * Builds the skip input from the cutscene defaults file at construction; when the file is absent
 * the subscriber keeps source 0, for which its valid check never reports a press.
 */
package com.allabex.game.runetek5.config.inputsubscriber

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.DefaultsFile
import com.allabex.game.runetek5.js5.Js5ResourceProvider

import kotlin.jvm.JvmField

/**
 * The cutscene defaults file: the input that skips a cutscene.
 *
 * Opcode 1 reads the skip input.
 */
class CutsceneDefaultsType(resource: Js5ResourceProvider) {
    @JvmField
    val skipSubscriber: InputSubscriber = InputSubscriber()

    init {
        val data = resource.getFile(DefaultsFile.CUTSCENE.fileId)
        if (data != null) {
            val packet = Packet(data)
            while (true) {
                // Opcode 0 ends the file; opcode 1 hands the packet to the subscriber, which reads
                // its own source, code and held keys.
                val opcode = packet.readUByte()
                if (opcode == 0) {
                    break
                }
                if (opcode == 1) {
                    skipSubscriber.decode(packet)
                }
            }
        }
    }
}
