/*
 * Forwards a console command string and its from-script and tab-completion flags unchanged to
 * CommandExecutor.executeCommand.
 */
package unnamed

import com.allabex.game.runetek5.client.input.console.CommandExecutor
import kotlin.jvm.JvmStatic

/** The console's command runner; it is [CommandExecutor]. */
public object ClientCommandProcessor {
    @JvmStatic
    public fun executeCommand(command: String?, fromScript: Boolean, tabComplete: Boolean) {
        CommandExecutor.executeCommand(command, fromScript, tabComplete)
    }
}
