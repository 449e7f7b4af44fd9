package pridalix.ogg

import com.jcraft.jogg.Packet

/**
 * One packet of a logical Ogg stream. The Ogg layer is served by JOrbis' jogg
 * (org.jcraft:jorbis); this type keeps the names the decoders use.
 */
class OggPacket {
    @JvmField
    val packet = Packet()

    /** The packet's bytes, copied out of the page buffer they point into. */
    fun getData(): ByteArray {
        // packet_base is the page's shared buffer and packet the offset into it. Copying gives the
        // caller bytes that later pages cannot overwrite.
        return packet.packet_base.copyOfRange(packet.packet, packet.packet + packet.bytes)
    }

    val granulePosition: Long
        get() = packet.granulepos

    /**
     * jogg marks the last packet of the stream with a non-zero e_o_s.
     */
    val isEndOfStream: Boolean
        get() = packet.e_o_s != 0
}
