/*
 * Abstract Ogg packet consumer: processPacket passes each packet to the subclass's decode, then
 * increments packetCount, so a packet whose decode throws is not counted.
 */
package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.cache.node.Node
import pridalix.ogg.OggPacket
import pridalix.ogg.OggStreamState

abstract class OggStreamDecoder(
    @JvmField val streamState: OggStreamState
) : Node<Any>() {

    @JvmField
    var packetCount = 0

    abstract fun decode(packet: OggPacket)

    abstract fun reset()

    fun processPacket(packet: OggPacket) {
        decode(packet)
        packetCount++
    }
}
