/*
 * Accepts an Ogg stream's packets and reset calls and does nothing with either, keeping no state.
 */
package com.allabex.game.runetek5.sound.pridalix

import pridalix.ogg.OggPacket
import pridalix.ogg.OggStreamState

class NullOggStreamDecoder(oggStreamState: OggStreamState) : OggStreamDecoder(oggStreamState) {

    override fun decode(packet: OggPacket) {
        // Do nothing
    }

    override fun reset() {
        // Do nothing
    }
}
