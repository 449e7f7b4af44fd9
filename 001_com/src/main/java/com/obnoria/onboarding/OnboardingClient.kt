package com.obnoria.onboarding

import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.ComponentContentType
import com.allabex.game.runetek5.config.rsinterface.ComponentType
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.movement.combat.CombatController
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.ModernGLToolkit
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.jvm.JvmStatic

/**
 * Client side of the onboarding cinematics. Cues on channel [CORE] are handled here
 * (session lifecycle, the curtain fader, swing/roll reporting); every other channel
 * is forwarded to a channel object resolved reflectively from [CHANNEL_CLASSES], so a
 * build lacking a channel class simply runs without it.
 */
object OnboardingClient {

    /** Channel ids: CORE is handled here, the others dispatch to their channel. */
    const val CORE = 10
    const val TUTORIAL = 11
    const val MOSSFISTS = 12
    const val AWAKENING = 13
    const val STUDIO = 14
    const val ARRIVAL = 15
    const val HINTS = 16

    /** Server cue kinds. */
    const val KIND_PREPARE = 0
    const val KIND_CUE = 1
    const val KIND_END = 2
    const val KIND_ABORT = 3

    /** Ack kinds sent back to the server. */
    const val ACK_FAILED = 3
    const val ACK_ACT_ATTACK = 4
    const val ACK_ACT_ROLL = 5
    const val ACK_SWING = 6
    const val ACK_ROLL = 7
    const val ACK_READY = 8
    const val ACK_DONE = 9
    const val ACK_ACT_MOVE = 10

    /** Core cue ops. 1/2: curtain fades to black/clear over dx cycles. */
    const val CORE_CURTAIN_BLACK = 1
    const val CORE_CURTAIN_CLEAR = 2

    /** 3/4: status reporting on/off. */
    const val CORE_REPORT_ON = 3
    const val CORE_REPORT_OFF = 4

    /** One curtain cycle (20 ms) in nanoseconds. */
    private const val CYCLE_NANOS = 20_000_000L

    /** Curtain darkness at which the screen counts as fully covered. */
    private const val OPAQUE = 0.999

    /** Id hash of the component that is never drawn while a session runs. */
    private const val CODEX_HINT = 86769665

    /** Channel registry: id -> fully-qualified channel object. */
    val CHANNEL_CLASSES: LinkedHashMap<Int, String> = linkedMapOf(
        TUTORIAL to "com.obnoria.onboarding.tutorial.TutorialChannel",
        MOSSFISTS to "com.obnoria.onboarding.mossfists.MossfistsChannel",
        AWAKENING to "com.obnoria.onboarding.awakening.AwakeningChannel",
        STUDIO to "com.obnoria.onboarding.studio.StudioChannel",
        ARRIVAL to "com.obnoria.onboarding.arrival.ArrivalChannel",
        HINTS to "com.obnoria.onboarding.hints.HintsChannel",
    )

    /** The wired channels by id, resolved on first use. A class missing from the build
     *  is skipped silently; one that fails to load is logged and skipped. */
    private val channels by lazy {
        CHANNEL_CLASSES.mapNotNull { (id, className) ->
            try {
                // getField("INSTANCE") reads the singleton field a Kotlin object compiles to; a
                // channel declared as a plain class has no such field and is logged as a load
                // failure.
                id to Class.forName(className).getField("INSTANCE").get(null) as OnboardingChannel
            } catch (missing: ClassNotFoundException) {
                null
            } catch (failure: Exception) {
                log("channel $id ($className) failed to load: $failure")
                null
            } catch (failure: LinkageError) {
                log("channel $id ($className) failed to load: $failure")
                null
            }
        }.toMap()
    }

    /** Cinematic trace to stderr; -Dns99.onboarding.trace=true. Off by default. */
    private val trace = System.getProperty("ns99.onboarding.trace") == "true"

    @JvmStatic var session = false
        private set
    private var reporting = false
    private var lastState = CombatController.State.NONE
    private var lastStep = -1
    private var lastWall = 0.0

    private var curtainFrom = 0.0
    private var curtainTo = 0.0
    private var curtainStart = 0L
    private var curtainNanos = 0L

    /** Any channel asking for a HUD-free picture; refreshed each [frame]. */
    @JvmStatic var hudHidden = false
        private set

    /** QA capture directory (-Dns99.onboarding.qaDir), or null when capture is off. */
    @JvmStatic val qaDirectory: String? = System.getProperty("ns99.onboarding.qaDir")

    /**
     * Server cue entry point. Returns false for packets outside the onboarding channel
     * range; core cues are handled here, every other channel is forwarded to its channel.
     */
    @JvmStatic
    fun onServer(kind: Int, movie: Int, cue: Int, dx: Int, dy: Int, flags: Int): Boolean {
        // Channel ids 10..19 are claimed whole, so an unregistered id in that range still returns
        // true and the packet is consumed here.
        if (movie !in 10..19) return false // not an onboarding packet
        log("server kind=$kind channel=$movie cue=$cue d=($dx,$dy) flags=$flags")
        if (movie == CORE) {
            core(kind, cue, dx)
            return true
        }
        // A channel with no loaded handler still counts as handled, so its packets never fall
        // through to other code.
        val channel = channels[movie] ?: run {
            log("no client handler for channel $movie")
            return true
        }
        try {
            channel.onServer(kind, cue, dx, dy, flags)
        } catch (failure: Exception) {
            // A failed cue reports ACK_FAILED over its channel so the server can unwind.
            log("channel $movie failed on kind=$kind cue=$cue: $failure")
            // No ack is sent when an abort fails, since the server is already unwinding that
            // channel.
            if (kind != KIND_ABORT) ack(ACK_FAILED, movie)
        }
        return true
    }

    private fun core(kind: Int, cue: Int, dx: Int) {
        when (kind) {
            KIND_PREPARE -> {
                session = true
                reporting = true
            }
            KIND_CUE -> when (cue) {
                CORE_CURTAIN_BLACK -> fadeCurtain(1.0, dx)
                CORE_CURTAIN_CLEAR -> fadeCurtain(0.0, dx)
                CORE_REPORT_ON -> reporting = true
                CORE_REPORT_OFF -> reporting = false
                else -> {}
            }
            KIND_END -> {
                session = false
                reporting = false
                // Zero cycles makes curtainNanos 0, so curtain() returns 0 at once rather than
                // fading.
                fadeCurtain(0.0, 0) // a dying session cannot leave the world black
            }
            KIND_ABORT -> onLogout()
        }
    }

    private fun fadeCurtain(target: Double, cycles: Int) {
        // The new fade starts from the current darkness, so retargeting mid-fade continues from
        // where it is without a jump.
        curtainFrom = curtain()
        curtainTo = target
        curtainStart = System.nanoTime()
        // Negative cycle counts become 0, an instant cut to the target. For example, 50 cycles
        // gives 50 * 20 ms = 1 s.
        curtainNanos = cycles.coerceAtLeast(0) * CYCLE_NANOS
    }

    /** Current curtain darkness, 0 = clear .. 1 = black, smoothstepped over the fade's
     *  wall-clock duration. */
    @JvmStatic
    fun curtain(): Double {
        // A zero-length fade reports its target directly, which also avoids dividing by zero
        // below.
        if (curtainNanos <= 0L) return curtainTo
        val u = ((System.nanoTime() - curtainStart).toDouble() / curtainNanos).coerceIn(0.0, 1.0)
        // Smoothstep 3u² - 2u³ eases both ends; at u = 0.5 it gives 0.5, at u = 0.25 about 0.156.
        val s = u * u * (3.0 - 2.0 * u)
        return curtainFrom + (curtainTo - curtainFrom) * s
    }

    /** Feed a result event home over the channel it concerns. */
    @JvmStatic
    fun ack(kind: Int, channel: Int) {
        log("ack kind=$kind channel=$channel")
        PacketEncoder.sendCinematicAck(kind, channel)
    }

    /** Reports swing/roll events when enabled, then ticks every channel. */
    @JvmStatic
    fun tick() {
        if (reporting) report()
        each { it.tick() }
    }

    /** Acks a swing when an attack starts, moves to another step or is re-armed, and a
     *  roll when one starts or is re-armed. */
    private fun report() {
        val state = CombatController.state
        val step = CombatController.stepIndex
        val wall = CombatController.actionWall
        // The same state with a smaller actionWall than last tick is taken as the action starting
        // over, since the wall only drops when it is re-armed.
        val wallReset = state == lastState && wall < lastWall // same action re-armed
        // A change of stepIndex within an ongoing attack counts as a new swing, so each combo step
        // is acked once.
        if (state == CombatController.State.ATTACK && (lastState != state || step != lastStep || wallReset)) {
            ack(ACK_SWING, CORE)
        }
        // Rolls ignore stepIndex; only entering the roll state or a re-arm acks a roll.
        if (state == CombatController.State.ROLL && (lastState != state || wallReset)) {
            ack(ACK_ROLL, CORE)
        }
        // The last values are stored on every report, so the next tick compares against this tick
        // only.
        lastState = state
        lastStep = step
        lastWall = wall
    }

    /** Top of each frame: refresh [hudHidden], then let every channel run its frame work. */
    @JvmStatic
    fun frame() {
        // hudHidden is computed once here per frame, so skipsComponent answers from one value for
        // the whole frame.
        hudHidden = channels.values.any { safe(false) { it.hidesHud() } }
        each { it.frame() }
    }

    /** Whether [component] is left undrawn: the hint component during a session, and,
     *  while the HUD is hidden, every non-container except the game window and content
     *  type 1403. */
    @JvmStatic
    fun skipsComponent(component: Component): Boolean {
        if (session && component.idHash == CODEX_HINT) return true
        // Containers are always drawn so that their allowed children, such as the game window, can
        // still draw.
        if (!hudHidden || component.type == ComponentType.CONTAINER) return false
        return component.contentType != ComponentContentType.GAME_WINDOW &&
            component.contentType != ComponentContentType.CONTENT_TYPE_1403
    }

    /** Screen position of an entity drawn this frame, passed on to every channel. */
    @JvmStatic
    fun entityOnScreen(entity: PathingEntity, x: Int, y: Int) {
        for (channel in channels.values) {
            try {
                channel.entityOnScreen(entity, x, y)
            } catch (failure: Exception) {
                log("entity hook failed: $failure")
            }
        }
    }

    /** Paints the curtain over the canvas, then lets every channel draw. */
    @JvmStatic
    fun drawScreen() {
        val alpha = curtain()
        // Near-zero darkness skips the fill, since it would round to alpha 0 or 1 out of 255.
        if (alpha > 0.002) {
            val toolkit = Renderers.activeToolkit
            val canvas = GameShell.gameCanvas
            if (toolkit != null && canvas != null) {
                // The darkness goes into the top byte as alpha over black RGB; 0.5 gives 127, so
                // the colour is 0x7F000000.
                val a = (alpha.coerceAtMost(1.0) * 255).toInt()
                toolkit.drawFilledRectangle(0, 0, canvas.width, canvas.height, a shl 24, 1)
            }
        }
        each { it.drawScreen() }
    }

    /** Whether any channel draws in place of the interfaces. */
    @JvmStatic
    fun drawInsteadOfInterfaces(): Boolean =
        channels.values.any { safe(false) { it.drawInsteadOfInterfaces() } }

    /** Whether input is locked: the curtain is opaque or a channel owns the controls. */
    @JvmStatic
    fun locksInput(): Boolean =
        curtain() >= OPAQUE || channels.values.any { safe(false) { it.locksInput() } }

    /** Whether the live cursor should be hidden. */
    @JvmStatic
    fun hidesCursor(): Boolean =
        curtain() >= OPAQUE || channels.values.any { safe(false) { it.hidesCursor() } }

    /** Whether the loading screen is covered. */
    @JvmStatic
    fun coversLoading(): Boolean =
        curtain() >= OPAQUE || channels.values.any { safe(false) { it.coversLoading() } }

    /** Whether [npc] is held by a channel. */
    @JvmStatic
    fun holdsNpc(npc: NpcEntity): Boolean =
        channels.values.any { safe(false) { it.holdsNpc(npc) } }

    /** Resets all session state and every channel. */
    @JvmStatic
    fun onLogout() {
        session = false
        reporting = false
        lastState = CombatController.State.NONE
        lastStep = -1
        curtainFrom = 0.0
        curtainTo = 0.0
        // Zeroing curtainNanos with curtainTo 0 makes curtain() return 0 at once, clearing the
        // screen after logout.
        curtainNanos = 0L
        hudHidden = false
        each { it.reset() }
    }

    /** Calls [action] on every wired channel in registry order; a throwing channel is
     *  logged and skipped. */
    private inline fun each(action: (OnboardingChannel) -> Unit) {
        // Failures are caught per channel, so one throwing channel does not stop the later ones.
        channels.forEach { (id, channel) ->
            try { action(channel) } catch (failure: Exception) { log("channel $id failed: $failure") }
        }
    }

    /** Call-and-default for boolean queries: a throwing query is logged and yields [default]. */
    private inline fun safe(default: Boolean, query: () -> Boolean) =
        try { query() } catch (failure: Exception) { log("query failed: $failure"); default }

    fun log(message: String) {
        if (trace) System.err.println("[Onboarding] $message")
    }

    /**
     * QA checkpoint: reads the current game framebuffer and writes it to
     * `<qaDirectory>/<name>.png` on a background thread, printing one stdout line.
     * Does nothing when capture is off or no toolkit/canvas is available; failures are
     * logged to stderr.
     */
    @JvmStatic
    fun capture(name: String) {
        // Capture runs only when -Dns99.onboarding.qaDir is set.
        val dir = qaDirectory ?: return // capture off
        val toolkit = Renderers.activeToolkit ?: return
        val canvas = GameShell.gameCanvas ?: return
        val w = canvas.width; val h = canvas.height
        if (w <= 0 || h <= 0) return
        try {
            // Flush batched 2D before the back-buffer readback.
            (toolkit as? ModernGLToolkit)?.spriteRenderer?.flush("onboarding capture")
            val pixels = toolkit.copyPixelRectangle(0, 0, w, h)
            // A readback of the wrong size throws here and is reported by the outer catch rather
            // than reaching setRGB.
            require(pixels.size == w * h)
            // The pixel array is read on the render thread; only PNG encoding and the file write
            // move off it.
            val encode = java.lang.Runnable {
                try {
                    val out = Files.createDirectories(Path.of(dir))
                    val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                    image.setRGB(0, 0, w, h, pixels, 0, w)
                    ImageIO.write(image, "png", out.resolve("$name.png").toFile())
                    println("[OnboardingQA] $name canvas=${w}x$h")
                } catch (e: Throwable) {
                    System.err.println("[OnboardingQA] $name write failed: $e")
                }
            }
            val thread = Thread(encode, "onboarding-capture")
            // As a daemon thread a pending write never keeps the JVM alive at exit, so a capture
            // started on shutdown may be lost.
            thread.isDaemon = true
            thread.priority = Thread.MIN_PRIORITY
            thread.start()
        } catch (e: Throwable) {
            System.err.println("[OnboardingQA] $name capture failed: $e")
        }
    }

}
