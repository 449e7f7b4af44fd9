package com.allabex.game.runetek5.js5.request

import com.allabex.game.runetek5.cache.node.lru.CacheableNode

/**
 * Message stays waiting until serviced; isCompleted and getPayload reflect the finished state.
 */
abstract class Js5WorkerRequestMessage : CacheableNode() {

    /**
     * Priority of request
     */
    @JvmField
    var highPriority: Boolean = false
    /**
     * If the message has been completed yet/active
     */
    @JvmField
    var isCompleted: Boolean = false
    /**
     * If the message is waiting to be serviced
     */
    @Volatile
    @JvmField
    var waiting = true

    /**
     * @return loaded file payload if it exists
     */
    abstract fun getPayload(): ByteArray?

    /**
     * @return completion of the request
     */
    abstract val completion: Int

    /** [completion], under the name some callers use. */
    fun completePercentage(): Int = completion

    /** [getPayload], under the name some callers use. */
    fun getData(): ByteArray? = getPayload()

}
