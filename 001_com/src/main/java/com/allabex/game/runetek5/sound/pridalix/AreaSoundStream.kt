package com.allabex.game.runetek5.sound.pridalix

/**
 * State shared by the streams that play a sample buffer into a mixer: position and step in 1/256
 * sample units, the loop region and count, volume (16384 is unity) and pan (0 left, 8192 centre,
 * 16384 right), and a linear fade run by the mixers one output sample at a time.
 */
abstract class AreaSoundStream : PcmStream() {
    /**
     * start and end bound the loop region in whole samples; skip scales them by 256.
     */
    @JvmField
    var start = 0

    @JvmField
    var end = 0

    @JvmField
    var enableLoop = false

    /** Position step per output sample; negative plays backward. */
    @JvmField
    var sampleRate = 0

    @JvmField
    var playbackPosition = 0

    /** Loops left to play; -1 loops until the stream is removed. */
    @JvmField
    var loopsRemaining = 0

    @JvmField
    var targetVolume = 0

    @JvmField
    var panPosition = 8192

    @JvmField
    var currentVolume = 0

    @JvmField
    var leftChannelVolume = 0

    @JvmField
    var rightChannelVolume = 0

    @JvmField
    var fadeSamplesRemaining = 0

    @JvmField
    var volumeFadeDelta = 0

    @JvmField
    var leftVolumeFadeDelta = 0

    @JvmField
    var rightVolumeFadeDelta = 0

    /** Set while a fade that ends the stream is running. */
    @JvmField
    var stopAfterFade = false

    fun setNumLoops(loops: Int) {
        loopsRemaining = loops
    }

    fun getNumLoops(): Int = loopsRemaining

    /** Sets the channel volumes at once from [targetVolume] and [panPosition]. */
    fun recalculateChannelVolumes() {
        currentVolume = targetVolume
        leftChannelVolume = leftVolume(targetVolume, panPosition)
        rightChannelVolume = rightVolume(targetVolume, panPosition)
    }

    /** Takes a volume on the 0..256 scale of the preferences, like [setVolumeWithShift]. */
    @Synchronized
    fun setVolume(volume: Int) {
        // Shifting by 6 maps 256 to 16384, which is unity.
        setVolumeAndPan(volume shl 6, panPosition)
    }

    /** Takes a volume on the 0..256 scale of the preferences. */
    @Synchronized
    fun setVolumeWithShift(volume: Int) {
        setVolumeAndPan(volume shl 6, panPosition)
    }

    @Synchronized
    fun setPanPosition(pan: Int) {
        setVolumeAndPan(targetVolume, pan)
    }

    /**
     * A change while no fade runs glides over a short ramp, so steps in volume or pan make no
     * click; during a fade the new values are where the fade now heads.
     */
    @Synchronized
    fun setVolumeAndPan(volume: Int, pan: Int) {
        targetVolume = volume
        panPosition = pan
        // While a stopping fade runs, the targets are stored but the fade to silence is kept.
        if (stopAfterFade) {
            return
        }
        startFade(RAMP_SAMPLES, volume, pan)
    }

    /** Glides to [volume] and [pan] over [samples] output samples; the stream plays on. */
    @Synchronized
    fun fadeToVolumeAndPan(samples: Int, volume: Int, pan: Int) {
        targetVolume = volume
        panPosition = pan
        if (stopAfterFade) {
            return
        }
        // With 0 or fewer samples the new volume and pan apply at once.
        if (samples <= 0) {
            cancelFade()
            recalculateChannelVolumes()
            return
        }
        startFade(samples, volume, pan)
    }

    /** Fades to silence over [samples] output samples and then ends the stream. */
    @Synchronized
    fun fadeOutAndStop(samples: Int) {
        // With 0 or fewer samples the stream ends at once with no fade.
        if (samples <= 0) {
            cancelFade()
            unlink()
            return
        }
        stopAfterFade = true
        startFade(samples, 0, panPosition)
        // startFade leaves 0 when nothing needs to change, meaning the stream is already silent,
        // so it ends now.
        if (fadeSamplesRemaining == 0) {
            updateFadeState()
        }
    }

    private fun startFade(samples: Int, volume: Int, pan: Int) {
        val left = leftVolume(volume, pan)
        val right = rightVolume(volume, pan)
        // Already at the target: no fade is started.
        if (currentVolume == volume && leftChannelVolume == left && rightChannelVolume == right) {
            fadeSamplesRemaining = 0
            volumeFadeDelta = 0
            leftVolumeFadeDelta = 0
            rightVolumeFadeDelta = 0
            return
        }
        fadeSamplesRemaining = samples
        // The deltas round toward the target; updateFadeState sets the exact values at the end.
        volumeFadeDelta = (volume - currentVolume) / samples
        leftVolumeFadeDelta = (left - leftChannelVolume) / samples
        rightVolumeFadeDelta = (right - rightChannelVolume) / samples
    }

    fun cancelFade() {
        if (fadeSamplesRemaining != 0) {
            fadeSamplesRemaining = 0
            volumeFadeDelta = 0
            leftVolumeFadeDelta = 0
            rightVolumeFadeDelta = 0
        }
    }

    /**
     * Called when a fade has run to its end. Settles the volumes on their targets; a fade that
     * ends the stream unlinks it and returns true, telling the mixer the rest of the block is done.
     */
    fun updateFadeState(): Boolean {
        fadeSamplesRemaining = 0
        volumeFadeDelta = 0
        leftVolumeFadeDelta = 0
        rightVolumeFadeDelta = 0
        if (stopAfterFade) {
            stopAfterFade = false
            currentVolume = 0
            leftChannelVolume = 0
            rightChannelVolume = 0
            unlink()
            return true
        }
        recalculateChannelVolumes()
        return false
    }

    override fun getFirstStream(): PcmStream? = null

    override fun getNextStream(): PcmStream? = null

    /**
     * A silent stream with no fade counts as no active voice.
     */
    override fun getActiveVoiceCount(): Int = if (targetVolume == 0 && fadeSamplesRemaining == 0) 0 else 1

    /**
     * Advances as fill would without mixing: the fade, then the position with the same loop
     * rules, ending the stream when it runs off either end of the buffer.
     */
    @Synchronized
    override fun skip(length: Int) {
        if (fadeSamplesRemaining > 0) {
            // The fade advances by at most the samples it has left; the rest of the block plays at
            // the settled volume.
            val faded = if (length < fadeSamplesRemaining) length else fadeSamplesRemaining
            currentVolume += volumeFadeDelta * faded
            leftChannelVolume += leftVolumeFadeDelta * faded
            rightChannelVolume += rightVolumeFadeDelta * faded
            fadeSamplesRemaining -= faded
            if (fadeSamplesRemaining == 0 && updateFadeState()) {
                return
            }
        }

        // Positions are in 1/256 sample units. Long keeps the shl 8 and the step times length from
        // overflowing.
        val totalSamples = ((buffer as? AudioBuffer)?.totalSamples ?: 0).toLong() shl 8
        val startPos = start.toLong() shl 8
        val endPos = end.toLong() shl 8
        val loopLength = endPos - startPos
        // An empty or inverted loop region turns looping off, which also guards the divisions by
        // loopLength.
        if (loopLength <= 0L) {
            loopsRemaining = 0
        }

        // With step 256 (normal pitch) and a length of 100, the position moves 100 samples, which
        // is 25600 units.
        var position = playbackPosition.toLong() + sampleRate.toLong() * length
        var step = sampleRate
        if (loopsRemaining != 0) {
            if (enableLoop) {
                // Back and forth: one period is two loop lengths; each turn uses up one loop.
                while ((position >= endPos && step > 0) || (position < startPos && step < 0)) {
                    if (loopsRemaining < 0) {
                        val period = loopLength * 2
                        // The double modulo keeps the offset non-negative when the position lies
                        // before start.
                        val offset = ((position - startPos) % period + period) % period
                        position = if (offset < loopLength) startPos + offset else endPos - 1 - (offset - loopLength)
                        step = if (offset < loopLength) Math.abs(step) else -Math.abs(step)
                        break
                    }
                    if (loopsRemaining == 0) {
                        break
                    }
                    // Reflects about the bound: an overshoot of d past endPos lands at endPos - 1
                    // - d, and the direction turns.
                    position = if (step > 0) endPos + endPos - 1 - position else startPos + startPos - 1 - position
                    step = -step
                    loopsRemaining--
                }
            } else if (step >= 0 && position >= endPos) {
                // Whole loop lengths passed. With loop 100, start 0 and position 350, wraps is 3
                // and the position becomes 50.
                val wraps = (position - startPos) / loopLength
                if (loopsRemaining < 0 || wraps < loopsRemaining) {
                    position = startPos + (position - startPos) % loopLength
                    if (loopsRemaining > 0) loopsRemaining -= wraps.toInt()
                } else {
                    // Fewer loops are left than were passed, so the position is moved back by only
                    // the remaining loops and then plays on past the end.
                    position -= loopLength * loopsRemaining
                    loopsRemaining = 0
                }
            } else if (step < 0 && position < startPos) {
                val wraps = (endPos - 1 - position) / loopLength
                if (loopsRemaining < 0 || wraps < loopsRemaining) {
                    position = endPos - 1 - (endPos - 1 - position) % loopLength
                    if (loopsRemaining > 0) loopsRemaining -= wraps.toInt()
                } else {
                    position += loopLength * loopsRemaining
                    loopsRemaining = 0
                }
            }
        }
        sampleRate = step

        // Running off the buffer in the direction of play ends the stream. A step of 0 at position
        // 0 does not end it.
        if ((step >= 0 && position >= totalSamples) || (step <= 0 && position < 0L)) {
            playbackPosition = if (step >= 0) totalSamples.toInt() else -1
            cancelFade()
            unlink()
            return
        }
        playbackPosition = position.toInt()
    }

    companion object {
        /** Output samples over which a volume or pan change glides. */
        const val RAMP_SAMPLES = 64

        @JvmStatic
        fun leftVolume(volume: Int, pan: Int): Int {
            // Balance law: the centre keeps both sides at full volume, and a side only drops
            // as the pan moves away from it.
            val scaled = (volume.toLong() * (16384 - pan) shr 13).toInt()
            return if (scaled > volume) volume else scaled
        }

        @JvmStatic
        fun rightVolume(volume: Int, pan: Int): Int {
            val scaled = (volume.toLong() * pan shr 13).toInt()
            return if (scaled > volume) volume else scaled
        }
    }
}
