/*
 * Abstract node for audio events tied to a PcmStreamMixer, holding a scheduledTime and callbacks
 * for processing, delay lookup, adding, removing and cancelling.
 */
package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.cache.node.Node

abstract class ScheduledAudioEvent : Node<Any>() {
    @JvmField
    var scheduledTime = 0

    init {
        throw Error()
    }

    abstract fun processEvent(mixer: PcmStreamMixer): Int

    abstract fun onRemove()

    abstract fun onAdd()

    abstract fun onCancel()

    abstract fun getDelay(mixer: PcmStreamMixer): Int
}
