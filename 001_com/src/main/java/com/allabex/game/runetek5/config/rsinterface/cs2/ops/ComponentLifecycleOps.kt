/*
 * Runs client-script opcodes that create, delete, find, reorder and resume interface components,
 * along with opcodes that change the local player's appearance. Each handler reads its arguments
 * by first lowering intStackPtr and then indexing intStack. The find handlers push a 1 or 0 result
 * back onto that stack. The cc variants act on a hooked target, using hookedInterface2 when
 * hasIntOperand is set and hookedInterface1 otherwise. The if variants take a packed hash whose
 * upper 16 bits select the interface. The appearance handlers do nothing while the local player
 * has no playerAppearance.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Interpreter
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.network.packet.PacketEncoder

import kotlin.jvm.JvmStatic

object ComponentLifecycleOps {
    @JvmStatic
    fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
        // Only the opcodes listed here are accepted, and any other opcode throws
        // IllegalStateException through error().
        when (operation) {
            ClientScriptOpCode.CC_CREATE -> ccCreate(exec)
            ClientScriptOpCode.CC_DELETE -> ccDelete(exec)
            ClientScriptOpCode.CC_DELETEALL -> clearCompChildren(exec)
            ClientScriptOpCode.CC_FIND -> ccFind(exec)
            ClientScriptOpCode.IF_FIND -> ifFind(exec)
            ClientScriptOpCode.IF_SENDTOFRONT -> ifSetFront(toFront = true, executor = exec)
            ClientScriptOpCode.IF_SENDTOBACK -> ifSetFront(toFront = false, executor = exec)
            ClientScriptOpCode.CC_SENDTOFRONT -> ccSetFront(toFront = true, executor = exec)
            ClientScriptOpCode.CC_SENDTOBACK -> ccSetFront(toFront = false, executor = exec)
            ClientScriptOpCode.IF_RESUME_PAUSEBUTTON -> ifResumePauseButton(exec)
            ClientScriptOpCode.CC_RESUME_PAUSEBUTTON -> ccResumePauseButton(exec)
            ClientScriptOpCode.BASEIDKIT -> setBaseIdentiKit(exec)
            ClientScriptOpCode.BASECOLOUR -> setBaseColor(exec)
            ClientScriptOpCode.SETGENDER -> setGender(exec)
            ClientScriptOpCode.SETOBJ -> setItem(exec)
            else -> error("opcode $operation is not handled by ComponentLifecycleOps")
        }
    }

    @JvmStatic
    fun ccSetFront(toFront: Boolean, executor: CS2Executor) {
        // The target must already carry a non-null inter, or the !! throws before anything is
        // moved.
        val target = if (executor.hasIntOperand) executor.hookedInterface2!! else executor.hookedInterface1!!
        val component = target.comp
        val parentInterface = target.inter!!
        if (toFront) {
            Interface.moveComponentToFront(parentInterface, component)
        } else {
            Interface.moveComponentToBack(parentInterface, component)
        }
    }

    @JvmStatic
    fun ifSetFront(toFront: Boolean, executor: CS2Executor) {
        // Pops one value. Shifting right by 16 picks the interface, so hash 0x00C80005 selects
        // INTERFACES[200].
        val idHash = executor.intStack[--executor.intStackPtr]
        val component = Component.fromHash(idHash)
        val parentInterface = Interface.INTERFACES!![idHash shr 16]!!

        if (toFront) {
            Interface.moveComponentToFront(parentInterface, component)
        } else {
            Interface.moveComponentToBack(parentInterface, component)
        }
    }

    @JvmStatic
    fun ccFind(executor: CS2Executor) {
        // Pops two arguments, with the first argument at the lower index, and then pushes one
        // result, so the stack shrinks by one overall.
        executor.intStackPtr -= 2
        val idHash = executor.intStack[executor.intStackPtr]
        val secondPart = executor.intStack[executor.intStackPtr + 1]
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        // A second argument of -1 pushes 0 at once without calling setChild on the target.
        executor.intStack[executor.intStackPtr++] = if (secondPart != -1) {
            if (target!!.setChild(idHash, secondPart)) 1 else 0
        } else {
            0
        }
    }

    @JvmStatic
    fun setItem(executor: CS2Executor) {
        // The slot is pushed before the item id, so after the pointer drops by two the slot sits
        // at the lower index.
        executor.intStackPtr -= 2
        val slot = executor.intStack[executor.intStackPtr]
        val itemId = executor.intStack[executor.intStackPtr + 1]
        val entity = PlayerUpdate.MY_PLAYER!!
        val playerAppearance = entity.playerAppearance
        if (playerAppearance != null) {
            // The OBJ type list must already be loaded, since it is asserted non-null here.
            playerAppearance.addAppearanceItem(slot, itemId, TypeLists.OBJ!!)
        }
    }

    @JvmStatic
    fun setBaseIdentiKit(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val identitySlot = executor.intStack[executor.intStackPtr]
        val identityId = executor.intStack[executor.intStackPtr + 1]
        val entity = PlayerUpdate.MY_PLAYER!!
        val playerAppearance = entity.playerAppearance
        if (playerAppearance != null) {
            // The value passed on is the position of the match within the slot table, not
            // identitySlot itself. For example, a match at the third entry of MALE_IDKIT_SLOTS
            // passes 2.
            var slot = 0

            for (maleSlot in CS2Interpreter.MALE_IDKIT_SLOTS) {
                if (maleSlot == identitySlot) {
                    playerAppearance.addAppearanceIdentity(slot, identityId, TypeLists.IDK!!)
                    return
                }

                slot++
            }

            // Female slots are indexed from zero as well
            slot = 0

            // The female table is searched only when no male entry matched. If neither table
            // matches, nothing is changed.
            for (femaleSlot in CS2Interpreter.FEMALE_IDKIT_SLOTS) {
                if (femaleSlot == identitySlot) {
                    playerAppearance.addAppearanceIdentity(slot, identityId, TypeLists.IDK!!)
                    return
                }

                slot++
            }
        }
    }

    @JvmStatic
    fun ccCreate(executor: CS2Executor) {
        // Pops three arguments in order: the packed hash, the component type and the slot id.
        executor.intStackPtr -= 3
        val idHash = executor.intStack[executor.intStackPtr]
        val type = executor.intStack[executor.intStackPtr + 1]
        val slotId = executor.intStack[executor.intStackPtr + 2]
        Component.fromHash(idHash)
        val inter = Interface.INTERFACES!![idHash ushr 16]!!
        // The hash is split with an unsigned shift for the interface and the low 16 bits for the
        // component. For example, 0x00C80005 becomes interface 200, component 5.
        CS2SharedOps.createComponent(inter, idHash and 0xffff, type, slotId, executor.hasIntOperand, executor)
    }

    @JvmStatic
    fun ifResumePauseButton(executor: CS2Executor) {
        // Pops one packed hash, and the component it names must exist or the !! throws.
        val idHash = executor.intStack[--executor.intStackPtr]
        resumePauseButton(Component.fromHash(idHash)!!)
    }

    @JvmStatic
    fun clearCompChildren(executor: CS2Executor) {
        val component = Component.fromHash(executor.intStack[--executor.intStackPtr])
        assert(component != null)
        // Clearing both the slot children and the item slots removes every dynamic child. The
        // redraw then makes the change show on screen.
        component!!.slotChildren = null
        component.itemSlots = null
        Component.redrawComponent(component)
    }

    @JvmStatic
    fun ccDelete(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2!! else executor.hookedInterface1!!
        // Only components created into a slot can be deleted. A slotId of -1 throws a
        // RuntimeException with an empty message.
        if (target.comp!!.slotId == -1) {
            throw RuntimeException("")
        }

        val component = target.getComponentFromInterface()!!
        // The child is removed by nulling its entry in the parent's slotChildren, so the array
        // keeps its length and later slot ids keep their positions.
        component.slotChildren!![target.comp!!.slotId] = null
        Component.redrawComponent(component)
    }

    @JvmStatic
    fun ccResumePauseButton(executor: CS2Executor) {
        val target = if (executor.hasIntOperand) executor.hookedInterface2!! else executor.hookedInterface1!!
        val component = target.comp!!
        resumePauseButton(component)
    }

    @JvmStatic
    fun setGender(executor: CS2Executor) {
        // Any nonzero value selects female, and zero selects male.
        val female = executor.intStack[--executor.intStackPtr]
        if (PlayerUpdate.MY_PLAYER!!.playerAppearance != null) {
            PlayerUpdate.MY_PLAYER!!.playerAppearance!!.changeGender(female != 0)
        }
    }

    @JvmStatic
    fun setBaseColor(executor: CS2Executor) {
        executor.intStackPtr -= 2
        // The slot is the first argument and the colour value the second, matching push order.
        val slot = executor.intStack[executor.intStackPtr]
        val value = executor.intStack[executor.intStackPtr + 1]
        if (PlayerUpdate.MY_PLAYER!!.playerAppearance != null) {
            PlayerUpdate.MY_PLAYER!!.playerAppearance!!.recolor(slot, value)
        }
    }

    @JvmStatic
    fun ifFind(executor: CS2Executor) {
        // Pops one hash and pushes one result, so the stack depth is unchanged. The value -1 is
        // passed to setChild as the second part.
        val idHash = executor.intStack[--executor.intStackPtr]
        val target = if (executor.hasIntOperand) executor.hookedInterface2 else executor.hookedInterface1
        executor.intStack[executor.intStackPtr++] = if (target!!.setChild(idHash, -1)) 1 else 0
    }

    @JvmStatic
    fun resumePauseButton(component: Component) {
        // The component must have settings. A press is acted on only when its continue option is
        // enabled and no continue is already pending.
        val componentSettings = Client.getComponentSettings(component)!!
        if (componentSettings.continueOptionEnabled() && Client.activeDialogueContinue == null) {
            // The packet is sent before activeDialogueContinue is set. While that field stays
            // non-null, further presses skip this block, so each pending continue sends one
            // packet.
            PacketEncoder.continueInterfacePressed(component.idHash, component.slotId)
            Client.activeDialogueContinue = Component.listIcomponent(component.idHash, component.slotId)
            assert(Client.activeDialogueContinue != null)
            Component.redrawComponent(Client.activeDialogueContinue!!)
        }
    }
}
