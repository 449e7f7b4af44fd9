package com.allabex.game.runetek5.client.input.camera

import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.input.mouse.MouseManager
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.input.mouse.PanelCursor
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.config.cursor.CursorTypeList
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.movement.combat.CombatController
import com.allabex.game.runetek5.movement.combat.FreeProjectiles
import com.allabex.game.runetek5.movement.combat.WeaponFamily
import com.allabex.game.runetek5.movement.combat.powers.PowerInput
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.sound.combat.HitConfirm
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.runetek5.vardomain.VarProviders

import java.awt.Canvas
import java.awt.Point

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

/**
 * Third-person mouse-look. Holds the pointer over the game view, hides the cursor, and turns
 * pointer motion into camera yaw and pitch. Capture yields to full-screen interfaces, open
 * windows, menus, the console and scripted cameras.
 */
object MouseLook {
    /** RuneScape's hidden cursor value. */
    const val HIDDEN_CURSOR = -2

    /** RS2 rotation angles: 16384 is a full turn. */
    private const val ANGLE_UNITS = 16384f

    /** Default camera units per pointer pixel. */
    private const val DEFAULT_SENSITIVITY = 8.0

    /** A requested right-click menu that never shows up stops blocking after this long. */
    private const val MENU_OPEN_GRACE_MS = 250L

    /** How long the canvas may be unfocused before a click is needed to resume capture. */
    private const val FOCUS_GRACE_MS = 300L

    /** A gap between frames longer than this recentres the legacy pointer instead of tracking it. */
    private const val FRAME_GAP_MS = 250L

    /** Pointer movement (in pixels) that still counts as resting at the park point. */
    private const val PARK_TOLERANCE = 2

    /** How long the pointer must move without raw counts before giving up on raw input. */
    private const val RAW_SILENT_NANOS = 200_000_000L

    /** Consecutive moving-but-silent frames required before giving up on raw input. */
    private const val RAW_SILENT_MOVES = 10

    /** This client's resizable game frame. */
    private const val RESIZABLE_GAME_FRAME = 746

    // Codex and hotbar overlays on the resizable frame: while either is open and shown, the
    // cursor stays free.
    private const val CODEX_SLOT = 48_890_315
    private const val CODEX_INTERFACE = 1324
    private const val CODEX_HUB = 7
    private const val HOTBAR_SLOT = 48_890_317
    private const val HOTBAR_INTERFACE = 1325
    private const val HOTBAR_PICKER = 8

    /** Side panel component on the resizable frame (746:108). */
    private const val SIDE_PANEL_FRAME = 108
    private const val CODEX_KEEP_CURSOR_VARBIT = 11_811
    private const val SMOOTH_CAMERA = 1
    private const val FOLLOW_CAMERA = 2
    private const val ORBIT_CAMERA = 4
    private const val RETICLE_RADIUS = 5
    private const val RETICLE_SEGMENTS = 20
    private const val RETICLE_COLOUR = 0x99FFFFFF.toInt()
    private const val RETICLE_SHADOW = 0x40000000
    private const val ALPHA_BLEND = 1
    private const val HINT_COLOUR = 0xDDFF7A50.toInt()
    private const val MARKER_HIT = 0xFFFFFF
    private const val MARKER_CRIT = 0xFFC83C
    private const val MARKER_KILL = 0xFF3A2E
    private const val MARKER_INNER = 7.0
    private const val MARKER_PUSH = 3.0
    private const val MARKER_LENGTH = 5.0
    private const val MARKER_KILL_LENGTH = 8.0
    private const val DIAGONAL = 0.7071067811865476

    /** Weapon classes that get the ranged aim hint. */
    internal val RANGED_CLASSES = setOf(16, 17, 18, 19, 21)

    /** Weapon classes that get the magic aim hint. */
    internal val MAGIC_CLASSES = setOf(1, 3, 25, 26, 28)
    private const val RANGED_HINT_TILES = 8
    private const val MAGIC_HINT_TILES = 10
    private const val TILE_UNITS = 512.0
    private const val HALF_TILE_UNITS = 256.0

    /** Master switch, read from the `obnoria.mouselook` property (default on). */
    @JvmField var enabled = System.getProperty("obnoria.mouselook", "true").toBoolean()

    /** Camera sensitivity: camera units per pointer pixel. */
    @JvmField var sensitivity = DEFAULT_SENSITIVITY

    /** Whether the pointer is currently captured. */
    @JvmField @Volatile var capturing = false

    /** Centre of the game view in canvas pixels, updated every frame. */
    @JvmField @Volatile var centreX = 0
    @JvmField @Volatile var centreY = 0

    /** Set after the canvas has lost focus; a click is needed before capture resumes. */
    @Volatile private var awaitingClick = false

    /** Set by a right-click: while true the menu owns the cursor. */
    @Volatile private var menuRequested = false
    private var menuRequestedAt = 0L
    private var menuSeenOpen = false

    /** Time the canvas lost focus (0 = focused). */
    private var unfocusedSince = 0L

    /** Previous frame time; a long gap means the loop stalled. */
    private var lastFrameAt = 0L

    /** Reason last logged (log once per change, not per frame). */
    private var lastReason = ""

    /** Whether the one-time startup note has been printed. */
    private var announced = false

    /** Holds capture back briefly after interface changes. */
    private val uiGate = UiReleaseGate()

    /** Whether the last window check found a dialogue rather than a window. */
    private var uiDialogue = false

    /** The requested input source. */
    @JvmStatic @Volatile var configuredSource = LookSource.configured()
        private set

    /** The source in use; falls back from raw to cursor or robot on failure. */
    @JvmStatic @Volatile var activeSource = configuredSource
        private set

    private val legacyTracker = PointerWarpTracker(false)
    private val robotTracker = PointerWarpTracker(true)

    /** dx, dy, events from one raw drain. */
    private val drained = LongArray(3)
    private val pointer = IntArray(2)
    private val motion = IntArray(2)

    /** Keeps the idle pointer parked at the view centre. */
    private val park = PointerPark()
    private var parkX = 0
    private var parkY = 0

    /** Whether this frame still has a look to apply. */
    private var lookArmed = false

    /** Whether the look was already applied during this frame. */
    private var appliedThisFrame = false

    /** Consecutive frames where the pointer moved without raw events. */
    private var rawSilentMoves = 0

    /** Raw input was abandoned this session. */
    private var rawGaveUp = false

    /** Nanosecond time of the first silent moving frame. */
    private var rawSilentSince = 0L

    /** Raw ratio calibration while the cursor is free: previous pointer position. */
    private var calibrating = false
    private var calibrationX = 0
    private var calibrationY = 0

    /** benchPan turns capture on even while mouse-look is toggled off. */
    @Volatile private var benchForced = false

    /** Client cycle of the cached aim hint. */
    private var hintCycle = Int.MIN_VALUE

    private var hintOn = false

    @JvmStatic
    fun toggle(): Boolean {
        enabled = !enabled
        // Toggling clears any pending click or menu state, so turning mouse-look back on can
        // capture at once.
        awaitingClick = false
        menuRequested = false
        // Disabling while capturing: the next frame() run sees the blocker and frees the cursor.
        return enabled
    }

    /** Drop capture, free the pointer and restore the default cursor. */
    @JvmStatic
    fun release() {
        PanelCursor.cancel()
        letGo()
        if (!capturing) return
        capturing = false
        log("left the game")
        CursorTypeList.setCustomCursor(CursorManager.defaultCursorId)
    }

    @JvmStatic
    fun loopStart() {
        CursorLock.heartbeat()
        CameraTrace.loopStart()
        SyntheticLook.beforePulses()
    }

    @JvmStatic
    fun loopPresented(pulses: Int) {
        CameraTrace.presented(pulses)
    }

    /**
     * Select and remember an input source, or "auto"/"default" to clear the saved choice.
     * Returns false (nothing changed, nothing saved) on an unknown name.
     */
    @JvmStatic
    fun chooseSource(name: String): Boolean {
        if (name.equals("auto", true) || name.equals("default", true)) {
            LookSource.save(null)
            selectSource(LookSource.configured())
            return true
        }
        val source = LookSource.parse(name) ?: return false
        LookSource.save(source)
        selectSource(source)
        return true
    }

    /** Select the input source; an active capture is dropped so the next frame restarts on it. */
    @JvmStatic
    fun selectSource(asked: LookSource) {
        // The request is narrowed to what is supported, and an earlier raw give-up is forgotten so
        // raw input is tried again.
        val source = LookSource.supported(asked)
        configuredSource = source
        activeSource = source
        rawGaveUp = false
        if (!capturing) return
        capturing = false
        letGo()
        log("input source changed")
    }

    /**
     * Drive mouse-look with a synthetic pan at [degPerSec] camera degrees per second through raw
     * input; 0 ends the synthetic run. Capture restarts on the next frame.
     */
    @JvmStatic
    fun benchPan(degPerSec: Double) {
        if (degPerSec == 0.0) {
            benchForced = false
            SyntheticLook.set(null)
        } else {
            benchForced = true
            SyntheticLook.set(SyntheticLook.Spec(degPerSec, 0.0, 1000.0, LookSource.RAW, 0.0))
        }
        if (capturing) {
            capturing = false
            letGo()
        }
    }

    /** Console report: capture state, sources, raw input state, ratio, clip and synthetic state. */
    @JvmStatic
    fun describeInput(): String {
        val raw = RawMouseInput.state
        val saved = LookSource.saved()
        val mode = if (capturing) "holding the pointer" else "free (${blocker() ?: "no focus"})"
        val source = activeSource.name.lowercase()
        val asked = configuredSource.name.lowercase()
        val preference = if (saved != null) ", saved ${saved.name.lowercase()}" else ""
        val pointerSettings = WindowsPointerSettings.get() ?: "unknown"
        val failure = if (RawMouseInput.failure.isNotEmpty()) " (${RawMouseInput.failure})" else ""
        val details = ", raw ratio %.3f px/count (%s), camsens %.2f, cursor clip %s%s".format(
            LookRatio.ratio,
            LookRatio.source,
            sensitivity,
            if (!CursorLock.enabled) "off" else if (CursorLock.clipped) "on" else "idle",
            SyntheticLook.spec?.let { ", synthetic: $it" } ?: "",
        )
        return "mouse-look $mode, input: $source (asked $asked$preference), Windows pointer $pointerSettings, " +
            "raw input $raw$failure$details"
    }

    /** The source currently applying motion: a synthetic spec may force its own. */
    private fun source(): LookSource = SyntheticLook.spec?.mode ?: activeSource

    @JvmStatic
    fun frame() {
        val canvas = GameShell.gameCanvas ?: return

        if (!announced) {
            announced = true
            val configured = configuredSource.name.lowercase()
            val reason = when {
                LookSource.legacyRequested -> "-Dcamera.legacylook"
                System.getProperty("camera.input") != null -> "-Dcamera.input"
                LookSource.saved() != null -> "saved lookinput"
                else -> "default"
            }
            val follow = if (Camera.smoothFollow) "smooth" else "old"
            val reach = if (ThirdPersonCamera.reachEase) "on" else "off"
            println("[MouseLook] camera: input $configured ($reason), follow camera $follow, orbit reach easing $reach")
        }

        // A look armed last frame but never applied through applyLook is applied here, before the
        // flags reset, so its motion still turns the camera.
        if (lookArmed && !appliedThisFrame) applyLookNow()
        lookArmed = false
        appliedThisFrame = false

        val now = Utils.time()
        // After a stalled loop the legacy pointer is recentred instead of tracked.
        val stalled = now - lastFrameAt > FRAME_GAP_MS
        lastFrameAt = now
        updateCentre(canvas)
        val synthetic = SyntheticLook.active
        val source = source()
        if (!synthetic && source != LookSource.LEGACY) {
            CanvasScreen.track(canvas, now)
            // Raw input is started lazily on the first frame that wants it; the ratio is loaded
            // first so the drained counts scale correctly.
            if (configuredSource == LookSource.RAW && RawMouseInput.state == RawMouseInput.State.OFF) {
                LookRatio.load()
                RawMouseInput.startAsync()
            }
        }

        // A synthetic run counts as always focused.
        val focused = synthetic || (canvas.isShowing && canvas.isFocusOwner)
        if (synthetic && awaitingClick) awaitingClick = false
        // This is true only on the first focused frame after at least one unfocused frame, because
        // unfocusedSince is cleared just below.
        val focusJustReturned = focused && unfocusedSince != 0L
        if (focused) {
            unfocusedSince = 0L
        } else if (unfocusedSince == 0L) {
            unfocusedSince = now
        } else if (now - unfocusedSince > FOCUS_GRACE_MS && !awaitingClick) {
            // The canvas needs a click before input is captured again.
            awaitingClick = true
        }

        updateMenuRequest()

        val ui = windowNeedingCursor()
        val blocker = blocker(ui)

        // The UI gate is always consulted, even when a blocker already exists, so its timing keeps
        // track of interface changes while capture is blocked.
        val holdActive = uiGate.holding(now, ui != null)
        when {
            // Capture starts only with no blocker, focus held, and the UI gate released; releasing
            // capture needs only a blocker.
            blocker == null && !capturing && focused && !holdActive -> start(canvas, source)
            blocker != null && capturing -> {
                capturing = false
                letGo()
                log(blocker)
                // The check uses identity (===): only when the blocker is the very string
                // windowNeedingCursor returned and that string was a dialogue does PanelCursor
                // hear of it.
                if (blocker === ui && uiDialogue) PanelCursor.dialogueOpened()
            }
        }

        if (!capturing || !focused) {
            RawMouseInput.accepting = false
            CursorLock.release()
            // While the cursor is free and raw input is the active source, raw counts are compared
            // with pointer movement to refine the ratio. Otherwise calibration restarts from
            // scratch the next time it runs.
            if (!capturing && focused && !synthetic && activeSource == LookSource.RAW &&
                LookRatio.wantsSamples
            ) {
                calibrate()
            } else {
                calibrating = false
            }
        } else if (source == LookSource.LEGACY) {
            // Legacy warps the pointer back to the centre every frame and turns by the movement seen.
            val syncStart = System.nanoTime()
            // After a stall or a focus return the pointer is recentred without turning, so the
            // jump that built up meanwhile is not read as a look.
            if (stalled || focusJustReturned) {
                recentre(canvas)
            } else {
                track(canvas)
            }
            CameraTrace.addSyncNanos(System.nanoTime() - syncStart)
            CameraTrace.addWarps(legacyTracker.takeWarps())
            turnCamera(legacyTracker)
        } else {
            // Non-legacy sources only arm the look here. The motion is applied later through
            // applyLook, or at the start of the next frame.
            if (focusJustReturned) restart(source)
            if (source == LookSource.RAW && !synthetic) RawMouseInput.accepting = true
            lookArmed = true
        }
    }

    /** Apply the pending look for this frame, if one is armed. */
    @JvmStatic
    fun applyLook() {
        if (!lookArmed) return
        applyLookNow()
        appliedThisFrame = true
    }

    private fun applyLookNow() {
        // A synthetic run applies regardless of focus; real input needs the canvas focused.
        if (SyntheticLook.spec == null && !hasFocus()) {
            RawMouseInput.accepting = false
            RawMouseInput.look.discard()
            park.forget()
            return
        }
        // If the active source fails, fall back to java.awt.Robot.
        try {
            applyLookOnce()
        } catch (t: Throwable) {
            // If robot itself fails there is nothing left to fall back to, so the error
            // propagates.
            if (activeSource == LookSource.ROBOT) throw t
            println("[LookInput] ${activeSource.name.lowercase()} input failed ($t): using java.awt.Robot instead")
            activeSource = LookSource.ROBOT
            // The configured source is overwritten as well, so later capture starts stay on robot
            // until a source is chosen again.
            configuredSource = LookSource.ROBOT
            CursorLock.enabled = false
            RawMouseInput.accepting = false
            robotTracker.reset()
            // Recentring at the view centre in screen coordinates keeps the next track from
            // reading the old pointer offset as motion.
            robotTracker.recentre(AwtPointer, CanvasScreen.userX + centreX, CanvasScreen.userY + centreY)
        }
    }

    /** One source's turn for this frame: raw drains counts, cursor reads the parked pointer, robot tracks warps. */
    private fun applyLookOnce() {
        val source = source()
        val synthetic = SyntheticLook.spec
        val cameraDx: Double
        val cameraDy: Double
        val now = System.nanoTime()
        if (source == LookSource.RAW) {
            if (synthetic != null) {
                SyntheticLook.pump(now)
                // drained holds dx, dy and an event count. The count is used only to watch for
                // silent raw input in parkRaw.
                SyntheticLook.accumulator.drain(drained)
            } else {
                RawMouseInput.look.drain(drained)
            }
            val scale = countUnits(source)
            cameraDx = drained[0] * scale
            cameraDy = drained[1] * scale
            if (synthetic == null) {
                val parkStart = System.nanoTime()
                parkRaw(now, drained[2])
                CameraTrace.addSyncNanos(System.nanoTime() - parkStart)
            }
        } else if (source == LookSource.CURSOR) {
            val syncStart = System.nanoTime()
            motion[0] = 0
            motion[1] = 0
            if (synthetic != null) {
                if (park.step(SyntheticLook.pointer, parkX, parkY, motion, true)) CameraTrace.addWarps(1)
            } else if (CanvasScreen.valid) {
                // The park point moves with the window, so it is recomputed every frame.
                updatePark()
                // The last argument tells park.step whether the park point can be reached on
                // screen. A warp is counted in the trace only when step reports one.
                if (park.step(Win32Pointer, parkX, parkY, motion, CanvasScreen.reachable(parkX, parkY))) CameraTrace.addWarps(1)
            }
            val scale = countUnits(source)
            cameraDx = motion[0] * scale
            cameraDy = motion[1] * scale
            if (synthetic == null) engageClip()
            CameraTrace.addSyncNanos(System.nanoTime() - syncStart)
        } else if (source == LookSource.ROBOT) {
            val syncStart = System.nanoTime()
            val io: PointerIO = if (synthetic != null) SyntheticLook.pointer else AwtPointer
            // A synthetic run tracks in its own coordinate space; a real run uses screen coordinates.
            val safeX = if (synthetic != null) centreX else CanvasScreen.userX + centreX
            val safeY = if (synthetic != null) centreY else CanvasScreen.userY + centreY
            robotTracker.track(io, safeX, safeY)
            cameraDx = robotTracker.pendingX * sensitivity
            cameraDy = robotTracker.pendingY * sensitivity
            // Pending motion is cleared after reading so it turns the camera once only.
            robotTracker.pendingX = 0
            robotTracker.pendingY = 0
            CameraTrace.addWarps(robotTracker.takeWarps())
            CameraTrace.addSyncNanos(System.nanoTime() - syncStart)
        } else {
            return // legacy turns in frame()
        }
        turn(cameraDx, cameraDy)
        CameraTrace.sample(cameraDx, cameraDy, SyntheticLook.idealYaw(now), now, source)
    }

    /**
     * Keeps the pointer parked while raw input drives the camera. If the pointer keeps moving
     * without any raw counts, raw input is abandoned for the pointer.
     */
    private fun parkRaw(nanos: Long, events: Long) {
        // Any raw event resets the silent-frame count, so only an unbroken run of silent frames
        // counts toward abandoning raw input.
        if (events > 0) rawSilentMoves = 0
        if (!CanvasScreen.valid) return
        updatePark()
        if (park.step(Win32Pointer, parkX, parkY, motion, CanvasScreen.reachable(parkX, parkY))) {
            CameraTrace.addWarps(1)
        }
        engageClip()
        val dx = motion[0]
        val dy = motion[1]
        val moved = Math.abs(dx) > PARK_TOLERANCE || Math.abs(dy) > PARK_TOLERANCE
        // A frame counts as silent only when the pointer moved beyond the park tolerance, the
        // drain held no raw events, and the free raw stream has also been quiet for 200 ms. Motion
        // that raw input is still reporting never triggers the fallback.
        if (moved && events == 0L && nanos - RawMouseInput.free.lastEventNanos > RAW_SILENT_NANOS) {
            // The post-increment tests the old count, so the first silent frame of a run records
            // its start time.
            if (rawSilentMoves++ == 0) rawSilentSince = nanos
            // Both limits must be met: at least 10 silent moving frames and at least 200 ms since
            // the first one. A burst of fast frames alone does not give up on raw input.
            if (rawSilentMoves >= RAW_SILENT_MOVES && nanos - rawSilentSince >= RAW_SILENT_NANOS) {
                println("[LookInput] the pointer moves without raw mouse counts: using the pointer instead (lookinput raw to retry)")
                activeSource = LookSource.CURSOR
                rawGaveUp = true
                RawMouseInput.accepting = false
                val scale = countUnits(LookSource.CURSOR)
                // The frame that switches sources turns the camera by this motion through the
                // pointer scale, so the movement that showed raw input was silent is not lost.
                turn(dx * scale, dy * scale)
            }
        }
    }

    /** The park centre in device pixels. */
    private fun updatePark() {
        val scale = CanvasScreen.scale
        // Centre coordinates are in client pixels and are scaled to device pixels. For example, at
        // scale 1.5, centre 400 on a canvas at device x 100 gives 100 + 600 = 700.
        CanvasScreen.parkPoint(
            CanvasScreen.deviceX + (centreX * scale).roundToInt(),
            CanvasScreen.deviceY + (centreY * scale).roundToInt(),
            pointer,
        )
        parkX = pointer[0]
        parkY = pointer[1]
    }

    private fun hasFocus(): Boolean {
        val canvas = GameShell.gameCanvas ?: return false
        return canvas.isShowing && canvas.isFocusOwner
    }

    private fun engageClip() {
        if (!CanvasScreen.valid) return
        val scale = CanvasScreen.scale
        CursorLock.engage(
            CanvasScreen.deviceX,
            CanvasScreen.deviceY,
            CanvasScreen.deviceX + (CanvasScreen.width * scale).roundToInt(),
            CanvasScreen.deviceY + (CanvasScreen.height * scale).roundToInt(),
        )
    }

    /** Raw ratio calibration while the cursor is free: compare raw counts with pointer movement. */
    private fun calibrate() {
        RawMouseInput.free.drain(drained)
        if (!Win32Pointer.read(pointer)) { calibrating = false; return }
        if (calibrating) {
            val scale = CanvasScreen.scale
            LookRatio.sample(
                ((pointer[0] - calibrationX) / scale).roundToInt(),
                ((pointer[1] - calibrationY) / scale).roundToInt(),
                drained[0], drained[1], CanvasScreen.atDesktopEdge(pointer[0], pointer[1]),
            )
        }
        // The current position becomes the baseline for the next sample. The first call after a
        // reset only records it.
        calibrationX = pointer[0]
        calibrationY = pointer[1]
        calibrating = true
    }

    /** Quiesce the active source and free the pointer without changing the camera angle. */
    private fun letGo() {
        RawMouseInput.accepting = false
        RawMouseInput.look.discard()
        SyntheticLook.accumulator.discard()
        CursorLock.release()
        lookArmed = false
        // saveIfDue(false) lets the ratio be saved on each release, but only when LookRatio finds
        // it due.
        LookRatio.saveIfDue(false)
    }

    /** Consumes the click that refocuses the game; true if that click should be swallowed. */
    @JvmStatic
    fun consumeFocusClick(): Boolean {
        // The flag is cleared before the enabled check, so one click always ends the wait even
        // when mouse-look is off.
        if (!awaitingClick) return false
        awaitingClick = false
        if (!enabled) return false
        val canvas = GameShell.gameCanvas ?: return false
        return canvas.isShowing && Client.gameState == GameState.LOGGED_INGAME
    }

    /**
     * Called on right-click. A power aim in progress consumes the request; otherwise the
     * menu is given the cursor.
     */
    @JvmStatic
    fun requestMenu() {
        // A right-click during a power aim cancels the aim only, and the menu request is not
        // raised.
        if (PowerInput.cancelAim()) return
        menuRequested = true
        menuRequestedAt = Utils.time()
        menuSeenOpen = false
    }

    @JvmStatic
    fun keepCursorHidden(): Boolean {
        // Cinematic scenes hide the cursor whatever the capture state. The cursor is re-set only
        // when it is not already the hidden value.
        if (CinematicDirector.hidesCursor()) {
            if (Client.CURRENT_CURSOR != HIDDEN_CURSOR) GameShell.gameCanvas?.let(::hideCursor)
            return true
        }
        if (!capturing && !PanelCursor.holdsCursor()) return false
        if (Client.CURRENT_CURSOR != HIDDEN_CURSOR) GameShell.gameCanvas?.let(::hideCursor)
        return true
    }

    @JvmStatic
    fun drawCrosshair() {
        if (!capturing) {
            // Free pointer: only the hit marker is drawn, at the mouse position.
            val marker = HitConfirm.marker()
            val recorder = MouseRecord.recorder
            val toolkit = Renderers.activeToolkit
            if (marker != null && recorder != null && toolkit != null) {
                drawHitMarker(toolkit, recorder.mouseX, recorder.mouseY, marker)
            }
            return
        }
        val toolkit = Renderers.activeToolkit ?: return
        val marker = HitConfirm.marker()
        // The reticle is skipped while the game's own cross sits at the centre.
        if (Client.crossType != 2 || Client.crossX != centreX || Client.crossY != centreY) {
            val hint = aimHint()
            // While the aim hint is on, the ring is drawn one pixel smaller. The shadow ring
            // always sits one pixel outside it.
            val radius = if (hint) 4 else RETICLE_RADIUS
            drawRing(toolkit, radius + 1, RETICLE_SHADOW)
            drawRing(toolkit, radius, if (hint) HINT_COLOUR else RETICLE_COLOUR)
        }
        if (marker != null) drawHitMarker(toolkit, centreX, centreY, marker)
    }

    /**
     * Hit marker: four short diagonal strokes around the point, pushed outwards and faded as the
     * marker ages. Kills are coloured, set wider and drawn thicker; crits are coloured and longer.
     */
    private fun drawHitMarker(toolkit: AbstractToolkit, x: Int, y: Int, marker: HitConfirm.Marker) {
        val progress = marker.progress(HitConfirm.clock.invoke())
        // A negative progress means the marker is not due yet, so nothing is drawn.
        if (progress < 0.0) return
        val kill = marker.kind == HitConfirm.Kind.KILL
        val colour = when (marker.kind) {
            HitConfirm.Kind.KILL -> MARKER_KILL
            HitConfirm.Kind.CRIT -> MARKER_CRIT
            else -> MARKER_HIT
        }
        // The fade is quadratic: at progress 0.5 alpha is 0.75 × 255, about 191, and it reaches 0
        // at progress 1.
        val fade = 1 - progress * progress
        val alpha = (fade * 255).roundToInt().coerceIn(0, 255)
        val inner = (if (kill) MARKER_INNER + 1 else MARKER_INNER) + progress * MARKER_PUSH
        val length = if (kill) MARKER_KILL_LENGTH else if (marker.kind == HitConfirm.Kind.CRIT) MARKER_LENGTH + 1 else MARKER_LENGTH
        // The shadow is black at one third of the ink alpha; for example ink alpha 191 gives
        // shadow alpha 63.
        val shadow = ((alpha / 3) shl 24)
        val ink = (alpha shl 24) or (colour and 0xFFFFFF)
        for (corner in 0 until 4) {
            // Bits 0 and 1 of corner select the signs, so the four passes cover the four diagonal
            // quadrants.
            val signX = if (corner and 1 == 0) 1 else -1
            val signY = if (corner and 2 == 0) 1 else -1
            val x0 = x + (signX * inner * DIAGONAL).roundToInt()
            val y0 = y + (signY * inner * DIAGONAL).roundToInt()
            val x1 = x + (signX * (inner + length) * DIAGONAL).roundToInt()
            val y1 = y + (signY * (inner + length) * DIAGONAL).roundToInt()
            toolkit.drawTransparentLine(x0 + 1, y0 + 1, x1 + 1, y1 + 1, shadow, ALPHA_BLEND)
            toolkit.drawTransparentLine(x0, y0, x1, y1, ink, ALPHA_BLEND)
            // Kill strokes get a second, offset line so they read heavier.
            if (kill) toolkit.drawTransparentLine(x0 + signX, y0, x1 + signX, y1, ink, ALPHA_BLEND)
        }
    }

    /**
     * Aim hint: with a ranged or magic weapon equipped and an NPC aimed at within range, the
     * reticle is drawn smaller in the hint colour. Evaluated once per client cycle.
     */
    private fun aimHint(): Boolean {
        // The hint is cached by client cycle, so several draws within one cycle do not repeat the
        // NPC search.
        if (Client.cycles == hintCycle) return hintOn
        hintCycle = Client.cycles
        hintOn = try {
            val me = PlayerUpdate.MY_PLAYER
            val weaponClass = if (me == null) -1 else WeaponFamily.equipment(me.playerAppearance).weaponClass
            val tiles = when {
                weaponClass in RANGED_CLASSES -> RANGED_HINT_TILES
                weaponClass in MAGIC_CLASSES -> MAGIC_HINT_TILES
                else -> 0
            }
            // The reach is the tile count in units plus half a tile; for example ranged gives 8 ×
            // 512 + 256 = 4352.
            me != null && tiles > 0 && FreeProjectiles.aimedNpc(me, CombatController.cameraYaw(), tiles * TILE_UNITS + HALF_TILE_UNITS) != null
        } catch (e: RuntimeException) {
            false
        }
        return hintOn
    }

    private fun drawRing(toolkit: AbstractToolkit, radius: Int, colour: Int) {
        var prevX = centreX + radius
        var prevY = centreY
        for (i in 1..RETICLE_SEGMENTS) {
            val angle = 2.0 * Math.PI * i / RETICLE_SEGMENTS
            val x = centreX + (Math.cos(angle) * radius).roundToInt()
            val y = centreY + (Math.sin(angle) * radius).roundToInt()
            // Rounding can land consecutive vertices on the same pixel. Those repeats are skipped,
            // so no zero-length lines are drawn.
            if (x != prevX || y != prevY) {
                toolkit.drawTransparentLine(prevX, prevY, x, y, colour, ALPHA_BLEND)
                prevX = x
                prevY = y
            }
        }
    }

    /** Null = capture is allowed (subject to focus); otherwise the reason it is not. */
    private fun blocker(ui: String? = windowNeedingCursor()): String? = when {
        // The order sets which reason is reported when several apply. The window check comes last
        // and is passed in, so frame() evaluates it only once.
        !enabled && !benchForced -> "turned off"
        CinematicDirector.uiLocked() -> "movie"
        awaitingClick -> "game lost focus"
        menuRequested -> "right-click menu"
        !cameraFollowsPlayer() -> "scripted camera"
        Console.isOpen() -> "console open"
        else -> ui
    }

    /** Why the cursor must stay visible: menus, the console, or an interface that needs it. */
    @JvmStatic
    fun cursorBlocker(): String? = when {
        menuRequested || MiniMenu.isOpen -> "right-click menu"
        Console.isOpen() -> "console open"
        else -> windowNeedingCursor()
    }

    /** The open interface that needs the cursor, or null when none does. */
    private fun windowNeedingCursor(): String? {
        uiDialogue = false
        val base = Client.BASE_WINDOW_ID
        // Any base window that is not a game frame counts as full-screen and frees the cursor.
        if (!UiCursorRule.isGameFrame(base)) return "full-screen interface $base"
        val open = Client.OPEN_INTERFACES ?: return null
        var dialogue = -1
        var node = open.first() as SubInterface?
        while (node != null) {
            when (UiCursorRule.need(base, node.pointer.toInt(), node.overlay)) {
                null -> Unit
                // A window returns at once, while dialogues are only noted. Any window found later
                // in the list still wins over a dialogue, and among dialogues the last one seen is
                // reported.
                UiCursorRule.Need.WINDOW -> return "window ${node.subInterfaceId}"
                UiCursorRule.Need.DIALOGUE -> dialogue = node.subInterfaceId
            }
            node = open.next() as SubInterface?
        }
        if (dialogue != -1) {
            uiDialogue = true
            return "dialogue $dialogue"
        }
        if (KeyboardMovement.inputDialogOpen()) return "input box"
        if (base == RESIZABLE_GAME_FRAME) {
            // The codex and hotbar free the cursor only when their slot is open and the component
            // is also shown.
            if (open.get(CODEX_SLOT.toLong()) != null && shown(CODEX_INTERFACE, CODEX_HUB)) {
                return "codex menu"
            }
            if (open.get(HOTBAR_SLOT.toLong()) != null && shown(HOTBAR_INTERFACE, HOTBAR_PICKER)) {
                return "hotbar picker"
            }
            // The side panel frees the cursor only while the varbit reads 0.
            if (shown(RESIZABLE_GAME_FRAME, SIDE_PANEL_FRAME) && VarProviders.PLAYER_VAR_PROVIDER.getVarBitValue(CODEX_KEEP_CURSOR_VARBIT) == 0) {
                return "side panel"
            }
        }
        return null
    }

    /** Whether the component exists and is not hidden. */
    private fun shown(interfaceId: Int, componentId: Int): Boolean {
        val component = Interface.INTERFACES?.getOrNull(interfaceId)?.components?.getOrNull(componentId)
        return component != null && !component.hidden
    }

    /** Centre of the game view in canvas pixels, or of the canvas when the view is unknown. */
    private fun updateCentre(canvas: Canvas) {
        // A negative viewport x marks the view as unknown, and then the canvas centre is used.
        if (MiniMenu.viewportX >= 0 && Camera.gameAreaWidth > 0 && Camera.gameAreaHeight > 0) {
            centreX = MiniMenu.viewportX + Camera.gameAreaWidth / 2
            centreY = MiniMenu.viewportY + Camera.gameAreaHeight / 2
        } else {
            centreX = canvas.width / 2
            centreY = canvas.height / 2
        }
    }

    /** A menu request ends once its menu has been seen and closed, or after the grace period if it never opened. */
    private fun updateMenuRequest() {
        if (!menuRequested) return
        if (MiniMenu.isOpen) {
            menuSeenOpen = true
        } else if (menuSeenOpen || Utils.time() - menuRequestedAt > MENU_OPEN_GRACE_MS) {
            menuRequested = false
            menuSeenOpen = false
        }
    }

    /** The player-following camera modes; any other mode is a scripted camera. */
    private fun cameraFollowsPlayer(): Boolean {
        val type = Camera.cameraCalculationType
        return type == FOLLOW_CAMERA || type == SMOOTH_CAMERA || type == ORBIT_CAMERA
    }

    private fun start(canvas: Canvas, source: LookSource) {
        hideCursor(canvas)
        (MouseRecord.recorder as? MouseManager)?.pinTo(centreX, centreY)
        PanelCursor.cancelRetries()
        capturing = true
        if (source == LookSource.LEGACY) {
            legacyTracker.reset()
            if (SyntheticLook.spec != null) SyntheticLook.begin(sensitivity, centreX, centreY)
            recentre(canvas)
            log("capturing")
            return
        }
        if (SyntheticLook.spec == null) {
            activeSource = configuredSource
            if (activeSource == LookSource.RAW) {
                LookRatio.load()
                // Once raw input has been given up in this session it is not retried on later
                // starts. The notice is printed only the first time.
                if (rawGaveUp || !RawMouseInput.start()) {
                    activeSource = LookSource.CURSOR
                    if (!rawGaveUp) println("[LookInput] using the pointer (GetCursorPos/SetCursorPos) instead of raw input")
                    rawGaveUp = true
                }
            }
        }
        restart(source())
        val mode = source().name.lowercase()
        log("capturing ($mode input)")
    }

    /** Re-centre the pointer for [source] and reset everything measured against the old centre. */
    private fun restart(source: LookSource) {
        val synthetic = SyntheticLook.spec
        // The silent-frame count and queued raw counts were measured against the old centre, so
        // they are dropped.
        rawSilentMoves = 0
        RawMouseInput.look.discard()
        if (synthetic != null) {
            parkX = centreX
            parkY = centreY
            SyntheticLook.begin(sensitivity, centreX, centreY)
            park.reset(SyntheticLook.pointer, parkX, parkY, true)
            robotTracker.reset()
            if (source == LookSource.ROBOT) robotTracker.recentre(SyntheticLook.pointer, centreX, centreY)
        } else if (source == LookSource.ROBOT) {
            robotTracker.reset()
            robotTracker.recentre(AwtPointer, CanvasScreen.userX + centreX, CanvasScreen.userY + centreY)
        } else if (CanvasScreen.valid) {
            updatePark()
            park.reset(Win32Pointer, parkX, parkY, CanvasScreen.reachable(parkX, parkY))
            engageClip()
        } else {
            // With no valid screen geometry there is no park point, so the park state is forgotten
            // instead of reset.
            park.forget()
        }
    }

    /**
     * Camera units per drained count: synthetic counts use the sensitivity as is, raw counts go
     * through the measured ratio, and device pixels are scaled back to client pixels.
     */
    private fun countUnits(source: LookSource): Double = when {
        SyntheticLook.spec != null -> sensitivity
        // Raw counts become pixels through the measured ratio and then camera units. For example,
        // ratio 0.5 and sensitivity 8 give 4 units per count.
        source == LookSource.RAW -> sensitivity * LookRatio.ratio
        else -> sensitivity / CanvasScreen.scale
    }

    /** Move the legacy pointer to the view centre; synthetic runs use their own origin (0, 0). */
    private fun recentre(canvas: Canvas) {
        // A synthetic run moves its own pointer, with (0, 0) as the canvas origin.
        val origin = if (SyntheticLook.spec != null) Point() else canvas.locationOnScreen
        legacyTracker.recentre(legacyPointer(), origin.x + centreX, origin.y + centreY)
    }

    /** Track legacy pointer movement against the centre; capture stops if the pointer cannot be moved. */
    private fun track(canvas: Canvas) {
        val pointer = legacyPointer()
        val origin = if (SyntheticLook.spec != null) Point() else canvas.locationOnScreen
        // When the tracker cannot move the pointer, capture ends and a click is needed to try
        // again.
        if (!legacyTracker.track(pointer, origin.x + centreX, origin.y + centreY)) {
            capturing = false
            awaitingClick = true
            log("could not move the pointer")
        }
    }

    /** The pointer used by the legacy source: the synthetic pointer during a synthetic run, AWT otherwise. */
    private fun legacyPointer(): PointerIO =
        if (SyntheticLook.spec != null) SyntheticLook.pointer else AwtPointer

    /** Legacy source: turn the camera by the tracker's pending movement and clear it. */
    private fun turnCamera(tracker: PointerWarpTracker) {
        val dx = tracker.pendingX * sensitivity
        val dy = tracker.pendingY * sensitivity
        tracker.pendingX = 0
        tracker.pendingY = 0
        turn(dx, dy)
        CameraTrace.sample(dx, dy, SyntheticLook.idealYaw(System.nanoTime()), System.nanoTime(), LookSource.LEGACY)
    }

    private fun turn(dx: Double, dy: Double) {
        if (dx == 0.0 && dy == 0.0) return
        // Yaw wraps into 0 until 16384 with mod, so a negative result still lands in range; for
        // example 100 - 300 gives 16184. Moving the pointer right lowers the yaw.
        Camera.camAngleY = (Camera.camAngleY - dx.toFloat()).mod(ANGLE_UNITS)
        // Pitch is not wrapped. ThirdPersonCamera.clampPitch keeps it inside its own limits, so
        // pointer motion past the limit is dropped.
        Camera.camAngleX = ThirdPersonCamera.clampPitch(Camera.camAngleX + dy.toFloat())
        // The new angle is flagged for sending to the server. The early return above keeps a still
        // frame from raising this flag.
        Client.sendCameraAngleToServer = true
    }

    private fun hideCursor(canvas: Canvas) {
        CursorManager.instance?.setCustomCursor(canvas, BLANK_CURSOR, 1, 1, Point())
        Client.CURRENT_CURSOR = HIDDEN_CURSOR
    }

    private fun log(reason: String) {
        if (reason == lastReason) return
        lastReason = reason
        println("[MouseLook] " + (if (capturing) "" else "cursor shown: ") + reason)
    }

    /**
     * A one-pixel transparent cursor, so the pointer disappears while captured.
     */
    private val BLANK_CURSOR = IntArray(1)
}
