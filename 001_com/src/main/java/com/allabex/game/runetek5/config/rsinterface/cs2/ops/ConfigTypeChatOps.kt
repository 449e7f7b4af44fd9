/*
 * Answers client-script opcodes that read item, NPC, loc, struct, sequence and BAS config, read
 * chat history lines and local player names, and queue chat, private message, abuse report, chat
 * mode and display-name packets. dispatch sends each opcode to one handler, which pops its
 * operands from the executor's int and string stacks and pushes its result back. Item searches
 * share CS2QueryResults: a find handler fills it and pushes the hit count, findnext then reads
 * hits in order, and findrestart rewinds the cursor. Packet senders reserve a size field, write
 * the payload, then fill in the measured size before queuing.
 */
package com.allabex.game.runetek5.config.rsinterface.cs2.ops

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.bas.BasType
import com.allabex.game.runetek5.config.item.ItemType
import com.allabex.game.runetek5.config.param.ParamType
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2QueryResults
import com.allabex.game.runetek5.config.rsinterface.cs2.ClientScriptOpCode
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.interaction.chat.ChatLine
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.packet.ClientProt
import com.allabex.game.runetek5.network.packet.PacketEncoder
import com.allabex.game.runetek5.network.packet.TcpPacket
import com.allabex.game.runetek5.staticmethods.StaticMethods
import com.allabex.game.runetek5.tools.Language
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.TextUtils

import java.util.Locale

import kotlin.jvm.JvmStatic

object ConfigTypeChatOps {
    /**
     * Maps one opcode to its handler. Any opcode not listed throws IllegalStateException, so a new
     * opcode routed here needs its own branch. Handlers consume their own operands, so this method
     * touches neither stack.
     */
    @JvmStatic
    fun dispatch(operation: ClientScriptOpCode, exec: CS2Executor) {
        when (operation) {
            ClientScriptOpCode.OC_NAME -> ocName(exec)
            ClientScriptOpCode.OC_OP -> ocOp(exec)
            ClientScriptOpCode.OC_IOP -> ocIop(exec)
            ClientScriptOpCode.OC_COST -> ocCost(exec)
            ClientScriptOpCode.OC_STACKABLE -> ocStackable(exec)
            ClientScriptOpCode.OC_CERT -> ocCert(exec)
            ClientScriptOpCode.OC_UNCERT -> ocUncert(exec)
            ClientScriptOpCode.OC_WEARPOS -> ocWearpos(exec)
            ClientScriptOpCode.OC_WEARPOS2 -> ocWearpos2(exec)
            ClientScriptOpCode.OC_WEARPOS3 -> ocWearpos3(exec)
            ClientScriptOpCode.OC_MEMBERS -> ocMembers(exec)
            ClientScriptOpCode.OC_PARAM -> getItemParam(exec)
            ClientScriptOpCode.OC_ICURSOR -> ocIcursor(exec)
            ClientScriptOpCode.OC_FIND -> ocFind(exec)
            ClientScriptOpCode.OC_FINDNEXT -> ocFindnext(exec)
            // OC_FINDRESTART only rewinds the shared query cursor and needs no stack access, which
            // is why it takes no executor argument.
            ClientScriptOpCode.OC_FINDRESTART -> ocFindrestart()
            ClientScriptOpCode.OC_MULTISTACKSIZE -> ocMultiStackSize(exec)
            ClientScriptOpCode.ITEM_FIND_PARAMINT -> itemFindParamInt(exec)
            ClientScriptOpCode.ITEM_FIND_PARAMSTR -> itemFindParamStr(exec)
            ClientScriptOpCode.OC_MINIMENU_COLOUR_OVERRIDDEN -> ocMiniMenuColourOverridden(exec)
            ClientScriptOpCode.OC_MINIMENU_COLOUR -> ocMiniMenuColour(exec)
            ClientScriptOpCode.NC_PARAM -> ncParam(exec)
            ClientScriptOpCode.OBJECT_PARAM -> getObjectParam(exec)
            ClientScriptOpCode.STRUCT_PARAM -> getStructParam(exec)
            ClientScriptOpCode.SEQ_PARAM -> getAnimationParam(exec)
            ClientScriptOpCode.BAS_GETANIM_READY -> basGetAnimReady(exec)
            ClientScriptOpCode.UNUSED_LOGIN_GLOBAL_BOOL -> unusedLoginGlobalBool(exec)
            ClientScriptOpCode.UNUSED_PACKET_SEND_STRING -> sendDisplayNameChangeRequest(exec)
            ClientScriptOpCode.UNUSED_PACKET_SET_GLOBAL_BYTE -> unusedPacketSetGlobalByte(exec)
            ClientScriptOpCode.CHAT_GETFILTER_PUBLIC -> setPublicFilter(exec)
            // CHAT_SETFILTER is handled by ChatBox itself rather than by a handler in this object.
            ClientScriptOpCode.CHAT_SETFILTER -> ChatBox.setFilter(exec)
            ClientScriptOpCode.CHAT_SENDABUSEREPORT -> sendReportAbusePacket(exec)
            ClientScriptOpCode.CHAT_GETHISTORYMESSAGE -> chatGetHistoryMessage(exec)
            ClientScriptOpCode.CHAT_GETHISTORYTYPE -> chatGetHistoryType(exec)
            ClientScriptOpCode.CHAT_GETFILTER_PRIVATE -> setPrivateFilter(exec)
            ClientScriptOpCode.CHAT_SETMODE -> chatSetMode(exec)
            ClientScriptOpCode.CHAT_SENDPUBLIC -> chatSendPublic(exec)
            ClientScriptOpCode.CHAT_SENDPRIVATE -> chatSendPrivate(exec)
            ClientScriptOpCode.CHAT_GETHISTORYNAME -> chatGetHistoryName(exec)
            ClientScriptOpCode.CHAT_GETHISTORYCLAN -> chatGetHistoryClan(exec)
            ClientScriptOpCode.CHAT_GETHISTORYPHRASE -> chatGetHistoryPhrase(exec)
            ClientScriptOpCode.CHAT_PLAYERNAME_UNFILTERED -> chatPlayerNameUnfiltered(exec)
            ClientScriptOpCode.CHAT_GETFILTER_TRADE -> setTradeFilter(exec)
            ClientScriptOpCode.CHAT_GETHISTORYLENGTH -> chatGetHistoryLength(exec)
            ClientScriptOpCode.CHATLINE_GETEFFECTFLAGS -> chatlineGeteffectflags(exec)
            ClientScriptOpCode.UNKNOWN_COMMAND_5019 -> unknownCommand5019(exec)
            ClientScriptOpCode.CHAT_PLAYERNAME -> chatPlayerName(exec)
            ClientScriptOpCode.CHATLINE_GETUID -> chatlineGetUid(exec)
            ClientScriptOpCode.CHAT_GETPREVUID -> chatGetPrevUid(exec)
            ClientScriptOpCode.CHATLINE_GETSIMPLENAME -> chatlineGetSimpleName(exec)
            else -> throw IllegalStateException("opcode $operation is not handled by ConfigTypeChatOps")
        }
    }

    /**
     * Pushes 1 while Client.hasDisplayNamePending is set, otherwise 0; it pops nothing.
     */
    @JvmStatic
    fun unusedLoginGlobalBool(executor: CS2Executor) {
        // Push idiom used throughout: the pointer is pre-incremented and the value is stored at
        // pointer minus one, so with intStackPtr at 4 the value lands in slot 4 and the pointer
        // ends at 5.
        executor.intStack[++executor.intStackPtr - 1] = if (Client.hasDisplayNamePending) 1 else 0
    }

    /**
     * Pops a history index and pushes that line's type, or -1 when ChatBox.getLine returns null
     * for the index.
     */
    @JvmStatic
    fun chatGetHistoryType(executor: CS2Executor) {
        // Pop idiom: the pointer is decremented first and then read, so with intStackPtr at 5 this
        // reads slot 4 and leaves the pointer at 4, where the result is then written.
        val index: Int = executor.intStack[--executor.intStackPtr]
        val chatLine: ChatLine? = ChatBox.getLine(index)
        var type: Int = -1
        if (chatLine != null) {
            type = chatLine.type
        }
        executor.intStack[++executor.intStackPtr - 1] = type
    }

    /**
     * Walks the results of the last find call. Each call pushes the next item id from
     * CS2QueryResults, and once hasNext is false it pushes -1, which scripts can use as the end
     * marker.
     */
    @JvmStatic
    fun ocFindnext(executor: CS2Executor) {
        if (CS2QueryResults.hasNext()) {
            executor.intStack[++executor.intStackPtr - 1] = CS2QueryResults.next()
        } else {
            executor.intStack[++executor.intStackPtr - 1] = -1
        }
    }

    /**
     * Pushes the local player's usernameWithTitle onto the string stack; when there is no local
     * player, or its username is null, an empty string is pushed instead.
     */
    @JvmStatic
    fun chatPlayerNameUnfiltered(executor: CS2Executor) {
        var name: String? = null
        if (PlayerUpdate.MY_PLAYER != null) {
            name = if (PlayerUpdate.MY_PLAYER!!.username != null) PlayerUpdate.MY_PLAYER!!.usernameWithTitle else ""
        } else {
            name = ""
        }
        executor.stringStack[++executor.stringStackPtr - 1] = name
    }

    /**
     * Pops a history index and pushes the line's quickchatMessageId, or -1 when no line exists at
     * that index.
     */
    @JvmStatic
    fun chatGetHistoryPhrase(executor: CS2Executor) {
        val index: Int = executor.intStack[--executor.intStackPtr]
        val chatLine: ChatLine? = ChatBox.getLine(index)
        var quickchatId: Int = -1
        if (chatLine != null) {
            quickchatId = chatLine.quickchatMessageId
        }
        executor.intStack[++executor.intStackPtr - 1] = quickchatId
    }

    /**
     * The param's own type chooses the stack. A string param pushes onto the string stack with
     * defaultString as the default. Otherwise it pushes onto the int stack with defaultInt, so the
     * script must expect the matching stack.
     */
    @JvmStatic
    fun ncParam(executor: CS2Executor) {
        // Two ints are popped at once by lowering the pointer by two: slot ptr holds the NPC id
        // pushed first and slot ptr+1 the param id pushed second. With intStackPtr at 6, npcId is
        // slot 4, paramId is slot 5, and an int result is later written back to slot 4.
        executor.intStackPtr -= 2
        val npcId: Int = executor.intStack[executor.intStackPtr]
        val paramId: Int = executor.intStack[executor.intStackPtr + 1]
        val paramType: ParamType = TypeLists.PARAMS!!.list(paramId)
        if (paramType.isString) {
            // The int pointer was already lowered by two, so a string result leaves the int stack
            // two slots shorter than before the call, while an int result leaves it one slot
            // shorter.
            executor.stringStack[++executor.stringStackPtr - 1] = TypeLists.NPC!!.list(npcId)
                .getCS2Param(
                    paramId,
                    paramType.defaultString
                )
        } else {
            executor.intStack[++executor.intStackPtr - 1] = TypeLists.NPC!!.list(npcId)
                .getCs2Value(paramId, paramType.defaultInt)
        }
    }

    /**
     * Pushes the number of lines ChatBox reports, the count scripts can pair with the index-based
     * history getters in this object.
     */
    @JvmStatic
    fun chatGetHistoryLength(executor: CS2Executor) {
        executor.intStack[++executor.intStackPtr - 1] = ChatBox.getLineCount()
    }

    /**
     * Same two-operand layout as ncParam with a sequence id in place of the NPC id: the sequence
     * id is read from the lower slot and the param id from the one above it, and the param type
     * decides whether getCs2Object fills the string stack or getCs2Integer the int stack.
     */
    @JvmStatic
    fun getAnimationParam(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val seqId: Int = executor.intStack[executor.intStackPtr]
        val paramId: Int = executor.intStack[executor.intStackPtr + 1]
        val paramType: ParamType = TypeLists.PARAMS!!.list(paramId)
        if (paramType.isString) {
            executor.stringStack[++executor.stringStackPtr - 1] = TypeLists.SEQ!!.list(seqId)
                .getCs2Object(
                    paramId,
                    paramType.defaultString
                )
        } else {
            executor.intStack[++executor.intStackPtr - 1] = TypeLists.SEQ!!.list(seqId).getCs2Integer(
                paramId,
                paramType.defaultInt
            )
        }
    }

    /**
     * Pops an item id and pushes its uncerted counterpart. When the item has both a cert template
     * and a linked certId, the linked id is pushed; anything else is pushed back unchanged. For
     * example, an item with certTemplateId 10 and certId 995 yields 995, while one with
     * certTemplateId -1 yields its own id.
     */
    @JvmStatic
    fun ocUncert(executor: CS2Executor) {
        val objId: Int = executor.intStack[--executor.intStackPtr]
        val objType: ItemType = TypeLists.OBJ!!.list(objId)
        // if it's a cert, return the linked uncerted item
        if (objType.certTemplateId >= 0 && objType.certId >= 0) {
            executor.intStack[++executor.intStackPtr - 1] = objType.certId
        } else {
            executor.intStack[++executor.intStackPtr - 1] = objId
        }
    }

    /**
     * Mirror of ocUncert that follows the same certId link in the other direction: only an item
     * with certTemplateId -1 and a certId of 0 or more is mapped. A cert item, or one with certId
     * -1, comes back as its own id, so certing a cert leaves it as it is.
     */
    @JvmStatic
    fun ocCert(executor: CS2Executor) {
        val objId: Int = executor.intStack[--executor.intStackPtr]
        val objType: ItemType = TypeLists.OBJ!!.list(objId)
        // if it's an uncerted item that can be certed
        if (objType.certTemplateId == -1 && objType.certId >= 0) {
            executor.intStack[++executor.intStackPtr - 1] = objType.certId
        } else {
            executor.intStack[++executor.intStackPtr - 1] = objId
        }
    }

    /**
     * Pops an item id and pushes the value field of its definition as stored, with no adjustment
     * for stacks or certs.
     */
    @JvmStatic
    fun ocCost(executor: CS2Executor) {
        val objId: Int = executor.intStack[--executor.intStackPtr]
        executor.intStack[++executor.intStackPtr - 1] = TypeLists.OBJ!!.list(objId).value
    }

    /**
     * Pops a history index and pushes that line's time field, or -1 when the index has no line.
     */
    @JvmStatic
    fun chatGetPrevUid(executor: CS2Executor) {
        val index: Int = executor.intStack[--executor.intStackPtr]
        val chatLine: ChatLine? = ChatBox.getLine(index)
        var cycles: Int = -1
        if (chatLine != null) {
            cycles = chatLine.time
        }
        executor.intStack[++executor.intStackPtr - 1] = cycles
    }

    /**
     * Operands are one string, the name filter, and three ints in push order: tradeableOnly,
     * paramId and the query value. The query fills CS2QueryResults as a side effect and only the
     * hit count is pushed; scripts then read the ids through OC_FINDNEXT.
     */
    @JvmStatic
    fun itemFindParamInt(executor: CS2Executor) {
        val itemName: String = executor.stringStack[--executor.stringStackPtr] as String
        executor.intStackPtr -= 3
        val tradeableOnly: Int = executor.intStack[executor.intStackPtr]
        val paramId: Int = executor.intStack[executor.intStackPtr + 1]
        val paramIntQuery: Int = executor.intStack[executor.intStackPtr + 2]
        // tradeableOnly counts as set only when it is exactly 1; any other value, 0 or 2 alike,
        // passes false.
        StaticMethods.queryItemParamInt(itemName, tradeableOnly == 1, paramId, paramIntQuery)
        executor.intStack[++executor.intStackPtr - 1] = CS2QueryResults.count
    }

    /**
     * Name-only search: pops the name string and the tradeableOnly int, runs the query, then
     * pushes CS2QueryResults.count, so the pushed count is whatever the query left there.
     */
    @JvmStatic
    fun ocFind(executor: CS2Executor) {
        val itemName: String = executor.stringStack[--executor.stringStackPtr] as String
        val tradeableOnly: Int = executor.intStack[--executor.intStackPtr]
        StaticMethods.queryItemNoParams(itemName, tradeableOnly == 1)
        executor.intStack[++executor.intStackPtr - 1] = CS2QueryResults.count
    }

    /**
     * Loc params come from the loc type list held by Resource.mapRegion, so mapRegion must be set
     * or the !! throws. The string default is also asserted non-null with !!, so a string param
     * whose defaultString is null throws here rather than pushing a fallback.
     */
    @JvmStatic
    fun getObjectParam(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val locId: Int = executor.intStack[executor.intStackPtr]
        val paramId: Int = executor.intStack[executor.intStackPtr + 1]
        val paramType: ParamType = TypeLists.PARAMS!!.list(paramId)
        if (paramType.isString) {
            executor.stringStack[++executor.stringStackPtr - 1] =
                Resource.mapRegion!!.loctypeList.list(locId)
                    .getParamsString(paramId, paramType.defaultString!!)
        } else {
            executor.intStack[++executor.intStackPtr - 1] =
                Resource.mapRegion!!.loctypeList.list(locId)
                    .getParamsInt(paramId, paramType.defaultInt)
        }
    }

    /**
     * Pushes the current ChatBox.PUBLIC_FILTER value; it only reads the setting and changes
     * nothing.
     */
    @JvmStatic
    fun setPublicFilter(executor: CS2Executor) {
        executor.intStack[++executor.intStackPtr - 1] = ChatBox.PUBLIC_FILTER
    }

    /**
     * Pops an item id and pushes the name from its definition onto the string stack.
     */
    @JvmStatic
    fun ocName(executor: CS2Executor) {
        val objId: Int = executor.intStack[--executor.intStackPtr]
        executor.stringStack[++executor.stringStackPtr - 1] = TypeLists.OBJ!!.list(objId).name
    }

    /**
     * Pops the requested name and records the outcome in Client.displayNameChangeState, which
     * unusedPacketSetGlobalByte later reports: -5 when the game state is not UNK_0 or a login is
     * under way, -4 when the name is longer than 20 characters, and -1 once a request packet is
     * queued on the lobby connection.
     */
    @JvmStatic
    fun sendDisplayNameChangeRequest(executor: CS2Executor) {
        val displayName: String = executor.stringStack[--executor.stringStackPtr] as String
        // The state checks come before the length check, so a 25-character name sent during a
        // login yields -5, not -4.
        if (Client.gameState != GameState.UNK_0 || LoginManager.isLoginInProgress()) {
            Client.displayNameChangeState = -5
        } else {
            // Length counts Kotlin chars, so a 20-char name passes and a 21-char name is rejected.
            if (displayName.length > 20) {
                Client.displayNameChangeState = -4
            } else {
                Client.displayNameChangeState = -1
                val packet: TcpPacket = PacketEncoder.createPacket(
                    ClientProt.DEPRECATED_97_SERVERPACKET_52,
                    Client.LOBBY_CONNECTION_CONTEXT.isaac
                )
                // The placeholder byte is written before the payload because the size is only
                // known after writeString; position marks where the payload starts.
                packet.buffer?.writeByte(0) // reserve 1 byte
                val position: Int = packet.buffer!!.currentPosition
                packet.buffer?.writeString(displayName)
                // The difference between the end position and the recorded start is the payload
                // length alone, without the placeholder byte; a start of 3 and an end of 10 gives
                // 7.
                packet.buffer?.writeIndex(packet.buffer?.currentPosition!! - position) // write the real size
                // This request goes on the lobby connection, unlike the chat packets below, which
                // use Client.connectionContext.
                Client.LOBBY_CONNECTION_CONTEXT.queuePacket(packet)
            }
        }
    }

    /**
     * Pushes 1 only when the stackable field equals 1; any other stored value gives 0.
     */
    @JvmStatic
    fun ocStackable(executor: CS2Executor) {
        val objId: Int = executor.intStack[--executor.intStackPtr]
        val objType: ItemType = TypeLists.OBJ!!.list(objId)
        executor.intStack[++executor.intStackPtr - 1] = if (objType.stackable == 1) 1 else 0
    }

    /**
     * Pops an item id and a 1-based inventory option number and pushes that option's text. Options
     * 1 to 5 map to array slots 0 to 4, so option 5 reads slot 4; 0, 6 or a null slot push an
     * empty string.
     */
    @JvmStatic
    fun ocIop(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val objId: Int = executor.intStack[executor.intStackPtr]
        val op: Int = executor.intStack[executor.intStackPtr + 1]
        val objType: ItemType = TypeLists.OBJ!!.list(objId)
        // The range tests run before the array read and || short-circuits, so an out-of-range op
        // never indexes inventoryActions; the array itself must be non-null or !! throws.
        if (op < 1 || op > 5 || objType.inventoryActions!![op - 1] == null) {
            executor.stringStack[++executor.stringStackPtr - 1] = ""
        } else {
            executor.stringStack[++executor.stringStackPtr - 1] =
                objType.inventoryActions!![op - 1]
        }
    }

    /**
     * Like chatPlayerNameUnfiltered but pushes displayName; an empty string is pushed when there
     * is no local player or its username is null.
     */
    @JvmStatic
    fun chatPlayerName(executor: CS2Executor) {
        var displayName: String? = null
        displayName = if (PlayerUpdate.MY_PLAYER != null) {
            if (PlayerUpdate.MY_PLAYER!!.username != null) {
                PlayerUpdate.MY_PLAYER!!.displayName
            } else {
                ""
            }
        } else {
            ""
        }
        executor.stringStack[++executor.stringStackPtr - 1] = displayName
    }

    /**
     * Pops a history index and pushes the line's identifier, or -1 when there is no line at that
     * index.
     */
    @JvmStatic
    fun chatlineGetUid(executor: CS2Executor) {
        val index: Int = executor.intStack[--executor.intStackPtr]
        val chatLine: ChatLine? = ChatBox.getLine(index)
        var uid: Int = -1
        if (chatLine != null) {
            uid = chatLine.identifier
        }
        executor.intStack[++executor.intStackPtr - 1] = uid
    }

    /**
     * Takes two strings and two ints. The strings in push order are the name filter and then the
     * param text to match; the ints are tradeableOnly and then paramId.
     * CS2Executor.queryItemParamString takes its arguments in a different order from the int
     * variant: tradeable flag first, then name, text and param id.
     */
    @JvmStatic
    fun itemFindParamStr(executor: CS2Executor) {
        // Both pointers are lowered before any read, so slot stringStackPtr is the first string
        // pushed and slot stringStackPtr+1 the second; the count pushed at the end lands in the
        // slot tradeableOnly came from.
        executor.stringStackPtr -= 2
        executor.intStackPtr -= 2
        val itemName: String = executor.stringStack[executor.stringStackPtr] as String
        val tradeableOnly: Int = executor.intStack[executor.intStackPtr]
        val paramId: Int = executor.intStack[executor.intStackPtr + 1]
        val paramString: String = executor.stringStack[executor.stringStackPtr + 1] as String
        CS2Executor.queryItemParamString(tradeableOnly == 1, itemName, paramString, paramId)
        executor.intStack[++executor.intStackPtr - 1] = CS2QueryResults.count
    }

    /**
     * Pops an item id and pushes wearPos2 from its definition; ocWearpos and ocWearpos3 do the
     * same for wearPos and wearPos3.
     */
    @JvmStatic
    fun ocWearpos2(executor: CS2Executor) {
        val objId: Int = executor.intStack[--executor.intStackPtr]
        executor.intStack[++executor.intStackPtr - 1] = TypeLists.OBJ!!.list(objId).wearPos2
    }

    /**
     * Pushes 1 for a members-only item, 0 otherwise.
     */
    @JvmStatic
    fun ocMembers(executor: CS2Executor) {
        val objId: Int = executor.intStack[--executor.intStackPtr]
        executor.intStack[++executor.intStackPtr - 1] =
            if (TypeLists.OBJ!!.list(objId).membersOnly) 1 else 0
    }

    /**
     * Pops a history index and pushes the line's simpleName; a missing line and a null name both
     * give an empty string, so scripts cannot tell the two apart.
     */
    @JvmStatic
    fun chatlineGetSimpleName(executor: CS2Executor) {
        val index: Int = executor.intStack[--executor.intStackPtr]
        val chatLine: ChatLine? = ChatBox.getLine(index)
        var simpleName: String = ""
        if (chatLine != null && chatLine.simpleName != null) {
            simpleName = chatLine.simpleName!!
        }
        executor.stringStack[++executor.stringStackPtr - 1] = simpleName
    }

    /**
     * Pops a history index and pushes the line's message text, falling back to an empty string
     * when the line or its message is null.
     */
    @JvmStatic
    fun chatGetHistoryMessage(executor: CS2Executor) {
        val index: Int = executor.intStack[--executor.intStackPtr]
        val chatLine: ChatLine? = ChatBox.getLine(index)
        var message: String = ""
        if (chatLine != null && chatLine.message != null) {
            message = chatLine.message!!
        }
        executor.stringStack[++executor.stringStackPtr - 1] = message
    }

    /**
     * Item version of the param lookup, with the item id below the param id on the int stack. A
     * string param pushes getCs2String with the param's defaultString and an int param pushes
     * getCs2Integer with defaultInt. With intStackPtr at 2, objId is slot 0 and paramId slot 1.
     */
    @JvmStatic
    fun getItemParam(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val objId: Int = executor.intStack[executor.intStackPtr]
        val paramId: Int = executor.intStack[executor.intStackPtr + 1]
        val paramType: ParamType = TypeLists.PARAMS!!.list(paramId)
        if (paramType.isString) {
            executor.stringStack[++executor.stringStackPtr - 1] = TypeLists.OBJ!!.list(objId)
                .getCs2String(
                    paramId,
                    paramType.defaultString
                )
        } else {
            executor.intStack[++executor.intStackPtr - 1] = TypeLists.OBJ!!.list(objId)
                .getCs2Integer(paramId, paramType.defaultInt)
        }
    }

    /**
     * Pushes the id of ChatBox.PRIVATE_FILTER, or -1 when no private filter is set; unlike the
     * public and trade getters this one reads a nullable object, which is why it needs the null
     * check.
     */
    @JvmStatic
    fun setPrivateFilter(executor: CS2Executor) {
        if (ChatBox.PRIVATE_FILTER == null) {
            executor.intStack[++executor.intStackPtr - 1] = -1
        } else {
            executor.intStack[++executor.intStackPtr - 1] = ChatBox.PRIVATE_FILTER!!.id
        }
    }

    /**
     * Pops an item id and pushes its multiStackSize field unchanged.
     */
    @JvmStatic
    fun ocMultiStackSize(executor: CS2Executor) {
        val objId: Int = executor.intStack[--executor.intStackPtr]
        executor.intStack[++executor.intStackPtr - 1] = TypeLists.OBJ!!.list(objId).multiStackSize
    }

    /**
     * Reports the display-name request state set by sendDisplayNameChangeRequest and then consumes
     * it: any value other than -1 is replaced by -6 after being pushed, while -1 is left for later
     * calls. For example, state -4 pushes -4 and becomes -6, and a second call then pushes -6.
     */
    @JvmStatic
    fun unusedPacketSetGlobalByte(executor: CS2Executor) {
        // The push has to come before the reset; in the reverse order scripts would only ever see
        // -6 or -1.
        executor.intStack[++executor.intStackPtr - 1] = Client.displayNameChangeState
        if (Client.displayNameChangeState != -1) {
            Client.displayNameChangeState = -6
        }
    }

    /**
     * Pops a history index and pushes the line's effectFlags; a missing line gives 0 rather than
     * the -1 used by the other int getters, so it reports no flags.
     */
    @JvmStatic
    fun chatlineGeteffectflags(executor: CS2Executor) {
        val index: Int = executor.intStack[--executor.intStackPtr]
        val chatLine: ChatLine? = ChatBox.getLine(index)
        var effectFlags: Int = 0
        if (chatLine != null) {
            effectFlags = chatLine.effectFlags
        }
        executor.intStack[++executor.intStackPtr - 1] = effectFlags
    }

    /**
     * Struct version of the param lookup, with the struct id below the param id on the int stack.
     * A null defaultString is replaced by an empty string before the lookup, so a string param
     * without a default still has a fallback.
     */
    @JvmStatic
    fun getStructParam(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val structId: Int = executor.intStack[executor.intStackPtr]
        val paramId: Int = executor.intStack[executor.intStackPtr + 1]
        val paramType: ParamType = TypeLists.PARAMS!!.list(paramId)
        if (paramType.isString) {
            executor.stringStack[++executor.stringStackPtr - 1] =
                TypeLists.STRUCT!!.getStruct(structId)
                    .getString(paramId, paramType.defaultString ?: "")
        } else {
            executor.intStack[++executor.intStackPtr - 1] =
                TypeLists.STRUCT!!.getStruct(structId).getInteger(paramId, paramType.defaultInt)
        }
    }

    /**
     * Pops a history index and pushes the line's clan, or an empty string when the line or its
     * clan is null.
     */
    @JvmStatic
    fun chatGetHistoryClan(executor: CS2Executor) {
        val index: Int = executor.intStack[--executor.intStackPtr]
        val chatLine: ChatLine? = ChatBox.getLine(index)
        var clan: String = ""
        if (chatLine != null && chatLine.clan != null) {
            clan = chatLine.clan!!
        }
        executor.stringStack[++executor.stringStackPtr - 1] = clan
    }

    /**
     * Pops a history index and pushes the line's crownedName, or an empty string when the line or
     * the name is null; unknownCommand5019 does the same for the name field.
     */
    @JvmStatic
    fun chatGetHistoryName(executor: CS2Executor) {
        val index: Int = executor.intStack[--executor.intStackPtr]
        val chatLine: ChatLine? = ChatBox.getLine(index)
        var crownedName = ""
        if (chatLine != null && chatLine.crownedName != null) {
            crownedName = chatLine.crownedName!!
        }
        executor.stringStack[++executor.stringStackPtr - 1] = crownedName
    }

    /**
     * Pops an item id and pushes the wearPos field of its definition.
     */
    @JvmStatic
    fun ocWearpos(executor: CS2Executor) {
        val objId: Int = executor.intStack[--executor.intStackPtr]
        executor.intStack[++executor.intStackPtr - 1] = TypeLists.OBJ!!.list(objId).wearPos
    }

    /**
     * Pops a mode value and queues a CHAT_TYPE packet carrying it as one byte on
     * Client.connectionContext; no range check is applied, so writeByte receives the int exactly
     * as popped.
     */
    @JvmStatic
    fun chatSetMode(executor: CS2Executor) {
        val mode: Int = executor.intStack[--executor.intStackPtr]
        val connection: BufferedConnectionContext? = Client.connectionContext
        val packet: TcpPacket =
            PacketEncoder.createPacket(ClientProt.CHAT_TYPE, connection?.isaac)
        packet.buffer?.writeByte(mode)
        connection!!.queuePacket(packet)
    }

    /**
     * Operands are two strings, the reported name and then a comment, and two ints, the rule id
     * and then the mute flag. A null comment becomes empty and a longer one is cut to its first 80
     * characters before sizing, so the size byte matches the comment actually written.
     */
    @JvmStatic
    fun sendReportAbusePacket(executor: CS2Executor) {
        executor.stringStackPtr -= 2
        val reportedName: String = executor.stringStack[executor.stringStackPtr] as String
        var comment: String? = executor.stringStack[executor.stringStackPtr + 1] as String?
        executor.intStackPtr -= 2
        val ruleId: Int = executor.intStack[executor.intStackPtr]
        val mute: Int = executor.intStack[executor.intStackPtr + 1]
        if (comment == null) {
            comment = ""
        }
        if (comment.length > 80) {
            comment = comment.substring(0, 80)
        }
        val connection: BufferedConnectionContext = Client.connectionContext!!
        val packet: TcpPacket = PacketEncoder.createPacket(
            ClientProt.REPORT_ABUSE,
            connection.isaac
        )
        // The size byte is computed up front rather than backfilled: 2 covers the rule and mute
        // bytes, plus TextUtils.getLength for each of the two strings.
        packet.buffer?.writeByte(
            2 + TextUtils.getLength(reportedName) + TextUtils.getLength(
                comment
            )
        )
        packet.buffer?.writeString(reportedName)
        // The rule id is sent one lower than the script passes it, so rule 1 goes out as 0.
        packet.buffer?.writeByte(ruleId - 1)
        packet.buffer?.writeByte(mute)
        packet.buffer?.writeString(comment)
        connection.queuePacket(packet)
    }

    /**
     * Ground-option counterpart of ocIop: option numbers 1 to 5 read groundActions slots 0 to 4,
     * and an out-of-range number or a null slot pushes an empty string.
     */
    @JvmStatic
    fun ocOp(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val objId: Int = executor.intStack[executor.intStackPtr]
        val op: Int = executor.intStack[executor.intStackPtr + 1]
        val objType: ItemType = TypeLists.OBJ!!.list(objId)
        if (op < 1 || op > 5 || objType.groundActions!![op - 1] == null) {
            executor.stringStack[++executor.stringStackPtr - 1] = ""
        } else {
            executor.stringStack[++executor.stringStackPtr - 1] =
                objType.groundActions!![op - 1]
        }
    }

    /**
     * Pops an item id and pushes wearPos3 from its definition.
     */
    @JvmStatic
    fun ocWearpos3(executor: CS2Executor) {
        val objId: Int = executor.intStack[--executor.intStackPtr]
        executor.intStack[++executor.intStackPtr - 1] = TypeLists.OBJ!!.list(objId).wearPos3
    }

    /**
     * Pushes 1 when the item defines its own tooltip colour, the same test ocMiniMenuColour uses
     * to choose that colour first.
     */
    @JvmStatic
    fun ocMiniMenuColourOverridden(executor: CS2Executor) {
        val objId: Int = executor.intStack[--executor.intStackPtr]
        executor.intStack[++executor.intStackPtr - 1] =
            if (TypeLists.OBJ!!.list(objId).hasTooltipColor) 1 else 0
    }

    /**
     * Pops an item id and a 1-based option number and pushes the custom cursor id for that option,
     * or -1. The option is made 0-based before the comparison, so a script passing 3 matches a
     * customCursorOp of 2. customCursorOp1 is tested first, so if both ops equal the option,
     * customCursorId1 wins.
     */
    @JvmStatic
    fun ocIcursor(executor: CS2Executor) {
        executor.intStackPtr -= 2
        val objId: Int = executor.intStack[executor.intStackPtr]
        val op: Int = executor.intStack[executor.intStackPtr + 1] - 1
        val objType: ItemType = TypeLists.OBJ!!.list(objId)
        if (op == objType.customCursorOp1) {
            executor.intStack[++executor.intStackPtr - 1] = objType.customCursorId1
        } else if (op == objType.customCursorOp2) {
            executor.intStack[++executor.intStackPtr - 1] = objType.customCursorId2
        } else {
            executor.intStack[++executor.intStackPtr - 1] = -1
        }
    }

    /**
     * Rewinds the shared result cursor so OC_FINDNEXT returns the last search's hits again from
     * the start without rerunning the query.
     */
    @JvmStatic
    fun ocFindrestart() {
        CS2QueryResults.cursor = 0
    }

    /**
     * Pops a history index and pushes the line's name field, or an empty string when the line or
     * the name is null.
     */
    @JvmStatic
    fun unknownCommand5019(executor: CS2Executor) {
        val index: Int = executor.intStack[--executor.intStackPtr]
        val chatLine: ChatLine? = ChatBox.getLine(index)
        var name: String = ""
        if (chatLine != null && chatLine.name != null) {
            name = chatLine.name!!
        }
        executor.stringStack[++executor.stringStackPtr - 1] = name
    }

    /**
     * Pops the recipient and message strings before the permission check, so the string stack
     * stays balanced even when nothing is sent. A player with rights 0 who is on quickchat without
     * a verified email, or who is quickchat-only, sends nothing.
     */
    @JvmStatic
    fun chatSendPrivate(executor: CS2Executor) {
        executor.stringStackPtr -= 2
        val recipient: String = executor.stringStack[executor.stringStackPtr] as String
        val message: String? = executor.stringStack[executor.stringStackPtr + 1] as String?
        if (Client.PLAYER_RIGHTS == 0 && ((Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS) || Client.IS_QUICKCHAT_ONLY)) {
            // Returning here queues no packet and pushes nothing; the handler never pushes a
            // result in either case.
            return
        }
        val connection: BufferedConnectionContext = Client.connectionContext!!
        val packet: TcpPacket = PacketEncoder.createPacket(
            ClientProt.SEND_PRIVATE_MESSAGE,
            connection.isaac
        )
        // Private messages use a two-byte size placeholder and writeShortLength, where public chat
        // uses a single byte.
        packet.buffer?.writeShort(0) // reserve the 2bytes
        val position: Int = packet.buffer!!.currentPosition
        packet.buffer?.writeString(recipient)
        // Encoding of the message text is left to PacketEncoder.chatMessageToBuffer; the size
        // written afterwards covers the recipient and the encoded message together.
        PacketEncoder.chatMessageToBuffer(packet.buffer as Packet?, message)
        packet.buffer?.writeShortLength(packet.buffer?.currentPosition!! - position) // write the real pdu size
        connection.queuePacket(packet)
    }

    /**
     * Picks a colour in a fixed order: the item's own tooltipColor when it has one, otherwise the
     * members default for a members-only item, otherwise the free default, both defaults coming
     * from INTERACTION_DEFAULTS.
     */
    @JvmStatic
    fun ocMiniMenuColour(executor: CS2Executor) {
        val objId: Int = executor.intStack[--executor.intStackPtr]
        val objType: ItemType = TypeLists.OBJ!!.list(objId)
        var color: Int = 0
        if (objType.hasTooltipColor) {
            color = objType.tooltipColor
        } else if (objType.membersOnly) {
            color = TypeLists.INTERACTION_DEFAULTS!!.tooltipColorP2p
        } else {
            color = TypeLists.INTERACTION_DEFAULTS!!.tooltipColorF2p
        }
        executor.intStack[++executor.intStackPtr - 1] = color
    }

    /**
     * Pushes the current ChatBox.TRADE_FILTER value.
     */
    @JvmStatic
    fun setTradeFilter(executor: CS2Executor) {
        executor.intStack[++executor.intStackPtr - 1] = ChatBox.TRADE_FILTER
    }

    /**
     * Pops a message, strips an optional colour prefix and then an optional effect prefix, and
     * queues a CHAT packet carrying colour, effect and the remaining text. The same quickchat
     * restriction as for private messages applies, after the pop.
     */
    @JvmStatic
    fun chatSendPublic(executor: CS2Executor) {
        var message: String = executor.stringStack[--executor.stringStackPtr] as String
        if (Client.PLAYER_RIGHTS == 0 && ((Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS) || Client.IS_QUICKCHAT_ONLY)) {
            return
        }
        // Prefixes are matched against a lowercased copy but cut from the original, so the rest of
        // the text keeps its case; a message beginning with the red prefix in capitals still gets
        // colour 1 with the remaining text unchanged.
        var lower: String = message.lowercase(Locale.ROOT)
        var color: Int = 0
        // English prefixes are tried first in a fixed order and the first match wins: yellow 0,
        // red 1, green 2, cyan 3, purple 4, white 5, flash1 to flash3 6 to 8, glow1 to glow3 9 to
        // 11. With no prefix the colour stays 0.
        if (lower.startsWith(LocalizedText.YELLOW.translate(Language.ENGLISH))) {
            color = 0
            message =
                message.substring(LocalizedText.YELLOW.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.RED.translate(Language.ENGLISH))) {
            color = 1
            message = message.substring(LocalizedText.RED.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.GREEN.translate(Language.ENGLISH))) {
            color = 2
            message =
                message.substring(LocalizedText.GREEN.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.CYAN.translate(Language.ENGLISH))) {
            color = 3
            message = message.substring(LocalizedText.CYAN.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.PURPLE.translate(Language.ENGLISH))) {
            color = 4
            message =
                message.substring(LocalizedText.PURPLE.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.WHITE.translate(Language.ENGLISH))) {
            color = 5
            message =
                message.substring(LocalizedText.WHITE.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.FLASH1.translate(Language.ENGLISH))) {
            color = 6
            message =
                message.substring(LocalizedText.FLASH1.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.FLASH2.translate(Language.ENGLISH))) {
            color = 7
            message =
                message.substring(LocalizedText.FLASH2.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.FLASH3.translate(Language.ENGLISH))) {
            color = 8
            message =
                message.substring(LocalizedText.FLASH3.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.GLOW1.translate(Language.ENGLISH))) {
            color = 9
            message =
                message.substring(LocalizedText.GLOW1.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.GLOW2.translate(Language.ENGLISH))) {
            color = 10
            message =
                message.substring(LocalizedText.GLOW2.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.GLOW3.translate(Language.ENGLISH))) {
            color = 11
            message =
                message.substring(LocalizedText.GLOW3.translate(Language.ENGLISH).length)
        } else if (Client.CURRENT_LANGUAGE != Language.ENGLISH) {
            if (lower.startsWith(
                    LocalizedText.YELLOW.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                color = 0
                message = message.substring(
                    LocalizedText.YELLOW.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.RED.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                color = 1
                message = message.substring(
                    LocalizedText.RED.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.GREEN.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                color = 2
                message = message.substring(
                    LocalizedText.GREEN.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.CYAN.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                color = 3
                message = message.substring(
                    LocalizedText.CYAN.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.PURPLE.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                color = 4
                message = message.substring(
                    LocalizedText.PURPLE.translate(
                        Client.CURRENT_LANGUAGE
                    ).length
                )
            } else if (lower.startsWith(
                    LocalizedText.WHITE.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                color = 5
                message = message.substring(
                    LocalizedText.WHITE.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.FLASH1.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                color = 6
                message = message.substring(
                    LocalizedText.FLASH1.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.FLASH2.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                color = 7
                message = message.substring(
                    LocalizedText.FLASH2.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.FLASH3.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                color = 8
                message = message.substring(
                    LocalizedText.FLASH3.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.GLOW1.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                color = 9
                message = message.substring(
                    LocalizedText.GLOW1.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.GLOW2.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                color = 10
                message = message.substring(
                    LocalizedText.GLOW2.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.GLOW3.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                color = 11
                message = message.substring(
                    LocalizedText.GLOW3.translate(Client.CURRENT_LANGUAGE).length
                )
            }
        }
        // The lowercased copy is rebuilt from the stripped text, so the effect prefix is looked
        // for after the colour prefix; an effect prefix placed before a colour prefix leaves the
        // colour prefix in the sent text.
        lower = message.lowercase(Locale.ROOT)
        var effect: Int = 0
        // Effects are wave 1, wave2 2, shake 3, scroll 4 and slide 5, and with none the effect
        // stays 0; the same English-first, then current-language order as for colours applies.
        if (lower.startsWith(LocalizedText.WAVE.translate(Language.ENGLISH))) {
            effect = 1
            message = message.substring(LocalizedText.WAVE.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.WAVE2.translate(Language.ENGLISH))) {
            effect = 2
            message = message.substring(LocalizedText.WAVE2.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.SHAKE.translate(Language.ENGLISH))) {
            effect = 3
            message = message.substring(LocalizedText.SHAKE.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.SCROLL.translate(Language.ENGLISH))) {
            effect = 4
            message = message.substring(LocalizedText.SCROLL.translate(Language.ENGLISH).length)
        } else if (lower.startsWith(LocalizedText.SLIDE.translate(Language.ENGLISH))) {
            effect = 5
            message = message.substring(LocalizedText.SLIDE.translate(Language.ENGLISH).length)
        } else if (Client.CURRENT_LANGUAGE != Language.ENGLISH) {
            if (lower.startsWith(
                    LocalizedText.WAVE.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                effect = 1
                message = message.substring(
                    LocalizedText.WAVE.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.WAVE2.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                effect = 2
                message = message.substring(
                    LocalizedText.WAVE2.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.SHAKE.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                effect = 3
                message = message.substring(
                    LocalizedText.SHAKE.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.SCROLL.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                effect = 4
                message = message.substring(
                    LocalizedText.SCROLL.translate(Client.CURRENT_LANGUAGE).length
                )
            } else if (lower.startsWith(
                    LocalizedText.SLIDE.translate(
                        Client.CURRENT_LANGUAGE
                    )
                )
            ) {
                effect = 5
                message = message.substring(
                    LocalizedText.SLIDE.translate(Client.CURRENT_LANGUAGE).length
                )
            }
        }
        val connection: BufferedConnectionContext = Client.connectionContext!!
        val packet: TcpPacket = PacketEncoder.createPacket(
            ClientProt.CHAT,
            connection.isaac
        )
        // The placeholder byte precedes colour, effect and text, and position marks the start
        // after it, so the backfilled size counts those three parts: the two single bytes plus the
        // encoded message.
        packet.buffer?.writeByte(0) // reserve 1 byte
        val position: Int = packet.buffer!!.currentPosition

        // write the colour
        packet.buffer?.writeByte(color)

        // write the effect
        packet.buffer?.writeByte(effect)

        // write the message onto the packet
        PacketEncoder.chatMessageToBuffer(packet.buffer as Packet?, message)

        // writeIndex receives the number of bytes written since position, which leaves out the
        // placeholder itself.
        packet.buffer?.writeIndex(packet.buffer?.currentPosition!! - position)
        connection.queuePacket(packet)
    }

    /**
     * Pops a BAS id and pushes a ready animation: the stand sequence when there is no random stand
     * list or it is empty, otherwise the random stand entry with the highest chance. The choice
     * involves no randomness, and strict > keeps the earliest of tied chances, so chances 20, 50,
     * 50 pick index 1.
     */
    @JvmStatic
    fun basGetAnimReady(executor: CS2Executor) {
        val basId: Int = executor.intStack[--executor.intStackPtr]
        val bas: BasType = TypeLists.BAS!!.list(basId)
        if ((bas.randomStandSequences == null) || (bas.randomStandSequences!!.size <= 0)) {
            executor.intStack[++executor.intStackPtr - 1] = bas.standSequenceId
        } else {
            var bestIndex: Int = 0
            // randomStandSequenceChances must be at least as long as randomStandSequences, since
            // the loop indexes both arrays with the same i.
            var bestChance: Int = bas.randomStandSequenceChances!![0]
            for (i in 1..<bas.randomStandSequences!!.size) {
                // if the current chance is greater than the previous best chance
                if (bas.randomStandSequenceChances!![i] > bestChance) {
                    bestIndex = i
                    bestChance = bas.randomStandSequenceChances!![i]
                }
            }
            executor.intStack[++executor.intStackPtr - 1] = bas.randomStandSequences!![bestIndex]
        }
    }
}
