package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.client.ChatMessageType
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.GameShell
import com.allabex.game.runetek5.client.GameState
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.TypeLists
import com.allabex.game.runetek5.config.clanvar.ClanVarTypeList
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.IFEvents
import com.allabex.game.runetek5.config.rsinterface.itemcontainer.ItemContainer
import com.allabex.game.runetek5.entity.pathingentity.PathingEntity
import com.allabex.game.runetek5.entity.pathingentity.player.PlayerUpdate
import com.allabex.game.runetek5.graphics.hint.HintTrail
import com.allabex.game.runetek5.interaction.IgnoreList
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.interaction.chat.clanchat.channel.ClanChannel
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.rendering.Renderers
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.utils.TextUtils
import java.io.IOException

class PacketDecoder {

    @Throws(IOException::class)
    private fun decodeResetAllAnimations(context: BufferedConnectionContext): Boolean {
        for (key in 0..<PlayerUpdate.players.size) {
            if (PlayerUpdate.players[key] != null) {
                PlayerUpdate.players[key]!!.currentAnimations = null
                PlayerUpdate.players[key]!!.currentSequence.update(-1)
            }
        }
        for (key in 0..<Client.npcCount) {
            (Client.NPC_ARRAY[key]!!.value as PathingEntity).currentAnimations = null
            (Client.NPC_ARRAY[key]!!.value as PathingEntity).currentSequence.update(-1)
        }
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeMessageQuickchatClanchannel(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val nonGuest: Boolean = buffer.readUByte() == 1
        val senderName: String = buffer.readString()
        val hashHigh = buffer.readUShort().toLong()
        val hashLow = buffer.readUMedium().toLong()
        val rights = buffer.readUByte()
        val qcMsgId = buffer.readUShort()
        val messageHash: Long = hashLow + ((hashHigh) shl 32)
        var ignore = false
        val clanChannel: ClanChannel? = if (nonGuest) {
            Client.CLAN_CHANNEL
        } else {
            Client.LISTENED_CLAN_CHANNEL
        }
        if (clanChannel != null) {
            for (hashIndex in 0..<100) {
                if (messageHash == Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex]) {
                    ignore = true
                    break
                }
            }
            if (rights <= 1 && IgnoreList.contains(senderName)) {
                ignore = true
            }
        } else {
            ignore = true
        }
        if (!ignore) {
            Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
            Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
            val qcMessage = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(qcMsgId).fillDynamicValues(buffer)
            val messageType: ChatMessageType = if (nonGuest) {
                ChatMessageType.CLAN_QUICKCHAT
            } else {
                ChatMessageType.GUEST_CLAN_QUICKCHAT
            }
            if (rights == 2 || rights == 3) {
                ChatBox.writeMessage(messageType, 0, TextUtils.getCrown(1) + senderName, TextUtils.getCrown(1) + senderName, senderName, qcMessage, clanChannel!!.clanName, qcMsgId)
            } else if (rights == 1) {
                ChatBox.writeMessage(messageType, 0, TextUtils.getCrown(0) + senderName, TextUtils.getCrown(0) + senderName, senderName, qcMessage, clanChannel!!.clanName, qcMsgId)
            } else {
                ChatBox.writeMessage(messageType, 0, senderName, senderName, senderName, qcMessage, clanChannel!!.clanName, qcMsgId)
            }
        }
        context.currentPacket = null
        return true

    }

    @Throws(IOException::class)
    private fun decodeVarclanSetLong(context: BufferedConnectionContext): Boolean {
        val buffer: Packet = context.receivedBuffer
        val key = buffer.readUShort()
        val value = buffer.readLong()
        if (ClanVarTypeList.CLAN_VARS == null) {
            ClanVarTypeList.CLAN_VARS = arrayOfNulls(TypeLists.CLAN_VAR!!.size)
        }
        ClanVarTypeList.CLAN_VARS!!.set(key, value)
        Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 0x1F] = key
        context.currentPacket = null
        return true

    }

    @Throws(IOException::class)
    private fun decodeMessageQuickchatFriendsChat(context: BufferedConnectionContext): Boolean {
        val buffer: Packet = context.receivedBuffer
        val hasDisplayName: Boolean = buffer.readUByte() == 1
        val username: String = buffer.readString()
        var displayName: String = username
        if (hasDisplayName) {
            displayName = buffer.readString()
        }
        val fcOwnerEncoded: Long = buffer.readLong()
        val hashHigh = buffer.readUShort().toLong()
        val hashLow = buffer.readUMedium().toLong()
        val rights = buffer.readUByte()
        val qcMsgId = buffer.readUShort()
        val messageHash: Long = ((hashHigh) shl 32) + hashLow
        var ignore = false
        var hashIndex = 0
        while (hashIndex < 100) {
            if (Client.CHAT_MESSAGE_UNIQUE_HASHES[hashIndex] == messageHash) {
                ignore = true
                break
            }
            hashIndex++
        }
        if (!ignore && rights <= 1 && IgnoreList.contains(displayName)) {
            ignore = true
        }
        if (!ignore) {
            Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
            Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
            val qcMessage = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(qcMsgId).fillDynamicValues(buffer)
            if (rights == 2) {
                ChatBox.writeMessage(ChatMessageType.FC_QUICKCHAT, 0, TextUtils.getCrown(1) + username, TextUtils.getCrown(1) + displayName, username, qcMessage, TextUtils.decodeUidName(fcOwnerEncoded), qcMsgId)
            } else if (rights == 1) {
                ChatBox.writeMessage(ChatMessageType.FC_QUICKCHAT, 0, TextUtils.getCrown(0) + username, TextUtils.getCrown(0) + displayName, username, qcMessage, TextUtils.decodeUidName(fcOwnerEncoded), qcMsgId)
            } else {
                ChatBox.writeMessage(ChatMessageType.FC_QUICKCHAT, 0, username, displayName, username, qcMessage, TextUtils.decodeUidName(fcOwnerEncoded), qcMsgId)
            }
        }
        context.currentPacket = null
        return true

    }

    @Throws(IOException::class)
    private fun decodeMessageQuickchatPrivateEcho(context: BufferedConnectionContext): Boolean {
        val buffer: Packet = context.receivedBuffer
        val who: String = buffer.readString()
        val flags = buffer.readUShort()
        val qcMessage = TypeLists.QUICK_CHAT_MESSAGE!!.listMessage(flags).fillDynamicValues(buffer)
        ChatBox.writeMessage(ChatMessageType.PRIVATE_QUICKCHAT_ECHO, 0, who, who, who, qcMessage, null, flags)
        context.currentPacket = null
        return true

    }

    @Throws(IOException::class)
    private fun decodeVarclanSetInt(context: BufferedConnectionContext): Boolean {
        val buffer: Packet = context.receivedBuffer
        val key = buffer.readUShort()
        val flags = buffer.readInt()
        if (ClanVarTypeList.CLAN_VARS == null) {
            ClanVarTypeList.CLAN_VARS = arrayOfNulls(TypeLists.CLAN_VAR!!.size)
        }
        ClanVarTypeList.CLAN_VARS!!.set(key, flags)
        Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 0x1F] = key
        context.currentPacket = null
        return true

    }

    @Throws(IOException::class)
    private fun decodeIfSettargetparam(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        var toSlot = buffer.readUShortAddLittle()
        if (toSlot == 65535) {
            toSlot = -1
        }
        val interfaceHash = buffer.readUIntInverseMiddle()
        var fromSlot = buffer.readUShort()
        if (fromSlot == 65535) {
            fromSlot = -1
        }
        val settings = buffer.readUIntLittle()
        Client.requestVarVerifyid()
        for (slot in fromSlot..toSlot) {
            val slots = (slot).toLong() + ((interfaceHash.toLong()) shl 32)
            var newSettings: IFEvents?
            val currentSettings = Client.ICOMPONENT_SETTINGS_SLOTS[slots] as IFEvents?
            if (currentSettings == null) {
                if (slot == -1) {
                    val component = Component.fromHash(interfaceHash)!!
                    newSettings = IFEvents(settings, component.targetParams!!.interfaceId)
                } else {
                    newSettings = IFEvents(settings, -1)
                }
            } else {
                newSettings = IFEvents(settings, currentSettings.interfaceId)
                currentSettings.unlink()
            }
            Client.ICOMPONENT_SETTINGS_SLOTS.put(newSettings, slots)
        }
        context.currentPacket = null
        return true

    }

    @Throws(IOException::class)
    private fun decodeIfResettargetparam(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val interfaceHash = buffer.readUIntMiddle()
        val interfaceId = buffer.readUShortAddLittle()
        var toSlot = buffer.readUShort()
        if (toSlot == 65535) {
            toSlot = -1
        }
        var fromSlot = buffer.readUShortAdd()
        if (fromSlot == 65535) {
            fromSlot = -1
        }
        Client.requestVarVerifyid()
        for (slot in fromSlot..toSlot) {
            val slots = (slot).toLong() + ((interfaceHash.toLong()) shl 32)
            var newSettings: IFEvents
            val currentSettings = Client.ICOMPONENT_SETTINGS_SLOTS[slots] as IFEvents?
            if (currentSettings == null) {
                if (slot == -1) {
                    val component = Component.fromHash(interfaceHash)!!
                    newSettings = IFEvents(component.targetParams!!.settingsHash, interfaceId)
                } else {
                    newSettings = IFEvents(0, interfaceId)
                }
            } else {
                newSettings = IFEvents(currentSettings.settingsHash, interfaceId)
                currentSettings.unlink()
            }
            Client.ICOMPONENT_SETTINGS_SLOTS.put(newSettings, slots)
        }
        context.currentPacket = null

        return true
    }

    @Throws(IOException::class)
    private fun decodeHintTrail(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
            val idx: Int = buffer.readUByte()
            val modelId = buffer.readBigSmart()
            val scene = Resource.mapRegion!!.scene
            if (scene != null) {
                if (Client.HINT_TRAILS[idx] != null) {
                    Client.HINT_TRAILS[idx]!!.removeFromScene(scene)
                    Client.HINT_TRAILS[idx] = null
                }

                if (modelId != -1) {
                    Client.HINT_TRAILS[idx] = HintTrail(Renderers.activeToolkit!!, buffer, modelId)
                    Client.HINT_TRAILS[idx]!!.addTo(scene)
                }
            }



        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeResetSounds(context: BufferedConnectionContext): Boolean {
        AreaSoundPlayer.resetSounds()
        context.currentPacket = null
        return true
    }


    @Throws(IOException::class)
    private fun decodeRequestFps(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val key = buffer.readInt()
        val flags = buffer.readInt()
        val fpsResponse = PacketEncoder.createPacket(ClientProt.SEND_FPS, context.isaac)
        fpsResponse.buffer.writeIntInverseMiddle(key)
        fpsResponse.buffer.writeIntMiddle(flags)
        fpsResponse.buffer.writeByteSubtract(GameShell.FPS.coerceAtMost(255))
        context.queuePacket(fpsResponse)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeObjAnim(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.OBJ_ANIM.decode()
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeVarclanSetByte(context: BufferedConnectionContext): Boolean {
            val buffer: Packet = context.receivedBuffer
            val key = buffer.readUShort()
            val value = buffer.readByte()
            if (ClanVarTypeList.CLAN_VARS == null) {
                ClanVarTypeList.CLAN_VARS = arrayOfNulls(TypeLists.CLAN_VAR!!.size)
            }
            ClanVarTypeList.CLAN_VARS!!.set(key, value.toInt())
            Client.CLAN_VAR_KEYS[Client.CLAN_VAR_COUNTER++ and 0x1F] = key
        context.currentPacket = null
        return true

    }

    @Throws(IOException::class)
    private fun decodeGroundItemReveal(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.GROUND_ITEM_REVEAL.decode()
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateInvStopTransmit(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
            val key = buffer.readUByteInverse()
            val flags = buffer.readUShortLittle()
            val isNegativeKey = (key and 1) == 1

            ItemContainer.deleteItemContainer(flags, isNegativeKey)
            Client.RECENTLY_USED_ITEM_CONTAINERS[Client.RECENTLY_USED_ITEM_CONTAINERS_CURSOR_POS++ and 0x1F] = flags

        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateRebootTimer(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        if (GameState.inLobby(Client.gameState)) {
            Client.REBOOT_TIMER = ((buffer.readUShort()) * 2.5f).toInt()
        } else {
            Client.REBOOT_TIMER = (buffer.readUShort()) * 30
        }

        Client.lastMiscUpdateTick = Client.serverTick
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeMidiSongLocation(context: BufferedConnectionContext): Boolean {
        UpdateZonePacket.MIDI_SONG_LOCATION.decode()
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateZonePartialFollows(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val zoneY = (buffer.readByteAdd()) shl 3
        val zonePlane = buffer.readUByteAdd()
        val zoneX = (buffer.readByteAdd()) shl 3
        UpdateZonePacket.setZone(zoneX, zoneY, zonePlane)
        context.currentPacket = null
        return true
    }

    @Throws(IOException::class)
    private fun decodeUpdateZonePartialEnclosed(context: BufferedConnectionContext): Boolean {
        val buffer = context.receivedBuffer
        val zoneY = (buffer.readByteSubtract()) shl 3
        val zonePlane = buffer.readUByteAdd()
        val zoneX = (buffer.readByte()) shl 3
        UpdateZonePacket.setZone(zoneX, zoneY, zonePlane)
        // Decode the enclosed zone sub-packets until the payload is used up.
        while (buffer.currentPosition < context.currentPacketSize) {
            val decodingPacket: UpdateZonePacket = UpdateZonePacket.entries[buffer.readUByte()]
                decodingPacket.decode()

        }
        context.currentPacket = null
        return true
    }
}
