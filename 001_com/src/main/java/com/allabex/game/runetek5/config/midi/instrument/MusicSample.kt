package com.allabex.game.runetek5.config.midi.instrument

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.sound.pridalix.AudioBuffer
import com.jcraft.jogg.Page
import com.jcraft.jogg.StreamState
import com.jcraft.jogg.SyncState
import com.jcraft.jorbis.Block
import com.jcraft.jorbis.Comment
import com.jcraft.jorbis.DspState
import com.jcraft.jorbis.Info

/**
 * A recorded sample of the instrument (vorbis) archive: the file is an Ogg Vorbis stream, decoded
 * through JOrbis a packet at a time into mono float samples (channels are averaged). The headers are
 * read when the sample is made, so [sampleRate] is known at once; the audio is decoded on demand,
 * either up to a length ([getAudiobufferLength]) or completely ([getAudioBuffer], which shares a
 * per-tick decode budget with every other sample so a long sample spreads its decoding over ticks).
 *
 * The file layout (a plain Ogg Vorbis stream, no loop points) is written from the callers and must
 * be checked against the instrument archive.
 */
class MusicSample(data: ByteArray) : Node<Any?>() {
    private val sync = SyncState()
    private val streamState = StreamState()
    private val page = Page()
    private val packet = com.jcraft.jogg.Packet()
    private val info = Info()
    private val comment = Comment()
    private val dspState = DspState()
    private var block: Block? = null
    private var streamStarted = false
    private var endOfData = false
    private val pcmOut = arrayOfNulls<Array<FloatArray>>(1)
    private var pcmIndex = IntArray(0)

    /** The rate the sample was recorded at; 0 when the headers could not be read. */
    @JvmField
    var sampleRate: Int = 0

    /** The decoded samples; only the first [sampleLength] are valid. */
    @JvmField
    var samples: FloatArray? = FloatArray(4096)

    @JvmField
    var sampleLength: Int = 0

    private var audioBuffer: AudioBuffer? = null

    init {
        sync.init()
        info.init()
        comment.init()
        // sync.buffer returns the offset in sync.data where free room starts, so the copy goes
        // there and not to index 0. The whole file is handed over at once, so every page is
        // available to pageout from the start.
        val index = sync.buffer(data.size)
        System.arraycopy(data, 0, sync.data, index, data.size)
        sync.wrote(data.size)
        var headers = 0
        // A Vorbis stream opens with three header packets (identification, comment, setup). A
        // negative result from synthesis_headerin means the packet is not a valid header, and
        // reading stops.
        while (headers < 3) {
            if (!nextPacket()) {
                break
            }
            if (info.synthesis_headerin(comment, packet) < 0) {
                break
            }
            headers++
        }
        // The decoder can only be set up with all three headers. Otherwise block stays null and
        // endOfData is set, so no audio is ever decoded and sampleRate stays 0.
        if (headers == 3) {
            dspState.synthesis_init(info)
            block = Block(dspState)
            pcmIndex = IntArray(info.channels)
            sampleRate = info.rate
        } else {
            endOfData = true
        }
    }

    /** Pulls the next Vorbis packet out of the Ogg pages; false when the data is used up. */
    private fun nextPacket(): Boolean {
        while (true) {
            // The stream state can only be made from a page, because it needs that page's serial
            // number. Until the first page is read, no packets can be taken out.
            if (streamStarted && streamState.packetout(packet) == 1) {
                return true
            }
            if (sync.pageout(page) != 1) {
                return false
            }
            // Only the first page's serial number starts the stream.
            if (!streamStarted) {
                streamState.init(page.serialno())
                streamStarted = true
            }
            streamState.pagein(page)
        }
    }

    /** Whether any audio remains to be decoded. */
    fun hasMoreSamples(): Boolean = !endOfData

    /**
     * Decodes packets until at least [length] samples are held or the sample ends; returns the
     * number of samples held.
     */
    fun getAudiobufferLength(length: Int): Int {
        val block = block ?: return sampleLength
        // Whole packets are decoded, so sampleLength can end up past length.
        while (!endOfData && sampleLength < length) {
            if (!nextPacket()) {
                endOfData = true
                break
            }
            // A packet that synthesis does not accept (non-zero result) adds no audio. Any PCM
            // already pending is still drained below.
            if (block.synthesis(packet) == 0) {
                dspState.synthesis_blockin(block)
            }
            // synthesis_read marks count samples as consumed. Without it, synthesis_pcmout would
            // hand back the same samples again and this loop would not end.
            while (true) {
                val count = dspState.synthesis_pcmout(pcmOut, pcmIndex)
                if (count <= 0) {
                    break
                }
                append(pcmOut[0]!!, count)
                dspState.synthesis_read(count)
            }
        }
        return sampleLength
    }

    private fun append(pcm: Array<FloatArray>, count: Int) {
        var target = samples!!
        // Growth doubles the array or takes the exact need, whichever is larger: 4096 held, 5000
        // more needed gives max(8192, 9096) = 9096.
        if (sampleLength + count > target.size) {
            target = target.copyOf(maxOf(target.size * 2, sampleLength + count))
            samples = target
        }
        val channels = info.channels
        for (i in 0 until count) {
            var sum = 0.0f
            for (channel in 0 until channels) {
                sum += pcm[channel][pcmIndex[channel] + i]
            }
            // Channels are averaged: a stereo pair of 0.5 and -0.5 gives 0.
            target[sampleLength + i] = sum / channels
        }
        sampleLength += count
    }

    /**
     * The whole sample as a buffer, or null while it is still being decoded (each call decodes up
     * to what is left of this tick's budget) or when it holds no audio.
     */
    fun getAudioBuffer(): AudioBuffer? {
        // Once built, the buffer is returned on every later call and nothing more is decoded.
        audioBuffer?.let { return it }
        if (hasMoreSamples()) {
            // The budget is shared by every sample. It can go below zero, because a packet can
            // overshoot what was asked for.
            if (decodeBudget <= 0) {
                return null
            }
            val before = sampleLength
            // Asks for the budget's worth of new samples: 10000 held with a budget of 65536 asks
            // for at least 75536.
            getAudiobufferLength(sampleLength + decodeBudget)
            decodeBudget -= sampleLength - before
            if (hasMoreSamples()) {
                return null
            }
        }
        if (sampleRate <= 0 || sampleLength == 0) {
            return null
        }
        // Trims the array to exactly sampleLength, and [samples] is replaced by the trimmed array.
        samples = samples!!.copyOf(sampleLength)
        val buffer = AudioBuffer(sampleRate, samples!!, 0, sampleLength, false)
        audioBuffer = buffer
        return buffer
    }

    companion object {
        /** Samples that may still be decoded by [getAudioBuffer] during the current tick. */
        private const val DECODE_BUDGET_PER_TICK = 65536

        /**
         * One budget for the whole process, not one per sample.
         */
        @JvmStatic
        private var decodeBudget = DECODE_BUDGET_PER_TICK

        /** Called once a tick by the sound update: restores the decode budget. */
        @JvmStatic
        fun processAndTrimSamples() {
            decodeBudget = DECODE_BUDGET_PER_TICK
        }

        /** The sample with [id]: a file of archive 0 when there is one archive, else a one-file archive. */
        @JvmStatic
        fun list(provider: Js5ResourceProvider, id: Int): MusicSample? {
            // With a single archive, [id] is a file number in archive 0. Otherwise [id] is an
            // archive, which must hold exactly one file, or an exception is thrown.
            if (provider.getArchiveCount() == 1) {
                return list(provider, 0, id)
            }
            if (provider.getArchiveFileCount(id) != 1) {
                throw RuntimeException()
            }
            return list(provider, id, 0)
        }

        /** The sample in [archive]/[file], or null while the file is not loaded. */
        @JvmStatic
        fun list(provider: Js5ResourceProvider, archive: Int, file: Int): MusicSample? {
            // A null here is not a failure: the caller is expected to ask again later.
            val data = provider.getFile(archive, file) ?: return null
            return MusicSample(data)
        }
    }
}
