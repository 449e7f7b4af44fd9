/*
 * Implements client-script opcodes that read player, world, inventory, mouse and mini-menu state
 * from client globals and push the results onto the executor's int and string stacks. dispatch
 * routes each opcode to one handler. Handlers that take arguments read them from the top of the
 * int stack, with the first argument deepest, then lower the pointer and push their results in the
 * freed slots, so a script must push arguments in order before the opcode runs. The coordinate
 * handlers share one packed layout: plane from bit 28 up, tile x in bits 14 to 27, tile z in bits
 * 0 to 13.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.input.mouse.Mouse
import com.allabex.game.runetek5.client.input.mouse.MouseRecord
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.menu.MiniMenuEntry
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.systeminfo.ProfileCpu

object PlayerWorldOps {

    @JvmStatic
    fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
        when (operation) {
            ClientScriptOpCode.CLIENTCLOCK -> clientClock(exec)
            ClientScriptOpCode.INV_GETOBJ -> invGetobj(exec)
            ClientScriptOpCode.INV_GETNUM -> invGetnum(exec)
            ClientScriptOpCode.INV_TOTAL -> invTotal(exec)
            ClientScriptOpCode.INV_SIZE -> invSize(exec)
            ClientScriptOpCode.INV_STOCKBASE -> invStockBase(exec)
            ClientScriptOpCode.STAT -> stat(exec)
            ClientScriptOpCode.STAT_BASE -> statBase(exec)
            ClientScriptOpCode.STAT_VISIBLE_XP -> statVisibleXp(exec)
            ClientScriptOpCode.COORD -> getMyPlayerPos(exec)
            ClientScriptOpCode.COORDX -> coordx(exec)
            ClientScriptOpCode.COORDY -> coordy(exec)
            ClientScriptOpCode.COORDZ -> coordz(exec)
            ClientScriptOpCode.MAP_MEMBERS -> mapMembers(exec)
            ClientScriptOpCode.INVOTHER_GETOBJ -> invOtherGetobj(exec)
            ClientScriptOpCode.INVOTHER_GETNUM -> invOtherGetnum(exec)
            ClientScriptOpCode.INVOTHER_TOTAL -> invOtherTotal(exec)
            ClientScriptOpCode.STAFFMODLEVEL -> staffModLevel(exec)
            ClientScriptOpCode.REBOOTTIMER -> rebootTimer(exec)
            ClientScriptOpCode.MAP_WORLD -> getWorldId(exec)
            ClientScriptOpCode.RUNENERGY_VISIBLE -> getRunEnergy(exec)
            ClientScriptOpCode.RUNWEIGHT_VISIBLE -> getRunWeight(exec)
            ClientScriptOpCode.PLAYERMOD -> playermod(exec)
            ClientScriptOpCode.PLAYERMODLEVEL -> playermodlevel(exec)
            ClientScriptOpCode.PLAYERMEMBER -> getPlayerIsMember(exec)
            ClientScriptOpCode.COMLEVEL_ACTIVE -> getPlayerCombatLevel(exec)
            ClientScriptOpCode.GENDER -> getPlayerGender(exec)
            ClientScriptOpCode.MAP_QUICKCHAT -> getWorldQuickchatOnly(exec)
            ClientScriptOpCode.INV_FREESPACE -> getContainerFreeSpace(exec)
            ClientScriptOpCode.INV_TOTALPARAM -> containerTotalParam(exec)
            ClientScriptOpCode.INV_TOTALPARAM_STACK -> containerTotalParamStack(exec)
            ClientScriptOpCode.MAP_LANG -> getWorldLanguage(exec)
            ClientScriptOpCode.MOVECOORD -> moveCoord(exec)
            ClientScriptOpCode.AFFILIATE -> affiliate(exec)
            ClientScriptOpCode.PROFILE_CPU -> getCPUProfile(exec)
            ClientScriptOpCode.PLAYERDEMO -> playerDemo(exec)
            ClientScriptOpCode.APPLET_HASFOCUS -> getAppletFocus(exec)
            ClientScriptOpCode.FROMBILLING -> fromBilling(exec)
            ClientScriptOpCode.GET_MOUSEX -> getMouseX(exec)
            ClientScriptOpCode.GET_MOUSEY -> getMouseY(exec)
            ClientScriptOpCode.GET_ACTIVE_MINIMENU_ENTRY -> getActiveMiniMenuEntry(exec)
            ClientScriptOpCode.GET_SECOND_MINIMENU_ENTRY -> getSecondMiniMenuEntry(exec)
            ClientScriptOpCode.GET_MINIMENU_LENGTH -> getMiniMenuLength(exec)
            ClientScriptOpCode.GET_CURRENTCURSOR -> getCurrentCursor(exec)
            ClientScriptOpCode.GET_SELFYANGLE -> getSelfYAngle(exec)
            ClientScriptOpCode.MAP_ISOWNER -> mapIsOwner(exec)
            ClientScriptOpCode.GET_MOUSEBUTTONS -> getMouseButtons(exec)
            ClientScriptOpCode.SELF_PLAYER_UID -> selfPlayerUid(exec)
            ClientScriptOpCode.GET_MINIMENU_TARGET -> getMiniMenuTarget(exec)
            ClientScriptOpCode.INV_GETTOOLTIP -> invGetTooltip(exec, false)
            ClientScriptOpCode.INV_OTHER_GETTOOLTIP -> invGetTooltip(exec, true)
            ClientScriptOpCode.GET_ACTIVE_MINIMENU_INVSLOT -> getActiveMiniMenuInvSlot(exec)
            else -> error("opcode $operation is not handled by PlayerWorldOps")
        }
    }

    @JvmStatic
    fun getMyPlayerPos(executor: CS2Executor) {
        // The plane goes into the top field of the packed result; absolutePosition supplies the
        // fine-grained x and z within the loaded region.
        val coord = PlayerUpdate.MY_PLAYER!!.plane
        val absCoord = PlayerUpdate.MY_PLAYER!!.absolutePosition
        val coords = absCoord.coords
        val region = Resource.mapRegion!!
        // Shifting local coordinates right by 9 turns them into tiles, and the region base makes
        // them absolute. Example: plane 1, base (3200, 3400), local x 5120 and z 2560 give tiles
        // 3210 and 3405, so packed = 268435456 + 52592640 + 3405 = 321031501. The fields are
        // added, not ORed, so a tile value above 16383 would carry into the next field.
        val base = region.baseCoordinates

        // Packed as (plane << 28) + (tileX << 14) + tileZ
        val packed = (coord.toInt() shl 28) + ((base!!.x + (coords!!.x.toInt() shr 9)) shl 14) + (base.y + (coords.z.toInt() shr 9))
        executor.intStack[executor.intStackPtr++] = packed
    }

    @JvmStatic
    fun getPlayerGender(executor: CS2Executor) {
        // Pushes 1 only when an appearance is present and marked female; a missing appearance
        // counts as 0.
        executor.intStack[executor.intStackPtr++] =
            if(PlayerUpdate.MY_PLAYER!!.playerAppearance == null) { 0 } else { if(PlayerUpdate.MY_PLAYER!!.playerAppearance!!.female) { 1 }else{ 0 } }
    }

    @JvmStatic
    fun mapIsOwner(executor: CS2Executor) {
        // Pops one string and compares it to the map owner ignoring case; a null owner always
        // gives 0.
        val scriptStr = executor.stringStack[--executor.stringStackPtr] as String?
        if (Client.mapOwnerIdentifier != null && Client.mapOwnerIdentifier.equals(scriptStr, true))
            executor.intStack[executor.intStackPtr++] = 1
        else
            executor.intStack[executor.intStackPtr++] = 0
    }

    @JvmStatic
    fun affiliate(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = Client.AFFILIATE
    }

    @JvmStatic
    fun getMouseButtons(executor: CS2Executor) {
        // Pushes three flags in the order left, right, middle, so the middle-button flag ends up
        // on top of the stack.
        executor.intStack[executor.intStackPtr++] = if(MouseRecord.recorder!!.leftButtonDown()) {
            1 } else { 0 }

        executor.intStack[executor.intStackPtr++] = if(MouseRecord.recorder!!.rightButtonDown()) {
            1 } else { 0 }

        executor.intStack[executor.intStackPtr++] = if(MouseRecord.recorder!!.middleButtonDown()) {
            1 } else { 0 }
    }

    @JvmStatic
    fun mapMembers(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = if (Client.memberWorld) 1 else 0
    }

    @JvmStatic
    fun invTotal(executor: CS2Executor) {
        // The container id is second from the top and the item is on top; both are popped before
        // the single total is pushed. The false flag reads the player's own container.
        val container = executor.intStack[executor.intStackPtr - 2]
        val item = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 2
        executor.intStack[executor.intStackPtr++] = ItemContainer.getContainerTotal(container, item, false)
    }

    @JvmStatic
    fun invOtherTotal(executor: CS2Executor) {
        val container = executor.intStack[executor.intStackPtr - 2]
        val item = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 2
        // Same stack layout as invTotal; the true flag selects the other-party container.
        executor.intStack[executor.intStackPtr++] = ItemContainer.getContainerTotal(container, item, true);
    }

    @JvmStatic
    fun getPlayerIsMember(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = if (Client.IS_MEMBER) 1 else 0
    }

    @JvmStatic
    fun getMouseY(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = MouseRecord.recorder!!.getMouseY()
    }

    @JvmStatic
    fun getAppletFocus(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = if (GameShell.appletHasFocus) 1 else 0
    }

    @JvmStatic
    fun fromBilling(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = if (Client.billingFlag) 1 else 0
    }

    @JvmStatic
    fun containerTotalParamStack(executor: CS2Executor) {
        // Pops a param id and the value to match, then pushes the param-based total with stacks
        // counted (true flag), unlike containerTotalParam, which passes false.
        val param = executor.intStack[executor.intStackPtr - 2]
        val value = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 2
        executor.intStack[executor.intStackPtr++] = ItemContainer.getParamBasedContainerTotal(
            param,
            value,
            true
        )
    }

    @JvmStatic
    fun playerDemo(executor: CS2Executor) {
        // Always pushes 0, whatever the client state.
        executor.intStack[executor.intStackPtr++] = 0
    }

    @JvmStatic
    fun invGetnum(executor: CS2Executor) {
        val container = executor.intStack[executor.intStackPtr - 2]
        val item = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 2
        // The top value is passed as the slot argument of getAmountAtSlot, with the container id
        // beneath it.
        executor.intStack[executor.intStackPtr++] = ItemContainer.getAmountAtSlot(container, item, false)
    }


    @JvmStatic
    fun getMiniMenuTarget(executor: CS2Executor) {
        // Pushes one int and two strings; null targets become empty strings, so the string stack
        // always gains exactly two entries.
        executor.intStack[executor.intStackPtr++] = if (Client.interfaceSelectionActive){ 1 } else { 0 }
        executor.stringStack[executor.stringStackPtr++] = if (Client.useOnTarget == null) "" else Client.useOnTarget
        executor.stringStack[executor.stringStackPtr++] = if (Client.useOnType == null) "" else Client.useOnType
    }

    @JvmStatic
    fun getSecondMiniMenuEntry(executor: CS2Executor) {
        pushMiniMenuEntry(MiniMenu.getSecondaryEntry(), executor)
    }
    
    @JvmStatic
    fun getCurrentCursor(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = Client.CURRENT_CURSOR
    }

    @JvmStatic
    fun invSize(executor: CS2Executor) {
        // Pops a container id and replaces it with that container type's maxItemSize; the type
        // list must be loaded, or the !! throws.
        val container = executor.intStack[--executor.intStackPtr]
        executor.intStack[executor.intStackPtr++] = TypeLists.CONTAINER!!.list(container).maxItemSize
    }

    @JvmStatic
    fun getMiniMenuLength(executor: CS2Executor) {
        // Pushes two ints, entryCount first, so coloredEntryCount is on top.
        executor.intStack[executor.intStackPtr++] = MiniMenu.entryCount
        executor.intStack[executor.intStackPtr++] = MiniMenu.coloredEntryCount
    }

    @JvmStatic
    fun coordx(executor: CS2Executor) {
        val x = executor.intStack[--executor.intStackPtr]
        // Extracts bits 14 to 27. Example: 321031501 >> 14 is 19594, and masking with 0x3FFF
        // leaves tile x 3210.
        executor.intStack[executor.intStackPtr++] = (x shr 14) and 0x3FFF
    }

    @JvmStatic
    fun playermod(executor: CS2Executor) {
        // Levels 5 through 9 inclusive count as 1; playermodlevel pushes the level itself for the
        // same range.
        executor.intStack[executor.intStackPtr++] =
            if(Client.PLAYER_MOD_LEVEL in 5..9){ 1 } else { 0 }
    }

    @JvmStatic
    fun containerTotalParam(executor: CS2Executor) {
        val param = executor.intStack[executor.intStackPtr - 2]
        val value = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 2
        // Same stack layout as containerTotalParamStack, but the false flag does not count stacks.
        executor.intStack[executor.intStackPtr++] = ItemContainer.getParamBasedContainerTotal(param, value, false)
    }

    @JvmStatic
    fun getContainerFreeSpace(executor: CS2Executor) {
        val container = executor.intStack[--executor.intStackPtr]
        // Pops a container id and pushes its free-slot count from ItemContainer.
        executor.intStack[executor.intStackPtr++] = ItemContainer.getFreeSlots(container)
    }

    @JvmStatic
    fun getWorldLanguage(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = Client.CURRENT_LANGUAGE!!.value
    }

    @JvmStatic
    fun invOtherGetnum(executor: CS2Executor) {
        val container = executor.intStack[executor.intStackPtr - 2]
        val item = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 2
        executor.intStack[executor.intStackPtr++] = ItemContainer.getAmountAtSlot(container, item, true)
    }

    @JvmStatic
    fun moveCoord(executor: CS2Executor) {
        // Pops four values: the packed coordinate deepest, then dx, dy and dz on top.
        val currentPos = executor.intStack[executor.intStackPtr - 4]
        val dx = executor.intStack[executor.intStackPtr - 3]
        val dy = executor.intStack[executor.intStackPtr - 2]
        val dz = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 4
        // dx is shifted into the x field, dy into the top field that holds the plane, and dz is
        // added to the low field. Example: 321031501 with dx 2, dy 0, dz -1 gives 321031501 +
        // 32768 - 1 = 321064268. Because fields are added, a negative delta that takes a field
        // below zero borrows from the field above.
        executor.intStack[executor.intStackPtr++] = currentPos + (dx shl 14) + (dy shl 28) + dz
    }

    @JvmStatic
    fun getMouseX(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = MouseRecord.recorder!!.getMouseX()
    }

    @JvmStatic
    fun statVisibleXp(executor: CS2Executor) {
        val xp = executor.intStack[--executor.intStackPtr]
        // The popped value indexes SKILL_XP directly; an index outside the array throws
        // ArrayIndexOutOfBoundsException.
        executor.intStack[executor.intStackPtr++] = Client.SKILL_XP[xp]
    }

    @JvmStatic
    fun getCPUProfile(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = ProfileCpu.getProfile()
    }

    @JvmStatic
    fun invGetobj(executor: CS2Executor) {
        val container = executor.intStack[executor.intStackPtr - 2]
        val item = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 2
        // Same stack layout as invGetnum; pushes the item id found at the top value, read as a
        // slot, in the player's own container.
        executor.intStack[executor.intStackPtr++] = ItemContainer.getItemIdAtSlot(container, item, false)
    }

    @JvmStatic
    fun statBase(executor: CS2Executor) {
        val statBase = executor.intStack[--executor.intStackPtr]
        // Reads SKILL_LEVEL_ACTUAL, whereas stat reads SKILL_LEVEL_VISIBLE with the same popped
        // index.
        executor.intStack[executor.intStackPtr++] = Client.SKILL_LEVEL_ACTUAL[statBase]
    }

    @JvmStatic
    fun getSelfYAngle(executor: CS2Executor) {
        // The rotation is shifted right by 3, dividing it by 8 before it reaches the script.
        executor.intStack[executor.intStackPtr++] = PlayerUpdate.MY_PLAYER!!.yaw.getRotation() shr 3
    }

    @JvmStatic
    fun playermodlevel(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] =
            if(Client.PLAYER_MOD_LEVEL in 5..9){ Client.PLAYER_MOD_LEVEL } else { 0 }
    }

    @JvmStatic
    fun getWorldId(executor: CS2Executor) {
        // Needs GAME_CONNECTION_INFO to be set; before that the !! throws NullPointerException.
        executor.intStack[executor.intStackPtr++] = LoginManager.GAME_CONNECTION_INFO!!.worldId
    }

    @JvmStatic
    fun getRunEnergy(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = Client.RUN_ENERGY
    }

    @JvmStatic
    fun getActiveMiniMenuEntry(executor: CS2Executor) {
        pushMiniMenuEntry(getActiveEntry(), executor)
    }

    @JvmStatic
    fun invGetTooltip(executor: CS2Executor, otherParty: Boolean) {
        val container = executor.intStack[executor.intStackPtr-2]
        val item = executor.intStack[executor.intStackPtr-1]
        executor.intStackPtr -= 2
        // A null tooltip becomes an empty string, so exactly one string is always pushed.
        executor.stringStack[executor.stringStackPtr++] = ItemContainer.getTooltipAtSlot(container, item, otherParty) ?: ""
    }

    @JvmStatic
    fun getActiveMiniMenuInvSlot(executor: CS2Executor) {
        // These defaults (-1, -1, not other party) are pushed when the menu is open, when there is
        // no active entry, when the entry has no item, when its click type is not a component
        // type, or when no container on the component chain finds the item.
        var containerId = -1
        var slot = -1
        var otherParty = false

        // While the mini-menu is open, the active entry is ignored entirely.
        val des = if(MiniMenu.isOpen){
            null
        } else {
            getActiveEntry()
        }

        if(des != null && des.itemId != -1) {
            if(Mouse.isClicktypeComponent(des.clickType)) {
                // param1 of the entry is treated as a component hash, which starts the walk up the
                // tree.
                var component = Component.fromHash(des.param1)

                // Walks up the component's parents until a container slot holding the item is found
                outer@ while (component != null) {
                    // A component without invTransmitFilter contributes no containers and the
                    // walk moves on to its parent.
                    for (containerIds in component.invTransmitFilter ?: intArrayOf()) {
                        // For each container id, the player's own container is tried before the
                        // other-party container, so the own container wins when both match.
                        for (other in booleanArrayOf(false, true)) {
                            val invSlot = ItemContainer.findTooltipSlot(containerIds, des.param0, des.itemId, other)
                            if(invSlot != -1) {
                                containerId = containerIds
                                slot = invSlot
                                otherParty = other
                                // The labelled break leaves both inner loops and the parent walk
                                // at the first match.
                                break@outer
                            }
                        }
                    }
                    // A parentId of -1 ends the walk at the root.
                    component = if(component.parentId == -1) null else Component.fromHash(component.parentId)
                }
            }
        }
        // Always pushes exactly three ints: container id, slot, then 1 or 0 for other party.
        executor.intStack[executor.intStackPtr++] = containerId
        executor.intStack[executor.intStackPtr++] = slot
        executor.intStack[executor.intStackPtr++] = if(otherParty){1}else{0}
    }

    @JvmStatic
    fun getActiveEntry(): MiniMenuEntry? {
        // Shared by getActiveMiniMenuEntry and getActiveMiniMenuInvSlot; it may return null.
        return MiniMenu.activeEntry
    }

    @JvmStatic
    fun staffModLevel(executor: CS2Executor) {
        // Rights of 2 or more are pushed as they are; anything lower becomes 0.
        executor.intStack[executor.intStackPtr++] =
            if(Client.PLAYER_RIGHTS >= 2){ Client.PLAYER_RIGHTS } else { 0 }
    }

    @JvmStatic
    fun coordz(executor: CS2Executor) {
        val coord = executor.intStack[--executor.intStackPtr]
        // Keeps the low 14 bits. Example: 321031501 and 0x3FFF gives tile z 3405.
        executor.intStack[executor.intStackPtr++] = coord and 0x3fff
    }

    @JvmStatic
    fun selfPlayerUid(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = PlayerUpdate.myPlayerIndex
    }

    @JvmStatic
    fun getWorldQuickchatOnly(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = if (Client.IS_QUICKCHAT_ONLY) 1 else 0
    }

    @JvmStatic
    fun invStockBase(executor: CS2Executor) {
        // The container type is looked up from the second value and the item id is on top; the !!
        // on the next steps throws if the type or its arrays are absent.
        val stock = TypeLists.CONTAINER!!.list(executor.intStack[executor.intStackPtr - 2])
        val item = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 2

        var value = -1

        // Scans only the first defaultItemSize entries and takes the amount of the first matching
        // item id; -1 is pushed when nothing matches.
        for (i in 0 until stock!!.defaultItemSize) {
            if (item == stock.itemIds!![i]) {
                value = stock.amounts!![i]
                break
            }
        }
        executor.intStack[executor.intStackPtr++] = value
    }

    @JvmStatic
    fun clientClock(executor: CS2Executor) {
        val cycles = Client.cycles
        // Pushes the client's cycle counter as a plain int.
        executor.intStack[executor.intStackPtr++] = cycles
    }

    @JvmStatic
    fun getPlayerCombatLevel(executor: CS2Executor) {
        // Needs MY_PLAYER to be set; otherwise the !! throws.
        executor.intStack[executor.intStackPtr++] = PlayerUpdate.MY_PLAYER!!.combatLevel;
    }

    @JvmStatic
    fun rebootTimer(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = Client.REBOOT_TIMER
    }

    @JvmStatic
    fun coordy(executor: CS2Executor) {
        // Reads the top value in place before popping it, so the net stack depth is unchanged.
        val value = executor.intStack[executor.intStackPtr - 1]
        --executor.intStackPtr
        // The arithmetic shift keeps only the top field. Example: 321031501 >> 28 gives plane 1.
        executor.intStack[executor.intStackPtr++] = value shr 28
    }

    @JvmStatic
    fun invOtherGetobj(executor: CS2Executor) {
        val container = executor.intStack[executor.intStackPtr - 2]
        val item = executor.intStack[executor.intStackPtr - 1]
        executor.intStackPtr -= 2
        // Same layout as invGetobj, but the true flag reads the other-party container.
        executor.intStack[executor.intStackPtr++] = ItemContainer.getItemIdAtSlot(container, item, true)
    }

    @JvmStatic
    fun stat(executor: CS2Executor) {
        val stat = executor.intStack[--executor.intStackPtr]
        // The popped index reads SKILL_LEVEL_VISIBLE; see statBase for the unboosted table.
        executor.intStack[executor.intStackPtr++] = Client.SKILL_LEVEL_VISIBLE[stat]
    }

    @JvmStatic
    fun getRunWeight(executor: CS2Executor) {
        executor.intStack[executor.intStackPtr++] = Client.RUN_WEIGHT
    }

    @JvmStatic
    fun pushMiniMenuEntry(entry: MiniMenuEntry?, executor: CS2Executor){
        // Pushes one int and three strings in a fixed order: click type, then action text,
        // coloured name and quest chat-icon text. entry may be null, and it is passed unchanged to
        // each MiniMenu getter.
        executor.intStack[executor.intStackPtr++] = MiniMenu.getClickType(entry)
        executor.stringStack[executor.stringStackPtr++] = MiniMenu.getActionText(entry)
        executor.stringStack[executor.stringStackPtr++] = MiniMenu.getColoredNameText(entry)
        executor.stringStack[executor.stringStackPtr++] = MiniMenu.addQuestChaticons(entry)
    }
}
