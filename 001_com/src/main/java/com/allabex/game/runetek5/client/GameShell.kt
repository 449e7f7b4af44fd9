package com.allabex.game.runetek5.client

import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.ExplicitRuntimeException
import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.cycle.AbstractCycleManager
import com.allabex.game.runetek5.client.cycle.FrameLimiter
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.features.WindowIcons
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.window.ApplicationType
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.sign.SignLink
import com.obnoria.bot.Bot
import com.obnoria.bot.UI
import com.obnoria.bot.initializeUI
import com.obnoria.bot.runOnEdt
import com.obnoria.crash.CrashHandler
import com.obnoria.window.MinimumWindow
import com.obnoria.bot.ui.BotWorkspace
import java.awt.Dimension
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.WindowConstants
import unnamed.GraphicsAutoDetect
import java.applet.Applet
import java.awt.Canvas
import java.awt.Color
import java.awt.Container
import java.awt.Frame
import java.awt.Graphics
import java.awt.event.ActionEvent
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.WindowEvent
import java.awt.event.WindowListener
import java.io.File
import java.security.SecureRandom
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The applet shell the client runs in: it owns the host window (the engine frame or the applet
 * it was given), the game canvas placed in it, and the thread that runs the main loop. The loop
 * calls [mainInit] once, then [mainLoop] for each logic pulse the cycle manager grants and
 * [mainRedraw] once per frame, until the shell is shut down; [mainQuit] then releases everything.
 */
abstract class GameShell : Applet(), Runnable, FocusListener, WindowListener, Engine {

    /** True once the main loop thread has been started. */
    @JvmField
    var threadStarted: Boolean = false

    /** Set to stop the main loop; the loop then runs [shutdown] on its own thread. */
    @Volatile
    @JvmField
    var shutdownRequested: Boolean = false

    /** Redraw time of each of the last [FRAME_HISTORY] frames, in milliseconds since the epoch. */
    @JvmField
    val redrawTimes: LongArray = LongArray(FRAME_HISTORY)

    /** Called once on the main loop thread before the first pulse. */
    protected abstract fun mainInit()

    /** One logic pulse. */
    protected abstract fun mainLoop()

    /** One frame. */
    protected abstract fun mainRedraw()

    /** Releases everything the client holds, on the main loop thread, after the last pulse. */
    protected abstract fun mainQuit()

    /**
     * Opens the client in its own frame of the given size and starts the main loop. The frame is
     * the engine frame; the applet is placed inside it.
     */
    fun startApplication(width: Int, height: Int, title: String) {
        // The canvas size is kept in shared statics that are set before the loop thread starts,
        // because addcanvas reads them to size the canvas. The applet is cleared so an application
        // run does not keep an earlier applet as its host.
        GAME_WIDTH = width
        screenCanvasWidth = width
        screenCanvasHeight = height
        applet = null
        if (Bot.ENABLED) {
            startBotApplication(width, height, title)
            return
        }
        val frame = Frame(title)
        WindowIcons.apply(frame)
        frame.background = Color.black
        frame.layout = null
        frame.isResizable = true
        frame.addWindowListener(this)
        frame.isVisible = true
        frame.toFront()
        // The frame is shown before its insets are read, because AWT reports zero insets until the
        // frame is displayable.
        val insets = frame.insets
        // The border sizes, so that the content area comes out at exactly the start size. For
        // example, insets of 31 top, 8 left, 8 bottom and 8 right make a chrome of 16 by 39, so a
        // 765 by 503 start gives a 781 by 542 frame.
        val chrome = MinimumWindow.Size(insets.left + insets.right, insets.top + insets.bottom)
        var start = MinimumWindow.Size(ClientFeatures.scale(width), ClientFeatures.scale(height))
        // When a minimum window is enforced, the start size is fitted to the work area of the
        // frame's screen.
        if (MinimumWindow.isEnforced()) {
            val work = MinimumWindow.workArea(frame.graphicsConfiguration)
            start = MinimumWindow.startClient(start, chrome, MinimumWindow.Size(work.width, work.height))
        }
        frame.setSize(start.width + chrome.width, start.height + chrome.height)
        // Set last, just before the loop starts, so that host() returns this frame when addcanvas
        // runs.
        engineFrame = frame
        startShell()
    }

    /**
     * Bot mode: the frame is a Swing frame whose content is the bot workspace, the game's panel
     * beside the bot sidebar; the game canvas goes in that panel ([botClientPanel]).
     */
    private fun startBotApplication(width: Int, height: Int, title: String) {
        initializeUI()
        runOnEdt {
            val frame = JFrame(title)
            WindowIcons.apply(frame)
            frame.background = Color.black
            frame.addWindowListener(this)
            // Closing does nothing by itself. windowClosing calls destroy, the loop stops, and
            // shutdown then hides the frame, disposes it and exits.
            frame.defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
            val clientPanel = JPanel(null)
            clientPanel.background = Color.black
            clientPanel.preferredSize = Dimension(width, height)
            UI.workspace = BotWorkspace(frame, clientPanel, UI).also { it.install() }
            // host() prefers this panel to the engine frame, so in bot mode the canvas goes here
            // rather than into the frame.
            botClientPanel = clientPanel
            // pack sizes the frame from the panel's preferred size together with the workspace
            // around it.
            frame.pack()
            frame.isVisible = true
            frame.toFront()
            UI.workspace!!.onFrameShown()
            engineFrame = frame
        }
        startShell()
    }

    /**
     * Starts the main loop with this applet as its host (when a browser or the [Loader] runs the
     * client as an applet).
     */
    fun startApplet(width: Int, height: Int) {
        GAME_WIDTH = width
        screenCanvasWidth = width
        screenCanvasHeight = height
        if (applet == null) {
            applet = this
        }
        startShell()
    }

    private fun startShell() {
        // The first shell to start becomes the active client. It stays null when this shell is not
        // a Client.
        if (ClientStartup.activeClient == null) {
            ClientStartup.activeClient = this as? Client
        }
        // Maximum heap in whole MiB, plus one. For example, 268435456 bytes gives 256 + 1 = 257.
        maxMemory = (Runtime.getRuntime().maxMemory() / 1048576L).toInt() + 1
        availableProcessors = Runtime.getRuntime().availableProcessors()
        // The sign link is made only once. Client.CURRENT_GAME must be set by now, or the !!
        // throws.
        if (signLink == null) {
            val home = File(System.getProperty("user.home"))
            signLink = SignLink(Client.CURRENT_GAME!!.name, home, true)
            // Each preference path is filled in only when nothing has set it before.
            if (PreferenceManager.preferencesParentFile == null) {
                PreferenceManager.preferencesParentFile = home.path
            }
            if (PreferenceManager.preferenceFile == null) {
                PreferenceManager.preferenceFile = signLink!!.cacheDir
            }
        }
        threadStarted = true
        val thread = Thread(this, "client main")
        thread.priority = Thread.NORM_PRIORITY
        thread.start()
    }

    /** Creates the game canvas in the host container and listens to its focus. */
    fun addcanvas() {
        // Without a host there is nowhere to put a canvas, so none is made.
        val container: Container = host() ?: return
        // The old canvas is taken out first, so the container only ever holds one and the old
        // canvas's focus events stop arriving.
        gameCanvas?.let {
            it.removeFocusListener(this)
            container.remove(it)
        }
        val canvas = GameCanvas(this)
        canvas.background = Color.black
        canvas.ignoreRepaint = true
        canvas.setSize(screenCanvasWidth, screenCanvasHeight)
        container.add(canvas)
        canvas.isVisible = true
        // A Frame's coordinates include its border, so the canvas is moved in by the insets. A
        // panel or applet already starts at its content.
        if (container === engineFrame) {
            val insets = engineFrame!!.insets
            canvas.setLocation(insets.left + gameCanvasX, insets.top + gameCanvasY)
        } else {
            canvas.setLocation(gameCanvasX, gameCanvasY)
        }
        canvas.addFocusListener(this)
        canvas.requestFocus()
        // Focus is assumed before the focus event arrives. A new canvas is blank, so a full redraw
        // is asked for.
        appletHasFocus = true
        fullRedrawRequested = true
        gameCanvas = canvas
    }

    override fun run() {
        try {
            addcanvas()
            cycleManager = getCycleManager()
            mainInit()
            while (!shutdownRequested) {
                // The number of pulses now due. It is 0 when a frame comes early, so only a redraw
                // happens, and more than one after a stall.
                val pulses = cycleManager!!.loopcycle(PULSE_DURATION_NS)
                for (pulse in 0 until pulses) {
                    mainLoop()
                }
                // The share of the next pulse already elapsed, which the redraw uses to place the
                // frame between pulses.
                renderPulseAlpha = cycleManager!!.pulseFraction(PULSE_DURATION_NS)
                mainRedraw()
                recordFrame()
                FrameLimiter.pace()
            }
        } catch (t: Throwable) {
            ExplicitRuntimeException.reportError(null, t)
            // A crash of the loop is fatal: the crash handler reports it and exits with 1, so the
            // quit's exit 0 must not run first.
            CrashHandler.fatal(t, "uncaught on thread ${Thread.currentThread().name}")
            return
        }
        // Reached only when the loop ends normally. In application mode shutdown also ends the
        // process.
        shutdown()
    }

    /**
     * redrawTimes is a ring of the last 32 redraw times. The slot about to be overwritten holds
     * the time of the frame 32 frames back, or 0 while the ring is not yet full or has been reset.
     */
    private fun recordFrame() {
        val now = System.currentTimeMillis()
        val oldest = redrawTimes[mainRedrawCachePos]
        redrawTimes[mainRedrawCachePos] = now
        mainRedrawCachePos = (mainRedrawCachePos + 1) % FRAME_HISTORY
        // No FPS is set until the ring is full. The now > oldest check keeps the division from
        // being by zero.
        if (oldest != 0L && now > oldest) {
            // Frames per second over the last 32 frames, rounded. For example, 32 frames in 640 ms
            // gives (32000 + 320) / 640 = 50.
            FPS = ((FRAME_HISTORY * 1000L + (now - oldest) / 2) / (now - oldest)).toInt()
        }
    }

    /** Ends the main loop and releases the client; runs once. */
    @Synchronized
    fun shutdown() {
        // Synchronized with this flag, so the work runs once when both a window close and the loop
        // end call it.
        if (!threadStarted) {
            return
        }
        threadStarted = false
        // Stops the loop when shutdown is called from another thread.
        shutdownRequested = true
        try {
            // A failing mainQuit is only printed, so the window is still closed.
            mainQuit()
        } catch (t: Throwable) {
            t.printStackTrace()
        }
        gameCanvas?.let { it.parent?.remove(it) }
        engineFrame?.let {
            it.isVisible = false
            it.dispose()
        }
        // Only an application exits the process. An applet host is left to its browser or loader.
        if (engineFrame != null) {
            System.exit(0)
        }
    }

    override fun supplyApplet(applet: Loader) {
        suppliedApplet = applet
    }

    override fun init() {
        // The applet size comes from the shared statics.
        startApplet(GAME_WIDTH, screenCanvasHeight)
    }

    override fun start() {
        // Clears a stop request left by destroy.
        shutdownRequested = false
    }

    override fun stop() {
    }

    override fun destroy() {
        shutdownRequested = true
    }

    override fun paint(graphics: Graphics) {
        // Only flags a redraw. The drawing is done by mainRedraw on the loop thread.
        fullRedrawRequested = true
    }

    override fun update(graphics: Graphics) {
        // Overridden so that AWT's default update does not clear the area before paint.
        paint(graphics)
    }

    override fun focusGained(event: FocusEvent) {
        appletHasFocus = true
        fullRedrawRequested = true
    }

    override fun focusLost(event: FocusEvent) {
        appletHasFocus = false
    }

    override fun windowActivated(event: WindowEvent) {}

    override fun windowClosed(event: WindowEvent) {}

    override fun windowClosing(event: WindowEvent) {
        // Only asks the loop to stop. shutdown runs once the loop sees the flag.
        destroy()
    }

    override fun windowDeactivated(event: WindowEvent) {}

    override fun windowDeiconified(event: WindowEvent) {}

    override fun windowIconified(event: WindowEvent) {}

    override fun windowOpened(event: WindowEvent) {}

    companion object {
        /** Milliseconds a logic pulse stands for (50 pulses a second). */
        const val PULSE_DURATION_MS: Long = 20L

        /** The same in nanoseconds, as the cycle managers count. */
        const val PULSE_DURATION_NS: Long = PULSE_DURATION_MS * 1_000_000L

        /**
         * The number of frames the FPS is averaged over.
         */
        private const val FRAME_HISTORY: Int = 32

        @JvmField var gameCanvas: Canvas? = null
        @JvmField var screenCanvasWidth: Int = 765
        @JvmField var screenCanvasHeight: Int = 503
        @JvmField var gameCanvasX: Int = 0
        @JvmField var gameCanvasY: Int = 0
        @JvmField var GAME_WIDTH: Int = 765

        /** The frame the client opened itself in, when it runs as an application. */
        @JvmField var engineFrame: Frame? = null

        /** In bot mode, the panel beside the bot sidebar that holds the game canvas. */
        @JvmField var botClientPanel: Container? = null

        /** The applet hosting the client, when it runs as an applet. */
        @JvmField var applet: Applet? = null

        /** An applet kept to host the client when the primary one is gone. */
        @JvmField var fallbackApplet: Applet? = null

        /** The applet the client was last placed in before full screen. */
        @JvmField var anApplet_Sub1_1: Applet? = null

        /** The launcher applet that supplied this client ([Engine.supplyApplet]). */
        @JvmField var suppliedApplet: Loader? = null

        @JvmField var signLink: SignLink? = null
        @JvmField var cycleManager: AbstractCycleManager? = null

        /**
         * Written by the AWT thread and read by the loop thread.
         */
        @Volatile @JvmField var appletHasFocus: Boolean = true
        @JvmField var lastSentFocus: Boolean = true
        @Volatile @JvmField var fullRedrawRequested: Boolean = true
        @JvmField var FPS: Int = 0
        /**
         * The next slot of redrawTimes to write.
         */
        @JvmField var mainRedrawCachePos: Int = 0

        /** How far the frame lies between the last pulse and the next (0..1). */
        @JvmField var renderPulseAlpha: Float = 1.0f

        /** Maximum heap in MiB. */
        @JvmField var maxMemory: Int = 64
        @JvmField var availableProcessors: Int = 1

        @JvmField var translatedLoadingText: String? = null
        @JvmField var AFFILIATE: Int = 0
        @JvmField var siteSettings: String? = null
        @JvmField var additionalInfo: String? = null
        @JvmField var machineUid: Long = 0L
        @JvmField var worldFlags: Int = 0
        @JvmField var objectTag: Boolean = false
        @JvmField var cacheFileData: com.allabex.game.runetek5.cache.JFS32? = null

        /** The folder the preferences are kept in; it is [PreferenceManager.preferenceFile]. */
        @JvmStatic
        var preferenceFile: File?
            get() = PreferenceManager.preferenceFile
            set(value) {
                PreferenceManager.preferenceFile = value
            }

        @JvmField var modernOpenglTried: Boolean = false
        @JvmField var legacyOpenglTried: Boolean = false
        @JvmField var softwareMode: Boolean = false
        @JvmField var openglMode: Boolean = false
        @JvmField var directxMode: Boolean = false

        /** The game area width of the last scene drawn; it is the camera's. */
        @JvmStatic
        var gameAreaWidth: Short
            get() = Camera.gameAreaWidth.toShort()
            set(value) {
                Camera.gameAreaWidth = value.toInt()
            }

        @JvmStatic
        fun gameCyclesPerSecond(): Int = (1000L / PULSE_DURATION_MS).toInt()

        @JvmStatic
        fun getCycleManager(): AbstractCycleManager = AbstractCycleManager.create()

        @JvmStatic
        fun getApplicationType(): ApplicationType {
            // Without an engine frame the client runs as an applet. An undecorated frame counts as
            // borderless.
            if (engineFrame == null) {
                return ApplicationType.APPLET
            }
            return if (engineFrame!!.isUndecorated) ApplicationType.BORDERLESS else ApplicationType.BORDERED
        }

        /** The container the canvas lives in: the full-screen frame, the engine frame or the applet. */
        @JvmStatic
        fun host(): Container? = WindowMode.fullScreenFrame ?: botClientPanel ?: engineFrame ?: applet ?: fallbackApplet

        /** Brings the canvas to the top of its container so that nothing else draws over it. */
        @JvmStatic
        fun setComponentsOnTop() {
            val canvas = gameCanvas ?: return
            val parent = canvas.parent ?: return
            if (parent.getComponentZOrder(canvas) != 0) {
                parent.setComponentZOrder(canvas, 0)
            }
        }

        /** Fills the host container around the canvas with black. */
        @JvmStatic
        fun clearCanvasBackground() {
            val container = host() ?: return
            // Null when the container cannot be drawn on yet. Graphics from getGraphics must be
            // disposed, hence the finally.
            val graphics = container.graphics ?: return
            try {
                graphics.color = Color.black
                graphics.fillRect(0, 0, container.width, container.height)
            } finally {
                graphics.dispose()
            }
            gameCanvas?.repaint()
        }

        /** Forgets the frame timings, so the frame rate is measured afresh. */
        @JvmStatic
        fun resetDrawCache() {
            val shell = ClientStartup.activeClient ?: return
            // Zeroed slots make recordFrame leave FPS alone until 32 new frames are in.
            shell.redrawTimes.fill(0L)
            mainRedrawCachePos = 0
            fullRedrawRequested = true
        }

        @JvmStatic
        fun calculateGraphics(): Int = GraphicsAutoDetect.calculateGraphics()

        /**
         * Posts an empty action event to the given component, which keeps the AWT event thread
         * awake on some Java versions.
         */
        @JvmStatic
        fun performDummyActionevent(component: java.awt.Component?) {
            val target = component ?: gameCanvas ?: return
            target.dispatchEvent(ActionEvent(target, ActionEvent.ACTION_PERFORMED, "dummy"))
        }

        @JvmStatic
        fun performDummyActionEvent(component: java.awt.Component?, signLink: SignLink?) {
            performDummyActionevent(component)
        }

        private val UID_RANDOM = SecureRandom()

        /**
         * Writes 24 random bytes into [buffer] at [offset], after the machine's saved random.dat
         * uid when one is there, so each login carries the same machine id.
         */
        @JvmStatic
        fun updateRandomDatUID192(buffer: Packet, offset: Int) {
            // 24 bytes, that is 192 bits.
            val bytes = ByteArray(24)
            val file = signLink?.randomDat
            var read = false
            if (file != null) {
                try {
                    file.seek(0L)
                    file.readFully(bytes)
                    // A file too short makes readFully throw. A file of only zero bytes counts as
                    // holding no uid. Either way a new uid is made and saved.
                    read = bytes.any { it.toInt() != 0 }
                } catch (ex: Exception) {
                    read = false
                }
            }
            if (!read) {
                UID_RANDOM.nextBytes(bytes)
                if (file != null) {
                    try {
                        file.seek(0L)
                        // A failed write is ignored. The new uid is still sent this time, but the
                        // next login makes another.
                        file.write(bytes)
                    } catch (ex: Exception) {
                    }
                }
            }
            // Copied straight into the backing array. The buffer must have 24 bytes free from
            // offset, and its position is not moved.
            System.arraycopy(bytes, 0, buffer.buffer, offset, 24)
        }
    }
}
