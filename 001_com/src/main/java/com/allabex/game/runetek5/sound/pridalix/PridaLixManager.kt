package com.allabex.game.runetek5.sound.pridalix

import com.jcraft.jogg.Page
import com.jcraft.jogg.SyncState
import pridalix.ogg.OggPacket
import pridalix.ogg.OggStreamState

/**
 * Reads an Ogg file through [decode] and hands the packets of each logical stream to a decoder
 * picked from the stream's first packet: Vorbis audio, Theora video, Kate subtitles, or a decoder
 * that drops the packets of any other kind. The Ogg layer and Vorbis are served by JOrbis, Theora
 * by FFmpeg (bytedeco).
 */
abstract class PridaLixManager(@JvmField val bufferSize: Int = 4096) {

    private val syncState = SyncState().also { it.init() }

    private val page = Page()

    private val packet = OggPacket()

    /** The decoders by stream serial number, in the order the streams began. */
    @JvmField
    val decoders = LinkedHashMap<Int, OggStreamDecoder>()

    /** Subtitles are taken from the Kate stream in this language. */
    @JvmField
    var language: String? = null

    /** Set once [decode] has reported the end of the data. */
    @JvmField
    var endOfData = false

    @JvmField
    var stopped = false

    /** Fills [bytes] with the next bytes of the file; returns the count, or -1 at the end. */
    abstract fun decode(bytes: ByteArray): Int

    /** Reads what data is available and files its pages with their streams. */
    fun readNextPages() {
        if (endOfData || stopped) {
            return
        }
        val offset = syncState.buffer(bufferSize)
        val chunk = ByteArray(bufferSize)
        val read = decode(chunk)
        if (read < 0) {
            endOfData = true
            return
        }
        if (read > 0) {
            System.arraycopy(chunk, 0, syncState.data, offset, read)
            syncState.wrote(read)
        }
        while (syncState.pageout(page) == 1) {
            val serial = page.serialno()
            var decoder = decoders[serial]
            if (decoder == null) {
                if (page.bos() == 0) {
                    continue
                }
                val state = OggStreamState(serial)
                state.pageIn(page)
                decoder = newDecoder(state)
                decoders[serial] = decoder
            } else {
                decoder.streamState.pageIn(page)
            }
        }
    }

    /** Picks the decoder from the stream's first packet, which stays in the stream state. */
    private fun newDecoder(state: OggStreamState): OggStreamDecoder {
        val probe = OggStreamState(state.serialNumber)
        probe.pageIn(page)
        val first = OggPacket()
        if (probe.packetOut(first) == 1) {
            val data = first.getData()
            if (data.size >= 7 && data[0].toInt() == 1 && String(data, 1, 6, Charsets.ISO_8859_1) == "vorbis") {
                return OggVorbisDecoder(state)
            }
            if (data.size >= 8 && data[0].toInt() and 0xFF == 0x80 && String(data, 1, 4, Charsets.ISO_8859_1) == "kate") {
                return OggKateDecoder(state)
            }
            if (data.size >= 7 && data[0].toInt() and 0xFF == 0x80 && String(data, 1, 6, Charsets.ISO_8859_1) == "theora") {
                return OggTheoraDecoder(state)
            }
        }
        return NullOggStreamDecoder(state)
    }

    /** Decodes every packet the streams have complete; video frames wait for their time. */
    fun tick() {
        if (stopped) {
            return
        }
        if (startNanos == 0L) {
            startNanos = System.nanoTime()
        }
        val theora = getTheoraDecoder()
        theora?.playbackTime = playbackTime
        for (decoder in decoders.values) {
            while (decoder.streamState.packetOut(packet) == 1) {
                decoder.processPacket(packet)
            }
        }
        theora?.pump()
    }

    /** When the first tick ran; the clock of a file without audio. */
    private var startNanos = 0L

    fun getTheoraDecoder(): OggTheoraDecoder? {
        for (decoder in decoders.values) {
            if (decoder is OggTheoraDecoder && !decoder.failed) {
                return decoder
            }
        }
        return null
    }

    fun processStreams() {
        readNextPages()
        tick()
    }

    fun getVorbisDecoder(): OggVorbisDecoder? {
        for (decoder in decoders.values) {
            if (decoder is OggVorbisDecoder) {
                return decoder
            }
        }
        return null
    }

    val vorbisDecoder: OggVorbisDecoder?
        @JvmName("vorbisDecoderValue") get() = getVorbisDecoder()

    /** The Kate stream in [language], else the first one. */
    val kateDecoder: OggKateDecoder?
        get() {
            var first: OggKateDecoder? = null
            for (decoder in decoders.values) {
                if (decoder is OggKateDecoder) {
                    if (first == null) {
                        first = decoder
                    }
                    if (language != null && language == decoder.getLanguageAbbreviation()) {
                        return decoder
                    }
                }
            }
            return first
        }

    /**
     * Seconds of the audio played so far, or of the audio decoded when nothing is queued; a file
     * without audio runs on the wall clock from its first tick.
     */
    val playbackTime: Double
        get() {
            val vorbis = getVorbisDecoder()
                ?: return if (startNanos == 0L) 0.0 else (System.nanoTime() - startNanos) / 1e9
            val stream = vorbis.getPcmStream() ?: return 0.0
            val time = stream.getPlaybackTime()
            if (time >= 0.0) {
                return time
            }
            return if (vorbis.sampleRate > 0) vorbis.decodedSamples.toDouble() / vorbis.sampleRate else 0.0
        }

    /** All data read and decoded, and the audio played out. */
    val isPlaybackComplete: Boolean
        get() {
            if (stopped) {
                return true
            }
            if (!endOfData) {
                return false
            }
            if (getTheoraDecoder()?.hasPendingFrames() == true) {
                return false
            }
            val stream = getVorbisDecoder()?.getPcmStream() ?: return true
            return stream.getBufferedCount() == 0
        }

    fun stop() {
        stopped = true
        getVorbisDecoder()?.getPcmStream()?.stop()
        for (decoder in decoders.values) {
            decoder.reset()
        }
        syncState.clear()
    }

    companion object {
        /** The Ogg side is pure Java (JOrbis), so it is always available. */
        @JvmField
        var pridalixLoaded = true
    }
}
