/*
 * Sends blocks of PCM samples to a Java Sound SourceDataLine. initialize must run first, since it
 * builds the audio format and byte buffer that play uses. play opens and starts a line sized to a
 * frame count. writeToBuffer converts one block of samples and writes it to that line. dataLeft,
 * open and close all use the line, so they need a successful play before them.
 */
package com.allabex.game.runetek5.sound.player

import com.allabex.game.runetek5.utils.MathUtils
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.DataLine
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.SourceDataLine
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Processes sound output to Java.
 *
 * @see AbstractMonoSterioPlayerRunnable
 */
class MonoSterioPlayer : PcmPlayer() {

    /**
     * The audio format for playing sounds.
     */
    @JvmField var audioFormat: AudioFormat? = null

    /**
     * The bytes of data for this player to play.
     */
    @JvmField var buffer: ByteArray? = null

    /**
     * If a SoundMAX mixer is installed.
     */
    @JvmField var hasSoundmax: Boolean = false

    /**
     * The dataline used for playing sound output from threads.
     * @see SourceDataLine
     */
    @JvmField var sourceDataLine: SourceDataLine? = null

    /**
     * The buffer length for this source data line.
     */
    @JvmField var bufferLength: Int = 0

    override fun initialize() {
        AudioSystem.getMixerInfo()?.forEach {
            if (it?.name?.lowercase()?.contains("soundmax") == true) {
                hasSoundmax = true
            }
        }
        // The format is signed 16-bit little-endian, which matches the low-byte-first order that
        // writeToBuffer writes.
        this.audioFormat = AudioFormat(PcmPlayerManager.sampleRate.toFloat(), 16, if (PcmPlayerManager.stereo) 2 else 1, true, false)
        // The buffer holds 256 frames at 2 bytes per sample, so it is 1024 bytes in stereo and 512
        // in mono.
        this.buffer = ByteArray(256 shl if (PcmPlayerManager.stereo) 2 else 1)
    }

    override fun play(bufferLength: Int) {
        try {
            // The line size is in bytes, so 2048 frames asks for 8192 bytes in stereo.
            val dataline = DataLine.Info(SourceDataLine::class.java, audioFormat, bufferLength shl if (PcmPlayerManager.stereo) 2 else 1)
            sourceDataLine = AudioSystem.getLine(dataline) as SourceDataLine
            sourceDataLine!!.open()
            sourceDataLine!!.start()
            this.bufferLength = bufferLength
        } catch (lineUnavailableException: LineUnavailableException) {
            // A failed power-of-two length is thrown to the caller. Any other length is retried
            // with the MathUtils.nextPowerOfTwo value, which goes through the same check. For
            // example, 1000 has six set bits and is retried.
            if (invalid(bufferLength) == 1) {
                sourceDataLine = null
                throw lineUnavailableException
            } else {
                val nextLength = MathUtils.nextPowerOfTwo(bufferLength)
                play(nextLength)
            }
        }
    }

    override fun writeToBuffer() {
        val i = 256 shl if (PcmPlayerManager.stereo) 1 else 0
        (0 until i).forEach { index ->
            var clipped = bitpackedSoundData!![index]
            // Clamp samples outside the signed 24-bit range
            if (((clipped + 8388608) and 0xffffff.inv()) != 0) {
                // Out-of-range values saturate: clipped shr 31 is 0 or -1, which gives 0x7fffff or
                // -0x800000.
                clipped = 0x7fffff xor (clipped shr 31)
            }
            // Keeps bits 8 to 23, low byte first, so 0x123456 becomes the bytes 0x34 and 0x12.
            buffer!![index * 2] = (clipped shr 8).toByte()
            buffer!![index * 2 + 1] = (clipped shr 16).toByte()
        }
        sourceDataLine!!.write(buffer, 0, i shl 1)
    }

    override fun close() {
        if (sourceDataLine != null) {
            sourceDataLine!!.close()
            sourceDataLine = null
        }
    }

    override fun open() {
        // This discards queued audio. When hasSoundmax is set, it also replaces the line with a
        // new one of the same size.
        sourceDataLine!!.flush()
        if (hasSoundmax) {
            sourceDataLine!!.close()
            sourceDataLine = null
            val dataline = DataLine.Info(SourceDataLine::class.java, audioFormat, bufferLength shl if (PcmPlayerManager.stereo) 2 else 1)
            sourceDataLine = AudioSystem.getLine(dataline) as SourceDataLine
            sourceDataLine!!.open()
            sourceDataLine!!.start()
        }
    }

    override fun dataLeft(): Int {
        // Free bytes divided by the frame size gives free frames, and bufferLength minus that is
        // the number of frames still queued. For example, in stereo, 2048 - (4096 shr 2) = 1024.
        return bufferLength - (sourceDataLine!!.available() shr if (PcmPlayerManager.stereo) 2 else 1)
    }

    companion object {

        /**
         * Returns the number of set bits in the buffer length;
         * a result of 1 means it is a power of two.
         */
        @JvmStatic
        fun invalid(/* Count the bits */bufferLength: Int): Int {
            var bufferLength = bufferLength
            // Sums the bits in pairs, then nibbles, then bytes, and the shifts fold these into the
            // low byte. A count of at most 32 fits under the 0xff mask, and 0b1011 gives 3.
            bufferLength = (bufferLength and 0x55555555) + (bufferLength ushr 1 and 0x55555555)
            bufferLength = (bufferLength and 0x33333333) + (bufferLength ushr 2 and 0x33333333)
            bufferLength = bufferLength + (bufferLength ushr 4) and 0xf0f0f0f
            bufferLength += bufferLength ushr 8
            bufferLength += bufferLength ushr 16
            return bufferLength and 0xff
        }

    }

}
