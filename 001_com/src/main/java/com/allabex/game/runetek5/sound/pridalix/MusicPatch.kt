/*
 * Decodes an instrument patch for 128 keys from a byte array into per-key tables of sample
 * references, pitch, volume, pan and loop mode, plus shared envelope settings, then turns the
 * sample references into audio files. The constructor reads the whole layout in one fixed order:
 * first run-length tables, then per-key deltas, then envelope and curve data. Some value bytes are
 * read out of order, from positions saved earlier. A run lets one stored value cover a stretch of
 * consecutive keys. After construction, ready may be called repeatedly until every referenced
 * sample is found in the sound bank cache.
 */
package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.config.midi.SoundBankCache

/**
 * Holds tables indexed by key 0..127; the constructor fills them all, and afterwards only
 * audioFiles and sampleOffsets change, through ready and reset.
 */
class MusicPatch(fileData: ByteArray) : Node<Any>() {
    /**
     * Per-key sample reference, where 0 means the key has no sample. For a nonzero value v, bit 0
     * of v-1 picks the music list over the effect list in ready, (v-1) shr 2 is the id, and bit 1
     * feeds the top bit of pitchOffset.
     */
    @JvmField
    var sampleOffsets = IntArray(128)
    /**
     * Filled by ready for each key whose sample was found; the entry stays null otherwise.
     */
    @JvmField
    val audioFiles = arrayOfNulls<AbstractAudioFile>(128)
    /**
     * The low and high bytes come from two delta passes, and 0x8000 is added from the sample
     * reference, with wrapping through toShort.
     */
    @JvmField
    val pitchOffset = ShortArray(128)
    /**
     * Per-key stored byte plus one, then scaled by the volume curve in units of 1/64.
     */
    @JvmField
    val volumeOffset = ByteArray(128)
    /**
     * Per-key value (stored byte + 16) * 4, then shifted by the pan curve and clamped to 0..128.
     */
    @JvmField
    val panOffset = ByteArray(128)
    /**
     * Keys in the same run share one MusicPatchInfo object, so a change to it affects all of those
     * keys.
     */
    @JvmField
    val musicPatchNodes2 = arrayOfNulls<MusicPatchInfo>(128)
    /**
     * Per-key stored byte minus one; only keys that have a sample are written.
     */
    @JvmField
    val loopMode = ByteArray(128)
    /**
     * Stored byte plus one, read just after the per-key volumes.
     */
    @JvmField
    val baseVelocity: Int

    init {
        val patchBuffer = Packet(fileData)

        // Loop mode run lengths, terminated by a zero byte, followed by one value per run
        var loopModeRunCount = 0
        // Counts bytes up to the zero terminator without moving the read position, so the runs fit
        // an array of exact size.
        while (patchBuffer.buffer[loopModeRunCount + patchBuffer.currentPosition] != 0.toByte()) {
            loopModeRunCount++
        }
        val loopModeRuns = ByteArray(loopModeRunCount)
        for (runIdx in 0 until loopModeRunCount) {
            loopModeRuns[runIdx] = patchBuffer.readByte()
        }
        // Skips the terminator; the count becomes runs + 1 because the last run stores no length
        // and covers every remaining key.
        patchBuffer.currentPosition++
        loopModeRunCount++
        var loopModeValuePos = patchBuffer.currentPosition
        // The value bytes are skipped here and read later straight from the buffer at
        // loopModeValuePos.
        patchBuffer.currentPosition += loopModeRunCount

        // Pan run lengths, terminated by a zero byte, followed by one value per run
        var panRunCount = 0
        while (patchBuffer.buffer[panRunCount + patchBuffer.currentPosition] != 0.toByte()) {
            panRunCount++
        }
        val panRuns = ByteArray(panRunCount)
        for (runIdx in 0 until panRunCount) {
            panRuns[runIdx] = patchBuffer.readByte()
        }
        // Same layout as the loop-mode section: the terminator is skipped, there is one value per
        // run plus one, and the values are read later from panValuePos.
        patchBuffer.currentPosition++
        panRunCount++
        var panValuePos = patchBuffer.currentPosition
        patchBuffer.currentPosition += panRunCount

        // Patch info run lengths, terminated by a zero byte
        var patchInfoRunCount = 0
        while (patchBuffer.buffer[patchInfoRunCount + patchBuffer.currentPosition] != 0.toByte()) {
            patchInfoRunCount++
        }
        val patchInfoRuns = ByteArray(patchInfoRunCount)
        for (runIdx in 0 until patchInfoRunCount) {
            patchInfoRuns[runIdx] = patchBuffer.readByte()
        }
        patchBuffer.currentPosition++
        patchInfoRunCount++
        val runPatchInfoIndices = ByteArray(patchInfoRunCount)
        var patchInfoCount: Int
        if (patchInfoRunCount > 1) {
            runPatchInfoIndices[1] = 1
            var patchInfoIndex = 1
            patchInfoCount = 2
            for (run in 2 until patchInfoRunCount) {
                val patchInfoRef = patchBuffer.readUByte()
                if (patchInfoRef == 0) {
                    // A zero reference allocates a new patch info
                    patchInfoIndex = patchInfoCount++
                } else {
                    // A nonzero reference names an existing index other than the current one:
                    // values at or below the current index map to ref - 1, higher ones stay
                    // unchanged. With current index 2, ref 1 gives 0, ref 2 gives 1 and ref 3
                    // gives 3.
                    if (patchInfoRef <= patchInfoIndex) {
                        patchInfoIndex = patchInfoRef - 1
                    } else {
                        patchInfoIndex = patchInfoRef
                    }
                }
                runPatchInfoIndices[run] = patchInfoIndex.toByte()
            }
        } else {
            // With no runs the count is 1, so every sampled key shares patch info 0.
            patchInfoCount = patchInfoRunCount
        }

        val patchInfos = arrayOfNulls<MusicPatchInfo>(patchInfoCount)

        for (infoIdx in patchInfos.indices) {
            val patchInfo = MusicPatchInfo()
            patchInfos[infoIdx] = patchInfo
            // Only the sizes are read now; the envelope contents come later, in separate passes.
            var segmentCount = patchBuffer.readUByte()
            if (segmentCount > 0) {
                patchInfo.volumeEnvelopeData = ByteArray(segmentCount * 2)
            }

            segmentCount = patchBuffer.readUByte()
            if (segmentCount > 0) {
                // The release envelope has an extra leading pair whose value at index 1 is 64;
                // index 0 stays 0.
                patchInfo.releaseEnvelopeData = ByteArray(segmentCount * 2 + 2)
                patchInfo.releaseEnvelopeData!![1] = 64
            }
        }

        var curvePointCount = patchBuffer.readUByte()
        // Curves hold (key, value) pairs; both halves are filled in later passes.
        val volumeCurve: ByteArray? = if (curvePointCount > 0) ByteArray(curvePointCount * 2) else null
        curvePointCount = patchBuffer.readUByte()
        val panCurve: ByteArray? = if (curvePointCount > 0) ByteArray(curvePointCount * 2) else null

        // Key run lengths, terminated by a zero byte
        var keyRunCount = 0
        while (patchBuffer.buffer[keyRunCount + patchBuffer.currentPosition] != 0.toByte()) {
            keyRunCount++
        }
        // keyRuns drive the sample-reference and volume loops, which count every key. The
        // loop-mode, pan and patch-info loops instead skip keys without a sample.
        val keyRuns = ByteArray(keyRunCount)

        for (runIdx in 0 until keyRunCount) {
            keyRuns[runIdx] = patchBuffer.readByte()
        }

        patchBuffer.currentPosition++
        keyRunCount++

        // Pitch offsets are delta coded: low byte first, then high byte
        var accum = 0

        for (key in 0 until 128) {
            accum += patchBuffer.readUByte()
            pitchOffset[key] = accum.toShort()
        }

        accum = 0

        for (key in 0 until 128) {
            accum += patchBuffer.readUByte()
            // The low running sum is not masked, so a carry past 255 adds into the high byte.
            pitchOffset[key] = (pitchOffset[key] + (accum shl 8)).toShort()
        }

        var remaining = 0
        var runIdx = 0
        var sampleOffset = 0

        // Each key run reads one var-int sample reference. Once the runs are used up, remaining
        // becomes -1 and never returns to zero, so the last reference covers all keys up to 127.
        for (key in 0 until 128) {
            if (remaining == 0) {
                remaining = if (runIdx < keyRuns.size) {
                    keyRuns[runIdx++].toInt()
                } else {
                    -1
                }

                sampleOffset = patchBuffer.readVarInt()
            }

            // Adds 0x8000 when bit 1 of sampleOffset - 1 is set; for sampleOffset 0 that is -1,
            // whose bit 1 is set.
            pitchOffset[key] = (pitchOffset[key] + ((sampleOffset - 1 and 2) shl 14)).toShort()
            sampleOffsets[key] = sampleOffset
            remaining--
        }

        remaining = 0
        runIdx = 0
        var loopModeValue = 0

        for (key in 0 until 128) {
            // Only keys with a sample consume run counts here, so these runs count sampled keys.
            if (sampleOffsets[key] != 0) {
                if (remaining == 0) {
                    remaining = if (runIdx < loopModeRuns.size) {
                        loopModeRuns[runIdx++].toInt()
                    } else {
                        -1
                    }

                    // Reads from the value block skipped earlier, without moving currentPosition.
                    loopModeValue = patchBuffer.buffer[loopModeValuePos++] - 1
                }

                loopMode[key] = loopModeValue.toByte()
                --remaining
            }
        }

        remaining = 0
        runIdx = 0
        var panValue = 0

        for (key in 0 until 128) {
            if (sampleOffsets[key] != 0) {
                if (remaining == 0) {
                    remaining = if (runIdx < panRuns.size) {
                        panRuns[runIdx++].toInt()
                    } else {
                        -1
                    }

                    // shl binds looser than +, so this is (byte + 16) * 4: -16 gives 0, 0 gives 64
                    // and 16 gives 128.
                    panValue = patchBuffer.buffer[panValuePos++] + 16 shl 2
                }

                panOffset[key] = panValue.toByte()
                --remaining
            }
        }

        remaining = 0
        runIdx = 0
        var runPatchInfo: MusicPatchInfo? = null

        for (key in 0 until 128) {
            if (sampleOffsets[key] != 0) {
                if (remaining == 0) {
                    // The index is taken before runIdx advances, and runPatchInfoIndices has one
                    // more entry than there are runs, so the final open-ended run still has an
                    // index.
                    runPatchInfo = patchInfos[runPatchInfoIndices[runIdx].toInt()]
                    remaining = if (runIdx < patchInfoRuns.size) {
                        patchInfoRuns[runIdx++].toInt()
                    } else {
                        -1
                    }
                }

                musicPatchNodes2[key] = runPatchInfo
                --remaining
            }
        }

        remaining = 0
        runIdx = 0
        var volumeValue = 0

        for (key in 0 until 128) {
            if (remaining == 0) {
                remaining = if (runIdx < keyRuns.size) {
                    keyRuns[runIdx++].toInt()
                } else {
                    -1
                }

                // A new volume byte is read only when the first key of the run has a sample;
                // otherwise the previous value carries on.
                if (sampleOffsets[key] > 0) {
                    volumeValue = patchBuffer.readUByte() + 1
                }
            }

            volumeOffset[key] = volumeValue.toByte()
            --remaining
        }

        baseVelocity = patchBuffer.readUByte() + 1

        var patchInfo: MusicPatchInfo?

        for (infoIdx in 0 until patchInfoCount) {
            patchInfo = patchInfos[infoIdx]
            if (patchInfo?.volumeEnvelopeData != null) {
                // The envelope values at odd indices are read for every patch info before any
                // envelope positions.
                for (envIdx in 1 until patchInfo.volumeEnvelopeData!!.size step 2) {
                    patchInfo.volumeEnvelopeData!![envIdx] = patchBuffer.readByte()
                }
            }

            if (patchInfo?.releaseEnvelopeData != null) {
                // Starts at 3 because index 1 holds the preset 64, and stops before the last pair,
                // whose value stays 0.
                for (envIdx in 3 until patchInfo.releaseEnvelopeData!!.size - 2 step 2) {
                    patchInfo.releaseEnvelopeData!![envIdx] = patchBuffer.readByte()
                }
            }
        }

        if (volumeCurve != null) {
            for (curveIdx in 1 until volumeCurve.size step 2) {
                volumeCurve[curveIdx] = patchBuffer.readByte()
            }
        }

        if (panCurve != null) {
            for (curveIdx in 1 until panCurve.size step 2) {
                panCurve[curveIdx] = patchBuffer.readByte()
            }
        }

        for (infoIdx in 0 until patchInfoCount) {
            patchInfo = patchInfos[infoIdx]
            if (patchInfo?.releaseEnvelopeData != null) {
                accum = 0

                // Release envelope positions are read before volume envelope positions; each step
                // adds 1 + byte, so the positions strictly increase.
                for (envIdx in 2 until patchInfo.releaseEnvelopeData!!.size step 2) {
                    accum = accum + 1 + patchBuffer.readUByte()
                    patchInfo.releaseEnvelopeData!![envIdx] = accum.toByte()
                }
            }
        }

        for (infoIdx in 0 until patchInfoCount) {
            patchInfo = patchInfos[infoIdx]
            if (patchInfo?.volumeEnvelopeData != null) {
                accum = 0

                // Index 0 of the volume envelope is never written and stays at position 0.
                for (envIdx in 2 until patchInfo.volumeEnvelopeData!!.size step 2) {
                    accum += 1 + patchBuffer.readUByte()
                    patchInfo.volumeEnvelopeData!![envIdx] = accum.toByte()
                }
            }
        }

        if (volumeCurve != null) {
            // The first curve key is absolute; each later key adds 1 + byte, so curve keys
            // strictly increase.
            accum = patchBuffer.readUByte()
            volumeCurve[0] = accum.toByte()

            for (curveIdx in 2 until volumeCurve.size step 2) {
                accum = accum + 1 + patchBuffer.readUByte()
                volumeCurve[curveIdx] = accum.toByte()
            }

            var startKey = volumeCurve[0].toInt()
            var startVolume = volumeCurve[1].toInt()

            for (key in 0 until startKey) {
                // Keys below the first curve point use its value. (value * volume + 32) >> 6
                // scales by value/64 with rounding, so 64 keeps the volume and 32 turns 100 into
                // 50.
                volumeOffset[key] = (startVolume * volumeOffset[key] + 32 shr 6).toByte()
            }

            // Linearly interpolate the volume scale between curve points
            for (curveIdx in 2 until volumeCurve.size step 2) {
                val endKey = volumeCurve[curveIdx].toInt()
                val endVolume = volumeCurve[curveIdx + 1].toInt()
                // interpAcc divided by the span, rounded, gives each key's value. For keys 60 to
                // 64 with volumes 64 to 32 the span is 4, and 258, 226, 194, 162 give 64, 56, 48,
                // 40.
                var interpAcc = startVolume * (endKey - startKey) + (endKey - startKey) / 2

                for (key in startKey until endKey) {
                    val interpValue = divideRounded(interpAcc, endKey - startKey)
                    volumeOffset[key] = (interpValue * volumeOffset[key] + 32 shr 6).toByte()
                    interpAcc += endVolume - startVolume
                }

                startKey = endKey
                startVolume = endVolume
            }

            // Keys from the last curve point up to 127 use its value.
            for (key in startKey until 128) {
                volumeOffset[key] = (startVolume * volumeOffset[key] + 32 shr 6).toByte()
            }
        }

        if (panCurve != null) {
            accum = patchBuffer.readUByte()
            panCurve[0] = accum.toByte()

            for (curveIdx in 2 until panCurve.size step 2) {
                accum = accum + 1 + patchBuffer.readUByte()
                panCurve[curveIdx] = accum.toByte()
            }

            var startKey = panCurve[0].toInt()
            // Pan curve values are doubled, added to the unsigned pan and clamped; pan 64 with
            // curve value -10 gives 64 - 20 = 44.
            var startPan = panCurve[1].toInt() shl 1

            for (key in 0 until startKey) {
                panOffset[key] = (startPan + (panOffset[key].toInt() and 0xff)).coerceIn(0, 128).toByte()
            }

            // Linearly interpolate the pan shift between curve points
            for (curveIdx in 2 until panCurve.size step 2) {
                val endKey = panCurve[curveIdx].toInt()
                val endPan = panCurve[curveIdx + 1].toInt() shl 1
                var interpAcc = (endKey - startKey) * startPan + (endKey - startKey) / 2

                for (key in startKey until endKey) {
                    val interpValue = divideRounded(interpAcc, endKey - startKey)
                    panOffset[key] = ((panOffset[key].toInt() and 0xff) + interpValue).coerceIn(0, 128).toByte()
                    interpAcc += endPan - startPan
                }

                startKey = endKey
                startPan = endPan
            }

            for (key in startKey until 128) {
                panOffset[key] = ((panOffset[key].toInt() and 0xff) + startPan).coerceIn(0, 128).toByte()
            }
        }

        // The trailing per-patch-info fields follow in a fixed order, and several are present only
        // when an earlier field is nonzero, so read order decides what each byte means.
        for (infoIdx in 0 until patchInfoCount) {
            patchInfos[infoIdx]?.volumeEnvelopeDecay = patchBuffer.readUByte()
        }

        for (infoIdx in 0 until patchInfoCount) {
            patchInfo = patchInfos[infoIdx]
            if (patchInfo?.volumeEnvelopeData != null) {
                patchInfo.volumeEnvelopeKeyScaling = patchBuffer.readUByte()
            }

            if (patchInfo?.releaseEnvelopeData != null) {
                patchInfo.releaseEnvelopeKeyScaling = patchBuffer.readUByte()
            }

            if ((patchInfo?.volumeEnvelopeDecay ?: 0) > 0) {
                // Decay key scaling is present only when the decay is nonzero.
                patchInfo!!.decayKeyScaling = patchBuffer.readUByte()
            }
        }

        for (infoIdx in 0 until patchInfoCount) {
            patchInfos[infoIdx]?.volumeEnvelopeRelease = patchBuffer.readUByte()
        }

        for (infoIdx in 0 until patchInfoCount) {
            patchInfo = patchInfos[infoIdx]
            if ((patchInfo?.volumeEnvelopeRelease ?: 0) > 0) {
                // vibratoLfoPitch is read only when volumeEnvelopeRelease is nonzero, and
                // vibratoDelay below is read only when vibratoLfoPitch is nonzero.
                patchInfo?.vibratoLfoPitch = patchBuffer.readUByte()
            }
        }

        for (infoIdx in 0 until patchInfoCount) {
            patchInfo = patchInfos[infoIdx]
            if ((patchInfo?.vibratoLfoPitch ?: 0) > 0) {
                patchInfo?.vibratoDelay = patchBuffer.readUByte()
            }
        }
    }

    /**
     * Looks up each key's sample through the cache, limited to keys whose byte in data is nonzero
     * when data is given. Returns false if any lookup came back null, so callers can retry until
     * it returns true.
     */
    fun ready(cache: SoundBankCache, data: ByteArray?, sampleRates: IntArray): Boolean {
        var ready = true
        var file = 0
        var audioFile: AbstractAudioFile? = null
        for (index in 0 until 128) {
            if (data == null || data[index] != 0.toByte()) {
                val sampleOffset = sampleOffsets[index]
                if (sampleOffset != 0) {
                    // file remembers the last reference looked up, so consecutive keys sharing a
                    // sample cause one lookup; a failed lookup is reused for them too.
                    if (sampleOffset != file) {
                        val sampleOffsetVar = sampleOffset - 1
                        file = sampleOffset
                        // When bit 0 of v - 1 is clear, listEffect is used, otherwise listMusic;
                        // shr 2 drops bits 0 and 1 to form the id.
                        audioFile = if (sampleOffsetVar and 1 == 0) {
                            cache.listEffect(sampleOffsetVar shr 2, sampleRates) as AbstractAudioFile?
                        } else {
                            cache.listMusic(sampleOffsetVar shr 2, sampleRates) as AbstractAudioFile?
                        }
                        if (audioFile == null) {
                            ready = false
                        }
                    }
                    if (audioFile != null) {
                        audioFiles[index] = audioFile
                        // Zeroing marks the key as loaded so later calls skip it; keys left
                        // nonzero are retried.
                        sampleOffsets[index] = 0
                    }
                }
            }
        }
        return ready
    }

    fun reset() {
        // Drops all sample references by replacing the array with an empty one; the other tables
        // are kept.
        sampleOffsets = IntArray(0)
    }

    companion object {
        @JvmStatic
        fun divideRounded(numerator: Int, denominator: Int): Int {
            val signBit = numerator ushr 31
            return (numerator + signBit) / denominator - signBit
        }
    }
}
