package com.allabex.game.runetek5.sound.combat

import com.allabex.game.runetek5.sound.footsteps.Voice
import com.allabex.game.runetek5.sound.pridalix.AreaSoundStream

/** A [Voice] backed by an area sound stream. */
class CombatSfxStartOnClosure(private val stream: AreaSoundStream) : Voice {
    /**
     * Playing while the stream stays linked.
     */
    override fun playing(): Boolean = stream.linked()
    override fun fadeOut() {
        // Fade duration passed as 441; its unit is defined by AreaSoundStream.
        stream.fadeOutAndStop(441)
    }
}
