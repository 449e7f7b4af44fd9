/*
 * Maps the space key to dodging: keyAction sorts client key records into pass, consume or dodge,
 * and isAwtPress spots the same key on raw AWT events.
 */
package com.allabex.game.runetek5.movement

import java.awt.event.KeyEvent

object DodgeBinding {

    enum class Action { PASS, CONSUME, DODGE }

    const val CLIENT_KEY = 83
    const val AWT_KEY = KeyEvent.VK_SPACE
    const val LABEL = "Space"

    /** The key record types of the client's keyboard (CanvasKeyRecorder): pressed and typed. */
    private const val RECORD_PRESSED = 0
    private const val RECORD_TYPED = 3

    fun keyAction(type: Int, code: Int, character: Char, freeCombat: Boolean): Action = when {
        // Outside free combat the press is still swallowed, just without a dodge.
        type == RECORD_PRESSED && code == CLIENT_KEY -> if (freeCombat) Action.DODGE else Action.CONSUME
        // The typed space record is consumed in every mode, so the key's character is swallowed
        // along with its press.
        type == RECORD_TYPED && character == ' ' -> Action.CONSUME
        else -> Action.PASS
    }

    fun isAwtPress(eventId: Int, keyCode: Int): Boolean {
        return eventId == KeyEvent.KEY_PRESSED && keyCode == KeyEvent.VK_SPACE
    }
}
