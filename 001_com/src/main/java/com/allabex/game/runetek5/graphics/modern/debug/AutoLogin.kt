package com.allabex.game.runetek5.graphics.modern.debug

import com.obnoria.bot.Bot
import com.obnoria.bot.utils.Tile
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.GraphicsCache
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.camera.ThirdPersonCamera
import com.allabex.game.runetek5.client.input.console.CommandExecutor
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapTrace
import com.allabex.game.runetek5.network.world.WorldDescriptor
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.scene.Scene
import com.allabex.game.runetek5.staticmethods.StaticMethods
import java.io.File
import java.util.Locale

/**
 * When `-Dautologin` is set, logs the client in through the lobby and into a world.
 *
 * Credentials come from `-Dautologin=user:pass`, else the `OBNORIA_USER` /
 * `OBNORIA_PASS` environment variables, else a credential file (`~/.obnoria_login`
 * by default, or `-Dautologin.file=PATH`) containing `user:pass` on one line or
 * `username` and `password` on two lines.
 *
 * Optionally set `-Dautologin.world=N` to enter world N instead of the client default.
 */
object AutoLogin {

    private const val DEFAULT_CREDENTIAL_FILE = ".obnoria_login"

    /** The requested world from -Dautologin.world, if any. */
    private val targetWorld: Int? by lazy {
        System.getProperty("autologin.world")?.trim()?.toIntOrNull()
    }

    private val credentials: Credentials? by lazy { resolveCredentials() }

    private var lastState: GameState? = null
    private var lastAttemptNs = 0L
    private var announcedReady = false

    /** Frame count and clock (ns) at which we reached the world. */
    private var readyFrame = 0
    private var readyNs = 0L
    private var spinAccum = 0f
    private var commandIssued = false
    private var buttonIssued = false

    /** Pending `;;` commands as (frame, text), so they run spaced out. */
    private val pendingCommands = ArrayList<Pair<Int, String>>()
    private var equipIssued = false
    private var bloomForced = false
    private var walkIssued = false
    /** One-shot for -Dautologin.textures=0|1. */
    private var texturesIssued = false
    /** One-shot for -Dautologin.roofs=0|1|2. */
    private var roofsIssued = false
    /** One-shot for -Dautologin.skybox=0|1. */
    private var skyIssued = false

    /** Delay before logging back in after a world logout (-Dautologin.relogin=SECONDS, <0 off). */
    private val reloginNanos: Long by lazy {
        val s = System.getProperty("autologin.relogin")?.toDoubleOrNull() ?: -1.0
        (s * 1e9).toLong()
    }
    private var loggedOutNs = 0L

    /** One login attempt per interval, nothing in between. */
    private const val RETRY_INTERVAL_NS = 6_000_000_000L

    /** Let the client load before doing anything. */
    private const val WARMUP_NANOS = 6_000_000_000L

    /** Wait after reaching the world before applying settings. */
    private const val SETTLE_NANOS = 3_000_000_000L
    private var frames = 0
    private var firstTickNs = 0L

    /** Exit code when the client is in game as a different account than requested. */
    private const val ACCOUNT_MISMATCH_EXIT = 3
    private var presetIssued = false

    /** -Dautologin.ifbuttons=IF:COMP[:OP[:SLOT]][@FRAMES],... : interface clicks at frame
     *  offsets after reaching the world. Default op=1, slot=-1, frames=240. */
    private val timedButtons: List<TimedButton> by lazy {
        System.getProperty("autologin.ifbuttons")?.split(',')
            ?.mapNotNull { spec ->
                val at = spec.substringAfter('@', "240").trim().toIntOrNull() ?: return@mapNotNull null
                val parts = spec.substringBefore('@').split(':').mapNotNull { it.trim().toIntOrNull() }
                if (parts.size < 2) null
                else TimedButton(parts[0], parts[1], parts.getOrNull(2) ?: 1, parts.getOrNull(3) ?: -1, at)
            }
            ?.sortedBy { it.frames }
            ?: emptyList()
    }
    private var timedButtonIndex = 0

    /** Timed `-Dautologin.console` commands, run at fixed seconds after the
     *  first login: starting at -Dautologin.consolestart and stepping by
     *  -Dautologin.consolestep seconds, or at an explicit `cmd@secs`. */
    private val consoleCommands: List<Pair<String, Double>> by lazy {
        val start = System.getProperty("autologin.consolestart")?.toDoubleOrNull() ?: 20.0
        val step = System.getProperty("autologin.consolestep")?.toDoubleOrNull() ?: 4.0
        var t = start
        System.getProperty("autologin.console")?.split('|')
            ?.map { it.replace('+', ' ').trim() }?.filter { it.isNotEmpty() }?.map { spec ->
                val explicit = spec.substringAfterLast('@', "").toDoubleOrNull()
                val cmd = if (explicit != null) spec.substringBeforeLast('@').trim() else spec
                val at = explicit ?: t
                t = at + step
                cmd to at
            } ?: emptyList()
    }
    private var consoleIndex = 0

    /** Path of a live command file, `-Dautologin.consolefile=PATH`. Polled every
     *  second once in the world; each new line runs immediately. Lines starting
     *  with `#` are ignored; `srv ` prefixes a server-side command. */
    private val consoleFile: File? by lazy {
        System.getProperty("autologin.consolefile")?.let { File(it) }
    }
    private var consoleFileLines = 0
    private var consoleFileCheckNs = 0L

    /** -Dautologin.tour=LABEL@X,Y[,PLANE][,YAW][,PITCH] | ...
     *    or: -Dautologin.tour=LABEL!COMMAND
     *  After the first login, teleport through these stops in order, holding the
     *  camera on each, then exit. */
    private val tourStops: List<TourStop> by lazy {
        System.getProperty("autologin.tour")?.split('|')
            ?.mapNotNull { spec ->
                if (spec.contains('!')) {
                    // A command stop: runs the given command instead of a teleport.
                    TourStop(
                        spec.substringBefore('!').trim(), 0, 0, 0, null, null,
                        command = spec.substringAfter('!').replace('+', ' '))
                } else {
                    val nums = spec.substringAfter('@').split(',').mapNotNull { it.trim().toIntOrNull() }
                    if (nums.size < 2) null else {
                        // Without an '@', substringAfter returns the whole spec, so "X,Y" alone
                        // still parses and is labelled "stop".
                        val label = spec.substringBefore('@', "stop").trim()
                        TourStop(label, nums[0], nums[1], nums.getOrElse(2) { 0 },
                            nums.getOrNull(3), nums.getOrNull(4))
                    }
                } }
            ?: emptyList()
    }

    /** -Dautologin.tourwait=SECONDS: dwell time per tour stop. Default 16s. */
    private val tourWaitNanos: Long by lazy {
        ((System.getProperty("autologin.tourwait")?.toDoubleOrNull() ?: 16.0) * 1e9).toLong()
    }

    /** -Dautologin.pan=RATE[,STARTSECONDS]: keep panning the camera yaw during the
     *  dwell, starting STARTSECONDS after the stop began. */
    private val tourPan: FloatArray? by lazy {
        System.getProperty("autologin.pan")
            ?.split(',')?.mapNotNull { it.trim().toFloatOrNull() }
            ?.takeIf { it.isNotEmpty() }
            ?.let { floatArrayOf(it[0], it.getOrElse(1) { 0f }) }
    }
    private var tourIndex = -1
    private var tourStopNs = 0L
    private var tourAnnounced = false

    /** Progress through the -Dautologin.firstlogin=1 dialogue clicks. */
    private var firstLoginStep = 0

    /** Frame times (ms) collected over the end of each tour dwell. */
    private val frameMs = FloatArray(32768)
    private var frameCount = 0
    private var tourLastFrameNs = 0L

    /** Window before the end of the dwell over which frame times are collected. */
    private const val TOUR_STATS_NANOS = 10_000_000_000L
    private const val TOUR_STATS_CAPACITY = 32768

    /** Delay after reaching the world before the first tour stop. */
    private const val TOUR_START_NANOS = 16_000_000_000L

    /** Extra wait after a stop's report before moving on. */
    private const val TOUR_CAPTURE_NANOS = 3_000_000_000L

    private const val FIRST_LOGIN_START_NANOS = 2_000_000_000L
    private const val FIRST_LOGIN_STEP_NANOS = 2_000_000_000L
    private const val FIRST_LOGIN_CLICKS = 3
    private const val STATEMENT_INTERFACE = 1186
    private const val STATEMENT_TEXT = 1
    private const val NORMAL_ACCOUNT_OPTION = 2
    private const val CONFIRM_OPTION = 1

    /**
     * This is read once at class load. tick re-checks the property on each call, but onRedraw uses
     * this cached value.
     */
    private val enabled = isEnabled()

    /**
     * Resolve credentials from the first available source, in priority order:
     *   -Dautologin=user:pass  ->  OBNORIA_USER / OBNORIA_PASS
     *   ->  credential file (-Dautologin.file or ~/.obnoria_login)
     */
    private fun resolveCredentials(): Credentials? {
        System.getProperty("autologin")?.trim()?.let { prop ->
            if (prop.isNotEmpty() && prop != "true" && prop.contains(':')) {
                return Credentials(prop.substringBefore(':'), prop.substringAfter(':'))
            }
        }
        val envUser = System.getenv("OBNORIA_USER")
        val envPass = System.getenv("OBNORIA_PASS")
        // Both variables must be non-blank; if either is missing or blank, the file is used
        // instead.
        if (!envUser.isNullOrBlank() && !envPass.isNullOrBlank()) {
            return Credentials(envUser, envPass)
        }
        val path = System.getProperty("autologin.file")
            ?: (System.getProperty("user.home") + File.separator + DEFAULT_CREDENTIAL_FILE)
        val file = File(path)
        if (file.isFile) {
            val lines = file.readLines().map { it.trim() }.filter { it.isNotEmpty() }
            // A single line needs a colon. With two or more non-empty lines, the first two are
            // taken as user and password and the rest are ignored.
            if (lines.size == 1 && lines[0].contains(':')) {
                return Credentials(lines[0].substringBefore(':'), lines[0].substringAfter(':'))
            }
            if (lines.size >= 2) {
                return Credentials(lines[0], lines[1])
            }
        }
        return null
    }

    fun isEnabled(): Boolean = System.getProperty("autologin") != null

    /** True if the logged-in player name matches the requested account (or no account was given). */
    private fun loggedInAsCredentials(): Boolean {
        // With no credentials there is nothing to compare, so any account is accepted. A known
        // account with no player name yet counts as a mismatch.
        val expected = credentials?.user ?: return true
        val actual = PlayerUpdate.MY_PLAYER_USERNAME ?: return false
        return normalisedName(actual) == normalisedName(expected)
    }

    /**
     * Names are compared ignoring case, surrounding spaces, and space against underscore. For
     * example, " Foo Bar" matches "foo_bar".
     */
    private fun normalisedName(name: String): String =
        name.trim().lowercase(Locale.ROOT).replace(' ', '_')

    private fun tour(now: Long) {
        // While first-login clicks are pending, the tour does not run. Clicks fire at 2s, 4s and
        // 6s after readyNs, one per call, and in that order.
        if (System.getProperty("autologin.firstlogin") == "1" && firstLoginStep < FIRST_LOGIN_CLICKS) {
            val t = FIRST_LOGIN_START_NANOS + firstLoginStep * FIRST_LOGIN_STEP_NANOS
            if (now - readyNs >= t) {
                when (firstLoginStep) {
                    0 -> Bot.clickDialogue(STATEMENT_INTERFACE, STATEMENT_TEXT)
                    1 -> Bot.clickDialogueOption(NORMAL_ACCOUNT_OPTION)
                    else -> Bot.clickDialogueOption(CONFIRM_OPTION)
                }
                firstLoginStep++
                System.err.println("[AutoLogin] FIRSTLOGIN step $firstLoginStep/$FIRST_LOGIN_CLICKS")
            }
            return
        }
        // A negative index means the tour has not started; it stays unstarted until
        // TOUR_START_NANOS after reaching the world.
        if (tourStops.isEmpty() || tourIndex >= tourStops.size) return
        if (tourIndex < 0) {
            if (now - readyNs >= TOUR_START_NANOS) startTourStop(0, now)
            return
        }

        val stop = tourStops[tourIndex]
        stop.pitch?.let { Camera.camAngleX = it.toFloat() }
        stop.yaw?.let {
            // Pan from the stop's yaw when -Dautologin.pan is set.
            val rate = tourPan
            val panned = if (rate == null) 0f
                else rate[0] * ((now - tourStopNs) / 1e9f - rate[1])
            // Yaw wraps into 0 until 16384; the extra add and second modulo keep it non-negative,
            // since Kotlin's % keeps the sign of a negative pan. For example, a yaw of 100 panned
            // by -300 gives -200, which becomes 16184.
            Camera.camAngleY =
                (((it + panned) % 16384f) + 16384f) % 16384f
        }

        if (!tourAnnounced && now - tourStopNs >= tourWaitNanos) {
            tourAnnounced = true
            System.err.println("[AutoLogin] TOUR STATS ${stop.label} ${frameStats()}")
            val p = try {
                "(${Bot.getMyPlayerX()},${Bot.getMyPlayerY()})"
            } catch (_: Throwable) {
                "unknown"
            }
            System.err.println("[AutoLogin] TOUR STOP ${tourIndex + 1}/${tourStops.size} ${stop.label} target=(${stop.x},${stop.y},${stop.plane}) player=$p fps=${GameShell.FPS}")
        }
        // A stop lasts tourWaitNanos plus TOUR_CAPTURE_NANOS. The report prints at the first of
        // those times, and the move happens after the second.
        if (tourAnnounced && now - tourStopNs >= tourWaitNanos + TOUR_CAPTURE_NANOS) {
            if (tourIndex + 1 >= tourStops.size) {
                // Setting the index past the end makes later calls return at the size check, even
                // if exit is delayed.
                tourIndex = tourStops.size
                System.err.println("[AutoLogin] TOUR DONE")
                System.exit(0)
            } else {
                startTourStop(tourIndex + 1, now)
            }
        }
    }

    /** Records the frame time for the current tour stop's stats window. */
    @JvmStatic fun onRedraw(now: Long) {
        if (!enabled) return
        if (tourIndex in tourStops.indices && !tourAnnounced && tourLastFrameNs != 0L
            && now - tourStopNs >= tourWaitNanos - TOUR_STATS_NANOS && frameCount < frameMs.size) {
            frameMs[frameCount++] = ((now - tourLastFrameNs) / 1e6).toFloat()
        }
        // This is updated on every redraw, even outside the window, so the first sampled interval
        // is a real frame gap and not the time since the stop began.
        tourLastFrameNs = now
    }

    /**
     * This takes the nearest-rank value with the index rounded down. For example, n=200 and p=0.95
     * read sorted[189].
     */
    private fun percentile(sorted: FloatArray, n: Int, p: Double): Float =
        sorted[((n - 1) * p).toInt()]

    private fun frameStats(): String {
        val n = frameCount
        if (n == 0) return "frames=0"
        val a = frameMs.copyOf(n)
        a.sort()
        // The fps figure is 1000 divided by the mean frame time, not a count of frames per second.
        val avg = a.sum() / n
        return "frames=%d fps=%.0f avg=%.2fms p50=%.2f p95=%.2f p99=%.2f max=%.1f over16=%d over33=%d"
            .format(n, 1000.0 / avg, avg, percentile(a, n, 0.5), percentile(a, n, 0.95), percentile(a, n, 0.99), a[n - 1],
                a.count { it > 16.7f }, a.count { it > 33.3f })
    }

    private fun startTourStop(index: Int, now: Long) {
        tourIndex = index
        tourStopNs = now
        tourAnnounced = false
        frameCount = 0
        val stop = tourStops[index]
        try {
            Bot.command(stop.command ?: "tele ${stop.x} ${stop.y} ${stop.plane}")
        } catch (t: Throwable) {
            System.err.println("[AutoLogin] TOUR teleport failed: $t")
        }
        System.err.println("[AutoLogin] TOUR GO ${index + 1}/${tourStops.size} ${stop.label}")
    }

    fun tick() {
        if (!isEnabled()) return
        frames++
        if (firstTickNs == 0L) firstTickNs = System.nanoTime()
        // Nothing happens for WARMUP_NANOS after the first tick, counted from when tick was first
        // called.
        if (System.nanoTime() - firstTickNs < WARMUP_NANOS) return

        // Log every state transition so a stuck hand-off shows up.
        val state = Client.gameState
        if (state != lastState) {
            System.err.println("[AutoLogin] state=$state lobbyStage=${LoginManager.lobbyStage} loginStage=${LoginManager.loginStage}")
            lastState = state
        }

        if (state == GameState.LOGGED_INGAME) {
            // Refuse to act on an account other than the requested one.
            if (!loggedInAsCredentials()) {
                System.err.println("[AutoLogin] in game as '${PlayerUpdate.MY_PLAYER_USERNAME}', not " +
                    "'${credentials?.user}': exiting without acting")
                System.exit(ACCOUNT_MISMATCH_EXIT)
            }

            // -Dautologin.camera=PITCH,YAW[,ZOOM], applied every frame.
            val cam = System.getProperty("autologin.camera")
            if (cam != null) {
                val p = cam.split(',').mapNotNull { it.trim().toIntOrNull() }
                if (p.size >= 2) {
                    Camera.camAngleX = p[0].toFloat()
                    // Optional yaw sweep per frame (-Dautologin.spin), 0 = static.
                    spinAccum += (System.getProperty("autologin.spin")?.toFloatOrNull() ?: 0f)
                    // spinAccum grows by the spin rate once per frame and is never reset, so yaw
                    // here is PITCH,YAW's yaw plus rate times in-game frames, wrapped into 0 until
                    // 16384.
                    Camera.camAngleY = (((p[1] + spinAccum) % 16384f) + 16384f) % 16384f
                    if (p.size >= 3) {
                        Camera.cameraZoom = p[2]
                        ThirdPersonCamera.setDistance(p[2].toDouble())
                    }
                }
            }

            if (!announcedReady) {
                announcedReady = true
                System.err.println("[AutoLogin] READY \u2014 logged in to world ${targetWorld ?: "(default)"}")
                readyFrame = frames
                readyNs = System.nanoTime()
            }
            // -Dautologin.bloom=1: report bloom support once in-game.
            if (!bloomForced && System.getProperty("autologin.bloom") == "1") {
                bloomForced = true
                val ok = Renderers.activeToolkit?.bloomSupported() ?: false
                System.err.println("[AutoLogin] bloom forced on: supported=$ok enabled=${Renderers.activeToolkit?.bloomEnabled()}")
            }
            // -Dautologin.textures=0|1: set the textures preference, then reset the graphic caches.
            val texq = System.getProperty("autologin.textures")?.toIntOrNull()
            // Settings are applied once, SETTLE_NANOS after reaching the world. readyNs being
            // non-zero means arrival has been recorded.
            if (texq != null && !texturesIssued && readyNs != 0L && System.nanoTime() - readyNs >= SETTLE_NANOS) {
                texturesIssued = true
                PreferenceManager.preferences?.textures?.value = if (texq == 1) 1 else 0
                GraphicsCache.resetGraphicCaches()
                System.err.println("[AutoLogin] TEXTURES set to $texq")
            }
            // -Dautologin.roofs=0|1|2: roof removal preference and override.
            val roofs = System.getProperty("autologin.roofs")?.trim()?.toIntOrNull()
            if (roofs != null && !roofsIssued && readyNs != 0L && System.nanoTime() - readyNs >= SETTLE_NANOS) {
                roofsIssued = true
                val v = roofs.coerceIn(0, 2)
                PreferenceManager.preferences?.removeRoofs?.value = v
                PreferenceManager.preferences?.removeRoofsOptionOverride?.value = v
                Scene.setRoofOverride()
                System.err.println("[AutoLogin] ROOFS set to $v")
            }
            // -Dautologin.skybox=0|1: skybox preference.
            val skybox = System.getProperty("autologin.skybox")?.trim()?.toIntOrNull()
            if (skybox != null && !skyIssued && readyNs != 0L && System.nanoTime() - readyNs >= SETTLE_NANOS) {
                skyIssued = true
                PreferenceManager.preferences?.skyboxes?.let { PreferenceManager.preferences?.setValue(it, skybox.coerceIn(0, 1)) }
                System.err.println("[AutoLogin] SKYBOX set to ${skybox.coerceIn(0, 1)}")
            }
            // -Dautologin.walk=X,Y: walk to a target tile 90 frames after reaching the world.
            val walk = System.getProperty("autologin.walk")
            // The check uses == so this fires on exactly one frame; a frame skipped past offset 90
            // means the walk never runs. The same applies to the command and ifbutton offsets
            // below.
            if (walk != null && !walkIssued && frames - readyFrame == 90) {
                walkIssued = true
                val p = walk.split(',').mapNotNull { it.trim().toIntOrNull() }
                try {
                    val fx = Bot.getMyPlayerX()
                    val fy = Bot.getMyPlayerY()
                    if (p.size >= 2) {
                        Bot.walkTo(Tile(p[0], p[1]))
                        System.err.println("[AutoLogin] WALK from ($fx,$fy) to (${p[0]},${p[1]})")
                    }
                } catch (t: Throwable) {
                    System.err.println("[AutoLogin] WALK failed: $t")
                }
            }
            // -Dautologin.command=CMD[;CMD]: queue `;;` commands 120 frames in, spaced
            // 60 frames apart. '+' decodes to a space.
            val cmd = System.getProperty("autologin.command")?.replace('+', ' ')
            if (cmd != null && !commandIssued && frames - readyFrame == 120) {
                commandIssued = true
                cmd.split(';').map { it.trim() }.filter { it.isNotEmpty() }
                    .forEachIndexed { i, c -> pendingCommands.add(frames + i * 60 to c) }
            }
            // -Dautologin.ifbutton=IF:COMP[:OP]: click an interface component 240 frames in.
            val ifbtn = System.getProperty("autologin.ifbutton")
            if (ifbtn != null && !buttonIssued && frames - readyFrame == 240) {
                buttonIssued = true
                val p = ifbtn.split(':').mapNotNull { it.trim().toIntOrNull() }
                if (p.size >= 2) {
                    try {
                        // The component is packed as interface id in the high 16 bits and
                        // component in the low bits, for example 1186:1 becomes 77725697.
                        Interface.ifOptionInteract(p.getOrNull(2) ?: 1, p[0] shl 16 or p[1], -1, "")
                        System.err.println("[AutoLogin] IFBUTTON ${p[0]}:${p[1]}")
                    } catch (t: Throwable) {
                        System.err.println("[AutoLogin] IFBUTTON failed: $t")
                    }
                }
            }

            // Timed interface clicks from -Dautologin.ifbuttons, in frame order.
            if (timedButtons.isNotEmpty()) {
                val since = frames - readyFrame
                // The list is sorted by frame, so a single index walks it once. Several buttons
                // that fall due on the same tick all fire together.
                while (timedButtonIndex < timedButtons.size && timedButtons[timedButtonIndex].frames <= since) {
                    val b = timedButtons[timedButtonIndex++]
                    try {
                        Interface.ifOptionInteract(b.op, b.iface shl 16 or b.component, b.slot, "")
                        System.err.println("[AutoLogin] IFBUTTON ${b.iface}:${b.component} op=${b.op} slot=${b.slot} " +
                            "($timedButtonIndex/${timedButtons.size})")
                    } catch (t: Throwable) {
                        System.err.println("[AutoLogin] IFBUTTON failed: $t")
                    }
                }
            }

            // Live command file: new lines run as soon as they appear.
            val liveFile = consoleFile
            if (liveFile != null && readyNs != 0L && System.nanoTime() - consoleFileCheckNs >= 1_000_000_000L) {
                consoleFileCheckNs = System.nanoTime()
                val lines = try { if (liveFile.isFile) liveFile.readLines() else emptyList() } catch (_: Throwable) { emptyList() }
                // A file with fewer lines than already read counts as rewritten, so reading starts
                // again from its first line and every line runs again.
                if (lines.size < consoleFileLines) consoleFileLines = 0   // file truncated: replay from start
                while (consoleFileLines < lines.size) {
                    val line = lines[consoleFileLines++].trim()
                    if (line.isEmpty() || line.startsWith("#")) continue
                    val out = try {
                        if (line.startsWith("srv ")) Bot.command(line.removePrefix("srv ").trim())
                        else CommandExecutor.executeCommand(line, true, false)
                        "ok"
                    } catch (t: Throwable) { "failed: $t" }
                    System.err.println("[AutoLogin] CONSOLE file#${consoleFileLines} t="
                        + "%.2f".format((System.nanoTime() - readyNs) / 1e9) + " wall=${System.currentTimeMillis()} $line ($out)")
                }
            }

            // -Dautologin.console=CMD@S|CMD@S: run client commands at fixed seconds
            // after the first login. `srv ` prefix sends server-side.
            if (consoleCommands.isNotEmpty() && consoleIndex < consoleCommands.size && readyNs != 0L) {
                val elapsedS = (System.nanoTime() - readyNs) / 1e9
                val (consoleCmd, atSec) = consoleCommands[consoleIndex]
                if (elapsedS >= atSec) {
                    // The index moves before the command runs, so a command that throws is logged
                    // as failed and is not retried on the next tick.
                    consoleIndex++   // advance FIRST so a failing command can't re-fire
                    val out = try {
                        if (consoleCmd.startsWith("srv ")) {
                            Bot.command(consoleCmd.removePrefix("srv ").trim())
                        } else {
                            CommandExecutor.executeCommand(consoleCmd, true, false)
                        }
                        "ok"
                    } catch (t: Throwable) {
                        "failed: $t"
                    }
                    System.err.println("[AutoLogin] CONSOLE $consoleIndex/${consoleCommands.size} t="
                        + "%.2f".format(elapsedS) + " wall=" + System.currentTimeMillis() + " $consoleCmd ($out)")
                }
            }

            // Run the ;;-commands spaced out, now they're due.
            while (pendingCommands.isNotEmpty() && pendingCommands.first().first <= frames) {
                val c = pendingCommands.removeAt(0).second
                try {
                    Bot.command(c)
                    System.err.println("[AutoLogin] COMMAND ;;$c")
                } catch (t: Throwable) {
                    System.err.println("[AutoLogin] COMMAND failed: $t")
                }
            }

            // -Dautologin.equip=ID: from 240 frames in, every 60 frames, equip the item
            // once it is in the inventory.
            val eq = System.getProperty("autologin.equip")?.toIntOrNull()
            // This retries every 60 frames until the item is found, then stops for good. It logs
            // "waiting" only on multiples of 600 frames, to limit log spam.
            if (eq != null && !equipIssued && frames - readyFrame >= 240 && (frames - readyFrame) % 60 == 0) {
                try {
                    val ids = Bot.inventory.container.itemIds
                    val slot = ids?.indexOf(eq) ?: -1
                    if (slot >= 0) {
                        equipIssued = true
                        Bot.equipItem(eq, slot)
                        val name = try {
                            TypeLists.OBJ?.list(eq)?.name
                        } catch (t: Throwable) {
                            null
                        }
                        System.err.println("[AutoLogin] EQUIP item=$eq slot=$slot name=$name")
                    } else if ((frames - readyFrame) % 600 == 0) {
                        System.err.println("[AutoLogin] EQUIP waiting: item $eq not in inventory")
                    }
                } catch (t: Throwable) {
                    System.err.println("[AutoLogin] EQUIP failed: $t")
                }
            }

            // Player tile once 60 frames in, and periodically after a walk.
            if (frames - readyFrame == 60 || (walkIssued && (frames - readyFrame) % 150 == 0)) {
                try {
                    System.err.println("[AutoLogin] player tile=(${Bot.getMyPlayerX()},${Bot.getMyPlayerY()}) plane=${PlayerUpdate.MY_PLAYER?.plane}")
                } catch (t: Throwable) {
                    System.err.println("[AutoLogin] player tile unavailable: $t")
                }
            }

            // One-shot settings after settling: -Dautologin.preset=high loads the high
            // detail preferences, -Dautologin.maxscreen=N (0..2) sets the max screen size,
            // -Dautologin.toolkit=N switches renderer via Client.loadAssets.
            if (!presetIssued && readyNs != 0L && System.nanoTime() - readyNs >= SETTLE_NANOS) {
                presetIssued = true
                if (System.getProperty("autologin.preset") == "high") {
                    PreferenceManager.loadHighDetailPreferences()
                    System.err.println("[AutoLogin] PRESET high")
                }
                System.getProperty("autologin.maxscreen")?.trim()?.toIntOrNull()?.let { s ->
                    if (s in 0..2) {
                        PreferenceManager.preferences?.let { p -> p.setValue(p.maxScreenSize!!, s) }
                        WindowMode.canvasAdjustment()
                        System.err.println("[AutoLogin] MAXSCREEN $s")
                    }
                }
                val want = System.getProperty("autologin.toolkit")?.trim()?.toIntOrNull()
                val cur = PreferenceManager.preferences?.activeToolkit?.value
                // The renderer is switched only when the requested toolkit differs from the active
                // one. This avoids reloading assets for no change.
                if (want != null && cur != null && want != cur) {
                    val p = PreferenceManager.preferences!!
                    p.setValue(PreferenceManager.preferences!!.toolkitDefault!!, want)
                    Client.loadAssets(want, false)
                    System.err.println("[AutoLogin] TOOLKIT $cur -> $want")
                }
            }

            tour(System.nanoTime())
            MotionTest.tick(readyNs)
            WorldMapTrace.tick(readyNs)
            return
        }

        val creds = credentials
        if (creds == null) {
            if (!announcedReady) {
                announcedReady = true
                System.err.println("[AutoLogin] NO CREDENTIALS \u2014 set -Dautologin=user:pass, OBNORIA_USER/OBNORIA_PASS, or ~/.obnoria_login")
            }
            return
        }
        // With the lobby logged out, a login is tried only from game state UNK_5. A login already
        // in progress is never interrupted.
        if (LoginManager.lobbyStage == LoginManager.LobbyStage.LOGGED_OUT && state != GameState.UNK_5) return
        if (LoginManager.loginStage != LoginManager.LoginStage.IDLE) return

        // One attempt per interval, then wait.
        val now = System.nanoTime()
        // lastAttemptNs begins at 0, so the first attempt comes at once. After that, at most one
        // attempt runs every 6s, whatever state comes back.
        if (now - lastAttemptNs < RETRY_INTERVAL_NS) return
        lastAttemptNs = now
        StaticMethods.loginUsername = creds.user
        StaticMethods.loginPassword = creds.pass
        when (LoginManager.lobbyStage) {
            LoginManager.LobbyStage.LOGGED_OUT -> {
                System.err.println("[AutoLogin] lobby login as '${creds.user}' (state=${Client.gameState})")
                LoginManager.lobbyLogin(creds.user, creds.pass)
            }
            LoginManager.LobbyStage.LOGGING_IN_LOBBY -> {
                // The lobby is treated as ready only once the player name is known. Until then
                // this waits without using a new attempt slot, since lastAttemptNs is already set.
                if (PlayerUpdate.MY_PLAYER_USERNAME == null) return
                targetWorld?.let { world ->
                    val host = WorldDescriptor.getWorld(world)?.ipAddress
                    // If the requested world is not yet listed or is rejected, this waits and
                    // tries again in the next interval, and never falls back to the default world.
                    if (host == null || !LoginManager.setGameHost(world, host)) {
                        System.err.println("[AutoLogin] world $world is not in the world list yet; waiting")
                        return
                    }
                }
                System.err.println("[AutoLogin] lobby ready as '${PlayerUpdate.MY_PLAYER_USERNAME}', entering world " +
                    "${targetWorld ?: "(client default)"}")
                // From game state UNK_0 this calls returnToLoginScreen instead of startWorldLogin.
                if (Client.gameState == GameState.UNK_0) {
                    LoginManager.returnToLoginScreen()
                } else {
                    LoginManager.startWorldLogin()
                }
            }
            LoginManager.LobbyStage.LOBBY_TO_WORLD -> {
                // After a world logout, optionally drop back to a fresh lobby login.
                if (reloginNanos >= 0L && announcedReady && state == GameState.UNK_5) {
                    // The logout clock starts on the first tick seen in this state and is cleared
                    // on relogin, so each logout is timed from the start.
                    if (loggedOutNs == 0L) loggedOutNs = now
                    if (now - loggedOutNs >= reloginNanos) {
                        System.err.println("[AutoLogin] RELOGIN after a world logout")
                        loggedOutNs = 0L
                        // Clearing the name and lobby stage, and zeroing lastAttemptNs, makes the
                        // next tick run a fresh lobby login straight away.
                        PlayerUpdate.MY_PLAYER_USERNAME = null
                        LoginManager.lobbyStage = LoginManager.LobbyStage.LOGGED_OUT
                        lastAttemptNs = 0L
                    }
                }
            }
        }
    }

    private data class Credentials(val user: String, val pass: String)

    /** One interface click, fired [frames] frames after reaching the world. */
    class TimedButton(val iface: Int, val component: Int, val op: Int, val slot: Int, val frames: Int)

    private class TourStop(val label: String, val x: Int, val y: Int, val plane: Int,
                           val yaw: Int?, val pitch: Int?, val command: String? = null)
}
