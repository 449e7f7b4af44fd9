package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.cache.node.IterableNodeMap
import com.allabex.game.runetek5.cache.node.impl.ObjectNode
import com.allabex.game.runetek5.config.midi.SoundBankCache
import com.allabex.game.runetek5.js5.Js5ResourceProvider
import com.allabex.game.runetek5.sound.player.PcmPlayerManager

/**
 * Plays a [MusicTrack] through the instrument patches: every note starts a voice that plays the
 * patch's sample for the key, pitched, scaled and panned by the channel's controllers. Voices are
 * mixed by an inner [PcmStreamMixer]; the events of the track are taken at their times between
 * the blocks mixed.
 */
class MidiPcmStream() : PcmStream() {

    /** Patches of the current song by patch id (bank shl 7 plus program, as in the track table). */
    @JvmField
    var musicPatches = IterableNodeMap<MusicPatch>(128)

    @JvmField
    val voiceMixer = PcmStreamMixer()

    @JvmField
    var musicTrack: MusicTrack? = null

    @JvmField
    var midiReader: MidiFileReader? = null

    @JvmField
    var looping = false

    private var musicVolumeValue = 256

    /** Scales the music volume in 1/256 units; 256 is unity. */
    private var volumeMultiplier = 256

    /** External per-channel volume, 0..255. */
    @JvmField
    val channelVolumes = IntArray(16) { 255 }

    private val programs = IntArray(16)
    private val banks = IntArray(16)
    private val controllerVolumes = IntArray(16)
    private val expressions = IntArray(16)
    private val pans = IntArray(16)
    private val pitchBends = IntArray(16)
    private val bendRanges = IntArray(16)
    private val sustains = BooleanArray(16)
    private val rpns = IntArray(16)

    /** One voice per channel and key. */
    private val voices = arrayOfNulls<Voice>(16 * 128)

    /** Output samples played since the start of the track. */
    private var playedSamples = 0L

    private var outputRate = 22050

    private class Voice(
        @JvmField val stream: AreaSoundStream,
        @JvmField val file: AbstractAudioFile,
        @JvmField val patch: MusicPatch,
        @JvmField val key: Int,
        @JvmField val velocity: Int,
        @JvmField val looped: Boolean,
    ) {
        @JvmField
        var sustained = false
    }

    /** A stream that keeps the settings and loaded patches of [other] but none of its song. */
    constructor(other: MidiPcmStream) : this() {
        musicPatches = other.musicPatches
        musicVolumeValue = other.musicVolumeValue
        volumeMultiplier = other.volumeMultiplier
        System.arraycopy(other.channelVolumes, 0, channelVolumes, 0, 16)
    }

    val musicVolume: Int
        get() = musicVolumeValue

    var volume: Int
        get() = musicVolumeValue
        set(value) {
            setMusicVolume(value)
        }

    /** Puts every channel back to its default controllers and stops all voices. */
    @Synchronized
    fun load() {
        stopAllVoices()
        for (channel in 0 until 16) {
            resetChannel(channel)
        }
        if (PcmPlayerManager.sampleRate > 0) {
            outputRate = PcmPlayerManager.sampleRate
        }
    }

    private fun resetChannel(channel: Int) {
        // The percussion channel plays bank 128, as in MusicTrack's patch table.
        banks[channel] = if (channel == 9) 128 else 0
        programs[channel] = banks[channel]
        controllerVolumes[channel] = 100
        expressions[channel] = 127
        pans[channel] = 64
        pitchBends[channel] = 8192
        bendRanges[channel] = 2
        sustains[channel] = false
        rpns[channel] = 0x3FFF
    }

    /**
     * Loads the patches the track plays and their samples. Returns false while any is still
     * missing, so it is called again until it reports true.
     */
    @Synchronized
    fun ready(track: MusicTrack, patchProvider: Js5ResourceProvider, cache: SoundBankCache): Boolean {
        track.buildPatchTable()
        var ready = true
        val budget = intArrayOf(DECODE_BUDGET)
        var entry: ObjectNode? = track.table!!.first()
        while (entry != null) {
            val patchId = entry.key.toInt()
            var patch = musicPatches[patchId.toLong()]
            if (patch == null) {
                patch = loadPatch(patchProvider, patchId)
                if (patch == null) {
                    ready = false
                    entry = track.table!!.next()
                    continue
                }
                musicPatches.put(patch, patchId.toLong())
            }
            if (patch.sampleOffsets.isNotEmpty() && !patch.ready(cache, entry.value as ByteArray, budget)) {
                ready = false
            }
            entry = track.table!!.next()
        }
        if (ready) {
            track.clear()
        }
        return ready
    }

    private fun loadPatch(provider: Js5ResourceProvider, patchId: Int): MusicPatch? {
        // As with the sound banks, ids are files of archive 0 when there is one archive, else
        // archives of one file each.
        val data = if (provider.getArchiveCount() == 1) {
            provider.getFile(0, patchId)
        } else {
            provider.getFile(patchId, 0)
        } ?: return null
        return MusicPatch(data)
    }

    /** Drops the loading tables of the patches once all their samples are in. */
    @Synchronized
    fun resetMusicPatches() {
        var patch = musicPatches.first()
        while (patch != null) {
            patch.reset()
            patch = musicPatches.next()
        }
    }

    /** Forgets every patch, so the next song loads its own. */
    @Synchronized
    fun unlinkMusicPatches() {
        musicPatches.clear()
    }

    @Synchronized
    fun setMusicVolume(volume: Int) {
        musicVolumeValue = volume
        updateVoiceVolumes(-1)
    }

    @Synchronized
    fun setVolumeMultiplier(multiplier: Int) {
        volumeMultiplier = multiplier
        updateVoiceVolumes(-1)
    }

    /** Sets one channel's volume, 0..255; channel -1 sets all of them. */
    @Synchronized
    fun setChannelVolume(channel: Int, volume: Int) {
        if (channel < 0) {
            channelVolumes.fill(volume)
        } else {
            channelVolumes[channel] = volume
        }
        updateVoiceVolumes(channel)
    }

    @Synchronized
    fun setMusicTrack(track: MusicTrack, loop: Boolean) {
        setMusicTrackAtPosition(track, loop, 0L)
    }

    /**
     * Starts [track]; a positive [startMicros] runs its events up to that time without sounding
     * notes, so the song starts part way through with the right controllers.
     */
    @Synchronized
    fun setMusicTrackAtPosition(track: MusicTrack, loop: Boolean, startMicros: Long) {
        stopAllVoices()
        for (channel in 0 until 16) {
            resetChannel(channel)
        }
        if (PcmPlayerManager.sampleRate > 0) {
            outputRate = PcmPlayerManager.sampleRate
        }
        musicTrack = track
        looping = loop
        val reader = MidiFileReader(track.midi!!)
        reader.reset()
        midiReader = reader
        playedSamples = 0L
        if (startMicros > 0L) {
            while (midiReader != null) {
                val next = nextEventMicros() ?: break
                if (next >= startMicros) {
                    break
                }
                processEvents(silent = true)
            }
            playedSamples = startMicros * outputRate / 1_000_000L
        }
    }

    /** Stops the song and every voice at once. */
    @Synchronized
    fun turnOffSound() {
        stopAllVoices()
        musicTrack = null
        midiReader = null
        playedSamples = 0L
    }

    @Synchronized
    fun isPlaying(): Boolean = midiReader != null

    @Synchronized
    fun dataLoaded(): Boolean = musicTrack != null

    override fun getFirstStream(): PcmStream? = voiceMixer.getFirstStream()

    override fun getNextStream(): PcmStream? = voiceMixer.getNextStream()

    override fun getActiveVoiceCount(): Int = 0

    @Synchronized
    override fun fill(buffer: IntArray, offset: Int, length: Int) {
        advance(buffer, offset, length)
    }

    @Synchronized
    override fun skip(length: Int) {
        advance(null, 0, length)
    }

    private fun advance(buffer: IntArray?, offset: Int, length: Int) {
        var position = offset
        val end = offset + length
        while (position < end) {
            var count = end - position
            val next = nextEventMicros()
            if (next == null && midiReader != null) {
                // Every track is done (or the file has none).
                songEnded()
                continue
            }
            if (next != null) {
                val due = (next * outputRate + 999_999L) / 1_000_000L - playedSamples
                if (due <= 0L) {
                    processEvents(silent = false)
                    continue
                }
                if (due < count) {
                    count = due.toInt()
                }
            }
            if (buffer != null) {
                voiceMixer.fill(buffer, position, count)
            } else {
                voiceMixer.skip(count)
            }
            position += count
            if (midiReader != null) {
                playedSamples += count
            }
        }
    }

    /** The time of the next event, or null when no song is playing. */
    private fun nextEventMicros(): Long? {
        val reader = midiReader ?: return null
        val track = reader.getPrioritizedTrack()
        if (track < 0) {
            return null
        }
        return reader.getTimeMicros(reader.trackLengths!![track])
    }

    /** Handles every event due at the earliest pending tick. */
    private fun processEvents(silent: Boolean) {
        val reader = midiReader ?: return
        val track = reader.getPrioritizedTrack()
        if (track < 0) {
            songEnded()
            return
        }
        val tick = reader.trackLengths!![track]
        while (true) {
            val current = reader.getPrioritizedTrack()
            if (current < 0 || reader.trackLengths!![current] != tick) {
                break
            }
            reader.getGotoTrack(current)
            val message = reader.readMessage(current)
            if (message == 1) {
                reader.setTrackDone()
                reader.markTracePosition(current)
                if (reader.isDone()) {
                    songEnded()
                    return
                }
                continue
            }
            if (message and 0x80 != 0) {
                handleMessage(message, silent)
            }
            reader.getTrackLength(current)
            reader.markTracePosition(current)
        }
    }

    private fun songEnded() {
        val reader = midiReader ?: return
        if (looping && reader.getTrackCount() > 0 && playedSamples > 0L) {
            reader.reset()
            playedSamples = 0L
        } else {
            releaseAllVoices()
            midiReader = null
        }
    }

    private fun handleMessage(message: Int, silent: Boolean) {
        val channel = message and 0xF
        val data1 = (message shr 8) and 0x7F
        val data2 = (message shr 16) and 0x7F
        when (message and 0xF0) {
            0x80 -> noteOff(channel, data1)
            0x90 -> if (data2 == 0) noteOff(channel, data1) else if (!silent) noteOn(channel, data1, data2)
            0xB0 -> controlChange(channel, data1, data2)
            0xC0 -> programs[channel] = banks[channel] + data1
            0xE0 -> {
                pitchBends[channel] = data1 or (data2 shl 7)
                updateVoicePitches(channel)
            }
        }
    }

    private fun controlChange(channel: Int, controller: Int, value: Int) {
        when (controller) {
            // Bank select sets bits 14..20 (MSB) and 7..13 (LSB), as in the track's patch table.
            0 -> banks[channel] = (value shl 14) + (banks[channel] and 0x1FC000.inv())
            32 -> banks[channel] = (banks[channel] and 0x3F80.inv()) + (value shl 7)
            7 -> {
                controllerVolumes[channel] = value
                updateVoiceVolumes(channel)
            }
            10 -> {
                pans[channel] = value
                updateVoiceVolumes(channel)
            }
            11 -> {
                expressions[channel] = value
                updateVoiceVolumes(channel)
            }
            64 -> {
                sustains[channel] = value >= 64
                if (!sustains[channel]) {
                    for (key in 0 until 128) {
                        val voice = voices[channel * 128 + key]
                        if (voice != null && voice.sustained) {
                            release(channel, key)
                        }
                    }
                }
            }
            100 -> rpns[channel] = (rpns[channel] and 0x3F80) or value
            101 -> rpns[channel] = (rpns[channel] and 0x7F) or (value shl 7)
            6 -> if (rpns[channel] == 0) {
                bendRanges[channel] = value
                updateVoicePitches(channel)
            }
            120, 123 -> for (key in 0 until 128) {
                release(channel, key)
            }
            121 -> {
                val bank = banks[channel]
                val program = programs[channel]
                resetChannel(channel)
                banks[channel] = bank
                programs[channel] = program
                updateVoiceVolumes(channel)
                updateVoicePitches(channel)
            }
        }
    }

    private fun noteOn(channel: Int, key: Int, velocity: Int) {
        release(channel, key)
        val patch = musicPatches[programs[channel].toLong()] ?: return
        val file = patch.audioFiles[key] ?: return
        val looped = patch.loopMode[key] >= 0
        val stream = file.getStream(pitchStep(channel, patch, key), voiceVolume(channel, patch, key, velocity), voicePan(channel, patch, key)) ?: return
        stream.setNumLoops(if (looped) -1 else 0)
        voices[channel * 128 + key] = Voice(stream, file, patch, key, velocity, looped)
        voiceMixer.addSubStream(stream)
    }

    private fun noteOff(channel: Int, key: Int) {
        val voice = voices[channel * 128 + key] ?: return
        if (sustains[channel]) {
            voice.sustained = true
            return
        }
        release(channel, key)
    }

    /** A looped voice fades out over its release; a one-shot plays on to its end. */
    private fun release(channel: Int, key: Int) {
        val voice = voices[channel * 128 + key] ?: return
        voices[channel * 128 + key] = null
        if (voice.looped) {
            voice.stream.fadeOutAndStop(releaseSamples(voice.patch, voice.key))
        }
    }

    private fun releaseSamples(patch: MusicPatch, key: Int): Int {
        val release = patch.musicPatchNodes2[key]?.volumeEnvelopeRelease ?: 0
        // The release byte is taken as hundredths of a second, at least 10 ms.
        val millis = if (release > 0) release * 10 else 10
        return (outputRate.toLong() * millis / 1000L).toInt().coerceAtLeast(1)
    }

    private fun releaseAllVoices() {
        for (index in voices.indices) {
            release(index shr 7, index and 0x7F)
        }
    }

    private fun stopAllVoices() {
        voices.fill(null)
        var stream = voiceMixer.getFirstStream()
        while (stream != null) {
            val next = voiceMixer.getNextStream()
            stream.unlink()
            stream = next
        }
    }

    /**
     * Step in 1/256 samples: the key's distance from the sample's root pitch (pitchOffset, in
     * 1/256 semitones) plus the channel's pitch bend.
     */
    private fun pitchStep(channel: Int, patch: MusicPatch, key: Int): Int {
        val bend = (pitchBends[channel] - 8192) * bendRanges[channel] * 256 / 8192
        val pitch = (key shl 8) - (patch.pitchOffset[key].toInt() and 0x7FFF) + bend
        return (256.0 * Math.pow(2.0, pitch / 3072.0)).toInt()
    }

    /** Volume on the stream scale, 16384 being unity. */
    private fun voiceVolume(channel: Int, patch: MusicPatch, key: Int, velocity: Int): Int {
        var gain = velocity / 127.0
        gain *= (patch.volumeOffset[key].toInt() and 0xFF) / 128.0
        gain *= patch.baseVelocity / 256.0
        gain *= controllerVolumes[channel] / 127.0
        gain *= expressions[channel] / 127.0
        gain *= channelVolumes[channel] / 255.0
        gain *= musicVolumeValue / 256.0
        gain *= volumeMultiplier / 256.0
        return (gain * 16384.0).toInt().coerceIn(0, 65536)
    }

    private fun voicePan(channel: Int, patch: MusicPatch, key: Int): Int {
        val pan = (patch.panOffset[key].toInt() and 0xFF) + pans[channel] - 64
        return (pan * 128).coerceIn(0, 16384)
    }

    private fun updateVoiceVolumes(channel: Int) {
        for (index in voices.indices) {
            val voice = voices[index] ?: continue
            val voiceChannel = index shr 7
            if (channel < 0 || voiceChannel == channel) {
                voice.stream.setVolumeAndPan(
                    voiceVolume(voiceChannel, voice.patch, voice.key, voice.velocity),
                    voicePan(voiceChannel, voice.patch, voice.key),
                )
            }
        }
    }

    private fun updateVoicePitches(channel: Int) {
        for (key in 0 until 128) {
            val voice = voices[channel * 128 + key] ?: continue
            val step = pitchStep(channel, voice.patch, key)
            val scaled = (voice.file as? AudioBuffer)?.scaleStep(step) ?: step
            voice.stream.sampleRate = if (voice.stream.sampleRate < 0) -scaled else scaled
        }
    }

    companion object {
        /** Samples a call of ready may decode before it yields. */
        const val DECODE_BUDGET = 1 shl 18

        @JvmStatic
        fun getStream(stream: MidiPcmStream?): MidiPcmStream {
            val created = if (stream != null) MidiPcmStream(stream) else MidiPcmStream()
            created.load()
            return created
        }
    }
}
