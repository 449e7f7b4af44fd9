package com.allabex.game.runetek5.cinematic.audio

import com.allabex.game.runetek5.cinematic.CinematicData
import com.allabex.game.runetek5.cinematic.CinematicLayer
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.sound.CinematicSoundCheck
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer

object CinematicAudio : CinematicLayer {
    // Level of the cinematic layers as a fraction of the player's own volume
    // sliders (127 = slider at full).
    private const val LAYER_GAIN = 0.55

    private const val RESTORE_SECONDS = 1.5
    private const val GAME_MUSIC_OUT_SECONDS = 0.4

    /** Decode budget per frame (4 ms). */
    private const val LOAD_BUDGET_NANOS = 4_000_000L

    private var script: AudioScript? = null

    private var clips: CinematicClips? = null

    private var stream: CinematicMixStream? = null

    /** The wall mixer that carries the resident loc loops while a cinematic
     * plays (null otherwise). */
    private var walls: CinematicWallMixer? = null

    /** Name of the playing movie. */
    private var movie: String? = null

    /** True while the intro cinematic's audio layer is active. */
    fun ownsNpcSounds(): Boolean = active && movie == "lumbridge_intro"

    private var active = false

    /** Set once the movie clock has moved past 0; the mix is only anchored
     * to the clock after that. */
    private var rolling = false

    /** The movie clock, refreshed every frame; the area filter reads the
     * script's area gain at it. */
    private var clock = 0.0

    /** Opt-in area-sound diagnosis (-Dcinematic.audio.debug=true): once a
     * second, prints every loc-bound sound the game emitted, its ids, its
     * position in world tiles (absStartX>>9, absStartY>>9) and whether the
     * area filter let it through. Default off. */
    private val debug = System.getProperty("cinematic.audio.debug") == "true"
    private var lastDebugNanos = 0L

    /** Latest seen sound per source this second (loc id + location), so each
     * printed entry is one sound, not once per frame it played. */
    private val heard = HashMap<Long, IntArray>()

    override fun begin(movie: String) {
        // Tears down any previous cinematic first, so a second begin never stacks two mix streams
        // or filters.
        end()
        // -Dcinematic.audio=false disables the cinematic audio layer.
        if (System.getProperty("cinematic.audio", "true") == "false") return
        val text =
            CinematicData.text(movie, "audio.json")
                ?: return // no audio script, nothing to play
        val parsed =
            try {
                AudioScript.parse(text)
            } catch (t: Exception) {
                System.err.println("[CinematicAudio] $movie/audio.json unreadable: $t")
                return
            }
        val set = CinematicClips()
        // Register every cue clip for background decoding.
        for (cue in parsed.cues) set.want(cue.id, cue.synth)
        val scoreFile = parsed.musicFile
        val score =
            if (scoreFile != null) {
                try {
                    CinematicClips.oggResource(movie, scoreFile)
                } catch (t: Throwable) {
                    System.err.println("[CinematicAudio] score $scoreFile not decoded: $t")
                    null
                }
            } else {
                null
            }
        val mixStream = CinematicMixStream(parsed, set, score)
        // Output latency: -Dcinematic.audio.latency=seconds overrides the probe
        // of the sound effect player's buffer.
        val override = System.getProperty("cinematic.audio.latency")
        // A latency property that doesn't parse as a number falls back to the probed default.
        mixStream.latency = override?.toDoubleOrNull() ?: defaultLatency()
        applyPreferences(mixStream)
        script = parsed
        clips = set
        stream = mixStream
        this.movie = movie
        active = true
        // Mix the cinematic layer into the game's sound stream.
        AmbientSound.gameSounds?.addSubStream(mixStream)
        installAreaFilter(parsed)
        installWalls(parsed)
        CinematicSoundCheck.layerBegan()
        // Game music is faded out here and again every frame, so anything restoring the jingle
        // gain mid-movie is pushed back down.
        if (parsed.muteGameMusic) setGain(SoundEffectPlayer.jinglePlayer, 0.0, GAME_MUSIC_OUT_SECONDS)
        System.err.println(
            (
                "[CinematicAudio] $movie: ${parsed.cues.size} cues, score " +
                    (score?.let { "%.1f s".format(it.frames.toDouble() / it.rate) } ?: "missing") +
                    ", latency %.3f s"
            ).format(mixStream.latency),
        )
    }

    override fun frame(t: Double) {
        if (!active) return
        val scriptTrack = script ?: return
        val mixStream = stream ?: return
        // Decode queued clips within the per-frame budget.
        clips?.pump(LOAD_BUDGET_NANOS)
        // Follow live changes of the player's volume sliders.
        applyPreferences(mixStream)
        // Anchor the mix once the movie clock is running (see `rolling`).
        if (t != 0.0) rolling = true
        clock = t
        walls?.clock = t
        // Anchoring only after the clock first leaves 0 keeps the mix from locking to a clock that
        // hasn't started.
        if (rolling) mixStream.anchor(t)
        if (debug) logAreaSounds(t)
        // The script's master gain for the game's sound effects.
        setGain(
            SoundEffectPlayer.soundEffectPlayer,
            scriptTrack.masterAt(t),
            0.05,
        )
        if (scriptTrack.muteGameMusic) setGain(SoundEffectPlayer.jinglePlayer, 0.0, GAME_MUSIC_OUT_SECONDS)
    }

    override fun end() {
        val mixStream = stream
        stream = null
        script = null
        movie = null
        // Clips are cleared before the stream stops; both are dropped from the fields first so
        // frame() returns early from here on.
        clips?.clear()
        clips = null
        if (mixStream != null) {
            mixStream.stopAll()
            AmbientSound.gameSounds?.removeSubStream(mixStream)
        }
        // Drop the area filter, then hand the loc loops back to the game.
        SoundEffectPlayer.locSoundGain = null
        removeWalls()
        rolling = false
        clock = 0.0
        heard.clear()
        // Gains are restored only if a cinematic actually ran, so end() at the start of begin()
        // leaves the game's volumes untouched.
        if (active || mixStream != null) {
            setGain(SoundEffectPlayer.soundEffectPlayer, 1.0, RESTORE_SECONDS)
            setGain(SoundEffectPlayer.jinglePlayer, 1.0, RESTORE_SECONDS)
            CinematicSoundCheck.layerEnded()
        }
        active = false
    }

    /** Gates every loc sound by the script's allow lists: allowed sounds
     * follow the script's area gain, all others are silenced. Scripts
     * without a sound allow list leave the game's sounds alone. */
    private fun installAreaFilter(script: AudioScript) {
        // Without a sound allow list no filter is installed and locSoundGain stays as end() left
        // it.
        val allow = script.areaAllowSounds ?: return
        val locAllow = script.areaAllowLocs
        SoundEffectPlayer.locSoundGain = { resources, channelGain ->
            val loc = resources.emittingLoc?.id ?: -1
            val allowed =
                loc in locAllow ||
                    resources.soundEffectId in allow ||
                    resources.ambientSoundGroupIds?.any { id -> id in allow } == true
            if (debug) {
                // Key packs the loc id into the high 32 bits and mixes the start position into the
                // low bits, so one source keeps one entry per second; positions can collide, which
                // only merges debug lines.
                val key = (loc.toLong() shl 32) or ((resources.absStartX.toLong() shl 16) xor resources.absStartY.toLong())
                heard[key] =
                    intArrayOf(
                        loc,
                        resources.soundEffectId,
                        resources.ambientSoundGroupIds?.firstOrNull() ?: -1,
                        channelGain,
                        if (allowed) 1 else 0,
                        resources.absStartX shr 9,
                        resources.absStartY shr 9,
                    )
            }
            // Allowed sounds follow the script's area gain, the rest are silent.
            if (allowed) (script.areaGainAt(clock) * 256).toInt() else 0
        }
    }

    /**
     * Adds a [CinematicWallMixer] to the game's sound stream and routes the
     * loc sound loops through it while the cinematic plays.
     */
    private fun installWalls(script: AudioScript) {
        val sounds = AmbientSound.gameSounds ?: return
        val mixer = CinematicWallMixer(script)
        sounds.addSubStream(mixer)
        walls = mixer
        SoundEffectPlayer.locSoundMixer = mixer.loops
        // Move the resident loc loops that are already linked into the wall mixer.
        synchronized(sounds) {
            synchronized(mixer.loops) {
                var sound = AmbientSound.LOC_AMBIENT_SOUNDS.getFirst() as AmbientSound?
                while (sound != null) {
                    var stream = sound.soundEffect
                    // Only streams already linked into a mixer are moved; addLast is assumed to
                    // relink them out of the game's mixer.
                    if (stream != null && stream.linked()) mixer.loops.subStreams.addLast(stream)
                    stream = sound.ambientSoundGroupStream
                    if (stream != null && stream.linked()) mixer.loops.subStreams.addLast(stream)
                    sound = AmbientSound.LOC_AMBIENT_SOUNDS.next() as AmbientSound?
                }
            }
        }
    }

    private fun removeWalls() {
        val mixer = walls ?: return
        walls = null
        SoundEffectPlayer.locSoundMixer = null
        val sounds = AmbientSound.gameSounds
        // Without a game sound stream there is no mixer to hand the loops back to, so the wall
        // mixer is just unlinked.
        if (sounds == null) {
            mixer.unlink()
            return
        }
        // Hand the loops back to the game's mixer, then remove the wall mixer.
        synchronized(sounds) {
            synchronized(mixer.loops) {
                // Each addLast moves the first loop out of mixer.loops, so the loop ends when the
                // list is empty.
                while (true) {
                    val loop = mixer.loops.subStreams.getFirst() ?: break
                    sounds.subStreams.addLast(loop)
                }
            }
            sounds.removeSubStream(mixer)
        }
    }

    /** Once a second, prints the audible sounds heard since the last print,
     * loudest first, with the filter's decision, then clears the list. */
    private fun logAreaSounds(t: Double) {
        val now = System.nanoTime()
        // Throttles the print to once a second; entries gathered in between overwrite each other
        // per key.
        if (now - lastDebugNanos < 1_000_000_000L) return
        lastDebugNanos = now
        val line =
            heard.values
                .filter { it[3] > 0 } // audible only
                .sortedByDescending { it[3] } // loudest first
                .joinToString(" ") {
                    // "+"/"-" = let through or silenced by the filter; loc -1 = no emitting loc.
                    (if (it[4] == 1) "+" else "-") +
                        "loc${it[0]}/s${it[1]}/g${it[2]}@${it[5]},${it[6]}:v${it[3]}"
                }
        System.err.println("[CinematicAudio] t=%.1f area: %s".format(t, line.ifEmpty { "none" }))
        heard.clear()
    }

    /** Scales the cue layer by the sound effect volume and the score by the
     * music volume (127 when no preferences are loaded). */
    private fun applyPreferences(mixStream: CinematicMixStream) {
        val prefs = PreferenceManager.preferences
        val fx = prefs?.soundEffectVolume?.value ?: 127
        val music = prefs?.musicVolume?.value ?: 127
        // Full slider (127) gives 0.55, a slider at 0 silences that layer.
        mixStream.fxScale = LAYER_GAIN * fx / 127.0
        mixStream.musicScale = LAYER_GAIN * music / 127.0
    }

    /** Ramp a game [player]'s output gain to [gain] over [seconds], in steps
     * of 256-sample blocks. */
    private fun setGain(
        player: PcmPlayer?,
        gain: Double,
        seconds: Double,
    ) {
        player ?: return
        // Falls back to 22050 Hz while the sample rate is not yet known.
        val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050
        // At 22050 Hz a 1.5 s ramp is about 129 blocks, so the gain moves roughly 1/129 per block;
        // at least one block keeps the step at most 1.
        val blocks = maxOf(1.0, seconds * rate / 256.0)
        player.outputGainStep = (1.0 / blocks).toFloat()
        player.outputGain = gain.toFloat()
    }

    /** Default output latency: half the sound effect player's capacity, in
     * seconds (0 without a player). */
    private fun defaultLatency(): Double {
        val player = SoundEffectPlayer.soundEffectPlayer ?: return 0.0
        val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050
        // A capacity of 4410 samples at 22050 Hz gives 0.1 s latency.
        return player.capacity.toDouble() / rate / 2
    }
}
