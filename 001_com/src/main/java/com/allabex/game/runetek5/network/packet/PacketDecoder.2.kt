package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.ChatMessageType
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.input.camera.Camera
import com.allabex.game.runetek5.client.input.console.CommandExecutor
import com.allabex.game.runetek5.client.input.mouse.CursorManager
import com.allabex.game.runetek5.client.periodic.PulseEventQueue
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.readInvTooltips
import com.allabex.game.runetek5.graphics.ifcomponent.InterfaceRenderer
import com.allabex.game.runetek5.graphics.map.worldmap.WorldMapTrace
import com.allabex.game.runetek5.interaction.IgnoreList
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.interaction.chat.clanchat.channel.ClanChannel
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.tools.LocalizedText
import com.allabex.game.runetek5.utils.TextUtils

// Private handlers that read individual server packets from the connection buffer
// and apply their effects to the client.
class PacketDecoder {

    // <ifc>.setmodel -
    private fun decodeIfSetmodel(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val xteasKeyHash1: Int = buffer.readInt()
        val modelId: Int = buffer.readUIntInverseMiddle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfcontentUpdate(xteasKeyHash1, 1, modelId, -1)
        context.currentPacket = null
        return true
    }

    // processdevconsolecommand -
    private fun decodeProcessDevConsoleCommand(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val string: String = buffer.readString()
        CommandExecutor.executeCommand(string, false, false)
        context.currentPacket = null
        return true
    }

    // updateinvfull -
    private fun decodeUpdateInvFull(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val key: Int = buffer.readUShort()
        val flags: Int = buffer.readUByte()
        val IS_NEGATIVE_KEY: Boolean = (flags and 0x1) == 1
        ItemContainer.resetContainer(key, IS_NEGATIVE_KEY)
        val size: Int = buffer.readUShort()
        for (slot in 0 until size) {
            var quantity: Int = buffer.readUByteSubtract()
            if (quantity == 255) {
                quantity = buffer.readUIntInverseMiddle()
            }
            val id: Int = buffer.readUShortAddLittle()
            ItemContainer.setItemInContainer(key, slot, id - 1, quantity, IS_NEGATIVE_KEY)
        }
        readInvTooltips(buffer, key, size, flags, IS_NEGATIVE_KEY)
        Client.RECENTLY_USED_ITEM_CONTAINERS[Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS++ and 31] = key
        context.currentPacket = null
        return true
    }
    
    // camSetDrawOrder -
    private fun decodeSetDrawOrder(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        Client.requestVarVerifyid()
        Client.prioritizePlayerDraw = (buffer.readUByteInverse() == 1)
        context.currentPacket = null
        return true
    }

    // updateCursor
    private fun decodeSetCursor(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        InterfaceRenderer.translatedUptext = if (context.currentPacketSize > 2) buffer.readString() else
                LocalizedText.WALK_HERE.translate(Client.CURRENT_LANGUAGE!!)
        CursorManager.activeCursorId = if (context.currentPacketSize > 0) buffer.readUShort() else -1
        if (CursorManager.activeCursorId == 65535) {
            CursorManager.activeCursorId = -1
        }
        context.currentPacket = null
        return true
    }

    // camForceangle
    private fun decodeCamForceangle(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val y: Int = buffer.readUShortAdd()
        val x: Int = buffer.readUShortAddLittle()
        Client.requestVarVerifyid()
        Camera.setAngle(x, y, 0)
        context.currentPacket = null
        return true
    }

    // logout_full -
    private fun decodeLogoutFull(context: BufferedConnectionContext): Boolean {
        Client.logout(false)
        context.currentPacket = null
        return false
    }

    // MAP_PROJANIM_HALFSQ
    private fun decodeMapProjanimHalfsq(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.MAP_PROJANIM_HALFSQ.decode()
        context.currentPacket = null
        return true
    }

    // clanchannel_full
    private fun decodeClanchannelFull(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer

        Client.lastClanChannelUpdateTick = Client.serverTick
        val own: Boolean = buffer.readUByte() == 1
        if (context.currentPacketSize == 1) {
            if (own) {
                Client.CLAN_CHANNEL = null
            } else {
                Client.LISTENED_CLAN_CHANNEL = null
            }
        } else {
            if (own) {
                Client.CLAN_CHANNEL = ClanChannel(buffer)
            } else {
                Client.LISTENED_CLAN_CHANNEL = ClanChannel(buffer)
            }
        }
        context.currentPacket = null
        return true
    }

    // updategeslot
    private fun decodeUpdateGeSlot(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val slot: Int = buffer.readUByte()
        if (buffer.readUByte() == 0) {
            Client.GRAND_EXCHANGE_SLOTS[slot] = GrandExchangeSlot()
        } else {
            buffer.currentPosition--
            Client.GRAND_EXCHANGE_SLOTS[slot] = GrandExchangeSlot(buffer)
        }
        Client.lastGrandExchangeUpdateTick = Client.serverTick
        context.currentPacket = null
        return true
    }

    // <ifc>.setangle
    private fun decodeIfSetangle(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val key: Int = buffer.readInt()
        val horizontalRotation: Int = buffer.readUShortLittle()
        val verticalRotation: Int = buffer.readUShortLittle()
        val scale: Int = buffer.readUShortAddLittle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfangleUpdate(key, horizontalRotation, verticalRotation, scale)
        context.currentPacket = null
        return true
    }

    // <ifc>.settext -
    private fun decodeIfSettext(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val text: String = buffer.readString()
        val hash: Int = buffer.readUIntMiddle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIftextUpdate(hash, text)
        context.currentPacket = null
        return true
    }

    // ifOpenTop
    private fun decodeIfOpentop(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer

        val xteasKeyHash3: Int = buffer.readUIntMiddle()
        val xteasKeyHash4: Int = buffer.readUIntMiddle()
        val interfaceId: Int = buffer.readUShortAdd()
        val type: Int = buffer.readUByteSubtract()
        val xteasKeyHash2: Int = buffer.readInt()
        val xteasKeyHash1: Int = buffer.readInt()
        Client.requestVarVerifyid()
        WorldMapTrace.onOpenTop(interfaceId, type)
        if (type == 2) {
            Client.setLoadingWorldMap()
        }
        val xteas: IntArray = intArrayOf(xteasKeyHash1, xteasKeyHash2, xteasKeyHash3, xteasKeyHash4)
        Client.BASE_WINDOW_ID = interfaceId
        Interface.resetComponentSequences(interfaceId, xteas)
        WindowMode.interfaceResize(false)
        Component.runScriptsIfLoaded(Client.BASE_WINDOW_ID, xteas)
        for (interfaceIndex in 0 until 107) {
            Client.IS_COMPONENT_ON_TOP[interfaceIndex] = true
        }
        context.currentPacket = null
        return true
    }

    // <ifc>.setplayermodel_other -
    private fun decodeIfSetplayermodelOther(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val flags: Int = buffer.readUShortAdd()
        val hash: Int = buffer.readUIntMiddle()
        val data: Int = buffer.readUIntMiddle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfcontentUpdate(hash, 5, flags, data)
        context.currentPacket = null
        return true
    }

    // CAM_SMOOTHRESET
    private fun decodeCamSmoothreset(context: BufferedConnectionContext): Boolean {
        Client.requestVarVerifyid()
        Camera.smoothReset()
        context.currentPacket = null
        return true
    }

    // clientsetvarcstr_small
    private fun decodeClientSetvarcstrSmall(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val text: String = buffer.readString()
        val key: Int = buffer.readUShortAddLittle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityVarcstringUpdate(key, text)
        context.currentPacket = null
        return true
    }

    // <ifc>.setscrollpos -
    private fun decodeIfSetscrollpos(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val key: Int = buffer.readUShort()
        val flags: Int = buffer.readInt()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfscrollposUpdate(flags, key)
        context.currentPacket = null
        return true
    }

    // messageQuickchatPrivate -
    private fun decodeMessageQuickchatPrivate(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val hasPrefix: Boolean = buffer.readUByte() == 1
        val username: String = buffer.readString()
        var pureUsername: String = username
        if (hasPrefix) {
            pureUsername = buffer.readString()
        }
        val hashIdk1: Long = buffer.readUShort().toLong()
        val hashIdk2: Long = buffer.readUMedium().toLong()
        val accountPrefix: Int = buffer.readUByte()
        val qcMsgId: Int = buffer.readUShort()
        val messageUniqueHash: Long = (hashIdk1 shl 32) + hashIdk2
        var messageHashPresent = false

        for (index in 0 until 100) {
            if (Client.CHAT_MESSAGE_UNIQUE_HASHES[index] != messageUniqueHash) continue
            messageHashPresent = true
            break
        }
        if (!messageHashPresent && accountPrefix <= 1) {
            if (IgnoreList.contains(pureUsername)) {
                messageHashPresent = true
            }
        }
        if (!messageHashPresent) {
            Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageUniqueHash
            Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
            val qcMessage: String = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(qcMsgId).fillDynamicValues(buffer)
            when (accountPrefix) {
                1 -> ChatBox.writeMessage(ChatMessageType.PRIVATE_QUICKCHAT, 0, TextUtils.getCrown(0) + username, TextUtils.getCrown(0) + pureUsername, username, qcMessage, null, qcMsgId)
                2 -> ChatBox.writeMessage(ChatMessageType.PRIVATE_QUICKCHAT, 0, TextUtils.getCrown(1) + username, TextUtils.getCrown(1) + pureUsername, username, qcMessage, null, qcMsgId)
                else -> ChatBox.writeMessage(ChatMessageType.PRIVATE_QUICKCHAT, 0, username, pureUsername, username, qcMessage, null, qcMsgId)
            }
        }
        context.currentPacket = null
        return true
    }

    // <ifc>.setcolor -
    private fun decodeIfSetcolor(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val xteasKeyHash1: Int = buffer.readUIntLittle()
        val color: Int = buffer.readUShortAdd()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfcolorUpdate(xteasKeyHash1, color)
        context.currentPacket = null
        return true
    }

    // VORBIS_SOUND
    private fun decodeVorbisSound(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        var id: Int = buffer.readUShort()
        if (id == 65535) {
            id = -1
        }
        val length: Int = buffer.readUByte()
        val delay: Int = buffer.readUShort()
        val volume: Int = buffer.readUByte()
        val radius: Int = buffer.readUShort()
        AreaSoundPlayer.playSoundVorbis(id, length, delay, volume, false, radius)
        context.currentPacket = null
        return true
    }

    // runenergy -
    private fun decodeRunEnergy(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        Client.RUN_ENERGY = buffer.readUByte()
        Client.lastMiscUpdateTick = Client.serverTick
        context.currentPacket = null
        return true
    }

    // <ifc>.setplayerhead_other -
    private fun decodeIfSetplayerheadOther(context: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = context.receivedBuffer
        val xteasKeyHash1: Int = buffer.readInt()
        val playerId: Int = buffer.readUShortAddLittle()
        val hash: Int = buffer.readUIntMiddle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfcontentUpdate(hash, 3, playerId, xteasKeyHash1)
        context.currentPacket = null
        return true
    }

}
