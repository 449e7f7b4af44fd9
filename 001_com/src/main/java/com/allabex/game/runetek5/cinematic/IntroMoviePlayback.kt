/*
 * Runs a server-driven intro cinematic as a state machine that moves from preparation through
 * movie playback, a black holding curtain and a reveal of the loaded world to a timed fade back to
 * normal play. onServer applies the server's commands. frame() advances the state from the clock,
 * the movie and the map-loading status, and sends each acknowledgement packet at most once per
 * run. draw() paints black, the current movie picture scaled to cover the canvas, or the fading
 * overlay. The shared fields hold the open movie, its cached native sprite and the muted sound
 * players with their earlier gains, and reset() clears all of them at the start of every
 * preparation.
 */
package com.allabex.game.runetek5.cinematic

import com.allabex.game.runetek5.cinematic.look.CinematicLook
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.sprite.NativeSprite
import com.allabex.game.runetek5.graphics.sprite.OpaqueSpriteSM
import com.allabex.game.runetek5.graphics.sprite.SpriteGL
import com.allabex.game.runetek5.graphics.sprite.TransparentSpriteSM
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.sound.player.PcmPlayer
import com.allabex.game.runetek5.sound.player.area.SoundEffectPlayer
import com.allabex.game.runetek5.toolkit.ModernGLToolkit

import java.awt.Insets
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path

import javax.imageio.ImageIO
import javax.swing.SwingUtilities

import kotlin.math.ceil

object IntroMoviePlayback {

    /**
     * PREPARING waits for the movie and the world region, READY waits for the server's start
     * command, and HOLDING is a black curtain entered after the movie ends, after a failure or for
     * a curtain-only run.
     */
    private enum class State { IDLE, PREPARING, READY, PLAYING, HOLDING, REVEALING, FADING }

    private var state = State.IDLE
    private var movie: RecordedMovie? = null
    private var picture: RecordedMovie.Picture? = null
    private var sprite: NativeSprite? = null
    /**
     * Compared by identity with the active toolkit, so a sprite built by a previous toolkit is
     * discarded rather than drawn.
     */
    private var spriteToolkit: Any? = null
    /**
     * The Picture whose pixels the sprite currently holds, compared by identity so pixels are
     * uploaded only when the movie hands out a new Picture.
     */
    private var spritePicture: RecordedMovie.Picture? = null
    /**
     * True only while holdLook succeeded, so endAtmosphere previews look 0 only when a look is
     * actually held.
     */
    private var atmosphere = false
    private var began = 0L
    /**
     * Zero means the region is not currently ready, and any other value is the time it became
     * ready.
     */
    private var settledSince = 0L
    private var fadeStarted = 0L
    private var arrivedNanos = 0L   // system time the final fade ended — QA reference point
    private var movieSeconds = 0.0  // current movie time, for the QA frame capture
    // QA-only movie-frame captures, enabled by the `cinematic.qaDir` property.
    private val qaDirectory: String? = System.getProperty("cinematic.qaDir")
    private val qaMovieFrames = listOf(2 to "movie-02s", 12 to "movie-12s", 25 to "movie-25s")
    private val qaCaptured = HashSet<String>()
    // QA-only backbuffer resize exercise. Normal QA launches must not resize the window.
    private val qaResizes =
        if (java.lang.Boolean.getBoolean("cinematic.qaResize") && java.lang.Boolean.getBoolean("ns99.qa")) {
            // Each entry is (movie seconds, canvas width, canvas height).
            listOf(Triple(6.0, 1600, 900), Triple(18.0, 1200, 900))
        } else {
            emptyList()
        }
    /**
     * Index of the next resize waypoint, so each waypoint fires once per run.
     */
    private var qaResizeIndex = 0
    private var loadedSent = false
    private var completionSent = false
    private var inputReleased = false
    /**
     * Each player paired with its gain before muting, which restoreAudio puts back.
     */
    private var mutedPlayers: List<Pair<PcmPlayer, Float>> = emptyList()

    var hidesChat = false
        private set

    fun active(): Boolean = state != State.IDLE
    /**
     * Input is locked in every active state except FADING, so the player regains control while the
     * overlay fades.
     */
    fun locksInput(): Boolean = state != State.IDLE && state != State.FADING
    // The black canvas stops covering the world once revealing begins.
    fun coversWorld(): Boolean = locksInput() && state != State.REVEALING

    private val CHAT_INTERFACES = setOf(137, 751, 752)
    // Chat-box component hashes hidden alongside the chat interfaces.
    private val CHAT_FRAME_COMPONENTS = setOf(
        48889878, 48889879, 48889880,
        35913732, 35913741
    )

    /**
     * The upper 16 bits of the hash are matched against the interface ids and the full hash
     * against the frame components, so hash 0x00890005 gives 137 and is hidden while hidesChat is
     * set.
     */
    fun hidesComponent(hash: Int): Boolean =
        hidesChat &&
            (CHAT_INTERFACES.contains(hash ushr 16) || CHAT_FRAME_COMPONENTS.contains(hash))

    /**
     * Returns true at most once per run until reset clears the flag.
     */
    fun takeInputRelease(): Boolean {
        if (inputReleased) return false
        inputReleased = true
        return true
    }

    /**
     * Kind 0 prepares, 1 starts playback, 2 begins the reveal and 3 resets, and any other kind is
     * ignored. Only kind 2 uses dx and dy.
     */
    fun onServer(kind: Int, dx: Int, dy: Int, flags: Int) {
        when (kind) {
            0 -> prepare(flags)
            1 -> {
                if (state != State.READY) return
                // The 0–127 volume is scaled to 0–1, so 64 gives about 0.504, and a missing
                // preference plays at full volume.
                val volume = PreferenceManager.preferences?.soundEffectVolume?.value ?: 127
                movie?.start((volume / 127.0).coerceIn(0.0, 1.0))
                state = State.PLAYING
            }
            2 -> {
                // hidesChat and the atmosphere are updated even when idle or fading, but the state
                // changes only from the other states.
                hidesChat = flags and KEEP_CHAT_HIDDEN != 0
                updateAtmosphere(dx, dy)
                if (state != State.IDLE && state != State.FADING) {
                    movie?.close()
                    movie = null
                    picture = null
                    clearSprite()
                    state = State.REVEALING
                    Client.needsResize = true
                    began = System.nanoTime()
                    settledSince = 0L
                }
            }
            3 -> reset()
        }
    }

    private fun prepare(flags: Int) {
        // Resetting first restores the previous run's audio gains before new ones are sampled, so
        // a second prepare never records a muted gain of 0 as the value to restore.
        reset()
        hidesChat = flags and KEEP_CHAT_HIDDEN != 0
        state = State.PREPARING
        Client.needsResize = true
        began = System.nanoTime()
        // distinct keeps a single entry when both references point at the same player, so it is
        // restored only once.
        mutedPlayers = listOfNotNull(
            SoundEffectPlayer.soundEffectPlayer,
            SoundEffectPlayer.jinglePlayer
        ).distinct().map { player -> player to player.outputGain }
        mutedPlayers.forEach { (player, _) ->
            player.outputGainStep = 1f
            player.outputGain = 0f
        }
        MiniMenu.close()
        MiniMenu.resetEntries()
        // A curtain-only run goes straight to the black HOLDING cover, so no movie loads and no
        // load or completion ack is sent.
        if (flags and CURTAIN_ONLY != 0) {
            state = State.HOLDING
            return
        }
        try {
            // Load errors go through fail, which holds the curtain and sends the failure ack.
            movie = RecordedMovie.intro().also { it.prepare() }
        } catch (error: Throwable) {
            fail(error)
        }
    }

    fun frame() {
        val now = System.nanoTime()
        when (state) {
            State.PREPARING -> {
                // A failure reported by the movie takes priority over the readiness checks.
                movie?.failure?.let { return fail(it) }
                // READY needs both the decoded movie and a fully loaded region, so the world is
                // already in place behind the curtain when playback starts.
                if (movie?.ready == true && regionReady()) {
                    state = State.READY
                    if (!loadedSent) {
                        loadedSent = true
                        PacketEncoder.sendCinematicAck(1, MOVIE)
                    }
                } else if (now - began >= 30_000_000_000L) {
                    fail(IllegalStateException("Intro preparation timed out"))
                }
            }
            State.PLAYING -> {
                val movie = movie ?: return
                movie.failure?.let { return fail(it) }
                val time = movie.time()
                resizeQaWindow(time)
                movieSeconds = time
                // A null picture keeps the previous one on screen.
                movie.pictureAt(time)?.let { picture = it }
                // On completion the movie is released and the curtain stays black until the server
                // sends kind 2.
                if (movie.complete(time)) {
                    state = State.HOLDING
                    movie.close()
                    this.movie = null
                    picture = null
                    clearSprite()
                    if (!completionSent) {
                        completionSent = true
                        PacketEncoder.sendCinematicAck(2, MOVIE)
                    }
                }
            }
            State.REVEALING -> {
                // The region must stay ready for 500 ms in a row, and any frame where it is not
                // ready restarts the timer. For example, ready at t, not ready at t+300ms and
                // ready again at t+400ms starts the fade at t+900ms.
                if (!regionReady()) {
                    settledSince = 0L
                } else if (settledSince == 0L) {
                    settledSince = now
                }
                if (settledSince != 0L && now - settledSince >= 500_000_000L) {
                    // Sound comes back when the fade starts, not when the reveal begins.
                    restoreAudio()
                    state = State.FADING
                    fadeStarted = now
                }
            }
            State.FADING -> if ((now - fadeStarted) / 1_000_000_000.0 >= FADE_SECONDS) {
                state = State.IDLE
                arrivedNanos = now
            }
            // These states change only through server commands or fail.
            State.IDLE, State.HOLDING, State.READY -> Unit
        }
    }

    fun draw() {
        if (state == State.IDLE) {
            // QA only: a single arrival snapshot ~2s after the final fade ends.
            if (hidesChat && arrivedNanos != 0L && System.nanoTime() - arrivedNanos >= 2_000_000_000L) {
                captureQa("arrival-02s")
            }
            return
        }
        if (state == State.FADING) {
            val progress = ((System.nanoTime() - fadeStarted) / 1_000_000_000.0 / FADE_SECONDS)
                .coerceIn(0.0, 1.0)
            // Smoothstep easing, so progress 0.25 gives 0.15625 and drawScreen receives 0.84375,
            // moving from 1 at the start to 0 at the end.
            val eased = progress * progress * (3.0 - 2.0 * progress)
            CinematicOverlay.drawScreen(1.0 - eased)
            return
        }
        val toolkit = Renderers.activeToolkit ?: return
        val canvas = GameShell.gameCanvas ?: return
        val width = canvas.width
        val height = canvas.height
        if (width <= 0 || height <= 0) return
        toolkit.resetClipping()
        // Every state that reaches this point is filled black, and only PLAYING goes on to draw
        // the picture.
        toolkit.drawFilledRectangle(0, 0, width, height, 0xff000000.toInt(), 1)
        if (state != State.PLAYING) return
        val current = picture ?: return
        // A toolkit change drops the sprite so it is rebuilt below with the current toolkit.
        if (spriteToolkit !== toolkit) clearSprite()
        val modernSprite = sprite
        if (modernSprite == null) {
            sprite = toolkit.createNativeSprite(
                current.pixels,
                0,
                current.width,
                current.width,
                current.height,
                false
            )
            spriteToolkit = toolkit
            spritePicture = current
        } else if (spritePicture !== current) {
            if (modernSprite is SpriteGL) {
                (toolkit as? ModernGLToolkit)?.spriteRenderer?.flush("intro movie frame")
                // The picture's rows are written starting at texture2d.length minus singleLength.
                val imageY = modernSprite.texture2d.length - modernSprite.texture2d.singleLength
                modernSprite.updateTextureRegion(
                    0,
                    imageY,
                    current.width,
                    current.height,
                    current.pixels,
                    current.width
                )
            } else if (modernSprite is OpaqueSpriteSM) {
                current.pixels.copyInto(modernSprite.pixels)
            } else if (modernSprite is TransparentSpriteSM) {
                current.pixels.copyInto(modernSprite.pixels)
            } else {
                // Any other sprite type is rebuilt whenever a new picture arrives.
                clearSprite()
                sprite = toolkit.createNativeSprite(current.pixels, 0, current.width, current.width, current.height, false)
                spriteToolkit = toolkit
            }
            spritePicture = current
        }
        // The larger ratio covers the canvas and crops the overflow. A 1280x720 picture on a
        // 1200x900 canvas gives ratios 0.9375 and 1.25, so it draws at 1600x900 with x = -200.
        val scale = maxOf(width.toDouble() / current.width, height.toDouble() / current.height)
        val drawWidth = ceil(current.width * scale).toInt()
        val drawHeight = ceil(current.height * scale).toInt()
        sprite?.drawColoredCircle(
            (width - drawWidth) / 2,
            (height - drawHeight) / 2,
            drawWidth,
            drawHeight,
            1,
            0,
            1
        )
        // QA only: capture the backbuffer at fixed movie seconds.
        if (qaDirectory != null) {
            // Every threshold already passed is tried on each frame, and captureQa's name set
            // keeps each capture to once per run.
            qaMovieFrames.forEach { (seconds, name) -> if (movieSeconds >= seconds) captureQa(name) }
        }
    }

    // QA-only: dumps the backbuffer as <name>.png and, for movie-02s, the decoded source frame as
    // <name>-source.png. The surface read-back is synchronous, but the PNG encode + disk write run on a
    // background thread so they never hitch the game's frame loop.
    private fun captureQa(name: String) {
        val directory = qaDirectory ?: return
        // add returns false for a name already captured, and reset clears the set.
        if (!qaCaptured.add(name)) return
        val toolkit = Renderers.activeToolkit ?: return
        val canvas = GameShell.gameCanvas ?: return
        val width = canvas.width
        val height = canvas.height
        if (width <= 0 || height <= 0) return
        try {
            // Flush the sprite batch first so pending draws have landed before reading them back.
            (toolkit as? ModernGLToolkit)?.spriteRenderer?.flush("intro movie capture")
            val pixels = toolkit.copyPixelRectangle(0, 0, width, height)
            // A size mismatch throws and is logged by the outer catch.
            require(pixels.size == width * height)
            val source = if (name == "movie-02s") picture else null
            // State and time are copied into locals so the thread reports the values from the
            // moment of capture.
            val captureState = state
            val capturedTime = movieSeconds
            Thread({
                try {
                    val folder = Files.createDirectories(Path.of(directory))
                    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
                    image.setRGB(0, 0, width, height, pixels, 0, width)
                    ImageIO.write(image, "png", folder.resolve("$name.png").toFile())
                    if (source != null) {
                        val decoded = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB)
                        decoded.setRGB(0, 0, source.width, source.height, source.pixels, 0, source.width)
                        ImageIO.write(decoded, "png", folder.resolve("$name-source.png").toFile())
                    }
                    println(
                        "[IntroMovieQA] $name state=$captureState time=$capturedTime " +
                            "canvas=${width}x$height"
                    )
                } catch (error: Throwable) {
                    System.err.println("[IntroMovieQA] $name write failed: $error")
                }
            }, "intro-frame-capture").apply {
                // As a daemon thread it does not keep the JVM running, and its low priority keeps
                // it behind the game threads.
                isDaemon = true
                priority = Thread.MIN_PRIORITY
                start()
            }
        } catch (error: Throwable) {
            System.err.println("[IntroMovieQA] $name capture failed: $error")
        }
    }

    // QA-only: resizes the game window once movie time passes each requested waypoint. The resize runs
    // on the AWT event thread.
    private fun resizeQaWindow(time: Double) {
        val wanted = qaResizes.getOrNull(qaResizeIndex) ?: return
        if (time < wanted.first) return
        // The index advances before the asynchronous resize, so later frames never queue the same
        // waypoint again.
        qaResizeIndex++
        SwingUtilities.invokeLater {
            val window = SwingUtilities.getWindowAncestor(GameShell.gameCanvas ?: return@invokeLater) ?: return@invokeLater
            val container = WindowMode.getActiveContainer()
            // Insets are added only when the active container is the window itself.
            val insets = if (container === window) window.insets else Insets(0, 0, 0, 0)
            // The window's size beyond its container is added back, so a window 16 px wider than
            // its container is set to 1616 for a requested width of 1600.
            val extraWidth = window.width - container.width + insets.left + insets.right
            val extraHeight = window.height - container.height + insets.top + insets.bottom
            window.setSize(wanted.second + extraWidth, wanted.third + extraHeight)
            println("[IntroMovieQA] resize requested ${wanted.second}x${wanted.third} time=$time")
        }
    }

    /**
     * Failure holds the black curtain instead of going idle, so the server still controls the
     * reveal. Because it shares completionSent with the completion ack, at most one of ack 2 or
     * ack 3 is sent per run.
     */
    private fun fail(error: Throwable) {
        System.err.println("[IntroMovie] Playback failed: $error")
        error.printStackTrace()
        movie?.close()
        movie = null
        picture = null
        clearSprite()
        state = State.HOLDING
        if (!completionSent) {
            completionSent = true
            PacketEncoder.sendCinematicAck(ACK_FAILED, MOVIE)
        }
    }

    private fun regionReady(): Boolean =
        Client.gameState == GameState.LOGGED_INGAME &&
            Client.MAP_LOADING_STAGE == 1 &&
            Resource.mapRegionLoaderTask?.isLoadingRegion() != true &&
            Resource.mapRegion?.scene != null &&
            PlayerUpdate.MY_PLAYER != null

    /**
     * Gains return with a step of 0.04, and clearing the list makes later calls do nothing, such
     * as the call in reset after a reveal.
     */
    private fun restoreAudio() {
        mutedPlayers.forEach { (player, volume) ->
            player.outputGainStep = 0.04f
            player.outputGain = volume
        }
        mutedPlayers = emptyList()
    }

    /**
     * Without hidesChat any held look is released, and otherwise dx and dy are passed to
     * CinematicSpace.
     */
    private fun updateAtmosphere(dx: Int, dy: Int) {
        if (!hidesChat) {
            endAtmosphere()
            return
        }
        CinematicSpace.dx = dx
        CinematicSpace.dy = dy
        if (!atmosphere) {
            try {
                // After a failure atmosphere stays false, so the next kind 2 command tries
                // holdLook again.
                atmosphere = CinematicLook.holdLook("ext_courtyard_clear", true)
            } catch (error: Exception) {
                System.err.println("[IntroMovie] Courtyard atmosphere unavailable: $error")
                CinematicLook.previewLook(0)
            }
        }
    }

    private fun endAtmosphere() {
        if (atmosphere) CinematicLook.previewLook(0)
        atmosphere = false
        CinematicSpace.dx = 0
        CinematicSpace.dy = 0
    }

    private fun clearSprite() {
        (sprite as? SpriteGL)?.texture2d?.dispose()
        sprite = null
        spriteToolkit = null
        spritePicture = null
    }

    fun reset() {
        // Read before the state becomes IDLE, so a resize is requested only if the black cover was
        // showing.
        val restoreCanvas = coversWorld()
        movie?.close()
        movie = null
        picture = null
        clearSprite()
        endAtmosphere()
        restoreAudio()
        state = State.IDLE
        if (restoreCanvas) Client.needsResize = true
        hidesChat = false
        inputReleased = false
        loadedSent = false
        completionSent = false
        settledSince = 0L
        arrivedNanos = 0L
        movieSeconds = 0.0
        qaCaptured.clear()
        qaResizeIndex = 0
    }

    /**
     * Cinematic id sent with every acknowledgement.
     */
    const val MOVIE = 2
    private const val KEEP_CHAT_HIDDEN = 2
    private const val CURTAIN_ONLY = 4
    private const val ACK_FAILED = 3
    private const val FADE_SECONDS = 0.8
}
