package com.obnoria.crash

import com.obnoria.ClientHome
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * Process-wide crash handling. An uncaught exception on the [GAME_THREAD_NAME] or main thread goes to
 * [fatal]; uncaught exceptions on other threads are only recorded through [noteError].
 *
 * A [fatal] crash writes a report file and shows a modal crash dialog before the process exits. A
 * non-fatal report can be built on demand with [userReport]. Run
 * with `-Dobnoria.crashTest=<msg>` to throw immediately on startup for testing.
 */
object CrashHandler {

    /** Thread name of the game thread; an uncaught exception there is treated as [fatal]. */
    const val GAME_THREAD_NAME = "client main"

    /** Invite link to the Discord server where players report bugs. */
    const val DISCORD_INVITE = "https://discord.gg/example"

    /** The channel to post bug reports in. */
    const val DISCORD_CHANNEL = "#bug-reports"

    /** The `logs` folder under the client home. */
    fun logsDir(): File = File(ClientHome.dir, "logs")

    /** The most recent non-fatal errors (newest last, at most [RECENT_ERRORS_KEPT]); passed to every report. */
    private val recentErrors = ArrayDeque<String>()
    private const val RECENT_ERRORS_KEPT = 8

    /**
     * Set once by the first fatal call and never reset.
     */
    private val crashed = AtomicBoolean(false)

    /** How long a [fatal] crash waits for the dialog to appear before halting the process anyway. */
    private const val DIALOG_TIMEOUT_MS = 30_000L

    /**
     * Start capturing console output, install the default uncaught-exception handler, and (optionally)
     * trigger a test crash.
     */
    fun install() {
        ConsoleRecorder.install()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            if (thread.name == GAME_THREAD_NAME || thread.name == "main") fatal(throwable, "uncaught on thread ${thread.name}")
            else noteError("uncaught on thread ${thread.name}", throwable)
        }
        // This throw happens on the installing thread, so it only goes to fatal when that thread
        // is main or the game thread.
        System.getProperty("obnoria.crashTest")?.let { message ->
            throw IllegalStateException("Test crash requested with -Dobnoria.crashTest=$message")
        }
    }

    /** Report a recoverable error (logged + remembered, but the client keeps running). */
    @JvmStatic
    fun noteError(context: String?, throwable: Throwable?) {
        // A null or blank context still gets a label.
        val label = context?.takeIf { it.isNotBlank() } ?: "error"
        System.err.println("[Client error] $label")
        throwable?.printStackTrace()
        val message = buildString {
            append(label)
            if (throwable != null) append(": ").append(CrashReport.compactTrace(throwable, topFrames = 6, causeFrames = 2))
        }
        synchronized(recentErrors) {
            // Keeps a ring of at most 8 entries: the ninth error pushes out the oldest.
            if (recentErrors.size >= RECENT_ERRORS_KEPT) recentErrors.removeFirst()
            recentErrors.addLast(message)
        }
    }

    /**
     * Handle a fatal crash: build the report, write the file, and — if there's a display — show the
     * modal dialog before halting the process; headless, halt immediately. Only the first call does
     * anything; a second concurrent/subsequent call just reports it.
     */
    @JvmStatic
    fun fatal(throwable: Throwable, context: String) {
        // Only the first caller gets past this; a crash during crash handling is just printed,
        // which avoids a second report or dialog.
        if (!crashed.compareAndSet(false, true)) {
            System.err.println("[Crash] Further error after the first crash ($context):")
            throwable.printStackTrace()
            return
        }
        // If building the report throws, there is nothing to save or show, so print the original
        // trace and exit.
        val report = runCatching { CrashReport.build(throwable, context, snapshotErrors(), fatal = true) }.getOrNull()
            ?: run {
                System.err.println("[Crash] Could not build a crash report for: $context")
                throwable.printStackTrace()
                // exitProcess never returns, which lets the run block stand in for a CrashReport.
                exitProcess(1)
            }
        val saved = report.save()
        System.err.println("[Crash] ${report.discordText}")
        System.err.println("[Crash] Full report saved to ${saved?.absolutePath ?: "(could not write file)"}")
        System.err.println("[Crash] Full stack trace:")
        throwable.printStackTrace()

        // Headless, or with -Dobnoria.crashDialog=false, no dialog can keep the process alive, so
        // exit right after the report has been printed.
        if (GraphicsEnvironment.isHeadless() || System.getProperty("obnoria.crashDialog") == "false") exitProcess(1)

        // The watchdog halts the process if the dialog never raises this flag.
        val dialogUp = AtomicBoolean(false)
        SwingUtilities.invokeLater {
            // dialogUp is raised only after show returns; any failure inside exits at once rather
            // than waiting for the watchdog.
            runCatching { CrashDialog.show(report, saved, CrashDialog.Mode.CRASH) { exitProcess(1) }; dialogUp.set(true) }
                .onFailure { System.err.println("[Crash] Could not show the crash dialog: $it"); exitProcess(1) }
        }
        // Daemon watchdog: if the event thread is stuck and never runs the dialog task, halt after
        // 30 s. halt skips shutdown hooks, which could block the same way.
        Thread({
            Thread.sleep(DIALOG_TIMEOUT_MS)
            if (!dialogUp.get()) {
                System.err.println("[Crash] Crash dialog did not appear within ${DIALOG_TIMEOUT_MS / 1000}s; exiting")
                Runtime.getRuntime().halt(1)
            }
        }, "obnoria-crash-watchdog").apply { isDaemon = true }.start()
    }

    /** Build a player-requested (non-fatal) report including the recent errors. */
    fun userReport(context: String = "requested by the player"): CrashReport =
        CrashReport.build(null, context, snapshotErrors(), fatal = false)

    /**
     * Copies under the lock so a report never sees the deque change while noteError runs on
     * another thread.
     */
    private fun snapshotErrors(): List<String> = synchronized(recentErrors) { recentErrors.toList() }
}
