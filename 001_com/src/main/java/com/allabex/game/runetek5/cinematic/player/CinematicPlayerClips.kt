package com.allabex.game.runetek5.cinematic.player

import com.allabex.game.runetek5.cinematic.CinematicData
import com.allabex.game.runetek5.cinematic.CinematicLayer
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity
import com.allabex.game.runetek5.movement.combat.ClipPlayback
import com.allabex.game.runetek5.movement.combat.CombatClip
import com.allabex.game.runetek5.movement.combat.CombatClips
import com.allabex.game.runetek5.movement.motion.PlayerMotion

import java.io.File

import kotlin.math.min

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * The player's scripted clips: replays takes from a bundled clip pack on the movie's
 * clock, at scripted rates. When the lane stops it blends the tier back out itself
 * rather than snapping the body.
 */
object CinematicPlayerClips : CinematicLayer {

    /** The movie the self test begins. */
    private const val MOVIE = "lumbridge_intro"

    /** Bundled clip pack, used when the script names none. */
    private const val PACK = "/motion/cinematic/clips.bin"

    /** Blend-in/out when a clip cue names no fade. */
    private const val DEFAULT_FADE = 0.15
    /**
     * Floor for every fade, so a zero or negative scripted fade still hands the action a positive
     * duration.
     */
    private const val MIN_FADE = 0.001

    /**
     * Cap on how far wall time may carry the movie clock past the last frame stamp,
     * so a stalled frame cannot run the clips ahead.
     */
    private const val MAX_FRAME_GAP = 0.25

    /** Blend-out once the script has dropped the body. */
    private const val END_FADE = 0.3

    /** The lie-down sequence that starts the self test. */
    private const val LIE_SEQUENCE = 9717

    /** `-Dcinematic.player.selftest=true`: starts the lane when the player lies down. */
    private val SELF_TEST = System.getProperty("cinematic.player.selftest") == "true"

    /** `-Dcinematic.player.trace=true`: the lane's playback state to stderr, once per cycle. */
    private val TRACE = System.getProperty("cinematic.player.trace") == "true"

    private const val SELF_TEST_SECONDS = 31.5

    /**
     * [clip] null stops the tier. [cut] marks a cut (the tier snaps rather than
     * crossfades); [link] is how many seconds of the tail run alongside the incoming
     * clip's first frames.
     */
    private class Event(
        @JvmField val t: Double, @JvmField val clip: String?, @JvmField val from: Double,
        @JvmField val rate: Double, @JvmField val link: Double, @JvmField val fade: Double,
        @JvmField val loop: Boolean, @JvmField val partial: Boolean, @JvmField val cut: Boolean,
        @JvmField val stop: Double,
    )

    private var events: List<Event> = emptyList()
    private var clips: Map<String, CombatClip> = emptyMap()
    /**
     * Volatile because begin and end may be called from the movie side while cycle reads it on the
     * client cycle.
     */
    @Volatile
    private var playing = false

    /** The action drives the motion until it finishes transitioning back out. */
    private var ending = false
    private var next = 0
    private var current: Event? = null

    /** Movie time the last stream timestamp arrived, and when. */
    private var movieT = 0.0
    private var frameNanos = 0L
    private var selfStart = 0L

    override fun begin(movie: String) {
        if (!load(movie)) {
            playing = false
            return
        }
        next = 0; current = null
        movieT = 0.0; frameNanos = System.nanoTime()
        ending = false
        playing = true
    }

    override fun frame(t: Double) { movieT = t; frameNanos = System.nanoTime() }

    override fun end() {
        if (!playing) return
        playing = false
        ending = true
        current = null
    }

    /** Drives the player's action tier from the script, once per client cycle. */
    fun cycle(player: PlayerEntity, motion: PlayerMotion, seconds: Double) {
        if (SELF_TEST) selfTest(player)
        val action = motion.action
        if (!playing) {
            // After end(), the lane keeps advancing its own action until the blend-out finishes,
            // then gives the tier up; if another driver has taken it, the lane lets go at once.
            if (ending && action.driver === this) {
                // Stop is called only once; later cycles just advance the fade already running.
                if (!action.stopping) action.stop(END_FADE)
                action.advance(seconds)
                if (!action.active) {
                    action.driver = null
                    ending = false
                }
            } else {
                ending = false
            }
            return
        }

        // The lane owns the body: drop any running sequence.
        if (player.currentSequence.hasType()) player.currentSequence.resetSequence()

        val t = now()
        // Applies every event due by now in order, so a long cycle that skips several cues still
        // plays them all; next never rewinds until begin.
        while (next < events.size && events[next].t <= t) apply(events[next++], motion, t)

        val cur = current
        if (cur == null) {
            // An instant's gap between clips: let the stopping action finish on its own.
            if (action.driver === this) {
                action.advance(seconds)
                if (TRACE) trace(t, action.clip?.name, action)
                if (!action.active) action.driver = null
            }
            return
        }
        // A cue whose clip is missing from the pack leaves the tier alone this cycle.
        val clip = clips[cur.clip ?: return] ?: return
        // Something else may have taken the tier while the cue held: take it back, fresh.
        if (action.clip !== clip || action.driver !== this) start(cur, clip, motion, t, fresh = true)
        // The action is set to the clip time worked out from movie time each cycle, so playback
        // follows the movie clock rather than drifting.
        action.advanceTo(clipTime(cur, clip, t), seconds)
        if (TRACE) trace(t, action.clip?.name, action)
    }

    private fun trace(t: Double, clip: String?, action: ClipPlayback) {
        System.err.println("[CinePlayer] t=${"%.3f".format(t)} clip=$clip " +
            "ct=${"%.3f".format(action.time)} w=${"%.2f".format(action.weight)} " +
            "dp=${"%.2f".format(action.poseDelta)} dpmax=${"%.1f".format(action.poseDeltaMax)}")
    }

    private fun apply(event: Event, motion: PlayerMotion, t: Double) {
        val action = motion.action
        if (event.clip == null) {
            current = null
            // Only an action this lane started may be stopped.
            if (action.driver === this) action.stop(maxOf(event.stop, MIN_FADE))
            return
        }
        val clip = clips[event.clip] ?: run {
            System.err.println("[Cinematic] player clip ${event.clip} is not in the pack")
            current = null
            return
        }
        current = event
        // Only cues marked cut snap; others join the running clip.
        start(event, clip, motion, t, fresh = event.cut)
    }

    /** [fresh] cuts; otherwise the incoming clip joins the running one (link or blend). */
    private fun start(event: Event, clip: CombatClip, motion: PlayerMotion, t: Double, fresh: Boolean) {
        val action = motion.action
        val at = clipTime(event, clip, t)
        // A tier another driver holds gets a cut rather than a join.
        if (fresh || (action.driver !== this && action.driver != null)) {
            // Clear first so the scripted cut wins over whatever half-active tier stands.
            action.clear()
            action.play(clip, event.rate, event.loop, fadeIn = MIN_FADE, startAt = at, partial = event.partial)
        } else if (event.link > 0.0) {
            action.play(clip, event.rate, event.loop, fadeIn = maxOf(event.fade, MIN_FADE),
                startAt = at, link = event.link, partial = event.partial)
        } else {
            action.play(clip, event.rate, event.loop, fadeIn = maxOf(event.fade, MIN_FADE),
                startAt = at, partial = event.partial)
        }
        action.driver = this
    }

    /** Clip time for movie time [t]: wrapped if the clip loops, else capped at its end. */
    private fun clipTime(event: Event, clip: CombatClip, t: Double): Double {
        // Example: from 1.0, rate 2, 0.5s after the cue gives clip time 2.0.
        val local = event.from + (t - event.t) * event.rate
        return if (event.loop && clip.seconds > 0)
            ((local % clip.seconds) + clip.seconds) % clip.seconds
        else min(local, clip.seconds)
    }

    /** Movie time now: the stream's last stamp plus the wall time since ([MAX_FRAME_GAP] caps a stalled frame's catch-up). */
    private fun now(): Double {
        // During the self test the clock is wall time since the test began, ignoring stream
        // stamps.
        if (SELF_TEST && selfStart != 0L) return (System.nanoTime() - selfStart) / 1e9
        // A negative gap, if the clock reads behind the stamp, is not clamped, so the time can
        // briefly fall below movieT.
        val gap = minOf(MAX_FRAME_GAP, (System.nanoTime() - frameNanos) / 1e9)
        return movieT + gap
    }

    /**
     * Starts the lane when the player plays the lie-down sequence, and ends it after
     * [SELF_TEST_SECONDS].
     */
    private fun selfTest(player: PlayerEntity) {
        if (selfStart == 0L) {
            // Starts only when no lane is playing, so it never restarts a running movie.
            if (!playing && player.currentSequence.id == LIE_SEQUENCE) {
                selfStart = System.nanoTime()
                begin(MOVIE)
                System.err.println("[Cinematic] player lane self test started")
            }
        } else if ((System.nanoTime() - selfStart) / 1e9 > SELF_TEST_SECONDS) {
            selfStart = 0L
            end()
        }
    }

    private fun load(movie: String): Boolean {
        return try {
            val root = Json.parseToJsonElement(
                checkNotNull(CinematicData.text(movie, "player.json")) { "no player.json for $movie" },
            ) as JsonObject
            events = (root["events"] as JsonArray).map { e ->
                val o = e as JsonObject
                Event(
                    t = checkNotNull(o.num("t")) { "event without t" },
                    clip = o.str("clip"),
                    from = o.num("from") ?: 0.0,
                    rate = o.num("rate") ?: 1.0,
                    link = o.num("link") ?: 0.0,
                    fade = o.num("fade") ?: DEFAULT_FADE,
                    loop = o.flag("loop"),
                    partial = o.flag("partial"),
                    cut = o.flag("cut"),
                    stop = o.num("stop") ?: 0.0,
                )
            }.sortedBy { it.t }

            val pack = root.str("pack") ?: PACK
            // A system property may point at a pack file; otherwise the bundled pack is read.
            val path = System.getProperty("cinematic.player.pack")
            // The property overrides both the script's pack and the bundled default.
            val data = if (path != null) File(path).readBytes()
                else checkNotNull(CinematicPlayerClips::class.java.getResourceAsStream(pack)) {
                    "no $pack in the client"
                }.use { it.readBytes() }
            clips = CombatClips.parse(data).clips
            System.err.println("[Cinematic] player lane: ${events.size} events, ${clips.size} clips")
            true
        } catch (e: Exception) {
            System.err.println("[Cinematic] player lane off: $e")
            // On failure events are emptied but clips keep the last loaded pack; begin then leaves
            // playing false.
            events = emptyList()
            false
        }
    }

    private fun JsonObject.num(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.content
    /**
     * A missing or non-boolean value reads as false.
     */
    private fun JsonObject.flag(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
}
