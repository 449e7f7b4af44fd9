package com.obnoria.onboarding.studio

import com.obnoria.onboarding.OnboardingChannel
import com.obnoria.onboarding.OnboardingClient
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.rendering.Renderers
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * The character studio. The server opens and closes it; while it is open the
 * creator interface (1028) is mirrored into a snapshot, the scene is drawn in
 * place of the interfaces, and the player's picks are sent back as option
 * presses on the creator's own components.
 */
object StudioChannel : OnboardingChannel {
    private const val NANOS = 1e9

    /** While nothing is pressed, the creator is mirrored once every this many ticks. */
    private const val MIRROR_CYCLES = 8

    /** How long to wait after confirming before closing the studio anyway. */
    private const val CONFIRM_TIMEOUT = 8.0
    private const val OUTRO_SECONDS = 0.45

    /**
     * The amplitude of the idle left/right sway of the turntable, easing in
     * while nobody is dragging. Only ever applied as an offset to the turn.
     */
    private const val SWAY = 110.0
    private const val RETURN_AFTER = 6.0

    /** System property switch: "window" selects the separate window controls over the canvas overlay. */
    private val WINDOW_CONTROLS = System.getProperty("ns99.studio.controls") == "window"

    /**
     * FAILED stops ticking and drawing over the interfaces until a close returns the studio to
     * IDLE.
     */
    private enum class Phase { IDLE, OPEN, CONFIRMING, FAILED }

    @Volatile
    private var phase = Phase.IDLE
    private var openedAt = 0L
    private var confirmedAt = 0L
    private var sceneShownAt = 0L
    private var cycle = 0
    private var categoryPrimed = false

    private val actions = ConcurrentLinkedQueue<StudioAction>()
    private val dragged = AtomicInteger()
    private var userTurn = 0.0
    private var lastDrag = 0L

    /** Replaced wholesale each mirror cycle; readers take whatever they find. */
    @Volatile
    internal var snapshot = StudioSnapshot()
        private set

    /** The last snapshot pushed to the controls; a new one is pushed only when it differs. */
    private var posted: StudioSnapshot? = null

    @Volatile
    private var window: StudioControls? = null
    private var windowRequested = false
    private var layout: StudioLayout? = null

    /** Last pushed visibility, so the Swing hop is skipped once it has converged. */
    private var shown: Boolean? = null
    private var revealed = -1f

    /** The creator interface is open and ours to draw over. */
    private val showingCreator: Boolean
        get() = phase == Phase.OPEN && Client.BASE_WINDOW_ID == 1028

    /** The creation dialog on top of the world, from open through confirm. */
    private val covering: Boolean
        get() = showingCreator || phase == Phase.CONFIRMING

    override fun onServer(kind: Int, cue: Int, dx: Int, dy: Int, flags: Int) {
        when (kind) {
            // Kind 0 opens the studio and kinds 2 and 3 close it; other kinds are ignored.
            0 -> open()
            2, 3 -> close()
        }
    }

    private fun open() {
        if (phase == Phase.OPEN) return
        phase = Phase.OPEN
        openedAt = System.nanoTime()
        sceneShownAt = 0L
        categoryPrimed = false
        userTurn = 0.0
        dragged.set(0)
        StudioArt.loadAsync()
        OnboardingClient.log("studio open")
    }

    /** Teardown is idempotent and reached from every exit. */
    private fun close() {
        if (phase == Phase.IDLE) return
        OnboardingClient.log("studio close from $phase")
        phase = Phase.IDLE
        sceneShownAt = 0L
        actions.clear()
        disposeWindow()
        StudioScene.reset()
        StudioArt.clear()
        posted = null
        snapshot = StudioSnapshot()
        qa?.reset()
    }

    internal fun send(action: StudioAction) {
        if (phase != Phase.OPEN) return
        actions.add(action)
    }

    internal fun drag(dx: Int) {
        dragged.addAndGet(dx)
    }

    internal fun layoutFor(width: Int, height: Int): StudioLayout {
        // The layout is cached per canvas size and dropped whenever a changed snapshot is posted.
        layout?.takeIf { it.width == width && it.height == height }?.let { return it }
        return StudioLayout(width, height, snapshot).also { layout = it }
    }

    override fun tick() {
        if (phase == Phase.IDLE || phase == Phase.FAILED) return
        try {
            if (phase == Phase.CONFIRMING) {
                if ((System.nanoTime() - confirmedAt) / NANOS > CONFIRM_TIMEOUT) close()
                return
            }
            if (!showingCreator) {
                // The creator interface is not up: keep the controls hidden.
                syncWindow(false)
                return
            }
            var pressed = false
            while (true) {
                val action = actions.poll() ?: break
                perform(action)
                pressed = true
            }
            // A press forces a mirror on the same tick so the controls see its result at once;
            // otherwise only every MIRROR_CYCLES-th idle tick mirrors, counting from the first.
            if (!pressed && cycle++ % MIRROR_CYCLES == 0) mirror() else if (pressed) mirror()
            ensureWindow()
            qa?.tick(this)
        } catch (failure: Exception) {
            fail(failure)
        }
    }

    private fun mirror() {
        val next = StudioMirror.read()
        StudioArt.prepareSprites(next.sprites())
        snapshot = next
        if (next.ready && !categoryPrimed) {
            categoryPrimed = true
            // A creator that comes up with no kits listed is primed once by selecting its current
            // category if a tab offers it, else Hair.
            if (next.kits.isEmpty()) perform(StudioAction.Category(next.category?.takeIf { c -> next.tabs.any { it.category == c } } ?: StudioCategory.HAIR))
        }
        if (next != posted) {
            posted = next
            layout = null
            window?.let { overlay -> SwingUtilities.invokeLater { overlay.update(next) } }
        }
    }

    private fun perform(action: StudioAction) {
        when (action) {
            is StudioAction.Category -> {
                // Selecting the category already shown with no kits listed does
                // nothing; bounce away and back so the second selection rebuilds the slots.
                val mirror = StudioMirror.read()
                // The bounce must precede the real press, so the second selection is the one that
                // rebuilds the slots.
                if (mirror.category == action.category && mirror.kits.isEmpty()) bounce(action.category, mirror.female)
                press(action.category.component, -1)
            }
            is StudioAction.Press -> {
                press(action.component, action.slot)
                // Any whole-component press other than confirm (138) can leave the slots stale, so
                // the current category is reopened.
                if (action.slot == -1 && action.component != 138) refreshCategory()
            }
            StudioAction.Confirm -> {
                // The phase changes before the press, so any action queued afterwards is dropped
                // by send and the tick loop stops performing presses.
                phase = Phase.CONFIRMING
                confirmedAt = System.nanoTime()
                // Let the controls play their outro while the scene fades out.
                window?.let { overlay -> SwingUtilities.invokeLater { overlay.outro() } }
                press(138, -1)
            }
        }
    }

    /** Reopens the category the player is on (or Hair) so its slots are rebuilt. */
    private fun refreshCategory() {
        val mirror = StudioMirror.read()
        val category = mirror.category?.takeIf { it in StudioCategory.available(mirror.female) } ?: StudioCategory.HAIR
        bounce(category, mirror.female)
        press(category.component, -1)
    }

    private fun bounce(category: StudioCategory, female: Boolean) {
        // Picks the first other category offered to this character; with no alternative it presses
        // nothing.
        StudioCategory.available(female).firstOrNull { it != category }?.let { press(it.component, -1) }
    }

    /** Sends an option press on a creator component, as the game's own buttons do. */
    private fun press(component: Int, slot: Int) {
        OnboardingClient.log("studio press $component slot=$slot")
        Interface.ifOptionInteract(1, Creator.hash(component), slot, "")
    }

    /**
     * Pushes the controls' visibility and reveal level to Swing, following the
     * curtain while shown, and skips the hop when nothing has changed.
     */
    private fun syncWindow(show: Boolean) {
        val overlay = window ?: return
        val target = if (show) (1.0 - OnboardingClient.curtain()).toFloat() else 0f
        // A change below 0.01 in reveal level is not worth a Swing hop.
        if (show == shown && abs(target - revealed) < 0.01f) return
        shown = show
        revealed = target
        SwingUtilities.invokeLater { overlay.reveal(target); overlay.showOverlay(show) }
    }

    private fun ensureWindow() {
        if (window != null) {
            syncWindow(true)
            return
        }
        if (windowRequested) return
        val canvas = GameShell.gameCanvas ?: return
        val owner = SwingUtilities.getWindowAncestor(canvas) ?: return
        // Set before the hop and cleared in finally, so at most one controls window is being built
        // at a time and a failed build can be retried.
        windowRequested = true
        val first = snapshot
        SwingUtilities.invokeLater {
            try {
                // The studio may have closed or failed before Swing ran this, so no controls are
                // created then.
                if (phase != Phase.OPEN) return@invokeLater
                val overlay: StudioControls = if (WINDOW_CONTROLS) StudioWindow(owner, canvas) else StudioCanvasControls(canvas)
                overlay.update(first)
                window = overlay
            } catch (failure: Exception) {
                fail(failure)
            } finally {
                windowRequested = false
            }
        }
    }

    private fun disposeWindow() {
        val overlay = window ?: return
        window = null
        // The canvas overlay holds toolkit resources; release them against the active toolkit.
        (overlay as? StudioCanvasControls)?.release(Renderers.activeToolkit)
        shown = null
        revealed = -1f
        SwingUtilities.invokeLater { overlay.disposeOverlay() }
    }

    private fun fail(failure: Throwable) {
        if (phase == Phase.FAILED) return
        System.err.println("[Studio] falling back to the classic creator: $failure")
        failure.printStackTrace()
        phase = Phase.FAILED
        // Stamping the shown time on failure lets anything waiting on sceneShownSeconds stop
        // waiting.
        if (sceneShownAt == 0L) sceneShownAt = System.nanoTime() // Nobody may wait forever on a scene that will not draw.
        disposeWindow()
        // Acknowledge to the server; a failure here is ignored.
        runCatching { OnboardingClient.ack(3, 14) }
    }

    private fun turn(): Int {
        val now = System.nanoTime()
        // Takes and clears the accumulated drag atomically, so drags from other threads are never
        // counted twice or lost.
        val dx = dragged.getAndSet(0)
        if (dx != 0) {
            // One pixel of drag turns by 2.4 units out of a 2048-unit revolution, so about 853
            // pixels make a full turn.
            userTurn += dx * 2.4
            lastDrag = now
        }
        val idle = (now - lastDrag) / NANOS
        if (idle > RETURN_AFTER) {
            // Ease back to the nearest whole revolution rather than unwinding the spins.
            val home = (userTurn / 2048.0).roundToInt() * 2048.0
            userTurn += (home - userTurn) * 0.02
            if (abs(home - userTurn) < 1.0) userTurn = home
        }
        // Sway stays off for the first second after a drag and ramps to full over the next two.
        val swayWeight = ((idle - 1.0) / 2.0).coerceIn(0.0, 1.0)
        // Masking with 2047 wraps the angle into 0 to 2047, including negative turns.
        return (userTurn + SWAY * swayWeight * sin(seconds * 0.42)).roundToInt() and 2047
    }

    // region Rendering hooks
    override fun drawInsteadOfInterfaces(): Boolean {
        if (!covering) return false
        // Once the creator has gone during confirm, the scene is no longer drawn; the canvas is
        // blanked instead.
        if (phase == Phase.CONFIRMING && Client.BASE_WINDOW_ID != 1028) {
            // The creator interface is gone while the confirm fade runs: blank the canvas.
            val canvas = GameShell.gameCanvas ?: return true
            Renderers.activeToolkit?.drawFilledRectangle(0, 0, canvas.width, canvas.height, 0xff000000.toInt(), 0)
            return true
        }
        return try {
            val drawn = StudioScene.draw(seconds, turn(), 1f)
            // The shown time is set only once, from the first drawn frame with the hero visible.
            if (drawn && StudioScene.heroShown && sceneShownAt == 0L) sceneShownAt = System.nanoTime()
            if (drawn) {
                val toolkit = Renderers.activeToolkit
                val canvas = GameShell.gameCanvas
                if (toolkit != null && canvas != null) {
                    toolkit.resetClipping()
                    window?.draw(toolkit, canvas.width, canvas.height)
                }
            }
            drawn
        } catch (failure: Exception) {
            fail(failure)
            false
        }
    }

    /** Fades the screen to black after confirming, and lets the QA see the frame while covering. */
    override fun drawScreen() {
        if (phase == Phase.CONFIRMING) {
            val canvas = GameShell.gameCanvas ?: return
            val u = ((System.nanoTime() - confirmedAt) / NANOS / OUTRO_SECONDS).coerceIn(0.0, 1.0)
            // For example halfway through the outro u is 0.5, giving alpha about 128.
            val alpha = (u * u * (3 - 2 * u) * 255).roundToInt() // Smoothstep ease.
            Renderers.activeToolkit?.drawFilledRectangle(0, 0, canvas.width, canvas.height, alpha shl 24, 1)
        }
        if (covering) qa?.frame(this)
    }

    override fun locksInput(): Boolean = covering

    // The loading screen stays covered while the confirm fade runs.
    override fun coversLoading(): Boolean = phase == Phase.CONFIRMING

    override fun reset() = close()
    // endregion

    // The current controls, for the visual QA.
    internal val overlay: StudioControls?
        get() = window

    internal val qa = StudioQa.create()

    /** Seconds since the scene first showed its hero, or 0 before that. */
    val sceneShownSeconds: Double
        get() = if (sceneShownAt == 0L) 0.0 else (System.nanoTime() - sceneShownAt) / NANOS

    internal val seconds: Double
        get() = (System.nanoTime() - openedAt) / NANOS
}
