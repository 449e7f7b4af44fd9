/*
 * Tests the client's command-line entry, RuneTek5.main, in two ways. Paths that return or throw
 * run in this JVM. Paths that end in an exit run in a child JVM through run, which starts java on
 * this test's class path and returns the exit code and the merged output. Tests that use the keys
 * file overwrite it first.
 */
package unnamed

import com.allabex.game.runetek5.client.login.LoginManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.PrintStream
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The command line of the client's entry, RuneTek5.main. Options that end in System.exit are run
 * in a JVM of their own on this test's class path.
 */
class RuneTek5Test {
    /**
     * Created when the class is constructed and deleted when the JVM exits; each test writes its
     * whole content with writeText.
     */
    private val keys = Files.createTempFile("keys", ".properties").toFile().apply { deleteOnExit() }

    /** Runs RuneTek5 with [args] in a new JVM; its exit code and what it printed. */
    private fun run(vararg args: String): Pair<Int, String> {
        // Collects the URLs of each URLClassLoader up the parent chain, then appends
        // java.class.path, which supplies the entries when the application loader is not a
        // URLClassLoader; duplicates are kept.
        val path = generateSequence(javaClass.classLoader) { it.parent }.filterIsInstance<URLClassLoader>()
            .flatMap { it.urLs.asSequence() }.map { File(it.toURI()).path }
            .plus(System.getProperty("java.class.path").split(File.pathSeparator)).joinToString(File.pathSeparator)
        val java = File(System.getProperty("java.home"), "bin/java").path
        // Error output is merged into standard output, so the usage text and the warnings land in
        // one string.
        val process = ProcessBuilder(listOf(java, "-Dclient.relaunch=false", "-Djava.awt.headless=true", "-cp", path, "unnamed.RuneTek5") + args)
            .redirectErrorStream(true).start()
        // The output is read to its end before waiting, because a child writing into a full,
        // undrained pipe would block and never exit.
        val output = process.inputStream.bufferedReader().readText()
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "RuneTek5 did not exit")
        // exitValue is read only after waitFor returned true, so the process has ended.
        return process.exitValue() to output
    }

    @Test
    fun `help prints the usage and returns, a keys file without the file server key is refused`() {
        // main runs in this JVM here, so the property is set here rather than passed as -D.
        System.setProperty("client.relaunch", "false")
        val err = System.err
        val captured = ByteArrayOutputStream()
        // The usage goes to standard error; the original stream is restored in finally even if
        // main throws.
        System.setErr(PrintStream(captured, true))
        try {
            RuneTek5.main(arrayOf("--help"))
        } finally {
            System.setErr(err)
        }
        assertTrue(captured.toString().contains("usage: RuneTek5 [--address host] [--port port] [--keys game.properties]"))

        keys.writeText("security.game.modulus=abcdef\n")
        // A missing file server key raises an IOException instead of exiting, which is why this
        // case can run in-process.
        val e = assertFailsWith<IOException> { RuneTek5.main(arrayOf("--keys", keys.path)) }
        assertTrue(e.message!!.endsWith("has no security.file.modulus"), e.message)
    }

    @Test
    fun `an unknown option exits with the usage`() {
        // A valid option comes before the bad one, so parsing reaches --bogus.
        val (code, output) = run("--world", "2", "--bogus")
        assertEquals(1, code)
        assertTrue(output.contains("Unknown option --bogus") && output.contains("usage: RuneTek5"), output)
    }

    @Test
    fun `require-keys refuses a remote address with a stock key, the other one taken from the keys file`() {
        // The login key in the file is the stock one, the file server key is the server's own.
        keys.writeText(
            "security.game.modulus = ${LoginManager.rsaModulus!!.toString(16)}  \n" +
                "security.file.modulus=c0ffee1234567\n"
        )
        val (code, output) = run("--address", "game.example.org", "--keys", keys.path, "--require-keys")
        assertEquals(1, code, output)
        assertTrue(output.contains("connecting to game.example.org with the stock") && output.contains(" login key."), output)
        assertTrue(output.contains("--require-keys: not connecting."), output)
        // The file server key in the file differs from the stock one, so only the login key is
        // warned about.
        assertFalse(output.contains("file server key"), output)
    }
}
