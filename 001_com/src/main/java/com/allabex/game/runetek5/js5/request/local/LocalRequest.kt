/*
 * Holds one disk-cache job: its kind, target Decompressor and bytes, with progress all-or-nothing
 * on the waiting flag.
 */
package com.allabex.game.runetek5.js5.request.local

import com.allabex.game.runetek5.cache.Decompressor
import com.allabex.game.runetek5.js5.request.Js5WorkerRequestMessage
import kotlin.jvm.JvmField

/**
 * A request that is used to read/store js5 files locally.
 */
class LocalRequest : Js5WorkerRequestMessage() {

    @JvmField
    var cacheFile: Decompressor? = null

    /**
     * Kind set by LocalRequester: 1 is a direct read, 2 a queued store, 3 a queued read.
     */
    @JvmField
    var type: Int = 0

    @JvmField
    var payload: ByteArray? = null

    override val completion: Int
        get() {
            return if (waiting) 0 else 100
        }

    override fun getPayload(): ByteArray? {
        // The payload can't be read until the worker or creator has cleared waiting.
        if (waiting) {
            throw RuntimeException()
        }
        return payload
    }

}
