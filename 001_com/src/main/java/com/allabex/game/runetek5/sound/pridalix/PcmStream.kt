package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.cache.node.Node
import com.allabex.game.runetek5.cache.node.impl.AudioNode

/**
 * Base for sources mixed into an output buffer; each one either renders its samples or only
 * advances past them.
 */
abstract class PcmStream : Node<PcmStream>() {
    @JvmField
    var nextStream: PcmStream? = null

    @JvmField
    var streamPriority = 0

    @JvmField
    var buffer: AudioNode? = null

    @Volatile
    @JvmField
    var fill = true

    open val priority: Int
        get() = 255

    abstract fun getFirstStream(): PcmStream?

    abstract fun getActiveVoiceCount(): Int

    abstract fun fill(buffer: IntArray, offset: Int, length: Int)

    abstract fun skip(length: Int)

    /**
     * Processes the PCM stream by either filling the provided buffer or skipping samples.
     * 
     * @param buffer The output buffer to fill
     * @param offset Starting offset in the buffer
     * @param length Number of samples to process
     */
    fun process(buffer: IntArray, offset: Int, length: Int) {
        // When fill is false the stream still advances by length samples, so its position keeps
        // pace with the output.
        if (fill) {
            fill(buffer, offset, length)
        } else {
            skip(length)
        }
    }

    abstract fun getNextStream(): PcmStream?
}
