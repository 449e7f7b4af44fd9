package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.sound.Resampler
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.jcraft.jorbis.Block
import com.jcraft.jorbis.Comment
import com.jcraft.jorbis.DspState
import com.jcraft.jorbis.Info
import pridalix.ogg.OggPacket
import pridalix.ogg.OggStreamState

/**
 * Decodes the Vorbis stream of an Ogg file (through JOrbis) into a [VorbisPcmStream]: the three
 * header packets set the decoder up, every later packet becomes a block of PCM at the output rate.
 */
class OggVorbisDecoder(oggStreamState: OggStreamState) : OggStreamDecoder(oggStreamState) {
    private val info = Info().also { it.init() }
    private val comment = Comment().also { it.init() }
    private val dspState = DspState()
    private var block: Block? = null
    private var resampler: Resampler? = null
    private val pcmOut = arrayOfNulls<Array<FloatArray>>(1)
    private var pcmIndex = IntArray(0)
    private var tails: Array<ShortArray>? = null

    /** Samples decoded so far, at the stream's own rate. */
    @JvmField
    var decodedSamples = 0L

    private var stream: VorbisPcmStream? = null

    /** The stream the PCM goes to; null until the headers are read. */
    fun getPcmStream(): VorbisPcmStream? = stream

    val pcmStream: VorbisPcmStream?
        @JvmName("pcmStreamValue") get() = stream

    val sampleRate: Int
        get() = info.rate

    override fun decode(packet: OggPacket) {
        // The first three packets are the Vorbis headers and must reach synthesis_headerin in
        // order; a header it rejects ends decoding with an exception.
        if (packetCount < 3) {
            if (info.synthesis_headerin(comment, packet.packet) < 0) {
                throw IllegalStateException("bad vorbis header")
            }
            // The third header completes the setup, so the DSP state, block and output stream are
            // only built here.
            if (packetCount == 2) {
                dspState.synthesis_init(info)
                block = Block(dspState)
                pcmIndex = IntArray(info.channels)
                val outputRate = PcmPlayerManager.sampleRate
                // A resampler is made only when the output rate is known (above 0) and differs
                // from the stream's rate; otherwise samples pass through at the stream rate.
                resampler = if (outputRate > 0 && outputRate != info.rate) Resampler(info.rate, outputRate) else null
                stream = VorbisPcmStream(info.channels)
            }
            return
        }
        // Audio packets that arrive before the headers are complete are dropped.
        val block = block ?: return
        if (block.synthesis(packet.packet) == 0) {
            dspState.synthesis_blockin(block)
        }
        // synthesis_read marks the returned samples as used, so this loop drains every sample the
        // block made before the next packet.
        while (true) {
            val count = dspState.synthesis_pcmout(pcmOut, pcmIndex)
            if (count <= 0) {
                break
            }
            enqueue(pcmOut[0]!!, count)
            dspState.synthesis_read(count)
        }
    }

    private fun enqueue(pcm: Array<FloatArray>, count: Int) {
        val target = stream ?: return
        // Counted at the stream's own rate, before any resampling, so the timestamps below divide
        // by info.rate.
        decodedSamples += count
        val channels = Array(info.channels) { channel ->
            val offset = pcmIndex[channel]
            ShortArray(count) { i ->
                val value = (pcm[channel][offset + i] * 32767.0f).toInt()
                value.coerceIn(-32768, 32767).toShort()
            }
        }
        val converted = resampler?.let { r -> Array(channels.size) { overlap(it, r.resample(channels[it])) } } ?: channels
        val length = converted[0].size
        // A block no longer than the tail resamples to nothing kept, because all of it becomes the
        // next block's tail; nothing is queued then.
        if (length == 0) {
            return
        }
        // The timestamp is the stream time at the end of the block, in seconds.
        var data = target.allocateSampleData(length, decodedSamples.toDouble() / info.rate)
        // Cache keys of different shapes can meet, so a reused block must match in shape.
        if (data.samples.size != converted.size || data.samples[0].size != length) {
            data = MonoSterioData(Array(converted.size) { ShortArray(length) }, decodedSamples.toDouble() / info.rate)
        }
        for (channel in converted.indices) {
            System.arraycopy(converted[channel], 0, data.samples[channel], 0, length)
        }
        target.enqueueSampleData(data)
    }

    /**
     * The resampler ends each block with [TAIL] samples of filter ringing that belong over the start
     * of the next block: they are added there instead of being played as extra samples.
     */
    private fun overlap(channel: Int, block: ShortArray): ShortArray {
        val tail = tails ?: Array(info.channels) { ShortArray(TAIL) }.also { tails = it }
        // The previous block's ringing is added over the start of this one, clamped like the
        // 16-bit conversion.
        for (i in 0 until minOf(TAIL, block.size)) {
            block[i] = (block[i] + tail[channel][i]).coerceIn(-32768, 32767).toShort()
        }
        // With 100 resampled samples, the first 14 take the old tail, the last 14 become the new
        // tail and 86 are returned.
        val keep = maxOf(0, block.size - TAIL)
        // Cleared first so a block shorter than TAIL leaves zeros, not stale samples, in the rest
        // of the tail.
        tail[channel].fill(0)
        block.copyInto(tail[channel], 0, keep, block.size)
        return block.copyOf(keep)
    }

    override fun reset() {
        decodedSamples = 0L
        // Dropping the tails keeps ringing from the old position out of the next start; they are
        // rebuilt zeroed on first use.
        tails = null
    }

    private companion object {
        /** Samples the resampler's filter adds past the end of what it is given. */
        const val TAIL = 14
    }
}
