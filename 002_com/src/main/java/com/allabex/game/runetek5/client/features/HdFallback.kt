package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.ChatLineWriter
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.input.console.Console
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.preference.GamePreferences
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic
import lang.printlnErr

/**
 * Remembers that HD could not start, and tells the player once the game screen
 * is reached.
 */
public object HdFallback {

    /** Why HD could not start. Null if it has not failed. */
    @JvmField
    public var reason: String? = null

    /** Whether the failure has already been reported in the game. */
    private var told: Boolean = true

    @JvmStatic
    public fun failed(ex: Throwable) {
        val why = ex.message ?: ex.toString()
        // Some exceptions carry an empty message, so the exception's own text is used then too.
        reason = why.ifEmpty { ex.toString() }
        told = false
        printlnErr("634HD could not start: $reason")
        Console.printToConsole("634HD could not start: $reason")
    }

    /**
     * Says it in the game once, when the game screen is reached, naming the
     * toolkit in use instead.
     */
    @JvmStatic
    public fun tick() {
        // told starts true, so nothing is shown until failed() has cleared it, and then only once.
        if (told || ClientState.mainLogicStep != MainLogicStep.STEP_GAME_SCREEN) {
            return
        }
        told = true

        // Both values are asserted non-null; by the game screen the preferences are expected to be
        // loaded.
        val uid = GamePreferences.uid!!
        val toolkit = uid.toolkit!!
        val now = when (toolkit.value) {
            // Toolkit value 0 is shown as Safe Mode and 1 as OpenGL; any other value is shown by
            // number.
            0-> "Safe Mode"
            1-> "OpenGL"
            else-> "toolkit ${toolkit.value}"
        }
        // Sent unfiltered so the player sees the failure text as written.
        ChatLineWriter.writeUnfilterableMessage("634HD could not start, so the game is using $now: $reason")
    }
}
