package com.allabex.game.runetek5.sound.pridalix

/**
 * Reads the events of a standard MIDI file track by track. Each track keeps its read position
 * and the tick of its next event; [getPrioritizedTrack] names the track whose event comes first,
 * so events of all tracks are taken in time order.
 *
 * [readMessage] packs a channel message as status | data1 shl 8 | data2 shl 16; it returns 1 for
 * the end of a track, 2 for a tempo change and 0 for any other meta or system event.
 */
class MidiFileReader(data: ByteArray) {
    @JvmField
    val data: ByteArray = data

    /** Read position in [data]; -1 once the current track is done. */
    @JvmField
    var position = 0

    @JvmField
    var division = 0

    @JvmField
    var trackStarts: IntArray

    @JvmField
    var trackPositions: IntArray

    /** The tick of each track's next event. */
    @JvmField
    var trackLengths: IntArray? = null

    @JvmField
    var runningStatus: IntArray

    /** Microseconds per quarter note; 500000 (120 bpm) until a tempo event. */
    @JvmField
    var tempo = 500000

    private var tempoBaseTick = 0

    private var tempoBaseMicros = 0L

    init {
        // "MThd", length 6, format, track count, division
        position = 10
        val trackCount = readUShort()
        division = readUShort()
        trackStarts = IntArray(trackCount)
        var found = 0
        // Chunks other than "MTrk" are skipped.
        while (found < trackCount && position + 8 <= data.size) {
            val chunkType = readInt()
            val chunkLength = readInt()
            if (chunkType == MTRK) {
                trackStarts[found++] = position
            }
            position += chunkLength
        }
        if (found < trackCount) {
            trackStarts = trackStarts.copyOf(found)
        }
        // Positions start as a copy, so reset can rewind every track to trackStarts.
        trackPositions = trackStarts.copyOf()
        trackLengths = IntArray(trackStarts.size)
        runningStatus = IntArray(trackStarts.size)
    }

    fun getTrackCount(): Int = trackPositions.size

    fun getGotoTrack(track: Int) {
        position = trackPositions[track]
    }

    fun markTracePosition(track: Int) {
        trackPositions[track] = position
    }

    /** Reads the delta time before the next event and adds it to the track's tick. */
    fun getTrackLength(track: Int) {
        trackLengths!![track] += readVarInt()
    }

    fun setTrackDone() {
        // A finished track is marked by storing this -1 through markTracePosition. isDone and
        // getPrioritizedTrack skip negative positions.
        position = -1
    }

    fun isDone(): Boolean {
        for (trackPosition in trackPositions) {
            if (trackPosition >= 0) {
                return false
            }
        }
        return true
    }

    /** The unfinished track with the earliest next event, or -1 when all are done. */
    fun getPrioritizedTrack(): Int {
        var best = -1
        var bestTick = Int.MAX_VALUE
        for (track in trackPositions.indices) {
            // The strict < keeps the lowest track number on a tie, so events at one tick go in
            // track order.
            if (trackPositions[track] >= 0 && trackLengths!![track] < bestTick) {
                best = track
                bestTick = trackLengths!![track]
            }
        }
        return best
    }

    fun readMessage(track: Int): Int {
        // Running off the end of the data counts as the end of the track.
        if (position >= data.size) {
            return 1
        }
        var status = data[position].toInt() and 0xFF
        if (status >= 0x80) {
            position++
            // System messages do not take part in running status.
            if (status < 0xF0) {
                runningStatus[track] = status
            }
        } else {
            // A data byte under running status is not consumed here, so it is read below as data1.
            status = runningStatus[track]
        }

        if (status == 0xFF) {
            val type = readUByte()
            val length = readVarInt()
            val end = position + length
            if (type == 0x2F) {
                position = end
                return 1
            }
            if (type == 0x51 && length >= 3) {
                // 24-bit big-endian microseconds per quarter note.
                val newTempo = (readUByte() shl 16) or (readUByte() shl 8) or readUByte()
                val tick = trackLengths!![track]
                // The time of the change is fixed under the old tempo first, so later ticks are
                // measured from it under the new one.
                tempoBaseMicros = getTimeMicros(tick)
                tempoBaseTick = tick
                tempo = newTempo
                position = end
                return 2
            }
            // Skips the rest of any meta event, including extra tempo bytes beyond three.
            position = end
            return 0
        }
        if (status == 0xF0 || status == 0xF7) {
            val length = readVarInt()
            position += length
            return 0
        }
        if (status < 0x80) {
            // A data byte with no running status: skip it.
            position++
            return 0
        }

        var message = status
        // (status shr 4) - 8 maps 0x80..0xF0 to 0..7. The other system statuses take index 7 and
        // read no data bytes.
        val dataBytes = DATA_BYTES[(status shr 4) - 8]
        if (dataBytes >= 1) {
            message = message or (readUByte() shl 8)
        }
        if (dataBytes >= 2) {
            message = message or (readUByte() shl 16)
        }
        return message
    }

    /** The time of a tick in microseconds under the tempo changes read so far. */
    fun getTimeMicros(tick: Int): Long {
        if (division <= 0 || division and 0x8000 != 0) {
            // SMPTE divisions are not used by the tracks; treat them as 1 ms per tick.
            return tick.toLong() * 1000L
        }
        // Example: division 480 and tempo 500000, with the base at tick 0. Tick 960 is then 960 *
        // 500000 / 480 = 1,000,000 µs, one second.
        return tempoBaseMicros + (tick - tempoBaseTick).toLong() * tempo / division
    }

    /** Rewinds every track to its first event. */
    fun reset() {
        tempo = 500000
        tempoBaseTick = 0
        tempoBaseMicros = 0L
        for (track in trackStarts.indices) {
            trackLengths!![track] = 0
            runningStatus[track] = 0
            trackPositions[track] = trackStarts[track]
            // Reads each track's first delta time, so trackLengths holds the tick of its first
            // event.
            getGotoTrack(track)
            getTrackLength(track)
            markTracePosition(track)
        }
    }

    private fun readUByte(): Int = data[position++].toInt() and 0xFF

    private fun readUShort(): Int = (readUByte() shl 8) or readUByte()

    private fun readInt(): Int = (readUByte() shl 24) or (readUByte() shl 16) or (readUByte() shl 8) or readUByte()

    private fun readVarInt(): Int {
        var value = 0
        while (true) {
            val b = readUByte()
            // Seven bits per byte, high bit set while more bytes follow. For example, 0x81 0x00 is
            // 128.
            value = (value shl 7) or (b and 0x7F)
            if (b and 0x80 == 0) {
                return value
            }
        }
    }

    companion object {
        /** 'M' 'T' 'r' 'k' */
        const val MTRK = 0x4D54726B

        /** Data bytes of channel messages 0x80..0xE0. */
        private val DATA_BYTES = intArrayOf(2, 2, 2, 2, 1, 1, 2, 0)
    }
}
