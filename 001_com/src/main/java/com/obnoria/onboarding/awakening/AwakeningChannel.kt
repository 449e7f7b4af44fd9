package com.obnoria.onboarding.awakening

import com.obnoria.onboarding.OnboardingChannel
import com.obnoria.onboarding.OnboardingClient
import com.obnoria.onboarding.tutorial.TutorialFilm
import com.obnoria.onboarding.mossfists.OverlayKit
import com.obnoria.onboarding.studio.StudioChannel
import com.allabex.game.runetek5.cinematic.MovieScreen
import com.allabex.game.runetek5.cinematic.RecordedMovie
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer

/**
 * The awakening movie, displayed FULL-FRAME.
 *
 * The server commands this channel by message kind:
 *   PREPARE (0) — start loading the movie HIDDEN and silence the game audio.
 *   STOP    (2) — the server has moved on; a loading or playing movie goes straight to white.
 *   RESET   (3) — clear everything.
 *
 * On-screen the movie fades to white around 26 s by itself and then holds white until
 * [AwakeningTimeline.canUnveil] allows the unfade to the studio underneath.
 *
 * QA: playback marks are printed and captures taken only when a QA directory is configured.
 */
object AwakeningChannel : OnboardingChannel {
    /**
     * IDLE -> LOADING -> PLAYING -> WHITE -> UNFADING -> IDLE; a failure or STOP jumps straight to
     * WHITE, and RESET returns to IDLE from anywhere.
     */
    private enum class State { IDLE, LOADING, PLAYING, WHITE, UNFADING }

    private const val NANOS = 1e9

    /** Raw movie-clock times at which the named QA captures are taken. */
    private val QA_MOVIE = listOf(1.0 to "awakening-movie-start", 13.0 to "awakening-movie-guthix", 26.5 to "awakening-movie-whitening")

    private var state = State.IDLE

    private var movie: RecordedMovie? = null
    private var picture: RecordedMovie.Picture? = null

    private val screen = MovieScreen()

    private var movieTime = 0.0
    /**
     * Reused by each timed state, so every transition into LOADING, WHITE or UNFADING must restamp
     * it or the next timeout measures from the previous state.
     */
    private var since = 0L   // when the current timed state (loading / white hold / unfade) began

    /** The server has sent STOP; one of the conditions for lifting the white. */
    private var serverMovedOn = false

    /** The white (or a failure) has been reported to the server (sent once). */
    private var doneSent = false

    /** Nanotime until which the film keeps drawing after the awakening. 0 = not drawing. */
    private var filmUntil = 0L
    /** How long the film keeps drawing after the unfade ends. */
    private const val FILM_AFTER_SECONDS = 2.5

    /** The sound players muted for the movie's duration, with their original gain. See
     *  [mute] / [restoreAudio]. */
    private var mutedPlayers: List<Pair<PcmPlayer, Float>> = emptyList()

    /** QA capture names already taken, so each is captured only once. */
    private val captured = HashSet<String>()

    private const val BLACK = 0x000000
    private const val WHITE = 0xffffff

    override fun onServer(kind: Int, cue: Int, dx: Int, dy: Int, flags: Int) {
        when (kind) {
            0 -> prepare()
            2 -> {
                serverMovedOn = true
                // Only a live movie is cut short; in WHITE or UNFADING the flag alone matters,
                // letting canUnveil lift the hold.
                if (state == State.LOADING || state == State.PLAYING) toWhite(stopAudio = true)
            }
            3 -> reset()
        }
    }

    /** Begin loading the movie (not displaying, not playing). Only acts while idle. */
    private fun prepare() {
        // A repeated PREPARE while busy is ignored rather than restarting the movie.
        if (state != State.IDLE) return
        // Clears leftovers of a previous run, including doneSent and the QA capture set, so this
        // run reports and captures afresh.
        reset()
        state = State.LOADING
        since = System.nanoTime()
        // Muted before loading starts, so a load failure still leaves audio silenced until the
        // unfade ends or a reset restores it.
        mute()
        try {
            val m = RecordedMovie.packaged(AwakeningTimeline.FOLDER, AwakeningTimeline.FILE)
            m.prepare()
            movie = m
            OnboardingClient.log("awakening movie loading")
        } catch (t: Throwable) {
            fail(t)
        }
    }

    override fun frame() {
        val now = System.nanoTime()
        when (state) {
            State.LOADING -> {
                val m = movie ?: return
                // A failure found by the player goes to the white hold, as a timeout does.
                m.failure?.let { fail(it); return }
                if (m.ready) {
                    m.start(volume())
                    state = State.PLAYING
                    qaMark("movie-start")
                    // Report to the server that playback has begun.
                    OnboardingClient.ack(8, 13)
                } else if (seconds(since, now) >= AwakeningTimeline.LOAD_TIMEOUT) {
                    fail(IllegalStateException("awakening movie preparation timed out"))
                }
            }
            State.PLAYING -> {
                val m = movie ?: return
                m.failure?.let { fail(it); return }
                movieTime = m.time()
                val p = m.pictureAt(movieTime)
                // Keeps the last decoded picture when none is available for this time, so the
                // screen does not blank between frames.
                if (p != null) picture = p
                // Reaching full white ends playback visually, but the movie keeps running so its
                // audio can play on until AUDIO_END.
                if (movieTime >= AwakeningTimeline.WHITE_FULL) toWhite(stopAudio = false)
            }
            State.WHITE -> {
                // Hold the white until canUnveil allows the lift (the server's go plus a settled studio,
                // or the safety ceiling), then start the unfade.
                val hold = seconds(since, now)
                // hold counts from entering WHITE, whether by the movie, STOP or a failure.
                if (AwakeningTimeline.canUnveil(hold, serverMovedOn, StudioChannel.sceneShownSeconds, OnboardingClient.curtain())) {
                    state = State.UNFADING
                    since = now
                    OnboardingClient.log("awakening white lifts after ${"%.2f".format(hold)} s")
                    qaMark("unfade-start")
                }
            }
            State.UNFADING -> if (seconds(since, now) >= AwakeningTimeline.UNFADE_SECONDS) {
                // Finished: reveal the studio, keep the film drawing for a while (see drawScreen) and
                // restore the game audio the movie had silenced.
                state = State.IDLE
                // Example: 2.5 s gives 2,500,000,000 ns past now.
                filmUntil = now + (FILM_AFTER_SECONDS * NANOS).toLong()
                restoreAudio()
                OnboardingClient.log("awakening over, studio revealed")
                qaMark("unfade-end")
            }
            State.IDLE -> {}
        }
        // Close the player once its audio track has ended, unless it is still loading or playing.
        movie?.let { m ->
            if (state != State.LOADING && state != State.PLAYING && m.time() >= AwakeningTimeline.AUDIO_END) {
                closeMovie()
            }
        }
    }

    /** Conclude: go to white and HOLD it until [AwakeningTimeline.canUnveil] allows the unfade. */
    private fun toWhite(stopAudio: Boolean) {
        state = State.WHITE
        since = System.nanoTime()
        picture = null
        screen.clear()
        if (stopAudio) {
            // Closing here cuts the movie's audio at once, unlike the natural white which lets it
            // finish.
            closeMovie()   // the server stopped early
        }
        qaMark("white")
        // doneSent keeps a later STOP or failure from reporting a second time.
        if (!doneSent) { doneSent = true; OnboardingClient.ack(9, 13) }  // white reached
    }

    /** The movie failed: go straight to the white hold and report the failure once. */
    private fun fail(t: Throwable) {
        System.err.println("[Awakening] movie failed: $t")
        t.printStackTrace()
        closeMovie()
        state = State.WHITE
        since = System.nanoTime()
        picture = null
        screen.clear()
        // The failure ack shares doneSent with the white ack, so only the first of the two is ever
        // sent.
        if (!doneSent) { doneSent = true; OnboardingClient.ack(3, 13) }
    }

    override fun drawScreen() {
        val now = System.nanoTime()

        // After the awakening ends, keep drawing the film until filmUntil.
        if (state == State.IDLE) {
            if (filmUntil != 0L && now < filmUntil) {
                // Taken within the last 2 s of the 2.5 s window, i.e. from 0.5 s after the unfade
                // ends.
                if (now >= filmUntil - 2_000_000_000L) once("awakening-studio")
                TutorialFilm.frame()
            }
            return
        }

        val toolkit = Renderers.activeToolkit ?: return
        val w = OverlayKit.canvasWidth()
        val h = OverlayKit.canvasHeight()
        // A zero-sized canvas has nothing to draw into, so the overlay is skipped for this frame.
        if (w <= 0 || h <= 0) return
        toolkit.resetClipping()

        when (state) {
            State.LOADING -> OverlayKit.rect(0, 0, w, h, BLACK, 1.0)   // solid black while it loads
            State.PLAYING -> {
                // Full-frame: stretch to the whole canvas.
                screen.draw(toolkit, picture, w, h)
                // The fade to white that brings up the studio. whiteness() is 0 before 26 s, so the movie
                // runs at its own brightness and only goes white at the end.
                val whiteAlpha = AwakeningTimeline.whiteness(movieTime)
                // Below 0.002 the overlay counts as clear and is not drawn.
                if (whiteAlpha > 0.002) OverlayKit.rect(0, 0, w, h, WHITE, whiteAlpha)

                // QA timeline capture from RAW movie clock, independent of white fade.
                for ((t, id) in QA_MOVIE) if (movieTime >= t) once(id)
            }
            State.WHITE -> {
                OverlayKit.rect(0, 0, w, h, WHITE, 1.0)   // full white until the unveil
                if (seconds(since, now) >= AwakeningTimeline.STUDIO_SETTLE) once("awakening-white")
            }
            State.UNFADING -> {
                val a = AwakeningTimeline.unfade(seconds(since, now))
                if (a > 0.002) OverlayKit.rect(0, 0, w, h, WHITE, a)
                // Captured once the white is at half strength or less.
                if (a <= 0.5) once("awakening-unfade")
            }
            State.IDLE -> {}
        }

        // The film draws over the overlay in every non-idle state (IDLE returned above).
        TutorialFilm.frame()
    }

    /** QA only: print a timestamped transition mark. */
    private fun qaMark(event: String) {
        if (OnboardingClient.qaDirectory == null) return
        val nanoMilliseconds = System.nanoTime() / 1_000_000
        println("[AwakeningQA] $event nanoMs=$nanoMilliseconds")
    }

    private fun once(name: String) {
        // add returns false for a name already taken, so each capture happens at most once per
        // run.
        if (OnboardingClient.qaDirectory == null || !captured.add(name)) return
        OnboardingClient.capture(name)
    }

    /** The player's SOUND EFFECT volume, 0..1, for the movie's synced audio. */
    private fun volume(): Double {
        // 127 is used both as the default when no preference is available and as the full scale;
        // e.g. 64 gives about 0.504.
        val raw = PreferenceManager.preferences?.soundEffectVolume?.value ?: 127
        return (raw / 127.0).coerceIn(0.0, 1.0)
    }

    /** Silence the sound effect and jingle players while the movie's audio plays, remembering their
     *  gain for [restoreAudio]. */
    private fun mute() {
        mutedPlayers = listOfNotNull(
            SoundEffectPlayer.soundEffectPlayer,
            SoundEffectPlayer.jinglePlayer
        ).distinct().map { player -> player to player.outputGain }
        for ((player, _) in mutedPlayers) {
            // Step 1 drops the gain to 0 in a single step rather than ramping.
            player.outputGainStep = 1f
            player.outputGain = 0f
        }
    }

    /** Restore the gain every player had before [mute]. */
    private fun restoreAudio() {
        for ((player, gain) in mutedPlayers) {
            // A small step ramps the gain back to its saved value instead of jumping.
            player.outputGainStep = 0.04f
            player.outputGain = gain
        }
        // Emptied so a second call, from reset after the unfade, does nothing.
        mutedPlayers = emptyList()
    }

    /** End the awakening's playback and close the file (idempotent). */
    private fun closeMovie() {
        movie?.close()
        movie = null
    }

    private fun seconds(from: Long, now: Long): Double = (now - from) / NANOS

    override fun locksInput(): Boolean = state != State.IDLE
    /**
     * The cursor comes back as soon as the unfade begins, while input stays locked until IDLE.
     */
    override fun hidesCursor(): Boolean = state != State.IDLE && state != State.UNFADING
    override fun coversLoading(): Boolean = state != State.IDLE

    override fun hidesHud(): Boolean = state == State.LOADING || state == State.PLAYING

    override fun reset() {
        closeMovie()
        picture = null
        screen.clear()
        // restoreAudio is a no-op when nothing was muted, so reset is safe to call from prepare.
        restoreAudio()   // a mid-play reset must not leave the game audio silenced
        state = State.IDLE
        movieTime = 0.0
        serverMovedOn = false
        doneSent = false
        filmUntil = 0L
        captured.clear()
    }
}
