package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.sound.player.PcmPlayerManager

/**
 * PCM stream for Vorbis audio decoding.
 *
 *
 * This class manages the playback of decoded Vorbis audio.
 * It maintains a queue of audio buffers, handles volume control, and drops
 * the oldest buffers once the queue is full.
 *
 */
class VorbisPcmStream(
    /**
     * Number of audio channels (1 = mono, 2 = stereo)
     */
    @JvmField val channelCount: Int
) : PcmStream() {

    /**
     * Queue of audio data waiting to be played
     */
    @JvmField
    val nodeCollection = NodeCollection()

    /**
     * Number of sample buffers currently buffered
     */
    @JvmField
    var capacityUsed = 0

    /**
     * Current sample position within the active buffer
     */
    @JvmField
    var sampleOffset = 0

    /**
     * Whether the stream is in the process of stopping
     */
    @JvmField
    var isStopping = false

    /**
     * Left channel volume multiplier (256 by default)
     */
    @JvmField
    var leftVolume = 256

    /**
     * Right channel volume multiplier (256 by default)
     */
    @JvmField
    var rightVolume = 256

    /**
     * Whether the stream is muted
     */
    @JvmField
    var isMuted = false

    /**
     * Stops the Vorbis PCM stream and initiates cleanup.
     */
    @Synchronized
    fun stop() {
        isStopping = true
    }

    /**
     * Mixes queued samples into mixBuffer, adding to what is already there. In stereo mode, length
     * counts frames and two ints are added per frame; in mono mode, both channels go to one int.
     */
    @Synchronized
    override fun fill(mixBuffer: IntArray, offset: Int, length: Int) {
        if (isMuted) {
            return
        }

        if (getFirst() == null) {
            if (isStopping) {
                unlink()
                TIMED_CACHE.clear()
            }
            return
        }

        var outputIndex = offset
        var endIndex = length + outputIndex

        if (PcmPlayerManager.stereo) {
            // Both offset and end are doubled, since each frame takes two ints.
            outputIndex = outputIndex shl 1
            endIndex = endIndex shl 1
        }

        val mappedLeftChannel = 0
        // A mono source feeds its only channel to both sides.
        val mappedRightChannel = if (channelCount == 2) 1 else 0

        while (outputIndex < endIndex) {
            val sampleData = getFirst() ?: return
            val samples = sampleData.samples

            while (outputIndex < endIndex && sampleOffset < samples[0].size) {
                if (PcmPlayerManager.stereo) {
                    // Interleaved: L, R, L, R...
                    mixBuffer[outputIndex++] += samples[mappedLeftChannel][sampleOffset] * leftVolume
                    mixBuffer[outputIndex++] += samples[mappedRightChannel][sampleOffset] * rightVolume
                } else {
                    // Mono: mix both channels into one sample
                    mixBuffer[outputIndex++] += (samples[mappedLeftChannel][sampleOffset] * leftVolume +
                            samples[mappedRightChannel][sampleOffset] * rightVolume)
                }
                sampleOffset++
            }

            if (sampleOffset >= samples[0].size) {
                advanceBuffer()
            }
        }
    }

    @Synchronized
    fun getBufferedCount(): Int {
        return capacityUsed
    }

    @Synchronized
    fun getFirst(): MonoSterioData? {
        return nodeCollection.getFirst() as MonoSterioData?
    }

    /**
     * Advances to the next audio buffer in the queue.
     */
    @Synchronized
    fun advanceBuffer() {
        val sampleData = getFirst()
        if (sampleData != null) {
            sampleData.unlink()
            sampleOffset = 0
            capacityUsed--
            TIMED_CACHE.put(sampleData.getCacheKey(), sampleData)
        }
    }

    /**
     * Allocates or retrieves a cached sample buffer for storing decoded audio data.
     */
    fun allocateSampleData(sampleCount: Int, timestamp: Double): MonoSterioData {
        // OR rather than a separate key field, so different sampleCount and channelCount pairs can
        // map to the same key, e.g. 4 or 2 and 6 or 0 both give 6.
        val cacheKey = ((sampleCount.toLong()) or channelCount.toLong())
        var sampleData = TIMED_CACHE.get(cacheKey)
        if (sampleData != null && (sampleData.samples.size != channelCount || sampleData.samples[0].size != sampleCount)) {
            sampleData = null
        }

        if (sampleData != null) {
            sampleData.timestamp = timestamp
            // Taken out of the cache so the same buffer is not handed out twice.
            TIMED_CACHE.pop(cacheKey)
        } else {
            sampleData = MonoSterioData(Array(channelCount) { ShortArray(sampleCount) }, timestamp)
        }

        return sampleData
    }

    /**
     * Enqueues decoded audio sample data for playback.
     */
    @Synchronized
    fun enqueueSampleData(sampleData: MonoSterioData) {
        // Drops queued buffers once 100 are held, so playback falls behind by at most 100 buffers;
        // dropped buffers are not returned to the cache.
        while (capacityUsed >= MAX_BUFFERED_SAMPLES) {
            nodeCollection.popHead()
            capacityUsed--
        }

        nodeCollection.addFirst(sampleData)
        capacityUsed++
    }

    /**
     * Sets the mute state of this audio stream.
     */
    @Synchronized
    fun setMuted(muted: Boolean) {
        this.isMuted = muted
    }

    override fun getActiveVoiceCount(): Int {
        return 1
    }

    @Synchronized
    override fun skip(sampleCount: Int) {
        if (isMuted) {
            return
        }

        var remainingSamples = sampleCount
        while (true) {
            val currentSampleData = getFirst()
            if (currentSampleData == null) {
                if (isStopping) {
                    unlink()
                    TIMED_CACHE.clear()
                }
                return
            }

            // Whole buffers are advanced past until the remaining count fits inside the current
            // one. Skipping 0 still advances past a buffer that is already fully read.
            if (currentSampleData.samples[0].size - sampleOffset > remainingSamples) {
                sampleOffset += remainingSamples
                return
            }

            remainingSamples -= (currentSampleData.samples[0].size - sampleOffset)
            advanceBuffer()
        }
    }

    /**
     * Gets the current playback time of the stream.
     */
    @Synchronized
    fun getPlaybackTime(): Double {
        if (capacityUsed < 1) {
            return -1.0
        }

        val sampleData = nodeCollection.getFirst() as MonoSterioData?
        return if (sampleData == null) {
            -1.0
        } else {
            // Timestamp minus buffer length in seconds; e.g. 1024 samples at 22050 Hz subtracts
            // about 0.046.
            sampleData.timestamp - (sampleData.samples[0].size.toFloat() / PcmPlayerManager.sampleRate)
        }
    }

    /**
     * Sets the volume for both left and right channels.
     *
     * @param volume Volume multiplier (256 by default)
     */
    fun setVolume(volume: Int) {
        leftVolume = volume
        rightVolume = volume
    }

    var volume: Int
        @JvmName("volumeValue") get() = leftVolume
        @JvmName("assignVolume") set(value) {
            setVolume(value)
        }

    override fun getNextStream(): PcmStream? {
        return null
    }

    override fun getFirstStream(): PcmStream? {
        return null
    }

    companion object {
        /**
         * Maximum number of audio buffers to queue before discarding old data
         */
        private const val MAX_BUFFERED_SAMPLES = 100

        @JvmField
        val TIMED_CACHE = MonoSterioAudioCache(MonoSterioCacheType.TIMED)
    }
}
