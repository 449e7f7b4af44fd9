/*
 * Mixes samples from an AudioBuffer's float sample array into an Int mix buffer, either mono or
 * interleaved stereo. The read position is kept in 1/256-sample fixed point and moves by
 * sampleRate on each output frame. fill is the entry point: it checks the position, runs the
 * loop-region logic (endless or counted, wrapping or bouncing, forward or backward), then plays
 * out to the buffer's edge and stops. Each stretch goes through mixSamplesForward or
 * mixSamplesBackward, which pick a companion kernel by step size, alignment, fade state and
 * PcmPlayerManager.stereo. Kernels write playbackPosition and the volume fields back into the
 * stream, and fill reads them to decide its next step.
 */
package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.sound.player.PcmPlayerManager

/**
 * sampleRate is used directly as the per-frame step of playbackPosition in 1/256-sample units. A
 * step of 256 reads one source sample per frame, 512 reads two, and a negative value reads
 * backward. volume and pan seed targetVolume and panPosition.
 */
open class AudioBufferStream(buffer: AudioBuffer, sampleRate: Int, volume: Int, pan: Int) : AreaSoundStream() {
    init {
        // start and end are whole-sample indices of the loop region, and enableLoop chooses
        // bouncing over wrapping in fill. All three are copied from the buffer, and fill shifts
        // start and end into fixed point on every call.
        this.buffer = buffer
        start = buffer.start
        end = buffer.end
        enableLoop = buffer.enableLoop
        this.sampleRate = sampleRate
        targetVolume = volume
        panPosition = pan
        // Playback begins at the buffer's first sample, not at start; the loop region only matters
        // once the position reaches it.
        playbackPosition = 0
        // Runs last, after every field above has been assigned.
        recalculateChannelVolumes()
    }

    /**
     * Adds length frames into mixBuffer, starting at frame offset. The method is synchronized on
     * the stream, so its reads and writes of the position, rate and volume fields do not
     * interleave with other synchronized calls on the same instance. A return inside any loop
     * branch means the output range was filled before a boundary was crossed.
     */
    @Synchronized
    override fun fill(mixBuffer: IntArray, offset: Int, length: Int) {
        // When the target is silence and no fade is in progress, nothing is mixed: skip(length) is
        // called and fill returns at once.
        if (targetVolume == 0 && fadeSamplesRemaining == 0) {
            skip(length)
            return
        }

        // Region bounds become fixed-point positions so they can be compared with
        // playbackPosition. For example, start = 4 gives 1024 and end = 20 gives 5120.
        val startPos = start shl 8
        val endPos = end shl 8
        // One past the last sample, in fixed point. With 100 samples this is 25600, the first
        // position fill treats as past the end.
        val totalSamples = (buffer as AudioBuffer).totalSamples shl 8
        val loopLength = endPos - startPos

        // An empty or inverted region turns looping off. This also keeps the % and / by loopLength
        // below from running with a zero divisor, since they only run when loopsRemaining is not
        // 0.
        if (loopLength <= 0) {
            loopsRemaining = 0
        }

        // currentOffset is the next frame to write, and endOffset is the exclusive frame limit
        // passed to every mixer call.
        var currentOffset = offset
        val endOffset = length + offset

        // Before the start: with a rate of 0 or below the stream stops, while a forward rate is
        // clamped to position 0.
        if (playbackPosition < 0) {
            if (sampleRate <= 0) {
                cancelFade()
                unlink()
                return
            }
            playbackPosition = 0
        }

        // At or past the end: with a rate of 0 or above the stream stops, while a backward rate
        // restarts from the last fixed-point position, totalSamples - 1.
        if (playbackPosition >= totalSamples) {
            if (sampleRate >= 0) {
                cancelFade()
                unlink()
                return
            }
            playbackPosition = totalSamples - 1
        }

        // A negative loopsRemaining loops with no count. When enableLoop is set the position
        // bounces between the region ends; otherwise it wraps from one end to the other.
        if (loopsRemaining < 0) {
            if (enableLoop) {
                // endless loop, reversing direction at each end of the loop region
                if (sampleRate < 0) {
                    // offset is passed here because currentOffset has not moved yet. Mixing runs
                    // down to startPos, with samples[start] as the neighbour past it.
                    currentOffset = mixSamplesBackward(mixBuffer, offset, startPos, endOffset, (buffer as AudioBuffer).samples[start])
                    // The mixer stopped before crossing startPos, so the output range is full.
                    if (playbackPosition >= startPos) return
                    // The overshoot is mirrored back inside the region: startPos = 1024 and a
                    // position of 1000 give 2048 - 1 - 1000 = 1047.
                    playbackPosition = startPos + startPos - 1 - playbackPosition
                    sampleRate = -(sampleRate * 1927994969) * -177305111
                }
                // Each pass plays up to endPos and mirrors, then plays down to startPos and
                // mirrors again. It returns as soon as a mixer stops short of the boundary.
                while (true) {
                    currentOffset = mixSamplesForward(mixBuffer, currentOffset, endPos, endOffset, (buffer as AudioBuffer).samples[end - 1])
                    if (playbackPosition < endPos) return
                    // Mirror across endPos: endPos = 2048 and a position of 2060 give 4096 - 1 -
                    // 2060 = 2035.
                    playbackPosition = endPos + endPos - 1 - playbackPosition
                    sampleRate = -(sampleRate * 1927994969) * -177305111
                    currentOffset = mixSamplesBackward(mixBuffer, currentOffset, startPos, endOffset, (buffer as AudioBuffer).samples[start])
                    if (playbackPosition >= startPos) return
                    playbackPosition = startPos + startPos - 1 - playbackPosition
                    sampleRate = -(sampleRate * 1927994969) * -177305111
                }
            } else if (sampleRate < 0) {
                // Backward wrap: after passing below startPos, the position jumps to the region's
                // far end and carries the overshoot with it.
                while (true) {
                    currentOffset = mixSamplesBackward(mixBuffer, currentOffset, startPos, endOffset, (buffer as AudioBuffer).samples[end - 1])
                    if (playbackPosition >= startPos) return
                    // With startPos = 256, endPos = 1280 (loopLength 1024) and a position of 200:
                    // 1279 - 200 = 1079, and 1079 % 1024 = 55, giving 1279 - 55 = 1224.
                    playbackPosition = endPos - 1 - (endPos - 1 - playbackPosition) % loopLength
                }
            } else {
                while (true) {
                    // samples[start] is the neighbour of the last region sample because playback
                    // continues at start after the wrap.
                    currentOffset = mixSamplesForward(mixBuffer, currentOffset, endPos, endOffset, (buffer as AudioBuffer).samples[start])
                    if (playbackPosition < endPos) return
                    // With startPos = 256, endPos = 1280 and a position of 1300: (1300 - 256) %
                    // 1024 = 20, giving 276.
                    playbackPosition = startPos + (playbackPosition - startPos) % loopLength
                }
            }
        }

        // A positive loopsRemaining counts the region passes still to play. When it reaches 0, the
        // branch falls through to the tail that plays out to the buffer's edge.
        if (loopsRemaining > 0) {
            if (!enableLoop) {
                // finite loop count, wrapping around to the other end of the loop region
                if (sampleRate < 0) {
                    while (true) {
                        currentOffset = mixSamplesBackward(mixBuffer, currentOffset, startPos, endOffset, (buffer as AudioBuffer).samples[end - 1])
                        if (playbackPosition >= startPos) return
                        // Counts whole region lengths overshot below startPos. With endPos = 1280,
                        // loopLength = 1024 and a position of 200: (1279 - 200) / 1024 = 1, which
                        // is at least 1 whenever the position is below startPos.
                        val remaining = (endPos - 1 - playbackPosition) / loopLength
                        // When the overshoot uses up the remaining count, all owed passes are
                        // applied at once, the count is cleared, and fill leaves the region to
                        // play toward position 0.
                        if (remaining >= loopsRemaining) {
                            playbackPosition += loopLength * loopsRemaining
                            loopsRemaining = 0
                            break
                        }
                        // Otherwise the position moves up by the overshot lengths and only those
                        // passes are charged: 200 becomes 1224, and a count of 3 becomes 2.
                        playbackPosition += loopLength * remaining
                        loopsRemaining -= remaining
                    }
                } else {
                    while (true) {
                        currentOffset = mixSamplesForward(mixBuffer, currentOffset, endPos, endOffset, (buffer as AudioBuffer).samples[start])
                        if (playbackPosition < endPos) return
                        // Counts whole lengths past the region's start, which is at least 1
                        // because the position is at or past endPos. For example, 1300 with
                        // startPos = 256 and loopLength = 1024 gives 1044 / 1024 = 1.
                        val remaining = (playbackPosition - startPos) / loopLength
                        if (remaining >= loopsRemaining) {
                            // The last owed passes are applied, then the tail plays from inside
                            // the region out to the buffer's end.
                            playbackPosition -= loopLength * loopsRemaining
                            loopsRemaining = 0
                            break
                        }
                        // A position of 1300 becomes 276, and the count drops by the lengths
                        // skipped.
                        playbackPosition -= loopLength * remaining
                        loopsRemaining -= remaining
                    }
                }
            } else if (sampleRate < 0) {
                // finite loop count, reversing direction at each end, starting backward
                currentOffset = mixSamplesBackward(mixBuffer, offset, startPos, endOffset, (buffer as AudioBuffer).samples[start])
                if (playbackPosition >= startPos) return
                // Same mirror as in the endless bounce. In this branch each mirror consumes one
                // pass from the count.
                playbackPosition = startPos + startPos - 1 - playbackPosition
                sampleRate = -(sampleRate * 1927994969) * -177305111
                loopsRemaining--
                while (loopsRemaining != 0) {
                    // Alternates forward to endPos and backward to startPos, charging one pass per
                    // bounce. It leaves for the tail as soon as the count hits 0, with sampleRate
                    // as the last bounce left it.
                    currentOffset = mixSamplesForward(mixBuffer, currentOffset, endPos, endOffset, (buffer as AudioBuffer).samples[end - 1])
                    if (playbackPosition < endPos) return
                    playbackPosition = endPos + endPos - 1 - playbackPosition
                    sampleRate = -(sampleRate * 1927994969) * -177305111
                    loopsRemaining--
                    if (loopsRemaining == 0) {
                        break
                    }
                    currentOffset = mixSamplesBackward(mixBuffer, currentOffset, startPos, endOffset, (buffer as AudioBuffer).samples[start])
                    if (playbackPosition >= startPos) return
                    playbackPosition = startPos + startPos - 1 - playbackPosition
                    sampleRate = -(sampleRate * 1927994969) * -177305111
                    loopsRemaining--
                }
            } else {
                // finite loop count, reversing direction at each end, starting forward
                while (true) {
                    // Starting forward, the first bounce is off endPos. samples[end - 1] is the
                    // neighbour going up and samples[start] going down, as in the endless bounce.
                    currentOffset = mixSamplesForward(mixBuffer, currentOffset, endPos, endOffset, (buffer as AudioBuffer).samples[end - 1])
                    if (playbackPosition < endPos) return
                    playbackPosition = endPos + endPos - 1 - playbackPosition
                    sampleRate = -(sampleRate * 1927994969) * -177305111
                    // Each bounce costs one pass; at 0 the loop breaks to the tail.
                    loopsRemaining--
                    if (loopsRemaining == 0) {
                        break
                    }
                    currentOffset = mixSamplesBackward(mixBuffer, currentOffset, startPos, endOffset, (buffer as AudioBuffer).samples[start])
                    if (playbackPosition >= startPos) return
                    playbackPosition = startPos + startPos - 1 - playbackPosition
                    sampleRate = -(sampleRate * 1927994969) * -177305111
                    loopsRemaining--
                    if (loopsRemaining == 0) {
                        break
                    }
                }
            }
        }

        // Tail: no looping remains, so playback continues to the buffer's edge in the current
        // direction, with 0.0f as the neighbour beyond the last sample.
        if (sampleRate < 0) {
            // Mixes toward position 0. The returned frame index is not needed because nothing else
            // is mixed in this call.
            mixSamplesBackward(mixBuffer, currentOffset, 0, endOffset, 0.0f)
            if (playbackPosition < 0) {
                // Ran off the front: the position is pinned just before 0, then cancelFade and
                // unlink are called.
                playbackPosition = -1
                cancelFade()
                unlink()
            }
        } else {
            // Plays forward to totalSamples with 0.0f after the final sample.
            mixSamplesForward(mixBuffer, currentOffset, totalSamples, endOffset, 0.0f)
            if (playbackPosition >= totalSamples) {
                // Ran off the end: the position is pinned at totalSamples, the first out-of-range
                // position, before cancelFade and unlink.
                playbackPosition = totalSamples
                cancelFade()
                unlink()
            }
        }
    }

    /**
     * Mixes from playbackPosition downward until it passes endPosition or the frame index reaches
     * maxOutputOffset, and returns the next frame to write. While fadeSamplesRemaining is
     * positive, it mixes at most that many frames with a fading kernel and subtracts the frames
     * used. When the count reaches 0 it calls updateFadeState, and a true result ends the call by
     * reporting maxOutputOffset.
     */
    private fun mixSamplesBackward(mixBuffer: IntArray, outputOffset: Int, endPosition: Int, maxOutputOffset: Int, wrapSample: Float): Int {
        var currentOffset = outputOffset

        while (true) {
            if (fadeSamplesRemaining <= 0) {
                // The unfaded path returns the kernel's result directly. The plain-copy kernel is
                // used only for a step of exactly -256 from a whole-sample position, where no
                // interpolation is needed; every other step goes to an interpolating kernel.
                return if (sampleRate == -256 && (playbackPosition and 0xFF) == 0) {
                    // PcmPlayerManager.stereo selects the interleaved left/right kernels, which
                    // take the per-channel volumes; the mono kernels take currentVolume.
                    if (PcmPlayerManager.stereo) {
                        Companion.mixBackwardStereoConstant((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, leftChannelVolume, rightChannelVolume, maxOutputOffset, endPosition, this)
                    } else {
                        Companion.mixBackwardMonoConstant((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, currentVolume, maxOutputOffset, endPosition, this)
                    }
                } else if (PcmPlayerManager.stereo) {
                    Companion.mixBackwardStereoInterpolated((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, leftChannelVolume, rightChannelVolume, maxOutputOffset, endPosition, this, sampleRate, wrapSample)
                } else {
                    Companion.mixBackwardMonoInterpolated((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, currentVolume, maxOutputOffset, endPosition, this, sampleRate, wrapSample)
                }
            }

            // The fading stretch ends at whichever comes first: the end of the fade or the output
            // limit.
            var fadeEnd = currentOffset + fadeSamplesRemaining
            if (fadeEnd > maxOutputOffset) {
                fadeEnd = maxOutputOffset
            }
            // fadeSamplesRemaining briefly holds an absolute frame index, so subtracting the
            // kernel's returned index leaves the frames still to fade. At offset 10 with 5 to fade
            // it becomes 15: a return of 15 leaves 0, while a return of 12 (the region ended)
            // leaves 3.
            fadeSamplesRemaining += currentOffset

            currentOffset = if (sampleRate == -256 && (playbackPosition and 0xFF) == 0) {
                if (PcmPlayerManager.stereo) {
                    Companion.mixBackwardStereoConstantFading((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, leftChannelVolume, rightChannelVolume, leftVolumeFadeDelta, rightVolumeFadeDelta, fadeEnd, endPosition, this)
                } else {
                    Companion.mixBackwardMonoConstantFading((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, currentVolume, volumeFadeDelta, fadeEnd, endPosition, this)
                }
            } else if (PcmPlayerManager.stereo) {
                Companion.mixBackwardStereoInterpolatedFading((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, leftChannelVolume, rightChannelVolume, leftVolumeFadeDelta, rightVolumeFadeDelta, fadeEnd, endPosition, this, sampleRate, wrapSample)
            } else {
                Companion.mixBackwardMonoInterpolatedFading((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, currentVolume, volumeFadeDelta, fadeEnd, endPosition, this, sampleRate, wrapSample)
            }

            fadeSamplesRemaining -= currentOffset
            // Frames still left to fade mean the kernel stopped at endPosition or maxOutputOffset,
            // so its index is passed back to fill.
            if (fadeSamplesRemaining != 0) {
                return currentOffset
            }

            // The fade count reached exactly 0 and updateFadeState is called. On false, the loop
            // runs again and mixes the rest of the range with the fade fields as that call left
            // them.
            if (updateFadeState()) {
                return maxOutputOffset
            }
        }
    }

    /**
     * Forward counterpart of mixSamplesBackward with the same fade bookkeeping. It mixes until
     * playbackPosition reaches endPosition or the frame index reaches maxOutputOffset.
     */
    private fun mixSamplesForward(mixBuffer: IntArray, outputOffset: Int, endPosition: Int, maxOutputOffset: Int, wrapSample: Float): Int {
        var currentOffset = outputOffset

        while (true) {
            if (fadeSamplesRemaining <= 0) {
                // The plain-copy kernel needs a step of exactly 256 from a whole-sample position,
                // so that each output frame reads exactly one source sample.
                return if (sampleRate == 256 && (playbackPosition and 0xFF) == 0) {
                    if (PcmPlayerManager.stereo) {
                        Companion.mixForwardStereoConstant((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, leftChannelVolume, rightChannelVolume, maxOutputOffset, endPosition, this)
                    } else {
                        Companion.mixForwardMonoConstant((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, currentVolume, maxOutputOffset, endPosition, this)
                    }
                } else if (PcmPlayerManager.stereo) {
                    Companion.mixForwardStereoInterpolated((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, leftChannelVolume, rightChannelVolume, maxOutputOffset, endPosition, this, sampleRate, wrapSample)
                } else {
                    Companion.mixForwardMonoInterpolated((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, currentVolume, maxOutputOffset, endPosition, this, sampleRate, wrapSample)
                }
            }

            var fadeEnd = currentOffset + fadeSamplesRemaining
            if (fadeEnd > maxOutputOffset) {
                fadeEnd = maxOutputOffset
            }
            fadeSamplesRemaining += currentOffset

            currentOffset = if (sampleRate == 256 && (playbackPosition and 0xFF) == 0) {
                if (PcmPlayerManager.stereo) {
                    Companion.mixForwardStereoConstantFading((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, leftChannelVolume, rightChannelVolume, leftVolumeFadeDelta, rightVolumeFadeDelta, fadeEnd, endPosition, this)
                } else {
                    Companion.mixForwardMonoConstantFading((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, currentVolume, volumeFadeDelta, fadeEnd, endPosition, this)
                }
            } else if (PcmPlayerManager.stereo) {
                Companion.mixForwardStereoInterpolatedFading((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, leftChannelVolume, rightChannelVolume, leftVolumeFadeDelta, rightVolumeFadeDelta, fadeEnd, endPosition, this, sampleRate, wrapSample)
            } else {
                Companion.mixForwardMonoInterpolatedFading((buffer as AudioBuffer).samples, mixBuffer, playbackPosition, currentOffset, currentVolume, volumeFadeDelta, fadeEnd, endPosition, this, sampleRate, wrapSample)
            }

            fadeSamplesRemaining -= currentOffset
            if (fadeSamplesRemaining != 0) {
                return currentOffset
            }

            if (updateFadeState()) {
                return maxOutputOffset
            }
        }
    }

    /**
     * Every kernel takes positions in 1/256-sample fixed point and frame indices, returns the next
     * frame index, and writes playbackPosition back into stream; fading kernels also write the
     * volume fields. Each scales a float sample by volume * 512. Constant kernels multiply by
     * (volume shl 2) * 128, while interpolating kernels form sample * 256, multiply by volume *
     * 128, then shr 6. For sample 0.5 and volume 100, both give 25600.
     */
    companion object {
        // The constant-rate mixers accumulate in float: in `mixBuffer[outIdx] = (mixBuffer[outIdx++] + x).toInt()`
        // the target index is taken before the increment on the right-hand side.

        @JvmStatic
        fun mixForwardStereoConstant(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, leftVolume: Int, rightVolume: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream): Int {
            // Positions drop to whole-sample indices; this kernel is only reached when the
            // fractional part is 0.
            var pos = position shr 8
            val endSample = endPosition shr 8
            var lVol = leftVolume shl 2
            var rVol = rightVolume shl 2
            lVol *= 128
            rVol *= 128

            // count is the frame index at which pos reaches endSample, at one frame per sample.
            // For example, pos = 10, endSample = 20 and outputIndex = 5 give 15, which is then
            // clamped to maxOutputIndex.
            var count = (endSample + outputIndex) - pos
            if (count > maxOutputIndex) {
                count = maxOutputIndex
            }

            // Stereo frames are interleaved, so frame indices are doubled into array indices here
            // and halved again on return.
            var outIdx = outputIndex shl 1
            // The unrolled loop stops 3 frames (6 slots) early so its four-frame body never writes
            // past count. The loop after it finishes the remainder one frame at a time.
            val limit = (count shl 1) - 6

            while (outIdx < limit) {
                val s0 = sampleData[pos++]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s0 * lVol).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s0 * rVol).toInt()
                val s1 = sampleData[pos++]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s1 * lVol).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s1 * rVol).toInt()
                val s2 = sampleData[pos++]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s2 * lVol).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s2 * rVol).toInt()
                val s3 = sampleData[pos++]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s3 * lVol).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s3 * rVol).toInt()
            }

            while (outIdx < limit + 6) {
                val s = sampleData[pos++]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s * lVol).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s * rVol).toInt()
            }

            // pos is one past the last sample read; it is converted back to fixed point for fill's
            // boundary checks.
            stream.playbackPosition = pos shl 8
            return outIdx shr 1
        }

        @JvmStatic
        fun mixForwardMonoConstant(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, volume: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream): Int {
            // Mono form of mixForwardStereoConstant: same count and scaling, one slot per frame,
            // unrolled by four with a limit 3 frames early.
            var pos = position shr 8
            val endSample = endPosition shr 8
            var v = volume shl 2
            v *= 128

            var count = (endSample + outputIndex) - pos
            if (count > maxOutputIndex) {
                count = maxOutputIndex
            }

            var outIdx = outputIndex
            val limit = count - 3

            while (outIdx < limit) {
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos++] * v).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos++] * v).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos++] * v).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos++] * v).toInt()
            }

            while (outIdx < limit + 3) {
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos++] * v).toInt()
            }

            stream.playbackPosition = pos shl 8
            return outIdx
        }

        @JvmStatic
        fun mixForwardStereoInterpolated(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, leftVolume: Int, rightVolume: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream, step: Int, wrapSample: Float): Int {
            // Linear-interpolating forward kernel for any step, run in two phases. The first phase
            // runs while both sample pos shr 8 and the sample after it lie before endPosition. The
            // second covers the last positions whose following sample lies past endPosition, where
            // wrapSample is used as that following sample.
            var pos = position
            var lVol = leftVolume * 128
            var rVol = rightVolume * 128
            var outIdx = outputIndex
            var targetLen: Int

            // A step of 0 never moves pos, so maxOutputIndex is the only limit.
            if (step == 0) {
                targetLen = maxOutputIndex
            } else {
                // Counts frames whose interpolation stays inside the region. With pos = 0,
                // endPosition = 1024 (4 samples) and step = 256: (1024 + 256 - 257) / 256 = 3
                // frames, at positions 0, 256 and 512.
                targetLen = outIdx + ((endPosition - pos) + (step - 257)) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            outIdx = outIdx shl 1
            targetLen = targetLen shl 1

            while (outIdx < targetLen) {
                val idx = pos shr 8
                val s0 = sampleData[idx]
                val s1 = sampleData[idx + 1]
                val frac = pos and 0xFF
                // Interpolation in 1/256 units: s0 = 0.2, s1 = 0.6 and frac = 64 give 51.2 + 25.6
                // = 76.8, which is 0.3 scaled by 256.
                val sample = s0 * 256.0f + (s1 - s0) * frac
                // Each frame adds the same interpolated sample to both slots; only the volume
                // differs.
                mixBuffer[outIdx++] += (sample * lVol).toInt() shr 6
                mixBuffer[outIdx++] += (sample * rVol).toInt() shr 6
                pos += step
            }

            if (step == 0) {
                targetLen = maxOutputIndex
            } else {
                // Counts frames left before pos reaches endPosition, rounding up. Continuing the
                // example, pos = 768 gives (256 + 255) / 256 = 1 frame, which reads sample 3 and
                // wrapSample.
                targetLen = (outIdx shr 1) + ((endPosition - pos) + (step - 1)) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            targetLen = targetLen shl 1
            while (outIdx < targetLen) {
                val frac = pos and 0xFF
                val s0 = sampleData[pos shr 8]
                val sample = s0 * 256.0f + (wrapSample - s0) * frac
                mixBuffer[outIdx++] += (sample * lVol).toInt() shr 6
                mixBuffer[outIdx++] += (sample * rVol).toInt() shr 6
                pos += step
            }

            // pos is left at the first position not mixed, so fill can compare it with the
            // boundary.
            stream.playbackPosition = pos
            return outIdx shr 1
        }

        /**
         * Mono form of mixForwardStereoInterpolated, with the same two phases and frame counts.
         */
        @JvmStatic
        fun mixForwardMonoInterpolated(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, volume: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream, step: Int, wrapSample: Float): Int {
            var pos = position
            var v = volume * 128
            var outIdx = outputIndex
            var targetLen: Int

            if (step == 0) {
                targetLen = maxOutputIndex
            } else {
                targetLen = outIdx + (((endPosition - pos) + step) - 257) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            while (outIdx < targetLen) {
                val idx = pos shr 8
                val s0 = sampleData[idx]
                val s1 = sampleData[idx + 1]
                val frac = pos and 0xFF
                val sample = s0 * 256.0f + (s1 - s0) * frac
                mixBuffer[outIdx++] += (sample * v).toInt() shr 6
                pos += step
            }

            targetLen = if (step == 0) {
                maxOutputIndex
            } else {
                outIdx + ((endPosition - pos) + step - 1) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            while (outIdx < targetLen) {
                val frac = pos and 0xFF
                val s0 = sampleData[pos shr 8]
                val sample = s0 * 256.0f + (wrapSample - s0) * frac
                mixBuffer[outIdx++] += (sample * v).toInt() shr 6
                pos += step
            }

            stream.playbackPosition = pos
            return outIdx
        }

        /**
         * Plain-copy backward kernel, used only for a step of -256 from a whole-sample position.
         * It reads one sample per frame going down.
         */
        @JvmStatic
        fun mixBackwardStereoConstant(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, leftVolume: Int, rightVolume: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream): Int {
            var pos = position shr 8
            val endSample = endPosition shr 8
            var lVol = leftVolume shl 2
            var rVol = rightVolume shl 2
            lVol *= 128
            rVol *= 128

            // Counts frames until pos drops below endSample, with endSample itself included. For
            // example, pos = 20, endSample = 10 and outputIndex = 0 give 11 frames, reading
            // samples 20 down to 10.
            var count = pos + outputIndex - (endSample - 1)
            if (count > maxOutputIndex) {
                count = maxOutputIndex
            }

            var outIdx = outputIndex shl 1
            val limit = (count shl 1) - 6

            while (outIdx < limit) {
                val s0 = sampleData[pos--]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s0 * lVol).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s0 * rVol).toInt()
                val s1 = sampleData[pos--]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s1 * lVol).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s1 * rVol).toInt()
                val s2 = sampleData[pos--]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s2 * lVol).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s2 * rVol).toInt()
                val s3 = sampleData[pos--]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s3 * lVol).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s3 * rVol).toInt()
            }

            while (outIdx < limit + 6) {
                val s = sampleData[pos--]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s * lVol).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s * rVol).toInt()
            }

            // pos ends one below the last sample read. In the example, playbackPosition becomes 9
            // shl 8 = 2304, below a startPos of 2560, which fill detects.
            stream.playbackPosition = pos shl 8
            return outIdx shr 1
        }

        /**
         * Mono form of mixBackwardStereoConstant, with the same count.
         */
        @JvmStatic
        fun mixBackwardMonoConstant(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, volume: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream): Int {
            var pos = position shr 8
            val endSample = endPosition shr 8
            var v = volume shl 2
            v *= 128

            var count = (pos + outputIndex) - (endSample - 1)
            if (count > maxOutputIndex) {
                count = maxOutputIndex
            }

            var outIdx = outputIndex
            val limit = count - 3

            while (outIdx < limit) {
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos--] * v).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos--] * v).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos--] * v).toInt()
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos--] * v).toInt()
            }

            while (outIdx < limit + 3) {
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos--] * v).toInt()
            }

            stream.playbackPosition = pos shl 8
            return outIdx
        }

        /**
         * Backward interpolating kernel. Phase one interpolates between samples idx - 1 and idx
         * using pos's fraction. Phase two pairs wrapSample with sample pos shr 8 for the last
         * positions before endPosition.
         */
        @JvmStatic
        fun mixBackwardStereoInterpolated(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, leftVolume: Int, rightVolume: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream, step: Int, wrapSample: Float): Int {
            var pos = position
            var lVol = leftVolume * 128
            var rVol = rightVolume * 128
            var outIdx = outputIndex
            var targetLen: Int

            if (step == 0) {
                targetLen = maxOutputIndex
            } else {
                // step is negative here, so dividing by step counts frames downward. For example,
                // pos = 1024, endPosition = 0 and step = -256 give (-256 + 0 + 256 - 1024) / -256
                // = 4 frames, at 1024, 768, 512 and 256.
                targetLen = outIdx + (step + (endPosition + 256 - pos)) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            outIdx = outIdx shl 1
            targetLen = targetLen shl 1

            while (outIdx < targetLen) {
                val idx = pos shr 8
                val s0 = sampleData[idx - 1]
                val s1 = sampleData[idx]
                val frac = pos and 0xFF
                val sample = s0 * 256.0f + (s1 - s0) * frac
                mixBuffer[outIdx++] += (sample * lVol).toInt() shr 6
                mixBuffer[outIdx++] += (sample * rVol).toInt() shr 6
                pos += step
            }

            if (step == 0) {
                targetLen = maxOutputIndex
            } else {
                // Continuing the example, pos = 0 gives (-256 + 0 - 0) / -256 = 1 frame, mixed
                // from wrapSample and sample 0.
                targetLen = (outIdx shr 1) + (step + (endPosition - pos)) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            targetLen = targetLen shl 1
            while (outIdx < targetLen) {
                // Interpolates from wrapSample toward sample pos shr 8 by the fraction of pos.
                val sample = wrapSample * 256.0f + (sampleData[pos shr 8] - wrapSample) * (pos and 0xFF)
                mixBuffer[outIdx++] += (sample * lVol).toInt() shr 6
                mixBuffer[outIdx++] += (sample * rVol).toInt() shr 6
                pos += step
            }

            stream.playbackPosition = pos
            return outIdx shr 1
        }

        /**
         * Mono form of mixBackwardStereoInterpolated, with the same phase counts.
         */
        @JvmStatic
        fun mixBackwardMonoInterpolated(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, volume: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream, step: Int, wrapSample: Float): Int {
            var pos = position
            var v = volume * 128
            var outIdx = outputIndex
            var targetLen: Int

            if (step == 0) {
                targetLen = maxOutputIndex
            } else {
                targetLen = outIdx + (step + (endPosition + 256 - pos)) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            while (outIdx < targetLen) {
                val idx = pos shr 8
                val s0 = sampleData[idx - 1]
                val s1 = sampleData[idx]
                val frac = pos and 0xFF
                val sample = s0 * 256.0f + (s1 - s0) * frac
                mixBuffer[outIdx++] += (sample * v).toInt() shr 6
                pos += step
            }

            targetLen = if (step == 0) {
                maxOutputIndex
            } else {
                outIdx + (step + (endPosition - pos)) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            while (outIdx < targetLen) {
                val sample = wrapSample * 256.0f + (sampleData[pos shr 8] - wrapSample) * (pos and 0xFF)
                mixBuffer[outIdx++] += (sample * v).toInt() shr 6
                pos += step
            }

            stream.playbackPosition = pos
            return outIdx
        }

        /**
         * Stereo interpolating forward kernel whose left and right volumes change by
         * leftVolumeDelta and rightVolumeDelta after each frame. Its phase bounds match
         * mixForwardStereoInterpolated.
         */
        @JvmStatic
        fun mixForwardStereoInterpolatedFading(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, leftVolume: Int, rightVolume: Int, leftVolumeDelta: Int, rightVolumeDelta: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream, step: Int, wrapSample: Float): Int {
            var pos = position
            var lVol = leftVolume * 128
            val lFade = leftVolumeDelta * 128
            var rVol = rightVolume * 128
            val rFade = rightVolumeDelta * 128
            var outIdx = outputIndex

            // currentVolume is moved back by outIdx deltas here and forward by the final outIdx
            // deltas at the end. The net change is one delta per frame mixed, so currentVolume
            // follows the fade alongside the channel volumes.
            stream.currentVolume -= outIdx * stream.volumeFadeDelta

            var targetLen: Int
            if (step == 0) {
                targetLen = maxOutputIndex
            } else {
                targetLen = outIdx + (step + (endPosition - pos) - 257) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            outIdx = outIdx shl 1
            targetLen = targetLen shl 1

            while (outIdx < targetLen) {
                val idx = pos shr 8
                val s0 = sampleData[idx]
                val s1 = sampleData[idx + 1]
                val frac = pos and 0xFF
                val sample = s0 * 256.0f + (s1 - s0) * frac
                mixBuffer[outIdx++] += (sample * lVol).toInt() shr 6
                // The delta is added after each frame's slot, so frame n of this call uses the
                // starting volume plus n deltas.
                lVol += lFade
                mixBuffer[outIdx++] += (sample * rVol).toInt() shr 6
                rVol += rFade
                pos += step
            }

            if (step == 0) {
                targetLen = maxOutputIndex
            } else {
                targetLen = (outIdx shr 1) + (step + (endPosition - pos) - 1) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            targetLen = targetLen shl 1
            while (outIdx < targetLen) {
                val s0 = sampleData[pos shr 8]
                val s1 = s0 * 256.0f + (wrapSample - s0) * (pos and 0xFF)
                mixBuffer[outIdx++] += (s1 * lVol).toInt() shr 6
                lVol += lFade
                mixBuffer[outIdx++] += (s1 * rVol).toInt() shr 6
                rVol += rFade
                pos += step
            }

            // Converts back to frame units for the return value and the currentVolume update.
            outIdx = outIdx shr 1
            stream.currentVolume += stream.volumeFadeDelta * outIdx
            // Divides out the factor of 128 so the stored volumes match the argument units. Volume
            // 100 with delta 2 over 10 frames gives 12800 + 2560 = 15360, and 15360 / 128 = 120.
            stream.leftChannelVolume = lVol / 128
            stream.rightChannelVolume = rVol / 128
            stream.playbackPosition = pos
            return outIdx
        }

        /**
         * Mono counterpart: currentVolume fades by volumeDelta per frame. The channel volumes
         * advance by the same net one delta per frame mixed, through the subtract-then-add around
         * the loops.
         */
        @JvmStatic
        fun mixForwardMonoInterpolatedFading(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, volume: Int, volumeDelta: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream, step: Int, wrapSample: Float): Int {
            var pos = position
            var v = volume * 128
            val fadeStep = volumeDelta * 128
            var outIdx = outputIndex

            stream.leftChannelVolume -= stream.leftVolumeFadeDelta * outIdx
            stream.rightChannelVolume -= stream.rightVolumeFadeDelta * outIdx

            var targetLen: Int
            if (step == 0) {
                targetLen = maxOutputIndex
            } else {
                targetLen = outIdx + (endPosition - pos + step - 257) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            while (outIdx < targetLen) {
                val idx = pos shr 8
                val s0 = sampleData[idx]
                val s1 = sampleData[idx + 1]
                val frac = pos and 0xFF
                val sample = s0 * 256.0f + (s1 - s0) * frac
                mixBuffer[outIdx++] += (sample * v).toInt() shr 6
                v += fadeStep
                pos += step
            }

            targetLen = if (step == 0) {
                maxOutputIndex
            } else {
                outIdx + (endPosition - pos + step - 1) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            while (outIdx < targetLen) {
                val s0 = sampleData[pos shr 8]
                val s1 = s0 * 256.0f + (wrapSample - s0) * (pos and 0xFF)
                mixBuffer[outIdx++] += (s1 * v).toInt() shr 6
                v += fadeStep
                pos += step
            }

            stream.leftChannelVolume += stream.leftVolumeFadeDelta * outIdx
            stream.rightChannelVolume += stream.rightVolumeFadeDelta * outIdx
            // Stored back in base units by dividing out the factor of 128.
            stream.currentVolume = v / 128
            stream.playbackPosition = pos
            return outIdx
        }

        /**
         * Stereo plain-copy kernel with per-frame volume deltas, reached only for a step of 256
         * from a whole-sample position.
         */
        @JvmStatic
        fun mixForwardStereoConstantFading(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, leftVolume: Int, rightVolume: Int, leftVolumeDelta: Int, rightVolumeDelta: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream): Int {
            var pos = position shr 8
            val endSample = endPosition shr 8
            var lVol = leftVolume shl 2
            var rVol = rightVolume shl 2
            var lFade = leftVolumeDelta shl 2
            var rFade = rightVolumeDelta shl 2
            lVol *= 128
            lFade *= 128
            rVol *= 128
            rFade *= 128

            var count = (endSample + outputIndex) - pos
            if (count > maxOutputIndex) {
                count = maxOutputIndex
            }
            // count - outputIndex is the number of frames this call mixes, so currentVolume
            // advances by exactly that many deltas before mixing starts.
            stream.currentVolume += stream.volumeFadeDelta * (count - outputIndex)

            var outIdx = outputIndex shl 1
            val limit = (count shl 1) - 6

            while (outIdx < limit) {
                val s0 = sampleData[pos++]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s0 * lVol).toInt()
                lVol += lFade
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s0 * rVol).toInt()
                rVol += rFade
                val s1 = sampleData[pos++]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s1 * lVol).toInt()
                lVol += lFade
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s1 * rVol).toInt()
                rVol += rFade
                val s2 = sampleData[pos++]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s2 * lVol).toInt()
                lVol += lFade
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s2 * rVol).toInt()
                rVol += rFade
                val s3 = sampleData[pos++]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s3 * lVol).toInt()
                lVol += lFade
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s3 * rVol).toInt()
                rVol += rFade
            }

            while (outIdx < limit + 6) {
                val s = sampleData[pos++]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s * lVol).toInt()
                lVol += lFade
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s * rVol).toInt()
                rVol += rFade
            }

            // Undoes both scalings. Volume 100 with delta 2 over 10 frames gives (400 + 80) * 128
            // = 61440; then 61440 / 128 = 480, and 480 shr 2 = 120.
            stream.leftChannelVolume = (lVol / 128) shr 2
            stream.rightChannelVolume = (rVol / 128) shr 2
            stream.playbackPosition = pos shl 8
            return outIdx shr 1
        }

        /**
         * Mono form of the fading plain-copy kernel. The channel volumes advance in bulk by the
         * frame count, while currentVolume fades frame by frame.
         */
        @JvmStatic
        fun mixForwardMonoConstantFading(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, volume: Int, volumeDelta: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream): Int {
            var pos = position shr 8
            val endSample = endPosition shr 8
            var v = volume shl 2
            var f = volumeDelta shl 2
            v *= 128
            f *= 128

            var count = (endSample + outputIndex) - pos
            if (count > maxOutputIndex) {
                count = maxOutputIndex
            }

            stream.leftChannelVolume += stream.leftVolumeFadeDelta * (count - outputIndex)
            stream.rightChannelVolume += stream.rightVolumeFadeDelta * (count - outputIndex)

            var outIdx = outputIndex
            val limit = count - 3

            while (outIdx < limit) {
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos++] * v).toInt()
                v += f
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos++] * v).toInt()
                v += f
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos++] * v).toInt()
                v += f
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos++] * v).toInt()
                v += f
            }

            while (outIdx < limit + 3) {
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos++] * v).toInt()
                v += f
            }

            // Uses the same unscaling as the stereo fading kernel, giving volume plus one delta
            // per frame mixed.
            stream.currentVolume = (v / 128) shr 2
            stream.playbackPosition = pos shl 8
            return outIdx
        }

        /**
         * Backward form of mixForwardStereoConstantFading, using the downward count of
         * mixBackwardStereoConstant.
         */
        @JvmStatic
        fun mixBackwardStereoConstantFading(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, leftVolume: Int, rightVolume: Int, leftVolumeDelta: Int, rightVolumeDelta: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream): Int {
            var pos = position shr 8
            val endSample = endPosition shr 8
            var lVol = leftVolume shl 2
            var rVol = rightVolume shl 2
            var lFade = leftVolumeDelta shl 2
            var rFade = rightVolumeDelta shl 2
            lVol *= 128
            lFade *= 128
            rVol *= 128
            rFade *= 128

            var count = (pos + outputIndex) - (endSample - 1)
            if (count > maxOutputIndex) {
                count = maxOutputIndex
            }
            // currentVolume advances by one delta per frame to be mixed, computed before the loops
            // run.
            stream.currentVolume += stream.volumeFadeDelta * (count - outputIndex)

            var outIdx = outputIndex shl 1
            val limit = (count shl 1) - 6

            while (outIdx < limit) {
                val s0 = sampleData[pos--]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s0 * lVol).toInt()
                lVol += lFade
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s0 * rVol).toInt()
                rVol += rFade
                val s1 = sampleData[pos--]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s1 * lVol).toInt()
                lVol += lFade
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s1 * rVol).toInt()
                rVol += rFade
                val s2 = sampleData[pos--]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s2 * lVol).toInt()
                lVol += lFade
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s2 * rVol).toInt()
                rVol += rFade
                val s3 = sampleData[pos--]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s3 * lVol).toInt()
                lVol += lFade
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s3 * rVol).toInt()
                rVol += rFade
            }

            while (outIdx < limit + 6) {
                val s = sampleData[pos--]
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s * lVol).toInt()
                lVol += lFade
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + s * rVol).toInt()
                rVol += rFade
            }

            stream.leftChannelVolume = (lVol / 128) shr 2
            stream.rightChannelVolume = (rVol / 128) shr 2
            stream.playbackPosition = pos shl 8
            return outIdx shr 1
        }

        /**
         * Backward form of mixForwardMonoConstantFading, counting down to endSample inclusive.
         */
        @JvmStatic
        fun mixBackwardMonoConstantFading(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, volume: Int, volumeDelta: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream): Int {
            var pos = position shr 8
            val endSample = endPosition shr 8
            var v = volume shl 2
            var f = volumeDelta shl 2
            v *= 128
            f *= 128

            var count = pos + outputIndex - (endSample - 1)
            if (count > maxOutputIndex) {
                count = maxOutputIndex
            }

            stream.leftChannelVolume += stream.leftVolumeFadeDelta * (count - outputIndex)
            stream.rightChannelVolume += stream.rightVolumeFadeDelta * (count - outputIndex)

            var outIdx = outputIndex
            val limit = count - 3

            while (outIdx < limit) {
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos--] * v).toInt()
                v += f
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos--] * v).toInt()
                v += f
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos--] * v).toInt()
                v += f
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos--] * v).toInt()
                v += f
            }

            while (outIdx < limit + 3) {
                mixBuffer[outIdx] = (mixBuffer[outIdx++] + sampleData[pos--] * v).toInt()
                v += f
            }

            stream.currentVolume = (v / 128) shr 2
            stream.playbackPosition = pos shl 8
            return outIdx
        }

        /**
         * Backward mono interpolating kernel with a per-frame volume delta. Its phase bounds are
         * the same as in mixBackwardMonoInterpolated.
         */
        @JvmStatic
        fun mixBackwardMonoInterpolatedFading(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, volume: Int, volumeDelta: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream, step: Int, wrapSample: Float): Int {
            var pos = position
            var v = volume * 128
            val fadeStep = volumeDelta * 128
            var outIdx = outputIndex

            // Subtracting outIdx deltas now and adding the final outIdx deltas after the loops
            // leaves each channel volume one delta per mixed frame further along.
            stream.leftChannelVolume -= stream.leftVolumeFadeDelta * outIdx
            stream.rightChannelVolume -= stream.rightVolumeFadeDelta * outIdx

            var targetLen: Int
            if (step == 0) {
                targetLen = maxOutputIndex
            } else {
                targetLen = outIdx + (endPosition + 256 - pos + step) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            while (outIdx < targetLen) {
                val idx = pos shr 8
                val s0 = sampleData[idx - 1]
                val s1 = sampleData[idx]
                val frac = pos and 0xFF
                val sample = s0 * 256.0f + (s1 - s0) * frac
                mixBuffer[outIdx++] += (sample * v).toInt() shr 6
                v += fadeStep
                pos += step
            }

            targetLen = if (step == 0) {
                maxOutputIndex
            } else {
                outIdx + (endPosition - pos + step) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            while (outIdx < targetLen) {
                val sample = wrapSample * 256.0f + (sampleData[pos shr 8] - wrapSample) * (pos and 0xFF)
                mixBuffer[outIdx++] += (sample * v).toInt() shr 6
                v += fadeStep
                pos += step
            }

            stream.leftChannelVolume += stream.leftVolumeFadeDelta * outIdx
            stream.rightChannelVolume += stream.rightVolumeFadeDelta * outIdx
            stream.currentVolume = v / 128
            stream.playbackPosition = pos
            return outIdx
        }

        /**
         * Backward stereo interpolating kernel with per-frame left and right deltas. Its phase
         * bounds match mixBackwardStereoInterpolated.
         */
        @JvmStatic
        fun mixBackwardStereoInterpolatedFading(sampleData: FloatArray, mixBuffer: IntArray, position: Int, outputIndex: Int, leftVolume: Int, rightVolume: Int, leftVolumeDelta: Int, rightVolumeDelta: Int, maxOutputIndex: Int, endPosition: Int, stream: AudioBufferStream, step: Int, wrapSample: Float): Int {
            var pos = position
            var lVol = leftVolume * 128
            val lFade = leftVolumeDelta * 128
            var rVol = rightVolume * 128
            val rFade = rightVolumeDelta * 128
            var outIdx = outputIndex

            // currentVolume gets the same subtract-now, add-later bookkeeping as in
            // mixForwardStereoInterpolatedFading.
            stream.currentVolume -= outIdx * stream.volumeFadeDelta

            var targetLen: Int
            if (step == 0) {
                targetLen = maxOutputIndex
            } else {
                targetLen = outIdx + (endPosition + 256 - pos + step) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            outIdx = outIdx shl 1
            targetLen = targetLen shl 1

            while (outIdx < targetLen) {
                val idx = pos shr 8
                val s0 = sampleData[idx - 1]
                val s1 = sampleData[idx]
                val frac = pos and 0xFF
                val sample = s0 * 256.0f + (s1 - s0) * frac
                mixBuffer[outIdx++] += (sample * lVol).toInt() shr 6
                lVol += lFade
                mixBuffer[outIdx++] += (sample * rVol).toInt() shr 6
                rVol += rFade
                pos += step
            }

            if (step == 0) {
                targetLen = maxOutputIndex
            } else {
                targetLen = (outIdx shr 1) + (endPosition - pos + step) / step
            }
            if (targetLen > maxOutputIndex) {
                targetLen = maxOutputIndex
            }

            targetLen = targetLen shl 1
            while (outIdx < targetLen) {
                val sample = wrapSample * 256.0f + (sampleData[pos shr 8] - wrapSample) * (pos and 0xFF)
                mixBuffer[outIdx++] += (sample * lVol).toInt() shr 6
                lVol += lFade
                mixBuffer[outIdx++] += (sample * rVol).toInt() shr 6
                rVol += rFade
                pos += step
            }

            // The frames mixed in this call are the returned index minus outputIndex, and
            // currentVolume gains one delta for each of them.
            outIdx = outIdx shr 1
            stream.currentVolume += stream.volumeFadeDelta * outIdx
            stream.leftChannelVolume = lVol / 128
            stream.rightChannelVolume = rVol / 128
            stream.playbackPosition = pos
            return outIdx
        }
    }
}
