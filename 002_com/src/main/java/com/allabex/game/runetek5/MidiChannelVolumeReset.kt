package com.allabex.game.runetek5

import com.allabex.game.runetek5.sound.player.song.SongPlayer
import kotlin.jvm.JvmStatic

/** Puts every MIDI channel of the song player back to full volume; it is [SongPlayer.resetChannelVolumes]. */
public object MidiChannelVolumeReset {
    @JvmStatic
    public fun resetChannelVolumes() {
        // This calls straight through: all channels of SongPlayer go back to full volume at once.
        SongPlayer.resetChannelVolumes()
    }
}
