package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.ExplicitRuntimeException
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.core.constants.MainLogicStep
import java.io.File
import java.net.URLClassLoader
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

/**
 * The smoke run (`-Dclient.test=smoke`) ends the JVM when it fails, so each run here is its own JVM
 * driven by [SmokeRunDriver]: the client loop's calls (tick per logic pulse, frame per drawn frame)
 * and the client's error reporter, in the order the loop makes them.
 */
class SmokeTestTest {

    /**
     * Returns the exit code and stdout and stderr merged.
     */
    private fun run(vararg props: String): Pair<Int, String> {
        // The context loader is a URLClassLoader only on some setups, so java.class.path is always
        // added.
        val loader = Thread.currentThread().contextClassLoader as? URLClassLoader
        val classpath = (loader?.urLs?.map { File(it.toURI()).path }.orEmpty() + System.getProperty("java.class.path"))
            .joinToString(File.pathSeparator)
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Headless, so the child needs no display.
        val process = ProcessBuilder(listOf(java, "-Djava.awt.headless=true") + props +
            listOf("-cp", classpath, SmokeRunDriver::class.java.name)).redirectErrorStream(true).start()
        // The output is read to its end before waiting, so a full pipe cannot stall the child.
        val output = process.inputStream.bufferedReader().readText()
        // waitFor returns false on timeout, and exitValue would then throw.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        return process.exitValue() to output
    }

    @Test
    fun `the smoke run logs each step change once, counts frames, and fails at its timeout or on a client error`() {
        // Off unless asked for: the loop's calls do nothing, and the error report does not end the client.
        val (offCode, offOutput) = run()
        assertEquals(0, offCode, offOutput)
        assertTrue(!offOutput.contains("SMOKE"), offOutput)

        // A timeout of 1 s: the steps 1, 2, 1 are logged as they change, frames off the game screen
        // are counted but start no check, and the next tick past the timeout fails with exit code 1.
        val (code, output) = run("-Dclient.test=smoke", "-Dclient.test.timeout=1", "-Dsmoke.driver.error=false")
        assertEquals(1, code, output)
        val lines = output.lines().filter { it.startsWith("SMOKE") }
        assertEquals(listOf("SMOKE step 1 at 0s", "SMOKE step 2 at 0s", "SMOKE step 1 at 0s",
            "SMOKE FAIL timed out after 1s at step 1 (highest 2), 2 frames drawn"), lines, output)

        // Within the timeout, an error the client reports fails the run with the report's message.
        val (errorCode, errorOutput) = run("-Dclient.test=smoke")
        assertEquals(1, errorCode, errorOutput)
        assertTrue(errorOutput.contains("SMOKE FAIL client error: loading java.lang.IllegalStateException: no cache"), errorOutput)
    }
}

object SmokeRunDriver {
    @JvmStatic
    fun main(args: Array<String>) {
        // LOADING_2 comes twice, showing that an unchanged step is logged once.
        for (step in listOf(MainLogicStep.STEP_LOADING_1, MainLogicStep.STEP_LOADING_2, MainLogicStep.STEP_LOADING_2,
                MainLogicStep.STEP_LOADING_1)) {
            ClientState.mainLogicStep = step
            SmokeTest.tick()
        }
        // Two frames before the game screen: counted, but they start no check.
        SmokeTest.frame()
        SmokeTest.frame()
        if (System.getProperty("smoke.driver.error") != "false") {
            ExplicitRuntimeException.reportError("loading", IllegalStateException("no cache"))
        }
        // 1100 ms passes the 1 s timeout, so the next tick fails.
        Thread.sleep(1100)
        SmokeTest.tick()
    }
}
