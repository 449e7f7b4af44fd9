package com.allabex.game.runetek5.client.input.console

import com.allabex.game.runetek5.cinematic.CinematicConsole
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.plugin.PluginRuntime
import com.allabex.game.runetek5.utils.TextUtils
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Runs developer commands (typed after `::` or in the console): the ones the client answers
 * itself, the plugins' commands, and otherwise sends the command to the server.
 */
object CommandExecutor {

    /** A world map click asked to teleport to [teleportCommandPositionX]/[Y] on plane [Z]. */
    @JvmField
    var teleportCommandRequested: Boolean = false

    @JvmField
    var teleportCommandPositionX: Int = 0

    @JvmField
    var teleportCommandPositionY: Int = 0

    @JvmField
    var teleportCommandPositionZ: Int = 0

    /**
     * Runs [command]. [fromScript] is set when a script or the server ran it rather than the player
     * typing it; [tabComplete] asks the server to complete the command instead of running it.
     */
    @JvmStatic
    fun executeCommand(command: String?, fromScript: Boolean, tabComplete: Boolean) {
        // A null or blank command does nothing.
        val text = command?.trim() ?: return
        if (text.isEmpty()) {
            return
        }
        // Tab completion skips every local handler and always goes to the server. Plugins are
        // asked first, so a plugin can take over a command the client would answer itself.
        if (!tabComplete) {
            if (PluginRuntime.consoleCommand(text)) {
                return
            }
            val antialiasing = ClientFeatures.antialiasingCommand(text, ClientState.activeToolkit)
            if (antialiasing != null) {
                Console.printToConsole(antialiasing)
                return
            }
            if (CinematicConsole.handles(text)) {
                Console.printToConsole(CinematicConsole.execute(text))
                return
            }
            if (runLocalCommand(text)) {
                return
            }
        }
        // Logged out, nothing is sent. A tab completion then fails without a message.
        if (!GameState.isRenderingScene(Client.gameState)) {
            if (!tabComplete) {
                Console.printToConsole("Unknown command: $text (log in to send it to the server)")
            }
            return
        }
        val context = Client.GAME_CONNECTION_CONTEXT
        val packet = PacketEncoder.createPacket(ClientProt.CLIENT_CHEAT, context.isaac)
        // The length byte covers the two flag bytes plus the string as TextUtils.getLength
        // measures it.
        packet.buffer.writeByte(TextUtils.getLength(text) + 2)
        packet.buffer.writeByte(if (fromScript) 1 else 0)
        packet.buffer.writeByte(if (tabComplete) 1 else 0)
        packet.buffer.writeString(text)
        context.queuePacket(packet)
    }

    /** Asks the server to teleport the player to ([x], [y]) on [plane] (absolute tile coordinates). */
    @JvmStatic
    fun executeTeleportCommand(plane: Int, x: Int, y: Int) {
        // The coordinates are split into 64-tile squares and the offset within one. For example, x
        // = 3222 gives 50 and 22.
        executeCommand("tele $plane,${x shr 6},${y shr 6},${x and 63},${y and 63}", false, false)
    }

    /** The commands the client answers without the server; false when [text] is none of them. */
    private fun runLocalCommand(text: String): Boolean {
        // Matched in any case.
        when (text.lowercase()) {
            "cls", "clear" -> Console.setConsoleText("")
            "fps", "displayfps" -> Console.printToConsole("Fps: " + GameShell.FPS)
            "gc" -> {
                System.gc()
                val runtime = Runtime.getRuntime()
                val usedKb = (runtime.totalMemory() - runtime.freeMemory()) / 1024L
                Console.printToConsole("mem=" + usedKb + "k")
            }
            "cycle" -> Console.printToConsole("cycle=" + Client.cycles + " tick=" + Client.serverTick)
            "wm1", "wm2", "wm3" -> com.allabex.game.runetek5.client.window.WindowMode.requestWindowMode(text[2] - '0', -1, -1, false)
            "hdsettings" -> com.allabex.game.runetek5.client.features.HdOptionsScreen.openFromCommand()
            "pluginmanager" -> com.allabex.game.runetek5.client.features.PluginManagerScreen.openFromCommand()
            else -> return false
        }
        return true
    }
}
