/*
 * Keeps an in-game text console made of a fixed 500-line output buffer (newest line at index 0),
 * one editable command line with a caret, and a scroll position, all held in shared static fields.
 * printToConsole pushes timestamped lines into the buffer and, optionally, into a file stream.
 * takeKey turns key records into edits, history steps and submissions, and renderConsole draws the
 * panel each frame from that same state. The buffer and line heights are built lazily by
 * initialize on the first open or print; renderConsole divides by outputLineHeight, so it relies
 * on that having run. Commands echoed into the output with a "--> " prefix double as the history
 * that adjustCommandString walks.
 */
package com.allabex.game.runetek5.client.input.console

import com.allabex.game.runetek5.InterfaceRectangles
import com.allabex.game.runetek5.MainLogicManager
import com.allabex.game.runetek5.OrthoMode
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.features.ClientFeatures
import com.allabex.game.runetek5.client.features.ConsoleEditing
import com.allabex.game.runetek5.client.input.keyboard.KeyRecord
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.core.util.TimeUtils
import com.allabex.game.runetek5.graphics.Toolkit
import com.allabex.game.runetek5.graphics.font.FontManager
import com.allabex.game.runetek5.graphics.font.FontMetrics
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceComponentRenderer
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.Utils
import com.obnoria.bot.Bot
import com.obnoria.bot.BotConsoleGate
import unnamed.ConsoleCommandSubmit

import java.awt.datatransfer.Clipboard
import java.io.FileOutputStream
import java.io.IOException
import java.util.Date

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object Console {

    /**
     * Line counts and scroll steps derive from this height. For example, with an outputLineHeight
     * of 14, 350 / 14 = 25 lines fit.
     */
    private const val CONSOLE_HEIGHT = 350

    /** The client's key code of the key that opens and closes the console (`). */
    private const val OPEN_KEY = 28

    @OriginalMember(owner = "client!uia", name = "J", descriptor = "Ljava/awt/datatransfer/Clipboard;")
    @JvmField
    public var clipboard: Clipboard? = null

    /**
     * Command text being edited; renderConsole, takeKey and adjustCommandString all dereference it
     * as non-null.
     */
    @OriginalMember(owner = "client!fga", name = "a", descriptor = "Ljava/lang/String;")
    @JvmField
    public var commandString: String? = ""

    @OriginalMember(owner = "client!dq", name = "p", descriptor = "J")
    @JvmField
    public var pauseEndsAt: Long = 0L

    @OriginalMember(owner = "client!gb", name = "t", descriptor = "[Ljava/lang/String;")
    @JvmField
    public var scriptArguments: Array<String>? = null

    /**
     * Position among the echoed commands, counted from the newest starting at 1; 0 stands for a
     * fresh empty line.
     */
    @OriginalMember(owner = "client!ufa", name = "f", descriptor = "I")
    @JvmField
    public var historyIndex: Int = 0

    /**
     * Reset to 0 by open and raised by 0x10 per rendered frame up to 0xC0, so the fade completes
     * in 12 frames; it becomes the top byte of the panel colour.
     */
    @OriginalMember(owner = "client!bn", name = "g", descriptor = "I")
    @JvmField
    public var backgroundAlpha: Int = 0

    /**
     * Set by initialize from the default font's top and bottom padding plus 2.
     */
    @OriginalMember(owner = "client!kc", name = "M", descriptor = "I")
    @JvmField
    public var inputLineHeight: Int = 0

    @OriginalMember(owner = "client!ej", name = "g", descriptor = "Z")
    @JvmField
    public var isOpen: Boolean = false

    /**
     * Zero until initialize runs, which renderConsole and the Page keys divide by.
     */
    @OriginalMember(owner = "client!baa", name = "k", descriptor = "I")
    @JvmField
    public var outputLineHeight: Int = 0

    /**
     * When set, every printed line is also written here as cp1252 bytes with a newline; shutdown
     * closes it.
     */
    @OriginalMember(owner = "client!dp", name = "g", descriptor = "Ljava/io/FileOutputStream;")
    @JvmField
    public var outputStream: FileOutputStream? = null

    /**
     * Caret position in commandString, kept between 0 and its length; typed characters go in
     * before it.
     */
    @OriginalMember(owner = "client!sea", name = "u", descriptor = "I")
    @JvmField
    public var commandLength: Int = 0

    @OriginalMember(owner = "client!ng", name = "a", descriptor = "I")
    @JvmField
    public var pausedAtCommandIndex: Int = -1

    @OriginalMember(owner = "client!an", name = "v", descriptor = "[Ljava/lang/String;")
    @JvmField
    public var displayedOutput: Array<String?>? = null

    /** How many lines of [displayedOutput] hold messages. */
    @JvmField
    public var consoleMessageCount: Int = 0

    /**
     * Number of newest lines scrolled out below the panel; 0 shows the latest output.
     */
    @OriginalMember(owner = "client!vha", name = "m", descriptor = "I")
    @JvmField
    public var scrollOffset: Int = 0

    @OriginalMember(owner = "client!cj", name = "a", descriptor = "(I)V")
    @JvmStatic
    public fun open() {
        // Requests before startup completes are ignored.
        if (!MainLogicManager.isPastStartup()) {
            return
        }

        // Building the buffer here also sets the line heights renderConsole needs.
        if (displayedOutput == null) {
            initialize()
        }

        backgroundAlpha = 0
        isOpen = true
    }

    @OriginalMember(owner = "client!qh", name = "b", descriptor = "(Z)Z")
    @JvmStatic
    public fun isOpen(): Boolean {
        return isOpen
    }

    @OriginalMember(owner = "client!bk", name = "d", descriptor = "(B)V")
    @JvmStatic
    public fun close() {
        isOpen = false
        InterfaceRectangles.invalidateAllRectangles()
    }

    @OriginalMember(owner = "client!go", name = "a", descriptor = "(Lclient!ha;B)V")
    @JvmStatic
    public fun renderConsole(@OriginalArg(0) toolkit: Toolkit?) {
        // In ortho mode the panel is shifted by the ortho draw offsets.
        var x = 0
        var y = 0

        if (OrthoMode.orthoEnabled) {
            x = OrthoMode.getOrthoOffsetX()
            y = OrthoMode.getOrthoDrawOffsetY()
        }

        // open() starts the background clear; it fades in over the first frames.
        if (backgroundAlpha < 0xC0) backgroundAlpha += 0x10
        toolkit!!.KA(x, y, GameShell.screenCanvasWidth + x, y + CONSOLE_HEIGHT)
        toolkit.aa(x, y, GameShell.screenCanvasWidth, CONSOLE_HEIGHT, (backgroundAlpha shl 24) or 0x332277, 1)
        OrthoMode.markOrthoTilesDirty(x, GameShell.screenCanvasWidth + x, y, y + CONSOLE_HEIGHT)

        val linesVisible = CONSOLE_HEIGHT / outputLineHeight
        var sideScrollBarY = 0

        if (consoleMessageCount > 0) {
            val space = CONSOLE_HEIGHT - 8 - outputLineHeight
            // The thumb is sized by the visible share of lines. With 25 visible, space 350-8-14 =
            // 328 and 100 messages, that gives 25*328/124 = 66 px.
            val scrollbarSize = (linesVisible * space) / (linesVisible + consoleMessageCount - 1)
            sideScrollBarY = 4

            if (consoleMessageCount > 1) {
                // Offset 0 puts the thumb at the bottom, at 4 + 99*(328-66)/99 = 266, while the
                // oldest offset of 99 puts it at 4.
                sideScrollBarY = 4 + (consoleMessageCount - scrollOffset - 1) * (space - scrollbarSize) / (consoleMessageCount - 1)
            }

            toolkit.aa(x + GameShell.screenCanvasWidth - 12 - 4, y + sideScrollBarY, 12, scrollbarSize, (backgroundAlpha shl 24) or 0x332277, 2)

            // Rows are drawn from scrollOffset upward; row line - scrollOffset sits that many line
            // heights above the input row.
            var line = scrollOffset
            while (line < linesVisible + scrollOffset && line < consoleMessageCount) {
                val msg = displayedOutput!![line]!!
                // Each output line is split into columns on '\b'
                val splitLine = Utils.split('\b', msg)
                // Columns share the width equally; for an 800 px canvas and two columns, each gets
                // (800-16-8)/2 = 388 px.
                val splitLineSize = (GameShell.screenCanvasWidth - 16 - 4 * 2) / splitLine.size

                for (splitID in splitLine.indices) {
                    val lineX = splitID * splitLineSize + 4 * 2
                    toolkit.KA(x + lineX, y, x + splitLineSize + lineX - 4 * 2, y + CONSOLE_HEIGHT)

                    // Echoed commands go through formatCommand too, so directlogin passwords stay
                    // masked in the history shown.
                    FontManager.debugOverlayFont!!.drawString(formatCommand(splitLine[splitID]), -1, y + CONSOLE_HEIGHT - (line - scrollOffset) * outputLineHeight - inputLineHeight - FontManager.messageboxFont!!.paddingBottom - 2, x + lineX, -0x1000000)
                }

                line++
            }
        }

        Renderers.FONT_RENDERER!!.renderRightAligned("Build: 634", y + CONSOLE_HEIGHT - 20, -1, x + GameShell.screenCanvasWidth - 4 * 6 - 1, -0x1000000)
        toolkit.KA(x, y, x + GameShell.screenCanvasWidth, y - -CONSOLE_HEIGHT)
        toolkit.horizontalLine(GameShell.screenCanvasWidth, y + CONSOLE_HEIGHT - inputLineHeight, -1, x)
        MiniMenu.minimenuHeader!!.drawString("--> " + formatCommand(commandString), -1, y + CONSOLE_HEIGHT - FontMetrics.defaultFontMetrics!!.paddingBottom - 1, x + 10, -0x1000000)

        // Without focus the caret is not drawn.
        if (!GameShell.appletHasFocus) {
            return
        }

        var cursorColour = -1

        // The caret blinks: it is 0xFFFFFF for cycles 16 to 29 of every 30 and -1 otherwise.
        if (ClientState.clientCycle % 30 > 15) {
            cursorColour = 0xFFFFFF
        }

        // formatCommand keeps the text length, so cutting the masked text at commandLength still
        // lands on the caret position.
        val commandWidth = FontMetrics.defaultFontMetrics!!.getWidthNoSprites("--> " + formatCommand(commandString).substring(0, commandLength)) + 10
        toolkit.verticalLine(x + commandWidth, cursorColour, 12, y + CONSOLE_HEIGHT - FontMetrics.defaultFontMetrics!!.paddingBottom - 11)
    }

    /**
     * Takes one key record of the pulse: the open key opens the console (for staff, in bot mode or
     * with the console feature on) and closes it; while it is open, presses and typed characters
     * edit and submit the command line. False leaves the key to the game.
     */
    @JvmStatic
    public fun takeKey(key: KeyRecord): Boolean {
        val code = key.getCode()
        // Type 0 is a press. The open key always closes an open console, but opens it only when
        // the feature flag or the gate allows.
        if (key.getType() == 0 && code == OPEN_KEY && (isOpen || ClientFeatures.CONSOLE || BotConsoleGate.allows(Bot.ENABLED, Client.PLAYER_RIGHTS))) {
            if (isOpen) close() else open()
            return true
        }
        // Only presses and typed characters are taken while open; everything else falls through to
        // the game.
        if (!isOpen || key.getType() != 0 && key.getType() != 3) return false
        val text = commandString!!
        val c = key.getCharacter()
        if (key.getType() == 3) {
            // Control characters come with their presses below; the open key's own character is dropped.
            if (c >= ' ' && c != '`' && c.code != 127) {
                // For example, "ab" with the caret at 1 plus a typed 'x' gives "axb" with the
                // caret at 2.
                commandString = text.substring(0, commandLength) + c + text.substring(commandLength)
                commandLength++
            }
            return true
        }
        // With the feature on, ConsoleEditing sees the press first, and a true result skips the
        // built-in keys.
        if (ClientFeatures.CONSOLE && ConsoleEditing.handle(code, key.getFlags())) return true
        when (code) {
            84 -> ConsoleCommandSubmit.executeCommand(false) // Enter
            80 -> ConsoleCommandSubmit.executeCommand(true) // Tab: the server completes the command
            85 -> if (commandLength > 0) { // Backspace
                // With "abc" and the caret at 2, this removes 'b', leaving "ac" with the caret at
                // 1.
                commandString = text.removeRange(commandLength - 1, commandLength)
                commandLength--
            }
            101 -> if (commandLength < text.length) commandString = text.removeRange(commandLength, commandLength + 1) // Delete
            96 -> if (commandLength > 0) commandLength-- // Left
            97 -> if (commandLength < text.length) commandLength++ // Right
            102 -> commandLength = 0 // Home
            103 -> commandLength = text.length // End
            // Up always steps further back, while Down stops at 0, which clears the line.
            98, 99 -> if (code == 98 || historyIndex > 0) { // Up and Down walk the commands echoed in the output
                historyIndex += if (code == 98) 1 else -1
                adjustCommandString()
                // After a history step the caret moves to the end of the recalled text.
                commandLength = commandString!!.length
            }
            // Pages back by one screen less a line, clamped to the oldest message. With 25 visible
            // lines, offset 0 becomes 24.
            104 -> scrollOffset = maxOf(0, minOf(scrollOffset + CONSOLE_HEIGHT / outputLineHeight - 1, consoleMessageCount - 1)) // Page Up
            105 -> scrollOffset = maxOf(0, scrollOffset - CONSOLE_HEIGHT / outputLineHeight + 1) // Page Down
        }
        return true
    }

    @OriginalMember(owner = "client!aa", name = "a", descriptor = "(I)V")
    @JvmStatic
    public fun adjustCommandString() {
        // Index 0 means a blank fresh line.
        if (historyIndex <= 0) {
            commandString = ""
            return
        }

        // Counts lines holding "--> " from the newest, so historyIndex 2 picks the second-newest
        // echo. With fewer echoes, commandString is left unchanged.
        var commandCount = 0

        var i = 0
        while (i < displayedOutput!!.size) {
            if (displayedOutput!![i]!!.indexOf("--> ") != -1) {
                commandCount++

                if (commandCount == historyIndex) {
                    // Skips the first '>' and the space after it, keeping only the command text.
                    commandString = displayedOutput!![i]!!.substring(displayedOutput!![i]!!.indexOf(">") + 2)
                    break
                }
            }

            i++
        }
    }

    @OriginalMember(owner = "client!tm", name = "a", descriptor = "(BLjava/lang/String;)Ljava/lang/String;")
    @JvmStatic
    public fun formatCommand(@OriginalArg(1) command: String?): String {
        var commandPart: String = command!!
        var promptPart: String? = null
        // The prompt and anything before it are kept unmasked, and only the text after it is
        // checked.
        val promptEnd = command.indexOf("--> ")

        if (promptEnd >= 0) {
            promptPart = commandPart.substring(0, promptEnd + 4)
            commandPart = commandPart.substring(promptEnd + 4)
        }

        // Mask the password of a directlogin command
        if (commandPart.startsWith("directlogin ")) {
            // The search starts just after "directlogin ", so the first space found ends the first
            // argument. "directlogin user pw12" becomes "directlogin user ****", keeping its
            // length.
            val passwordStart = commandPart.indexOf(" ", 12)

            if (passwordStart >= 0) {
                val end = commandPart.length
                commandPart = commandPart.substring(0, passwordStart) + " "

                for (i in passwordStart + 1 until end) {
                    commandPart += "*"
                }
            }
        }

        return if (promptPart == null) {
            commandPart
        } else {
            promptPart + commandPart
        }
    }

    @OriginalMember(owner = "client!qba", name = "f", descriptor = "(I)V")
    @JvmStatic
    public fun initialize() {
        // Every slot is filled with "" so rendering and history lookups never meet a null entry.
        displayedOutput = arrayOfNulls(500)
        inputLineHeight = FontMetrics.defaultFontMetrics!!.paddingBottom + FontMetrics.defaultFontMetrics!!.paddingTop + 2
        outputLineHeight = FontManager.messageboxFont!!.paddingTop + FontManager.messageboxFont!!.paddingBottom + 2

        for (i in 0 until displayedOutput!!.size) {
            displayedOutput!![i] = ""
        }

        // The intro message makes the count start at 1 on a fresh console.
        printToConsole(LocalizedText.DEVELOPER_CONSOLE_INTRO.get(ClientState.language))
    }

    @OriginalMember(owner = "client!wl", name = "a", descriptor = "(B)V")
    @JvmStatic
    public fun shutdown() {
        // Close errors are ignored, and the field is cleared either way.
        if (outputStream != null) {
            try {
                outputStream!!.close()
            } catch (ignored: IOException) {
            }
        }

        outputStream = null
    }

    @OriginalMember(owner = "client!km", name = "b", descriptor = "(Ljava/lang/String;I)V")
    @JvmStatic
    public fun printToConsole(@OriginalArg(0) message: String?) {
        if (displayedOutput == null) {
            initialize()
        }

        TimeUtils.ACTIVE_TIMEZONE_CALENDER.time = Date(Utils.currentTimeMillis())
        // Calendar fields 11, 12 and 13 are hour of day, minute and second.
        val hour = TimeUtils.ACTIVE_TIMEZONE_CALENDER.get(11)
        val minute = TimeUtils.ACTIVE_TIMEZONE_CALENDER.get(12)
        val second = TimeUtils.ACTIVE_TIMEZONE_CALENDER.get(13)
        // Each part is zero-padded to two digits; 9:05:03 becomes "09:05:03".
        val time = "${hour / 10}${hour % 10}:${minute / 10}${minute % 10}:${second / 10}${second % 10}"
        // Each newline-separated part becomes its own entry. They are pushed in order, so the last
        // part ends up at index 0.
        val lines = Utils.split('\n', message!!)

        for (lineID in lines.indices) {
            // Shifts the filled entries up one slot. Once the count has reached 499, the oldest
            // entry, at index 499, is overwritten.
            for (i in consoleMessageCount downTo 1) {
                displayedOutput!![i] = displayedOutput!![i - 1]
            }

            displayedOutput!![0] = "$time: ${lines[lineID]}"

            // Write errors are ignored, so logging never stops console output.
            if (outputStream != null) {
                try {
                    outputStream!!.write(Utils.toCp1252Bytes(displayedOutput!![0] + "\n"))
                } catch (ignored: IOException) {
                }
            }

            // The count caps at 499. While scrolled back, the offset grows with each new line, so
            // the view stays on the same text.
            if (consoleMessageCount < displayedOutput!!.size - 1) {
                consoleMessageCount++

                if (scrollOffset > 0) {
                    scrollOffset++
                }
            }
        }
    }

    /** Prints [message] to the console, as [printToConsole]. */
    @JvmStatic
    public fun writeLine(message: String?) {
        printToConsole(message)
    }

    /** Clears the console's output, then shows [message] (when not empty) as its only line. */
    @JvmStatic
    public fun setConsoleText(message: String?) {
        if (displayedOutput == null) {
            initialize()
        }
        // Resetting count and offset together keeps the scroll position within the emptied buffer.
        displayedOutput!!.fill("")
        consoleMessageCount = 0
        scrollOffset = 0
        if (!message.isNullOrEmpty()) {
            printToConsole(message)
        }
    }
}
