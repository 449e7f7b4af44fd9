/*
 * Turns a caller's position, text, colour, height and duration into a queued TileMessage. The only
 * shared state it touches is TileMessage.tileMessages and the current client cycle.
 */
package com.allabex.game.runetek5

import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.scene.tile.TileMessage

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

object TextCoordList {

    /**
     * Builds one tile message from the arguments and offers it to TileMessage.tileMessages.
     */
    @JvmStatic
    @OriginalMember(owner = "client!go", name = "a", descriptor = "(IIILjava/lang/String;IIII)V")
    fun offer(
        @OriginalArg(0)
        cycleDuration: Int,
        @OriginalArg(1)
        absoluteX: Int,
        @OriginalArg(2)
        minimenuColor: Int,
        @OriginalArg(3)
        minimenuText: String?,
        @OriginalArg(4)
        tileHeight: Int,
        @OriginalArg(6)
        absoluteY: Int,
        @OriginalArg(7)
        plane: Int
    ) {
        // A new message is created on every call, so offering the same text twice queues two
        // entries.
        val tileMessage = TileMessage()
        tileMessage.absoluteX = absoluteX
        tileMessage.plane = plane
        tileMessage.absoluteY = absoluteY
        // Stores an absolute expiry cycle; for example, duration 150 at clientCycle 1000 gives
        // lastCycle 1150.
        tileMessage.lastCycle = (cycleDuration + ClientState.clientCycle)
        tileMessage.minimenuText = minimenuText
        tileMessage.minimenuColor = minimenuColor
        tileMessage.tileHeight = tileHeight
        TileMessage.tileMessages.offer(tileMessage)
    }
}
