/*
 * Text labels pinned to a tile for a limited number of client cycles. offer builds a message with
 * an absolute expiry cycle and hands it to Client.TILE_MESSAGES. drawTileMessages walks the
 * companion's tileMessages list and drops expired entries. It projects each live message from its
 * tile centre to the screen and draws its text centred there through MiniMenu.minimenuHeader.
 */
package com.allabex.game.runetek5.scene.tile

import org.openrs2.deob.annotation.OriginalMember
import org.openrs2.deob.annotation.OriginalArg
import com.allabex.game.runetek5.entity.EntityNodeList
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.OverlayManager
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
        @OriginalMember(owner = "client!sg", name = "fb", descriptor = "Lclient!tca;")
        @JvmField
        public val tileMessages: EntityNodeList<TileMessage> = EntityNodeList()

        @JvmStatic
        @OriginalMember(owner = "client!hi", name = "a", descriptor = "(IIIIIII)V")
        public fun drawTileMessages(
            @OriginalArg(1) width: Int,
            @OriginalArg(3) height: Int,
            @OriginalArg(4) x: Int,
            @OriginalArg(5) y: Int,
        ) {
            var tileMessage = tileMessages.getFirst() as TileMessage?
            while (tileMessage != null) {
                // A message is unlinked instead of drawn once ClientState.clientCycle reaches its
                // lastCycle.
                if (tileMessage.lastCycle <= ClientState.clientCycle) {
                    tileMessage.unlinkNode()
                } else {
                    // shl 9 scales tile coordinates by 512 and +256 moves the point to the middle
                    // of that span, so tile 3 maps to 1792; the height is doubled before
                    // projection.
                    val sceneZ = (tileMessage.absoluteY shl 9) + 256
                    val sceneX = (tileMessage.absoluteX shl 9) + 256
                    val sceneY = tileMessage.tileHeight * 2

                    // Half the width and half the height are passed as the screen centre. The
                    // result lands in projectedScreenPosition, which the next call reads, so the
                    // two calls must stay in this order.
                    OverlayManager.projectToScreen(
                        width shr 1,
                        sceneY,
                        height shr 1,
                        tileMessage.plane,
                        sceneZ,
                        sceneX,
                    )

                    // OR-ing with 0xff000000 sets the top 8 bits of the colour while keeping
                    // minimenuColor's lower bits; x and y shift the projected point.
                    MiniMenu.minimenuHeader!!.renderCentered(
                        x + OverlayManager.projectedScreenPosition[0],
                        0xff000000.toInt() or tileMessage.minimenuColor,
                        tileMessage.minimenuText,
                        0,
                        y + OverlayManager.projectedScreenPosition[1],
                    )
                }

                tileMessage = tileMessages.getNext() as TileMessage?
            }
        }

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
            // lastCycle is absolute: a duration of 50 offered at cycle 1000 expires at 1050.
            tileMessage.lastCycle = cycleDuration + Client.cycles
            tileMessage.tileHeight = tileHeight
            tileMessage.minimenuText = minimenuText
            tileMessage.minimenuColor = minimenuColor
            Client.TILE_MESSAGES.offer(tileMessage)
        }
    }
}
