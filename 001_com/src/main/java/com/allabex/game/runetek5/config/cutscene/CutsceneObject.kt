/*
 * Holds one cutscene object: a loc id and shape read from the packet, plus the position and
 * rotation where it was last placed. It can report whether its loc type and animations are loaded,
 * and can place or remove it through LocAction. replace must run before destroy, or destroy
 * targets plane 0 at 0,0.
 */
package com.allabex.game.runetek5.config.cutscene

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.config.Identifiable
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.`object`.ObjectShapes
import com.allabex.game.runetek5.scene.LocAction
import kotlin.jvm.JvmField

class CutsceneObject(buffer: Packet) {
    @JvmField
    val locId: Int = buffer.readBigSmart()
    @JvmField
    val locShape: ObjectShapes = Identifiable.identify(ObjectShapes.values(), buffer.readUByte()) as ObjectShapes
    @JvmField
    var plane: Int = 0
    @JvmField
    var x: Int = 0
    @JvmField
    var y: Int = 0
    @JvmField
    var rotation: Int = 0

    fun isFullyCached(): Boolean {
        // A negative id has nothing to load, so it counts as cached.
        if (locId < 0) {
            return true
        }

        val locType = TypeLists.LOC!!.list(locId)

        var cached = locType.isTypeCached(locShape.shape)
        // Non-short-circuit and: every sequence's ready() still runs after one fails.
        locType.animations?.forEach { id->
            cached = cached and TypeLists.SEQ!!.list(id).ready()
        }

        return cached
    }

    fun destroy() {
        LocAction.destroyObject(plane, x, y, locShape.group, -1, locShape.shape, rotation)
    }

    fun replace(plane: Int, x: Int, y: Int, rotation: Int) {
        // Uses the new coordinates, then stores them so a later destroy hits the same tile with
        // rotation.
        LocAction.destroyObject(plane, x, y, locShape.group, locId, locShape.shape, rotation)
        this.plane = plane
        this.x = x
        this.y = y
        this.rotation = rotation
    }
}
