/*
 * Stops a cached Vorbis stream, raises its end notification and removes its node from the cache.
 * An id with no cached node does nothing.
 */
package unnamed

import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.config.midi.VorbisNode

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object VorbisStreamStop {

    @JvmStatic
    @OriginalMember(owner = "client!paa", name = "c", descriptor = "(BI)V")
    fun stopVorbisStream(fileId: Int) {
        val node = StaticMethods.INDEX36_FILE_CACHE.get(fileId.toLong()) as VorbisNode?
        if (node != null) {
            val vfReference = node.vfReference!!
            vfReference.stop()
            VideoEndNotify.playVorbis(node.sendPacket, node.fileId)
            // Once unlinked, a later preload of the same id builds a fresh node and stream.
            node.unlink()
        }
    }
}
