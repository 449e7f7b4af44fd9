/*
 * Mixes a cinematic's scripted cues and score into the game's PCM output, timed by a clock that
 * callers set with anchor. For each block, fill derives the script time range from frames mixed
 * since the anchor. startDue then creates a Voice for the score start, for score restarts at sync
 * points and for cues whose time has come, and fill renders every voice into float left/right
 * buffers and adds them to the integer output. Voices resample, ramp gain, pan, filter and drop
 * out after their end. Before the first anchor, blocks are counted but left silent.
 */
package com.allabex.game.runetek5.cinematic.audio

import com.allabex.game.runetek5.cinematic.audio.AudioScript.Companion.raisedCosine
import com.allabex.game.runetek5.sound.pridalix.PcmStream
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class CinematicMixStream(
    private val script: AudioScript,
    private val clips: CinematicClips,
    private val score: Clip?,
) : PcmStream() {

    /**
     * Output rate; falls back to 22050 when the player reports none.
     */
    private val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050

    private val voices = ArrayList<Voice>()
    private var nextCue = 0
    private var scoreStarted = false
    private var scoreVoice: Voice? = null
    private var nextSync = 0

    /**
     * anchorT is the script time at frame anchorFrame. anchor, fill, skip and stopAll all
     * synchronize on this object, so these fields change together with framesMixed.
     */
    @Volatile private var anchorT = 0.0
    @Volatile private var anchorFrame = 0L
    @Volatile private var anchored = false
    private var framesMixed = 0L

    /**
     * fxScale multiplies cue gain, musicScale multiplies score gain, and latency in seconds is
     * added to the clock.
     */
    @JvmField @Volatile var fxScale = 1.0
    @JvmField @Volatile var musicScale = 1.0
    @JvmField @Volatile var latency = 0.0

    private var mixLeft = FloatArray(256)
    private var mixRight = FloatArray(256)

    @Synchronized
    fun anchor(t: Double) {
        anchorT = t
        anchorFrame = framesMixed
        anchored = true
    }

    /**
     * Example: anchor at t=10.0, then 11025 frames at 44100 Hz, gives 10.25 plus latency. More
     * frames without a new anchor keep it at 10.25 because of MAX_AHEAD.
     */
    private fun clock(): Double {
        if (!anchored) return -1.0
        // Clamped so the frame clock can't run far past the last anchor.
        val elapsed = (framesMixed - anchorFrame).toDouble() / rate
        return anchorT + min(elapsed, MAX_AHEAD) + latency
    }

    override fun getFirstStream(): PcmStream? = null

    override fun getNextStream(): PcmStream? = null

    override fun getActiveVoiceCount(): Int = 1

    /**
     * Advances the clock without mixing, so skipped output still counts as elapsed time.
     */
    override fun skip(length: Int) {
        synchronized(this) { framesMixed += length }
    }

    @Synchronized
    override fun fill(buffer: IntArray, offset: Int, length: Int) {
        val t0 = clock()
        if (t0 < 0.0) {
            framesMixed += length
            return
        }
        if (mixLeft.size < length) {
            mixLeft = FloatArray(length)
            mixRight = FloatArray(length)
        }
        mixLeft.fill(0f, 0, length)
        mixRight.fill(0f, 0, length)
        val t1 = t0 + length.toDouble() / rate

        startDue(t0, t1)

        val iterator = voices.iterator()
        while (iterator.hasNext()) {
            if (!iterator.next().render(mixLeft, mixRight, length, t0, t1)) iterator.remove()
        }

        // 2^23 full scale: a float sample of 1.0 adds 8388608 to the output.
        val scale = 8388608f
        if (PcmPlayerManager.stereo) {
            for (i in 0 until length) {
                // Stereo output is interleaved, so frame offset+i occupies two slots.
                val o = (offset + i) shl 1
                buffer[o] += (mixLeft[i] * scale).toInt()
                buffer[o + 1] += (mixRight[i] * scale).toInt()
            }
        } else {
            for (i in 0 until length) {
                buffer[offset + i] += (0.5f * (mixLeft[i] + mixRight[i]) * scale).toInt()
            }
        }
        framesMixed += length
    }

    /**
     * The score begins once musicAt falls before t1. Each later sync point fades the current score
     * voice out and starts a new one with shift t0 - musicAt. That makes the new voice's start
     * time t0, so it plays from its head under a SYNC_FADE crossfade.
     */
    private fun startDue(t0: Double, t1: Double) {
        val music = score
        if (music != null) {
            if (!scoreStarted && script.musicAt < t1) {
                scoreStarted = true
                Voice(null, music, blockStart = t0, isScore = true).also {
                    voices += it
                    scoreVoice = it
                }
            }
            while (nextSync < script.musicSync.size && script.musicSync[nextSync] < t1) {
                val at = script.musicSync[nextSync++]
                // Sync points before the score has started, or not after its start time,
                // don't restart it.
                if (!scoreStarted || at <= script.musicAt) continue
                scoreVoice?.fadeOutFrom(t0, SYNC_FADE)
                Voice(null, music, blockStart = t0, isScore = true, shift = t0 - script.musicAt).also {
                    it.fadeInFrom(t0, SYNC_FADE)
                    voices += it
                    scoreVoice = it
                }
            }
        }

        while (nextCue < script.cues.size && script.cues[nextCue].t < t1) {
            val cue = script.cues[nextCue]
            val clip = clips.get(cue.id, cue.synth)
            // A cue whose clip isn't ready holds back all later cues while it is at most NOT_NOW
            // seconds late, and is skipped after that.
            if (clip == null) {
                if (t0 - cue.t > NOT_NOW) nextCue++
                else break
                continue
            }
            nextCue++
            val late = t0 - cue.t
            // Loops, cues not yet due and cues more than MAX_LATE_HIT late join mid-clip, but only
            // if their end hasn't passed. A cue 0.3 s late gets shift 0.3 instead, so it starts
            // from its head at t0 with its end pushed back by the same amount.
            if (cue.loop || late <= 0.0 || late > MAX_LATE_HIT) {
                if (late < min(cue.end, script.runtime) - cue.t) voices += Voice(cue, clip, t0, false)
            } else {
                voices += Voice(cue, clip, t0, false, late)
            }
        }
    }

    @Synchronized
    fun stopAll() {
        voices.clear()
        nextCue = script.cues.size
        nextSync = script.musicSync.size
        // Marked as started so the score doesn't begin after a stop.
        scoreStarted = true
        scoreVoice = null
    }

    /**
     * One playing clip: a cue, or the score when cue is null. startT and endT are script times,
     * and pos is a fractional frame index into the clip.
     */
    private inner class Voice(
        private val cue: AudioScript.Cue?,
        private val clip: Clip,
        blockStart: Double,
        private val isScore: Boolean,
        shift: Double = 0.0,
    ) {

        private val startT = (cue?.t ?: script.musicAt) + shift
        private var endT = min((cue?.end ?: Double.MAX_VALUE) + shift, script.runtime)
        private var xfadeInAt = Double.NaN
        private var xfadeOutAt = Double.NaN
        private var xfade = 0.0

        /**
         * Clip frames advanced per output frame: a 22050 Hz clip at 44100 Hz output with cue rate
         * 1 steps 0.5.
         */
        private val step = clip.rate.toDouble() / rate * (cue?.rate ?: 1.0)
        private val frames = clip.frames
        private var pos: Double
        private var waitFrames = 0

        private val left: Float
        private val right: Float
        private val lp = cue?.lowpass ?: 0.0
        private val dry = Filter(if (lp > 0) lp else 0.0)
        /**
         * The wet path exists only for wall cues. Its cutoff is the script's wallLowpass, or the
         * cue's lowpass when that is lower.
         */
        private val wet = if (cue?.wall == true) Filter(if (lp > 0) min(lp, script.wallLowpass) else script.wallLowpass) else null
        private var lastGain = -1f

        init {
            // Example: a cue at 2.0 s joined by a block at 2.5 s, with a 22050 Hz clip at rate 1,
            // seeks to offset plus 11025 frames. A block at 1.99 s with 44100 Hz output waits 441
            // frames instead.
            val offset = (cue?.offset ?: 0.0) * clip.rate
            val late = blockStart - startT
            if (late >= 0.0) {
                // Joining a clip already running: seek to where it would be now.
                // Rate changes the slope, not the anchor.
                pos = offset + late * clip.rate * (cue?.rate ?: 1.0)
            } else {
                // Starts a block from now: play from the clip's own head once the wait runs out.
                pos = offset
                waitFrames = Math.round(-late * rate).toInt()
            }
            val pan = cue?.pan ?: 0.0
            // Equal-power pan scaled so centre is unity: pan 0 gives angle PI/4 and both gains 1,
            // while pan -1 gives left sqrt(2) and right 0.
            val angle = (pan + 1) * PI / 4
            left = (cos(angle) * sqrt(2.0)).toFloat()
            right = (sin(angle) * sqrt(2.0)).toFloat()
        }

        fun fadeInFrom(t: Double, seconds: Double) {
            xfadeInAt = t
            xfade = seconds
        }

        /**
         * Also pulls endT in, so render drops the voice once the fade completes.
         */
        fun fadeOutFrom(t: Double, seconds: Double) {
            xfadeOutAt = t
            xfade = seconds
            endT = min(endT, t + seconds)
        }

        /**
         * Score gain is musicGain times musicScale, with the crossfade ramps applied. Cue gain is
         * scaled by fxScale, ramped in over fadeIn after startT and out over fadeOut before endT,
         * and ducked by the script unless noDuck is set.
         */
        private fun gainAt(t: Double): Double {
            if (isScore) {
                var g = script.musicGain * musicScale
                if (!xfadeInAt.isNaN() && t < xfadeInAt + xfade)
                    g *= raisedCosine((t - xfadeInAt) / xfade)
                if (!xfadeOutAt.isNaN())
                    g *= 1 - raisedCosine((t - xfadeOutAt) / xfade)
                return g
            }
            cue!!
            var g = cue.gain * fxScale
            if (cue.fadeIn > 0 && t < startT + cue.fadeIn)
                g *= raisedCosine((t - startT) / cue.fadeIn)
            if (cue.fadeOut > 0 && endT < Double.MAX_VALUE && t > endT - cue.fadeOut)
                g *= raisedCosine((endT - t) / cue.fadeOut)
            if (!cue.noDuck) g *= script.duckAt(t)
            return g
        }

        /**
         * Returns false when the voice is done (past endT, or a non-looping clip ran out), which
         * makes fill remove it. Gain ramps linearly from the previous block's end gain to this
         * block's, avoiding steps at block edges.
         */
        fun render(l: FloatArray, r: FloatArray, length: Int, t0: Double, t1: Double): Boolean {
            if (t0 >= endT) return false
            var i = 0
            val g0 = if (lastGain < 0f) gainAt(t0).toFloat() else lastGain
            val g1 = gainAt(t1).toFloat()
            lastGain = g1
            // The wall mix is interpolated across the block, like the gain.
            val w0 = if (wet != null) script.wallAt(t0).toFloat() else 0f
            val w1 = if (wet != null) script.wallAt(t1).toFloat() else 0f
            val wallGain = script.wallGain.toFloat()

            // Output frames still inside the start delay stay silent; mixing begins after them.
            i = min(waitFrames, length)
            waitFrames -= i
            val loop = cue?.loop ?: false
            val stereo = clip.channels == 2
            val samples = clip.samples

            while (i < length) {
                if (pos >= frames) {
                    if (loop) pos %= frames else return false
                }
                val p = pos.toInt()

                val f = (pos - p).toFloat()
                // Neighbour frame for interpolation: it wraps to 0 when looping, otherwise the
                // last frame repeats.
                val q = if (p + 1 < frames) p + 1 else (if (loop) 0 else p)
                val g = g0 + (g1 - g0) * (((i + 1).toFloat()) / length)

                // Stereo clips bypass the filters, the wall mix and pan; their samples are
                // interleaved.
                if (stereo) {
                    val sl = samples[p * 2] + (samples[q * 2] - samples[p * 2]) * f
                    val sr = samples[p * 2 + 1] + (samples[q * 2 + 1] - samples[p * 2 + 1]) * f
                    l[i] += sl * g
                    r[i] += sr * g
                } else {
                    val s = samples[p] + (samples[q] - samples[p]) * f
                    var out = dry.process(s)
                    if (wet != null) {
                        val gate = w0 + (w1 - w0) * (((i + 1).toFloat()) / length)
                        out = out * (1 - gate) + wet.process(s) * wallGain * gate
                    }
                    l[i] += out * g * left
                    r[i] += out * g * right
                }
                pos += step
                i++
            }
            return true
        }
    }

    /** Two cascaded one-pole low-pass stages; a non-positive cutoff passes the signal through. */
    private inner class Filter(cutoff: Double) {
        /**
         * Per-stage coefficient 1 - exp(-2π·cutoff/rate). For example, 1000 Hz at 22050 Hz gives
         * about 0.25. A cutoff of 0 gives 1, which process passes straight through.
         */
        private val smoothing = if (cutoff > 0) (1 - exp(-TAU * cutoff / rate)).toFloat() else 1f
        private var y1 = 0f
        private var y2 = 0f

        fun process(x: Float): Float {
            if (smoothing >= 1f) return x
            y1 += smoothing * (x - y1)
            y2 += smoothing * (y1 - y2)
            return y2
        }
    }

    private companion object {
        private const val TAU = 2 * PI
        /**
         * Seconds the clock may run past the last anchor.
         */
        private const val MAX_AHEAD = 0.25
        /**
         * Seconds a cue may wait for its clip before it is skipped.
         */
        private const val NOT_NOW = 1.0
        /** Cues with a clip that are at most this many seconds late start now from their head. */
        const val MAX_LATE_HIT = 0.6
        /** Crossfade length in seconds when the score restarts at a sync point. */
        const val SYNC_FADE = 0.03
    }
}
