/*
 * A finished JS5 request that carries a type, a Decompressor and a byte payload. It reports 0
 * percent while the inherited waiting flag is set and 100 once it clears, and its bytes can be
 * read only after that.
 */
package com.allabex.game.runetek5.js5.request

import com.allabex.game.runetek5.cache.Decompressor

import kotlin.jvm.JvmField

import org.openrs2.deob.annotation.OriginalClass
import org.openrs2.deob.annotation.OriginalMember

@OriginalClass("client!qh")
public class Js5ResourceRequest : Js5WorkerRequestMessage() {

    @OriginalMember(owner = "client!qh", name = "A", descriptor = "I")
    @JvmField
    public var type: Int = 0

    @OriginalMember(owner = "client!qh", name = "D", descriptor = "Lclient!nw;")
    @JvmField
    public var fileSystem: Decompressor? = null

    @OriginalMember(owner = "client!qh", name = "I", descriptor = "[B")
    @JvmField
    public var data: ByteArray? = null

    @OriginalMember(owner = "client!qh", name = "e", descriptor = "(I)I")
    override val completion: Int
        get() = if (waiting) 0 else 100

    @OriginalMember(owner = "client!qh", name = "f", descriptor = "(I)[B")
    override fun getPayload(): ByteArray? {
        // Reading before waiting clears throws, so callers must check completion or waiting first.
        if (waiting) {
            throw RuntimeException()
        }
        return data
    }
}
