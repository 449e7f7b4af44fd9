/*
 * Reads a variable id and an int value. On perform it stores the value in
 * CutsceneTypeList.CONFIG_CUTSCENES under a key that keeps varbits apart from varps, updating an
 * existing IntNode in place or inserting a new one.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.IntNode
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import kotlin.jvm.JvmField

public class CutsceneSetVariable : CutsceneAction {
    @JvmField
    val key: Long

    @JvmField
    val value: Int

    public constructor(buffer: Packet, isVarbit: Boolean) : super(buffer) {
        val mask = buffer.readUShort()
        // varbits are keyed apart from varps by bit 32
        key = if (isVarbit) 0x1_0000_0000L or mask.toLong() else mask.toLong()
        value = buffer.readInt()
    }

    override fun perform() {
        // For example, varbit id 5 uses key 0x100000005 and varp id 5 uses key 5, so the two never
        // share a node.
        val intnode = CutsceneTypeList.CONFIG_CUTSCENES.get(key)
        if (intnode != null) {
            intnode.value = value
        } else {
            CutsceneTypeList.CONFIG_CUTSCENES.put(IntNode(value), key)
        }
    }
}
