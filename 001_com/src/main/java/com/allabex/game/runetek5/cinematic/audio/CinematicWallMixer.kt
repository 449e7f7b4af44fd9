package com.allabex.game.runetek5.cinematic.audio

import com.allabex.game.runetek5.sound.pridalix.PcmStream
import com.allabex.game.runetek5.sound.pridalix.PcmStreamMixer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import kotlin.math.exp

/*
    Mixes [loops] and blends them towards a lowpassed copy by the script's wall amount at
    [clock]: 0 leaves them dry, 1 is fully filtered. `script.wallLowpass` sets the cutoff in Hz.
*/
internal class CinematicWallMixer(private val script: AudioScript) : PcmStream() {
    /* The streams this mixer renders and filters. */
    val loops = PcmStreamMixer()

    /* Time passed to the script when the wall amount is read on each fill. */
    @Volatile
    @JvmField
    var clock: Double = 0.0

    override fun getFirstStream(): PcmStream? = null

    override fun getNextStream(): PcmStream? = null

    override fun getActiveVoiceCount(): Int = 0

    override fun skip(length: Int) {
        loops.skip(length)
    }

    /**
     * Falls back to 22050 Hz when the player reports no positive sample rate, so the filter
     * coefficient never divides by zero.
     */
    private val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050
    /**
     * One-pole coefficient from the cutoff: a cutoff of 0 gives k = 0 and the filtered signal
     * stays silent; higher cutoffs push k towards 1.
     */
    private val k = (1 - exp(-2 * Math.PI * script.wallLowpass / rate)).toFloat()

    private var scratch = IntArray(512)

    private var lastWet = -1f

    /* Two cascaded one-pole lowpass stages per channel (12 dB/octave). */
    private var aLeft = 0f

    private var bLeft = 0f

    private var aRight = 0f

    private var bRight = 0f

    override fun fill(buffer: IntArray, offset: Int, length: Int) {
        val stereo = PcmPlayerManager.stereo
        val samples = if (stereo) length shl 1 else length
        // Stereo frames take two ints each, so 256 stereo frames fill the initial 512-entry
        // scratch; it only grows, never shrinks.
        if (scratch.size < samples) scratch = IntArray(samples)
        // The loops add into the scratch buffer, so it must be zeroed first or the previous fill
        // would be mixed in again.
        scratch.fill(0, 0, samples)
        loops.fill(scratch, 0, length)

        val wet = script.areaWallAt(clock).toFloat()
        // The first fill has no previous amount, so it starts at the current one instead of
        // ramping up from the -1 marker.
        val from = if (lastWet < 0f) wet else lastWet
        lastWet = wet
        for (i in 0 until length) {
            // Ramps the wall amount linearly across the block to avoid clicks, reaching exactly
            // the new amount on the last frame.
            val amount = from + (wet - from) * (i + 1) / length
            if (stereo) {
                val left = scratch[i shl 1].toFloat()
                val right = scratch[(i shl 1) + 1].toFloat()
                aLeft += k * (left - aLeft)
                bLeft += k * (aLeft - bLeft)
                aRight += k * (right - aRight)
                bRight += k * (aRight - bRight)
                val j = (offset + i) shl 1
                // Adds rather than assigns, so this mixer sums into whatever the buffer already
                // holds.
                buffer[j] += (left + (bLeft - left) * amount).toInt()
                buffer[j + 1] += (right + (bRight - right) * amount).toInt()
            } else {
                val sample = scratch[i].toFloat()
                // Mono reuses the left filter state.
                aLeft += k * (sample - aLeft)
                bLeft += k * (aLeft - bLeft)
                buffer[offset + i] += (sample + (bLeft - sample) * amount).toInt()
            }
        }
    }
}
