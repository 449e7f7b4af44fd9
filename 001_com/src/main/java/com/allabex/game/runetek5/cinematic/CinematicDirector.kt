/*
 * Runs a single movie state machine, either driven by server messages or started locally. onServer
 * first offers each message to DuelInvite, SanctumFlyby/SanctumTour and OnboardingClient, then
 * sends movie 2 to IntroMoviePlayback, and otherwise moves state through prepare, cue and end. The
 * host calls tick and frame every loop: frame advances the clock for the current state, poses the
 * camera lens, and drives doors and every CinematicLayer; the draw passes read that same state.
 * prepare snapshots camera, FOV, tween and canvas-cap settings before changing them, and restore
 * writes them back when an ending completes, on stopLocal, or on logout. Acks to the server are a
 * hello after login, one loaded ack per prepare, and one per cue.
 */
package com.allabex.game.runetek5.cinematic

import com.obnoria.duel.DuelInvite
import com.obnoria.graphics.autodetect.GraphicsAutodetect
import com.obnoria.onboarding.OnboardingClient
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.sequence.SeqTypeList
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.sanctum.SanctumFlyby
import com.allabex.game.runetek5.sanctum.SanctumTour

/** Drives a cinematic movie cue by cue: settled-region warm-up before the movie is released, server-timed shots, and layer teardown on end, abort or logout. */
object CinematicDirector {
    @JvmStatic
    fun active(): Boolean = state != State.IDLE || IntroMoviePlayback.active()

    @JvmStatic
    fun uiLocked(): Boolean =
        IntroMoviePlayback.locksInput() || state == State.PREPARING || state == State.PLAYING || state == State.ENDING

    @JvmStatic
    fun locksInput(): Boolean =
        uiLocked()
                || OnboardingClient.locksInput()
                || SanctumFlyby.locksInput()
                || SanctumTour.locksInput()

    @JvmStatic
    fun hidesOtherPlayers(): Boolean = state != State.IDLE || IntroMoviePlayback.active()

    @JvmStatic
    fun hidesCursor(): Boolean = uiLocked() || OnboardingClient.hidesCursor() || SanctumFlyby.hidesCursor()

    @JvmStatic
    fun coversLoading(): Boolean = uiLocked() || OnboardingClient.coversLoading() || SanctumFlyby.coversLoading()

    /**
     * While PREPARING with a hidden warm-up shot pending, the camera is posed at that shot's start
     * instead of movie time 0. For example, a warm-up on S05 gives S05.t0; once the warm-up
     * completes or a cue arrives, this falls back to time.
     */
    fun cameraTime(): Double = (if (state == State.PREPARING) warmup?.shot?.t0 else null) ?: time

    fun renderShot(): CineShot? = (if (state == State.PREPARING) warmup?.shot else null) ?: currentShot

    @JvmStatic
    fun onLogin() {
        // Boolean.parseBoolean returns true only for "true" in any case, so setting the property
        // to any other value turns off the hello for this login.
        helloPending = java.lang.Boolean.parseBoolean(System.getProperty("cinematic.hello", "true"))
    }

    @JvmStatic
    fun onLogout() {
        SanctumFlyby.reset()
        SanctumTour.reset()
        DuelInvite.reset()
        GraphicsAutodetect.reset()
        OnboardingClient.onLogout()
        IntroMoviePlayback.reset()
        // Only a prepared movie has a snapshot worth restoring; restore also ends the layers and
        // releases the doors.
        if (state != State.IDLE) {
            restore()
            state = State.IDLE
        }
    }

    @JvmStatic
    fun tick() {
        // The hello waits until a local player exists and the client is in game, and it is sent
        // once per login.
        if (helloPending && PlayerUpdate.MY_PLAYER != null && Client.gameState == GameState.LOGGED_INGAME) {
            helloPending = false
            PacketEncoder.sendCinematicAck(ACK_HELLO, HELLO_MOVIE)
            log("hello sent")
        }
        OnboardingClient.tick()
        DuelInvite.tick()
        GraphicsAutodetect.tick()
        SanctumFlyby.tick()
        SanctumTour.tick()
    }

    /** Entry point for server cinematic messages. */
    @JvmStatic
    fun onServer(kind: Int, movie: Int, cue: Int, dx: Int, dy: Int, flags: Int) {
        // The first handler that claims a message consumes it, so this order decides which feature
        // wins a shared kind/movie pair.
        if (DuelInvite.onServer(kind, movie, cue, dx, dy, flags)) return
        if (SanctumFlyby.onServer(kind, movie, dx, dy, flags) || SanctumTour.onServer(kind, movie, cue, dx)) {
            // Clearing this lets takeInputRelease report one release again once the flyby or tour
            // lets go.
            inputReleased = false
            return
        }
        if (OnboardingClient.onServer(kind, movie, cue, dx, dy, flags)) return
        log("server kind=$kind movie=$movie cue=$cue d=($dx,$dy) flags=$flags state=$state")
        // Movie 2 is played by IntroMoviePlayback.
        if (movie == 2) {
            // Any director movie is torn down before the intro starts, so the two never run at
            // once.
            if (state != State.IDLE) { restore(); state = State.IDLE }
            IntroMoviePlayback.onServer(kind, dx, dy, flags)
            return
        }
        // A new prepare cancels any intro playback; kinds outside the four constants fall through
        // the when and are ignored.
        if (kind == KIND_PREPARE) IntroMoviePlayback.reset()
        when (kind) {
            KIND_PREPARE -> prepare(movie, dx, dy, flags, false)
            KIND_CUE -> cue(cue)
            KIND_END -> end(false)
            KIND_ABORT -> end(true)
        }
    }

    /**
     * Returns false and leaves state unchanged when the id is not in MOVIES or when the timeline
     * load throws or yields null.
     */
    private fun prepare(movie: Int, dx: Int, dy: Int, flags: Int, localRun: Boolean): Boolean {
        val name = MOVIES[movie] ?: run {
            log("unknown movie $movie")
            return false
        }
        val loaded = runCatching { CinematicTimeline.load(name) }
            .onFailure { log("timeline $name failed to load: $it") }
            .getOrNull()
        if (loaded == null) {
            log("no timeline for $name")
            return false
        }
        // A snapshot is taken only when the camera still belongs to the player. When one movie is
        // prepared over another, the first snapshot is kept and only the layers are ended, so
        // restore returns to the settings from before the first movie.
        if (state == State.IDLE || state == State.FADING_IN) {
            if (state == State.FADING_IN) state = State.IDLE
            snapshot()
        } else {
            endLayers()
        }
        timeline = loaded
        movieId = movie
        movieName = name
        local = localRun
        still = false
        CinematicSpace.dx = dx
        CinematicSpace.dy = dy
        CinematicSpace.t = 0.0
        CinematicSpace.playing = true
        SeqTypeList.forceTween = true
        time = 0.0
        cueShot = 0
        currentShot = loaded.shots.first()
        // Local runs count as already loaded, so they never send the loaded ack or run
        // checkLoaded.
        loadedSent = localRun
        warmup = if (!localRun && java.lang.Boolean.parseBoolean(System.getProperty("cinematic.warmup", "true"))) {
            // Shot S05, if present, and the first shot; nulls are dropped and duplicates removed,
            // so a timeline whose first shot is S05 warms one shot.
            CinematicWarmup(listOf(loaded.shot("S05"), loaded.shots.first()).filterNotNull().distinct())
        } else {
            null
        }
        npcWarmupSince = 0L
        // A failed actor warm-up is only logged; checkLoaded treats a null warm-up as complete.
        npcWarmup = try {
            CinematicNpcWarmup.load(name)
        } catch (failure: Exception) {
            log("actor model warmup unavailable: $failure")
            null
        }
        val preferences = PreferenceManager.preferences
        val cap = preferences?.maxScreenSize
        // The cap is set to 0 for the movie and written back in restore from savedMaxScreenSize;
        // an unchanged cap skips the resize.
        if (cap != null && cap.value != 0) {
            cap.value = 0
            Client.needsResize = true
            log("movie canvas cap lifted (saved=$savedMaxScreenSize)")
        }
        // These timers are reset so checkLoaded measures settling and timeout from this prepare.
        preparedNanos = System.nanoTime()
        readySinceNanos = 0L
        lastFrameNanos = 0L
        inputReleased = false
        layerErrors.clear()
        frameTimeCount = 0
        state = State.PREPARING
        MiniMenu.close()
        MiniMenu.resetEntries()
        // FLAG_START_BLACK is only checked here to log its absence.
        if ((flags and FLAG_START_BLACK) == 0) log("prepare without start-black flag (black anyway until cue 0)")
        Camera.cameraCalculationType = 6
        // Each layer is begun inside guard, so one throwing layer does not stop the others from
        // beginning.
        for (layer in CinematicLayers.all) guard(layer, "begin") { layer.begin(name) }
        log("prepared $name: ${loaded.shots.size} shots, ${loaded.runtime}s, d=($dx,$dy), local=$localRun")
        return true
    }

    private fun cue(k: Int) {
        val tl = timeline ?: return
        // A cue is only accepted while a movie is PREPARING, PLAYING or ENDING.
        if (state == State.IDLE || state == State.FADING_IN) {
            log("cue $k ignored: no movie prepared")
            return
        }
        reportFrameTimes()
        // A cue with no matching shot ends the movie normally rather than stalling.
        val shot = tl.shotForCue(k) ?: run {
            end(false)
            return
        }
        // frame derives server time from these anchors as cueBase plus the seconds since cueNanos,
        // capped at the shot's t1. For example, with t0=12 and t1=18, 2.5 s after the cue gives
        // 14.5, and after 7 s it holds at 18.
        cueShot = shot.index
        cueBase = shot.t0
        cueNanos = System.nanoTime()
        time = shot.t0
        currentShot = shot
        // The first cue drops both warm-ups even if they are unfinished, since the real shot now
        // renders.
        warmup = null
        npcWarmup = null
        state = State.PLAYING
        if (!local) PacketEncoder.sendCinematicAck(ACK_SHOT, movieId)
    }

    private fun end(abort: Boolean) {
        // Repeated ends are ignored while ENDING, so the hold timers are not restarted.
        if (state == State.IDLE || state == State.FADING_IN || state == State.ENDING) return
        reportFrameTimes()
        endNanos = System.nanoTime()
        // An end before any cue counts as an abort, which makes the viewport overlay go straight
        // to forced black.
        endAbort = abort || state == State.PREPARING
        endTime = time
        endReadySinceNanos = 0L
        state = State.ENDING
        log("ending (abort=$abort) at t=${"%.2f".format(time)}")
    }

    // --- harness -----------------------------------------------------------------

    /** Client-local playback through the same frame pipeline, no server involved. */
    fun playLocal(shotId: String?, rate: Double = 1.0): String {
        // Local runs prepare movie 1 with the start-black flag and no region offset.
        if (!prepare(1, 0, 0, 1, true)) return "could not load the timeline"
        val tl = timeline!!
        val shot = if (shotId == null) tl.shots.first() else (tl.shot(shotId) ?: run {
            // An unknown shot id tears the freshly prepared movie back down.
            stopLocal()
            return "no shot $shotId"
        })
        localRate = rate
        hideNpcs()
        startLocalAt(shot.t0)
        return "playing ${tl.movie} from ${shot.id} (t=${shot.t0}) at rate $rate"
    }

    /** Freezes playback at a time (or at a shot + offset). */
    fun stillLocal(shotId: String?, offset: Double, fx: Boolean): String {
        // A running local movie is reused and only re-timed; otherwise a fresh local one is
        // prepared. Without a shot id, offset is an absolute movie time.
        if (state == State.IDLE || state == State.FADING_IN || !local) {
            if (!prepare(1, 0, 0, 1, true)) return "could not load the timeline"
            hideNpcs()
        }
        val tl = timeline!!
        val t = if (shotId == null) {
            offset
        } else {
            (tl.shot(shotId) ?: return "no shot $shotId").t0 + offset
        }
        startLocalAt(t)
        still = true
        stillFx = fx
        val shot = tl.shotAt(t)!!
        return "still ${shot.id} at t=${"%.2f".format(t)} lens ${shot.lensMm}mm"
    }

    /**
     * Zeroing lastFrameNanos makes the next frame's dt 0, so time does not jump by however long
     * the client was idle.
     */
    private fun startLocalAt(t: Double) {
        local = true
        still = false
        time = t
        cueBase = t
        lastFrameNanos = 0L
        currentShot = timeline!!.shotAt(t)
        state = State.PLAYING
    }

    fun stopLocal(): String {
        // Restores immediately with no ending hold or fade, for server movies as well as local
        // ones.
        if (state == State.IDLE) return "no movie playing"
        restore()
        state = State.IDLE
        return "stopped"
    }

    /** Re-reads the timeline without ending the movie. */
    fun reload(): String {
        val loaded = runCatching {
            // Falls back to lumbridge_intro when no movie has been prepared yet; a null load
            // result is reported as a missing shots.json.
            CinematicTimeline.load(movieName.ifEmpty { "lumbridge_intro" })
        }.getOrElse { return "reload failed: $it" } ?: return "no shots.json"
        // The timeline is only swapped while a movie is active. A server movie keeps its cue
        // index, clamped to the last shot if the new timeline is shorter.
        if (state != State.IDLE) {
            timeline = loaded
            currentShot = if (local) loaded.shotAt(time) else (loaded.shots.getOrNull(cueShot) ?: loaded.shots.last())
        }
        return "reloaded: ${loaded.shots.size} shots"
    }

    fun status(): String =
        "state=$state movie=$movieName t=${"%.2f".format(time)} shot=${currentShot?.id} local=$local " +
                "still=$still d=(${CinematicSpace.dx},${CinematicSpace.dy})"

    // --- frame -------------------------------------------------------------------

    /** Per-frame update of the movie clock, camera and layers. */
    @JvmStatic
    fun frame() {
        // The helper features advance every frame, even while this director is IDLE.
        OnboardingClient.frame()
        IntroMoviePlayback.frame()
        SanctumFlyby.frame()
        SanctumTour.frame()
        if (state == State.IDLE) return
        val now = System.nanoTime()
        val dt = if (lastFrameNanos == 0L) 0.0 else (now - lastFrameNanos) / 1e9
        // At most 4096 PLAYING frame times are kept; further samples are dropped until
        // reportFrameTimes resets the count.
        if (profiling && state == State.PLAYING && dt > 0.0 && frameTimeCount < frameTimes.size) {
            frameTimes[frameTimeCount++] = dt * 1000.0
        }
        lastFrameNanos = now
        val tl = timeline ?: return
        when (state) {
            State.PREPARING -> {
                // Time is held at 0 on the first shot until the first cue.
                time = 0.0
                currentShot = tl.shots.first()
                if (!loadedSent) checkLoaded(now)
            }
            State.PLAYING -> {
                if (local) {
                    // Each frame advances at most 0.1 s of movie time: a 2 s stall at rate 1 adds
                    // 0.1, and a 50 ms frame at rate 4 adds 0.1 instead of 0.2.
                    if (!still) time += (dt * localRate).coerceAtMost(MAX_LOCAL_STEP_SECONDS)
                    // A still frame never reaches the end; a running local movie clamps to runtime
                    // and starts ending.
                    if (!still && time >= tl.runtime) {
                        time = tl.runtime
                        end(false)
                    }
                    currentShot = tl.shotAt(time)
                } else {
                    val shot = tl.shots[cueShot]
                    // If the next cue is late, the picture holds at the end of the current shot
                    // instead of running into the next one.
                    time = minOf(cueBase + (now - cueNanos) / 1e9, shot.t1)
                    currentShot = shot
                }
            }
            State.ENDING -> {
                // Time keeps running during the ending, up to runtime, so the timeline's closing
                // overlay can play out.
                time = minOf(time + dt, tl.runtime)
                if (endReady(now)) {
                    fadeInSeconds = tl.overlay.endFadeIn
                    // Returning right after restore skips the camera and layer updates, because
                    // restore has already ended the layers and put the player's camera back.
                    restore()
                    state = State.FADING_IN
                    fadeInNanos = System.nanoTime()
                    return
                }
            }
            State.FADING_IN -> {
                // fadeInSeconds comes from the timeline's endFadeIn when the ending completes;
                // when it elapses, state returns to IDLE.
                val need = (now - fadeInNanos) / 1e9 >= fadeInSeconds
                if (need) state = State.IDLE
                return
            }
            else -> return
        }
        // The movie camera type is re-asserted every frame in case other code switched it.
        if (Camera.cameraCalculationType != 6) {
            Camera.cameraCalculationType = 6
        }
        renderShot()?.let { CinematicCamera.applyLens(it, tl, cameraTime()) }
        CinematicSpace.t = time
        CinematicSpace.playing = true
        try {
            CinematicDoors.frame(tl, time)
        } catch (t: Throwable) {
            // Door failures are logged once under the key "doors", the same way guard reports
            // layers.
            if (layerErrors.add("doors")) {
                log("doors failed: $t")
                t.printStackTrace()
            }
        }
        for (layer in CinematicLayers.all) guard(layer, "frame") { layer.frame(time) }
    }

    /** Sends the loaded ack once the region has stayed settled for a second and the warm-ups are done, or after the timeout. */
    private fun checkLoaded(now: Long) {
        // readySinceNanos marks the start of an unbroken run of ready frames and is cleared as
        // soon as readiness drops.
        val ready = regionSettled() && playerInBox(true)
        if (ready && readySinceNanos == 0L) readySinceNanos = now
        if (!ready) readySinceNanos = 0L
        if (ready) {
            // The actor warm-up only advances on ready frames and gets 2 s from the first of them
            // before it is dropped.
            npcWarmup?.let { warmup ->
                if (!warmup.complete) {
                    if (npcWarmupSince == 0L) npcWarmupSince = now
                    if (now - npcWarmupSince >= 2_000_000_000L) {
                        log("actor model warmup timed out; normal rendering will retry")
                        npcWarmup = null
                    } else {
                        try {
                            npcWarmup?.advance()
                            npcWarmup?.takeIf { it.complete }?.let { _ -> log("actor model warmup complete, movie t=$time") }
                        } catch (failure: Exception) {
                            log("actor model warmup skipped: $failure")
                            npcWarmup = null
                        }
                    }
                }
            }
        }
        val before = warmup?.shot
        // The hidden shot warm-up advances on every frame and is told whether the region is ready;
        // a change of its current shot is logged.
        warmup?.advance(now, ready)
        if (warmup?.shot !== before) log("hidden warmup: ${warmup?.shot?.id ?: "complete"}, movie t=$time")
        // A null warm-up passes because null != false. For example, ready from 3.0 s with the
        // warm-ups done at 3.4 s sends the ack at 4.0 s; otherwise the ack goes out 12 s after
        // prepare anyway.
        val settled = readySinceNanos != 0L && now - readySinceNanos >= LOADED_SETTLE_NANOS &&
            warmup?.complete != false && npcWarmup?.complete != false
        if (settled || now - preparedNanos >= LOADED_TIMEOUT_NANOS) {
            // Setting loadedSent stops frame from calling here again, so the ack is sent once per
            // prepare.
            loadedSent = true
            PacketEncoder.sendCinematicAck(ACK_LOADED, movieId)
            log("loaded sent (${if (settled) "region settled" else "timeout"}) after ${(now - preparedNanos) / 1_000_000} ms")
        }
    }

    /** Ending completes after the minimum hold, once the region has settled and an instanced player is back outside the box. */
    private fun endReady(now: Long): Boolean {
        // Every ending is held at least 0.6 s; a local run needs nothing more.
        if (now - endNanos < END_MIN_HOLD_NANOS) return false
        if (local) return true
        // A nonzero offset means the movie ran shifted from the normal map. The player must be
        // outside the box again, unless 8 s have passed since the end; the region must be settled
        // either way.
        val instanced = CinematicSpace.dx != 0 || CinematicSpace.dy != 0
        val back = regionSettled() && (!instanced || playerInBox(false) || now - endNanos >= END_REGION_TIMEOUT_NANOS)
        if (!back) {
            endReadySinceNanos = 0L
            return false
        }
        // The back condition must then hold for 0.5 s in a row: back at 1.2 s after the end means
        // ready at 1.7 s.
        if (endReadySinceNanos == 0L) endReadySinceNanos = now
        return now - endReadySinceNanos >= END_SETTLE_NANOS
    }

    private fun regionSettled(): Boolean {
        // Settled requires being in game, map loading stage 1, no region load running, a built
        // scene and a local player.
        if (Client.gameState != GameState.LOGGED_INGAME) return false
        if (Client.MAP_LOADING_STAGE != 1) return false
        if (Resource.mapRegionLoaderTask?.isLoadingRegion() == true) return false
        if (Resource.mapRegion?.scene == null) return false
        return PlayerUpdate.MY_PLAYER != null
    }

    private fun playerInBox(inside: Boolean): Boolean {
        val player = PlayerUpdate.MY_PLAYER ?: return false
        val map = Resource.mapRegion ?: return false
        val base = map.baseCoordinates ?: return false
        // The region base plus the player's first movement entry, minus the movie offset, compares
        // positions in unshifted coordinates.
        val x = base.x + player.movementBaseX[0] - CinematicSpace.dx
        val y = base.y + player.movementBaseY[0] - CinematicSpace.dy
        // Both ranges are inclusive, 64 tiles each way.
        val boxed = x in BOX_MIN_X..BOX_MAX_X &&
            y in BOX_MIN_Y..BOX_MAX_Y
        // Asking for outside gives the negation, but a missing player, region or base makes both
        // queries false.
        return if (inside) boxed else !boxed
    }

    @JvmStatic
    fun takeInputRelease(): Boolean {
        // The intro playback owns the release while it locks input; otherwise this returns true
        // once after each reset of inputReleased.
        if (IntroMoviePlayback.locksInput()) return IntroMoviePlayback.takeInputRelease()
        if (inputReleased) return false
        inputReleased = true
        return true
    }

    /** Viewport overlay pass. */
    @JvmStatic
    fun drawViewportOverlay(x: Int, y: Int, w: Int, h: Int) {
        when (state) {
            State.PREPARING -> CinematicOverlay.drawViewport(x, y, w, h, 0.0, true, true)
            State.PLAYING -> CinematicOverlay.drawViewport(x, y, w, h, time, false, if (still) stillFx else true)
            State.ENDING -> {
                val tl = timeline
                val sinceEnd = (System.nanoTime() - endNanos) / 1e9
                // The ending draws plain black when it was an abort, when no timeline is loaded,
                // after 0.35 s, or once the timeline is already at least 0.999 black.
                val forced = endAbort || tl == null || sinceEnd >= EARLY_END_FADE_SECONDS ||
                    CinematicOverlay.blackness(tl.overlay, time) >= 0.999
                if (forced) {
                    CinematicOverlay.drawViewport(x, y, w, h, time, true, true)
                } else {
                    CinematicOverlay.drawViewport(x, y, w, h, time, false, true)
                    // Until then a black rectangle darkens linearly: at 0.175 s u=0.5 and the
                    // alpha byte is 127, shifted into the top 8 bits of the colour.
                    val u = (sinceEnd / EARLY_END_FADE_SECONDS).coerceIn(0.0, 1.0)
                    if (u > 0.0) Renderers.activeToolkit?.drawFilledRectangle(x, y, w, h, (u * 255).toInt() shl 24, 1)
                }
            }
            else -> {}
        }
    }

    /** Screen overlay pass, including the fade back in after a movie. */
    @JvmStatic
    fun drawScreenOverlay() {
        IntroMoviePlayback.draw()
        if (state == State.FADING_IN) {
            // A smoothstep curve of the fade progress, inverted, so the value passed goes from 1
            // to 0: at u=0.25 it is 1 - 0.15625 = 0.84375, and at u=0.5 it is 0.5.
            val u = ((System.nanoTime() - fadeInNanos) / 1e9 / fadeInSeconds).coerceIn(0.0, 1.0)
            CinematicOverlay.drawScreen(1.0 - u * u * (3.0 - 2.0 * u))
        }
        // The helper overlays are drawn after the fade, so they stay on top of it.
        SanctumFlyby.drawScreen()
        SanctumTour.drawScreen()
        OnboardingClient.drawScreen()
        DuelInvite.drawScreen()
        GraphicsAutodetect.drawScreen()
    }

    // --- restore -----------------------------------------------------------------

    private var savedType = 2
    private var savedX = 0
    private var savedY = 0
    private var savedZ = 0
    private var savedYaw = 0
    private var savedRoll = 0
    private var savedPitch = 0
    private var savedFovScaleMin: Short = 1
    private var savedFovScaleMax: Short = 32767
    private var savedAspectFovMin: Short = 1
    private var savedAspectFovMax: Short = 32767
    private var savedHideNpcs = false
    private var savedForceTween = false
    /**
     * -1 means no preference object existed at snapshot time, and restore then leaves the cap
     * alone.
     */
    private var savedMaxScreenSize = -1
    /**
     * Guards hideNpcs so a second call cannot overwrite the saved value with the already-hidden
     * one.
     */
    private var npcsHidden = false

    private fun snapshot() {
        savedType = Camera.cameraCalculationType
        savedX = Camera.cameraPositionAbsoluteX
        savedY = Camera.cameraPositionAbsoluteY
        savedZ = Camera.cameraPositionAbsoluteZ
        savedYaw = Camera.cameraYaw
        savedRoll = Camera.cameraRoll
        savedPitch = Camera.cameraPitch
        savedFovScaleMin = Client.fovScaleMin
        savedFovScaleMax = Client.fovScaleMax
        savedAspectFovMin = Client.aspectFovMin
        savedAspectFovMax = Client.aspectFovMax
        savedForceTween = SeqTypeList.forceTween
        // This value also appears in prepare's log line when the cap is lifted.
        savedMaxScreenSize = PreferenceManager.preferences?.maxScreenSize?.value ?: -1
        log("snapshot: camera type $savedType, fov ${Client.fovScaleMin}-${Client.fovScaleMax} aspect ${Client.aspectFovMin}-${Client.aspectFovMax}")
    }

    private fun hideNpcs() {
        // Only local runs call this; restore puts the saved value back.
        if (npcsHidden) return
        savedHideNpcs = Client.hideNpcs
        Client.hideNpcs = true
        npcsHidden = true
    }

    /**
     * Callers set state themselves; restore only undoes the side effects that prepare and frame
     * applied.
     */
    private fun restore() {
        if (npcsHidden) {
            Client.hideNpcs = savedHideNpcs
            npcsHidden = false
        }
        endLayers()
        CinematicDoors.release()
        // Only types 1, 2 and 4 are restored; a snapshot taken under any other type, such as 6,
        // restores type 2.
        Camera.cameraCalculationType =
            if (savedType == 1 || savedType == 2 || savedType == 4) savedType else 2
        Camera.cameraPositionAbsoluteX = savedX
        Camera.cameraPositionAbsoluteY = savedY
        Camera.cameraPositionAbsoluteZ = savedZ
        Camera.cameraYaw = savedYaw
        Camera.cameraRoll = savedRoll
        Camera.cameraPitch = savedPitch
        Client.fovScaleMin = savedFovScaleMin
        Client.fovScaleMax = savedFovScaleMax
        Client.aspectFovMin = savedAspectFovMin
        Client.aspectFovMax = savedAspectFovMax
        CinematicCamera.placed = false
        CinematicSpace.playing = false
        SeqTypeList.forceTween = savedForceTween
        warmup = null
        npcWarmup = null
        if (savedMaxScreenSize >= 0) {
            val cap = PreferenceManager.preferences?.maxScreenSize
            if (cap != null && cap.value != savedMaxScreenSize) {
                cap.value = savedMaxScreenSize
                Client.needsResize = true
                log("movie canvas cap restored=$savedMaxScreenSize")
            }
        }
        // The offset is cleared after the layers have ended, so layers see the movie offset during
        // their end call.
        CinematicSpace.dx = 0
        CinematicSpace.dy = 0
        still = false
        log("restored: camera type ${Camera.cameraCalculationType}, fov ${Client.fovScaleMin}-${Client.fovScaleMax} aspect ${Client.aspectFovMin}-${Client.aspectFovMax}")
    }

    private fun endLayers() {
        for (layer in CinematicLayers.all) guard(layer, "end") { layer.end() }
    }

    /** A throwing layer must never kill the world pass; report once per (layer, phase). */
    private inline fun guard(layer: CinematicLayer, what: String, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            val key = layer.javaClass.simpleName + "." + what
            if (layerErrors.add(key)) {
                log("$key failed: $t")
                t.printStackTrace()
            }
        }
    }

    private fun log(message: String) {
        // Timestamps use wall-clock millis for matching against other logs; frame timing itself
        // uses nanoTime.
        System.err.println("[Cinematic] wall=${System.currentTimeMillis()} $message")
    }

    /** Granular frame timing (-Dcinematic.profile=true), reported at every cue change and movie end. */
    private fun reportFrameTimes() {
        // The p95 index is floor((n - 1) * 0.95), so 100 samples use index 94; fps is 1000 over
        // the mean in ms, so a mean of 16.67 gives 60.0.
        if (!profiling || frameTimeCount == 0) return
        val times = frameTimes.copyOf(frameTimeCount)
        times.sort()
        val mean = times.average()
        val p95 = times[((times.size - 1) * 0.95).toInt()]
        log("profile shot=${currentShot?.id} frames=${times.size} fps=${"%.1f".format(1000.0 / mean)} " +
            "p95ms=${"%.2f".format(p95)} maxms=${"%.2f".format(times.last())}")
        // Resetting the count starts a fresh window for the next shot.
        frameTimeCount = 0
    }

    /**
     * Normal order: IDLE, PREPARING, PLAYING, ENDING, FADING_IN, IDLE. cue can also skip from
     * PREPARING to PLAYING, and ENDING can be entered from PREPARING.
     */
    enum class State { IDLE, PREPARING, PLAYING, ENDING, FADING_IN }

    /**
     * Kinds of server message handled by onServer.
     */
    const val KIND_PREPARE = 0
    const val KIND_CUE = 1
    const val KIND_END = 2
    const val KIND_ABORT = 3

    /**
     * Ack kinds sent through PacketEncoder.sendCinematicAck.
     */
    const val ACK_HELLO = 0
    const val ACK_LOADED = 1
    const val ACK_SHOT = 2
    private const val FLAG_START_BLACK = 1

    /** Movie id to timeline name. */
    private val MOVIES = mapOf(1 to "lumbridge_intro")
    private const val HELLO_MOVIE = 1

    /**
     * Inclusive bounds in unshifted world coordinates, used by playerInBox.
     */
    private const val BOX_MIN_X = 3192
    private const val BOX_MAX_X = 3255
    private const val BOX_MIN_Y = 3184
    private const val BOX_MAX_Y = 3247
    /**
     * Nanosecond windows measured with System.nanoTime.
     */
    private const val LOADED_SETTLE_NANOS = 1_000_000_000L
    private const val LOADED_TIMEOUT_NANOS = 12_000_000_000L
    private const val END_MIN_HOLD_NANOS = 600_000_000L
    private const val END_REGION_TIMEOUT_NANOS = 8_000_000_000L
    private const val END_SETTLE_NANOS = 500_000_000L
    private const val EARLY_END_FADE_SECONDS = 0.35
    private const val MAX_LOCAL_STEP_SECONDS = 0.1

    /**
     * Readable from other classes through the getter, but only this object changes it.
     */
    @JvmStatic
    var state = State.IDLE
        private set
    @JvmStatic
    var timeline: CinematicTimeline? = null
        private set
    @JvmStatic
    var currentShot: CineShot? = null
        private set
    @JvmStatic
    var time = 0.0
        private set
    var movieId = 0
        private set
    var movieName = ""
        private set
    var local = false
        private set

    var still = false
        private set
    var stillFx = false
        private set
    private var localRate = 1.0
    /**
     * Index into the timeline's shots for the cue being played, used by frame and reload.
     */
    private var cueShot = 0
    private var cueBase = 0.0
    private var cueNanos = 0L
    private var lastFrameNanos = 0L
    private var preparedNanos = 0L
    private var readySinceNanos = 0L
    private var loadedSent = false
    private var warmup: CinematicWarmup? = null
    private var npcWarmup: CinematicNpcWarmup? = null
    private var npcWarmupSince = 0L
    private var endNanos = 0L
    private var endAbort = false
    private var endTime = 0.0
    private var endReadySinceNanos = 0L
    private var fadeInNanos = 0L
    /**
     * Starts at 0.8 s and is replaced with the timeline's endFadeIn at each completed ending.
     */
    private var fadeInSeconds = 0.8
    private var helloPending = false
    private var inputReleased = false
    /**
     * The "layer.phase" and "doors" keys already logged; cleared on each prepare.
     */
    private val layerErrors = HashSet<String>()

    /**
     * Boolean.getBoolean reads the system property once at initialisation and is true only when it
     * is "true".
     */
    private val profiling = java.lang.Boolean.getBoolean("cinematic.profile")
    private val frameTimes = DoubleArray(4096)
    private var frameTimeCount = 0
}
