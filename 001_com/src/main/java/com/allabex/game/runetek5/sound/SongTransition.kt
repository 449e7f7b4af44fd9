/*
 * Moves SongPlayer's secondary sound into the primary slot, then clears the secondary one.
 */
package com.allabex.game.runetek5.sound

import com.allabex.game.runetek5.sound.player.song.SongPlayer

class SongTransition : AbstractSongTransition() {
    override fun transition() {
        SongPlayer.primarySound = SongPlayer.secondarySound
        SongPlayer.secondarySound = null
    }
}
