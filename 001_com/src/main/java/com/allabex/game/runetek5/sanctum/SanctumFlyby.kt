/*
 * Runs a scripted camera flight over the sanctum arrival, started by a server movie directive and
 * advanced by per-frame calls from the client. onServer loads a path and enters WAITING; frame()
 * moves the state machine through FLYING, optionally SKIPPING and FADING_IN, and back to IDLE;
 * place() turns the path into camera fields; drawScreen() paints the black cover, letterbox bars
 * and fades. All state lives in shared object fields: frame() clears cameraPlaced, place() sets
 * it, and drawScreen() keeps the screen black while it is unset. When the capture property is set,
 * time advances in fixed steps and each drawn frame goes to a background JPEG writer, which keeps
 * running briefly after landing.
 */
package com.allabex.game.runetek5.sanctum

import com.obnoria.onboarding.OnboardingCamera
import com.allabex.game.runetek5.cinematic.CinematicCamera
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.camera.ThirdPersonCamera
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentContentType
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.ArrayBlockingQueue
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Plays the sanctum arrival fly-by: the camera follows a loaded path, with a fade-in, an eased
 * letterbox and a skip that fades out and back in.
 */
object SanctumFlyby {
    /**
     * Movie id that onServer answers; directives for any other movie return false and are left to
     * other handlers.
     */
    const val MOVIE = 20

    // Server directive kinds for the movie.
    private const val KIND_PREPARE = 0
    /**
     * END and ABORT are handled alike by onServer; only the logged reason differs.
     */
    private const val KIND_END = 2
    private const val KIND_ABORT = 3

    // world units per tile
    private const val TILE = 512.0

    // angle units per full turn, and distance units per server distance step
    private const val ANGLE_UNITS = 16384
    /**
     * Multiplies the server's flags value into a camera distance, so flags 20 gives a distance of
     * 640.
     */
    private const val POSE_DISTANCE_UNIT = 32

    // key code that skips the flight
    private const val ESCAPE_KEY = 13

    // tile whose ground height is the path's vertical origin
    private const val SEAL_X = 11632
    /**
     * Absolute tile coordinates; place() subtracts the region base before sampling this tile's
     * ground height.
     */
    private const val SEAL_Y = 11624

    // give up if the player never arrives; settle briefly once ready before flying
    private const val START_TIMEOUT_NANOS = 15_000_000_000L
    /**
     * 15 s from the request before giving up, and 0.4 s of continuous readiness before the flight
     * starts.
     */
    private const val SETTLE_NANOS = 400_000_000L

    // The camera is kept at least this far above the ground, a rule that fades out over the last
    // seconds of the flight.
    private const val GROUND_CLEARANCE_TILES = 1.2
    private const val CLEARANCE_FADE_SECONDS = 2.0
    /**
     * Length of the fade from black at the start of the flight, measured on the flight clock.
     */
    private const val START_FADE_SECONDS = 0.8

    // skip fade: out quickly, back in more slowly
    private const val SKIP_FADE_OUT_SECONDS = 0.3
    private const val SKIP_FADE_IN_SECONDS = 0.45

    // Letterbox eases in and out; frame steps are capped.
    private const val LETTERBOX_IN_SECONDS = 1.0
    private const val LETTERBOX_OUT_SECONDS = 1.8
    /**
     * Caps one frame's time step, so a 250 ms hitch advances the flight by only 0.1 s.
     */
    private const val MAX_STEP_SECONDS = 0.1

    // Fixed time step per frame while capturing
    private const val CAPTURE_STEP_SECONDS = 1.0 / 30.0

    // Frames still captured after landing
    private const val CAPTURE_TAIL_FRAMES = 60
    private const val BLEND_ALPHA = 1
    private const val OPAQUE_BLACK = -0x1000000

    /**
     * IDLE means nothing runs; WAITING waits for the player and scene; FLYING follows the path;
     * SKIPPING fades to black; FADING_IN fades back to the player view.
     */
    enum class State { IDLE, WAITING, FLYING, SKIPPING, FADING_IN }

    /**
     * Only changed inside this object: by request, stop, tick and frame.
     */
    @JvmStatic
    var state = State.IDLE
        private set

    /**
     * Seconds along the path, reset to 0 when FLYING begins and clamped to the path duration.
     */
    var time = 0.0
        private set

    private var path: SanctumFlybyPath? = null
    /**
     * End pose from the prepare directive; holdPose applies it to the player camera during the
     * flight, so the view returned to afterwards is already in place.
     */
    private var poseYaw = 0
    private var posePitch = 0
    private var poseDistance = 0
    /**
     * requestedNanos drives the start timeout, and 0 in readySinceNanos and lastFrameNanos means
     * "not yet measured".
     */
    private var requestedNanos = 0L
    private var readySinceNanos = 0L
    private var lastFrameNanos = 0L
    private var skipNanos = 0L
    private var fadeInNanos = 0L
    /**
     * Last letterbox factor, recomputed only while FLYING, so the bars hold their size during a
     * skip.
     */
    private var letterboxNow = 0.0
    private var cameraPlaced = false
    private var firstCameraPlaced = false
    /**
     * Volatile because mousePressed may run on another thread from the one that calls tick.
     */
    @Volatile
    private var clicked = false

    // Optional path file to load instead of the default one
    private val pathOverride = System.getProperty("sanctum.flyby.path")

    /** Capture every flown frame to this directory. */
    private val captureDir = System.getProperty("sanctum.flyby.captureDir")

    // Background writer for captured frames.
    private var capture: FrameWriter? = null
    private var captureTail = 0

    /**
     * Scratch arrays reused by every place() call; the follow pair is in path space, while eye and
     * look receive the path's result.
     */
    private val followEye = DoubleArray(3)
    private val followLook = DoubleArray(3)
    private val eye = DoubleArray(3)
    private val look = DoubleArray(3)

    /** Whether a fly-by is in progress. */
    @JvmStatic
    fun active(): Boolean = state != State.IDLE

    /**
     * FADING_IN is left out, so input returns while the view fades back in.
     */
    @JvmStatic
    fun locksInput(): Boolean = state == State.WAITING || state == State.FLYING || state == State.SKIPPING

    @JvmStatic
    fun hidesCursor(): Boolean = locksInput()

    /**
     * Unlike the input checks, this stays true through FADING_IN, which keeps loading covered
     * until the fade ends.
     */
    @JvmStatic
    fun coversLoading(): Boolean = active()

    @JvmStatic
    fun hidesHud(): Boolean = locksInput()

    /**
     * While the HUD is hidden, every component is skipped except containers and the two listed
     * content types, so the game view still draws.
     */
    @JvmStatic
    fun skipsComponent(component: Component): Boolean = hidesHud() && component.type != ComponentType.CONTAINER &&
            component.contentType != ComponentContentType.GAME_WINDOW &&
            component.contentType != ComponentContentType.CONTENT_TYPE_1403

    /**
     * Handles a server movie directive. Returns true when it was for the fly-by movie; the prepare
     * kind starts the flight with the given end pose, end and abort stop it.
     */
    @JvmStatic
    fun onServer(kind: Int, movie: Int, dx: Int, dy: Int, flags: Int): Boolean {
        if (movie != MOVIE) {
            return false
        }
        // Kinds not listed fall through the when and are still reported as handled.
        when (kind) {
            // dx and dy become the end yaw and pitch.
            KIND_PREPARE -> request(dx, dy, flags * POSE_DISTANCE_UNIT)
            KIND_END, KIND_ABORT -> stop("server ${if (kind == KIND_END) "end" else "abort"}")
        }
        return true
    }

    private fun request(yaw: Int, pitch: Int, distance: Int) {
        // A load failure is logged and leaves the current state untouched; on success every
        // per-flight field is reset, so a prepare arriving mid-flight restarts from WAITING.
        val loaded = try {
            SanctumFlybyPath.load(pathOverride)
        } catch (failure: Exception) {
            log("path failed to load: $failure")
            null
        } ?: return
        path = loaded
        poseYaw = yaw
        posePitch = pitch
        poseDistance = distance
        requestedNanos = System.nanoTime()
        readySinceNanos = 0L
        lastFrameNanos = 0L
        letterboxNow = 0.0
        cameraPlaced = false
        firstCameraPlaced = false
        time = 0.0
        clicked = false
        state = State.WAITING
        log(
            "requested: ${loaded.keys.size} keys, ${loaded.duration}s, end pose " +
                "yaw=$yaw pitch=$pitch distance=$distance",
        )
    }

    /** Stops any running fly-by. */
    @JvmStatic
    fun reset() {
        if (state != State.IDLE) {
            stop("reset")
        }
    }

    private fun stop(why: String) {
        // Calling stop again while IDLE does nothing.
        if (state == State.IDLE) {
            return
        }
        state = State.IDLE
        cameraPlaced = false
        // A landed flight keeps the writer open for CAPTURE_TAIL_FRAMES more frames, drained by
        // captureLanding; any other reason closes it at once.
        if (why == "landed" && capture != null) {
            captureTail = CAPTURE_TAIL_FRAMES
        } else {
            capture?.close()
            capture = null
        }
        log("stopped ($why) at t=${"%.2f".format(time)}")
    }

    @JvmStatic
    fun mousePressed() {
        // Clicks are recorded only while FLYING; tick consumes them.
        if (state == State.FLYING) {
            clicked = true
        }
    }

    @JvmStatic
    fun tick() {
        // Escape is polled as held, while a click is latched; both are discarded until skipAfter,
        // so an early click cannot trigger a skip later.
        if (state != State.FLYING) {
            return
        }
        val flyPath = path ?: return
        val escape = KeyRecorder.keyRecorder?.held(ESCAPE_KEY) ?: false
        if (time < flyPath.skipAfter) {
            clicked = false
            return
        }
        if (escape || clicked) {
            clicked = false
            state = State.SKIPPING
            skipNanos = System.nanoTime()
            log("skipped at t=${"%.2f".format(time)} (${if (escape) "esc" else "click"})")
        }
    }

    /** Advances the fly-by once per rendered frame. */
    @JvmStatic
    fun frame() {
        // Cleared on every call so a placement from an earlier frame never counts as this frame's.
        cameraPlaced = false
        if (state == State.IDLE) {
            return
        }
        val now = System.nanoTime()
        // Worked out before the game-state check, so the step after leaving and re-entering the
        // game spans only the last frame gap; the first call yields 0.
        val dt = if (lastFrameNanos == 0L) 0.0 else ((now - lastFrameNanos) / 1e9).coerceAtMost(MAX_STEP_SECONDS)
        lastFrameNanos = now
        if (Client.gameState != GameState.LOGGED_INGAME) {
            return
        }
        // A non-idle state without a path ends the fly-by.
        val flyPath = path ?: return stop("no path")
        when (state) {
            State.WAITING -> {
                // Readiness must hold unbroken: one unready frame restarts the settle wait, and
                // the timeout counts from the request.
                if (!ready()) {
                    readySinceNanos = 0L
                    if (now - requestedNanos > START_TIMEOUT_NANOS) {
                        stop("player never reached the arrival")
                    }
                    return
                }
                if (readySinceNanos == 0L) {
                    readySinceNanos = now
                }
                if (now - readySinceNanos < SETTLE_NANOS) {
                    return
                }
                // A zero distance means no end pose; holdPose then does nothing too.
                if (poseDistance > 0) {
                    OnboardingCamera.pose(poseYaw, posePitch, poseDistance)
                }
                time = 0.0
                // Restarts the step clock so the settle wait is not counted as a flight step.
                lastFrameNanos = now
                capture = captureDir?.let { FrameWriter(File(it)) }
                state = State.FLYING
                log("flying (scene ${Resource.mapRegion?.sceneSizeX}x${Resource.mapRegion?.sceneSizeY})")
            }
            State.FLYING -> {
                holdPose()
                // While capturing, each frame is a fixed 1/30 s, so 90 frames cover 3 s whatever
                // the render speed.
                time += if (capture != null) CAPTURE_STEP_SECONDS else dt
                if (time >= flyPath.duration) {
                    time = flyPath.duration
                    stop("landed")
                }
            }
            State.SKIPPING -> {
                holdPose()
                // The path keeps moving under the fade-out, clamped so it cannot run past its end.
                time = minOf(time + if (capture != null) CAPTURE_STEP_SECONDS else dt, flyPath.duration)
                // After 0.3 s the writer closes and the fade-in starts; place() is not run in
                // FADING_IN, so the player camera shows.
                if ((now - skipNanos) / 1e9 >= SKIP_FADE_OUT_SECONDS) {
                    capture?.close()
                    capture = null
                    state = State.FADING_IN
                    fadeInNanos = now
                }
            }
            State.FADING_IN -> {
                if ((now - fadeInNanos) / 1e9 >= SKIP_FADE_IN_SECONDS) {
                    stop("skip faded in")
                }
            }
            else -> {}
        }
    }

    private fun ready(): Boolean {
        // Ready needs loading stage 1, no region load in progress, a built scene, and the player's
        // absolute tile near the arrival.
        if (Client.MAP_LOADING_STAGE != 1) {
            return false
        }
        if (Resource.mapRegionLoaderTask?.isLoadingRegion() == true) {
            return false
        }
        val current = Resource.mapRegion ?: return false
        current.scene ?: return false
        val player = PlayerUpdate.MY_PLAYER ?: return false
        val base = current.baseCoordinates
        return SanctumArrival.near(base.x + player.movementBaseX[0], base.y + player.movementBaseY[0])
    }

    private fun holdPose() {
        // Keep the player camera at the end pose while the flight runs.
        if (poseDistance <= 0) {
            return
        }
        // Removes the camera randomisation and wraps into 0..16383, so yaw 100 with randomisation
        // 200 gives 16284.
        Camera.camAngleY = Math.floorMod(poseYaw - Camera.cameraRandomisationA, ANGLE_UNITS).toFloat()
        Camera.camAngleX = ThirdPersonCamera.clampPitch(posePitch.toFloat())
        if (ThirdPersonCamera.targetDistance() != poseDistance.toDouble()) {
            ThirdPersonCamera.setDistance(poseDistance.toDouble())
        }
    }

    /**
     * Places the camera on the path for the current time, blending from the player camera.
     * Returns whether the camera was placed.
     */
    @JvmStatic
    fun place(): Boolean {
        // Only FLYING and SKIPPING place the camera; otherwise the caller keeps its own camera.
        if (state != State.FLYING && state != State.SKIPPING) {
            return false
        }
        val flyPath = path ?: return false
        val current = Resource.mapRegion ?: return false
        current.scene ?: return false
        val base = current.baseCoordinates

        // Ground height at the seal tile is the origin for path heights; path z counts tiles
        // upward, while world z falls as height rises.
        val sealZ = MapRegion.tileheightForAbsolutePosition(
            ((SEAL_X - base.x) * TILE).toInt(),
            ((SEAL_Y - base.y) * TILE).toInt(),
            0,
        ).toDouble()
        val fx = Camera.cameraPositionAbsoluteX.toDouble()
        val fy = Camera.cameraPositionAbsoluteY.toDouble()
        val fz = Camera.cameraPositionAbsoluteZ.toDouble()
        // Heading comes from cameraRoll and pitch from cameraYaw, the same fields written back
        // below; pitch is mapped to -8192..8192, so 15000 becomes -1384.
        val heading = Camera.cameraRoll * 2 * Math.PI / ANGLE_UNITS
        var pitchUnits = Math.floorMod(Camera.cameraYaw, ANGLE_UNITS)
        if (pitchUnits > ANGLE_UNITS / 2) {
            pitchUnits -= ANGLE_UNITS
        }
        val pitch = pitchUnits * 2 * Math.PI / ANGLE_UNITS
        val reach = ThirdPersonCamera.targetDistance().toDouble()
        // The follow look point lies reach units in front of the current camera, found from
        // heading and pitch.
        toPath(fx, fy, fz, base.x, base.y, sealZ, followEye)
        toPath(
            fx - sin(heading) * cos(pitch) * reach,
            fy + cos(heading) * cos(pitch) * reach,
            fz + sin(pitch) * reach,
            base.x,
            base.y,
            sealZ,
            followLook,
        )
        // Hands the path the time and the follow eye and look; evaluate writes into eye and look.
        flyPath.evaluate(time, followEye, followLook, eye, look)

        var ex = (eye[0] - base.x) * TILE
        var ey = (eye[1] - base.y) * TILE
        // Converts back to world units: with sealZ -1000 and eye[2] 2, ez is -1000 - 1024 = -2024.
        var ez = sealZ - eye[2] * TILE
        // Keep the camera clear of the ground, easing the rule out over the end of the flight.
        val duration = flyPath.duration
        // Weight is 1 until the last 2 s, then linear to 0: with duration 10 and time 9 it is 0.5.
        val clearanceWeight = ((duration - time) / CLEARANCE_FADE_SECONDS).coerceIn(0.0, 1.0)
        if (clearanceWeight > 0.0) {
            val ceiling = MapRegion.tileheightForAbsolutePosition(ex.toInt(), ey.toInt(), 0) - TILE * GROUND_CLEARANCE_TILES
            // A larger z is lower, so a camera below the ceiling is raised by the weighted excess:
            // 200 units below at weight 0.5 moves up 100.
            if (ez > ceiling) {
                ez -= (ez - ceiling) * clearanceWeight
            }
        }

        val tx = (look[0] - base.x) * TILE
        val ty = (look[1] - base.y) * TILE
        val tz = sealZ - look[2] * TILE
        val dx = tx - ex
        val dy = ty - ey
        val dz = tz - ez
        val h = -atan2(dx, dy)
        // Direction is found from the eye before clamping, so a clamped eye still faces the path's
        // look point.
        val p = atan2(dz, sqrt(dx * dx + dy * dy))

        // Keeps the eye inside the loaded scene, one unit short of its far edge.
        ex = ex.coerceIn(0.0, current.sceneSizeX * TILE - 1)
        ey = ey.coerceIn(0.0, current.sceneSizeY * TILE - 1)
        CinematicCamera.x = ex
        CinematicCamera.y = ey
        CinematicCamera.z = ez
        CinematicCamera.heading = h
        CinematicCamera.pitch = p
        CinematicCamera.bank = 0.0

        // Mirror the placement into the client camera fields.
        Camera.cameraPositionAbsoluteX = ex.roundToInt()
        Camera.cameraPositionAbsoluteY = ey.roundToInt()
        Camera.cameraPositionAbsoluteZ = ez.roundToInt()
        // Radians to angle units, wrapped by the mask: a heading of -π/2 gives -4096, which
        // becomes 12288.
        Camera.cameraRoll = (h * ANGLE_UNITS / (2 * Math.PI)).roundToInt() and (ANGLE_UNITS - 1)
        Camera.cameraYaw = (p * ANGLE_UNITS / (2 * Math.PI)).roundToInt() and (ANGLE_UNITS - 1)
        Camera.cameraPitch = 0
        cameraPlaced = true
        // Logs only the first placement of a flight, with the wait since the request.
        if (!firstCameraPlaced) {
            firstCameraPlaced = true
            log("first camera placed at t=${"%.2f".format(time)} (wait ${"%.2f".format((System.nanoTime() - requestedNanos) / 1e9)}s)")
        }
        return true
    }

    private fun toPath(x: Double, y: Double, z: Double, baseX: Int, baseY: Int, sealZ: Double, out: DoubleArray) {
        out[0] = baseX + x / TILE
        out[1] = baseY + y / TILE
        out[2] = (sealZ - z) / TILE
    }

    @JvmStatic
    fun drawScreen() {
        // After landing the state is IDLE, so only the tail capture runs.
        if (state == State.IDLE) {
            captureLanding()
        }
        if (state == State.IDLE) {
            return
        }
        val toolkit = Renderers.activeToolkit ?: return
        val canvas = GameShell.gameCanvas ?: return
        val width = canvas.width
        val height = canvas.height
        if (width <= 0 || height <= 0) {
            return
        }
        val flyPath = path ?: return

        // Draw over the whole canvas.
        toolkit.resetClipping()
        // Black until place() has succeeded this frame, which hides the scene during WAITING.
        if (state == State.WAITING || ((state == State.FLYING || state == State.SKIPPING) && !cameraPlaced)) {
            // Solid black until the first camera is placed.
            toolkit.drawFilledRectangle(0, 0, width, height, OPAQUE_BLACK, BLEND_ALPHA)
            return
        }
        if (state == State.FLYING) {
            val smooth = smooth(time / LETTERBOX_IN_SECONDS)
            val duration = flyPath.duration
            // Ease-in times ease-out: at time 0.5, or with 0.9 s left, the factor is 0.5.
            letterboxNow = smooth * smooth((duration - time) / LETTERBOX_OUT_SECONDS)
        }
        // Bar height per edge: a 1000 px canvas with letterbox 0.1 at factor 0.5 gives 50 px top
        // and bottom.
        val bar = (height * flyPath.letterbox * letterboxNow).roundToInt()
        if (state != State.FADING_IN && bar > 0) {
            toolkit.drawFilledRectangle(0, 0, width, bar, OPAQUE_BLACK, BLEND_ALPHA)
            toolkit.drawFilledRectangle(0, height - bar, width, bar, OPAQUE_BLACK, BLEND_ALPHA)
        }

        val black = when (state) {
            // At time 0.4 the start fade leaves 1 - smooth(0.5) = 0.5 black.
            State.FLYING -> 1.0 - smooth(time / START_FADE_SECONDS)
            // A skip fades to black first, then fades back in.
            State.SKIPPING -> maxOf(1.0 - smooth(time / START_FADE_SECONDS), smooth((System.nanoTime() - skipNanos) / 1e9 / SKIP_FADE_OUT_SECONDS))
            State.FADING_IN -> 1.0 - smooth((System.nanoTime() - fadeInNanos) / 1e9 / SKIP_FADE_IN_SECONDS)
            else -> 0.0
        }
        // Near-invisible overlays are skipped; the opacity goes into the alpha byte over black.
        if (black > 0.002) {
            toolkit.drawFilledRectangle(0, 0, width, height, ((black.coerceAtMost(1.0) * 255).roundToInt() shl 24), BLEND_ALPHA)
        }
        // Captured after all overlays, so frames include bars and fades; sprites are flushed first
        // so they appear in the copy.
        capture?.let { capturer ->
            (toolkit as? ModernGLToolkit)?.spriteRenderer?.flush("sanctum fly-by capture")
            capturer.add(toolkit.copyPixelRectangle(0, 0, width, height), width, height)
        }
    }

    // Keeps capturing frames for a while after landing, then closes the writer.
    private fun captureLanding() {
        val capturer = capture ?: return
        val toolkit = Renderers.activeToolkit ?: return
        val canvas = GameShell.gameCanvas ?: return
        // Post-decrement: a tail of 60 captures 60 frames and closes on the next call, or at once
        // if the canvas has no size.
        if (captureTail-- <= 0 || canvas.width <= 0 || canvas.height <= 0) {
            capturer.close()
            capture = null
            return
        }
        toolkit.resetClipping()
        (toolkit as? ModernGLToolkit)?.spriteRenderer?.flush("sanctum fly-by capture")
        capturer.add(toolkit.copyPixelRectangle(0, 0, canvas.width, canvas.height), canvas.width, canvas.height)
    }

    /**
     * Clamped smoothstep 3u² - 2u³: 0 below 0, 1 above 1, and 0.5 at u = 0.5.
     */
    private fun smooth(u: Double): Double {
        val clamped = u.coerceIn(0.0, 1.0)
        return clamped * clamped * (3.0 - 2.0 * clamped)
    }

    private fun log(message: String) {
        System.err.println("[SanctumFlyby] $message")
    }

    /**
     * Captured frames go to a queue feeding a writer thread, which encodes them as JPEG files.
     */
    private class FrameWriter(private val folder: File) {
        private class Frame(val index: Int, val pixels: IntArray, val width: Int, val height: Int)

        /**
         * Holds six frames; put then blocks the render thread until the writer catches up.
         */
        private val queue = ArrayBlockingQueue<Frame>(6)
        /**
         * Sentinel matched by identity that ends the writer loop.
         */
        private val stopFrame = Frame(-1, IntArray(0), 0, 0)
        /**
         * Numbers the files and counts queued frames, which close() reports.
         */
        private var next = 0
        private val thread = Thread({ run() }, "sanctum-flyby-capture").apply {
            // A daemon thread, so it does not keep the JVM alive.
            isDaemon = true
            start()
        }

        init {
            folder.mkdirs()
            log("capturing frames to $folder")
        }

        fun add(pixels: IntArray, width: Int, height: Int) {
            // Drop frames whose pixel count doesn't match their size.
            if (pixels.size != width * height) {
                return
            }
            queue.put(Frame(next++, pixels, width, height))
        }

        fun close() {
            queue.put(stopFrame)
            // Waits at most 5 s for queued frames to be written.
            thread.join(5000)
            log("captured $next frames")
        }

        private fun run() {
            // Takes the first JPEG writer and reuses it for every frame at quality 0.93.
            val writer = ImageIO.getImageWritersByFormatName("jpg").next()
            val param = writer.defaultWriteParam.apply {
                compressionMode = ImageWriteParam.MODE_EXPLICIT
                compressionQuality = 0.93f
            }
            while (true) {
                val frame = queue.take()
                if (frame === stopFrame) {
                    break
                }
                try {
                    val image = BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_RGB)
                    image.setRGB(0, 0, frame.width, frame.height, frame.pixels, 0, frame.width)
                    // Zero-padded names such as frame-00042.jpg keep the files in sort order.
                    val name = "frame-%05d.jpg".format(frame.index)
                    ImageIO.createImageOutputStream(File(folder, name)).use { out ->
                        writer.output = out
                        writer.write(null, IIOImage(image, null, null), param)
                    }
                } catch (e: Throwable) {
                    log("frame ${frame.index} write failed: $e")
                }
            }
            writer.dispose()
        }
    }
}
