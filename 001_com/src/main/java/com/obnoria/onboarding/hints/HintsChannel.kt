package com.obnoria.onboarding.hints

import com.obnoria.onboarding.OnboardingChannel
import com.obnoria.onboarding.OnboardingClient
import com.allabex.game.runetek5.cinematic.CinematicDirector
import com.allabex.game.runetek5.cinematic.IntroMoviePlayback
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.input.camera.MouseLook
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.movement.KeyboardMovement
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.sanctum.SanctumFlyby
import com.allabex.game.runetek5.sanctum.SanctumTour
import com.allabex.game.runetek5.toolkit.AbstractToolkit
import java.awt.image.BufferedImage
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt

/**
 * Client half of the feature hints. A server cue queues a hint, which waits until the screen
 * has been clear for the requested number of cycles and is then drawn over the game.
 */
object HintsChannel : OnboardingChannel {
    /** Cue for the cursor-toggle hint. */
    const val CUE_CURSOR = 1
    private const val ACK_LOADED = 1
    private const val BLEND_ALPHA = 1
    private const val MODULATE = 0
    private const val OPAQUE_WHITE = 0xFFFFFF
    private const val RESUME_CYCLES = 50
    private const val NOTE_STALE_NANOS = 500_000_000L
    private const val GLOW_BASE = 0.35
    private const val GLOW_SWING = 0.25
    private const val PULSE_SECONDS = 1.4
    private const val CAPTURE_AT = 2.0
    private const val NICE_CAPTURE_AFTER = 0.5
    private enum class State { IDLE, WAITING, SHOWING }
    private var state = State.IDLE
    private var delayCycles = 0
    private var clearCycles = 0
    /** When the hint was shown; the presentation runs on real seconds, not frames. */
    private var shownNanos = 0L
    /** When the player first toggled the cursor, or null. */
    private var pressedAt: Double? = null
    /** The hide state at the moment the hint arrived, so a toggle reads as a change and not as a state. */
    private var cursorWasHidden = false
    private var captured = false
    private var niceCaptured = false
    private var acked = false
    /** Last seen screen rects that the card keeps away from. */
    private var hotbar: HintRect?=null
    private var hotbarNanos = 0L
    private var chat: HintRect?=null
    private var chatNanos = 0L
    private var chatFrame = 0L
    private var owner: AbstractToolkit?=null
    private var label = ""
    private var panel: NativeSprite?=null
    private var nicePanel: NativeSprite?=null
    private var glow: NativeSprite?=null
    private var keyUp: NativeSprite?=null
    private var keyDown: NativeSprite?=null
    private var rings: List<Pair<NativeSprite, IntArray>> = emptyList()
    private var panelWidth = 0
    private var keyWidth = 0

    /**
     * Kind 1 queues the cursor hint, using dx as the number of clear cycles to wait, and kind 3
     * drops everything through reset; any other kind falls through the when and does nothing.
     */
    override fun onServer(kind: Int, cue: Int, dx: Int, dy: Int, flags: Int) {
        when (kind) {
            1 -> {
                // Cue ids this client does not know are ignored.
                if (cue == CUE_CURSOR) {
                    // Clearing the flag lets a fresh cue send its own acknowledgement the first
                    // time it reaches the screen.
                    acked = false
                    queue(dx)
                }
            }
            3 -> reset()
        }
    }

    private fun queue(cycles: Int) {
        state = State.WAITING
        // A negative delay counts as zero.
        delayCycles = cycles.coerceAtLeast(0)
        // The clear-cycle count restarts, so a re-queued hint needs a whole new run of clear
        // ticks.
        clearCycles = 0
        OnboardingClient.log("cursor hint queued, ${delayCycles} cycles after the screen is clear")
    }
    
    /**
     * True while anything else occupies the screen or the hint's controls are not available.
     */
    private fun blocked(): Boolean {
        // Any single condition blocks the hint. The curtain counts as covering the screen once it
        // is above 0.01, so a fade that has almost finished still holds the hint back.
        return Client.gameState != GameState.LOGGED_INGAME || PlayerUpdate.MY_PLAYER == null
            || CinematicDirector.active() || CinematicDirector.locksInput() || IntroMoviePlayback.active()
            || SanctumTour.active() || SanctumTour.hidesHud() || SanctumFlyby.active()
            || OnboardingClient.hudHidden || OnboardingClient.curtain() > 0.01 || !KeyboardMovement.enabled
    }
    /**
     * Advances the state machine once per call. queue moves it from IDLE to WAITING, show moves it
     * from WAITING to SHOWING, and the timeline or reset returns it to IDLE.
     */
    override fun tick() {
        when (state) {
            State.IDLE -> {}
            State.WAITING -> {
                // Only consecutive clear ticks count. With a delay of 3, the sequence clear,
                // clear, blocked, clear leaves the counter at 1, not 3.
                clearCycles = if (blocked()) 0 else clearCycles + 1
                // With a delay of 3, the hint appears on the third clear tick in a row.
                if (clearCycles >= delayCycles) show()
            }
            State.SHOWING -> {
                // Something covered the screen: go back to waiting for a clear moment.
                if (blocked()) {
                    // Re-queuing leaves acked set, so there is no second ack. The later show
                    // restarts the timeline at zero and forgets any earlier toggle.
                    queue(RESUME_CYCLES)
                    return
                }
                val t = seconds()
                // A toggle is any difference from the snapshot taken in show. Only the first one
                // is timed, and flipping back afterwards does not clear pressedAt.
                if (pressedAt == null && MouseLook.enabled != cursorWasHidden) {
                    pressedAt = t
                    OnboardingClient.log("cursor hint: player toggled the cursor")
                }
                if (CursorHintTimeline.done(t, pressedAt)) {
                    state = State.IDLE
                    OnboardingClient.log("cursor hint done")
                }
            }
        }
    }
    private fun show() {
        state = State.SHOWING
        // Every timeline value is measured from this moment through seconds().
        shownNanos = System.nanoTime()
        pressedAt = null
        // Snapshots the cursor mode so that tick can spot the change later.
        cursorWasHidden = MouseLook.enabled
        captured = false
        niceCaptured = false
        OnboardingClient.log("cursor hint shown")
        // Acked once per cue, when it first reaches the screen rather than when it was queued.
        if (!acked) {
            acked = true
            // The second argument is passed unchanged to the ack call.
            OnboardingClient.ack(ACK_LOADED, 16)
        }
    }

    /**
     * Elapsed wall-clock time since show, in seconds, so the animation speed does not depend on
     * frame rate.
     */
    private fun seconds(): Double = (System.nanoTime() - shownNanos) / 1.0e9

    private const val HOTBAR = 0x052D_0001
    private val CHAT_FRAMES = setOf(0x02EA_0016, 0x02EA_0017, 0x02EA_0018, 0x0224_0004, 0x0224_000D)

    /**
     * Remember where the hotbar and chat were drawn, so the card can be placed clear of them.
     */
    @JvmStatic
    fun noteComponent(component: Component, x: Int, y: Int) {
        // Rects are collected only while a hint is waiting or showing.
        if (state == State.IDLE) return
        val id = component.idHash
        val now = System.nanoTime()
        when {
            // Components with zero width or height are never recorded.
            id == HOTBAR && component.width > 0 && component.height > 0 ->
                hotbar = HintRect(x, y, component.width, component.height).also { hotbarNanos = now }
            id in CHAT_FRAMES && component.width > 0 && component.height > 0 -> {
                val frame = Client.cycles.toLong()
                val rect = HintRect(x, y, component.width, component.height)
                // Chat is several components; take the union of one frame's draws rather than
                // whichever one happened to be last, and drop a stale frame's rect.
                chat = chat?.takeIf { frame == chatFrame && now - chatNanos <= NOTE_STALE_NANOS }?.union(rect) ?: rect
                chatFrame = frame
                chatNanos = now
            }
        }
    }

    /**
     * Returns the smallest rect that covers both inputs.
     */
    private fun HintRect.union(other: HintRect): HintRect {
        val left = minOf(x, other.x)
        val top = minOf(y, other.y)
        return HintRect(left, top, maxOf(right, other.right) - left, maxOf(bottom, other.bottom) - top)
    }

    override fun drawScreen() {
        if (state != State.SHOWING) {
            // Sprites are freed only once the hint is idle. While it waits, drawing is skipped but
            // the uploaded sprites are kept for when it reappears.
            if (state == State.IDLE) releaseSprites()
            return
        }
        val toolkit = Renderers.activeToolkit ?: return
        val canvas = GameShell.gameCanvas ?: return
        val width = canvas.width
        val height = canvas.height
        if (width <= 0 || height <= 0) return
        val t = seconds()
        val toggled = pressedAt
        val alpha = CursorHintTimeline.alpha(t, toggled)
        // A practically invisible card is skipped, which also defers the sprite upload until the
        // card first becomes visible.
        if (alpha <= 0.003) return
        sprites(toolkit)
        val body = panel ?: return
        // Remembered rects expire once they stop being drawn.
        val now = System.nanoTime()
        // A rect is ignored if it is older than 0.5 s or spans at least 90% of the canvas width;
        // chat uses a 70% limit instead.
        val bar = hotbar?.takeIf { now - hotbarNanos <= NOTE_STALE_NANOS && it.width < width * 0.9 }
        val chatBox = chat?.takeIf { now - chatNanos <= NOTE_STALE_NANOS && it.width < width * 0.7 }
        val rest = CursorHintLayout.place(
            width, height, panelWidth, 84,
            bar, chatBox,
        )
        val x = rest.x
        // The lift offset is added after layout, so the card moves vertically from its placed
        // position.
        val y = rest.y + CursorHintTimeline.lift(t, toggled).roundToInt()
        toolkit.resetClipping()
        // Pulsing glow, brightened by the press flash.
        val bloom = GLOW_BASE + GLOW_SWING * Math.sin(2.0 * Math.PI * t / PULSE_SECONDS) +
            0.4 * CursorHintTimeline.press(t, toggled)
        // The glow is drawn 16 px up and to the left of the card. Its alpha is the card alpha
        // scaled by bloom and clamped to the 0..1 range in argb.
        glow?.draw(x - 16, y - 16,
            MODULATE, argb(alpha * bloom), BLEND_ALPHA)
        val nice = CursorHintTimeline.nice(t, toggled)
        // The two card faces cross-fade.
        if (nice < 1.0) body.draw(x, y, MODULATE, argb(alpha * (1.0 - nice)), BLEND_ALPHA)
        // With nice at 0.25, the plain face is drawn at 0.75 of alpha and the nice face at 0.25.
        if (nice > 0.0) nicePanel?.draw(x, y, MODULATE, argb(alpha * nice), BLEND_ALPHA)
        drawKey(x, y, t, toggled, alpha)
        capture(t, toggled, alpha)
    }

    private fun drawKey(panelX: Int, panelY: Int, t: Double, toggled: Double?, alpha: Double) {
        // The key position comes from CursorHintCard offsets relative to the card's top-left
        // corner.
        val keyX = panelX + CursorHintCard.keyX()
        val keyY = panelY + CursorHintCard.keyY()
        val ripple = CursorHintTimeline.ripple(t, toggled)
        if (ripple != null) {
            // Maps ripple progress onto the ring frames. With eight rings, a ripple of 0.5 gives
            // 3.5, which rounds to frame 4.
            val frame = (ripple * (rings.size - 1)).roundToInt().coerceIn(0, rings.size - 1)
            rings.getOrNull(frame)?.let { (sprite, size) ->
                val cx = keyX + keyWidth / 2
                val cy = keyY + 23
                // The ring is centred on the key using its stored image size and fades out as the
                // ripple approaches 1.
                sprite.draw(cx - size[0] / 2, cy - size[1] / 2, MODULATE,
                    argb(alpha * (1.0 - ripple) * 0.9), BLEND_ALPHA)
            }
        }
        val press = CursorHintTimeline.press(t, toggled)
        // The pressed key image replaces the raised one once press passes 0.5, and the key is
        // drawn up to 3 px lower as press reaches 1.
        val cap = if (press > 0.5) keyDown else keyUp
        cap?.draw(keyX, keyY + (press * 3).roundToInt(),
            MODULATE, argb(alpha), BLEND_ALPHA)
    }
    private fun capture(t: Double, toggled: Double?, alpha: Double) {
        // Once at full opacity before any press, and once shortly after the press.
        if (!captured && toggled == null && t >= CAPTURE_AT && alpha >= 0.999) {
            captured = true
            OnboardingClient.capture("cursor-hint")
        }
        if (!niceCaptured && toggled != null && t >= toggled + NICE_CAPTURE_AFTER) {
            niceCaptured = true
            OnboardingClient.capture("cursor-hint-nice")
        }
    }

    private fun sprites(toolkit: AbstractToolkit) {
        val key = "C"
        // Cache hit: the same toolkit, the same label and a panel already uploaded mean nothing is
        // rebuilt.
        if (owner === toolkit && label == key && panel != null) return
        releaseSprites()
        owner = toolkit
        label = key
        val body = CursorHintCard.panel(key, false)
        // The panel width feeds the layout, the glow size and drawKey, so it is taken from the
        // unuploaded image.
        panelWidth = body.width
        keyWidth = CursorHintCard.keyWidth(key)
        panel = upload(toolkit, body)
        nicePanel = upload(toolkit, CursorHintCard.panel(key, true))
        glow = upload(toolkit, CursorHintCard.glow(panelWidth))
        keyUp = upload(toolkit, CursorHintCard.key(key, false))
        keyDown = upload(toolkit, CursorHintCard.key(key, true))
        // Eight ring frames are built. Each keeps its pixel size beside the sprite because drawKey
        // centres rings with it.
        rings = (0 until 8).map { i ->
            val image = CursorHintCard.ring(keyWidth, i)
            upload(toolkit, image) to intArrayOf(image.width, image.height)
        }
    }

    private fun releaseSprites() {
        val owner = owner ?: return
        // Textures are disposed only when the owning toolkit is still active. Otherwise the
        // references are simply dropped.
        if (owner === Renderers.activeToolkit) {
            (listOf<NativeSprite?>(panel, nicePanel, glow, keyUp, keyDown) + rings.map { it.first })
                .filterIsInstance<SpriteGL>().forEach { it.texture2d?.dispose() }
        }
        this.owner = null
        panel = null
        nicePanel = null
        glow = null
        keyUp = null
        keyDown = null
        rings = emptyList()
    }
    private fun upload(toolkit: AbstractToolkit, image: BufferedImage): NativeSprite {
        // Reads all pixels as packed ARGB ints, one row per image.width entries.
        val rgb = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        return toolkit.createNativeSprite(rgb, image.width, image.width, image.height)
    }

    /**
     * Puts the alpha byte above white RGB. For example, alpha 0.5 gives 128, so the result is
     * 0x80FFFFFF; out-of-range values are clamped first.
     */
    private fun argb(alpha: Double): Int =
        ((alpha.coerceIn(0.0, 1.0) * 255).roundToInt() shl 24) or OPAQUE_WHITE

    override fun reset() {
        // The acked flag is left as it is here; a later kind-1 cue clears it.
        state = State.IDLE
        pressedAt = null
        hotbar = null
        chat = null
        releaseSprites()
    }
}
