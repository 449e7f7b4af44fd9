/*
 * Adapts a live area sound stream to the Voice interface.
 */
package com.allabex.game.runetek5.sound.footsteps

import com.allabex.game.runetek5.sound.pridalix.AreaSoundStream

/** [Voice] over a live [AreaSoundStream]. */
class FootstepsMixerSinkStartClosure internal constructor(private val stream: AreaSoundStream) : Voice {
    /**
     * Counts as playing while the stream stays linked.
     */
    override fun playing(): Boolean = stream.linked()

    override fun fadeOut() {
        stream.fadeOutAndStop(441)
    }
}
