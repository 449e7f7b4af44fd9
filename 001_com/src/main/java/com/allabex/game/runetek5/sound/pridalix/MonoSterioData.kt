package com.allabex.game.runetek5.sound.pridalix

import com.allabex.game.runetek5.cache.node.Node

/**
 * One block of decoded 16-bit PCM, one array per channel, with the stream time (seconds) at
 * which the block ends.
 */
class MonoSterioData(
    @JvmField val samples: Array<ShortArray>,
    @JvmField var timestamp: Double,
) : Node<Any>() {

    /** The same key VorbisPcmStream.allocateSampleData looks blocks up by. */
    fun getCacheKey(): Long {
        // Example: two channels of 1024 samples give 1024 or 2 = 1026.
        return samples[0].size.toLong() or samples.size.toLong()
    }
}
