/*
 * Cutscene action that plays a song. It reads a music id and a volume, builds the song reference
 * lazily when caching is checked, and hands that reference to SongPlayer when performed.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.midi.SongReference
import com.allabex.game.runetek5.sound.player.song.SongPlayer

class CutscenePlaySong(
    buffer: Packet,
) : CutsceneAction(buffer) {
    @JvmField
    val musicId = buffer.readUShort()
    @JvmField
    val volume = buffer.readUByte()
    @JvmField
    var songReference: SongReference? = null

    /**
     * The reference is created on the first call and reused afterwards, so repeated checks only
     * re-run initialize. perform passes whatever reference this has stored.
     */
    override fun isFullyCached(): Boolean {
        if (songReference == null) {
            songReference = SongReference(Resource.MUSIC!!, musicId)
        }
        return songReference!!.initialize()
    }

    override fun perform() {
        SongPlayer.play(songReference, volume)
    }
}
