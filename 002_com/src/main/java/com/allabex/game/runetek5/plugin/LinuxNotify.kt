package com.allabex.game.runetek5.plugin

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Locale

/**
 * Desktop notifications on Linux: shells out once per event to
 * `notify-send`.
 */
internal object LinuxNotify {
    private const val APP_NAME = "Void"
    private const val ICON_SIZE = 64

    /**
     * Only Linux is tried at all. Elsewhere show always returns false.
     */
    private var available = System.getProperty("os.name", "").lowercase(Locale.ROOT).contains("linux")
    private var iconPath: String? = null
    private var iconTried = false

    /** Shows one notification; false when unavailable. */
    fun show(title: String, text: String): Boolean {
        if (!available) return false
        val args = ArrayList<String>()
        args += "notify-send"
        args += "--app-name=$APP_NAME"
        icon()?.let { args += "--icon=$it" }
        // "--" ends option parsing, so a title or text starting with '-' is shown literally.
        args += "--"
        args += title
        args += text
        return try {
            // The process is not waited on; true only means it started.
            ProcessBuilder(args)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            true
        } catch (_: IOException) {
            // After the first launch failure, notifications stay off for the rest of the run.
            available = false // no notify-send on PATH
            false
        }
    }

    /** The app icon is a classpath resource; notify-send wants a file
     *  path, so it is copied out once (null shows the notification
     *  without an icon). */
    private fun icon(): String? {
        if (iconTried) return iconPath
        // Set before trying, so a missing resource or failed copy is not retried on each
        // notification.
        iconTried = true
        val stream = LinuxNotify::class.java.getResourceAsStream("/icons/icon-$ICON_SIZE.png") ?: return null
        iconPath = try {
            val file = File.createTempFile("void-notify-", ".png")
            // The temp file is removed when the JVM exits normally.
            file.deleteOnExit()
            Files.copy(stream, file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            file.absolutePath
        } catch (_: Exception) {
            null
        } finally {
            stream.close()
        }
        return iconPath
    }
}
