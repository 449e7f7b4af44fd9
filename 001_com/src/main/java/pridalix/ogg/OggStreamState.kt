package pridalix.ogg

import com.jcraft.jogg.Page
import com.jcraft.jogg.StreamState

/**
 * The state of one logical stream of an Ogg file, identified by its serial number: pages go in,
 * packets come out. Served by JOrbis' jogg (org.jcraft:jorbis).
 */
class OggStreamState(@JvmField val serialNumber: Int) {
    @JvmField
    val state = StreamState()

    init {
        // jogg's pagein takes only pages whose serial number matches the one given here.
        state.init(serialNumber)
    }

    /** Returns 0 when the page was taken. */
    fun pageIn(page: Page): Int = state.pagein(page)

    /** Returns 1 when a packet was produced, 0 when more data is needed, -1 on a gap. */
    fun packetOut(packet: OggPacket): Int = state.packetout(packet.packet)

    fun reset() {
        // This clears the buffered pages and packets but keeps the serial number, so the same
        // logical stream can be fed again.
        state.reset()
    }
}
