/*
 * Registers a Vorbis file for streaming by caching a VorbisNode keyed by its file id, which
 * VideoStreamTick then advances each tick.
 */
package unnamed

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.midi.VorbisNode
import com.allabex.game.runetek5.interaction.FriendList
import com.allabex.game.runetek5.sound.pridalix.PridaLixManager
import com.allabex.game.runetek5.sound.pridalix.VorbisFileReference

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object VorbisStreamPreload {

    @JvmStatic
    @OriginalMember(owner = "client!qc", name = "a", descriptor = "(IZII)V")
    fun preloadVorbisSound(volume: Int, sendPacket: Boolean, fileId: Int) {
        // A file that is already cached is left as it is, so a repeated request never creates a
        // second stream or changes its volume.
        if (StaticMethods.INDEX36_FILE_CACHE.get(fileId.toLong()) != null) return

        if (PridaLixManager.pridalixLoaded) {
            val node = VorbisNode(
                fileId,
                VorbisFileReference(4096, Resource.VORBIS!!, fileId),
                volume,
                sendPacket
            )
            val vfReference = node.vfReference!!
            vfReference.language = Client.CURRENT_LANGUAGE!!.lowercaseAbbreviation
            StaticMethods.INDEX36_FILE_CACHE.put(node, fileId.toLong())
        } else {
            VideoEndNotify.playVorbis(sendPacket, fileId)
        }
    }
}
