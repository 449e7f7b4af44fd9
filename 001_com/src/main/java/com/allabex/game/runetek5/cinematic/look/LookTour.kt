package com.allabex.game.runetek5.cinematic.look

import com.obnoria.bot.Bot
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState

/**
 * Harness behind `java -Drender.looktour=...`. It scripts [ShotCamera] through
 * its preview hooks (`offset`, `hold`, `holdFree`, `followFilm`) and
 * [CinematicLook] through `previewLook` / `previewFilm`.
 *
 * SYNTAX (stops separated by `|`):
 *   `shot[@Ns][:k]`      — game camera pinned inside the shot (default) or
 *                          look rung k
 *   `cam@ex,ey,ez>tx,ty,tz[@plane[@lens[@at]]][:k|:v]`
 *                        — free camera (rung 0 = game look, v = play the
 *                          filmed camera)
 *   `!command`           — run a command on-camera (`+` stands for a space)
 *   `film@I`             — hand off to the filmed camera at film time I
 * eg. `-Drender.looktour=house1@8:2|town@16:1|cam@0,400,0>480,400,480@0|film@-1`
 * dwells `render.looktourwait` s (default 8) per stop, starts after
 * `render.looktourstart` s (default 25) and records `render.looktourfilm` s
 * (default 12) more on film and video stops. Every stop prints one line.
 */
object LookTour {

    private class Stop(
        val label: String,
        val shot: String,
        val offset: Double,
        val look: Int,
        val film: Double?,
        val command: String? = null,
        val eye: DoubleArray? = null,
        val target: DoubleArray? = null,
        val plane: Int = 0,
        val lens: Double = 0.0,
        val at: Double = 0.0,
        val video: Boolean = false // play the filmed camera for this stop
    )

    private var freeCount = 0

    private val stops: List<Stop> by lazy {
        System.getProperty("render.looktour")
            ?.split('|')
            ?.mapNotNull { raw ->
                val s = raw.trim()
                when {
                    s.isEmpty() -> null
                    // command, run on-camera at this stop
                    s.startsWith("!") -> Stop("cmd", "", 0.0, 0, null, s.substring(1).replace('+', ' '))
                    // free camera. The last token is the look rung, or `v` to
                    // play the filmed camera.
                    s.startsWith("cam@") -> {
                        // Missing `:` defaults to "0", so a bare `cam@...` is rung 0, the game
                        // look, not video.
                        val video = s.substringAfterLast(':', "0") == "v"
                        // Video stops force rung 1 so the free branch in start takes the
                        // previewFilm path instead of resetting to the game look.
                        val look = if (video) 1 else s.substringAfterLast(':', "0").toIntOrNull() ?: 0
                        // Only the last `:` is cut off, so a spec without `:` keeps the whole
                        // string; a trailing look token never reaches the `@` split.
                        val parts = s.removePrefix("cam@").substringBeforeLast(':').split('@')   // ex,ey,ez>tx,ty,tz @ plane @ lens @ at
                        parts.getOrNull(0)?.let { spec ->
                            val eye = spec.substringBefore('>').split(',').mapNotNull { it.toDoubleOrNull() }
                            val tgt = spec.substringAfter('>').split(',').mapNotNull { it.toDoubleOrNull() }
                            // Fewer than three numeric eye or target values drops the stop, and
                            // freeCount is not bumped for it.
                            if (eye.size < 3 || tgt.size < 3) null
                            else {
                                // freeCount grows once per parsed free stop, so labels number free
                                // cameras in tour order (cam1, cam2, ...).
                                freeCount++
                                Stop(if (video) "film-cam$freeCount" else "cam$freeCount-${if (look == 0) "game" else "look"}",
                                     "", 0.0, look, null, null, eye.toDoubleArray(), tgt.toDoubleArray(),
                                     parts.getOrNull(1)?.toIntOrNull() ?: 0,
                                     parts.getOrNull(2)?.toDoubleOrNull() ?: 0.0,
                                     parts.getOrNull(3)?.toDoubleOrNull() ?: 0.0, // `at` — film time for the look preview
                                     video)
                            }
                        }
                    }
                    // hand off to the filmed camera at film time I for this stop
                    s.startsWith("film@") -> s.substringAfter('@').toDoubleOrNull()
                        ?.let { Stop("film-$it", "", 0.0, 0, it) }
                    else -> {
                        val shot = s.substringBefore('@').substringBefore(':')
                        // `house1@8:2` gives offset 8; without `@` the default "0" yields offset
                        // 0.
                        val offset = s.substringAfter('@', "0").substringBefore(':').toDoubleOrNull() ?: 0.0
                        // Without `:` the look is 0, the game look pinned inside the shot.
                        val look = s.substringAfter(':', "0").toIntOrNull() ?: 0
                        Stop("$shot-${if (look == 0) "game" else "look$look"}", shot, offset, look, null)
                    }
                }
            } ?: emptyList()
    }

    private val waitNanos = ((System.getProperty("render.looktourwait")?.toDoubleOrNull() ?: 8.0) * 1e9).toLong()
    private val startNanos = ((System.getProperty("render.looktourstart")?.toDoubleOrNull() ?: 25.0) * 1e9).toLong()
    private var readyAt = 0L
    private var index = -1 // -1 = tour not started yet
    private var stopAt = 0L
    private var announced = false

    private const val HOLD_NANOS = 1_500_000_000L
    private const val COMMAND_NANOS = 4_000_000_000L
    private val FILM_EXTRA_NANOS = ((System.getProperty("render.looktourfilm")?.toDoubleOrNull() ?: 12.0) * 1e9).toLong()

    /** Advance the tour. */
    fun tick() {
        if (stops.isEmpty() || index >= stops.size) return
        if (Client.gameState != GameState.LOGGED_INGAME) return

        val now = System.nanoTime()
        // The first logged-in tick only records readyAt, so the start delay counts from login
        // rather than from launch.
        if (readyAt == 0L) { readyAt = now; System.err.println("[LookTour] ${stops.size} stops, first in ${startNanos / 1_000_000_000} s"); return }
        if (index < 0) {
            if (now - readyAt >= startNanos) start(0, now)
            return
        }
        val stop = stops[index]
        if (stop.command != null) {
            // Command stops skip the announce and hold phases and advance after a fixed 4 s.
            if (now - stopAt >= COMMAND_NANOS) next(now)
            return
        }
        if (!announced && now - stopAt >= waitNanos) {
            announced = true
            System.err.println("[LookTour] SHOT ${index + 1} ${stop.label}")
        }
        // film pins (and video stops) play a filmed clip: leave room for it
        val film = if (stop.film != null || stop.video) FILM_EXTRA_NANOS else 0L
        // A stop lasts wait + film extra + 1.5 s; with defaults a film stop runs 8 + 12 + 1.5 =
        // 21.5 s, a plain one 9.5 s.
        if (announced && now - stopAt >= waitNanos + film + HOLD_NANOS) next(now)
    }

    private fun next(now: Long) {
        if (index + 1 < stops.size) start(index + 1, now)
        else {
            // Setting index past the end makes tick return early from now on, so the reset below
            // runs once.
            index = stops.size
            CinematicLook.previewLook(0)
            CinematicLook.previewFilm(-1.0)
            ShotCamera.hold(0)
            System.err.println("[LookTour] DONE")
        }
    }

    private fun start(i: Int, now: Long) {
        index = i
        stopAt = now
        announced = false
        val stop = stops[i]

        if (stop.command != null) {
            try {
                Bot.command(stop.command)
            } catch (t: Throwable) { System.err.println("[LookTour] command failed: $t") }
        } else if (stop.film != null) {
            CinematicLook.previewFilm(stop.film)
            ShotCamera.followFilm()
        } else if (stop.eye != null && stop.target != null) {
            ShotCamera.holdFree(stop.eye, stop.target, stop.plane, stop.lens)
            if (stop.look == 0) { CinematicLook.previewLook(0); CinematicLook.previewFilm(-1.0) }
            else CinematicLook.previewFilm(lead(stop.at))
        } else if (stop.look > 0) {
            // preview the film from this shot's start plus the stop's offset
            CinematicLook.ensureData()
            // A shot name that matches nothing falls back to film time 0 plus the offset.
            val shot = (0 until CinematicLook.shotCount()).mapNotNull(CinematicLook::shot).firstOrNull { it.id.equals(stop.shot, true) }
            // lead moves the start back by the dwell, so the wanted moment plays around when the
            // SHOT line prints.
            CinematicLook.previewFilm(lead((shot?.t0 ?: 0.0) + stop.offset))
            ShotCamera.followFilm()
        } else {
            CinematicLook.ensureData()
            // The hold index is one-based; 0 is used when no shot id matches, ignoring case.
            val shotIndex = (0 until CinematicLook.shotCount())
                .firstOrNull { CinematicLook.shot(it)?.id.equals(stop.shot, ignoreCase = true) }
                ?.plus(1) ?: 0
            // Offset must be set before hold so the pinned eye/aim is taken at this time inside
            // the shot.
            ShotCamera.offset = stop.offset   // this stop's time inside the shot
            ShotCamera.hold(shotIndex)        // pin the authored shot's eye/aim
            // Rung 0 also clears any film preview left by an earlier film or video stop.
            if (stop.look == 0) {
                CinematicLook.previewLook(0)
                CinematicLook.previewFilm(-1.0)
            } else {
                CinematicLook.previewLook(stop.look)
            }
        }
        System.err.println("[LookTour] STOP ${i + 1}/${stops.size} ${stop.label}")
    }

    /**
     * Film time [t] moved back by the dwell time, wrapped into the looping
     * film's runtime.
     */
    private fun lead(t: Double): Double {
        val runtime = CinematicLook.runtime()
        // Double modulo keeps the sign of t, so adding runtime and taking modulo again maps
        // negatives into [0, runtime); e.g. t = 3, wait 8 s, runtime 60 gives (-5 % 60 + 60) % 60
        // = 55.
        return ((t - waitNanos / 1e9) % runtime + runtime) % runtime
    }
}
