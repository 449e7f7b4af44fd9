/*
 * Submits the console's typed command, doing nothing when it is empty. A tab-completion request
 * runs the command without clearing the input. Otherwise the command is recorded in history when
 * the console feature is on, echoed, run, and the input is cleared.
 */
package unnamed

import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.features.ConsoleEditing
import com.allabex.game.runetek5.client.input.console.Console

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

internal object ConsoleCommandSubmit {
    @OriginalMember(owner = "client!rga", name = "a", descriptor = "(ZI)V")
    @JvmStatic
    fun executeCommand(@OriginalArg(0) tabComplete: Boolean) {
        if (Console.commandString!!.isNotEmpty()) {
            if (ClientFeatures.CONSOLE && tabComplete) {
                ConsoleEditing.awaitingCompletion = true
                // The early return keeps the typed text, its length and the history index, so
                // editing can continue after completion.
                ClientCommandProcessor.executeCommand(Console.commandString, false, true)
                return
            } else if (ClientFeatures.CONSOLE) {
                ConsoleEditing.record(Console.commandString)
                ConsoleEditing.awaitingCompletion = false
            }

            Console.printToConsole("--> ${Console.commandString}")
            ClientCommandProcessor.executeCommand(Console.commandString, false, tabComplete)
            // Length, text and history position are reset together, so the next command starts
            // from an empty line.
            Console.commandLength = 0
            Console.commandString = ""
            Console.historyIndex = 0
        }
    }
}
