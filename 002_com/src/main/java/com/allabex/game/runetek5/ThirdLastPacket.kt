package com.allabex.game.runetek5

import com.allabex.game.runetek5.network.packet.ServerProt
import kotlin.jvm.JvmField

/** The server packet before the last two (kept for error reports). */
public object ThirdLastPacket {
    /**
     * Null until it is set; this object only holds the value.
     */
    @JvmField
    public var thirdLastPacket: ServerProt? = null
}
