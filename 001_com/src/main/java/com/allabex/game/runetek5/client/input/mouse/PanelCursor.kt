package com.allabex.game.runetek5.client.input.mouse

import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.camera.MouseLook
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentContentType
import com.allabex.game.runetek5.config.varc.VarcTypeList
import com.allabex.game.runetek5.utils.Utils
import com.allabex.game.runetek5.vardomain.VarProviders

import java.awt.IllegalComponentStateException
import java.awt.MouseInfo
import java.util.concurrent.locks.LockSupport

import kotlin.collections.setOf
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Moves the cursor to an open panel when a panel-opening key fires.
 *
 * [beginPass]/[endPass] bracket the per-frame component scan and [observe] receives every visited
 * component, building the layout the cursor targets. [frame] performs the pending move.
 */
object PanelCursor {
    /** The resizable game frame interface. */
    private const val RESIZABLE_FRAME = 746

    /** The fixed-size game frame interface. */
    private const val FIXED_FRAME = 548

    /** The codex interface. */
    private const val CODEX = 1324

    /** The world map interface. */
    private const val WORLD_MAP = 755

    /** The inventory interface. */
    private const val INVENTORY = 679

    /** The chatbox interface. */
    private const val CHATBOX = 752

    /** The dialogue panel's host component in the chatbox. */
    private const val DIALOGUE_HOST = 49283085

    /** The codex menu window component. */
    private const val MENU_WINDOW = 86769673

    /** The inventory slot grid component. */
    private const val INVENTORY_GRID = 44498944

    /** Panel host components in the resizable frame. */
    private val RESIZABLE_TAB_HOSTS = 112..127

    /** Panel host components in the fixed-size frame. */
    private val FIXED_TAB_HOSTS = 176..191

    /** varcint 2000: clock of the codex hub slide. */
    private const val CODEX_HUB_CLOCK_VARC = 2000

    /** varcint 2001: whether the codex hub slide is running. */
    private const val CODEX_HUB_ANIM_VARC = 2001

    /** varcint 2002: clock of the codex panel slide. */
    private const val CODEX_PANEL_CLOCK_VARC = 2002

    /** varcint 2003: whether the codex panel slide is running. */
    private const val CODEX_PANEL_ANIM_VARC = 2003

    /** The varbit that reverses the codex panel's slide direction. */
    private const val CODEX_PANEL_LEFT_VARBIT = 11810

    /** The value an animation varc holds while its slide runs. */
    private const val SLIDING_IN = 1

    /** Camera-key components on the game frames, which open no panel. */
    private val CAMERA_KEY_COMPONENTS = setOf(48889860, 35913750)

    /** Delay between move retries. */
    private const val RETRY_MS = 60L

    /** Retries granted after each move. */
    private const val RETRIES = 3

    /** How long [holdsCursor] keeps the cursor held while a move has not landed. */
    private const val LANDING_MS = 100L

    /** How long [frame] waits for the move to land before returning. */
    private const val SAME_FRAME_LANDING_NANOS = 3_000_000L

    /** On by default; `-Ddarkan.panelcursor=false` turns it off, [toggle] flips it at runtime. */
    @JvmField
    @Volatile
    var enabled = System.getProperty("obnoria.panelcursor", "true").toBoolean()

    /** `-Ddarkan.panelcursor.dryrun=true` logs each spot without moving the cursor. */
    private val dryRun = System.getProperty("obnoria.panelcursor.dryrun", "false").toBoolean()

    private val tracker = PanelCursorTracker()
    private val building = HashMap<PanelTarget, PanelBox>()
    private var buildingGrid: PanelBox? = null

    /** The panel layout recorded by the last completed pass. */
    private var view = PanelView.EMPTY

    /** `Utils.time()` of the last mouse press; a press after arming cancels the move. */
    @Volatile
    private var pressedAt = Long.MIN_VALUE

    /** The screen position of the last move, re-asserted by the retries. */
    private var moveTargetX = 0
    private var moveTargetY = 0

    /** The pointer's position right before the last move, for the retry to detect a drop. */
    private var moveFromX = 0
    private var moveFromY = 0

    /** Retries left after the last move. */
    private var moveRetries = 0

    /** Mirrors the latest [frame] tick's focus state for the pointer checks. */
    private var focusedNow = false

    /** [Utils.time] at which the next retry may fire. */
    private var moveRetryAt = 0L

    /** [Utils.time] until which [holdsCursor] keeps the cursor held while the move lands. */
    private var landingUntil = 0L

    /** Whether the last dry-run frame logged a slide, so the frame it stops is logged too. */
    private var slideLogged = false

    /** Flips [enabled] and cancels any pending move. */
    @JvmStatic
    fun toggle(): Boolean {
        enabled = !enabled
        cancel()
        return enabled
    }

    /** Abandons a pending move, including any retries riding on it. */
    @JvmStatic
    fun cancel() {
        tracker.cancel()
        moveRetries = 0
        landingUntil = 0L
    }

    /** Stops the retries and clears the landing window, leaving the tracker untouched. */
    @JvmStatic
    fun cancelRetries() {
        // Unlike cancel, an armed tracker keeps running; only the follow-up retries and the hold
        // are dropped.
        moveRetries = 0
        landingUntil = 0L
    }

    /**
     * Whether the cursor should stay held: the tracker hides it, or the last move has not yet
     * landed and the pointer still sits where it was moved from.
     */
    @JvmStatic
    fun holdsCursor(): Boolean {
        // Nothing is held while disabled or unfocused. focusedNow is refreshed by each frame tick,
        // so this answer can lag one tick behind the real focus.
        if (!enabled || !focusedNow) {
            return false
        }
        val now = Utils.time()
        if (tracker.hidesCursor(now)) {
            return true
        }
        if (landingUntil == 0L) {
            return false
        }
        val pointer = MouseInfo.getPointerInfo()?.location
        // The hold lasts only while the window is open and the pointer is still exactly at
        // moveFromX/moveFromY. Any other outcome clears landingUntil, so later calls return false
        // without querying the pointer.
        if (now < landingUntil && pointer != null && pointer.x == moveFromX && pointer.y == moveFromY) {
            return true
        }
        landingUntil = 0L
        return false
    }

    /** Starts a new component pass, discarding the rectangles being built. */
    @JvmStatic
    fun beginPass() {
        // A pass that sees nothing leaves both empty, and endPass then resets the view to EMPTY.
        building.clear()
        buildingGrid = null
    }

    /** Records a visible component if it frames a panel. Out-of-viewport offsets are kept. */
    @JvmStatic
    @Suppress("SpellCheckingInspection")
    fun observe(component: Component, x: Int, y: Int) {
        // Slot entries of a component are skipped, so only the host component itself is recorded.
        if (component.slotId != -1) {
            return
        }
        val hash = component.idHash
        // The upper 16 bits of idHash are the interface and the lower 16 the child. For example,
        // 746 shl 16 or 112 is the first resizable host.
        when (hash ushr 16) {
            FIXED_FRAME -> {
                if ((hash and 0xFFFF) in FIXED_TAB_HOSTS) {
                    building[PanelTarget(PanelKind.PANEL, hash)] = box(component, x, y)
                }
            }

            RESIZABLE_FRAME -> {
                if ((hash and 0xFFFF) in RESIZABLE_TAB_HOSTS) {
                    building[PanelTarget(PanelKind.PANEL, hash)] = box(component, x, y)
                }
            }

            CODEX -> {
                if (hash == MENU_WINDOW) {
                    building[PanelTarget(PanelKind.MENU, hash)] = box(component, x, y)
                }
            }

            WORLD_MAP -> {
                if (component.contentType == ComponentContentType.WORLDMAP) {
                    building[PanelTarget(PanelKind.MAP, hash)] = box(component, x, y)
                }
            }

            CHATBOX -> {
                if (hash == DIALOGUE_HOST) {
                    building[PanelTarget(PanelKind.DIALOGUE, hash)] = box(component, x, y)
                }
            }

            INVENTORY -> {
                if (hash == INVENTORY_GRID) {
                    buildingGrid = box(component, x, y)
                }
            }
        }
    }

    @JvmStatic
    fun endPass() {
        var provisional = setOf<PanelTarget>()
        // Only a map seen in neither this pass nor a real component triggers the fallback. The
        // fallback rectangle covers the whole frame, and its key uses the map interface id with
        // child 0.
        if (Client.BASE_WINDOW_ID == WORLD_MAP && building.keys.none { it.kind == PanelKind.MAP }) {
            // The map window is open but no map component was seen this pass: target the whole
            // screen and mark it provisional.
            val whole = PanelTarget(PanelKind.MAP, WORLD_MAP shl 16)
            building[whole] = PanelBox(0, 0, GameShell.screenCanvasWidth, GameShell.screenCanvasHeight)
            provisional = setOf(whole)
        }
        val panelSlide = codexSlide(CODEX_PANEL_ANIM_VARC, CODEX_PANEL_CLOCK_VARC)
        val menuSlide = codexSlide(CODEX_HUB_ANIM_VARC, CODEX_HUB_CLOCK_VARC)
        // The panel slides the other way while varbit 11810 is set.
        val panelDy = if (panelSlide != 0 && VarProviders.PLAYER_VAR_PROVIDER.getVarBitValue(CODEX_PANEL_LEFT_VARBIT) == 1)
            panelSlide
        else -panelSlide
        // Shift the recorded rectangles by the slide they haven't finished travelling yet.
        val menuDy = -menuSlide
        if (panelDy != 0 || menuDy != 0) {
            // MENU rectangles move with the hub slide, and only resizable-frame PANEL hosts move
            // with the panel slide. Fixed-frame hosts, the map and the dialogue keep their
            // recorded positions.
            building.replaceAll { target, box ->
                if (target.kind == PanelKind.MENU) box.shifted(0, menuDy)
                else if (target.kind == PanelKind.PANEL && (target.id ushr 16) == RESIZABLE_FRAME) box.shifted(0, panelDy)
                else box
            }
            // The grid sits under the panel and slides with it.
            buildingGrid = buildingGrid?.shifted(0, panelDy)
        }
        when {
            building.isNotEmpty() || buildingGrid != null -> {
                // Replaced only when the layout changed.
                if (building != view.targets || buildingGrid != view.inventoryGrid || provisional != view.provisional) {
                    // The map is copied because building is cleared by the next beginPass. Without
                    // the copy the stored view would be emptied mid-scan.
                    view = PanelView(HashMap(building), buildingGrid, provisional)
                }
            }

            else -> view = PanelView.EMPTY
        }

        if (dryRun && (panelDy != 0 || menuDy != 0 || slideLogged)) {
            slideLogged = panelDy != 0 || menuDy != 0
            println(
                "[PanelCursor] frame cycle=${Client.cycles} panel dy=$panelDy menu dy=$menuDy at rest: " +
                        "${
                            view.targets.entries.joinToString {
                                "${it.key.kind} ${it.key.id ushr 16}:${it.key.id and 0xFFFF} " +
                                        "${it.value.x},${it.value.y} ${it.value.width}x${it.value.height}"
                            }
                        }" +
                        "${view.inventoryGrid?.let { " grid ${it.x},${it.y}" } ?: ""}" +
                        " at=${System.currentTimeMillis()}"
            )
        }
    }

    /** Current slide offset of a codex animation, or 0 if it isn't moving this frame. */
    private fun codexSlide(animVarc: Int, clockVarc: Int): Int {
        // If the varc table isn't loaded, or the animation varc is not SLIDING_IN, the rectangle
        // is treated as at rest.
        val anim = VarcTypeList.VARC_INT ?: return 0
        if (anim.getOrNull(animVarc) != SLIDING_IN) return 0
        val now = Client.cycles
        return anim.getOrNull(clockVarc)?.let { CodexSlide.remaining(now, it) } ?: 0
    }

    /** Arms the tracker when a key fires on a panel-opening component. */
    @JvmStatic
    fun keyFired(idHash: Int) {
        if (!enabled || !opensWindows(idHash)) {
            return
        }
        tracker.arm(Utils.time(), view, MouseLook.capturing)
        if (dryRun) {
            println(
                "[PanelCursor] key on ${idHash ushr 16}:${idHash and 0xFFFF}, " +
                        "open before: ${view.targets.keys.joinToString { "${it.kind} ${it.id ushr 16}:${it.id and 0xFFFF}" }} " +
                        "cycle=${Client.cycles} at=${System.currentTimeMillis()}"
            )
        }
    }

    /** A dialogue opened while the cursor was under mouse-look; arms the tracker for it. */
    @JvmStatic
    fun dialogueOpened() {
        if (!enabled) {
            return
        }
        tracker.arm(Utils.time(), view, true, PanelKind.DIALOGUE)
        if (dryRun) {
            println("[PanelCursor] dialogue opened under mouse-look cycle=${Client.cycles} at=${System.currentTimeMillis()}")
        }
    }

    /** Whether a key on this component can open a panel window. */
    @Suppress("SpellCheckingInspection")
    @JvmStatic
    fun opensWindows(idHash: Int): Boolean {
        // Camera keys sit on the game frames but are excluded before the interface check, since
        // they open no panel.
        if (idHash in CAMERA_KEY_COMPONENTS) {
            return false
        }
        return when (idHash ushr 16) {
            FIXED_FRAME, RESIZABLE_FRAME, WORLD_MAP, CODEX -> true
            else -> false
        }
    }

    /** Records the press time; a press after arming cancels the move. */
    @JvmStatic
    fun mousePressed() {
        pressedAt = Utils.time()
    }

    @JvmStatic
    fun frame() {
        val canvas = GameShell.gameCanvas ?: return
        val cursorHeld = MouseLook.capturing
        val focused = canvas.isShowing && canvas.isFocusOwner
        val now = Utils.time()
        focusedNow = focused
        if (moveRetries > 0) {
            retryMove(now, focused)
        }
        if (!tracker.armed) {
            return
        }
        // A mouse press after arming, disabling the feature, or a cinematic UI lock each abandon
        // the armed move, so a pending move never overrides a user click.
        if (!enabled || tracker.pressedSinceArm(pressedAt) || CinematicDirector.uiLocked()) {
            tracker.cancel()
            return
        }
        // Spots are computed even when unfocused in dry run, but the canvas must still be showing.
        val spot = tracker.update(now, view, !cursorHeld, (focused || dryRun) && canvas.isShowing) ?: run {
            // With no spot yet, the tracker stays armed until its hold expires. Only then is it
            // cancelled, leaving the cursor where it is.
            if (tracker.holdExpired(now)) {
                println("[PanelCursor] no panel within 250 ms of mouse-look letting go; cursor shown where it is at=${System.currentTimeMillis()}")
                tracker.cancel()
            }
            return
        }
        val hiddenMs = tracker.lastHiddenMs

        // locationOnScreen throws IllegalComponentStateException while the canvas isn't on screen,
        // and the move is skipped for this frame.
        val origin = try {
            canvas.locationOnScreen
        } catch (_: IllegalComponentStateException) {
            return
        }
        val screen = canvas.graphicsConfiguration?.bounds?.let { PanelBox(it.x, it.y, it.width, it.height) }
        val frameWidth = GameShell.screenCanvasWidth
        val frameHeight = GameShell.screenCanvasHeight
        val canvasBox = PanelBox(origin.x, origin.y, canvas.width, canvas.height)
        val target = PanelCursorMath.toScreen(spot, frameWidth, frameHeight, canvasBox, screen) ?: return
        val context = "${tracker.lastTarget?.let { "${it.kind} ${it.id ushr 16}:${it.id and 0xFFFF}" }} box=${tracker.lastBox?.let { "${it.x},${it.y} ${it.width}x${it.height}" }} cycle=${Client.cycles}"
        if (dryRun) {
            println("[PanelCursor] dry run: would move to screen ${target.x},${target.y} (spot ${spot.x},${spot.y} of ${frameWidth}x${frameHeight}, canvas at ${origin.x},${origin.y}) for $context at=${System.currentTimeMillis()}")
            return
        }
        val pointer = MouseInfo.getPointerInfo()?.location ?: return
        val robot = CursorManager.instance?.positionManager ?: return
        robot.mouseMove(target.x, target.y)
        // The target and start point are stored for retryMove, which compares the live pointer
        // against moveFromX/moveFromY.
        moveTargetX = target.x
        moveTargetY = target.y
        moveFromX = pointer.x
        moveFromY = pointer.y
        moveRetries = RETRIES
        moveRetryAt = now + RETRY_MS
        // A cursor kept hidden that had to travel is held until the move lands.
        val droppedOffCanvas = hiddenMs >= 0L
        // The cursor is held only when it was kept hidden (lastHiddenMs is 0 or more) and actually
        // has to travel. A target equal to the current pointer position leaves landingUntil at 0,
        // so nothing is held.
        landingUntil = if (droppedOffCanvas && (pointer.x != target.x || pointer.y != target.y)) now + LANDING_MS else 0L
        if (landingUntil != 0L) {
            // Briefly wait for the pointer to leave its old position; once it does, the move has landed.
            val waitUntil = System.nanoTime() + SAME_FRAME_LANDING_NANOS
            // Polls the pointer for at most 3 ms (3_000_000 ns), parking 0.1 ms between samples,
            // so this frame can see whether the move landed. If the pointer leaves its pre-move
            // spot, the landing window is cleared and holdsCursor stops holding.
            while (System.nanoTime() < waitUntil) {
                val at = MouseInfo.getPointerInfo()?.location ?: break
                if (at.x != pointer.x || at.y != pointer.y) {
                    landingUntil = 0L
                    break
                }
                LockSupport.parkNanos(100_000L)
            }
        }
        (MouseRecord.recorder as? MouseManager)?.pinTo(target.x - origin.x, target.y - origin.y)
        val restore = if (droppedOffCanvas)
            "cursor kept hidden $hiddenMs ms since mouse-look let go" + (if (landingUntil == 0L) "" else ", move not landed yet")
        else "cursor was free"
        println("[PanelCursor] moved to ${spot.x},${spot.y} (screen ${target.x},${target.y}) for $context, $restore at=${System.currentTimeMillis()}")
    }

    private fun retryMove(now: Long, focused: Boolean) {
        if (now < moveRetryAt) {
            return
        }
        // Retry only while the pointer still sits where the move started, i.e. the move was dropped.
        val pointer = MouseInfo.getPointerInfo()?.location
        // A pointer that has left the pre-move spot means the move landed or the user moved it, so
        // retrying would drag the cursor back. Losing focus or pointer info also ends the retries.
        if (!focused || pointer == null || pointer.x != moveFromX || pointer.y != moveFromY) {
            moveRetries = 0
        } else {
            // Each dropped move is re-asserted at most RETRIES (3) times, 60 ms apart. That gives
            // roughly 180 ms of retries after the move.
            moveRetries--
            moveRetryAt = now + RETRY_MS
            CursorManager.instance?.positionManager?.mouseMove(moveTargetX, moveTargetY)
        }
    }

    private fun box(component: Component, x: Int, y: Int) = PanelBox(x, y, component.width, component.height)
}
