/*
 * Completes the use of one interface component on another. It first runs the source's
 * onTargetLeave hook against the target found from the menu's slot id and use-options flags. It
 * then queues an IF_ON_IF packet describing both sides.
 */
package unnamed

import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuBuilder
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.TcpPacket
import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

public object InterfaceOnInterfaceAction {
  /** Runs the source's target-leave hook, if any, then sends the IF_ON_IF packet. */
  @JvmStatic
  @OriginalMember(owner = "client!op", name = "a", descriptor = "(BLclient!at;)V")
  public fun sendInterfaceOnInterface(@OriginalArg(1) sourceComponent: Component?) {
    // Without an active interface selection, neither the hook nor the packet happens.
    if (!MiniMenu.interfaceSelectionActive) return
    // A null source throws here, and only once a selection is active.
    sourceComponent!!

    if (sourceComponent.onTargetLeave != null) {
      val targetComponent =
        Component.getComponentWithSlot(MiniMenu.slotId, MiniMenuBuilder.USE_OPTIONS_FLAGS)
      // If no target component is found, the hook is skipped but the packet is still sent.
      if (targetComponent != null) {
        val hookRequest = HookRequest()
        hookRequest.source = sourceComponent
        hookRequest.targetComponent = targetComponent
        hookRequest.params = sourceComponent.onTargetLeave
        CS2Executor.executeHookInner(hookRequest)
      }
    }

    // The payload is, in order: source id hash, use flags, target slot, selected item, source
    // slot, source item. Each field uses the encoding shown, so the order fixes the bytes written.
    val packet = TcpPacket.createPacket(ClientProt.IF_ON_IF, TcpPacket.isaac)
    val buffer = packet.buffer!!
    buffer.writeInt(sourceComponent.idHash)
    buffer.writeIntInverseMiddle(MiniMenuBuilder.USE_OPTIONS_FLAGS)
    buffer.writeShortAdd(MiniMenu.slotId)
    buffer.writeShort(MiniMenu.selectedItemId)
    buffer.writeShortAdd(sourceComponent.slotId)
    buffer.writeShort(sourceComponent.containerItemId)
    BufferedConnectionContext.queuePacket(packet)
  }
}
