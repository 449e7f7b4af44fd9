/*
 * Represents one cutscene actor, decoded as either an NPC with a type id or a player (id -1). Its
 * scene entity is created lazily on the first four-argument move, and later moves reposition that
 * same entity. reset drops the entity, so the next move builds a new one. The shared drawPriority
 * counter gives each newly created entity a higher world priority than any created before it.
 */
package com.allabex.game.runetek5.config.cutscene

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.npc.NpcEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerEntity

public class CutsceneEntity(buffer: Packet, public val index: Int) {

    @JvmField
    public var initialized: Boolean = false
    @JvmField
    public val id: Int
    @JvmField
    public var player: PlayerEntity? = null
    @JvmField
    public var npc: NpcEntity? = null
    @JvmField
    public var animations: IntArray? = null

    init {
        val type = buffer.readUByte()
        // Type 0 carries an NPC type id; any other type yields -1, which every method here treats
        // as a player.
        id = if (type == 0) {
            buffer.readBigSmart()
        } else {
            -1
        }
        // Read only to advance the buffer past the string; its value is discarded.
        buffer.readString()
    }

    public fun move(x: Int, y: Int, plane: Int, direction: Int) {
        if (!initialized) {
            initialized = true
            if (id >= 0) {
                npc = NpcEntity(Resource.mapRegion!!.getScene())
                npc!!.playerIndex = index
                npc!!.lastUpdate = Client.cycles
                npc!!.setNpcType(TypeLists.NPC!!.list(id))
                npc!!.sizeInSquares = npc!!.definitions!!.size
                npc!!.turnDirection = npc!!.definitions!!.turnDirection shl 3
                npc!!.worldPriority = drawPriority++
            } else {
                player = PlayerEntity(Resource.mapRegion!!.getScene())
                // Appearance is decoded from the shared CutsceneTypeList.CUTSCENE_BUFFER, which
                // must be set before a player entity's first move.
                player!!.decodeAppearance(CutsceneTypeList.CUTSCENE_BUFFER!!)
                player!!.playerIndex = index
                player!!.lastUpdate = Client.cycles
                player!!.worldPriority = drawPriority++
            }
        }
        if (id >= 0) {
            npc!!.move(plane, x, y, true, npc!!.getSize())
            npc!!.turn(direction, true)
        } else {
            player!!.plane = plane.toByte()
            player!!.collisionPlane = plane.toByte()
            player!!.move(x, y)
            player!!.turn(direction, true)
        }
    }

    public fun reset() {
        npc = null
        player = null
        initialized = false
    }

    /**
     * Call this only after the four-argument move; before that, both npc and player are null and
     * the player branch throws. Plane comes first here, unlike in the other overload.
     */
    public fun move(collisionPlane: Int, baseX: Int, baseY: Int) {
        if (npc != null) {
            npc!!.move(collisionPlane, baseX, baseY, true, npc!!.getSize())
        } else {
            player!!.plane = collisionPlane.toByte()
            player!!.collisionPlane = collisionPlane.toByte()
            player!!.move(baseX, baseY)
        }
    }

    /**
     * Players always count as cached. The non-short-circuit and looks up every sequence even after
     * one is not ready, and animations is fetched once and then reused.
     */
    public fun isFullyCached(): Boolean {
        if (id < 0) {
            return true
        }
        val npcType = TypeLists.NPC!!.list(id)
        var cached = npcType.isBodyCached()
        if (animations == null) {
            animations = TypeLists.BAS!!.list(npcType.npcBasId).getAnimations()
        }
        for (element in animations!!) {
            cached = cached and TypeLists.SEQ!!.list(element).ready()
        }
        return cached
    }

    public fun getEntity(): PathingEntity {
        return npc ?: player!!
    }

    public companion object {
        @JvmField
        public var drawPriority: Int = 1
    }
}
