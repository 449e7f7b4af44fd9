package com.allabex.game.runetek5.client.input.keyboard

import java.awt.Component
import java.awt.event.FocusEvent
import java.awt.event.FocusListener
import java.awt.event.KeyEvent
import java.awt.event.KeyListener
import kotlin.jvm.JvmStatic

/**
 * The keyboard of the game canvas: it records the canvas's key events (on the AWT thread) and
 * hands them to the game a pulse at a time ([prepareAwaitingKeys], then [popHead]); [held] tells
 * which keys are down, by the client's key codes.
 */
class CanvasKeyRecorder private constructor(private var component: Component?) : KeyRecorder(), KeyListener, FocusListener {

    /**
     * Indexed by the client's key codes, 0 to 127.
     */
    private val keysHeld = BooleanArray(KEY_CODE_COUNT)

    /** Keys recorded since the last pulse (AWT thread side). */
    private val recorded = ArrayDeque<KeyRecordEntry>()

    /** Keys of this pulse (game thread side). */
    private val awaiting = ArrayDeque<KeyRecordEntry>()

    init {
        addKeyListeners()
    }

    override fun addKeyListeners() {
        val target = component ?: return
        target.addKeyListener(this)
        target.addFocusListener(this)
        // Focus traversal is turned off so that Tab reaches keyPressed instead of moving the
        // focus.
        target.focusTraversalKeysEnabled = false
    }

    /**
     * The AWT thread adds to recorded under the same lock. Keys that arrive after this swap wait
     * for the next pulse.
     */
    @Synchronized
    override fun prepareAwaitingKeys() {
        awaiting.clear()
        awaiting.addAll(recorded)
        recorded.clear()
    }

    /**
     * Not synchronized, because only the game thread uses awaiting between swaps.
     */
    override fun popHead(): KeyRecord? = awaiting.removeFirstOrNull()

    @Synchronized
    override fun held(key: Int): Boolean = key in keysHeld.indices && keysHeld[key]

    @Synchronized
    override fun remove() {
        component?.let {
            it.removeKeyListener(this)
            it.removeFocusListener(this)
        }
        component = null
        keysHeld.fill(false)
        recorded.clear()
        awaiting.clear()
    }

    /**
     * Called only from the synchronized handlers, so recorded is always changed under the lock.
     */
    private fun record(type: Int, code: Int, character: Char, event: KeyEvent) {
        val entry = KeyRecordEntry()
        entry.type = type
        entry.keyCode = code
        entry.keyCharacter = character
        entry.flags = event.modifiersEx
        entry.timeSubmitted = System.currentTimeMillis()
        recorded.addLast(entry)
    }

    @Synchronized
    override fun keyPressed(event: KeyEvent) {
        // A key with no client code (-1) is never marked held but is still recorded, with code -1.
        val code = toClientKeyCode(event.keyCode)
        if (code >= 0) {
            keysHeld[code] = true
        }
        // A press with no character records character 0.
        record(TYPE_PRESSED, code, event.keyChar.takeIf { it != KeyEvent.CHAR_UNDEFINED } ?: 0.toChar(), event)
        // Tab and the arrow keys would otherwise move the focus or scroll the page around the applet.
        if (code == 80 || code in 96..99) {
            event.consume()
        }
    }

    @Synchronized
    override fun keyReleased(event: KeyEvent) {
        val code = toClientKeyCode(event.keyCode)
        if (code >= 0) {
            keysHeld[code] = false
        }
        record(TYPE_RELEASED, code, 0.toChar(), event)
    }

    @Synchronized
    override fun keyTyped(event: KeyEvent) {
        val character = event.keyChar
        if (character != KeyEvent.CHAR_UNDEFINED) {
            // Typed events carry a character only, so their key code is -1.
            record(TYPE_TYPED, -1, character, event)
        }
    }

    override fun focusGained(event: FocusEvent) {}

    /** Keys released while the canvas had no focus never arrive, so every key counts as up. */
    @Synchronized
    override fun focusLost(event: FocusEvent) {
        keysHeld.fill(false)
    }

    companion object {
        const val TYPE_PRESSED: Int = 0
        const val TYPE_RELEASED: Int = 1
        const val TYPE_TYPED: Int = 3

        private const val KEY_CODE_COUNT: Int = 128

        /** The client's key code for each Java virtual key code (-1: none). */
        private val KEY_CODES: IntArray = IntArray(256) { -1 }.also { codes ->
            codes[KeyEvent.VK_BACK_SPACE] = 85
            codes[KeyEvent.VK_TAB] = 80
            codes[KeyEvent.VK_ENTER] = 84
            codes[KeyEvent.VK_SHIFT] = 81
            codes[KeyEvent.VK_CONTROL] = 82
            codes[KeyEvent.VK_ALT] = 86
            codes[KeyEvent.VK_ESCAPE] = 13
            codes[KeyEvent.VK_SPACE] = 83
            codes[KeyEvent.VK_PAGE_UP] = 104
            codes[KeyEvent.VK_PAGE_DOWN] = 105
            codes[KeyEvent.VK_END] = 103
            codes[KeyEvent.VK_HOME] = 102
            codes[KeyEvent.VK_LEFT] = 96
            codes[KeyEvent.VK_UP] = 98
            codes[KeyEvent.VK_RIGHT] = 97
            codes[KeyEvent.VK_DOWN] = 99
            codes[KeyEvent.VK_INSERT] = 100
            codes[KeyEvent.VK_DELETE] = 101
            codes[KeyEvent.VK_COMMA] = 71
            codes[KeyEvent.VK_MINUS] = 26
            codes[KeyEvent.VK_PERIOD] = 72
            codes[KeyEvent.VK_SLASH] = 73
            codes[KeyEvent.VK_SEMICOLON] = 57
            codes[KeyEvent.VK_EQUALS] = 27
            codes[KeyEvent.VK_OPEN_BRACKET] = 42
            codes[KeyEvent.VK_BACK_SLASH] = 74
            codes[KeyEvent.VK_CLOSE_BRACKET] = 43
            codes[KeyEvent.VK_BACK_QUOTE] = 28
            codes[KeyEvent.VK_QUOTE] = 58
            // the digits 1 to 9 are 16 to 24, and 0 is 25
            for (digit in 1..9) {
                // VK_1 to VK_9 follow VK_0, so digit d maps to 15 + d. For example, 1 is 16 and 9
                // is 24.
                codes[KeyEvent.VK_0 + digit] = 15 + digit
            }
            codes[KeyEvent.VK_0] = 25
            // the letters by keyboard row: q w e r t y u i o p, a s d f g h j k l, z x c v b n m
            "QWERTYUIOP".forEachIndexed { i, c -> codes[c.code] = 32 + i }
            "ASDFGHJKL".forEachIndexed { i, c -> codes[c.code] = 48 + i }
            "ZXCVBNM".forEachIndexed { i, c -> codes[c.code] = 64 + i }
            // VK_F1 to VK_F12 are consecutive, so F1 is 1 and F12 is 12. Letters use their
            // uppercase character codes, which are their VK codes.
            for (f in 0 until 12) {
                codes[KeyEvent.VK_F1 + f] = 1 + f
            }
        }

        /** The client's key code of Java virtual key [keyCode], or -1. */
        @JvmStatic
        fun toClientKeyCode(keyCode: Int): Int = if (keyCode in KEY_CODES.indices) KEY_CODES[keyCode] else -1

        /** A recorder listening to [component]'s keys. */
        @JvmStatic
        fun create(component: Component?): CanvasKeyRecorder = CanvasKeyRecorder(component)
    }
}
