package com.allabex.game.runetek5.sound.ambience

import com.allabex.game.runetek5.cache.node.NodeCollection
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.`object`.ObjectTypeList
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.sound.Resampler
import com.allabex.game.runetek5.sound.footsteps.StepSounds
import com.allabex.game.runetek5.sound.footsteps.WavReader
import com.allabex.game.runetek5.sound.pridalix.AreaSoundStream
import com.allabex.game.runetek5.sound.pridalix.AudioBuffer
import com.allabex.game.runetek5.sound.player.PcmPlayerManager
import com.allabex.game.runetek5.sound.player.area.AmbientSound
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.hypot
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Places extra ambient loc sounds and positional ambience loops, read from [TABLE], around the
 * player.
 */
object Soundscape {

    /**
     * Classpath resource parsed by parse; each line is "zone name x0 y0 x1 y1", "emit zone loc x y
     * [volume] [plane]" or "loop zone folder x y radius [gainDb]", and anything after '#' is
     * ignored.
     */
    private const val TABLE = "/ambience/soundscapes.txt"

    /**
     * Full stream volume (16384); updateLoop clamps every loop level into 0..UNITY.
     */
    private const val UNITY = 1 shl 14

    /** Ceiling of a boosted loc sound, scaled by the ambient volume preference (>> 8). */
    private const val FULL_LOC_VOLUME = 255

    /** Boost applied to loc sound volumes, in Q8 (768 / 256 = 3x). */
    private const val LOC_BOOST_Q8 = 0x300

    /**
     * Sample count passed to fadeOutAndStop when placed emitters or loop streams are removed.
     */
    private const val FADE_SAMPLES = 441

    /** Fraction of a loop's radius heard at full level; beyond it the level ramps to zero at the radius. */
    private const val INNER_FRACTION = 0.35

    /**
     * Read once from the "obnoria.ambience" system property, which must be exactly "true" or
     * "false" to count; any other value or an absent property leaves the soundscape on.
     */
    @JvmField
    var enabled: Boolean = System.getProperty("obnoria.ambience")?.toBooleanStrictOrNull() ?: true

    /**
     * Set by tick when update throws; only the console "reload" and "on" commands clear it again.
     */
    private var failed = false

    /**
     * One parsed copy of the resource; it is shared between the warm-up thread and the cycle
     * through the volatile table field.
     */
    private class Table(val emitters: List<Emitter>, val loops: List<Loop>)

    /**
     * An inclusive world-tile rectangle; parse rejects any emitter outside its zone, but loops are
     * not checked against theirs.
     */
    private class Zone(
        val name: String,
        val x0: Int,
        val y0: Int,
        val x1: Int,
        val y1: Int,
    )

    /**
     * A loc sound at a world tile; volume -1 keeps the loc type's own level, and 0..255 replaces
     * it.
     */
    private class Emitter(
        val zone: Zone,
        val loc: Int,
        val x: Int,
        val y: Int,
        val volume: Int,
        val plane: Int,
    ) {
        /** The placed node, null while the emitter is not placed. */
        var node: AmbientSound? = null
    }

    /**
     * radius is in tiles, and gainDb scales the level by 10^(gainDb/20), so 6 dB roughly doubles
     * it; parse always sets plane 0.
     */
    private class Loop(
        val zone: Zone,
        val folder: String,
        val x: Int,
        val y: Int,
        val plane: Int,
        val radius: Double,
        val gainDb: Double,
    ) {
        /**
         * Touched only on the cycle thread; it is null while the loop is silent or after its
         * stream was stopped.
         */
        var stream: AreaSoundStream? = null

        /** Usually decoded on the warm-up thread, see [warm]. */
        @Volatile
        var buffer: AudioBuffer? = null

        /**
         * Once set, loadLoop returns null at once, so a missing file is reported only once per
         * loop.
         */
        @Volatile
        var missing = false
    }

    /**
     * Written by the warm-up thread or by update, and reset to null by the reload command so the
     * next update parses the resource again.
     */
    @Volatile
    private var table: Table? = null

    /** Base of the region the emitters were last placed for. */
    private var baseX = Int.MIN_VALUE
    /**
     * MIN_VALUE matches no real base, so the first update, and the first one after clear, always
     * places afresh.
     */
    private var baseY = Int.MIN_VALUE

    /** The emitters currently placed. */
    private val placed = ArrayList<Emitter>()

    /** Per-cycle update; a failure switches the soundscape off for the rest of the session. */
    @JvmStatic
    fun tick() {
        // Runs even while the soundscape is off.
        AudioCapture.cycle()
        // Once failed, the soundscape stays idle, and update is not retried until the console
        // resets the flag.
        if (!enabled || failed) return
        try {
            update()
        } catch (e: Exception) {
            // The stack trace is printed after the message, and clear is guarded so that a second
            // failure while tearing down cannot escape the cycle.
            failed = true
            System.err.println("[Ambience] failed, the soundscape is off for this session")
            e.printStackTrace()
            try {
                clear()
            } catch (ignored: Exception) {
            }
        }
    }

    /** Kicks the parse and the buffer prime off the render cycle, once. */
    @JvmStatic
    fun warm() {
        // compareAndSet lets only the first enabled call start the thread; a call made while
        // disabled leaves the flag unset, so a later call can still warm.
        if (!enabled || !warmStarted.compareAndSet(false, true)) return
        Thread(
            {
                try {
                    // The table is published before the buffers are primed, so the cycle can
                    // already place emitters while loops are still decoding.
                    val loaded = load()
                    table = loaded
                    // Prime the buffers now so updateLoop does not have to decode them on the cycle.
                    for (loop in loaded.loops) loadLoop(loop)
                } catch (ignored: Exception) {
                    // update() loads the table again while it is missing.
                }
            },
            "ambience-init",
        ).apply {
            // As a daemon the warm-up thread does not keep the JVM alive.
            isDaemon = true
            priority = Thread.NORM_PRIORITY
            start()
        }
    }

    private val warmStarted = AtomicBoolean(false)

    private var lastLoopUpdate = 0L

    private fun update() {
        // Nothing happens until a map region, the local player and the game sound mixer all exist.
        val region = Resource.mapRegion ?: return
        val me = PlayerUpdate.MY_PLAYER ?: return
        if (AmbientSound.gameSounds == null) return
        // Parses on the cycle if warm has not finished or a reload cleared the table; a missing or
        // malformed resource throws here, and tick then turns the soundscape off.
        val loaded = table ?: load().also { table = it }
        val base = region.baseCoordinates
        val sizeX = region.sceneSizeX
        val sizeY = region.sceneSizeY
        if (sizeX <= 0 || sizeY <= 0) return
        // Re-place when the region moved or one of the placed sounds is no longer linked.
        val unplaced = base.x != baseX || base.y != baseY || placed.any { it.node?.linked() != true }
        if (unplaced) {
            // Strip the old emitters before placing for the current base.
            removeEmitters()
            baseX = base.x
            baseY = base.y
            for (emitter in loaded.emitters) {
                val sx = emitter.x - base.x
                val sy = emitter.y - base.y
                // Only emitters inside the current scene are placed, e.g. base 3200 with sizeX 104
                // accepts x 3200..3303, and x 3250 becomes scene tile 50.
                if (sx >= 0 && sy >= 0 && sx < sizeX && sy < sizeY) {
                    place(region.loctypeList, emitter, sx, sy)
                }
            }
        }
        val now = System.nanoTime()
        // Emitters are checked on every cycle, but loop levels are throttled to LOOP_UPDATE_NANOS.
        if (now - lastLoopUpdate < LOOP_UPDATE_NANOS) return
        lastLoopUpdate = now
        val coords = me.absolutePosition.coords
        // Scene coordinates use 512 units per tile, so coords.x 1280 at base 3200 gives world x
        // 3202.5.
        val worldX = base.x + coords.x / 512.0
        val worldY = base.y + coords.z / 512.0
        for (loop in loaded.loops) updateLoop(loop, worldX, worldY, me.plane.toInt(), base.x, base.y)
    }

    /** Loops are re-levelled and re-panned every 100 ms. */
    private const val LOOP_UPDATE_NANOS = 100_000_000L

    private fun place(
        types: ObjectTypeList,
        emitter: Emitter,
        sx: Int,
        sy: Int,
    ) {
        // Sounds come from the loc type, and the emitter only supplies position, plane and an
        // optional volume.
        val type = types.list(emitter.loc)
        if (!type.hasSound()) {
            // reportedSilent keeps the warning to one line per loc id for the session.
            if (reportedSilent.add(emitter.loc)) {
                System.err.println("[Ambience] loc ${emitter.loc} has no sound; skipped")
            }
            return
        }
        // Collect the created sound in a holder of our own instead of the scene's lists.
        val holder = NodeCollection()
        // Restoring the previous value in finally confines the redirect to this single call, even
        // if creation throws.
        val previous = AmbientSound.DEFERRED_LOC_SOUNDS.get()
        AmbientSound.DEFERRED_LOC_SOUNDS.set(holder)
        try {
            AmbientSound.createAmbientSoundEffect(emitter.plane, sx, sy, 0, type, null, null)
        } finally {
            AmbientSound.DEFERRED_LOC_SOUNDS.set(previous)
        }
        // If creation yields nothing, the emitter is not recorded and is not tried again until the
        // base changes.
        val sound = holder.popHead() as? AmbientSound ?: return
        if (emitter.volume >= 0) sound.ambientSoundVolume = emitter.volume
        // Adding to the scene's list hands the sound to the normal loc-ambience processing;
        // removeEmitters later unlinks it.
        AmbientSound.LOC_AMBIENT_SOUNDS.addFirst(sound)
        emitter.node = sound
        placed.add(emitter)
    }

    private val reportedSilent = HashSet<Int>()

    /**
     * Fades out both the single effect and the group stream before unlinking, so sounds end
     * without a cut.
     */
    private fun removeEmitters() {
        for (emitter in placed) {
            val node = emitter.node ?: continue
            node.soundEffect?.fadeOutAndStop(FADE_SAMPLES)
            node.soundEffect = null
            node.ambientSoundGroupStream?.fadeOutAndStop(FADE_SAMPLES)
            node.ambientSoundGroupStream = null
            if (node.linked()) node.unlink()
            emitter.node = null
        }
        placed.clear()
    }

    private fun updateLoop(
        loop: Loop,
        worldX: Double,
        worldY: Double,
        plane: Int,
        baseX: Int,
        baseY: Int,
    ) {
        // Measures from the tile centre, hence the +0.5 on each axis.
        val distance = hypot(worldX - (loop.x + 0.5), worldY - (loop.y + 0.5))
        // 0 while the preferences are not loaded.
        val area = PreferenceManager.preferences?.ambientSoundVolume?.value ?: 0
        val inner = loop.radius * INNER_FRACTION
        val fall: Double =
            when {
                // A loop on another plane is silent whatever the distance.
                plane != loop.plane -> 0.0
                distance <= inner -> 1.0
                distance >= loop.radius -> 0.0
                else -> 1.0 - (distance - inner) / (loop.radius - inner)
            }
        // Squaring the falloff makes the ramp steeper, e.g. radius 10 (inner 3.5) at distance 6.75
        // gives fall 0.5, and at area 127 and 0 dB the volume is 16384 × 0.25 = 4096.
        val volume =
            (UNITY * (area / 127.0) * 10.0.pow(loop.gainDb / 20.0) * fall * fall)
                .roundToInt()
                .coerceIn(0, UNITY)
        var stream = loop.stream
        // Dropping the stream reference means the next audible update builds a fresh stream.
        if (volume <= 0) {
            stream?.let {
                it.fadeOutAndStop(3528)
                loop.stream = null
            }
            return
        }
        // Offsets run from the player to the loop centre in scene units, which is what
        // positionalPan takes together with the camera roll.
        val dx = ((loop.x + 0.5 - worldX) * 512).toInt()
        val dz = ((loop.y + 0.5 - worldY) * 512).toInt()
        val pan = StepSounds.positionalPan(dx, dz, Camera.cameraRoll)
        // A still-linked stream is just eased to the new level and pan; an unlinked one falls
        // through and is replaced.
        stream?.takeIf { it.linked() }?.let {
            it.fadeToVolumeAndPan(1764, volume, pan)
            return
        }
        // Uses the buffer primed by warm if it exists, otherwise decodes on the cycle; a missing
        // file ends here every time.
        val buffer = loop.buffer ?: loadLoop(loop) ?: return
        val mixer = AmbientSound.gameSounds ?: return
        // The new stream is started from the buffer with the current pan, told to repeat with a
        // loop count of -1, faded toward its level and only then added to the mixer.
        val streamNow = buffer.getStream(256, 0, pan)
        streamNow.setNumLoops(-1)
        streamNow.fadeToVolumeAndPan(7056, volume, pan)
        mixer.addSubStream(streamNow)
        loop.stream = streamNow
    }

    private fun loadLoop(loop: Loop): AudioBuffer? {
        if (loop.missing) return null
        // A missing resource and a reader result of null both lead to the missing flag below.
        val pcm =
            javaClass.getResourceAsStream("/sounds/ambience/${loop.folder}/loop.wav")?.use {
                WavReader.read(it.readBytes())
            }
        if (pcm == null) {
            loop.missing = true
            System.err.println("[Ambience] sounds/ambience/${loop.folder}/loop.wav missing or not 16-bit PCM; that loop stays silent")
            return null
        }
        // Resamples to the player's output rate, or to 22050 if that rate is not set yet.
        val rate = if (PcmPlayerManager.sampleRate > 0) PcmPlayerManager.sampleRate else 22050
        val samples = Resampler(pcm.sampleRate, rate).resample(pcm.samples)
        // Scales 16-bit samples into the float range, e.g. 16384 becomes 0.5 and -32768 becomes
        // -1.0.
        val floats = FloatArray(samples.size) { samples[it] / 32768f }
        val buffer = AudioBuffer(rate, floats, 0, samples.size, false)
        loop.buffer = buffer
        return buffer
    }

    /**
     * Stops every emitter and loop stream but keeps the parsed table.
     */
    private fun clear() {
        removeEmitters()
        table?.loops?.forEach { loop ->
            loop.stream?.fadeOutAndStop(FADE_SAMPLES)
            loop.stream = null
        }
        // Forget the region so the next update re-places against the current scene.
        baseX = Int.MIN_VALUE
        baseY = Int.MIN_VALUE
    }

    /**
     * Handles the ambience console command: "reload", "on", "off", or anything else for a status
     * line.
     */
    @JvmStatic
    fun console(arguments: String) {
        // Matching ignores case and surrounding spaces; any other text prints the status line.
        when (arguments.trim().lowercase()) {
            "reload" -> {
                clear()
                // With the table gone, the next update parses the resource again on the cycle.
                table = null
                failed = false
                Console.writeLine("Ambience table reloaded")
                return
            }

            "on" -> {
                // Turning on does not start warm; update loads the table itself if needed.
                enabled = true
                failed = false
                Console.writeLine("Ambience on")
                return
            }

            "off" -> {
                enabled = false
                clear()
                Console.writeLine("Ambience off")
                return
            }
        }
        // Counts every loc sound in the scene's list, not only those this soundscape placed.
        var locSounds = 0
        var playing = 0
        var node: AmbientSound? = AmbientSound.LOC_AMBIENT_SOUNDS.getFirst() as AmbientSound?
        while (node != null) {
            locSounds++
            if (node.soundEffect != null || node.ambientSoundGroupStream != null) playing++
            node = AmbientSound.LOC_AMBIENT_SOUNDS.next() as AmbientSound?
        }
        val loops = table?.loops?.count { it.stream != null } ?: 0
        val state = if (enabled && !failed) "on" else "off"
        val line =
            "Ambience $state: ${placed.size} placed emitters, $loops loops playing; " +
                "$locSounds loc sounds in the scene ($playing sounding now); " +
                "area volume ${PreferenceManager.preferences?.ambientSoundVolume?.value}"
        Console.writeLine(line)
        System.err.println("[Ambience] $line")
    }

    /**
     * Boosts a loc sound's volume by [LOC_BOOST_Q8], capped by the ambient volume preference,
     * but never below [base].
     */
    @JvmStatic
    fun locVolume(
        sound: AmbientSound,
        base: Int,
    ): Int {
        // Disabled soundscapes, sounds without an emitting loc, and zero or negative levels pass
        // through unchanged.
        if (!enabled || sound.emittingLoc == null || base <= 0) return base
        val top = PreferenceManager.preferences?.ambientSoundVolume?.value ?: 0
        // With the preference at 127, head = 255 × 127 >> 8 = 126, so base 50 is boosted to 150
        // and capped at 126, while base 200 stays 200.
        val head = FULL_LOC_VOLUME * top shr 8
        val shaped = base * LOC_BOOST_Q8 shr 8
        // Never quieter than the unboosted level.
        return maxOf(base, minOf(shaped, head))
    }

    private fun load(): Table {
        // error throws IllegalStateException, which tick or warm catches.
        val text =
            javaClass.getResourceAsStream(TABLE)?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("$TABLE is missing")
        val loaded = parse(text)
        System.err.println("[Ambience] on: ${loaded.emitters.size} emitters and ${loaded.loops.size} loops")
        return loaded
    }

    private fun parse(text: String): Table {
        val zones = HashMap<String, Zone>()
        val emitters = ArrayList<Emitter>()
        val loops = ArrayList<Loop>()
        val split = Regex("\\s+")
        text.lineSequence().forEachIndexed { index, raw ->
            val line = raw.substringBefore('#').trim()
            if (line.isEmpty()) return@forEachIndexed
            val token = line.split(split)
            // A zone must be declared before the lines that use it; repeating a zone name replaces
            // it for the lines that follow.
            when (token[0]) {
                "zone" ->
                    zones[token[1]] =
                        Zone(
                            token[1],
                            parseInt(token, index, raw, 2),
                            parseInt(token, index, raw, 3),
                            parseInt(token, index, raw, 4),
                            parseInt(token, index, raw, 5),
                        )
                "emit" -> {
                    val zone = parseZone(zones, index, token[1])
                    emitters +=
                        Emitter(
                            zone,
                            loc = parseInt(token, index, raw, 2),
                            x = parseInt(token, index, raw, 3),
                            y = parseInt(token, index, raw, 4),
                            volume = token.getOrNull(5)?.toIntOrNull()?.coerceIn(-1, 255) ?: -1,
                            plane = token.getOrNull(6)?.toIntOrNull() ?: 0,
                        )
                }
                "loop" -> {
                    val zone = parseZone(zones, index, token[1])
                    loops +=
                        Loop(
                            zone,
                            folder = token[2],
                            x = parseInt(token, index, raw, 3),
                            y = parseInt(token, index, raw, 4),
                            plane = 0,
                            radius = token.getOrNull(5)?.toDoubleOrNull()
                                ?: throw IllegalArgumentException("$TABLE line ${index + 1}: radius"),
                            gainDb = token.getOrNull(6)?.toDoubleOrNull() ?: 0.0,
                        )
                }
                else -> throw IllegalArgumentException("$TABLE line ${index + 1}: unknown '${token[0]}'")
            }
        }
        // Every emitter must lie inside its zone's rectangle.
        for (emitter in emitters) {
            // The check runs after all lines are read, so its message names the emitter rather
            // than a line.
            val zone = emitter.zone
            if (emitter.x !in zone.x0..zone.x1 || emitter.y !in zone.y0..zone.y1) {
                throw IllegalArgumentException(
                    "$TABLE: emitter ${emitter.loc} at ${emitter.x},${emitter.y} is outside zone ${zone.name}",
                )
            }
        }
        return Table(emitters, loops)
    }

    /**
     * A missing or non-integer field fails with the 1-based line number and the raw line.
     */
    private fun parseInt(
        token: List<String>,
        index: Int,
        raw: String,
        at: Int,
    ): Int = token.getOrNull(at)?.toIntOrNull() ?: throw IllegalArgumentException("$TABLE line ${index + 1}: '$raw'")

    private fun parseZone(
        zones: HashMap<String, Zone>,
        index: Int,
        name: String,
    ): Zone = zones[name] ?: throw IllegalArgumentException("$TABLE line ${index + 1}: no zone '$name'")
}
