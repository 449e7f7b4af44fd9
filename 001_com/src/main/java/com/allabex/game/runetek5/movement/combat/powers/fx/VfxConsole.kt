package com.allabex.game.runetek5.movement.combat.powers.fx

import java.util.LinkedHashMap

/**
 * In-client command registry for the power VFX: [execute] runs a `vfx …` line, dispatching to the handler
 * registered for its sub-command. The core command set comes from [PowerFx.console] on first use.
 */
object VfxConsole {

    private const val COMMAND = "vfx"

    /** Reply when no handler is registered. */
    const val NOT_YET = "vfx: not implemented yet"

    /** Sub-command -> handler (args exclude the `vfx` word and the sub itself). */
    private val handlers = LinkedHashMap<String, (List<String>) -> String>()

    /** Whether the core command set has been registered. */
    @Volatile private var core = false

    /** Registers (or replaces) a `vfx <sub>` handler. */
    @Synchronized fun register(sub: String, handler: (List<String>) -> String) {
        handlers[sub.lowercase()] = handler
    }

    @Synchronized
    internal fun unregister(sub: String) {
        handlers.remove(sub.lowercase())
    }

    /** True when [command] is a `vfx` line that [execute] should run. */
    @JvmStatic
    fun handles(command: String): Boolean {
        val s = command.trim()
        return s.equals(COMMAND, ignoreCase = true) || s.startsWith("$COMMAND ", ignoreCase = true)
    }

    /**
     * Runs the `vfx` command line: a known sub-command's handler reply is echoed to stderr and returned;
     * otherwise the usage text (or [NOT_YET] when nothing is registered) is returned.
     */
    @JvmStatic
    fun execute(command: String): String {
        // The flag is set before console() runs, so a handler that calls execute does not register
        // the core set again; two threads racing here may both run it.
        if (!core) { core = true; PowerFx.console() }
        // A bare "vfx" leaves tokens empty, so sub is null and the usage text is returned.
        val tokens = command.trim().split(Regex("\\s+")).drop(1) // drop the "vfx" verb
        val sub = tokens.firstOrNull()?.lowercase()
        // The handler is called outside the lock so it can call register or unregister without
        // blocking other callers.
        val handler = synchronized(this) { sub?.let { handlers[it] } }
        if (handler != null) {
            val reply = handler(tokens.drop(1))
            System.err.println("[$COMMAND] $reply")
            return reply
        }
        val known = synchronized(this) { handlers.keys.toList() }
        if (known.isEmpty()) return NOT_YET
        val usage = "$COMMAND " + known.joinToString(" | ")
        // Keys appear in registration order because handlers is a LinkedHashMap.
        return if (sub == null) usage else "Unknown: $COMMAND $sub ($usage)"
    }
}
