/*
 * Launches the bot's main class in a child JVM with a temporary home folder and checks its exit
 * code and output, once for a normal start with --help and once for a forced crash. bot() builds
 * the command line from the test's own classpath, and points user.home, the native folder and
 * NS99_HOME into that folder. It returns the exit code together with the merged output, and each
 * test deletes the folder afterwards.
 */
package com.obnoria.bot

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/** Starts the bot program (`com.obnoria.bot.BotKt`) in its own headless JVM, as the README does. */
class BotStartTest {

    private val classpath: String
        get() {
            // On recent JVMs the application loader is not a URLClassLoader, so this list is empty
            // and java.class.path alone supplies the path.
            val loader = Thread.currentThread().contextClassLoader as? URLClassLoader
            val urls = loader?.urLs?.map { File(it.toURI()).path }.orEmpty()
            return (urls + System.getProperty("java.class.path")).joinToString(File.pathSeparator)
        }

    private fun bot(home: File, vararg args: String, props: List<String>): Pair<Int, String> {
        val java = File(System.getProperty("java.home"), "bin/java").path
        // On Linux the client restarts itself once with its native folder on LD_LIBRARY_PATH.
        val command = listOf(java, "-Djava.awt.headless=true", "-Duser.home=$home", "-Dclient.nativeDir=$home/natives") +
            props + listOf("-cp", classpath, "com.obnoria.bot.BotKt") + args
        // Clearing these variables makes the child start as a first launch, whatever the
        // environment running the tests has set.
        val process = ProcessBuilder(command).redirectErrorStream(true)
            .apply { environment()["NS99_HOME"] = File(home, "ns99").path; environment().remove("LD_LIBRARY_PATH"); environment().remove("RUNETEK5_RELAUNCHED") }.start()
        // Standard error is merged into this one stream, and the stream is read to the end before
        // waiting, so the child cannot block on a full pipe.
        val output = process.inputStream.bufferedReader().readText()
        // Fails if the child runs longer than 60 seconds; exitValue below would throw for a
        // process that is still running.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return process.exitValue() to output
    }

    @Test
    fun `bot mode loads its scripts, hands the arguments on to the client through the loader, and survives the relaunch`() {
        val home = Files.createTempDirectory("bot").toFile()
        try {
            val (code, output) = bot(home, "localhost", "--help", props = listOf("-Dbot.enabled=true", "-Dbot.scripts.sync=false"))
            assertEquals(0, code, output)
            val loaded = "Loaded 0 script(s) from ${File(home, ".cheddarcheese/scripts").path}"
            // On Linux the relaunch starts the client a second time, and each start logs the
            // scripts line.
            val starts = if (System.getProperty("os.name").startsWith("Linux")) 2 else 1
            assertEquals(starts, output.lines().count { it == loaded }, output)
            assertTrue(output.contains("usage: RuneTek5"), output)
        } finally {
            home.deleteRecursively()
        }
    }

    @Test
    fun `a crash at start is recorded with its report, headless without a dialog, the bot password hidden`() {
        val home = Files.createTempDirectory("bot").toFile()
        try {
            // The crash-test property makes the start fail with the given text, so the exit code
            // is 1 and exactly one report is written under NS99_HOME.
            val (code, output) = bot(home, "localhost", props = listOf("-Dobnoria.crashTest=boom", "-Dbot.password=Hunter2pw"))
            assertEquals(1, code, output)
            val reports = File(home, "ns99/logs").listFiles().orEmpty()
            assertEquals(1, reports.size, output)
            val report = reports[0].readText()
            // run from class folders, the build is "development", not another jar's version
            assertTrue(report.contains("boom") && report.contains("Client development · ") && report.contains("bot off"), report)
            // The ignoreCase check catches the password in any letter case, and the launch
            // argument must appear with its value replaced.
            assertTrue(!report.contains("hunter2pw", ignoreCase = true) && report.contains("-Dbot.password=[hidden]"), report)
        } finally {
            home.deleteRecursively()
        }
    }
}
