/*
 * Runs one packet decode step and keeps its exceptions from escaping. An IOException goes to
 * connection-lost handling. Any other Exception is turned into a report and followed by a logout.
 * Both failure paths return true.
 */
package unnamed

import com.allabex.game.runetek5.ExplicitRuntimeException
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.ThirdLastPacket
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.PacketDecoder
import java.io.IOException
import org.openrs2.deob.annotation.OriginalMember

public object GuardedPacketDecode {
  /**
   * Runs one [PacketDecoder.decode] step. An I/O error is treated as a lost connection; any other
   * error is reported with the recent packet state and the client logs out.
   */
  @JvmStatic
  @OriginalMember(owner = "client!w", name = "a", descriptor = "(B)Z")
  public fun decodePacketFromStream(): Boolean {
    try {
      return PacketDecoder.decode()
    } catch (ioException: IOException) {
      ConnectionLostHandler.handleConnectionLost()
      return true
    } catch (exception: Exception) {
      // The report holds the last three opcodes (-1 where none), the packet size, the player
      // position and the first buffer bytes, e.g. "T2 - 12,-1,-1 - 3,3210,3200 - " before the
      // bytes.
      var message =
        "T2 - "
          .plus(BufferedConnectionContext.currentPacket?.opcode ?: -1)
          .plus(",")
          .plus(BufferedConnectionContext.secondLastPacket?.opcode ?: -1)
          .plus(",")
          .plus(ThirdLastPacket.thirdLastPacket?.opcode ?: -1)
          .plus(" - ")
          .plus(BufferedConnectionContext.currentPacketSize)
          .plus(",")
          .plus(playerPosition())
          .plus(" - ")

      var index = 0
      // At most 50 bytes and never more than currentPacketSize, each followed by a comma; a size
      // of 0 adds none.
      while (BufferedConnectionContext.currentPacketSize > index && index < 50) {
        message = message.plus(BufferedConnectionContext.receivedBuffer.buffer!![index]).plus(",")
        ++index
      }

      ExplicitRuntimeException.reportError(message, exception)
      // Logout runs only after the error has been reported.
      ClientLogout.logout(false)
      return true
    }
  }

  @JvmStatic
  public fun playerPosition(): String {
    // With no local player the position is reported as "-1,-1".
    val localPlayer = PlayerUpdate.MY_PLAYER ?: return "-1,-1"
    // The first movement entry is offset by the map region's base, which counts as 0 with no
    // region, e.g. movementBaseX[0] 10 and base x 3200 give "3210".
    return localPlayer.movementBaseX[0]
      .plus(Resource.mapRegion?.baseCoordinates?.x ?: 0)
      .toString()
      .plus(",")
      .plus(localPlayer.movementBaseY[0] + (Resource.mapRegion?.baseCoordinates?.y ?: 0))
  }
}
