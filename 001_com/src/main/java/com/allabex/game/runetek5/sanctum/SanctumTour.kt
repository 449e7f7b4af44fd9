package com.allabex.game.runetek5.sanctum

import com.obnoria.bot.Bot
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
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The sanctum tour cinematic, client side. Server packets queue, cue, end or
 * abort it; every frame it drives [CinematicCamera] through the scripted
 * stops, letterboxes the viewport, shows the spoken line as a caption, offers
 * a skip button and highlights the home tab.
 *
 * Moving to a stop either flies there along an arc or, for a "cut" stop,
 * dips to black and jumps.
 */
object SanctumTour {

    /** The only cinematic this build understands. */
    const val MOVIE = 21

    private const val KIND_PREPARE = 0
    private const val KIND_CUE = 1
    private const val KIND_END = 2
    private const val KIND_ABORT = 3
    private const val ACK_LOADED = 1
    private const val ACK_FAILED = 3
    private const val ANGLE_UNITS = 16384
    private const val QUEUE_TIMEOUT_NANOS = 40_000_000_000L

    /** Air kept between a flying camera and the ground, in tiles. */
    private const val GROUND_CLEARANCE_TILES = 1.2
    private const val ARC_LIFT_TILES = 4.0

    /** Moves shorter than this rise proportionally less. */
    private const val ARC_REFERENCE_SECONDS = 1.8

    /** Travel, in tiles, at which the arc reaches its full height. */
    private const val ARC_FULL_TRAVEL_TILES = 15.0
    private const val DRIFT_TILES_PER_SECOND = 0.22
    private const val SUBTITLE_FADE_SECONDS = 0.25
    private const val SUBTITLE_TAIL_SECONDS = 0.4
    private const val TICK_SECONDS = 0.6
    private const val NANOS_PER_SECOND = 1e9
    private const val MAX_STEP_SECONDS = 0.1
    private const val BLEND_ALPHA = 1
    private const val OPAQUE_BLACK = -16777216

    enum class State { IDLE, QUEUED, RUNNING, ENDING, SKIP_OUT, SKIP_IN }

    @JvmStatic
    var state = State.IDLE
        private set

    // -------- script, loaded on prepare --------

    private class Line(val id: String, val text: String, val seconds: Double)

    private class Stop(
        val cue: Int,
        val line: String?,
        val eye: DoubleArray?,
        val look: DoubleArray?,
        val follow: Boolean,
        val hud: Boolean,
        val spotlight: Boolean,
        /** Seconds the camera takes to reach this stop. */
        val move: Double,
        /** Seconds the voice waits before starting, so the shot settles first. */
        val lead: Double,
        /** Snap to the stop through black, instead of flying there. */
        val cut: Boolean,
    )

    private class Script(
        val speaker: String,
        val skipAfter: Double,
        val letterbox: Double,
        val stops: Map<Int, Stop>,
        val lines: Map<String, Line>,
    )

    private var script: Script? = null

    /** The stop the camera is currently travelling to. */
    private var stop: Stop? = null

    // -------- timing --------

    private var queuedNanos = 0L

    /** When the player was first seen at the arrival while queued; 0 when not. */
    private var readySinceNanos = 0L

    /** Held at the arrival this long before the movie starts. */
    private const val SETTLE_NANOS = 300_000_000L
    private var startedNanos = 0L
    private var cueNanos = 0L
    private var lastFrameNanos = 0L
    private var phaseNanos = 0L
    /** Seconds after the cue that the current line stays on screen. */
    private var subtitleUntil = 0.0
    /** 0..1: how far the HUD is shown; 0 is hidden. */
    private var hudNow = 0.0

    private const val ESCAPE_KEY = 13

    /** Seconds the camera takes to fly back to the player at the end. */
    private const val END_MOVE_SECONDS = 1.4

    private const val SKIP_FADE_OUT_SECONDS = 0.30
    private const val SKIP_FADE_IN_SECONDS = 0.45

    // -------- the captions --------
    //
    // Each line is baked into one sprite.

    private var subtitle: NativeSprite? = null
    private var subtitleToolkit: AbstractToolkit? = null
    private var subtitleKey = ""
    private var subtitleWidth = 0
    private var subtitleHeight = 0


    /** Camera eye and look points: flight start, flight target and current pose. */
    private val fromEye = DoubleArray(3)
    private val fromLook = DoubleArray(3)
    private val toEye = DoubleArray(3)
    private val toLook = DoubleArray(3)
    private val curEye = DoubleArray(3)
    private val curLook = DoubleArray(3)

    /** The player's own camera this frame. */
    private val followEye = DoubleArray(3)
    private val followLook = DoubleArray(3)
    private var targetFollows = false
    private var placedOnce = false

    /** Seconds the current flight takes; 0 jumps straight to the target. */
    private var moveSeconds = 0.0

    /** Peak height of the current flight's arc, in tiles. */
    private var arcLift = 0.0

    // -------- skip button --------

    private var skipSprite: NativeSprite? = null

    /** The toolkit the button sprite was uploaded through; it dies with it. */
    private var skipToolkit: AbstractToolkit? = null

    /** The canvas size the button was baked for, so a resize rebakes it. */
    private var skipKey = 0L
    private var skipWidth = 0
    private var skipHeight = 0
    private var skipX = 0
    private var skipY = 0

    // -------- the sliding spotlight --------

    /** The pulsing ring over the home tab. */
    private var ring: NativeSprite? = null
    private var ringToolkit: AbstractToolkit? = null
    private var ringSize = 0

    /** Screen rect of the home tab, noted when the interface draws it. */
    private var homeX = 0
    private var homeY = 0
    private var homeW = 0
    private var homeH = 0
    private var homeDrawnNanos = 0L

    /** Scene units per tile. */
    private const val TILE = 512.0

    // -------- hooks --------

    /** True while the tour drives the camera. */
    @JvmStatic
    fun active(): Boolean = state != State.IDLE && state != State.QUEUED

    /** Player input is frozen while the tour runs. */
    @JvmStatic
    fun locksInput(): Boolean = active()

    /** The HUD and all open interfaces are out of the picture. */
    @JvmStatic
    fun hidesHud(): Boolean = (active() && hudNow < 0.5) || settling()

    /** Queued with the player already held at the arrival: the HUD goes ahead of the start. */
    private fun settling(): Boolean = state == State.QUEUED && readySinceNanos != 0L

    /**
     * While the HUD is hidden, every component is skipped except containers,
     * the game window and content type 1403.
     */
    @JvmStatic
    fun skipsComponent(component: Component): Boolean =
        hidesHud() && component.type != ComponentType.CONTAINER &&
            component.contentType != ComponentContentType.GAME_WINDOW &&
            component.contentType != ComponentContentType.CONTENT_TYPE_1403

    // -------- server --------

    /**
     * Applies a cinematic packet. Returns true when the movie named by it is
     * the tour's and false for anything else.
     */
    @JvmStatic
    fun onServer(kind: Int, movie: Int, cue: Int, dx: Int): Boolean {
        if (movie != MOVIE) return false
        when (kind) {
            KIND_PREPARE -> queue()
            KIND_CUE -> cue(cue, dx)
            KIND_END -> if (active()) end()
            KIND_ABORT -> when (state) {
                State.QUEUED -> finishNow("server abort while queued")
                // Abort skips without sending the failed ack; only a skip by the player sends it.
                State.RUNNING, State.ENDING -> beginSkip(ack = false)
                else -> {}
            }
        }
        return true
    }

    private fun queue() {
        val parsed = try {
            load()
        } catch (failure: Exception) {
            log("tour script failed to load: $failure")
            return // no movie at all beats a broken one
        }
        // A running tour is shut down only after the new script parsed, so a bad file leaves the
        // current tour alone. This check misses QUEUED, so a requeue while waiting just replaces
        // the script and restarts the timeout.
        if (active()) finishNow("requeued")
        script = parsed
        stop = null
        queuedNanos = System.nanoTime()
        readySinceNanos = 0L
        state = State.QUEUED
        log("queued: ${parsed.stops.size} stops, ${parsed.lines.size} lines")
    }

    private fun cue(index: Int, holdTicks: Int) {
        val script = script ?: return
        // A cue that arrives while still queued starts the tour at once, without waiting out the
        // settle window.
        if (state == State.QUEUED) start()
        if (state != State.RUNNING) return
        val next = script.stops[index]
        if (next == null) {
            log("no stop for cue $index")
            return
        }
        val now = System.nanoTime()
        // The new flight starts from the current pose, not the last target, so a cue arriving
        // mid-flight carries on from where the camera is without a jump.
        System.arraycopy(curEye, 0, fromEye, 0, 3)
        System.arraycopy(curLook, 0, fromLook, 0, 3)
        targetFollows = next.follow
        if (!next.follow) {
            // A non-follow stop always has eye and look: load() fills them for every stop whose
            // shot is not "follow".
            System.arraycopy(next.eye!!, 0, toEye, 0, 3)
            System.arraycopy(next.look!!, 0, toLook, 0, 3)
        }
        moveSeconds = next.move
        // Flights rise in an arc, lower for short moves; cuts and follow moves stay level.
        arcLift = if (!next.follow && !next.cut) {
            // Flights of 1.8 s or longer get the full 4-tile arc, and shorter ones scale down
            // linearly: a 0.9 s move peaks at 2 tiles.
            ARC_LIFT_TILES * (next.move / ARC_REFERENCE_SECONDS).coerceAtMost(1.0)
        } else 0.0
        stop = next
        cueNanos = now
        val line = next.line
        if (line != null) {
            SanctumTourVoice.play(line, now + (next.lead * NANOS_PER_SECOND).toLong())
        }
        // A line stays on screen for its spoken length; camera-only stops
        // hold for their tick length.
        val spoken = next.line?.let { script.lines[it]?.seconds } ?: 0.0
        // A voiced stop holds for lead + spoken + 0.4 s after the cue. A camera-only stop holds
        // for its ticks at 0.6 s each, less the fade, so its caption window closes before the next
        // tick.
        subtitleUntil = if (spoken > 0.0) next.lead + spoken + SUBTITLE_TAIL_SECONDS
        else holdTicks * TICK_SECONDS - SUBTITLE_FADE_SECONDS
        log("cue $index (${next.line ?: "camera"}) hold=${holdTicks}t")
    }

    private fun start() {
        state = State.RUNNING
        startedNanos = System.nanoTime()
        lastFrameNanos = 0L
        placedOnce = false
        havePose = false
        hudNow = 0.0
        targetFollows = true // the first beat is the viewer's own camera
        moveSeconds = 0.0    // ...and it holds there until the first cue
        SanctumSpotlight.reset()
        SanctumTourVoice.begin()
        PacketEncoder.sendCinematicAck(ACK_LOADED, MOVIE)
        log("started")
    }

    private fun end() {
        if (state != State.RUNNING) return
        // Fly back to the follow camera from wherever the camera is now.
        System.arraycopy(curEye, 0, fromEye, 0, 3)
        System.arraycopy(curLook, 0, fromLook, 0, 3)
        targetFollows = true
        moveSeconds = END_MOVE_SECONDS
        phaseNanos = System.nanoTime()
        state = State.ENDING
        stop = null
        log("ending")
    }

    private fun beginSkip(ack: Boolean) {
        if (state != State.RUNNING && state != State.ENDING) return
        if (ack) PacketEncoder.sendCinematicAck(ACK_FAILED, MOVIE)
        SanctumTourVoice.stopLine()
        state = State.SKIP_OUT
        phaseNanos = System.nanoTime()
        log(if (ack) "skipped by the player" else "aborted by the server")
    }

    private fun finishNow(why: String) {
        SanctumTourVoice.end()
        SanctumSpotlight.reset()
        state = State.IDLE
        stop = null
        log("stopped ($why)")
    }

    /** Stops the tour at once, if one is in progress. */
    @JvmStatic
    fun reset() {
        if (state != State.IDLE) finishNow("reset")
    }

    /** Whether a debug command is meant for the tour. */
    @JvmStatic
    fun handles(command: String): Boolean =
        command.equals("tour", ignoreCase = true) || command.startsWith("tour ", ignoreCase = true)

    @JvmStatic
    fun execute(command: String): String {
        val words = command.trim().split(' ').filter { it.isNotEmpty() }
        return when (words.getOrNull(1)?.lowercase()) {
            "skip" -> if (state == State.RUNNING) {
                beginSkip(ack = true)
                "tour skipped"
            } else "no tour running ($state)"
            // Presses an interface component through the bot.
            "click" -> {
                val numbers = words.drop(2).mapNotNull { it.toIntOrNull() }
                if (numbers.size < 2) {
                    "tour click <interface> <component> [op]"
                } else {
                    Bot.clickButton(numbers[0], numbers[1], -1, -1, numbers.getOrElse(2) { 1 })
                    "clicked ${numbers[0]}:${numbers[1]} op ${numbers.getOrElse(2) { 1 }}"
                }
            }

            else -> {
                val cue = stop?.cue
                val line = stop?.line
                val hud = String.format("%.2f", hudNow)
                val spot = String.format("%.2f", SanctumSpotlight.alpha())
                "tour state=$state stop=$cue line=$line hud=$hud spot=$spot"
            }
        }
    }

    /** The last mouse press while running, consumed by [tick]. */
    @Volatile
    private var clickX = -1
    @Volatile
    private var clickY = -1

    @JvmStatic
    fun mousePressed(x: Int, y: Int) {
        if (state == State.RUNNING) {
            clickX = x
            clickY = y
        }
    }

    /**
     * Polls for a skip: Escape, or a press on the skip button, once the
     * script's skipAfter has passed.
     */
    @JvmStatic
    fun tick() {
        if (state != State.RUNNING) return
        val script = script ?: return
        val x = clickX
        val y = clickY
        clickX = -1
        clickY = -1
        // The pending click is cleared before the skipAfter check, so a press made too early is
        // dropped instead of firing once the button appears.
        if (seconds(startedNanos) < script.skipAfter) return
        val keyboard = KeyRecorder.keyRecorder?.held(ESCAPE_KEY) ?: false
        // A click is stored only while RUNNING and reset to -1 after each read, so x >= 0 means a
        // fresh press. skipWidth is 0 until the button has been drawn.
        val onButton = x >= 0 && skipWidth > 0 &&
            x in skipX until skipX + skipWidth && y in skipY until skipY + skipHeight

        if (keyboard || onButton) beginSkip(ack = true)
    }

    // -------- per frame --------

    /** Called once per frame. */
    @JvmStatic
    fun frame() {
        if (state == State.IDLE) return
        val now = System.nanoTime()
        // The step is 0 on the first frame after start() clears lastFrameNanos and never more than
        // 0.1 s, so a stall cannot snap the HUD blend. The clock is stamped before the logged-in
        // check so the next frame does not see the time spent out of game.
        val dt = if (lastFrameNanos == 0L) 0.0 else ((now - lastFrameNanos) / NANOS_PER_SECOND).coerceAtMost(MAX_STEP_SECONDS)
        lastFrameNanos = now
        if (Client.gameState != GameState.LOGGED_INGAME) return

        when (state) {
            State.QUEUED -> {
                // A flyby in flight keeps the tour waiting behind it.
                if (SanctumFlyby.active()) {
                    readySinceNanos = 0L
                    return
                }
                if (!ready()) {
                    readySinceNanos = 0L
                    // The 40-second timeout counts from queueing and applies only while the player
                    // is not at the arrival.
                    if (now - queuedNanos > QUEUE_TIMEOUT_NANOS) finishNow("player never reached the arrival")
                    return
                }
                // Start once the player has been at the arrival for the settle window.
                if (readySinceNanos == 0L) readySinceNanos = now
                // The player must stay at the arrival for 0.3 s without a break; leaving at any
                // point resets readySinceNanos and the window starts over.
                if (now - readySinceNanos >= SETTLE_NANOS) start()
            }
            State.RUNNING -> {
                holdPose()
                val target = if (stop?.hud == true) 1.0 else 0.0
                // Each frame the HUD eases toward its target by dt * 6 of the remaining gap,
                // capped at all of it. At 60 fps that is a tenth of the gap per frame.
                hudNow += (target - hudNow) * (dt * 6).coerceAtMost(1.0)
            }
            State.ENDING -> {
                holdPose()
                hudNow += (1.0 - hudNow) * (dt * 6).coerceAtMost(1.0)
                if (seconds(phaseNanos) >= moveSeconds) finishNow("landed")
            }
            State.SKIP_OUT -> {
                holdPose()
                if (seconds(phaseNanos) >= SKIP_FADE_OUT_SECONDS) {
                    state = State.SKIP_IN
                    phaseNanos = now
                    // The voice stops once the picture is black.
                    SanctumTourVoice.end()
                }
            }
            State.SKIP_IN -> if (seconds(phaseNanos) >= SKIP_FADE_IN_SECONDS) finishNow("skip faded in")
            State.IDLE -> {}
        }

        // The spotlight shows only on a spotlight stop with the HUD up and
        // the home tab drawn recently.
        val want = state == State.RUNNING && stop?.spotlight == true && hudNow > 0.5 && homeFresh()
        SanctumSpotlight.frame(want, dt)
    }

    /** True once the map has loaded and the player stands at the arrival. */
    private fun ready(): Boolean {
        if (Client.MAP_LOADING_STAGE != 1) return false
        if (Resource.mapRegionLoaderTask?.isLoadingRegion() == true) return false
        val region = Resource.mapRegion ?: return false
        if (region.getScene() == null) return false
        val me = PlayerUpdate.MY_PLAYER ?: return false
        // The player's tile is region-local; the base makes it absolute.
        val base = region.getBaseCoordinates()
        // movementBaseX[0] and movementBaseY[0] are the player's current region-local tile.
        return SanctumArrival.near(base.x + me.movementBaseX[0], base.y + me.movementBaseY[0])
    }

    private var havePose = false
    private var poseYaw = 0
    private var posePitch = 0
    private var poseDistance = 0.0

    /** Keeps the player camera's angles and zoom at the pose it had when the tour started. */
    private fun holdPose() {
        if (!havePose) {
            // Stored without the camera randomisation, which is taken off again on every write.
            poseYaw = Math.floorMod(Camera.camAngleY.toInt() + Camera.cameraRandomisationA, ANGLE_UNITS)
            posePitch = Camera.camAngleX.toInt()
            poseDistance = ThirdPersonCamera.targetDistance()
            havePose = true
        }
        Camera.camAngleY =
            Math.floorMod(poseYaw - Camera.cameraRandomisationA, ANGLE_UNITS).toFloat()
        Camera.camAngleX = ThirdPersonCamera.clampPitch(posePitch.toFloat())
        // The zoom is rewritten only when it differs, and only when one was captured (greater than
        // 0).
        if (poseDistance > 0 && ThirdPersonCamera.targetDistance() != poseDistance) {
            ThirdPersonCamera.setDistance(poseDistance)
        }
    }

    /**
     * Sets the scene camera for this frame.
     *
     * @return true if the pose was applied.
     */
    @JvmStatic
    fun place(): Boolean {
        // The camera is still placed in SKIP_OUT so the shot holds while it fades to black.
        // SKIP_IN hands the camera back to the player.
        if (state != State.RUNNING && state != State.ENDING && state != State.SKIP_OUT) return false
        val region = Resource.mapRegion ?: return false
        if (region.getScene() == null) return false
        val base = region.getBaseCoordinates()
        // The player camera's own eye and look point.
        val absX = Camera.cameraPositionAbsoluteX.toDouble()
        val absY = Camera.cameraPositionAbsoluteY.toDouble()
        val absZ = Camera.cameraPositionAbsoluteZ.toDouble()
        val roll = Camera.cameraRoll * 2 * PI / ANGLE_UNITS
        var yaw = Math.floorMod(Camera.cameraYaw, ANGLE_UNITS)
        if (yaw > ANGLE_UNITS / 2) yaw -= ANGLE_UNITS
        // The engine's cameraYaw field carries the vertical angle, so it becomes pitch here, while
        // cameraRoll carries the heading. Folding it into -8192..8192 first keeps sin(pitch)
        // signed, so looking down and looking up give opposite look-point heights.
        val pitch = yaw * 2 * PI / ANGLE_UNITS
        val distance = ThirdPersonCamera.targetDistance()
        followEye[0] = absX; followEye[1] = absY; followEye[2] = absZ
        followLook[0] = absX - sin(roll) * cos(pitch) * distance
        followLook[1] = absY + cos(roll) * cos(pitch) * distance
        followLook[2] = absZ + sin(pitch) * distance
        if (!placedOnce) {
            // The first flight starts from wherever the player camera is.
            placedOnce = true
            System.arraycopy(followEye, 0, curEye, 0, 3)
            System.arraycopy(followLook, 0, curLook, 0, 3)
            System.arraycopy(followEye, 0, fromEye, 0, 3)
            System.arraycopy(followLook, 0, fromLook, 0, 3)
        }

        val target = DoubleArray(6) // eye x,y,z, look x,y,z - scene frame
        if (targetFollows) {
            System.arraycopy(followEye, 0, target, 0, 3)
            System.arraycopy(followLook, 0, target, 3, 3)
        } else {
            // Eye and look both take the ground under the look point, so a shot's eye height is
            // measured against the spot it frames rather than the terrain beneath the eye.
            val ground = groundAt(toLook, base.x, base.y)
            toScene(toLook, base.x, base.y, ground, target, 3)
            toScene(toEye, base.x, base.y, ground, target, 0)
            // Once the flight has landed, the eye keeps drifting slowly
            // toward the look point.
            val held = if (state == State.RUNNING) {
                // Drift starts only after the move time has passed and grows without limit while
                // the stop holds. At 0.22 tiles a second, four seconds past landing moves the eye
                // about 0.88 tiles (450 units) toward the look point, in x and y only.
                val beat = (seconds(cueNanos) - moveSeconds).coerceAtLeast(0.0)
                beat * DRIFT_TILES_PER_SECOND * TILE
            } else 0.0
            if (held > 0.0) {
                val dx = target[3] - target[0]
                val dy = target[4] - target[1]
                // At least 1 so an eye directly above its look point does not divide by zero.
                val len = sqrt(dx * dx + dy * dy).coerceAtLeast(1.0)
                target[0] += dx / len * held
                target[1] += dy / len * held
            }
        }

        // While ending, flight time counts from end(); otherwise it counts from the last cue.
        val since = if (state == State.ENDING) seconds(phaseNanos) else seconds(cueNanos)
        val t = if (moveSeconds <= 0.0) 1.0
            else if (cutting()) cutProgress(since, moveSeconds)
            else smooth(since / moveSeconds)
        // The camera rises and settles along the flight; short hops rise less.
        val travelX = target[0] - fromEye[0]
        val travelY = target[1] - fromEye[1]
        val travelTiles = sqrt(travelX * travelX + travelY * travelY) / TILE
        // The lift is a half sine over the move: 0 at both ends and full at mid-flight. It is
        // scaled by the stop's arcLift and by travel, so a move of 1.8 s or longer over 7.5 tiles
        // peaks at 4 * 0.5 = 2 tiles. It is subtracted from z because up is negative.
        val lift = if (targetFollows || moveSeconds <= 0.0) 0.0 else
            sin(PI * (since / moveSeconds).coerceIn(0.0, 1.0)) * arcLift *
                (travelTiles / ARC_FULL_TRAVEL_TILES).coerceAtMost(1.0)
        for (i in 0 until 3) {
            curEye[i] = fromEye[i] + (target[i] - fromEye[i]) * t
            curLook[i] = fromLook[i] + (target[3 + i] - fromLook[i]) * t
        }
        curEye[2] -= lift * TILE

        var ex = curEye[0]; var ey = curEye[1]; var ez = curEye[2]

        // Keep the eye above the ground (z grows downward), easing the limit
        // off as a return to the player camera completes.
        val followWeight = if (targetFollows) t else 0.0
        // The clearance only pushes the eye up toward 1.2 tiles above the terrain under it, never
        // down. Its pull fades with t on a return to the player camera, so the landing matches the
        // player camera exactly.
        if (followWeight < 1.0) {
            val ceiling = MapRegion.tileheightForAbsolutePosition(ex.toInt(), ey.toInt(), 0) -
                GROUND_CLEARANCE_TILES * TILE
            if (ez > ceiling) ez -= (ez - ceiling) * (1.0 - followWeight)
        }

        val dx = curLook[0] - ex
        val dy = curLook[1] - ey
        val dz = curLook[2] - ez
        val heading = -atan2(dx, dy)
        val pitch2 = atan2(dz, sqrt(dx * dx + dy * dy))

        // The eye is clamped to the scene only after heading and pitch are worked out, so the view
        // direction still comes from the unclamped position.
        ex = ex.coerceIn(0.0, region.sceneSizeX * TILE - 1)
        ey = ey.coerceIn(0.0, region.sceneSizeY * TILE - 1)

        CinematicCamera.x = ex
        CinematicCamera.y = ey
        CinematicCamera.z = ez
        CinematicCamera.heading = heading
        CinematicCamera.pitch = pitch2
        CinematicCamera.bank = 0.0

        // The engine's camera fields get the same pose, rounded.
        Camera.cameraPositionAbsoluteX = ex.roundToInt()
        Camera.cameraPositionAbsoluteY = ey.roundToInt()
        Camera.cameraPositionAbsoluteZ = ez.roundToInt()
        // Written back with the same swap place() reads it with: heading into cameraRoll and pitch
        // into cameraYaw, each masked into 0..16383 so a negative angle wraps. For example a
        // heading of -PI/2 rounds to -4096 and masks to 12288.
        Camera.cameraRoll = (heading * ANGLE_UNITS / (Math.PI * 2)).roundToInt() and 16383
        Camera.cameraYaw = (pitch2 * ANGLE_UNITS / (Math.PI * 2)).roundToInt() and 16383
        Camera.cameraPitch = 0
        return true
    }

    private fun toScene(point: DoubleArray, baseX: Int, baseY: Int, ground: Double,
                        out: DoubleArray, at: Int) {
        out[at + 0] = (point[0] - baseX) * TILE
        out[at + 1] = (point[1] - baseY) * TILE
        // Script heights are tiles above the ground under the look point, and scene z grows
        // downward, so height is subtracted from the terrain value. A height of 2 tiles on ground
        // at 0 gives -1024.
        out[at + 2] = ground - point[2] * TILE
    }

    /** Terrain height under a point given in tiles, in scene units. */
    private fun groundAt(point: DoubleArray, baseX: Int, baseY: Int): Double =
        MapRegion.tileheightForAbsolutePosition(
            ((point[0] - baseX) * TILE).toInt(),
            ((point[1] - baseY) * TILE).toInt(),
            0
        ).toDouble()

    /** Drawn over the finished frame, on top of the cinematic viewport. */
    @JvmStatic
    fun drawScreen() {
        if (state == State.IDLE || state == State.QUEUED) {
            // Nothing on screen: free the sprites.
            releaseSprites()
            SanctumSpotlight.release()
            return
        }
        val toolkit = Renderers.activeToolkit ?: return
        val gameCanvas = GameShell.gameCanvas ?: return
        val width = gameCanvas.getWidth()
        val height = gameCanvas.getHeight()
        if (width <= 0 || height <= 0) return
        val script = script ?: return
        toolkit.resetClipping()

        // The bars ease in over the first second and give way to the HUD;
        // at the end they ease out with the flight home.
        val elapsed = seconds(startedNanos)
        val grade = when (state) {
            State.RUNNING -> smooth(elapsed / 1.0) * (1.0 - hudNow)
            // Divides by moveSeconds, which end() always sets to 1.4, so it cannot be zero here.
            State.ENDING -> 1.0 - smooth(seconds(phaseNanos) / moveSeconds)
            else -> letterboxNow
        }
        letterboxNow = grade
        val bar = (height * script.letterbox * letterboxNow).roundToInt()
        // In SKIP_IN the bars are no longer drawn, so the player's view fades back in without
        // them.
        if (bar > 0 && state != State.SKIP_IN) {
            toolkit.drawFilledRectangle(0, 0, width, bar, OPAQUE_BLACK, BLEND_ALPHA)
            toolkit.drawFilledRectangle(0, height - bar, width, bar, OPAQUE_BLACK, BLEND_ALPHA)
        }

        SanctumSpotlight.draw(toolkit, width, height, homeRect(), seconds(cueNanos))

        if (state == State.RUNNING) {
            if (stop?.hud == true) drawHomeHighlight(toolkit)
            drawSubtitle(toolkit, script, width, height)
            if (elapsed >= script.skipAfter) drawSkip(toolkit, width, height, bar)
        }

        // Cuts and skips fade through black over the finished frame.
        val black = when (state) {
            State.RUNNING -> if (cutting()) cutBlack(seconds(cueNanos), moveSeconds) else 0.0
            State.SKIP_OUT -> smooth(seconds(phaseNanos) / SKIP_FADE_OUT_SECONDS)
            State.SKIP_IN -> 1.0 - smooth(seconds(phaseNanos) / SKIP_FADE_IN_SECONDS)
            else -> 0.0
        }
        if (black > 0.002) {
            toolkit.drawFilledRectangle(0, 0, width, height,
                ((black.coerceAtMost(1.0)) * 255).roundToInt() shl 24, BLEND_ALPHA)
        }
    }

    private var letterboxNow = 0.0

    // -------- captions --------

    private fun drawSubtitle(toolkit: AbstractToolkit, script: Script, width: Int, height: Int) {
        val current = stop ?: return
        val id = current.line ?: return
        val line = script.lines[id] ?: return
        val since = seconds(cueNanos) - current.lead
        if (since < 0) return // the voice has not started yet
        val alpha = smooth(since / SUBTITLE_FADE_SECONDS) *
            smooth((subtitleUntil - current.lead - since) / SUBTITLE_FADE_SECONDS)
        if (alpha <= 0.003) return
        // The sprite is rebaked when the line, the canvas size or the toolkit changes.
        val key = line.id + "/" + width + "/" + height
        if (subtitle == null || subtitleToolkit != toolkit || subtitleKey != key) {
            releaseSubtitle()
            val image = SanctumTourArt.subtitle(script.speaker, line.text, width, height)
            val pixels = IntArray(image.width * image.height)
            image.getRGB(0, 0, image.width, image.height, pixels, 0, image.width)
            subtitle = toolkit.createNativeSprite(pixels, image.width, image.width, image.height)
            subtitleToolkit = toolkit
            subtitleKey = key
            subtitleWidth = image.width
            subtitleHeight = image.height
        }
        val x = SanctumCaptionLayout.x(width, subtitleWidth)
        val y = SanctumCaptionLayout.y(height, subtitleHeight, script.letterbox)
        subtitle?.draw(x, y, 0, ((alpha * 255).roundToInt().coerceIn(0, 255) shl 24) or 0x00FFFFFF, 1)
    }

    // -------- skip button --------

    private fun drawSkip(toolkit: AbstractToolkit, width: Int, height: Int, bar: Int) {
        // Width in the high 32 bits and height in the low, so any resize gives a new key.
        val key = width.toLong() shl 32 or height.toLong()
        if (skipSprite == null || skipToolkit != toolkit || skipKey != key) {
            releaseSkip()
            val image = SanctumTourArt.skipButton(height)
            val pixels = IntArray(image.width * image.height)
            image.getRGB(0, 0, image.width, image.height, pixels, 0, image.width)
            skipSprite = toolkit.createNativeSprite(pixels, image.width, image.width, image.height)
            skipToolkit = toolkit
            skipKey = key
            skipWidth = image.width
            skipHeight = image.height
        }
        // Top-left while the HUD is up, top-right otherwise; centred in the
        // letterbox bar when it fits. [tick] hit-tests against this position.
        skipX = if (hudNow > 0.5) (height * 0.02).roundToInt()
            else width - skipWidth - (height * 0.02).roundToInt()
        // The button is centred in the top bar when the bar is at least as tall; otherwise it sits
        // 2% of the height from the top.
        skipY = if (bar >= skipHeight) (bar - skipHeight) / 2 else (height * 0.02).roundToInt()
        skipSprite?.draw(skipX, skipY, 0, -1, 1)
    }

    // -------- sliding spotlight --------

    /** How long a noted home tab rect stays trusted. */
    private const val HOME_STALE_NANOS = 250_000_000L

    /** Pulses per second of the home tab ring. */
    private const val RING_PULSE_HZ = 1.4

    private const val HOME_RESIZABLE = 48890319
    private const val HOME_FIXED = 35914159

    private fun drawHomeHighlight(toolkit: AbstractToolkit) {
        if (System.nanoTime() - homeDrawnNanos > HOME_STALE_NANOS || homeW <= 0) return
        // The ring is keyed only on its toolkit; a new home tab width does not rebake it until the
        // ring is released.
        if (ring == null || ringToolkit != toolkit) {
            releaseRing()
            val image = SanctumTourArt.ring(homeW)
            val pixels = IntArray(image.width * image.height)
            image.getRGB(0, 0, image.width, image.height, pixels, 0, image.width)
            ring = toolkit.createNativeSprite(pixels, image.width, image.width, image.height)
            ringToolkit = toolkit
            ringSize = image.width
        }
        // The ring fades in after the cue and then pulses.
        val since = seconds(cueNanos)
        val breath = 0.55 + 0.45 * sin(since * 2 * PI * RING_PULSE_HZ)
        val alpha = (smooth(since / 0.25) * breath * 255).roundToInt().coerceIn(0, 255)
        ring?.draw(homeX + (homeW - ringSize) / 2, homeY + (homeH - ringSize) / 2, 0, (alpha shl 24) or 0x00FFFFFF, 1)
    }

    /** Interface hook: remembers where the home tab draws this frame. */
    @JvmStatic
    fun noteComponent(component: Component, x: Int, y: Int) {
        if (state != State.RUNNING) return
        val hash = component.idHash
        // The idHash values for the home tab in the resizable and fixed layouts.
        if (hash != HOME_RESIZABLE && hash != HOME_FIXED) return // the home tab, either layout
        homeX = x; homeY = y
        homeW = component.width
        homeH = component.height
        homeDrawnNanos = System.nanoTime()
    }

    private fun homeRect(): SpotlightRect? =
        if (homeW > 0 && homeH > 0) SpotlightRect(homeX, homeY, homeW, homeH) else null

    private fun homeFresh(): Boolean =
        homeW > 0 && System.nanoTime() - homeDrawnNanos <= HOME_STALE_NANOS

    /** The ring dies with its toolkit, like the rest of the sprites. */
    private fun releaseRing() {
        val sprite = ring ?: return
        // A texture made through a toolkit that is no longer active is not disposed; only the
        // reference is dropped.
        if (ringToolkit == Renderers.activeToolkit) (sprite as? SpriteGL)?.texture2d?.dispose()
        ring = null
        ringToolkit = null
    }

    /**
     * OpenGL sprites hold driver resources, so the caption, skip button and
     * ring textures are disposed when the tour no longer draws them.
     */
    private fun releaseSprites() {
        releaseSubtitle()
        releaseSkip()
        releaseRing()
    }

    private fun releaseSubtitle() {
        val sprite = subtitle ?: return
        // Only a texture of the live toolkit is disposed.
        if (subtitleToolkit == Renderers.activeToolkit) {
            (sprite as? SpriteGL)?.texture2d?.dispose()
        }
        subtitle = null
        subtitleToolkit = null
        subtitleKey = ""
    }

    private fun releaseSkip() {
        val sprite = skipSprite ?: return
        if (skipToolkit == Renderers.activeToolkit) {
            (sprite as? SpriteGL)?.texture2d?.dispose()
        }
        skipSprite = null
        skipToolkit = null
        skipWidth = 0
    }

    // -------- script --------

    private fun load(): Script {
        val root = Json.parseToJsonElement(resource("tour.json")).jsonObject
        // A line with no "seconds" gets 0, so its stop uses the tick-based hold in cue().
        val lines = Json.parseToJsonElement(resource("lines.json")).jsonObject["lines"]!!
            .jsonArray.map { it.jsonObject }
            .associate {
                val id = it["id"]!!.jsonPrimitive.content
                id to Line(id, it["text"]!!.jsonPrimitive.content,
                    it["seconds"]?.jsonPrimitive?.doubleOrNull ?: 0.0)
            }
        val shots = root["shots"]?.jsonObject ?: JsonObject(emptyMap())
        val stops = root["stops"]!!.jsonArray.map { it.jsonObject }.map { stop ->
            val shotName = stop["shot"]?.jsonPrimitive?.content
            val follow = shotName == "follow"
            // A stop without "shot" holds its own eye and look; a named shot comes from "shots",
            // and an unknown name fails the load.
            val shot = if (shotName == null || follow) stop
                else shots[shotName]?.jsonObject
                    ?: error("unknown shot $shotName")
            Stop(
                cue = stop["cue"]!!.jsonPrimitive.intOrNull!!,
                line = stop["line"]?.jsonPrimitive?.content,
                eye = if (follow) null else vector(shot["eye"]!!),
                look = if (follow) null else vector(shot["look"]!!),
                follow = follow,
                hud = stop["hud"]?.jsonPrimitive?.booleanOrNull ?: false,
                spotlight = stop["spotlight"]?.jsonPrimitive?.booleanOrNull ?: false,
                move = stop["move"]?.jsonPrimitive?.doubleOrNull ?: 1.6,
                lead = stop["lead"]?.jsonPrimitive?.doubleOrNull ?: 1.0,
                cut = stop["cut"]?.jsonPrimitive?.booleanOrNull ?: false,
            )
        }.associateBy { it.cue }
        return Script(
            speaker = root["speaker"]?.jsonPrimitive?.content ?: "",
            skipAfter = root["skipAfter"]?.jsonPrimitive?.doubleOrNull ?: 2.0,
            letterbox = root["letterbox"]?.jsonPrimitive?.doubleOrNull ?: 0.07,
            stops = stops,
            lines = lines,
        )
    }

    private fun vector(element: JsonElement): DoubleArray =
        element.jsonArray.map { it.jsonPrimitive.doubleOrNull!! }.toDoubleArray()

    /** Reads a tour resource from the classpath as UTF-8 text. */
    internal fun resource(name: String): String {
        // The return inside use closes the stream and leaves the function; only a missing resource
        // reaches error().
        SanctumTour::class.java.getResourceAsStream("/sanctum/tour/$name")?.use { stream ->
            return String(stream.readBytes(), Charsets.UTF_8)
        }
        error("missing /sanctum/tour/$name")
    }

    private fun seconds(since: Long): Double = (System.nanoTime() - since) / NANOS_PER_SECOND

    /** True while the camera is cutting, rather than flying, to the current stop. */
    private fun cutting(): Boolean =
        state == State.RUNNING && stop?.cut == true && !targetFollows

    /** A cut shows the old shot for the first half of the move, then the new one. */
    internal fun cutProgress(since: Double, move: Double): Double =
        if (move > 0.0 && since < move / 2) 0.0 else 1.0

    internal fun cutBlack(since: Double, move: Double): Double {
        if (move <= 0 || since <= 0 || since >= move) return 0.0
        // One dip to black and back over the whole move.
        val phase = abs(2.0 * since / move - 1.0) // 0 at the cut, 1 at both ends
        return smooth(1.0 - phase)
    }

    private fun smooth(u: Double): Double {
        val c = u.coerceIn(0.0, 1.0)
        // Smoothstep on input clamped to 0..1: 0.25 gives 0.15625, 0.5 gives 0.5.
        return c * c * (3.0 - 2.0 * c)
    }

    internal fun log(message: String) {
        System.err.println("[SanctumTour] $message")
    }
}
