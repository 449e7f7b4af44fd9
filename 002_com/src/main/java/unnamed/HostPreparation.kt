/*
 * If the sign link is signed and the world connection has a world id other than -1, this passes
 * that connection's host and world id to setGameHost.
 */
package unnamed

import com.allabex.game.runetek5.WorldConnectionInfo
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.network.WorldConnection
import org.openrs2.deob.annotation.OriginalMember

public object HostPreparation {
  @JvmStatic
  @OriginalMember(owner = "client!jo", name = "e", descriptor = "(I)V")
  public fun prepareHost() {
    // signLink, and connectionInfo when signed, must be non-null, or !! throws.
    val signLink = GameShell.signLink!!
    if (signLink.signed) {
      val connectionInfo: WorldConnectionInfo = WorldConnection.connectionInfo!!
      if (connectionInfo.worldId != -1) {
        val host = connectionInfo.host
        GameHostSelection.setGameHost(host, connectionInfo.worldId)
      }
    }
  }
}
