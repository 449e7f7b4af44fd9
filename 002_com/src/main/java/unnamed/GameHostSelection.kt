/*
 * Chooses the game server for a world. A signed sign-link stores a new connection request in
 * `TcpPacket.CURRENT_REQUEST` and copies the world's flags. Otherwise it builds a URL with the
 * language, affiliate and browser settings and asks the applet context to load it in the same
 * page. It returns true once the request is stored or the page load is issued, and false if
 * navigation throws.
 */
package unnamed

import com.allabex.game.runetek5.ModeWhere
import com.allabex.game.runetek5.WorldConnectionInfo
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.ServerEnvironment
import com.allabex.game.runetek5.network.WorldConnection
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.sign.SignLink
import com.allabex.game.runetek5.statics.BrowserJavaScript
import java.net.URL
import kotlin.jvm.JvmStatic
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object GameHostSelection {
    @JvmStatic
    @OriginalMember(owner = "client!jm", name = "a", descriptor = "(Ljava/lang/String;II)Z")
    public fun setGameHost(@OriginalArg(0) host: String?, @OriginalArg(1) worldId: Int): Boolean {
        val signLink: SignLink = GameShell.signLink!!
        if (signLink.signed) {
            TcpPacket.CURRENT_REQUEST = WorldConnectionInfo()
            TcpPacket.CURRENT_REQUEST!!.worldId = worldId
            TcpPacket.CURRENT_REQUEST!!.host = host
            // Outside the live environment the ports come from the world id; for example, world 2
            // gets primary port 50002 and secondary port 40002.
            if (ServerEnvironment.LIVE != ModeWhere.WTRC) {
                TcpPacket.CURRENT_REQUEST!!.primaryPort = TcpPacket.CURRENT_REQUEST!!.worldId + 50000
                TcpPacket.CURRENT_REQUEST!!.secondaryPort = TcpPacket.CURRENT_REQUEST!!.worldId + 40000
            }
            // Flags are copied only for a world id that has a descriptor; otherwise `worldFlags`
            // keeps its previous value.
            if (worldId < WorldConnection.WORLD_DESCRIPTORS_BYID!!.size && WorldConnection.WORLD_DESCRIPTORS_BYID!![worldId] != null) {
                GameShell.worldFlags = WorldConnection.WORLD_DESCRIPTORS_BYID!![worldId]!!.flags
            }
            return true
        }
        var gameUrl: String = ""
        if (ModeWhere.WTRC != ServerEnvironment.LIVE) {
            // Outside live, the port suffix is the world id plus 7000, so world 2 gives
            // `host:7002`.
            gameUrl = ":" + (worldId + 7000)
        }
        var affiliatePreference: String = ""
        if (GameShell.siteSettings != null) {
            affiliatePreference = "/p=" + GameShell.siteSettings
        }
        val completeUrl: String = ("http://" + host + gameUrl
                + "/l=" + ClientState.language
                + "/a=" + GameShell.AFFILIATE
                + affiliatePreference
                + "/j" + (if (BrowserJavaScript.javaScriptEnabled) "1" else "0")
                + ",o" + (if (GameShell.objectTag) "1" else "0") + ",a2")
        // Any exception counts as failure, including a bad URL or a null applet or context hit by
        // `!!`.
        try {
            ActiveClient.activeClient!!.appletContext!!.showDocument(URL(completeUrl), "_self")
            return true
        } catch (e: Exception) {
            return false
        }
    }
}
