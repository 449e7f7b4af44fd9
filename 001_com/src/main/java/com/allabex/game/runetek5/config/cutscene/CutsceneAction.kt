/*
 * Base for cutscene actions; its initializer reads the unsigned-short cycle length before any
 * subclass field, and stopping does nothing by default.
 */
package com.allabex.game.runetek5.config.cutscene

import com.allabex.game.runetek5.buffer.Packet

public abstract class CutsceneAction protected constructor(buffer: Packet) {

    @JvmField
    public val lengthInCycles: Int = buffer.readUShort()

    public abstract fun perform()

    public open fun stopAction() {

    }

    public open fun isFullyCached(): Boolean {
        return true
    }

}
