package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.NodeCollection

/**
 * Sums any number of sub streams into one output. A sub stream that ends unlinks itself, which
 * takes it out of the mixer.
 */
class PcmStreamMixer : PcmStream() {
    @JvmField
    val subStreams = NodeCollection()

    private var cursor: Node<*>? = null

    @Synchronized
    fun addSubStream(stream: PcmStream) {
        // New streams go to the front, so they are visited first in the walk.
        subStreams.addFirst(stream)
    }

    @Synchronized
    fun removeSubStream(stream: PcmStream) {
        stream.unlink()
    }

    @Synchronized
    override fun getFirstStream(): PcmStream? {
        // The tail node is the list's sentinel: its next is the first stream, and reaching it
        // again ends the walk.
        cursor = subStreams.tail.next
        return getNextStream()
    }

    @Synchronized
    override fun getNextStream(): PcmStream? {
        val node = cursor
        // A null cursor or the sentinel means the walk is over; the cursor is cleared so
        // getNextStream keeps returning null until getFirstStream restarts it.
        if (node == null || node === subStreams.tail) {
            cursor = null
            return null
        }
        cursor = node.next
        return node as PcmStream
    }

    override fun getActiveVoiceCount(): Int {
        // The mixer reports no voices of its own.
        return 0
    }

    @Synchronized
    override fun fill(buffer: IntArray, offset: Int, length: Int) {
        var node = subStreams.tail.next
        while (node != null && node !== subStreams.tail) {
            // The next node is taken first, because a stream that ends unlinks itself.
            val next = node.next
            (node as PcmStream).process(buffer, offset, length)
            node = next
        }
    }

    @Synchronized
    override fun skip(length: Int) {
        var node = subStreams.tail.next
        while (node != null && node !== subStreams.tail) {
            // Taken before the skip for the same reason as in fill: an ended stream unlinks
            // itself.
            val next = node.next
            (node as PcmStream).skip(length)
            node = next
        }
    }
}
