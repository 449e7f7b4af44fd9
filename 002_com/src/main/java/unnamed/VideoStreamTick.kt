/*
 * Advances each Vorbis stream held in INDEX36_FILE_CACHE once per call. Finished streams are
 * stopped through VorbisStreamStop. The others are fed more pages and ticked, then attached to the
 * game sound mixer once their decoder exposes a PCM stream.
 */
package unnamed

import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.ExplicitRuntimeException
import com.allabex.game.runetek5.config.midi.VorbisNode
import com.allabex.game.runetek5.sound.player.area.AmbientSound

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

object VideoStreamTick {

    @JvmStatic
    @OriginalMember(owner = "client!mba", name = "g", descriptor = "(I)V")
    fun processVorbisStreams() {
        var entry = StaticMethods.INDEX36_FILE_CACHE.first() as VorbisNode?
        while (entry != null) {
            val vfReference = entry.vfReference!!
            if (vfReference.isPlaybackComplete) {
                VorbisStreamStop.stopVorbisStream(entry.fileId)
            } else {
                vfReference.readNextPages()
                try {
                    vfReference.tick()
                } catch (ex: Exception) {
                    ExplicitRuntimeException.reportError("TV: " + entry.fileId, ex)
                    VorbisStreamStop.stopVorbisStream(entry.fileId)
                }
                // isStreamActive keeps the same PCM stream from being added to gameSounds twice.
                // Paused entries, and decoders with no PCM stream yet, are retried on a later tick
                // with the entry's stored volume.
                if (!entry.isStreamActive && !entry.isPaused) {
                    val oggVorbisStream = vfReference.vorbisDecoder
                    if (oggVorbisStream != null) {
                        val pcmStream = oggVorbisStream.pcmStream
                        if (pcmStream != null) {
                            pcmStream.volume = entry.volume
                            val gameSounds = AmbientSound.gameSounds!!
                            gameSounds.addSubStream(pcmStream)
                            entry.isStreamActive = true
                        }
                    }
                }
            }
            entry = StaticMethods.INDEX36_FILE_CACHE.next() as VorbisNode?
        }
    }
}
