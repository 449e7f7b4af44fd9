/*
 * Sends each client-script opcode to the object that handles its family, chosen by the opcode's
 * familyId, and that object then switches on the opcode itself.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode

/**
 * Routes a CS2 opcode to the family handler that owns it, keyed by its family id.
 */
object CS2Dispatch {
    @JvmStatic
    fun execute(operation: ClientScriptOpCode, exec: CS2Executor) {
        // Families are matched by exact number, and any id without a branch, such as 13 or a
        // negative value, reaches error(), which throws IllegalStateException naming the opcode.
        when (operation.familyId) {
            0 -> CoreVmOps.dispatch(operation, exec)
            1 -> ComponentLifecycleOps.dispatch(operation, exec)
            2 -> ComponentSetterOps.dispatch(operation, exec)
            3 -> ComponentQueryOps.dispatch(operation, exec)
            4 -> InterfaceSetterOps.dispatch(operation, exec)
            5 -> InterfaceQueryOps.dispatch(operation, exec)
            6 -> DialogOps.dispatch(operation, exec)
            7 -> PlayerWorldOps.dispatch(operation, exec)
            8 -> EnumEmailFriendOps.dispatch(operation, exec)
            9 -> ClanStockOps.dispatch(operation, exec)
            10 -> MathStringOps.dispatch(operation, exec)
            11 -> ConfigTypeChatOps.dispatch(operation, exec)
            12 -> QuickChatDisplayOps.dispatch(operation, exec)
            14 -> WorldMapUserDetailOps.dispatch(operation, exec)
            15 -> DetailCapabilityOps.dispatch(operation, exec)
            16 -> QuestOps.dispatch(operation, exec)
            else -> error("unrouted opcode $operation")
        }
    }
}
