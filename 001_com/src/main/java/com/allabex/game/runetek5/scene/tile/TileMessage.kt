package com.allabex.game.runetek5.scene.tile

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.entity.EntityNode

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public class TileMessage : EntityNode() {

    @JvmField
    public var absoluteY: Int = 0

    @JvmField
    public var tileHeight: Int = 0

    @JvmField
    public var minimenuColor: Int = 0

    @JvmField
    public var plane: Int = 0

    @JvmField
    public var lastCycle: Int = 0

    @JvmField
    public var absoluteX: Int = 0

    @JvmField
    public var minimenuText: String? = null

    public companion object {

        /**
         * Builds a new message and queues it. Nothing merges duplicates, so each call adds one
         * more entry.
         */
        @JvmStatic
        public fun offer(
            plane: Int,
            absoluteX: Int,
            absoluteY: Int,
            tileHeight: Int,
            cycleDuration: Int,
            minimenuColor: Int,
            minimenuText: String?,
        ) {
            val tileMessage = TileMessage()
            tileMessage.plane = plane
            tileMessage.absoluteX = absoluteX
            tileMessage.absoluteY = absoluteY
            // Stores the cycle at which the message ends, not its length. A duration of 50 at
            // cycle 1000 gives 1050, and 0 or less makes it already due.
            tileMessage.lastCycle = cycleDuration + Client.cycles
            tileMessage.tileHeight = tileHeight
            tileMessage.minimenuText = minimenuText
            tileMessage.minimenuColor = minimenuColor
            Client.TILE_MESSAGES.offer(tileMessage)
        }
    }
}
