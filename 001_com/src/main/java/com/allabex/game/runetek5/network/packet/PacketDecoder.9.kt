package com.allabex.game.runetek5.network.packet

import com.allabex.game.runetek5.buffer.Packet
import com.allabex.game.runetek5.cache.node.QueueIterator
import com.allabex.game.runetek5.client.ChatMessageType
import com.allabex.game.runetek5.client.Client
import com.allabex.game.runetek5.client.PreferenceManager
import com.allabex.game.runetek5.client.login.LoginManager
import com.allabex.game.runetek5.client.menu.MiniMenu
import com.allabex.game.runetek5.client.periodic.PulseEventQueue
import com.allabex.game.runetek5.client.window.WindowMode
import com.allabex.game.runetek5.config.Resource
import com.allabex.game.runetek5.config.clanvar.ClanVarTypeList
import com.allabex.game.runetek5.config.cutscene.CutsceneTypeList
import com.allabex.game.runetek5.config.rsinterface.Component
import com.allabex.game.runetek5.config.rsinterface.HookRequest
import com.allabex.game.runetek5.config.rsinterface.Interface
import com.allabex.game.runetek5.config.rsinterface.SubInterface
import com.allabex.game.runetek5.config.rsinterface.cs2.CS2Executor
import com.allabex.game.runetek5.encoding.HuffmanList
import com.allabex.game.runetek5.entity.pathingentity.npc.NPCUpdate
import com.allabex.game.runetek5.interaction.Ignore
import com.allabex.game.runetek5.interaction.IgnoreList
import com.allabex.game.runetek5.interaction.chat.ChatBox
import com.allabex.game.runetek5.movement.CoordGrid
import com.allabex.game.runetek5.network.BufferedConnectionContext
import com.allabex.game.runetek5.network.HostNameIdentifier
import com.allabex.game.runetek5.scene.MapRegion
import com.allabex.game.runetek5.scene.SceneGraph
import com.allabex.game.runetek5.sound.player.area.AreaSoundPlayer
import com.allabex.game.runetek5.tools.Browser
import com.allabex.game.runetek5.trigger.ClientTriggerType
import com.allabex.game.runetek5.trigger.rsinterface.IFSubActiveNpc
import com.allabex.game.runetek5.trigger.rsinterface.IFSubActiveObject
import com.allabex.game.runetek5.trigger.rsinterface.IFSubObjectPosition
import com.allabex.game.runetek5.utils.TextUtils
import com.allabex.game.runetek5.utils.Utils
import kotlin.jvm.JvmField

// Handlers that read individual server packets from the receive buffer and act on them.
object PacketDecoder {

    @JvmField
    var HOSTNAME_IDENTIFIER: HostNameIdentifier? = null

    private fun decodeIdentifyHostName(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val ip: Int = buffer.readInt()
        HOSTNAME_IDENTIFIER = HostNameIdentifier(ip)
        val hostnameLookup = Thread(HOSTNAME_IDENTIFIER, "hostname-lookup")
        hostnameLookup.priority = 5
        hostnameLookup.start()
        connection.currentPacket = null
        return true
    }

    private fun decodeIfMovesub(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val fromParentUid: Int = buffer.readUIntInverseMiddle()
        val toParentUid: Int = buffer.readInt()
        Client.requestVarVerifyid()
        val toSub: SubInterface? =
            Client.OPEN_INTERFACES!!.get(toParentUid) as SubInterface?
        val fromSub: SubInterface? =
            Client.OPEN_INTERFACES!!.get(fromParentUid) as SubInterface?
        if (fromSub != null) {
            Interface.closeChildInterface(
                fromSub,
                toSub == null || toSub.subInterfaceId != fromSub.subInterfaceId,
                false,
            )
        }
        if (toSub != null) {
            toSub.unlink()
            Client.OPEN_INTERFACES!!.put(toSub, fromParentUid)
        }
        var parent2Def: Component? = Component.fromHash(toParentUid)
        if (parent2Def != null) {
            Component.redrawComponent(parent2Def)
        }
        parent2Def = Component.fromHash(fromParentUid)
        if (parent2Def != null) {
            Component.redrawComponent(parent2Def)
            val i: Interface = Interface.INTERFACES!![parent2Def.idHash ushr 16]!!
            Component.updateEntityLayout(i, parent2Def, true)
        }
        if (Client.BASE_WINDOW_ID != -1) {
            Interface.open_sub(Client.BASE_WINDOW_ID, 1)
        }
        connection.currentPacket = null
        return true
    }

    private fun decodeOutdatedInterfacePulseEvent(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val key: Int = buffer.readUShortAdd()
        val flags: Int = buffer.readUIntInverseMiddle()
        val componentId: Int = buffer.readUShortLittle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityT13Update(flags, key + (componentId shl 16))
        connection.currentPacket = null
        return true
    }

    private fun decodeOpenSocialNetworkUrl(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        if (WindowMode.fullScreenSupported && null != WindowMode.fullScreenFrame) {
            WindowMode.requestWindowMode(
                PreferenceManager.preferences!!.fixedScreen!!.value,
                -1,
                -1,
                false,
            )
        }
        val urlBytes = ByteArray(connection.currentPacketSize)
        buffer.readBytes(urlBytes, 0, connection.currentPacketSize)
        val url: String = Utils.readString(urlBytes, 0, connection.currentPacketSize)
        val openMethod = "opensn"
        if (!Client.isApplet || !Browser.openBrowser(url, 1, openMethod)) {
            Browser.openBrowser(url, true, openMethod, Client.useBrowserAppletMode)
        }
        connection.currentPacket = null
        return true
    }

    private fun decodeRunCs2Script(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val paramTypes: String = buffer.readString()
        val scriptArgs = arrayOfNulls<Any>(
            paramTypes.length + 1,
        )
        for (paramIndex in paramTypes.length - 1 downTo 0) {
            if (paramTypes.get(paramIndex) == 's') {
                scriptArgs[paramIndex + 1] = buffer.readString()
            } else {
                scriptArgs[paramIndex + 1] = buffer.readInt()
            }
        }
        scriptArgs[0] = buffer.readInt()
        Client.requestVarVerifyid()
        val hookRequest = HookRequest()
        hookRequest.params = scriptArgs
        CS2Executor.executeHookInner(hookRequest)
        connection.currentPacket = null
        return true
    }

    private fun decodeAddIgnore(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val flags: Int = buffer.readUByte()
        val editDisplayName: Boolean = (flags and 0x1) == 1
        val username: String = buffer.readString()
        val displayName: String = buffer.readString()
        if (editDisplayName) {
            for (i in 0 until IgnoreList.IGNORE_COUNT) {
                val ignore1: Ignore? = IgnoreList.IGNORED[i]
                if (displayName == ignore1!!.unfilteredUsername) {
                    ignore1.unfilteredUsername = username
                    ignore1.displayName = displayName
                    break
                }
            }
        } else if (IgnoreList.IGNORE_COUNT in 0 until IgnoreList.IGNORED.size) {
            val ignore = Ignore()
            IgnoreList.IGNORED[IgnoreList.IGNORE_COUNT++] = ignore
            ignore.unfilteredUsername = username
            ignore.displayName = displayName
            ignore.temporary = (flags and 0x2) == 2
        }
        Client.lastFriendIgnoreUpdateTick = Client.serverTick
        connection.currentPacket = null
        return true
    }

    private fun decodeMessageFriendsChat(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val hasDisplayName: Boolean = buffer.readUByte() == 1
        val username: String = buffer.readString()
        var displayName = username
        if (hasDisplayName) {
            displayName = buffer.readString()
        }
        val fcOwnerEncoded: Long = buffer.readLong()
        val hashHigh: Long = buffer.readUShort().toLong()
        val hashLow: Long = buffer.readUMedium().toLong()
        val rights: Int = buffer.readUByte()
        val messageHash = (hashHigh shl 32) + hashLow
        var ignore = false
        for (i in 0..99) {
            if (messageHash == Client.CHAT_MESSAGE_UNIQUE_HASHES[i]) {
                ignore = true
                break
            }
        }
        if (rights <= 1) {
            if ((Client.USERDETAIL_QUICKCHAT && !Client.VERIFIED_EMAIL_ADDRESS) || Client.IS_QUICKCHAT_ONLY) {
                ignore = true
            } else if (IgnoreList.contains(displayName)) {
                ignore = true
            }
        }
        if (!ignore) {
            Client.CHAT_MESSAGE_UNIQUE_HASHES[Client.chatMessageHashIndex] = messageHash
            Client.chatMessageHashIndex = (Client.chatMessageHashIndex + 1) % 100
            val decodedMessage: String = TextUtils.atLtGtTags(
                HuffmanList.decode(
                    buffer,
                ),
            )
            if (rights == 2 || rights == 3) {
                ChatBox.writeMessage(
                    ChatMessageType.FC_CHAT,
                    0,
                    TextUtils.getCrown(1) + username,
                    TextUtils.getCrown(1) + displayName,
                    username,
                    decodedMessage,
                    TextUtils.decodeUidName(fcOwnerEncoded),
                    -1,
                )
            } else if (rights == 1) {
                ChatBox.writeMessage(
                    ChatMessageType.FC_CHAT,
                    0,
                    TextUtils.getCrown(0) + username,
                    TextUtils.getCrown(0) + displayName,
                    username,
                    decodedMessage,
                    TextUtils.decodeUidName(fcOwnerEncoded),
                    -1,
                )
            } else {
                ChatBox.writeMessage(
                    ChatMessageType.FC_CHAT,
                    0,
                    username,
                    displayName,
                    username,
                    decodedMessage,
                    TextUtils.decodeUidName(fcOwnerEncoded),
                    -1,
                )
            }
        }
        connection.currentPacket = null
        return true
    }

    private fun decodeIfOpensubActiveNpc(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val npcIndex: Int = buffer.readUShortAdd()
        val flags: Int = buffer.readUIntLittle()
        val overlay: Int = buffer.readUByteInverse()
        val interfaceId: Int = buffer.readInt()
        val xtea4: Int = buffer.readUIntLittle()
        val subInterfaceId: Int = buffer.readUShortAddLittle()
        val xtea3: Int = buffer.readInt()
        val xtea1: Int = buffer.readInt()
        Client.requestVarVerifyid()
        val si: SubInterface =
            IFSubActiveNpc(subInterfaceId, overlay, npcIndex)
        val xteas = IntArray(4)
        xteas[0] = xtea1
        xteas[1] = flags
        xteas[2] = xtea3
        xteas[3] = xtea4
        Interface.openSub(interfaceId, si, xteas, false)
        connection.currentPacket = null
        return true
    }

    private fun decodeIfOpensubActiveObject(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val interfaceId: Int = buffer.readUIntInverseMiddle()
        val xtea3: Int = buffer.readUIntInverseMiddle()
        val overlay: Int = buffer.readUByteAdd()
        val xtea2: Int = buffer.readInt()
        val xtea1: Int = buffer.readUIntMiddle()
        val subInterfaceId: Int = buffer.readUShortAdd()
        val bitpacked: Int = buffer.readUByteSubtract()
        val type = bitpacked shr 2
        val rotation = bitpacked and 0x3
        val xtea4: Int = buffer.readInt()
        val absolutePosition: CoordGrid =
            CoordGrid(buffer.readUIntInverseMiddle())
        val objectId: Int = buffer.readInt()
        Client.requestVarVerifyid()
        val si: SubInterface =
            IFSubActiveObject(
                subInterfaceId,
                overlay,
                IFSubObjectPosition(absolutePosition, type, objectId),
            )
        val xteas = IntArray(4)
        xteas[0] = xtea1
        xteas[1] = xtea2
        xteas[2] = xtea3
        xteas[3] = xtea4
        Interface.openSub(interfaceId, si, xteas, false)
        connection.currentPacket = null
        return true
    }

    private fun decodeSetTarget(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        Client.ENTITY_TARGET = buffer.readShortLittle()
        connection.currentPacket = null
        return true
    }

    private fun decodeVarclanDisable(connection: BufferedConnectionContext): Boolean {
        ClanVarTypeList.CLAN_VARS = null
        connection.currentPacket = null
        return true
    }

    private fun decodeLoyaltyUpdate(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val key: Int = buffer.readInt()
        val loyaltyEnabled: Boolean = buffer.readUByteInverse() == 1
        if (loyaltyEnabled != QueueIterator.LOYALTY_ENABLED || key != LoginManager.LOYALTY_BALANCE) {
            QueueIterator.LOYALTY_ENABLED = loyaltyEnabled
            LoginManager.LOYALTY_BALANCE = key
            CS2Executor.executeTrigger(ClientTriggerType.LOYALTY_UPDATED, -1, -1)
        }
        connection.currentPacket = null
        return true
    }

    private fun decodeDestroyObject(connection: BufferedConnectionContext): Boolean {
        UpdateZonePacket.DESTROY_OBJECT.decode()
        connection.currentPacket = null
        return true
    }

    private fun decodeClientSetvarcstrLarge(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val key: Int = buffer.readUShortLittle()
        val varcString: String = buffer.readString()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityVarcstringUpdate(key, varcString)
        connection.currentPacket = null
        return true
    }

    private fun decodeNpcUpdate(connection: BufferedConnectionContext): Boolean {
        NPCUpdate.decode(false)
        connection.currentPacket = null
        return true
    }

    private fun decodeNpcUpdateLarge(connection: BufferedConnectionContext): Boolean {
        NPCUpdate.decode(true)
        connection.currentPacket = null
        return true
    }

    private fun decodeIfSetretex(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val key: Int = buffer.readUShortLittle()
        val flags: Int = buffer.readUShort()
        val textureIndex: Int = buffer.readUByteSubtract()
        val componentHash: Int = buffer.readUIntLittle()
        Client.requestVarVerifyid()
        PulseEventQueue.priorityIfretex(componentHash, textureIndex, flags, key)
        connection.currentPacket = null
        return true
    }

    private fun decodeCutscene(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val key: Int = buffer.readUShort()
        Client.cycleCutsceneLoaded = -1
        Client.CURRENT_CUTSCENE = key
        Client.MAP_LOADING_STAGE = 3
        Resource.CUTSCENE!!.isFileCached(Client.CURRENT_CUTSCENE)
        MiniMenu.close()
        MiniMenu.resetEntries()
        val flags: Int = buffer.readUShort()
        val xteas = Array(flags) { IntArray(4) }
        MapRegion.CUTSCENE_MAP_XTEAS = xteas
        for (i in 0 until flags) {
            for (k in 0..3) {
                MapRegion.CUTSCENE_MAP_XTEAS!![i][k] = buffer.readInt()
            }
        }
        val bufferSize: Int = buffer.readUByte()
        CutsceneTypeList.CUTSCENE_BUFFER = Packet(bufferSize)
        CutsceneTypeList.CUTSCENE_BUFFER!!.writeBytes(buffer.buffer, buffer.currentPosition, bufferSize)
        buffer.currentPosition += bufferSize
        connection.currentPacket = null
        return false
    }

    private fun decodeObjAnimSpecific(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val tileHash: Int = buffer.readUIntInverseMiddle()
        val plane = tileHash shr 28 and 0x3
        var x = tileHash shr 14 and 0x3fff
        var y = tileHash and 0x3fff
        val animationId: Int = buffer.readUIntLittle()
        val objFlags: Int = buffer.readUByteSubtract()
        val shape = objFlags shr 2
        val rotation = objFlags and 0x3
        val type: Int = Client.OBJECT_TYPE_SLOTS[shape.toInt()]
        val base: CoordGrid =
            Resource.mapRegion!!.baseCoordinates
        x -= base.x
        y -= base.y
        SceneGraph.animateObject(plane, x, y, type, shape, rotation, animationId)
        connection.currentPacket = null
        return true
    }

    private fun decodeUnhandled(connection: BufferedConnectionContext): Boolean {
        PacketEncoder.sendErrorToServer(
            (
                (
                    if (connection.currentPacket != null) connection.currentPacket!!.opcode else -1
                    )
                    .toString() + "," +
                    (
                        if (connection.secondLastPacket != null) connection.secondLastPacket!!.opcode else -1
                        ) +
                    "," +
                    (
                        if (connection.thirdLastPacket != null) connection.thirdLastPacket!!.opcode else -1
                        ) +
                    " " +
                    connection.currentPacketSize
                ),
            RuntimeException(),
        )
        Client.logout(false)
        return true
    }

    private fun decodeVorbisSpeechSound(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        var id: Int = buffer.readUShort()
        if (id == 0xFFFF) {
            id = -1
        }
        val soundType: Int = buffer.readUByte()
        val delay: Int = buffer.readUShort()
        val volume: Int = buffer.readUByte()
        AreaSoundPlayer.playSoundVorbis(id, soundType, delay, volume, true, 256)
        connection.currentPacket = null
        return true
    }

    private fun decodeUpdateIgnoreList(connection: BufferedConnectionContext): Boolean {
        val buffer: Packet.Bit = connection.receivedBuffer
        val count: Int = buffer.readUByte()
        IgnoreList.IGNORE_COUNT = minOf(count, IgnoreList.IGNORED.size)
        for (key in 0 until count) {
            val unfilteredUsername: String = buffer.readString()
            val displayName: String = buffer.readString()
            if (key >= IgnoreList.IGNORED.size) {
                continue
            }
            val ignore = Ignore()
            IgnoreList.IGNORED[key] = ignore
            ignore.unfilteredUsername = unfilteredUsername
            ignore.displayName = displayName
            ignore.temporary = false
        }
        Client.lastFriendIgnoreUpdateTick = Client.serverTick
        connection.currentPacket = null
        return true
    }
}
