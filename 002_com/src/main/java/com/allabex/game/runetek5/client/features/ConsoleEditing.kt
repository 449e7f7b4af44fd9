package com.allabex.game.runetek5.client.features

import com.allabex.game.runetek5.client.input.console.Console

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Console line editing: recalling past commands and word-wise movement and
 * deletion on [Console]'s command line.
 */
object ConsoleEditing {
    private const val UP = 98
    private const val DOWN = 99
    private const val LEFT = 96
    private const val RIGHT = 97
    private const val BACKSPACE = 85
    private const val DELETE = 101
    private const val CTRL = 0x80 // Ctrl modifier bit of the key records (InputEvent.CTRL_DOWN_MASK)
    private const val HISTORY_SIZE = 50

    private val history = arrayOfNulls<String>(HISTORY_SIZE)
    private var historyCount = 0

    @JvmField
    var awaitingCompletion = false

    /** Remember a sent command for up/down. Newest at [0], oldest at [HISTORY_SIZE]-1. */
    @JvmStatic
    fun record(command: String?) {
        if (command.isNullOrEmpty()) return
        // Shifts every entry one slot down. The oldest entry falls off once all 50 are used.
        for (i in HISTORY_SIZE - 1 downTo 1) history[i] = history[i - 1]
        history[0] = command
        // Caps the count at 50 so up-arrow recall stops at the oldest entry.
        if (historyCount < HISTORY_SIZE) historyCount++
    }

    /**
     * Handle ↑/↓ history recall and Ctrl+←/→/Backspace/Delete word movement.
     * Returns true when it consumed the key.
     */
    @JvmStatic
    fun handle(key: Int, modifiers: Int): Boolean {
        if (key == UP) {
            // historyIndex 0 is the empty line, and 1..historyCount map to history[0..]. Up and
            // down always consume the key, even at either end.
            if (Console.historyIndex < historyCount) {
                Console.historyIndex++
                recall()
            }
            return true
        }
        if (key == DOWN) {
            if (Console.historyIndex > 0) {
                Console.historyIndex--
                recall()
            }
            return true
        }

        // Without Ctrl, arrows and deletion keys fall through to default handling.
        if ((modifiers and CTRL) == 0) return false
        val text: String? = Console.commandString
        val cursor: Int = Console.commandLength
        if (key == LEFT) {
            Console.commandLength = previousWord(text, cursor)
            return true
        }
        if (key == RIGHT) {
            Console.commandLength = nextWord(text, cursor)
            return true
        }
        if (key == BACKSPACE) {
            val start = previousWord(text, cursor)
            // Removes from the start of the previous word up to the cursor, then moves the cursor
            // there.
            Console.commandString = text!!.substring(0, start) + text.substring(cursor)
            Console.commandLength = start
            return true
        }
        if (key == DELETE) {
            val end = nextWord(text, cursor)
            // Removes from the cursor through the next word and its trailing spaces. The cursor
            // stays put.
            Console.commandString = text!!.substring(0, cursor) + text.substring(end)
            return true
        }
        return false
    }

    // Start of the previous word: skip spaces, then the word's non-spaces.
    private fun previousWord(text: String?, cursor: Int): Int {
        var i = cursor
        // Skipping the spaces first lets one press jump over a gap and the whole word before it.
        while (i > 0 && text!![i - 1] == ' ') i--
        while (i > 0 && text!![i - 1] != ' ') i--
        return i
    }

    // End of the next word: the word's non-spaces, then the spaces after it.
    private fun nextWord(text: String?, cursor: Int): Int {
        var i = cursor
        while (i < text!!.length && text[i] != ' ') i++
        while (i < text.length && text[i] == ' ') i++
        return i
    }

    // Load history entry [index-1] into the field, or clear it at index 0.
    private fun recall() {
        // Index 0 clears the line, and otherwise entry index - 1 is loaded with the cursor at its
        // end.
        Console.commandString = if (Console.historyIndex <= 0) "" else history[Console.historyIndex - 1]
        Console.commandLength = Console.commandString!!.length
    }

}
