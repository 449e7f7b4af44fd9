package com.allabex.game.runetek5.sound.combat

import com.allabex.game.runetek5.sound.pridalix.AreaSoundStream

/** A stream's voice as the pool needs it; the work is the stream's ([AreaSoundStream]). */
class PowerAudioMixerSinkStartClosure internal constructor(
    private val stream: AreaSoundStream,
    private val loop: Boolean,
) : PowerVoicePool.Voice {
    override fun playing(): Boolean = stream.linked()
    /**
     * A looping stream fades over 5512 units, a one-shot over 441.
     */
    override fun fadeOut() { stream.fadeOutAndStop(if (loop) 5_512 else 441) }
    override fun update(volume: Int, pan: Int) { stream.setVolumeAndPan(volume, pan) }
}
