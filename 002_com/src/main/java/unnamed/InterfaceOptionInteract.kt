package unnamed

import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.InterfaceManager
import com.allabex.game.runetek5.client.ClientState
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.core.constants.MainLogicStep
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.TcpPacket

import kotlin.jvm.JvmStatic

import org.openrs2.deob.annotation.OriginalArg
import org.openrs2.deob.annotation.OriginalMember

/**
 * Handles a player picking an option on an interface component: runs the component's script hook,
 * then reports the click to the server as one of ten option packets.
 */
object InterfaceOptionInteract {

    /**
     * Replacement for client!hf.a.
     *
     * When the user picks an option on an interface component, this method:
     * 1. Executes the component's CS2 hook with its params (if attached)
     * 2. In the game screen step, if the option is enabled, sends the
     * matching IF_BUTTON packet with the component hash, slot ID and
     * container item ID
     *
     * @param slotId The slot within the component
     * @param optionName The name of the picked option
     * @param option The option index (1-based, mapped to IF_BUTTON1..10)
     * @param componentHash The packed component ID hash
     */
    @OriginalMember(owner = "client!hf", name = "a", descriptor = "(ILjava/lang/String;BII)V")
    @JvmStatic
    fun ifOptionInteract(
        @OriginalArg(0) slotId: Int,
        @OriginalArg(1) optionName: String?,
        @OriginalArg(3) option: Int,
        @OriginalArg(4) componentHash: Int,
    ) {
        // Look up the component instance by its packed slot ID
        val component =
            Component.getComponentWithSlot(slotId = slotId, idHash = componentHash)
                ?: return

        // If this component has CS2 script parameters, fire its hook
        // so the scripts attached to the component run on the click
        if (component.params != null) {
            // The hook runs before the game-screen check, so the component's scripts fire on every
            // click even when no packet is sent.
            val hookRequest = HookRequest()
            hookRequest.source = component
            hookRequest.optionName = optionName
            hookRequest.params = component.params
            hookRequest.clickedOption = option
            // The hook gets the 1-based option index as it was passed in, not the bit index used
            // for the enabled check.
            CS2Executor.executeHookInner(hookRequest)
        }

        // Only send the packet if we're in the game screen step
        if (ClientState.mainLogicStep != MainLogicStep.STEP_GAME_SCREEN) return

        // Check if this component option is enabled before sending anything
        val componentSettings =
            InterfaceManager.getComponentSettings(component)
        // The enabled bits are 0-based while option is 1-based, so option 1 tests bit 0. A null
        // settings object throws here, and a disabled option stops the packet after the hook has
        // already run.
        if (!componentSettings!!.isOpEnabled(option - 1)) return

        // Map the option (1-based) to the corresponding IF_BUTTON packet type
        // The client supports up to 10 interface options (IF_BUTTON1..IF_BUTTON10)
        var pkt: TcpPacket? = null
        // Only values 1 to 10 match a branch; any other option, zero or negative included, sends
        // nothing.
        if (option == 1) {
            // Each packet is created with the shared ISAAC cipher, so packets must be created and
            // queued in the order they are sent.
            pkt =
                TcpPacket.createPacket(ClientProt.IF_BUTTON1, TcpPacket.isaac)
            // Every option sends the same payload: the component hash, the slot, and the item
            // currently held by the component.
            TcpPacket.writeInterfaceOptionPayload(
                dialogHashId = componentHash,
                slotParam = slotId,
                objectId = component.containerItemId,
                packet = pkt,
            )
            // The packet is only queued here; it goes out when the connection buffer is flushed.
            BufferedConnectionContext.queuePacket(packet = pkt)
        }

        // From here on each branch differs from option 1 only in the packet type.
        if (option == 2) {
            pkt =
                TcpPacket.createPacket(ClientProt.IF_BUTTON2, TcpPacket.isaac)
            TcpPacket.writeInterfaceOptionPayload(
                dialogHashId = componentHash,
                slotParam = slotId,
                objectId = component.containerItemId,
                packet = pkt,
            )
            BufferedConnectionContext.queuePacket(packet = pkt)
        }

        if (option == 3) {
            pkt =
                TcpPacket.createPacket(ClientProt.IF_BUTTON3, TcpPacket.isaac)
            TcpPacket.writeInterfaceOptionPayload(
                dialogHashId = componentHash,
                slotParam = slotId,
                objectId = component.containerItemId,
                packet = pkt,
            )
            BufferedConnectionContext.queuePacket(packet = pkt)
        }

        if (option == 4) {
            pkt =
                TcpPacket.createPacket(ClientProt.IF_BUTTON4, TcpPacket.isaac)
            TcpPacket.writeInterfaceOptionPayload(
                dialogHashId = componentHash,
                slotParam = slotId,
                objectId = component.containerItemId,
                packet = pkt,
            )
            BufferedConnectionContext.queuePacket(packet = pkt)
        }

        if (option == 5) {
            pkt =
                TcpPacket.createPacket(ClientProt.IF_BUTTON5, TcpPacket.isaac)
            TcpPacket.writeInterfaceOptionPayload(
                dialogHashId = componentHash,
                slotParam = slotId,
                objectId = component.containerItemId,
                packet = pkt,
            )
            BufferedConnectionContext.queuePacket(packet = pkt)
        }

        if (option == 6) {
            pkt =
                TcpPacket.createPacket(ClientProt.IF_BUTTON6, TcpPacket.isaac)
            TcpPacket.writeInterfaceOptionPayload(
                dialogHashId = componentHash,
                slotParam = slotId,
                objectId = component.containerItemId,
                packet = pkt,
            )
            BufferedConnectionContext.queuePacket(packet = pkt)
        }

        if (option == 7) {
            pkt =
                TcpPacket.createPacket(ClientProt.IF_BUTTON7, TcpPacket.isaac)
            TcpPacket.writeInterfaceOptionPayload(
                dialogHashId = componentHash,
                slotParam = slotId,
                objectId = component.containerItemId,
                packet = pkt,
            )
            BufferedConnectionContext.queuePacket(packet = pkt)
        }

        if (option == 8) {
            pkt =
                TcpPacket.createPacket(ClientProt.IF_BUTTON8, TcpPacket.isaac)
            TcpPacket.writeInterfaceOptionPayload(
                dialogHashId = componentHash,
                slotParam = slotId,
                objectId = component.containerItemId,
                packet = pkt,
            )
            BufferedConnectionContext.queuePacket(packet = pkt)
        }

        if (option == 9) {
            pkt =
                TcpPacket.createPacket(ClientProt.IF_BUTTON9, TcpPacket.isaac)
            TcpPacket.writeInterfaceOptionPayload(
                dialogHashId = componentHash,
                slotParam = slotId,
                objectId = component.containerItemId,
                packet = pkt,
            )
            BufferedConnectionContext.queuePacket(packet = pkt)
        }

        // Ten is the highest option that gets a packet.
        if (option == 10) {
            pkt =
                TcpPacket.createPacket(ClientProt.IF_BUTTON10, TcpPacket.isaac)
            TcpPacket.writeInterfaceOptionPayload(
                dialogHashId = componentHash,
                slotParam = slotId,
                objectId = component.containerItemId,
                packet = pkt,
            )
            BufferedConnectionContext.queuePacket(packet = pkt)
        }
    }
}
