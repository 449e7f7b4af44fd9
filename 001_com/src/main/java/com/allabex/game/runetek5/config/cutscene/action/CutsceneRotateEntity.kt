/*
 * Reads a cutscene entity index and a rotation as unsigned shorts, then on perform turns that
 * entry's entity to the rotation.
 */
package com.allabex.game.runetek5.config.cutscene.action

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.cutscene.CutsceneAction
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import kotlin.jvm.JvmField

public class CutsceneRotateEntity : CutsceneAction {
    @JvmField
    val cutsceneEntityPtr: Int

    @JvmField
    val rotation: Int

    public constructor(buffer: Packet) : super(buffer) {
        this.cutsceneEntityPtr = buffer.readUShort()
        this.rotation = buffer.readUShort()
    }

    override fun perform() {
        // The !! throws if CUTSCENE_ENTITIES has not been set yet.
        val entity = CutsceneTypeList.CUTSCENE_ENTITIES!![cutsceneEntityPtr]
        // The second argument to turn is always true here.
        entity.getEntity().turn(rotation, true)
    }
}
