package com.allabex.game.runetek5.config.inputsubscriber

import com.allabex.game.runetek5.client.input.keyboard.KeyRecord
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.mouse.MouseRecord

/**
 * A key that counts while it is held down, not only when it is pressed.
 */
class KeyHoldInputSubscriber : InputSubscriber() {
    override fun valid(mouseRecord: MouseRecord?, keyRecords: Array<KeyRecord?>, count: Int, recorder: KeyRecorder?): Boolean {
        // Key records and the mouse are ignored: only the recorder's held state counts, so this
        // matches on every check while the key is down.
        if (source != SOURCE_KEY || recorder == null || !recorder.held(keyCode)) {
            return false
        }
        return modifiersHeld(recorder)
    }
}
