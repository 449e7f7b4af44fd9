/*
 * Uses the active interface selection on a player. The player is found by name among the indices
 * in OUT_PLAYER_INDICES. The first match allowed by useTargetMask gets an OPPLAYERT packet and a
 * route toward its tile. If no match is sent, a not-found message is shown. Either way, a
 * selection that is still active is then cancelled.
 */
package unnamed

import com.allabex.game.runetek5.movement.pathfinding.RouteFinder
import com.allabex.game.runetek5.movement.pathfinding.RouteStrategies
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuBuilder
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.statics.OutPlayerIndexCount
import com.allabex.game.runetek5.tools.LocalizedText
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object InterfaceOnPlayerAction {
  /**
   * Sends a player interaction with an active interface selection, or writes a game message when
   * no matching player is found.
   */
  @JvmStatic
  @OriginalMember(owner = "client!aj", name = "a", descriptor = "(Ljava/lang/String;B)V")
  public fun sendInterfaceOnPlayer(@OriginalArg(0) playerName: String?) {
    // Mask 24 combines bits 16 and 8, so the search runs if either bit is set.
    if (MiniMenu.interfaceSelectionActive && (MiniMenu.useTargetMask and 24) != 0) {
      var sent = false
      val playerCount = OutPlayerIndexCount.NUM_OUT_PLAYER_INDICES
      val playerIndices = PlayerUpdate.OUT_PLAYER_INDICES
      for (index in 0..<playerCount) {
        // Every listed index must map to a non-null player, or !! throws.
        val player = PlayerUpdate.players[playerIndices[index]]!!
        // Names match case-insensitively; players without a display name are skipped.
        if (player.displayName == null || !player.displayName.equals(playerName, true)) continue

        // The local player is accepted with bit 16. Any matching player, the local one included,
        // is accepted with bit 8. For example, a mask of 16 alone skips every other player.
        if (player !== PlayerUpdate.MY_PLAYER || (MiniMenu.useTargetMask and 16) == 0) {
          if ((MiniMenu.useTargetMask and 8) == 0) continue
        }

        val packet = TcpPacket.createPacket(ClientProt.OPPLAYERT, TcpPacket.isaac)
        val buffer = packet.buffer!!
        buffer.writeShortAddLittle(MiniMenu.slotId)
        // The player's own index is written, not the loop position.
        buffer.writeShortLittle(playerIndices[index])
        buffer.writeShortLittle(MiniMenu.selectedItemId)
        buffer.writeIntInverseMiddle(MiniMenuBuilder.USE_OPTIONS_FLAGS)
        buffer.writeByteInverse(0)
        BufferedConnectionContext.queuePacket(packet)
        sent = true
        // The route targets the player's first movement tile, using a strategy sized by the
        // player's size. It is computed only after the packet is queued.
        RouteFinder.calculateRoute(
          player.movementBaseX[0],
          player.movementBaseY[0],
          true,
          RouteStrategies.forPlayer(player.movementBaseX[0], player.movementBaseY[0], player.size, player.size),
        )
        // Only the first accepted match is used; later players with the same name are ignored.
        break
      }

      if (!sent) {
        // The searched name is appended to the localized not-found text.
        ChatBox.writeGameMessage(
          LocalizedText.playerNotFoundMessage!!.get(ClientState.language).plus(playerName)
        )
      }

      // This runs whether or not a packet was sent, but only while the selection is still active.
      if (MiniMenu.interfaceSelectionActive) {
        SelectionCancelAndGraphicsReset.cancelInterfaceSelection()
      }
    }
  }
}
