package com.obnoria.crash

import com.obnoria.bot.Bot
import com.allabex.game.launch.Loader
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.toolkit.OpenGlToolkit
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.management.ManagementFactory
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * One problem report: a suggested file name and two rendered forms:
 *  - [discordText]: a compact block sized to post verbatim on Discord.
 *    Leads with what happened, then a space-fitted stack trace, then the
 *    most recent console lines.
 *  - [fullText]: everything, led by [discordText] (copying from the top and
 *    stopping at [FULL_DETAILS_MARKER] gives exactly that), followed by full
 *    trace, recent non-fatal errors, and the complete console history.
 *
 * Secrets (login name, password, the logged-in player's username) are
 * scrubbed from both texts.
 */
class CrashReport private constructor(
    /** Suggested file name for the rendered report on disk. */
    val fileName: String,
    val discordText: String,
    val fullText: String,
) {
    /**
     * Write the full text to [directory] (defaults to the shared logs dir).
     * Returns the file written, or null if it couldn't be written.
     */
    fun save(directory: File = CrashHandler.logsDir()): File? {
        // Any failure, including a failure to create the directory, returns null instead of
        // throwing, so a report that can't be saved never causes a second crash.
        return try {
            directory.mkdirs()
            val file = File(directory, fileName)
            file.writeText(fullText)
            file
        } catch (_: Throwable) {
            null
        }
    }

    companion object {
        const val FULL_DETAILS_MARKER = "==== Full details below (the part above is enough for Discord) ===="

        /** Size budget for the Discord block. */
        private const val DISCORD_BUDGET = 1800

        /**
         * Both stamps are in UTC so file names and headers don't depend on the machine's time
         * zone. The file stamp has no colons so it works in file names.
         */
        private val fileStamp: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)
        private val readableStamp: DateTimeFormatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'").withZone(ZoneOffset.UTC)

        /** Launch time, for the client uptime. */
        private val startedAt: Long = System.currentTimeMillis()

        fun build(
            throwable: Throwable?,
            context: String,
            recentErrors: List<String>,
            fatal: Boolean,
        ): CrashReport {
            val now = Instant.now()
            val header = header(context, now, fatal)
            val console = ConsoleRecorder.snapshot()

            // ---- discord block: header + compact trace + as many of the
            //      most recent console lines as fit -------------------------
            val trace = throwable?.let { fullTrace(it) }
            val discordBudgetWithoutLogs = buildString {
                append("```\n")
                append(header).append('\n')
                throwable?.let { append('\n').append(compactTrace(it)).append('\n') }
            }
            // reserve the closing fence when measuring tail capacity
            val usedSoFar = discordBudgetWithoutLogs.length + 4
            val tail = fitConsoleTail(console, DISCORD_BUDGET - usedSoFar)
            val discord = buildString {
                append(discordBudgetWithoutLogs)
                if (tail.isNotEmpty()) {
                    append("\nLast console lines:\n")
                    tail.forEach { append(it).append('\n') }
                }
                append("```")
            }

            // ---- full report: identical top portion (so copy-until-marker
            //      yields the same block), then everything ------------------
            val full = buildString {
                // The full text starts with the exact Discord block, so copying from the top up to
                // FULL_DETAILS_MARKER gives the same text as discordText.
                append(discord).append("\n\n")
                append(FULL_DETAILS_MARKER).append("\n\n")
                ClientBuild.protectionBuild?.let {
                    append("Protection build: ").append(it).append('\n')
                }
                append("JVM arguments: ").append(jvmArguments()).append('\n')
                append("Java home: ").append(System.getProperty("java.home")).append('\n')
                append("Working directory: ").append(System.getProperty("user.dir")).append('\n')
                append("Processors: ").append(Runtime.getRuntime().availableProcessors()).append('\n')
                append("Client uptime: ").append(uptime()).append('\n')
                trace?.let { append("\nFull stack trace:\n").append(it).append('\n') }
                if (recentErrors.isNotEmpty()) {
                    append("\nRecent non-fatal errors (oldest first):\n")
                    recentErrors.forEach { append(it).append('\n') }
                }
                append("\nConsole (last ").append(console.size).append(" lines):\n")
                console.forEach { append(it).append('\n') }
            }

            // Fatal reports are named "crash-…", all others "report-…".
            val kind = if (fatal) "crash" else "report"
            return CrashReport(
                fileName = "$kind-${fileStamp.format(now)}.txt",
                discordText = scrub(discord),
                fullText = scrub(full),
            )
        }

        /** The build, machine and session context, and where it happened. */
        private fun header(context: String, now: Instant, fatal: Boolean): String {
            val runtime = Runtime.getRuntime()
            // Used heap is allocated memory minus its free part, in whole MB, so fractions are
            // dropped.
            val usedMb = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024)
            val maxMb = runtime.maxMemory() / (1024 * 1024)
            val toolkit = toolkitDescription()
            val gpu = gpuDescription()
            // Reading client state can itself fail during a crash, so any failure shows as
            // "unknown" and the report still gets built.
            val state = try { Client.gameState.name } catch (_: Throwable) { "unknown" }
            val lobby = "${Loader.IP_ADDRESS ?: "?"}:${Loader.LOBBY_PORT}"
            return buildString {
                append(if (fatal) "New School 99 client crash" else "New School 99 client report").append('\n')
                append("Client ${ClientBuild.describe()} · $toolkit · bot ${if (Bot.ENABLED) "on" else "off"}\n")
                append("Java ${System.getProperty("java.version")} (${System.getProperty("java.vendor")}) · ")
                append("${System.getProperty("os.name")} ${System.getProperty("os.version")} ${System.getProperty("os.arch")} · ")
                append("heap $usedMb/$maxMb MB\n")
                append("${readableStamp.format(now)} · up ${uptime()} · state $state · lobby $lobby\n")
                if (gpu != null) append("GPU: $gpu\n")
                append("Where: ").append(context)
            }
        }

        private fun toolkitDescription(): String {
            val prefs = try { PreferenceManager.preferences?.activeToolkit?.value } catch (_: Throwable) { null }
            // The saved preference comes first; the "toolkit" system property is used only when no
            // preference can be read.
            val id = prefs ?: System.getProperty("toolkit")?.trim()?.toIntOrNull()
            val name = when (id) {
                3 -> "modern OpenGL"
                1 -> "legacy OpenGL"
                0 -> "safe mode"
                null -> "renderer unknown"
                else -> "renderer $id"
            }
            // Known ids keep their number next to the name, for example "modern OpenGL (toolkit
            // 3)".
            return if (id != null) "$name (toolkit $id)" else name
        }

        private fun gpuDescription(): String? = try {
            val gl = Renderers.activeToolkit as? OpenGlToolkit
            val vendor = gl?.gpuCompanyString
            val card = gl?.gpuNameString
            if (gl == null || vendor == null || card == null) {
                null
            } else {
                val version = gl.openglVersion
                "$vendor / $card (GL ${version / 10}.${version % 10})"
            }
        } catch (_: Throwable) {
            null
        }

        private fun jvmArguments(): String = try {
            ManagementFactory.getRuntimeMXBean().inputArguments.joinToString(" ")
        } catch (_: Throwable) {
            "unknown"
        }

        private fun uptime(): String {
            val seconds = (System.currentTimeMillis() - startedAt) / 1000
            return when {
                seconds < 60 -> "${seconds}s"
                seconds < 3600 -> "${seconds / 60}m ${seconds % 60}s"
                else -> "${seconds / 3600}h ${(seconds % 3600) / 60}m"
            }
        }

        /** Standard full trace text (class, message, every frame, causes). */
        fun fullTrace(throwable: Throwable): String {
            val writer = StringWriter()
            throwable.printStackTrace(PrintWriter(writer))
            return writer.toString().trimEnd()
        }

        /**
         * A trace sized for Discord: the message, the top frames, and shortened
         * causes each with a few frames. Engine package prefixes are shortened.
         */
        fun compactTrace(throwable: Throwable, topFrames: Int = 10, causeFrames: Int = 4): String {
            val out = StringBuilder()
            var current: Throwable? = throwable
            var isCause = false
            val seen = HashSet<Throwable>()
            var depth = 0
            // seen stops a cause chain that loops back on itself, and depth caps output at the
            // thrown throwable plus four causes.
            while (current != null && seen.add(current) && depth < 5) {
                if (isCause) out.append("Caused by: ")
                // Messages are cut to 400 characters so one long message can't take up the whole
                // Discord budget.
                out.append(current.toString().take(400)).append('\n')
                val frames = current.stackTrace
                val keep = if (isCause) causeFrames else topFrames
                frames.take(keep).forEach { out.append("    at ").append(shortenFrame(it.toString())).append('\n') }
                // For example, a 30-frame trace with topFrames 10 prints ten frames and then "...
                // 20 more".
                if (frames.size > keep) out.append("    ... ${frames.size - keep} more\n")
                current = current.cause
                isCause = true
                depth++
            }
            return out.toString().trimEnd()
        }

        private fun shortenFrame(frame: String): String = frame
            .replace("com.allabex.game.runetek5.", "rt5.")
            .replace("com.obnoria.", "obnoria.")

        /**
         * Fill the Discord budget with the most recent console lines. Returns
         * them oldest-first, or an empty list if there's no room worth using.
         */
        private fun fitConsoleTail(lines: List<String>, budget: Int): List<String> {
            // Under 80 characters the heading alone would eat most of the space, so no tail is
            // shown at all rather than one or two cut-off lines.
            if (budget < 80) return emptyList()
            // room for the heading plus a little slack
            var remaining = budget - 24
            val picked = ArrayList<String>()
            // Walks newest-first so the most recent lines win the space; the picked list is
            // flipped back to oldest-first on return.
            for (line in lines.asReversed()) {
                val cost = line.length + 1
                // Stops at the first line that doesn't fit instead of skipping it, so the kept
                // lines stay one unbroken run ending at the newest line.
                if (cost > remaining) break
                remaining -= cost
                picked += line
                // Caps the tail at 25 lines even when more would fit.
                if (picked.size >= 25) break
            }
            return picked.asReversed()
        }

        /**
         * Redaction of the login name, password and player username,
         * longest first, ignoring case.
         */
        private fun scrub(text: String): String {
            // Secrets shorter than 3 characters are dropped so that short strings don't blank out
            // ordinary text. Replacing the longest first means a shorter secret inside a longer
            // one can't break up the longer match.
            val secrets = listOf(Bot.password, Bot.username, PlayerUpdate.MY_PLAYER_USERNAME)
                .filterNotNull()
                .filter { it.length >= 3 }
                .sortedByDescending { it.length }
            var text = text
            for (secret in secrets) {
                text = text.replace(secret, "[hidden]", ignoreCase = true)
            }
            return text
        }
    }
}
