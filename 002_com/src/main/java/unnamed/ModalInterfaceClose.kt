/*
 * Closes every modal sub-interface. It queues a CLOSE_MODAL packet, walks the open interface list
 * and closes each entry whose open type is MODAL, then redraws and clears the active
 * dialogue-continue component.
 */
package unnamed

import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.config.iftype.SubInterfaceType
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.TcpPacket

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalMember

public object ModalInterfaceClose {
    @JvmStatic
    @OriginalMember(owner = "client!va", name = "a", descriptor = "(BZ)V")
    public fun closeInterface() {
        // The packet is queued before any local closing, whether or not a modal interface is open.
        val packet = TcpPacket.createPacket(ClientProt.CLOSE_MODAL, TcpPacket.isaac)
        BufferedConnectionContext.queuePacket(packet)

        // Restarting from the head can revisit entries that were already checked; non-modal ones
        // are simply skipped again.
        var subInterface = InterfaceManager.OPEN_INTERFACES.first() as SubInterface?
        while (subInterface != null) {
            // closing an interface may unlink the current node, so restart from the head
            if (!subInterface.isLinked()) {
                subInterface = InterfaceManager.OPEN_INTERFACES.first() as SubInterface?
                if (subInterface == null) {
                    break
                }
            }

            if (subInterface.openType == SubInterfaceType.MODAL) {
                SubInterfaceCloser.closeSubInterface(true, true, subInterface)
            }
            subInterface = InterfaceManager.OPEN_INTERFACES.next() as SubInterface?
        }

        // The dialogue-continue component is redrawn while it is still referenced, and only then
        // is the reference cleared.
        if (InterfaceManager.activeDialogueContinue != null) {
            Component.redrawComponent(InterfaceManager.activeDialogueContinue)
            InterfaceManager.activeDialogueContinue = null
        }
    }

}
