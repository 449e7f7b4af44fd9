package com.allabex.game.runetek5.sign

import com.allabex.game.runetek5.cache.JFS32
import com.allabex.game.runetek5.client.window.DisplayModeDetails
import java.awt.DisplayMode
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The client's link to the machine: its cache folder and the files in it, the random.dat machine
 * id, and full-screen display modes. Requests answer with a [SignLinkRequest] whose status is 1
 * when they worked and 2 when they failed.
 */
public class SignLink(
    @JvmField public val gameName: String,
    homeDir: File,
    /** True when the client runs as an application (it has all the permissions it needs). */
    @JvmField public val signed: Boolean,
) {
    /** True on the old Microsoft virtual machine; never on a current one. */
    @JvmField
    public val microsoftJava: Boolean = false

    /** The folder the client keeps its cache, preferences and native libraries in. */
    @JvmField
    public val cacheDir: File = File(
        System.getProperty("client.cacheDir") ?: (homeDir.path + File.separatorChar + CACHE_FOLDER + File.separatorChar + gameName)
    )

    /** The machine id file shared by every game on this machine, or null when it can't be opened. */
    @JvmField
    public var randomDat: RandomAccessFile? = null

    /**
     * Makes the cache folder and any missing parents. Whether that worked shows only when files
     * are later opened in it.
     */
    init {
        cacheDir.mkdirs()
        randomDat = try {
            // random.dat sits in the home folder itself, not the game's cache folder, so every
            // game shares it. The "rw" mode creates it when missing.
            RandomAccessFile(File(homeDir, "random.dat"), "rw")
        } catch (ex: IOException) {
            // A file that can't be opened leaves randomDat null instead of stopping construction.
            null
        }
    }

    /** Whether the default screen can switch into full-screen mode. */
    public val isFullscreenSupported: Boolean
        get() = !GraphicsEnvironment.isHeadless() &&
            GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.isFullScreenSupported

    /**
     * The mode from before the first switch. A second enterFullscreen keeps it, so exitFullscreen
     * goes back to the original mode and not to a mode in between.
     */
    private var savedDisplayMode: DisplayMode? = null

    /** Opens the cache file `<game>_<name>.dat` in the cache folder. */
    public fun openCacheFile(name: String): SignLinkRequest {
        val request = SignLinkRequest()
        try {
            request.complete(JFS32(File(cacheDir, gameName + "_" + name + ".dat"), MAX_CACHE_FILE_SIZE))
        } catch (ex: IOException) {
            // An IOException ends as a failed request with no result.
            request.fail(null)
        }
        return request
    }

    /** Writes [data] to [file] whole, replacing what was there. */
    @Throws(IOException::class)
    public fun writeFile(data: ByteArray, file: File) {
        // Missing parent folders are made first. A file with no parent goes in the working folder.
        file.parentFile?.mkdirs()
        file.writeBytes(data)
    }

    /** Opens an undecorated frame over the screen and switches the screen to the given mode. */
    public fun enterFullscreen(height: Int, bitDepth: Int, width: Int): SignLinkRequest {
        val request = SignLinkRequest()
        val device = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
        val frame = Frame("Jagex Full Screen")
        frame.isResizable = false
        frame.isUndecorated = true
        try {
            // The frame is made the full-screen window before the mode is saved or changed, since
            // display change support can depend on exclusive full-screen mode.
            device.fullScreenWindow = frame
            if (savedDisplayMode == null) {
                savedDisplayMode = device.displayMode
            }
            if (device.isDisplayChangeSupported) {
                // A bitDepth of 0 accepts any depth. When no mode matches, the screen keeps its
                // current mode and the request still completes.
                val mode = device.displayModes.firstOrNull {
                    it.width == width && it.height == height && (bitDepth == 0 || it.bitDepth == bitDepth)
                }
                if (mode != null) {
                    device.displayMode = mode
                }
            }
            request.complete(frame)
        } catch (ex: Exception) {
            // The frame is handed back on failure too, so the caller still holds it.
            request.fail(frame)
        }
        return request
    }

    /** Restores the screen mode and leaves full-screen mode. */
    public fun exitFullscreen(frame: Frame?): SignLinkRequest {
        val request = SignLinkRequest()
        try {
            val device = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
            val saved = savedDisplayMode
            if (saved != null && device.isDisplayChangeSupported) {
                device.displayMode = saved
            }
            // Cleared even when no restore happened, so the next enterFullscreen saves the mode
            // current at that time.
            savedDisplayMode = null
            // Full screen is left only when [frame] is the window showing, so any other window
            // placed there stays.
            if (device.fullScreenWindow === frame) {
                device.fullScreenWindow = null
            }
            request.complete(frame)
        } catch (ex: Exception) {
            request.fail(frame)
        }
        return request
    }

    public companion object {
        /** The cache folder's name under the home folder. */
        public const val CACHE_FOLDER: String = ".jagex_cache_32"

        private const val MAX_CACHE_FILE_SIZE: Long = 10_000_000L

        /** The whole of [file], or null when it can't be read. */
        @JvmStatic
        public fun readFile(file: File): ByteArray? {
            return try {
                // A missing path or a folder gives null without an exception.
                if (file.isFile) file.readBytes() else null
            } catch (ex: IOException) {
                null
            }
        }

        /** The screen's display modes, or null when full screen is not supported. */
        @JvmStatic
        public fun getDisplayModes(signLink: SignLink): Array<DisplayModeDetails?>? {
            if (!signLink.isFullscreenSupported) {
                return null
            }
            val modes = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.displayModes
            // One entry per mode the default screen reports, in its order. No entry is null,
            // though the type allows it.
            return Array(modes.size) { i ->
                val details = DisplayModeDetails()
                details.width = modes[i].width
                details.height = modes[i].height
                details.bitDepth = modes[i].bitDepth
                details.refreshRate = modes[i].refreshRate
                details
            }
        }
    }
}

/** The answer to a [SignLink] request: status 0 while pending, 1 when done, 2 when it failed. */
public class SignLinkRequest {
    @Volatile
    @JvmField
    public var status: Int = 0

    @Volatile
    @JvmField
    public var result: Any? = null

    internal fun complete(value: Any?) {
        // The result is written before the status, and both are volatile, so a thread that sees
        // status 1 or 2 also sees the result.
        result = value
        status = 1
    }

    internal fun fail(value: Any?) {
        result = value
        status = 2
    }
}

/** Files the client keeps next to its cache, opened through the current [SignLink]. */
public object SignLinkEnvironment {
    /** Opens the game's preferences file `<name>`, as [com.allabex.game.runetek5.client.PreferenceManager] does. */
    @JvmStatic
    @Throws(IOException::class)
    public fun openGamePreferencesFile(name: String): JFS32 {
        // Throws a NullPointerException when no current game is set.
        val game = com.allabex.game.runetek5.client.Client.CURRENT_GAME!!.name
        return com.allabex.game.runetek5.client.PreferenceManager.loadPreferenceFile(name, game, true)
    }
}
