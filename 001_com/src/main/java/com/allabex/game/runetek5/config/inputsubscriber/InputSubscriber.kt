package com.allabex.game.runetek5.config.inputsubscriber

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.input.keyboard.KeyRecord
import com.allabex.game.runetek5.client.input.keyboard.KeyRecorder
import com.allabex.game.runetek5.client.input.mouse.MouseRecord

import kotlin.jvm.JvmField

/**
 * An input a control answers to: a mouse click of [clickType] or a press of key [keyCode], with
 * every key in [heldKeys] held down at the time.
 *
 * Read as: a source byte (0 nothing, 1 mouse, 2 key), the click type or key code (unsigned byte),
 * then the number of keys that must be held (unsigned byte) and their codes.
 */
open class InputSubscriber {
    @JvmField
    var source: Int = 0

    @JvmField
    var clickType: Int = -1

    @JvmField
    var keyCode: Int = -1

    @JvmField
    var heldKeys: IntArray = IntArray(0)

    open fun decode(packet: Packet) {
        source = packet.readUByte()
        // The code byte is read whatever the source, so the held-key count that follows stays in
        // place.
        val code = packet.readUByte()
        if (source == SOURCE_MOUSE) {
            clickType = code
        } else if (source == SOURCE_KEY) {
            keyCode = code
        }
        // A count byte, then one unsigned byte per key that must be held.
        heldKeys = IntArray(packet.readUByte()) { packet.readUByte() }
    }

    /**
     * Whether the input happened: the mouse record is the click, or one of the first [count] key
     * records is the key; and the held keys are down.
     */
    open fun valid(mouseRecord: MouseRecord?, keyRecords: Array<KeyRecord?>, count: Int, recorder: KeyRecorder?): Boolean {
        val happened = when (source) {
            SOURCE_MOUSE -> mouseRecord != null && mouseRecord.getClickType() == clickType
            // Bounded by both count and the array length, so a count larger than the array reads
            // no further.
            SOURCE_KEY -> (0 until minOf(count, keyRecords.size)).any { keyRecords[it]?.getCode() == keyCode }
            else -> false
        }
        return happened && modifiersHeld(recorder)
    }

    protected fun modifiersHeld(recorder: KeyRecorder?): Boolean {
        for (key in heldKeys) {
            // With no held keys this passes even when recorder is null. With any held key, a null
            // recorder fails.
            if (recorder == null || !recorder.held(key)) {
                return false
            }
        }
        return true
    }

    companion object {
        const val SOURCE_MOUSE: Int = 1
        const val SOURCE_KEY: Int = 2
    }
}
