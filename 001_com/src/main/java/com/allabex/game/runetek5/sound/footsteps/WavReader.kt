package com.allabex.game.runetek5.sound.footsteps

/**
 * Decodes the footstep wavs.
 *
 * Files are read as 16-bit PCM and mixed down to mono: every channel of a frame is averaged.
 * Any other bit depth or format is rejected outright.
 */
object WavReader {

    /** Decoded audio. [samples] are signed 16-bit PCM at [sampleRate], mono. */
    class Pcm(@JvmField val sampleRate: Int, @JvmField val samples: ShortArray) {
        val seconds: Double get() = samples.size.toDouble() / sampleRate
    }

    private const val PCM_FORMAT = 1
    private const val EXTENSIBLE_FORMAT = 0xFFFE

    /** Decodes [bytes], or null when it is not a 16-bit PCM RIFF file with audio in it. */
    fun read(bytes: ByteArray): Pcm? {
        // 12 bytes cover the RIFF header: "RIFF", a size, then "WAVE".
        if (bytes.size < 12 || tag(bytes, 0) != "RIFF" || tag(bytes, 8) != "WAVE") return null

        var channels = 0
        var sampleRate = 0
        var formatTag = 0
        var bitsPerSample = 0
        var dataOffset = -1
        var dataSize = 0

        var pos = 12
        // Chunks are walked until both fmt and data are found; unknown chunks such as LIST are
        // skipped.
        while (pos + 8 <= bytes.size) {
            val id = tag(bytes, pos)
            val size = int32(bytes, pos + 4)
            val body = pos + 8
            // A size with the top bit set reads as negative from [int32] and is rejected.
            if (size < 0) return null
            when (id) {
                "fmt " -> {
                    // Only the first 16 bytes of fmt are read, so longer extensible headers are
                    // accepted as they are.
                    if (size < 16 || body + 16 > bytes.size) return null
                    formatTag = int16(bytes, body)
                    channels = int16(bytes, body + 2)
                    sampleRate = int32(bytes, body + 4)
                    bitsPerSample = int16(bytes, body + 14)
                }
                "data" -> {
                    // Summed as a long so body + size cannot overflow Int.
                    if (body.toLong() + size > bytes.size) return null
                    dataOffset = body
                    dataSize = size
                }
            }
            // Stops once both are found; a data chunk placed before fmt is still found on a later
            // pass.
            if (dataOffset >= 0 && channels > 0) break
            // Computed as a long so a huge chunk size cannot wrap around.
            val next = body.toLong() + size + (size and 1)
            // A truncated trailing chunk ends the walk instead of failing the file.
            if (next > bytes.size) break
            pos = next.toInt()
        }
        if (dataOffset < 0 || channels <= 0 || sampleRate <= 0) return null
        // Extensible files are accepted on the bit depth alone; their subformat is not checked.
        if (bitsPerSample != 16 || (formatTag != PCM_FORMAT && formatTag != EXTENSIBLE_FORMAT)) return null

        val frameBytes = 2 * channels
        // A trailing partial frame is dropped, e.g. 10 bytes of stereo gives 2 frames.
        val frames = dataSize / frameBytes
        if (frames <= 0) return null

        val mono = ShortArray(frames)
        for (frame in 0 until frames) {
            var sum = 0
            for (channel in 0 until channels) {
                // toShort() restores the sign of the little-endian 16-bit sample before summing.
                sum += int16(bytes, dataOffset + frame * frameBytes + channel * 2).toShort().toInt()
            }
            // Integer division truncates toward zero; stereo 3 and 4 gives 3.
            mono[frame] = (sum / channels).toShort()
        }
        return Pcm(sampleRate, mono)
    }

    private fun tag(bytes: ByteArray, offset: Int) =
        if (offset + 4 > bytes.size) "" else String(bytes, offset, 4, Charsets.US_ASCII)

    private fun int16(bytes: ByteArray, offset: Int) =
        (bytes[offset].toInt() and 0xFF) or ((bytes[offset + 1].toInt() and 0xFF) shl 8)

    private fun int32(bytes: ByteArray, offset: Int) =
        (bytes[offset].toInt() and 0xFF) or
            ((bytes[offset + 1].toInt() and 0xFF) shl 8) or
            ((bytes[offset + 2].toInt() and 0xFF) shl 16) or
            ((bytes[offset + 3].toInt() and 0xFF) shl 24)
}
