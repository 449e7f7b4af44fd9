package com.allabex.game.runetek5.client

import com.allabex.game.runetek5.client.window.WindowMode
import com.obnoria.window.MinimumWindow
import java.awt.Dimension
import java.awt.Frame
import java.awt.GraphicsEnvironment
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Assumptions.assumeFalse

/**
 * A crash in GameShell's loop goes to the crash handler: a report, exit 1, and not the quit that a
 * closed window ends in (exit 0). The shell runs in a JVM of its own, since the crash ends it. And
 * the window that GameShell opens starts at the client's size, capped to the screen. The quit
 * script op ends a standalone client (exit 0) as well.
 */
class GameShellCrashTest {
    /** A shell whose first logic pulse throws. */
    class CrashingShell : GameShell() {
        override fun mainInit() {}
        override fun mainLoop() = throw IllegalStateException("pulse failed")
        override fun mainRedraw() {}
        override fun mainQuit() = println("quit")

        companion object {
            @JvmStatic
            fun main(args: Array<String>) = CrashingShell().startApplication(200, 100, "crash")
        }
    }

    /** A standalone client (one with a frame) that runs the quit script op. */
    object QuittingClient {
        @JvmStatic
        fun main(args: Array<String>) {
            GameShell.engineFrame = Frame("quit")
            WindowMode.notifyError()
            System.exit(3)
        }
    }

    /** A shell whose loop does nothing. */
    class IdleShell : GameShell() {
        override fun mainInit() {}
        override fun mainLoop() {}
        override fun mainRedraw() {}
        override fun mainQuit() {}
    }

    @Test
    fun `a fresh window starts at the client's size, capped to the screen's work area`() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the shell opens a window")
        System.setProperty("user.home", Files.createTempDirectory("home").toString())
        val shell = IdleShell().apply { startApplication(200, 100, "fresh") }
        val frame = GameShell.engineFrame!!
        try {
            val work = MinimumWindow.workArea(frame.graphicsConfiguration)
            val insets = frame.insets
            val chrome = Dimension(insets.left + insets.right, insets.top + insets.bottom)
            assertEquals(
                Dimension(minOf(MinimumWindow.CLIENT_WIDTH, work.width - chrome.width), minOf(MinimumWindow.CLIENT_HEIGHT, work.height - chrome.height)),
                Dimension(frame.width - chrome.width, frame.height - chrome.height)
            )
        } finally {
            // The loop stops without the closed window's System.exit.
            GameShell.engineFrame = null
            shell.shutdownRequested = true
            frame.dispose()
        }
    }

    /** Runs [main]'s main in a JVM of its own with [home] as its home and folder; returns its output and exit code. */
    private fun runAlone(main: Class<*>, home: File): Pair<String, Int> {
        val path = generateSequence(javaClass.classLoader) { it.parent }.filterIsInstance<URLClassLoader>()
            .flatMap { it.urLs.asSequence() }.map { File(it.toURI()).path }
            .plus(System.getProperty("java.class.path").split(File.pathSeparator)).joinToString(File.pathSeparator)
        val java = File(System.getProperty("java.home"), "bin/java").path
        val builder = ProcessBuilder(java, "-Duser.home=$home", "-Dobnoria.crashDialog=false", "-cp", path, main.name)
            .redirectErrorStream(true).directory(home)
        builder.environment()["NS99_HOME"] = home.path
        val process = builder.start()
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the shell did not exit")
        return output to process.exitValue()
    }

    @Test
    fun `a crash of the loop is reported by the crash handler and exits with 1`() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the shell opens a window")
        val home = Files.createTempDirectory("home").toFile()
        val (output, exit) = runAlone(CrashingShell::class.java, home)
        assertEquals(1, exit, output)
        assertTrue(output.contains("Error report | java.lang.IllegalStateException: pulse failed"), output)
        assertTrue(output.contains("[Crash] Full report saved to"), output)
        assertEquals(1, File(home, "logs").listFiles()?.size, "one report file")
        assertFalse(output.lines().contains("quit"), output)
    }

    @Test
    fun `the quit script op ends a standalone client with 0`() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the client has a frame")
        val (output, exit) = runAlone(QuittingClient::class.java, Files.createTempDirectory("home").toFile())
        assertEquals(0, exit, output)
    }
}
